/*
 * Error that reports a certificate's subject DN together with an integer. Both go, in that order,
 * to formatMessage with the MESSAGE template, which the static initializer builds once via unmask
 * and decode.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class CertificateIndexError extends ValidationError {
    private final X509Certificate certificate;
    private final Integer index;
    private static final String MESSAGE;
    
    CertificateIndexError(final X509Certificate certificate, final int n) {
        this.certificate = certificate;
        // The int is boxed at construction so it can go straight into the Object[] arguments of
        // formatMessage.
        this.index = new Integer(n);
    }
    
    @Override
	public String getMessage() {
        return formatMessage(CertificateIndexError.MESSAGE, new Object[] { this.certificate.getSubjectDN().getName(), this.index });
    }
    
    /**
     * The UsageTag is ignored; this overload only forwards the certificate and the number.
     */
    CertificateIndexError(final X509Certificate certificate, final int n, final UsageTag usageTag) {
        this(certificate, n);
    }
    
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        // Only a one-char input is XORed, with 0x23; any other length comes back unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x23;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 8 wraps to 8 % 5 = 3, reusing key 9.
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        MESSAGE = decode(unmask(""));
    }
}
