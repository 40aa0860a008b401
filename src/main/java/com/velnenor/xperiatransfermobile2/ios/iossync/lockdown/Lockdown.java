package com.velnenor.xperiatransfermobile2.ios.iossync.lockdown;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile2.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile2.ios.iossync.crypto.Crypto;
import com.velnenor.xperiatransfermobile2.ios.iossync.crypto.SSL;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.Device;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.Settings;
import com.velnenor.xperiatransfermobile2.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile2.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Client of lockdownd, the device's service broker, on device port 62078.
 * <p>
 * Framing: every message is a 4-byte big-endian length followed by an XML property list. The host
 * sends a dictionary with {@code Request} (the command) and {@code Label} (the client name given
 * to {@link #connect}); the device answers with a dictionary that echoes {@code Request} and
 * either carries the result values or an {@code Error} string. Requests used here:
 * <ul>
 * <li>{@code QueryType} → {@code Type} = "com.apple.mobile.lockdown".</li>
 * <li>{@code GetValue} [{@code Domain}] [{@code Key}] → {@code Value}; without a key the value is
 * a dictionary of the whole domain. {@code SetValue} {@code Domain} {@code Key} {@code Value}.</li>
 * <li>{@code Pair} / {@code ValidatePair} with {@code PairRecord} = {DeviceCertificate,
 * HostCertificate, RootCertificate (PEM data), HostID, SystemBUID}, {@code ProtocolVersion} "2"
 * and {@code PairingOptions} {ExtendedPairingErrors: true} → {@code EscrowBag} (data) on
 * success.</li>
 * <li>{@code StartSession} {@code HostID} {@code SystemBUID} → {@code SessionID},
 * {@code EnableSessionSSL}. When SSL is enabled the same connection continues as TLS right after
 * the reply, the host being the TLS client with the root certificate of the pair record.</li>
 * <li>{@code StopSession} {@code SessionID}; afterwards the connection is plain again.</li>
 * <li>{@code StartService} {@code Service} [{@code EscrowBag}] → {@code Port},
 * {@code EnableServiceSSL}.</li>
 * </ul>
 * The host identity (HostID, SystemBUID, root and host certificates) is kept in {@link SettingsDB}
 * and created on first use; the escrow bag of a paired device is kept per device.
 */
public class Lockdown {
    /**
     * Result of a lockdown request; the names follow the lockdown error strings.
     */
    public enum LockdownResult {
        LOCKDOWN_E_SUCCESS,
        LOCKDOWN_E_INVALID_HOST_ID,
        LOCKDOWN_E_PASSWORD_PROTECTED,
        LOCKDOWN_E_PAIRING_DIALOG_RESPONSE_PENDING,
        LOCKDOWN_E_USER_DENIED_PAIRING,
        LOCKDOWN_E_SSL_ERROR,
        LOCKDOWN_E_MUX_ERROR,
        LOCKDOWN_E_FAILED
    }

    /**
     * The cast keeps the 16 bits of the port. Read as a signed short the value is -3458, so code
     * that widens it must mask with 0xFFFF to get 62078 back.
     */
    public static final short LOCKDOWN_PORT = (short) 62078;

    private static final String LOCKDOWN_TYPE = "com.apple.mobile.lockdown";
    private static final String MOBILE_BACKUP2_SERVICE = "com.apple.mobilebackup2";

    /**
     * Longest wait for a reply from lockdownd, in milliseconds.
     */
    private static final long REPLY_TIMEOUT = 30000;

    private final IOSSocketManager mSocketManager;
    private IOSSocketManager.TCPConnection mConn;
    private IOSDevice mDevice;
    private Plist mPlist;
    private SSL mSSL;
    private String mLabel;
    private String mSessionId;

    public Lockdown(IOSSocketManager socketManager) {
        mSocketManager = socketManager;
    }

    /**
     * Opens the connection to lockdownd on the device.
     *
     * @param device the device.
     * @param label  the client name sent with every request.
     * @throws IOException if the device cannot be reached.
     */
    public void connect(IOSDevice device, String label) throws IOException {
        mDevice = device;
        mLabel = label;
        // InterruptedException becomes an InterruptedIOException, so callers handle IOException
        // only.
        try {
            mConn = mSocketManager.connectBlock(device, LOCKDOWN_PORT);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted connecting to lockdown");
        }
        if (mConn == null) {
            throw new IOException("Cannot connect to lockdown");
        }
        // mPlist exists only after a successful connect. Until then, and after close, exchange
        // returns null and every request yields LOCKDOWN_E_MUX_ERROR.
        mPlist = new Plist(mSocketManager, mConn);
    }

    /**
     * Checks that the peer is lockdownd and starts a session (after ValidatePair on devices older
     * than iOS 7, which require it).
     *
     * @throws IOException if the peer is no lockdownd or no session could be started.
     */
    public void handshake() throws IOException {
        NSDictionary reply = exchange(newRequest("QueryType"));
        NSObject type = reply == null ? null : reply.objectForKey("Type");
        // A missing reply leaves type null, and the message then reads "null".
        if (type == null || !LOCKDOWN_TYPE.equals(type.toString())) {
            throw new IOException("Not a lockdown service: " + type);
        }
        ensureProductVersion();
        // If ProductVersion could not be read, ValidatePair is skipped and the session is tried
        // directly.
        if (CommandCenter.getInstance().getProductVersion() != null
                && CommandCenter.getInstance().getProductVersionInt() < IOSDevice.IOS_7) {
            NSDictionary pairRecord = createPairRecord(getHostSettings(), getDevicePublicKey());
            if (pairRecord == null) {
                throw new IOException("No pair record");
            }
            NSDictionary request = newRequest("ValidatePair");
            request.put("PairRecord", pairRecord);
            request.put("ProtocolVersion", "2");
            LockdownResult validated = toResult(exchange(request));
            if (validated != LockdownResult.LOCKDOWN_E_SUCCESS) {
                throw new IOException("ValidatePair failed: " + validated);
            }
        }
        LockdownResult result = startSession();
        if (result != LockdownResult.LOCKDOWN_E_SUCCESS) {
            throw new IOException("StartSession failed: " + result);
        }
    }

    /**
     * Starts a session with the stored HostID and switches to TLS when the device asks for it.
     */
    public LockdownResult startSession() {
        // This creates the host identity on first use, so HostID and SystemBUID are never null
        // here.
        Settings settings = getHostSettings();
        // the TLS setup reads the product version, which must be asked for before the session
        ensureProductVersion();

        NSDictionary request = newRequest("StartSession");
        request.put("HostID", settings.getUuid());
        request.put("SystemBUID", settings.getSystemBuid());
        NSDictionary reply = exchange(request);
        LockdownResult result = toResult(reply);
        if (result != LockdownResult.LOCKDOWN_E_SUCCESS) {
            return result;
        }

        // toResult gave success, so reply is non-null here.
        NSObject sessionId = reply.objectForKey("SessionID");
        // Without a SessionID, stopSession later sends nothing.
        mSessionId = sessionId == null ? null : sessionId.toString();
        NSObject enableSsl = reply.objectForKey("EnableSessionSSL");
        // Only a true NSNumber enables TLS. A missing flag keeps the connection plain.
        if (enableSsl instanceof NSNumber && ((NSNumber) enableSsl).boolValue()) {
            try {
                // The host is the TLS client. It presents the root certificate and key of the
                // stored identity.
                Crypto.CertContainer root = new Crypto().getCertContainer(settings.getRootCert(),
                        settings.getRootPrivateKey());
                SSL ssl = new SSL(root.getCertificate(), root.getKeyPair().getPrivate());
                ssl.setSocketManager(mSocketManager);
                ssl.setConnection(mConn);
                ssl.doHandshake();
                mSSL = ssl;
                // mPlist switches to TLS only after the handshake succeeded. A failed handshake
                // therefore leaves mPlist plain, and mSSL stays null.
                mPlist.setSSL(ssl);
            } catch (Exception e) {
                TransferLog.e("Session SSL handshake failed", e);
                // the session cannot be used, not even to stop it
                mSessionId = null;
                return LockdownResult.LOCKDOWN_E_SSL_ERROR;
            }
        }
        return LockdownResult.LOCKDOWN_E_SUCCESS;
    }

    /**
     * Ends the session and turns TLS off again.
     */
    public void stopSession() {
        // If no session ID is held, nothing is sent; this includes a session whose TLS setup
        // failed.
        if (mSessionId == null) {
            return;
        }
        NSDictionary request = newRequest("StopSession");
        request.put("SessionID", mSessionId);
        // The reply is ignored. The session is dropped locally whatever the device answers.
        exchange(request);
        mSessionId = null;
        // TLS is closed only after StopSession was sent and answered, because that request still
        // travels inside the session's TLS. Once it is answered the connection is plain again, and
        // mPlist must write to it directly.
        if (mSSL != null) {
            try {
                mSSL.close();
            } catch (IOException e) {
                TransferLog.e("Exception closing session SSL", e);
            }
            mSSL = null;
            mPlist.setSSL(null);
        }
    }

    /**
     * Ends any session and closes the connection.
     */
    public void close() {
        // The session is stopped first, while mPlist still exists to send StopSession.
        stopSession();
        if (mConn != null) {
            mSocketManager.close(mConn);
            mConn = null;
            mPlist = null;
        }
    }

    /**
     * @return the value, or null when the device has none or the request failed.
     */
    public NSObject getValue(String domain, String key) {
        NSDictionary request = newRequest("GetValue");
        if (domain != null) {
            request.put("Domain", domain);
        }
        if (key != null) {
            request.put("Key", key);
        }
        NSDictionary reply = exchange(request);
        // A null reply maps to MUX_ERROR, so reply is non-null past this check.
        if (toResult(reply) != LockdownResult.LOCKDOWN_E_SUCCESS) {
            return null;
        }
        return reply.objectForKey("Value");
    }

    public String getStringValue(String key) {
        return getStringValue(null, key);
    }

    public String getStringValue(String domain, String key) {
        NSObject value = getValue(domain, key);
        return value == null ? null : value.toString();
    }

    /**
     * @return the value, false when it is missing or not a boolean/number.
     */
    public boolean getBooleanValue(String domain, String key) {
        NSObject value = getValue(domain, key);
        // A missing value and a failed request both read as false.
        return value instanceof NSNumber && ((NSNumber) value).boolValue();
    }

    public void setValue(String domain, String key, NSObject value) {
        NSDictionary request = newRequest("SetValue");
        if (domain != null) {
            request.put("Domain", domain);
        }
        request.put("Key", key);
        request.put("Value", value);
        // A failure is only logged; the caller is not told.
        LockdownResult result = toResult(exchange(request));
        if (result != LockdownResult.LOCKDOWN_E_SUCCESS) {
            TransferLog.e("SetValue " + domain + "/" + key + " failed: " + result);
        }
    }

    /**
     * Pairs with the device: signs the device's public key with the root key and sends the pair
     * record. On success the escrow bag is stored for the device.
     *
     * @return LOCKDOWN_E_SUCCESS, or the reason (dialog pending, passcode, denied, ...).
     */
    public LockdownResult pair() {
        NSData devicePublicKey = getDevicePublicKey();
        if (devicePublicKey == null) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }
        Settings settings = getHostSettings();
        NSDictionary pairRecord = createPairRecord(settings, devicePublicKey);
        if (pairRecord == null) {
            return LockdownResult.LOCKDOWN_E_FAILED;
        }

        NSDictionary request = newRequest("Pair");
        request.put("PairRecord", pairRecord);
        request.put("ProtocolVersion", "2");
        NSDictionary options = new NSDictionary();
        // This asks for the detailed pairing errors that toResult maps, such as a pending dialog.
        options.put("ExtendedPairingErrors", true);
        request.put("PairingOptions", options);
        NSDictionary reply = exchange(request);
        LockdownResult result = toResult(reply);
        if (result == LockdownResult.LOCKDOWN_E_SUCCESS) {
            storePairedDevice(devicePublicKey.bytes(), reply.objectForKey("EscrowBag"));
        }
        TransferLog.d("pair result: " + result);
        return result;
    }

    /**
     * Starts a service on the connected instance. For mobilebackup2 the escrow bag is sent so the
     * device can back up while locked.
     *
     * @return the port and SSL flag of the service, or null on failure.
     */
    public ServiceDescriptor startService(String serviceId) {
        NSDictionary request = newRequest("StartService");
        request.put("Service", serviceId);
        if (MOBILE_BACKUP2_SERVICE.equals(serviceId)) {
            // The bag is sent only for mobilebackup2. Without one, the request goes out without
            // it.
            NSObject escrowBag = getEscrowBag();
            if (escrowBag != null) {
                request.put("EscrowBag", escrowBag);
            }
        }
        NSDictionary reply = exchange(request);
        LockdownResult result = toResult(reply);
        // The null check is needed: toResult accepts a null reply, objectForKey does not.
        NSObject port = reply == null ? null : reply.objectForKey("Port");
        // A success without a numeric Port counts as a failure.
        if (result != LockdownResult.LOCKDOWN_E_SUCCESS || !(port instanceof NSNumber)) {
            TransferLog.e("StartService " + serviceId + " failed: " + result);
            return null;
        }
        NSObject ssl = reply.objectForKey("EnableServiceSSL");
        return new ServiceDescriptor(((NSNumber) port).intValue(),
                ssl instanceof NSNumber && ((NSNumber) ssl).boolValue());
    }

    /**
     * Connects, starts a session, starts the service and closes this instance again.
     *
     * @return the service descriptor, or null on any failure.
     */
    public ServiceDescriptor startService(IOSDevice device, String label, String serviceId) {
        try {
            connect(device, label);
            handshake();
            return startService(serviceId);
        } catch (IOException e) {
            TransferLog.e("Cannot start service " + serviceId, e);
            return null;
        } finally {
            // close runs on every path, even when connect failed and mConn is null.
            close();
        }
    }

    private NSDictionary newRequest(String request) {
        NSDictionary dict = new NSDictionary();
        // With no label set, requests go out without Label.
        if (mLabel != null) {
            dict.put("Label", mLabel);
        }
        dict.put("Request", request);
        return dict;
    }

    /**
     * Sends one request and waits for its reply.
     *
     * @return the reply dictionary, or null when sending or receiving failed.
     */
    private NSDictionary exchange(NSDictionary request) {
        if (mPlist == null) {
            return null;
        }
        try {
            mPlist.sendPlist(request);
            // The wait is 30000 ms, that is 30 s per reply.
            NSObject reply = mPlist.receivePlist(REPLY_TIMEOUT);
            // A reply that is not a dictionary is treated as no reply.
            if (reply instanceof NSDictionary) {
                return (NSDictionary) reply;
            }
            TransferLog.e("No reply to " + request.objectForKey("Request"));
        } catch (IOException e) {
            TransferLog.e("Lockdown request failed: " + request.objectForKey("Request"), e);
        }
        return null;
    }

    private static LockdownResult toResult(NSDictionary reply) {
        if (reply == null) {
            return LockdownResult.LOCKDOWN_E_MUX_ERROR;
        }
        NSObject error = reply.objectForKey("Error");
        // Any reply without Error counts as success, even one lacking the expected values, so
        // callers check those values.
        if (error == null) {
            return LockdownResult.LOCKDOWN_E_SUCCESS;
        }
        TransferLog.d("lockdown error: " + error);
        // Unknown error strings all become FAILED. The log line above keeps the original string.
        switch (error.toString()) {
            case "InvalidHostID":
                return LockdownResult.LOCKDOWN_E_INVALID_HOST_ID;
            case "PasswordProtected":
                return LockdownResult.LOCKDOWN_E_PASSWORD_PROTECTED;
            case "PairingDialogResponsePending":
                return LockdownResult.LOCKDOWN_E_PAIRING_DIALOG_RESPONSE_PENDING;
            case "UserDeniedPairing":
                return LockdownResult.LOCKDOWN_E_USER_DENIED_PAIRING;
            default:
                return LockdownResult.LOCKDOWN_E_FAILED;
        }
    }

    private void ensureProductVersion() {
        // The version is asked for only while CommandCenter holds none. A failed read leaves it
        // null, so the next call asks again.
        if (CommandCenter.getInstance().getProductVersion() == null) {
            CommandCenter.getInstance().setProductVersion(getStringValue("ProductVersion"));
        }
    }

    private NSData getDevicePublicKey() {
        NSObject key = getValue(null, "DevicePublicKey");
        // Anything other than data counts as no key.
        return key instanceof NSData ? (NSData) key : null;
    }

    /**
     * Returns the host identity, creating and storing whatever part is missing. Synchronized so
     * that two first connections cannot create two identities.
     */
    private Settings getHostSettings() {
        // The lock is on the class, not the instance, because the host identity in SettingsDB is
        // shared by every Lockdown.
        synchronized (Lockdown.class) {
            SettingsDB db = SettingsDB.getInstance(mSocketManager.getContext());
            Settings settings = db.getSettings();
            boolean changed = false;
            if (settings.getUuid() == null) {
                settings.generateUuid();
                changed = true;
            }
            if (settings.getSystemBuid() == null) {
                settings.generateSystemBuid();
                changed = true;
            }
            // If any of the four parts is missing, all four are regenerated together. The host
            // certificate is signed with the root key, so replacing one part alone would leave a
            // pair that does not match.
            if (settings.getRootCert() == null || settings.getRootPrivateKey() == null
                    || settings.getHostCert() == null || settings.getHostPrivateKey() == null) {
                Crypto crypto = new Crypto();
                Crypto.CertContainer root = crypto.generateRootCert();
                Crypto.CertContainer host = crypto.generateHostCert(root.getKeyPair().getPrivate());
                settings.setRootCert(root.getCertificateDER());
                settings.setRootPrivateKey(root.getPrivateKeyDER());
                settings.setHostCert(host.getCertificateDER());
                settings.setHostPrivateKey(host.getPrivateKeyDER());
                changed = true;
            }
            if (changed) {
                // The database is written only when something was generated.
                db.update(settings);
            }
            return settings;
        }
    }

    /**
     * @return the pair record, or null when the device key cannot be read or signed.
     */
    private NSDictionary createPairRecord(Settings settings, NSData devicePublicKey) {
        if (devicePublicKey == null) {
            return null;
        }
        Crypto crypto = new Crypto();
        Crypto.CertContainer root = crypto.getCertContainer(settings.getRootCert(),
                settings.getRootPrivateKey());
        Crypto.CertContainer host = crypto.getCertContainer(settings.getHostCert(),
                settings.getHostPrivateKey());
        PublicKey deviceKey = crypto.decodePublicKey(devicePublicKey.bytes());
        // Any part that cannot be decoded gives no pair record.
        if (root == null || host == null || deviceKey == null) {
            return null;
        }
        X509Certificate deviceCert = crypto.generateDeviceCert("Device", deviceKey,
                root.getKeyPair().getPrivate());
        if (deviceCert == null) {
            return null;
        }

        NSDictionary record = new NSDictionary();
        // The container has no key. Only its certificate is turned into PEM.
        record.put("DeviceCertificate", pemData(new Crypto.CertContainer(null, deviceCert)));
        record.put("HostCertificate", pemData(host));
        record.put("RootCertificate", pemData(root));
        record.put("HostID", settings.getUuid());
        record.put("SystemBUID", settings.getSystemBuid());
        return record;
    }

    private static NSData pemData(Crypto.CertContainer container) {
        return new NSData(container.getCertificatePEM().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the escrow bag for this session and stores the paired device for later sessions.
     */
    private void storePairedDevice(byte[] devicePublicKey, NSObject escrowBag) {
        // mDevice keeps the bag for later StartService calls on this device.
        if (escrowBag != null) {
            mDevice.setEscrowBag(escrowBag);
        }
        SettingsDB db = SettingsDB.getInstance(mSocketManager.getContext());
        Device stored = db.findByUuidDevice(mDevice.getUuid());
        if (stored == null) {
            db.insertDevice(new Device(mDevice.getUuid(), devicePublicKey, escrowBag));
        } else {
            stored.setDevicePublicKey(devicePublicKey);
            stored.setEscrowBag(escrowBag);
            db.updateDevice(stored);
        }
    }

    private NSObject getEscrowBag() {
        // The in-memory bag comes first; the database is read only when none is held.
        NSObject escrowBag = mDevice.getEscrowBag();
        if (escrowBag == null) {
            Device stored = SettingsDB.getInstance(mSocketManager.getContext())
                    .findByUuidDevice(mDevice.getUuid());
            escrowBag = stored == null ? null : stored.getEscrowBag();
        }
        return escrowBag;
    }
}
