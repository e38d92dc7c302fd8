package com.valtarex.mpuPlugin.nmms.discover;

/**
 * Holds the port number of one serial port table row.
 */
class SerialPortInfo {
    private int m_nPortNumber;

    SerialPortInfo(int nPortNumber, String szName, int nType, String szConnectionId)
    {
        this.m_nPortNumber = nPortNumber;
    }

    int getPortNumber()
    {
        return this.m_nPortNumber;
    }
}
