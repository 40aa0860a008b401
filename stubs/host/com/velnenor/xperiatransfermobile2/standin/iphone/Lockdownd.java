package com.velnenor.xperiatransfermobile2.standin.iphone;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the stand-in iPhone (stubs/host): lockdownd on device port 62078. It answers QueryType,
 * GetValue and SetValue (a small set of values before a session, all of them in one), pairs hosts
 * (checking the pair record: the device certificate must carry this device's key and be signed by
 * the record's root key), starts sessions for paired hosts only and switches them to TLS, and
 * starts services on ports of their own. From iOS 7 on, pairing a new host asks the owner first:
 * the phone shows "Trust This Computer?" and answers PairingDialogResponsePending until the owner
 * taps "Trust"; a locked phone answers PasswordProtected and shows the alert once unlocked. When
 * the owner taps "Trust", the phone posts com.apple.mobile.lockdown.request_pair to the
 * notification proxy's observers so that the host pairs again; "Don't Trust" closes the alert,
 * and the next pairing of that host asks again.
 */
final class Lockdownd {
    static final int PORT = 62078;

    static final String REQUEST_PAIR = "com.apple.mobile.lockdown.request_pair";
    private static final Set<String> OPEN_KEYS = new HashSet<String>(Arrays.asList(
            "ProductVersion", "BuildVersion", "ProductType", "DeviceClass", "UniqueDeviceID",
            "DevicePublicKey"));

    private final IPhone mPhone;
    private final KeyPair mDeviceKey;
    private final String mDevicePublicKeyPem;
    private final Map<String, NSDictionary> mPairRecords = new HashMap<String, NSDictionary>();
    private final Map<String, byte[]> mEscrowBags = new HashMap<String, byte[]>();
    private final Map<String, NSDictionary> mDomains = new HashMap<String, NSDictionary>();
    private final Set<String> mAccepted = new HashSet<String>();
    private final List<Channel> mObservers = new ArrayList<Channel>();
    /** The notifications each observer asked for. */
    private final Map<Channel, Set<String>> mObserved = new HashMap<Channel, Set<String>>();
    private boolean mLocked;
    /** HostID of the host the trust alert is shown for, or that waits for an unlock. */
    private String mAlertHost;
    private boolean mAlertShown;

    Lockdownd(IPhone phone) {
        mPhone = phone;
        mLocked = "locked".equals(phone.content.value("screen"));
        try {
            // The device key pair is new for each instance, and pair records are kept only in
            // memory, so a host paired with an earlier instance fails the key check and must pair
            // again; a real iPhone keeps its key and its pair records across restarts.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mDeviceKey = generator.generateKeyPair();
            RSAPublicKey key = (RSAPublicKey) mDeviceKey.getPublic();
            StringWriter pem = new StringWriter();
            PemWriter writer = new PemWriter(pem);
            writer.writeObject(new PemObject("RSA PUBLIC KEY",
                    new org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(),
                            key.getPublicExponent()).getEncoded()));
            writer.close();
            mDevicePublicKeyPem = pem.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, NSObject> domain : phone.content.lockdownDomains().entrySet()) {
            mDomains.put(domain.getKey(), (NSDictionary) domain.getValue());
        }
        mDomains.get("").put("DevicePublicKey", new NSData(mDevicePublicKeyPem.getBytes()));
    }

    IPhone.Service newSession() {
        return new IPhone.Service() {
            @Override
            public void serve(Channel channel) throws IOException {
                new Session(channel).run();
            }
        };
    }

    synchronized String screen() {
        if (mLocked) {
            return "locked";
        }
        return mAlertShown ? "trust alert" : "home screen";
    }

    synchronized void setLocked(boolean locked) {
        mLocked = locked;
        if (!locked && mAlertHost != null) {
            mAlertShown = true;
        }
    }

    void answerTrust(boolean trust) {
        synchronized (this) {
            if (!mAlertShown) {
                return;
            }
            if (trust) {
                mAccepted.add(mAlertHost);
            }
            mAlertShown = false;
            mAlertHost = null;
        }
        if (trust) {
            post(REQUEST_PAIR);
        }
    }

    /** Sends a notification to the hosts observing it. */
    void post(String name) {
        NSDictionary relay = new NSDictionary();
        relay.put("Command", "RelayNotification");
        relay.put("Name", name);
        List<Channel> observers = new ArrayList<Channel>();
        synchronized (this) {
            for (Channel channel : mObservers) {
                if (mObserved.get(channel).contains(name)) {
                    observers.add(channel);
                }
            }
        }
        for (Channel channel : observers) {
            try {
                channel.writePlist(relay, false);
            } catch (IOException e) {
                synchronized (this) {
                    mObservers.remove(channel);
                    mObserved.remove(channel);
                }
            }
        }
    }

    synchronized boolean isPaired() {
        return !mPairRecords.isEmpty();
    }

    synchronized boolean isPaired(String hostId) {
        return mPairRecords.containsKey(hostId);
    }

    /** @return the error string, or null when the host is now paired. */
    private synchronized String pair(NSDictionary record) {
        String hostId = string(record, "HostID");
        if (hostId == null || string(record, "SystemBUID") == null
                || !(record.objectForKey("DeviceCertificate") instanceof NSData)
                || !(record.objectForKey("RootCertificate") instanceof NSData)) {
            return "InvalidPairRecord";
        }
        try {
            X509Certificate deviceCert = certificate(record, "DeviceCertificate");
            X509Certificate rootCert = certificate(record, "RootCertificate");
            certificate(record, "HostCertificate").verify(rootCert.getPublicKey());
            if (!Arrays.equals(deviceCert.getPublicKey().getEncoded(),
                    mDeviceKey.getPublic().getEncoded())) {
                return "InvalidPairRecord";
            }
            deviceCert.verify(rootCert.getPublicKey());
        } catch (Exception e) {
            return "InvalidPairRecord";
        }
        if (!mPairRecords.containsKey(hostId) && mPhone.content.majorVersion() >= 7) {
            if (!mAccepted.contains(hostId)) {
                mAlertHost = hostId;
                if (mLocked) {
                    return "PasswordProtected";
                }
                mAlertShown = true;
                return "PairingDialogResponsePending";
            }
        } else if (!mPairRecords.containsKey(hostId) && mLocked) {
            return "PasswordProtected";
        }
        mAccepted.remove(hostId);
        mPairRecords.put(hostId, record);
        // The escrow bag here is 40 random bytes, while a real device returns an escrow keybag
        // that it creates.
        byte[] escrowBag = new byte[40];
        new SecureRandom().nextBytes(escrowBag);
        mEscrowBags.put(hostId, escrowBag);
        return null;
    }

    private static X509Certificate certificate(NSDictionary record, String key) throws Exception {
        byte[] pem = ((NSData) record.objectForKey(key)).bytes();
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem));
    }

    private static String string(NSDictionary dict, String key) {
        NSObject value = dict == null ? null : dict.objectForKey(key);
        return value instanceof NSString ? value.toString() : null;
    }

    /** One lockdownd connection. */
    private final class Session {
        private final Channel mChannel;
        private String mSessionId;
        private String mHostId;
        private Tls mTls;

        Session(Channel channel) {
            mChannel = channel;
        }

        void run() throws IOException {
            NSObject message;
            while ((message = mChannel.readPlist()) instanceof NSDictionary) {
                NSDictionary request = (NSDictionary) message;
                String name = string(request, "Request");
                NSDictionary reply = new NSDictionary();
                reply.put("Request", name);
                String error = answer(name == null ? "" : name, request, reply);
                if (error != null) {
                    reply.put("Error", error);
                }
                mChannel.writePlist(reply, false);
                if ("StartSession".equals(name) && error == null) {
                    startTls();
                } else if ("StopSession".equals(name) && error == null && mTls != null) {
                    mTls.awaitClose();
                    mTls = null;
                    mChannel.in = mChannel.rawIn;
                    mChannel.out = mChannel.rawOut;
                }
            }
        }

        private void startTls() throws IOException {
            NSDictionary record;
            synchronized (Lockdownd.this) {
                record = mPairRecords.get(mHostId);
            }
            try {
                mTls = new Tls(mChannel.rawIn, mChannel.rawOut,
                        certificate(record, "DeviceCertificate"), mDeviceKey.getPrivate(),
                        certificate(record, "RootCertificate"),
                        mPhone.content.majorVersion() >= 9 ? "TLSv1.2" : "TLSv1");
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            mChannel.in = mTls.in;
            mChannel.out = mTls.out;
        }

        private String answer(String name, NSDictionary request, NSDictionary reply) {
            switch (name) {
                case "QueryType":
                    reply.put("Type", "com.apple.mobile.lockdown");
                    return null;
                case "GetValue":
                    return getValue(string(request, "Domain"), string(request, "Key"), reply);
                case "SetValue":
                    return setValue(request);
                case "Pair":
                    String error = pair((NSDictionary) request.objectForKey("PairRecord"));
                    if (error == null) {
                        synchronized (Lockdownd.this) {
                            reply.put("EscrowBag", new NSData(mEscrowBags.get(
                                    string((NSDictionary) request.objectForKey("PairRecord"),
                                            "HostID"))));
                        }
                    }
                    return error;
                case "ValidatePair":
                    return isPaired(string((NSDictionary) request.objectForKey("PairRecord"),
                            "HostID")) ? null : "InvalidHostID";
                case "StartSession":
                    String hostId = string(request, "HostID");
                    if (!isPaired(hostId)) {
                        return "InvalidHostID";
                    }
                    mHostId = hostId;
                    mSessionId = UUID.randomUUID().toString().toUpperCase();
                    reply.put("SessionID", mSessionId);
                    reply.put("EnableSessionSSL", true);
                    return null;
                case "StopSession":
                    if (mSessionId == null || !mSessionId.equals(string(request, "SessionID"))) {
                        return "InvalidSessionID";
                    }
                    mSessionId = null;
                    return null;
                case "StartService":
                    return startService(string(request, "Service"), reply);
                default:
                    return "InvalidRequest";
            }
        }

        private String getValue(String domain, String key, NSDictionary reply) {
            if (mSessionId == null && (key == null || domain != null || !OPEN_KEYS.contains(key))) {
                return "GetProhibited";
            }
            NSObject value;
            synchronized (Lockdownd.this) {
                NSDictionary values = mDomains.get(domain == null ? "" : domain);
                value = values == null ? null : key == null ? values : values.objectForKey(key);
            }
            if (value == null) {
                return "MissingValue";
            }
            reply.put("Value", value);
            return null;
        }

        private String setValue(NSDictionary request) {
            String key = string(request, "Key");
            if (mSessionId == null && !"UntrustedHostBUID".equals(key)) {
                return "SetProhibited";
            }
            String domain = string(request, "Domain");
            synchronized (Lockdownd.this) {
                NSDictionary values = mDomains.get(domain == null ? "" : domain);
                if (values == null) {
                    values = new NSDictionary();
                    mDomains.put(domain == null ? "" : domain, values);
                }
                values.put(key, request.objectForKey("Value"));
            }
            return null;
        }

        private String startService(String service, NSDictionary reply) {
            boolean insecure = "com.apple.mobile.insecure_notification_proxy".equals(service);
            if (mSessionId == null && !insecure) {
                return "InvalidHostID";
            }
            IPhone.Service handler;
            if (insecure || "com.apple.mobile.notification_proxy".equals(service)) {
                handler = new IPhone.Service() {
                    @Override
                    public void serve(Channel channel) throws IOException {
                        notificationProxy(channel);
                    }
                };
            } else {
                handler = mPhone.content.service(service, mPhone);
            }
            if (handler == null) {
                return "InvalidService";
            }
            reply.put("Service", service);
            reply.put("Port", mPhone.mux.listen(handler));
            reply.put("EnableServiceSSL", false);
            return null;
        }
    }

    /** The notification proxy: ObserveNotification, PostNotification and Shutdown. */
    private void notificationProxy(Channel channel) throws IOException {
        try {
            NSObject message;
            while ((message = channel.readPlist()) instanceof NSDictionary) {
                NSDictionary command = (NSDictionary) message;
                String name = string(command, "Command");
                if ("ObserveNotification".equals(name)) {
                    synchronized (this) {
                        if (!mObservers.contains(channel)) {
                            mObservers.add(channel);
                            mObserved.put(channel, new HashSet<String>());
                        }
                        mObserved.get(channel).add(string(command, "Name"));
                    }
                } else if ("PostNotification".equals(name)) {
                    post(string(command, "Name"));
                } else if ("Shutdown".equals(name)) {
                    NSDictionary death = new NSDictionary();
                    death.put("Command", "ProxyDeath");
                    channel.writePlist(death, false);
                    return;
                }
            }
        } finally {
            synchronized (this) {
                mObservers.remove(channel);
                mObserved.remove(channel);
            }
        }
    }

    /** @return whether a host waits to hear that the owner trusts it. */
    synchronized boolean observed(String name) {
        for (Set<String> names : mObserved.values()) {
            if (names.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** Values of a domain, for the services that report them. */
    synchronized NSObject value(String domain, String key) {
        NSDictionary values = mDomains.get(domain);
        return values == null ? null : values.objectForKey(key);
    }
}
