package com.velnenor.xperiatransfermobile2.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in (stubs/host) for the mobile network of the phone: a text message or an MMS
 * notification that arrives is handed, as the system does, to the default SMS app only
 * (SMS_DELIVER with the 3GPP SMS-DELIVER PDUs of the text, WAP_PUSH_DELIVER with an
 * m-notification-ind PDU). The default SMS app then stores it.
 */
public final class MobileNetwork {

    /** UCS-2 characters that fit in one SMS. */
    private static final int CHARS_PER_PDU = 70;

    private MobileNetwork() {
    }

    /** Delivers a text message from a phone number to the default SMS app. */
    public static void deliverSms(Context context, String from, String text) {
        List<byte[]> pdus = new ArrayList<>();
        // Each 70-character piece is its own PDU with no concatenation header, unlike a network's
        // long message, whose parts carry one and hold 67 UCS-2 characters.
        for (int start = 0; start < text.length() || start == 0; start += CHARS_PER_PDU) {
            pdus.add(smsDeliverPdu(from,
                    text.substring(start, Math.min(text.length(), start + CHARS_PER_PDU))));
        }
        deliver(context, new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", pdus.toArray(new Object[0]))
                .putExtra("format", "3gpp"));
    }

    /** Delivers the notification of an MMS waiting at a location to the default SMS app. */
    public static void deliverMmsNotification(Context context, String from, String location) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C);                        // X-Mms-Message-Type
        pdu.write(0x82);                        // m-notification-ind
        pdu.write(0x98);                        // X-Mms-Transaction-Id
        writeText(pdu, "T" + Long.toHexString(location.hashCode() & 0xFFFFFFFFL));
        pdu.write(0x8D);                        // X-Mms-MMS-Version
        pdu.write(0x92);                        // 1.2
        byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        pdu.write(0x89);                        // From
        pdu.write(address.length + 2);          // value length
        pdu.write(0x80);                        // address present
        writeText(pdu, from + "/TYPE=PLMN");
        pdu.write(0x8A);                        // X-Mms-Message-Class
        pdu.write(0x80);                        // personal
        pdu.write(0x8E);                        // X-Mms-Message-Size
        pdu.write(0x02);                        // long integer of 2 octets
        pdu.write(0x40);
        pdu.write(0x00);
        pdu.write(0x88);                        // X-Mms-Expiry
        pdu.write(0x05);                        // value length
        pdu.write(0x81);                        // relative
        pdu.write(0x03);                        // long integer of 3 octets: 604800 s
        pdu.write(0x09);
        pdu.write(0x3A);
        pdu.write(0x80);
        pdu.write(0x83);                        // X-Mms-Content-Location
        writeText(pdu, location);
        deliver(context, new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", pdu.toByteArray()));
    }

    /**
     * Sends the intent to the receiver of the default SMS app that takes it, as the system does;
     * when the default SMS app is another app, this phone's app gets nothing.
     */
    private static void deliver(Context context, Intent intent) {
        // Android follows each deliver broadcast with SMS_RECEIVED or WAP_PUSH_RECEIVED to the
        // other apps that may read messages; this stub sends only the deliver broadcast.
        intent.setPackage(Telephony.Sms.getDefaultSmsPackage(context));
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setComponent(new ComponentName(
                    receiver.activityInfo.packageName, receiver.activityInfo.name)));
        }
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    /** A 3GPP SMS-DELIVER PDU of UCS-2 text, without service centre, sent now. */
    private static byte[] smsDeliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                        // no service centre address
        pdu.write(0x04);                        // SMS-DELIVER, no more messages
        boolean international = from.startsWith("+");
        String digits = international ? from.substring(1) : from;
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00);                        // TP-PID
        pdu.write(0x08);                        // TP-DCS: UCS-2
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00",
                now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** Writes digits two to an octet, low nibble first, padded with F. */
    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = Character.digit(digits.charAt(i), 10);
            int high = i + 1 < digits.length() ? Character.digit(digits.charAt(i + 1), 10) : 0xF;
            out.write(high << 4 | low);
        }
    }
}
