/* Stand-in for the maker's utility library (not shipped with this project): string helpers. */
package com.valtarex.lib.util;

public class StringUtilities
{
    /**
     * @return two upper-case hex characters per byte, e.g. {0x0a, 0xff} gives "0AFF"
     */
    public static String toTwoByteAsciiHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
