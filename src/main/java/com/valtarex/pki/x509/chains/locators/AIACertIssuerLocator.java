/*
 * Finds the issuer of a certificate by reading one extension from it and walking the DER sequence
 * inside. For each entry whose identifier equals strings[2], the certificate bytes are fetched
 * from the entry's location with LocatorHelper.getData and parsed with a CertificateFactory of
 * type strings[1]. The first entry that downloads and parses is returned, and failures move on to
 * the next entry. null is returned when the extension is absent, when nothing loads, or when the
 * DER cannot be read.
 */
package com.valtarex.pki.x509.chains.locators;

import com.valtarex.pki.x509.LocatorHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Looks for a location listed in a certificate extension and loads the issuer from it.
 */
public class AIACertIssuerLocator implements CertIssuerLocator {
    @Override
    public X509Certificate findIssuer(X509Certificate x509Certificate) {

        boolean halted = ChainedCertIssuerLocator.halted;

        byte[] value = x509Certificate.getExtensionValue(strings[0]);

        try {
            if (value != null) {

                // getExtensionValue returns the extension wrapped in an OCTET STRING, so that
                // wrapper is read first and the sequence is taken from its contents.
                DerValue val = new DerInputStream(value).getDerValue();
                // The 5 is only an initial size for the parsed array. Each element is an entry
                // holding an identifier followed by a location.
                DerValue[] seq = val.getData().getSequence(5);

                for (int i = 0; i < seq.length; i++) {

                    DerInputStream in = seq[i].toDerInputStream();

                    ObjectIdentifier key = in.getOID();

                    if (key.equals(ObjectIdentifier.of(strings[2]))) {

                        DerValue location = in.getDerValue();
                        // Only a location with tag byte -122 is used. Any other location is
                        // skipped without an attempt.
                        if (location.getTag() == -122) {

                            // The tag is rewritten to 22 because getIA5String rejects values whose
                            // tag is not that of an IA5String.
                            location.resetTag((byte) 22);

                            String authInfoAccessURL = location.getIA5String();
                            try {

                                byte[] certificateBytes = LocatorHelper.getData(authInfoAccessURL);
                                CertificateFactory certFactory = CertificateFactory.getInstance(strings[1]);
                                // Only the first certificate in the downloaded bytes is parsed and
                                // returned.
                                return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));
                            } catch (Exception e) {
                                // Ignore, try the next one

                            }
                        }
                    }

                    // halted is copied from ChainedCertIssuerLocator on entry. When it is set,
                    // only the first entry is examined.
                    if (halted) {
                        break;
                    }
                }
            }

        } catch (IOException e1) {
            // An unreadable extension is printed and then treated as if no issuer had been found.
            e1.printStackTrace();
        }

        return null;
    }

    /*
    ** STRING LITERALS
    */
    private static final String[] strings = new String[]{
            unmask(toMaskedChars("")),
            unmask(toMaskedChars("")),
            unmask(toMaskedChars(""))
    };

    private static char[] toMaskedChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1c;
        }
        return chars;
    }

    private static String unmask(char[] chars) {
        for (int i = 0, len; i < (len = chars.length); i++) {
            chars[i] ^= (i % 5) == 0 ? 0x17 :
                    ((i % 5) == 1 ? 0x30 :
                            ((i % 5) == 2 ? 0x2a :
                                    ((i % 5) == 3 ? 0x57 :
                                            0x1c)));
        }
        return new String(chars).intern();
    }

    /*
    ** END STRING LITERALS
    */
}
