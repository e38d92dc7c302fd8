/* Stand-in for the maker's utility library (not shipped with this project): X.509 certificate generation (BouncyCastle). */
package com.valtarex.lib.security;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PKIHelper
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Certificate for the key pair's public key, issued under the subject's own name and signed with
     * signingKey.
     */
    public static X509Certificate generateSignedCertificate(String subjectDn, KeyPair kp, PrivateKey signingKey,
            Map extensions, String sigAlg)
    {
        return generateSignedCertificate(subjectDn, kp.getPublic(), subjectDn, signingKey, extensions, sigAlg);
    }

    /**
     * Certificate valid from now for one year; each extension (OID text -> value) is added non-critical
     * as a UTF8String of the value's text.
     */
    public static X509Certificate generateSignedCertificate(String subjectDn, PublicKey subjectKey, String issuerDn,
            PrivateKey signingKey, Map extensions, String sigAlg)
    {
        try
        {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
                    new BigInteger(63, new SecureRandom()), new Date(now - 60000), new Date(now + 365 * DAY),
                    new X500Name(subjectDn), subjectKey);
            if (extensions != null)
            {
                for (Iterator it = extensions.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    builder.addExtension(new ASN1ObjectIdentifier(entry.getKey().toString()), false,
                            new DERUTF8String(String.valueOf(entry.getValue())));
                }
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder(sigAlg).build(signingKey)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("certificate generation failed: " + e.getMessage(), e);
        }
    }
}
