/* Stand-in for the maker's SNMP library (not shipped with this project): a varbind value read as the wrong type. */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindIncompatibleSyntax extends Exception
{
    public ExceptionVarBindIncompatibleSyntax(String message)
    {
        super(message);
    }
}
