/*
 * Error carrying a single integer, which getMessage hands as the only argument to formatMessage
 * with the MESSAGE template decoded once at class load.
 */
package com.valtarex.pki.x509.validation;

class IntegerValueError extends ValidationError {
    private final Integer value;
    private static final String MESSAGE;
    
    IntegerValueError(int value) {
        // Boxed once here so every getMessage call reuses the same Integer in its argument array.
        this.value = new Integer(value);
    }
    
    @Override
	public String getMessage() {
        return formatMessage(MESSAGE, new Object[] { value });
    }
    
    /**
     * The TrustTag is dropped; only the number is kept.
     */
    IntegerValueError(int v, final TrustTag trustTag) {
        this(v);
    }
    
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        // Only a one-char input is XORed, with 0x5e.
        if (chars.length == 1) {
            chars[0] ^= 0x5e;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // For index 6, 6 % 5 = 1 selects key 74.
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 94;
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
