package com.valtarex.mpuPlugin.nmms.model;

/**
 * Description of one data field of a unit: its name and whether it can be written.
 */
public class DataFieldInfo
{
    private String m_szName;

    private boolean m_bWriteable;

    public DataFieldInfo( String szName, boolean bWriteable )
    {
        m_szName = szName;
        m_bWriteable = bWriteable;
    }

    public String getName()
    {
        return m_szName;
    }

    public boolean isWriteable()
    {
        return m_bWriteable;
    }
}
