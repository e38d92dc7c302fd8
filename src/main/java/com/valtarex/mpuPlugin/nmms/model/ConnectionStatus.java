/*
 * Holds one port connection's status, filled in through setters. Port and power status are boxed
 * so they stay null until set, while the cascade is a plain int that defaults to 0. Session
 * statuses form a list that holds at most one SessionInfo per type when it is built through
 * setSessionStatus. The five-argument constructor sets everything except the RIP in one step, and
 * toString renders every field plus each session for logging.
 */
package com.valtarex.mpuPlugin.nmms.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Status of one appliance port connection: port, cascade channel or socket, RIP, power status
 * and the status of each session type on it.
 */
public class ConnectionStatus
{
    /**
     * Status of one session type (1 serial, 2 KVM, 3 virtual media): 1 idle, 2 active, 4 blocked.
     */
    public static class SessionInfo
    {
        private int m_nType;

        private int m_nStatus;

        SessionInfo( int nType, int nStatus )
        {
            m_nType = nType;
            m_nStatus = nStatus;
        }

        public int getType()
        {
            return m_nType;
        }

        public int getStatus()
        {
            return m_nStatus;
        }
    }

    /**
     * Null until setPort runs, so getPort can tell an unset port from port 0; the same holds for
     * m_powerStatus.
     */
    private Integer m_port;

    private int m_nCascade;

    private String m_szRip;

    private Integer m_powerStatus;

    private List m_sessions = new ArrayList();

    public ConnectionStatus()
    {
    }

    public ConnectionStatus( int nPort, int nCascade, int nPowerStatus, int nSessionType, int nSessionStatus )
    {
        setPort( nPort );
        setCascade( nCascade );
        setPowerStatus( nPowerStatus );
        // A session type of 0 leaves the session list empty, because setSessionStatus clears the
        // list instead of adding an entry.
        setSessionStatus( nSessionType, nSessionStatus );
    }

    public Integer getPort()
    {
        return m_port;
    }

    public void setPort( int nPort )
    {
        m_port = new Integer( nPort );
    }

    public int getCascade()
    {
        return m_nCascade;
    }

    public void setCascade( int nCascade )
    {
        m_nCascade = nCascade;
    }

    public String getRip()
    {
        return m_szRip;
    }

    public void setRip( String szRip )
    {
        m_szRip = szRip;
    }

    public Integer getPowerStatus()
    {
        return m_powerStatus;
    }

    public void setPowerStatus( int nPowerStatus )
    {
        m_powerStatus = new Integer( nPowerStatus );
    }

    /**
     * @return the SessionInfo of each session type.
     */
    public List getSessions()
    {
        // Returns the live list rather than a copy, so a caller's changes alter this status
        // directly.
        return m_sessions;
    }

    /**
     * Sets the status of a session type; type 0 clears every session status.
     */
    public void setSessionStatus( int nType, int nStatus )
    {
        if ( nType == 0 )
        {
            m_sessions.clear();
            return;
        }
        // Any earlier entry of the same type is removed before the new one is appended. For
        // example, setting type 2 to status 1 and then to status 2 leaves a single type-2 entry
        // with status 2 at the end of the list.
        for ( Iterator iter = m_sessions.iterator(); iter.hasNext(); )
        {
            if ( ( (SessionInfo) iter.next() ).getType() == nType )
            {
                iter.remove();
            }
        }
        m_sessions.add( new SessionInfo( nType, nStatus ) );
    }

    @Override
    public String toString()
    {
        // An unset port or power status prints as null.
        StringBuffer sb = new StringBuffer( "ConnectionStatus port=" + m_port + " cascade=" + m_nCascade
                + " rip=" + m_szRip + " power=" + m_powerStatus );
        for ( Iterator iter = m_sessions.iterator(); iter.hasNext(); )
        {
            SessionInfo si = (SessionInfo) iter.next();
            sb.append( " session[" + si.getType() + "]=" + si.getStatus() );
        }
        return sb.toString();
    }
}
