package org.bouncycastle.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own X.509 v3 certificate generator for the iOS pairing certificates (root, host and
 * device certificate of the lockdown pair record). It keeps the setter style of the old
 * generator API but builds the certificate with BouncyCastle's current builder API
 * ({@link X509v3CertificateBuilder} signed by a {@link JcaContentSignerBuilder}).
 * <p>
 * The validity dates are given as ASN.1 UTCTime text ({@code yyMMddHHmmss'Z'}) and written into the
 * certificate exactly as given, so the encoding never depends on the default locale.
 */
public class SonyX509V3CertificateGenerator {

    /**
     * generate reads every field below and dereferences issuer, subject and public key, so those
     * setters must be called before it.
     */
    private X509Principal mIssuer;
    private X509Principal mSubject;
    private BigInteger mSerialNumber;
    private String mSignatureAlgorithm;
    private String mNotBefore;
    private String mNotAfter;
    private PublicKey mPublicKey;
    /**
     * Each entry is {oid, Boolean critical, value}, and generate casts the three items in that
     * order.
     */
    private final List<Object[]> mExtensions = new ArrayList<Object[]>();

    public void setIssuerDN(X509Principal issuer) {
        mIssuer = issuer;
    }

    public void setSubjectDN(X509Principal subject) {
        mSubject = subject;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * @param signatureAlgorithm a JCA signature name such as "SHA1withRSAEncryption".
     */
    public void setSignatureAlgorithm(String signatureAlgorithm) {
        mSignatureAlgorithm = signatureAlgorithm;
    }

    /**
     * @param utcTime start of validity as UTCTime text, for example "240305140709Z".
     */
    public void setNotBefore(String utcTime) {
        mNotBefore = utcTime;
    }

    /**
     * @param utcTime end of validity as UTCTime text, for example "440305140709Z".
     */
    public void setNotAfter(String utcTime) {
        mNotAfter = utcTime;
    }

    public void setPublicKey(PublicKey publicKey) {
        mPublicKey = publicKey;
    }

    /**
     * Extensions are added to the certificate in the order they are given here.
     */
    public void addExtension(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) {
        mExtensions.add(new Object[] {oid, critical, value});
    }

    /**
     * Builds and signs the certificate with the given issuer key.
     *
     * @param issuerKey the private key of the issuer.
     * @return the signed certificate.
     * @throws NoSuchAlgorithmException if the signature algorithm is unknown.
     * @throws InvalidKeyException if the key cannot sign with that algorithm.
     * @throws SignatureException if signing fails.
     * @throws CertificateEncodingException if the certificate cannot be encoded.
     */
    public X509Certificate generate(PrivateKey issuerKey) throws CertificateEncodingException,
            NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        // The principals are re-read as X500Name from their ASN.1 form, and the dates are wrapped
        // as UTCTime from the given text, so names and times are encoded as set. The public key
        // goes in through its encoded SubjectPublicKeyInfo.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(mIssuer.toASN1Primitive()), mSerialNumber,
                new Time(new DERUTCTime(mNotBefore)), new Time(new DERUTCTime(mNotAfter)),
                X500Name.getInstance(mSubject.toASN1Primitive()),
                SubjectPublicKeyInfo.getInstance(mPublicKey.getEncoded()));
        try {
            for (Object[] ext : mExtensions) {
                // A CertIOException from here, raised for an extension value that cannot be
                // encoded, becomes a CertificateEncodingException below.
                builder.addExtension((ASN1ObjectIdentifier) ext[0], (Boolean) ext[1],
                        (ASN1Encodable) ext[2]);
            }
            ContentSigner signer =
                    new JcaContentSignerBuilder(mSignatureAlgorithm).build(issuerKey);
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        } catch (CertIOException e) {
            throw new CertificateEncodingException("Bad extension", e);
        } catch (OperatorCreationException e) {
            // A cause of one of the declared types is rethrown as is, so callers see
            // NoSuchAlgorithmException or InvalidKeyException rather than a wrapper. Any other
            // cause becomes a SignatureException.
            Throwable cause = e.getCause();
            if (cause instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) cause;
            }
            if (cause instanceof InvalidKeyException) {
                throw (InvalidKeyException) cause;
            }
            throw new SignatureException("Cannot create signer", e);
        } catch (IllegalArgumentException e) {
            // thrown by the signer builder for an unknown algorithm name
            throw new NoSuchAlgorithmException(mSignatureAlgorithm, e);
        } catch (CertificateException e) {
            // Converting the built holder to an X509Certificate can fail in the JCA certificate
            // factory. That failure is reported as an encoding failure to fit the declared
            // exceptions.
            throw new CertificateEncodingException("Cannot convert certificate", e);
        }
    }
}
