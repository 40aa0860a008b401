/*
 * Creates and parses RSA keys and X.509 certificates. generateRootCert makes a self-signed CA
 * certificate with a fresh 2048-bit key pair. generateHostCert makes a non-CA certificate for its
 * own new key pair, signed by a given private key, while generateDeviceCert certifies a supplied
 * public key. CertContainer pairs a certificate with its key pair and exports DER, PEM and
 * base64-wrapped PEM forms; getCertContainer rebuilds one from DER certificate bytes and PKCS#8
 * key bytes. The parse and decode helpers turn PEM PKCS#1 or DER X.509 public keys into key
 * objects. Every checked exception is caught and printed, leaving null in the result.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.x509.SonyX509V3CertificateGenerator;

public class Crypto {
    /**
     * Pairs a certificate with its key pair and converts them to DER, PEM and base64 text; either
     * field may be null when the code that filled it failed.
     */
    public static class CertContainer {
        KeyPair mKeyPair;
        X509Certificate mCert;

        public CertContainer(KeyPair kp, X509Certificate cert) {
            mKeyPair = kp;
            mCert = cert;
        }

        public CertContainer() {
            super();
        }

        public X509Certificate getCertificate() {
            return mCert;
        }

        /**
         * Returns null if the certificate cannot be encoded.
         */
        public byte[] getCertificateDER() {
            try {
                return mCert.getEncoded();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        public String getCertificatePEM() {
            StringBuilder sb = new StringBuilder();
            sb.append("-----BEGIN CERTIFICATE-----\n");

            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the END line
            // starts on a line of its own.
            sb.append(Base64.encodeToString(getCertificateDER(), Base64.DEFAULT));
            sb.append("-----END CERTIFICATE-----\n");

            return sb.toString();
        }

        public String getCertificatePEMBase64() {
            String ret = null;
            try {
                // Encodes the whole PEM text, header and footer included, a second time as base64;
                // the result is null only when the caught encoding exception occurs.
                ret = Base64.encodeToString(getCertificatePEM().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return ret;
        }

        public KeyPair getKeyPair() {
            return mKeyPair;
        }

        /**
         * Encoded form of the private key; generateCert reads it back through getCertContainer and
         * parsePrivateKey as PKCS#8.
         */
        public byte[] getPrivateKeyDER() {
            return mKeyPair.getPrivate().getEncoded();
        }

        public void setCertificate(X509Certificate cert) {
            mCert = cert;
        }

        public void setKeyPair(KeyPair kp) {
            mKeyPair = kp;
        }

        @Override
        public String toString() {
            return "Cert: " + mCert + " keyPair: " + mKeyPair;
        }
    }

    private final static boolean DEBUG = false;

    /**
     * Formats the date as a two-digit year, month, day, hour, minute and second followed by Z, in
     * UTC with the US locale; this is the string form passed to setNotBefore and setNotAfter.
     */
    private String formatDate(Date date) {
        String pattern = "yyMMddHHmmss'Z'";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(new SimpleTimeZone(0, "Z"));
        return format.format(date);
    }

    /**
     * Makes a new 2048-bit key pair and a certificate for its public key. The issuer DN names
     * type, the subject DN is fixed, the serial is 1, and ca sets the critical BasicConstraints
     * flag. With iss null the certificate is self-signed by the new private key; otherwise iss
     * signs it.
     */
    private CertContainer generateCert(String type, boolean ca, boolean keyUsage, PrivateKey iss) {
        KeyPair keyPair = generateKeyPair();

        X509Certificate cert = null;

        Hashtable subjects = new Hashtable();
        // order fixes the C, O, L sequence of the subject name, which a Hashtable alone does not
        // keep.
        Vector order = new Vector();

        subjects.put(X509Name.C, "SE");
        subjects.put(X509Name.O, "Sony");
        subjects.put(X509Name.L, "Lund");

        order.addElement(X509Name.C);
        order.addElement(X509Name.O);
        order.addElement(X509Name.L);

        String dn = "C=SE, O=Sony, OU=iOSSync " + type + " Certificate";

        SonyX509V3CertificateGenerator certGen = new SonyX509V3CertificateGenerator();
        certGen.setIssuerDN(new X509Principal(dn));
        certGen.setSubjectDN(new X509Principal(order, subjects));
        certGen.setSerialNumber(BigInteger.valueOf(1));
        certGen.setSignatureAlgorithm("SHA1withRSAEncryption");

        Date notBefore = new Date(System.currentTimeMillis());
        // make this certificate valid 20 years
        Date notAfter = new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365 * 20));

        certGen.setNotBefore(formatDate(notBefore));
        certGen.setNotAfter(formatDate(notAfter));
        certGen.setPublicKey(keyPair.getPublic());

        certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));

        if (keyUsage) {
            // Key usage is marked non-critical and allows digital signature and key encipherment;
            // here only host certificates request it.
            certGen.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }

        try {
            cert = certGen.generate(iss == null ? keyPair.getPrivate() : iss);
            // cert is assigned before this check, so a validity failure is only printed and the
            // certificate is still returned; a signing failure leaves cert null.
            cert.checkValidity(new Date());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (CertificateExpiredException e) {
            e.printStackTrace();
        } catch (CertificateNotYetValidException e) {
            e.printStackTrace();
        }
        CertContainer ret = new CertContainer(keyPair, cert);

        getCertContainer(ret.getCertificateDER(), ret.getPrivateKeyDER());

        return ret;
    }

    /**
     * Expects derKey to hold UTF-8 PEM text whose first block is an ASN.1 sequence of modulus then
     * exponent, as in a PKCS#1 RSA public key. Returns null on the caught exceptions; a different
     * structure throws a runtime exception instead.
     */
    public PublicKey decodePublicKey(byte[] derKey) {
        PublicKey publicKey = null;

        try {
            PemReader pemReader = new PemReader(new StringReader(new String(derKey, "UTF-8")));
            PemObject obj = pemReader.readPemObject();
            obj.getType();
            ASN1StreamParser parser = new ASN1StreamParser(obj.getContent());
            ASN1Encodable object = parser.readObject();
            ASN1Sequence seq2 = (ASN1Sequence) object.toASN1Primitive();
            ASN1Encodable[] seqArray = seq2.toArray();
            ASN1Integer modulus = (ASN1Integer) seqArray[0];
            ASN1Integer exponent = (ASN1Integer) seqArray[1];

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus.getValue(), exponent.getValue());
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Certifies a supplied public key rather than a new one. It uses the same names, serial and
     * 20-year validity as generateCert, with BasicConstraints non-CA and no key usage, and is
     * signed by issuer. Returns null if signing fails.
     */
    public X509Certificate generateDeviceCert(String type, PublicKey publicKey, PrivateKey issuer) {
        X509Certificate cert = null;

        Hashtable subjects = new Hashtable();
        Vector order = new Vector();

        subjects.put(X509Name.C, "SE");
        subjects.put(X509Name.O, "Sony");
        subjects.put(X509Name.L, "Lund");

        order.addElement(X509Name.C);
        order.addElement(X509Name.O);
        order.addElement(X509Name.L);

        String dn = "C=SE, O=Sony, OU=iOSSync " + type + " Certificate";

        SonyX509V3CertificateGenerator certGen = new SonyX509V3CertificateGenerator();
        certGen.setIssuerDN(new X509Principal(dn));
        certGen.setSubjectDN(new X509Principal(order, subjects));
        certGen.setSerialNumber(BigInteger.valueOf(1));
        certGen.setSignatureAlgorithm("SHA1withRSAEncryption");

        Date notBefore = new Date(System.currentTimeMillis());
        // make this certificate valid 20 years
        Date notAfter = new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 365 * 20));

        certGen.setNotBefore(formatDate(notBefore));
        certGen.setNotAfter(formatDate(notAfter));
        certGen.setPublicKey(publicKey);

        certGen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));

        try {
            // Check cert
            cert = certGen.generate(issuer);
            cert.checkValidity(new Date());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (CertificateExpiredException e) {
            e.printStackTrace();
        } catch (CertificateNotYetValidException e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * Makes a non-CA certificate with key usage for a new key pair, signed by issuer, or
     * self-signed when issuer is null.
     */
    public CertContainer generateHostCert(PrivateKey issuer) {
        return generateCert("Host", false, true, issuer);
    }

    // generates a rsa 2048 keypair
    public KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            keyPair = keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // keyPair stays null when the RSA algorithm is unavailable.
            e.printStackTrace();
        }

        return keyPair;
    }

    // generates a root certificate and a rsa 2048 keypair
    public CertContainer generateRootCert() {
        return generateCert("Root", true, false, null);
    }

    /**
     * Rebuilds a container from DER certificate bytes and PKCS#8 private-key bytes, taking the
     * public key from the certificate. Returns null on a certificate parse error; a key parse
     * error leaves a null private key in the pair.
     */
    public CertContainer getCertContainer(byte[] cert, byte[] key) {
        CertContainer certContainer = null;
        try {
            X509Certificate rootCert = null;
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            rootCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));

            // get the cert private key
            RSAPrivateKey rootPrivateKey = null;

            rootPrivateKey = parsePrivateKey(key);

            PublicKey rootPublicKey = null;
            rootPublicKey = rootCert.getPublicKey();

            KeyPair rootPair = new KeyPair(rootPublicKey, rootPrivateKey);

            certContainer = new CertContainer(rootPair, rootCert);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return certContainer;
    }

    /**
     * Reads PKCS#8 DER bytes; returns null for an unavailable algorithm or invalid key data.
     */
    public RSAPrivateKey parsePrivateKey(byte[] derKey) {
        RSAPrivateKey privKey = null;
        try {
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(derKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privKey = (RSAPrivateKey) kf.generatePrivate(privKeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privKey;
    }

    /**
     * Follows the same PEM-to-RSA steps as decodePublicKey, but the parsed object must be a
     * DERSequence and the result is typed RSAPublicKey.
     */
    public RSAPublicKey parsePublicKey(byte[] derKey) {
        RSAPublicKey publicKey = null;

        try {
            PemReader pemReader = new PemReader(new StringReader(new String(derKey, "UTF-8")));
            PemObject obj = pemReader.readPemObject();
            obj.getType();
            ASN1StreamParser parser = new ASN1StreamParser(obj.getContent());
            DERSequence seq2 = (DERSequence) parser.readObject().toASN1Primitive();
            ASN1Encodable[] seqArray = seq2.toArray();
            ASN1Integer modulus = (ASN1Integer) seqArray[0];
            ASN1Integer exponent = (ASN1Integer) seqArray[1];

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus.getValue(), exponent.getValue());
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Reads DER bytes in X.509 SubjectPublicKeyInfo form directly, without PEM; returns null on
     * the caught exceptions.
     */
    public RSAPublicKey parsePublicKey2(byte[] derKey) {
        RSAPublicKey publicKey = null;
        try {
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(derKey);
            publicKey = (RSAPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }
}
