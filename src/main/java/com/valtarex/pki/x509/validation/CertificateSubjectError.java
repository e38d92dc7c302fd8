/*
 * A ValidationError whose message is the MESSAGE pattern with the certificate subject's
 * distinguished name filled in as argument {0}. MESSAGE is built once in the static initializer by
 * passing its source text through unmask and then decode.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class CertificateSubjectError extends ValidationError {
    private final X509Certificate certificate;
    private static final String MESSAGE;
    
    CertificateSubjectError(final X509Certificate certificate) {
        this.certificate = certificate;
    }
    
    @Override
    public String getMessage() {
        // The subject name is read each time a message is requested, not when the error is
        // constructed.
        return formatMessage(CertificateSubjectError.MESSAGE, new Object[] { this.certificate.getSubjectDN().getName() });
    }
    
    /**
     * The tag argument is ignored; it only selects this overload.
     */
    CertificateSubjectError(final X509Certificate certificate, final ExpirationTag expirationTag) {
        this(certificate);
    }
    
    /**
     * Only a one-character text is changed here, by XOR with 0x10. Longer texts reach decode
     * unchanged.
     */
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x10;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        MESSAGE = decode(unmask(""));
    }
}
