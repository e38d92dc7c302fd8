/* Stand-in for the maker's ADSAP2 library (not shipped with this project): the answer to a session pre-authorisation. */
package com.valtarex.protocols.adsap2;

public class Adsap2PreauthorizeReply
{
    private final int m_status;
    private final int m_preemptionLevel;
    private final String m_username;
    private final int m_sessionState;

    Adsap2PreauthorizeReply(int status, int preemptionLevel, String username, int sessionState)
    {
        m_status = status;
        m_preemptionLevel = preemptionLevel;
        m_username = username;
        m_sessionState = sessionState;
    }

    public int getStatus()
    {
        return m_status;
    }

    public int getPreemptionLevel()
    {
        return m_preemptionLevel;
    }

    public String getUsername()
    {
        return m_username;
    }

    /** bit 0: not shareable, bit 1: not stealthable */
    public int getSessionState()
    {
        return m_sessionState;
    }

    public String toString()
    {
        return "status=" + m_status + " user=" + m_username + " preemption=" + m_preemptionLevel + " state=" + m_sessionState;
    }
}
