package com.valtarex.mpuPlugin.helpers;

import java.util.ArrayList;

/**
 * Row id of the KVM lists: port, rip, channel and the MIB index, e.g. "3~520-1234~2~12".
 */
public class IndexHelperPRCI extends IndexHelper
{
    private String m_port;
    private String m_rip;
    private String m_channel;
    private String m_index;

    public IndexHelperPRCI(String composite)
    {
        String[] parts = composite.split(getDelimiter(), -1);
        m_port = parts[0];
        m_rip = parts[1];
        m_channel = parts[2];
        m_index = parts[3];
    }

    /**
     * @param parts port, rip, channel, index
     */
    public IndexHelperPRCI(ArrayList<String> parts)
    {
        m_port = parts.get(0);
        m_rip = parts.get(1);
        m_channel = parts.get(2);
        m_index = parts.get(3);
    }

    public String getPort()
    {
        return m_port;
    }

    public String getRip()
    {
        return m_rip;
    }

    public String getChannel()
    {
        return m_channel;
    }

    /** @return the MIB index of the row */
    public String getIndex()
    {
        return m_index;
    }

    /** @return the composite id */
    public String getIndexString()
    {
        return m_port + getDelimiter() + m_rip + getDelimiter() + m_channel + getDelimiter() + m_index;
    }

    @Override
    public String toString()
    {
        return getIndexString();
    }
}
