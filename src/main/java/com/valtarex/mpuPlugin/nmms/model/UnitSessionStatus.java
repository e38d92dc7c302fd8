/*
 * Collects sessions in the order addSession receives them; getSessions returns that same live
 * list, so callers see later additions.
 */
package com.valtarex.mpuPlugin.nmms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The active sessions of a unit.
 */
public class UnitSessionStatus
{
    private List<Session> m_sessions = new ArrayList<Session>();

    public void addSession( Session session )
    {
        m_sessions.add( session );
    }

    public List<Session> getSessions()
    {
        return m_sessions;
    }
}
