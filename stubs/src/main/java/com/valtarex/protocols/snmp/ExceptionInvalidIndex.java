/* Stand-in for the maker's SNMP library (not shipped with this project): a varbind list position out of range. */
package com.valtarex.protocols.snmp;

public class ExceptionInvalidIndex extends Exception
{
    public ExceptionInvalidIndex(String message)
    {
        super(message);
    }
}
