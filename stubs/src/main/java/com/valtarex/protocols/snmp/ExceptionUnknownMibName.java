/* Stand-in for the maker's SNMP library (not shipped with this project): a name that the loaded MIBs do not define. */
package com.valtarex.protocols.snmp;

public class ExceptionUnknownMibName extends Exception
{
    public ExceptionUnknownMibName(String message)
    {
        super(message);
    }
}
