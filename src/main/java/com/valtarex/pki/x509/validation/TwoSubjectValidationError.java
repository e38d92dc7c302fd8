/*
 * Produces an error message naming the subjects of two certificates, first then second, from a
 * format string decoded once at class load. getMessage also has a side effect: when
 * UsageValidatorFactory.usageFlag is set, it increments errorCounter. Each call therefore adds one
 * to that count, not each error. The package constructor takes a SignatureTag that it ignores and
 * delegates to the private constructor.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;

class TwoSubjectValidationError extends ValidationError {
    private final X509Certificate firstCertificate;
    private final X509Certificate secondCertificate;
    private static final String twoSubjectsMessage = xorDecode(toXorChars(""));

    private TwoSubjectValidationError(X509Certificate aCertificate, X509Certificate anotherCertificate) {
        firstCertificate = aCertificate;
        secondCertificate = anotherCertificate;
    }

    @Override
    public String getMessage() {
        // The flag is read before formatting, so its value when the call starts decides the
        // increment.
        boolean currentFlagState = UsageValidatorFactory.usageFlag;
        String msg = formatMessage(twoSubjectsMessage, new Object[]{firstCertificate.getSubjectDN().getName(), secondCertificate.getSubjectDN().getName()});
        // Calling getMessage twice on one instance with the flag set raises errorCounter by two.
        if (currentFlagState)
            ++errorCounter;
        return msg;
    }

    TwoSubjectValidationError(X509Certificate aCertificate, X509Certificate anotherCertificate, SignatureTag tok) {
        this(aCertificate, anotherCertificate);
    }

    // XORs each character with a key chosen by its position
    private static String xorDecode(char[] encodedChars) {
        int len = encodedChars.length;
        for (int encodedIndex = 0; len > encodedIndex; ++encodedIndex) {
            int key;
            // The char literals act as numeric keys: 'i' is 105 and '>' is 62.
            switch (encodedIndex % 5) {
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 'i';
                    break;
                case 3:
                    key = '>';
                    break;
                case 4:
                    key = 7;
                    break;
                default:
                    key = 76;
            }
            char original = encodedChars[encodedIndex];
            encodedChars[encodedIndex] = (char) (original ^ key);
        }
        return new String(encodedChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // A one-character literal is XORed with 7 here and with 76 at index 0 in xorDecode, a net
        // XOR of 75.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 7);
        }
        return chars;
    }
}
