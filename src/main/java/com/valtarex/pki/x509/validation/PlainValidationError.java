/*
 * A ValidationError with a fixed message that takes no arguments. The message is built once in the
 * static initializer by passing its source text through unmask and then decode.
 */
package com.valtarex.pki.x509.validation;

class PlainValidationError extends ValidationError {
    private static final String MESSAGE;
    
    PlainValidationError() {
    }
    
    @Override
    public String getMessage() {
        // Formatted with an empty argument array, so no placeholder receives a value.
        return formatMessage(MESSAGE, new Object[0]);
    }
    
    /**
     * The TrustTag argument is ignored; it only selects this overload.
     */
    PlainValidationError(final TrustTag trustTag) {
        this();
    }
    
    /**
     * Only a one-character text is changed here, by XOR with 0x63. Longer texts reach decode
     * unchanged.
     */
    private static char[] unmask(final String text) {
        final char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        return chars;
    }
    
    // XOR-decodes an obfuscated string constant with a five-value rolling key
    private static String decode(final char[] chars) {
        // The key cycles every five characters, so for example characters 1 and 6 are both XORed
        // with 5.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 99;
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
