package com.valtarex.mpuPlugin.nmms.discover;

/**
 * Holds one serial port table row: its port number, name, type and connection ID.
 */
class SerialPortInfo {
    private int m_nPortNumber;
    private String m_szName;
    private int m_nType;
    private String m_szConnectionId;

    SerialPortInfo(int nPortNumber, String szName, int nType, String szConnectionId)
    {
        this.m_nPortNumber = nPortNumber;
        this.m_szName = szName;
        this.m_nType = nType;
        this.m_szConnectionId = szConnectionId;
    }

    int getPortNumber()
    {
        return this.m_nPortNumber;
    }
}
