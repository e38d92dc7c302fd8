/*
 * Error that names a certificate and its issuer, formatting both subject DNs into the MESSAGE
 * template built at class load by unmask and decode. getMessage also adds one to the static
 * ValidationError.counter whenever the static UsageValidatorFactory.flag is nonzero, so each
 * message request can change that shared count.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class CertificatePairError extends ValidationError {
    private final X509Certificate certificate;
    private final X509Certificate issuer;
    private static final String MESSAGE;
    
    CertificatePairError(final X509Certificate certificate, final X509Certificate issuer) {
        this.certificate = certificate;
        this.issuer = issuer;
    }
    
    @Override
    public String getMessage() {
        final int flag = UsageValidatorFactory.flag;
        final String formatMessage = formatMessage(CertificatePairError.MESSAGE, new Object[] { this.certificate.getSubjectDN().getName(), this.issuer.getSubjectDN().getName() });
        // Done after formatMessage, so a throw while formatting leaves counter unchanged; flag 3
        // adds 1, flag 0 adds 0.
        ValidationError.counter += ((flag != 0) ? 1 : 0);
        return formatMessage;
    }
    
    /**
     * The SignatureTag is ignored; the second certificate becomes the issuer.
     */
    CertificatePairError(final X509Certificate certificate, final X509Certificate x509Certificate, final SignatureTag signatureTag) {
        this(certificate, x509Certificate);
    }
    
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        // Only a one-char input is XORed, with 1; other lengths pass through.
        if (chars.length == 1) {
            chars[0] ^= 1;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 1;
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
