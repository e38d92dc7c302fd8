package com.valtarex.mpuPlugin.nmms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of a unit (1 unknown, 2 responding, 3 error) with the status of its connections.
 */
public class UnitStatus
{
    private long m_lOid;

    private boolean m_bCompleteStatus = false;

    private boolean m_bInfoOnAllSessions = false;

    private int m_nStatus = 1;

    private List m_connectionStatusList = new ArrayList();

    public UnitStatus( long lOid )
    {
        m_lOid = lOid;
    }

    /**
     * @param bCompleteStatus whether the connection list covers every connection of the unit.
     */
    public UnitStatus( long lOid, boolean bCompleteStatus, int nStatus )
    {
        m_lOid = lOid;
        m_bCompleteStatus = bCompleteStatus;
        m_nStatus = nStatus;
    }

    public void setStatus( int nStatus )
    {
        m_nStatus = nStatus;
    }

    public void setCompleteStatusIndicator( boolean bCompleteStatus )
    {
        m_bCompleteStatus = bCompleteStatus;
    }

    public void setInfoOnAllSessions( boolean bInfoOnAllSessions )
    {
        m_bInfoOnAllSessions = bInfoOnAllSessions;
    }

    public void addConnectionStatus( ConnectionStatus connectionStatus )
    {
        m_connectionStatusList.add( connectionStatus );
    }

    public List getConnectionStatusList()
    {
        return m_connectionStatusList;
    }
}
