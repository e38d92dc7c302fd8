package com.valtarex.mpuPlugin.nmms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The active sessions of a unit.
 */
public class UnitSessionStatus
{
    private long m_lOid;

    private List<Session> m_sessions = new ArrayList<Session>();

    public UnitSessionStatus( long lOid )
    {
        m_lOid = lOid;
    }

    public void addSession( Session session )
    {
        m_sessions.add( session );
    }

    public List<Session> getSessions()
    {
        return m_sessions;
    }
}
