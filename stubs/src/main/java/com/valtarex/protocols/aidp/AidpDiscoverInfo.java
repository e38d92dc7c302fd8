/* Stand-in for the maker's AIDP discovery library (not shipped with this project): one appliance's discovery answer. */
package com.valtarex.protocols.aidp;

public class AidpDiscoverInfo
{
    private final int m_model;
    private final String m_ipAddress;
    private final String m_macAddress;

    AidpDiscoverInfo(int model, String ipAddress, String macAddress)
    {
        m_model = model;
        m_ipAddress = ipAddress;
        m_macAddress = macAddress;
    }

    public int getModel()
    {
        return m_model;
    }

    /** The bare address text, e.g. "127.0.0.2". */
    public String getIpAddress()
    {
        return m_ipAddress;
    }

    /** "00:E0:86:1A:2B:3C" */
    public String getMacAddress()
    {
        return m_macAddress;
    }
}
