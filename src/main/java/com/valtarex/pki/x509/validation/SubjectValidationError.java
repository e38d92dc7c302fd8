/*
 * Produces an error message naming one certificate's subject. A static format string is computed
 * at class load: toXorChars masks a literal and xorDecode then unmasks it position by position.
 * getMessage supplies the subject name as the only argument to formatMessage. Construction goes
 * through the package constructor, whose UsageTag is unused.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class SubjectValidationError extends ValidationError {
    private final X509Certificate certificate;
    private static final String subjectMessage = xorDecode(toXorChars(""));

    private SubjectValidationError(X509Certificate aCertificate) {
        certificate = aCertificate;
    }

    @Override
    public String getMessage() {
        // The subject DN is read only when getMessage runs, so a null certificate fails here with
        // a NullPointerException rather than at construction.
        return formatMessage(subjectMessage, new Object[]{certificate.getSubjectDN().getName()});
    }

    SubjectValidationError(X509Certificate aCertificate, UsageTag tok) {
        this(aCertificate);
    }

    // XORs each character with a key chosen by its position
    private static String xorDecode(char[] encodedChars) {
        int len = encodedChars.length;
        for (int encodedIndex = 0; len > encodedIndex; ++encodedIndex) {
            int key;
            // Keys cycle 48, 125, 64, 73, 39 over positions 0 to 4, then repeat; the returned
            // string is interned, so equal results share one instance.
            switch (encodedIndex % 5) {
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 73;
                    break;
                case 4:
                    key = 39;
                    break;
                default:
                    key = 48;
            }
            char original = encodedChars[encodedIndex];
            encodedChars[encodedIndex] = (char) (original ^ key);
        }
        return new String(encodedChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // For a one-character literal, the key 39 here and 48 at index 0 combine to a net XOR of
        // 23.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '\'');
        }
        return chars;
    }
}
