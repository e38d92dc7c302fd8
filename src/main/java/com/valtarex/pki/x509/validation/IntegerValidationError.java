/*
 * Builds an error message that carries one integer. The format text is built once at class load: a
 * literal goes through toXorChars and then xorDecode. getMessage passes that text and the boxed
 * number to formatMessage. Callers create instances through the package constructor, which ignores
 * its TrustTag and delegates to the private one.
 */
package com.valtarex.pki.x509.validation;

class IntegerValidationError extends ValidationError {
    private final Integer number;
    private static final String numberMessage = xorDecode(toXorChars(""));

    private IntegerValidationError(int num) {
        number = new Integer(num);
    }

    @Override
    public String getMessage() {
        return formatMessage(numberMessage, new Object[]{number});
    }

    /**
     * The TrustTag argument is never read; it only selects this overload over the private
     * constructor.
     */
    IntegerValidationError(int num, TrustTag tok) {
        this(num);
    }

    // XORs each character with a key chosen by its position
    private static String xorDecode(char[] encodedChars) {
        int len = encodedChars.length;
        for (int encodedIndex = 0; len > encodedIndex; ++encodedIndex) {
            int key;
            // Keys repeat every five positions, so index 0 uses 1 and index 6 uses 90; the array
            // is overwritten in place and the result is interned.
            switch (encodedIndex % 5) {
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 5;
                    break;
                case 4:
                    key = 28;
                    break;
                default:
                    key = 1;
            }
            char original = encodedChars[encodedIndex];
            encodedChars[encodedIndex] = (char) (original ^ key);
        }
        return new String(encodedChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // Only a one-character input is pre-masked here; index 0's key of 1 is applied after it in
        // xorDecode, a net XOR of 28 ^ 1 = 29, while longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 28);
        }
        return chars;
    }
}
