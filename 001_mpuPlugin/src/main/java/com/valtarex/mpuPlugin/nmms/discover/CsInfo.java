package com.valtarex.mpuPlugin.nmms.discover;

/**
 * Holds one cascade switch table row: its appliance port, RIP ID, type, channel count, status and
 * name.
 */
class CsInfo {
    private int m_nPortNumber;
    private String m_szRipId;
    private int m_nType;
    private int m_nChannels;
    private int m_nStatus;
    private String m_szName;

    CsInfo(int nPortNumber, String szRipId, int nType, int nChannels, int nStatus, String szName)
    {
        this.m_nPortNumber = nPortNumber;
        this.m_szRipId = szRipId;
        this.m_nType = nType;
        this.m_nChannels = nChannels;
        this.m_nStatus = nStatus;
        this.m_szName = szName;
    }

    int getPortNumber()
    {
        return this.m_nPortNumber;
    }

    String getName()
    {
        return this.m_szName;
    }
}
