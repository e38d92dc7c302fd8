/*
 * Holds one row of the session table. Every field is set once in the constructor and is only read
 * through getters, since the class has no setters. Port, switch channel, preemption level and
 * owner use wrapper types, so a missing value stays null instead of becoming 0; only the session
 * index is a plain int.
 */
package com.valtarex.mpuPlugin.nmms.model;

import java.util.Date;

/**
 * One active appliance session (KVM or virtual media) as the session table reports it.
 */
public class Session
{
    private int m_nSessionIndex;
    private Integer m_port;
    private String m_szRip;
    private Integer m_switchChannel;
    private String m_szUserName;
    private String m_szClientAddress;
    private Integer m_preemptionLevel;
    private Long m_owner;
    private Date m_startDate;
    private String m_szMode;
    private String m_szSessionType;

    /**
     * @param owner index of the session that owns this one (shared sessions), or null.
     * @param szSessionType e.g. "kvm" or "virtualMedia".
     */
    public Session( int nSessionIndex, Integer port, String szRip, Integer switchChannel, String szUserName,
            String szClientAddress, Integer preemptionLevel, Long owner, Date startDate, String szMode,
            String szSessionType )
    {
        m_nSessionIndex = nSessionIndex;
        m_port = port;
        m_szRip = szRip;
        m_switchChannel = switchChannel;
        m_szUserName = szUserName;
        m_szClientAddress = szClientAddress;
        m_preemptionLevel = preemptionLevel;
        m_owner = owner;
        m_startDate = startDate;
        m_szMode = szMode;
        m_szSessionType = szSessionType;
    }

    public int getSessionIndex() { return m_nSessionIndex; }

    public Integer getPort() { return m_port; }

    public String getRip() { return m_szRip; }

    public Integer getSwitchChannel() { return m_switchChannel; }

    public String getUserName() { return m_szUserName; }

    public String getClientAddress() { return m_szClientAddress; }

    /**
     * Returns the wrapper as stored, so callers must check for null before unboxing.
     */
    public Integer getPreemptionLevelObject() { return m_preemptionLevel; }

    /**
     * Null unless this session is owned by another one.
     */
    public Long getOwner() { return m_owner; }

    /**
     * Returns the stored Date object itself, so a change made to it by a caller shows up in this
     * session.
     */
    public Date getStartDate() { return m_startDate; }

    public String getMode() { return m_szMode; }

    public String getSessionType() { return m_szSessionType; }
}
