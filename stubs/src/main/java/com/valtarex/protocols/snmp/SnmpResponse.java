/* Stand-in for the maker's SNMP library (not shipped with this project): the answer to a get or getNext. */
package com.valtarex.protocols.snmp;

public class SnmpResponse
{
    private final int m_errorStatus;
    private final VarBindList m_list;

    public SnmpResponse(int errorStatus, VarBindList list)
    {
        m_errorStatus = errorStatus;
        m_list = list;
    }

    public boolean hasError()
    {
        return m_errorStatus != 0;
    }

    public int getErrorStatus()
    {
        return m_errorStatus;
    }

    public VarBindList getVarBindList()
    {
        return m_list;
    }
}
