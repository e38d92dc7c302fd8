/*
 * Describes a session already present on the target: a status plus the user name, preemption level
 * and session state passed in at construction, all read-only afterwards.
 */
package com.valtarex.mpuPlugin.nmms.sessionlaunch;

public class ExistingSessionInfo implements SessionInfo {
    private String m_szUsername;
	private int m_nPreemptionLevel;
    private int m_nStatus;
    private int m_nSessionState;
    
    public ExistingSessionInfo(int nStatus, String szUsername, int nPreemptionLevel, int nSessionState) {
        m_nStatus = nStatus;
        m_szUsername = szUsername;
        m_nPreemptionLevel = nPreemptionLevel;
        m_nSessionState = nSessionState;
    }

    public int getStatus() {
        return m_nStatus;
    }
    
    public String getUsername() {
		return m_szUsername;
	}
	public int getPreemptionLevel() {
		return m_nPreemptionLevel;
	}
    public int getSessionState() {
		return m_nSessionState;
	}
}
