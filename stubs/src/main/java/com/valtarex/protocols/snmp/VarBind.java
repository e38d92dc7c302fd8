/* Stand-in for the maker's SNMP library (not shipped with this project): an OID with its value (null in a request). */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;

public class VarBind
{
    private final AsnObjectIdentifier m_oid;
    private final Object m_value;

    /** @param name numeric OID, MIB name or dotted tree path, with an optional numeric instance suffix */
    public VarBind(String name) throws ExceptionInvalidArgument
    {
        try
        {
            m_oid = Mib.NameToOid(name);
        }
        catch (ExceptionUnknownMibName e)
        {
            throw new ExceptionInvalidArgument(e.getMessage());
        }
        m_value = null;
    }

    public VarBind(AsnObjectIdentifier oid, Object value)
    {
        m_oid = oid;
        m_value = value;
    }

    /** The numeric OID, without a leading dot. */
    public String getName()
    {
        return m_oid.toString();
    }

    public int getIntegerValue() throws ExceptionVarBindIncompatibleSyntax
    {
        if (!(m_value instanceof Integer))
            throw new ExceptionVarBindIncompatibleSyntax(getName() + " is not an INTEGER");
        return ((Integer) m_value).intValue();
    }

    public byte[] getOctetStringValue() throws ExceptionVarBindIncompatibleSyntax
    {
        if (m_value instanceof String)
            return ((String) m_value).getBytes();
        if (!(m_value instanceof byte[]))
            throw new ExceptionVarBindIncompatibleSyntax(getName() + " is not an OCTET STRING");
        return ((byte[]) m_value).clone();
    }
}
