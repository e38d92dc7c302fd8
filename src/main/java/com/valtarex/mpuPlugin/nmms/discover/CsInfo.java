package com.valtarex.mpuPlugin.nmms.discover;

/**
 * Holds the appliance port and name of one cascade switch table row.
 */
class CsInfo {
    private int m_nPortNumber;
    private String m_szName;

    CsInfo(int nPortNumber, String szRipId, int nType, int nChannels, int nStatus, String szName)
    {
        this.m_nPortNumber = nPortNumber;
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
