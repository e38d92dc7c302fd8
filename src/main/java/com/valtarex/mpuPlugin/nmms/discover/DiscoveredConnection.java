package com.valtarex.mpuPlugin.nmms.discover;

/**
 * A connection found by discovery, from a port of the user-side unit to the target-side unit.
 * Types as in UnitConnection: 1 KVM, 2 serial, 3 power socket, 4 cascaded SPC, 11 cascaded PMD,
 * 12 SoL. Status 2 is online and 1 offline; a new connection is online.
 */
public class DiscoveredConnection
{
    private DiscoveredUnit m_duUserSide;
    private int m_nUserSidePort;
    private String m_szUserSideLabel;
    private DiscoveredUnit m_duTargetSide;
    private int m_nTargetSidePort;
    private String m_szTargetSideLabel;
    private String m_szConnectionId;
    private int m_nConnectionType;
    private int m_nConnectionStatus = 2;

    /**
     * The last argument is not used; every caller passes null.
     */
    public DiscoveredConnection(DiscoveredUnit duUserSide, int nUserSidePort, String szUserSideLabel,
            DiscoveredUnit duTargetSide, int nTargetSidePort, String szTargetSideLabel,
            String szConnectionId, int nConnectionType, Object oUnused)
    {
        m_duUserSide = duUserSide;
        m_nUserSidePort = nUserSidePort;
        m_szUserSideLabel = szUserSideLabel;
        m_duTargetSide = duTargetSide;
        m_nTargetSidePort = nTargetSidePort;
        m_szTargetSideLabel = szTargetSideLabel;
        m_szConnectionId = szConnectionId;
        m_nConnectionType = nConnectionType;
    }

    public DiscoveredUnit getUserSideUnit()
    {
        return m_duUserSide;
    }

    public int getUserSidePort()
    {
        return m_nUserSidePort;
    }

    public String getUserSideLabel()
    {
        return m_szUserSideLabel;
    }

    public DiscoveredUnit getTargetSideUnit()
    {
        return m_duTargetSide;
    }

    public int getTargetSidePort()
    {
        return m_nTargetSidePort;
    }

    public String getTargetSideLabel()
    {
        return m_szTargetSideLabel;
    }

    public String getConnectionId()
    {
        return m_szConnectionId;
    }

    public int getConnectionType()
    {
        return m_nConnectionType;
    }

    public int getConnectionStatus()
    {
        return m_nConnectionStatus;
    }

    public void setConnectionStatus(int nConnectionStatus)
    {
        m_nConnectionStatus = nConnectionStatus;
    }

    public boolean isOnlineConnection()
    {
        return m_nConnectionStatus == 2;
    }

    /** A KVM connection whose target is a cascade switch ("cascadeDeviceSubCategory" 1). */
    public boolean isCascadeKvmConnection()
    {
        return m_nConnectionType == 1 && m_duTargetSide != null
                && "1".equals(m_duTargetSide.getProperty("cascadeDeviceSubCategory"));
    }

    public boolean isCascadeSpcConnection()
    {
        return m_nConnectionType == 4;
    }

    public boolean isCascadePmdConnection()
    {
        return m_nConnectionType == 11;
    }
}
