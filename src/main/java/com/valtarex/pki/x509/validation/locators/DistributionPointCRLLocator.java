/*
 * Finds a CRL through the certificate's CRL distribution point extension. Each URI named there is
 * fetched and parsed as a CRL, and the first one that passes the issuer check and is not expired
 * is returned. A failure on one URI is recorded and the search moves on. If nothing succeeds, the
 * last failure is rethrown as an IOException; with no failures or no extension, the result is
 * null.
 */
package com.valtarex.pki.x509.validation.locators;

import com.valtarex.pki.x509.CertHelper;
import com.valtarex.pki.x509.LocatorHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class DistributionPointCRLLocator implements CRLLocator
{
    /**
     * The entries serve, in order, as the certificate factory type, the extension OID for
     * getExtensionValue and the issuer-mismatch message.
     */
    private static final String[] STRINGS = new String[] { decode(unmask("")), decode(unmask("")), decode(unmask("")) };
    
    @Override
	public X509CRL findCRL(final X509Certificate certificate, final X509Certificate issuer) throws IOException {
        final boolean flag = CachingCRLLocator.flag;
        Object lastError = null;
        try {
            final byte[] extensionValue = certificate.getExtensionValue(DistributionPointCRLLocator.STRINGS[1]);
            if (extensionValue != null) {
                // getExtensionValue returns the extension inside an OCTET STRING, so its content
                // is unwrapped first to reach the sequence of distribution points.
                final DerInputStream derInputStream = new DerInputStream(extensionValue).getDerValue().getData();
                while (derInputStream.available() > 0) {
                    final DerValue[] sequence = derInputStream.getDerValue().getData().getSequence(3);
                    for (int i = 0; i < sequence.length; ++i) {
                        // Tag -96 is 0xA0, the context tag [0]. Here it marks the
                        // distributionPoint field, and inside that the fullName list of general
                        // names.
                        if (sequence[i].getTag() == -96) {
                            final DerValue derValue = sequence[i].getData().getDerValue();
                            if (derValue.getTag() == -96) {
                                final DerInputStream nameStream = derValue.getData();
                                while (nameStream.available() > 0) {
                                    final DerValue derValue2 = nameStream.getDerValue();
                                    // Tag -122 is 0x86, the [6] uniformResourceIdentifier general
                                    // name. Other name forms are skipped.
                                    if (derValue2.getTag() == -122) {
                                        // re-tag the URI general name as IA5String so it can be read
                                        derValue2.resetTag((byte)22);
                                        try {
                                            final X509CRL x509CRL = (X509CRL)CertificateFactory.getInstance(DistributionPointCRLLocator.STRINGS[0]).generateCRL(new ByteArrayInputStream(LocatorHelper.getData(derValue2.getIA5String())));
                                            try {
                                                if (!CertHelper.isIssuer(x509CRL, issuer)) {
                                                    throw new IOException(DistributionPointCRLLocator.STRINGS[2]);
                                                }
                                            }
                                            catch (final Exception ex) {
                                                throw ex;
                                            }
                                            // An expired CRL is neither returned nor recorded as
                                            // an error, so the search continues with the next URI.
                                            if (!CertHelper.isExpired(x509CRL)) {
                                                return x509CRL;
                                            }
                                        }
                                        catch (final Exception e) {
                                            lastError = e;
                                        }
                                    }
                                    // When the shared CachingCRLLocator.flag was set at entry,
                                    // each nested loop stops after its first element.
                                    if (flag) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (flag) {
                            break;
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            }
            if (lastError == null) {
                return null;
            }
            try {
                if (lastError instanceof IOException) {
                    throw (IOException)lastError;
                }
            }
            catch (final Exception cause) {
                throw cause;
            }
            // A failure that is not an IOException keeps only its message, so its type and stack
            // trace are lost.
            throw new IOException(((Exception)lastError).getMessage());
        }
        catch (final Exception ex2) {
            throw ex2;
        }
    }
    
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        // Only a one-character input has its character flipped here; inputs of any other length
        // pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
