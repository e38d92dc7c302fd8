/*
 * Immutable description of one socket on an SPC device: its number, name, label and capability
 * string, set once by the constructor and read through package-private getters, with no setters.
 */
package com.valtarex.mpuPlugin.nmms.discover;

class SpcSocketInfo {
    private int m_nSocketNumber;
    private String m_szName;
    private String m_szLabel;
    private String m_szCaps;

    SpcSocketInfo(int nSocketNumber, String szName, String szLabel, String szCaps)
    {
        this.m_szName = szName;
        this.m_nSocketNumber = nSocketNumber;
        this.m_szLabel = szLabel;
        this.m_szCaps = szCaps;
    }

    String getName()
    {
        return this.m_szName;
    }

    int getSocketNumber()
    {
        return this.m_nSocketNumber;
    }

    String getLabel()
    {
        return this.m_szLabel;
    }

    String getCaps()
    {
        return this.m_szCaps;
    }	
}
