/*
 * Error that pairs a caller-supplied name with a certificate. It formats the name first and the
 * subject DN second into the MESSAGE template built once by unmask and decode.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class NamedCertificateError extends ValidationError {
    private final String name;
    private final X509Certificate certificate;
    private static final String MESSAGE;
    
    NamedCertificateError(String name, X509Certificate certificate) {
        this.name = name;
        this.certificate = certificate;
    }
    
    @Override
	public String getMessage() {
        // The name goes in as given, so a null name reaches formatMessage unchanged, while the
        // certificate must be non-null.
        return formatMessage(MESSAGE, new Object[] { name, certificate.getSubjectDN().getName() });
    }
    
    /**
     * The HostnameTag is ignored, and only the name and certificate are stored.
     */
    NamedCertificateError(String name, X509Certificate certificate, HostnameTag hostnameTag) {
        this(name, certificate);
    }
    
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length == 1) {
            // A one-char input is XORed with 0xe; other lengths are returned unchanged.
            chars[0] ^= 0xe;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Cases 2 and 3 share key 66, so indexes 2 and 3 are XORed alike.
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 14;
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
