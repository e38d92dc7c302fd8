/* Stand-in for the maker's SNMP library (not shipped with this project): an SNMP/ASMP request failed. */
package com.valtarex.protocols.snmp;

public class SnmpOperationException extends Exception
{
    public SnmpOperationException(String message)
    {
        super(message);
    }
}
