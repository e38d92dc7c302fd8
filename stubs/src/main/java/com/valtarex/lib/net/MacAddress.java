/* Stand-in for the maker's utility library (not shipped with this project): MAC address text. */
package com.valtarex.lib.net;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

public class MacAddress
{
    /**
     * @return the six octets as upper-case hex pairs joined by colons, e.g. "00:E0:86:12:34:56"
     */
    public static String getString(byte[] octets) throws ExceptionInvalidArgument
    {
        if (octets == null || octets.length != 6)
        {
            throw new ExceptionInvalidArgument("a MAC address has 6 octets");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < octets.length; i++)
        {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", octets[i] & 0xff));
        }
        return sb.toString();
    }
}
