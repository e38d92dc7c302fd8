/*
 * Builds an error message naming a certificate's subject and an index. The format string is
 * prepared once in the static initializer through toXorChars and xorDecode. getMessage reads the
 * subject distinguished name at call time and passes it, followed by the boxed index, to
 * formatMessage. The package constructor discards its UsageTag argument.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class SubjectIndexValidationError extends ValidationError {
    private final X509Certificate certificate;
    private final Integer index;
    private static final String subjectIndexMessage = xorDecode(toXorChars(""));

    private SubjectIndexValidationError(X509Certificate aCertificate, int idx) {
        certificate = aCertificate;
        index = new Integer(idx);
    }

    @Override
    public String getMessage() {
        // The subject name is fetched on each call rather than stored, so a null certificate is
        // accepted at construction and only fails here with a NullPointerException.
        return formatMessage(subjectIndexMessage, new Object[]{certificate.getSubjectDN().getName(), index});
    }

    SubjectIndexValidationError(X509Certificate aCertificate, int idx, UsageTag tok) {
        this(aCertificate, idx);
    }

    // XORs each character with a key chosen by its position
    private static String xorDecode(char[] encodedChars) {
        int len = encodedChars.length;
        for (int encodedIndex = 0; len > encodedIndex; ++encodedIndex) {
            int key;
            // Position modulo five picks the key: indexes 2 and 3 share 89, and index 0 and every
            // fifth index after it use 35.
            switch (encodedIndex % 5) {
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 89;
                    break;
                case 4:
                    key = 2;
                    break;
                default:
                    key = 35;
            }
            char original = encodedChars[encodedIndex];
            encodedChars[encodedIndex] = (char) (original ^ key);
        }
        return new String(encodedChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // A single-character input is masked with 2 here and with 35 at index 0 in xorDecode, a
        // net XOR of 33; other lengths are left untouched.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 2);
        }
        return chars;
    }
}
