/* Stand-in for the maker's SNMP library (not shipped with this project): the varbinds of a response. */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.List;

public class VarBindList
{
    private final List<VarBind> m_list = new ArrayList<VarBind>();

    public void add(VarBind vb)
    {
        m_list.add(vb);
    }

    public VarBind varbindAt(int n) throws ExceptionInvalidIndex
    {
        if (n < 0 || n >= m_list.size())
            throw new ExceptionInvalidIndex("No varbind at " + n);
        return m_list.get(n);
    }
}
