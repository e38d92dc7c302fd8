/* Stand-in for the maker's SNMP library (not shipped with this project): an OBJECT IDENTIFIER value. */
package com.valtarex.protocols.snmp;

public class AsnObjectIdentifier
{
    private final int[] m_oid;

    public AsnObjectIdentifier(int[] oid)
    {
        m_oid = oid.clone();
    }

    public int[] getOidValue()
    {
        return m_oid.clone();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_oid.length; i++)
            sb.append(i == 0 ? "" : ".").append(m_oid[i]);
        return sb.toString();
    }
}
