package com.valtarex.mpuPlugin.nmms.discover;

/**
 * Holds one server table row: its appliance port, RIP ID, switch channel, name and connection
 * path, its power status and the RIP row attached to it.
 */
class ServerInfo {
    private int m_nPortNumber;
    private String m_szRipId;
    private int m_nChannelNumber;
    private String m_szName;
    private String m_szPath;
    private int m_nPowerStatus;
    private RipInfo m_ripInfo;

    ServerInfo(int nPortNumber, String szRipId, int nChannelNumber, String szName, String szPath)
    {
        this.m_nPortNumber = nPortNumber;
        this.m_szRipId = szRipId;
        this.m_nChannelNumber = nChannelNumber;
        this.m_szName = szName;
        this.m_szPath = szPath;
    }

    int getPortNumber()
    {
        return this.m_nPortNumber;
    }

    String getRipId()
    {
        return this.m_szRipId;
    }

    int getChannelNumber()
    {
        return this.m_nChannelNumber;
    }

    String getName()
    {
        return this.m_szName;
    }

    String getPath()
    {
        return this.m_szPath;
    }

    int getPowerStatus()
    {
        return this.m_nPowerStatus;
    }

    void setPowerStatus(int nPowerStatus)
    {
        this.m_nPowerStatus = nPowerStatus;
    }

    RipInfo getRipInfo()
    {
        return this.m_ripInfo;
    }

    void setRipInfo(RipInfo ripInfo)
    {
        this.m_ripInfo = ripInfo;
    }
}
