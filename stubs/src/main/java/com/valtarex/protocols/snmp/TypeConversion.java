/* Stand-in for the maker's SNMP library (not shipped with this project): conversions of MIB values. */
package com.valtarex.protocols.snmp;

public class TypeConversion
{
    public static String asString(Object value)
    {
        return asString(value, null);
    }

    public static String asString(Object value, String szDefault)
    {
        if (value == null)
            return szDefault;
        return value instanceof byte[] ? new String((byte[]) value) : value.toString();
    }

    public static int asInt(Object value, int nDefault)
    {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try
        {
            return value == null ? nDefault : Integer.parseInt(asString(value).trim());
        }
        catch (NumberFormatException e)
        {
            return nDefault;
        }
    }

    public static byte[] asByteArray(Object value)
    {
        if (value == null || value instanceof byte[])
            return (byte[]) value;
        return asString(value).getBytes();
    }
}
