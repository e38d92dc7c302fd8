/*
 * Holds one row of the appliance's RIP table as read during discovery: the port, the RIP id and
 * type, the switch type and channel count behind it, its status, and whether its input goes
 * straight to the appliance. The values are fixed at construction, and the methods only answer
 * questions about them.
 */
package com.valtarex.mpuPlugin.nmms.discover;

class RipInfo {
    private boolean m_bInputConnectedToAppliance;
    private int m_nPortNumber;
    private String m_szRipId;
    private String m_szRipType;
    private int m_nSwitchType;
    private int m_nSwitchChannels;
    private int m_nStatus;

    // switch types
    public static final int SW_TYPE_NONE = 1;
    /**
     * Switch type codes as kept in m_nSwitchType; the constructor accepts any int without checking
     * it against these.
     */
    public static final int SW_TYPE_UNKNOWN = 2;
    public static final int SW_TYPE_AUTOVIEW_2K = 3;
    public static final int SW_TYPE_DELL_BLADE = 4;
    public static final int SW_TYPE_AUTOVIEW_2020_2030 = 5;
    public static final int SW_TYPE_MPU = 6;
    
    // possible status values
    public static final int STATUS_OFFLINE = 1;
    /**
     * Status codes for m_nStatus, also unchecked.
     */
    public static final int STATUS_ONLINE = 2;

    RipInfo(int nPortNumber, String szRipId, String szRipType, int nSwitchType, boolean bInputConnectedToAppliance, int nSwitchChannels, int nStatus)
    {
        this.m_nPortNumber = nPortNumber;
        this.m_szRipId = szRipId;
        this.m_szRipType = szRipType;      
        this.m_nSwitchType = nSwitchType;
        this.m_bInputConnectedToAppliance = bInputConnectedToAppliance;
        this.m_nSwitchChannels = nSwitchChannels;
        this.m_nStatus = nStatus;
    }

    int getPortNumber()
    {
        return this.m_nPortNumber;
    }

    String getRipId()
    {
        return this.m_szRipId;        
    }

    int getSwitchType()
    {
        return this.m_nSwitchType;
    }		

    int getSwitchChannels()
    {
        return this.m_nSwitchChannels;
    }

    int getStatus()
    {
        return this.m_nStatus;
    }

    /**
     * Serial is chosen only when the RIP type equals mpsrl ignoring case; every other type gives
     * false.
     */
    boolean usesConnectionTypeSerial()
    {
        if (this.m_szRipType.equalsIgnoreCase("mpsrl"))
        {
            return true;
        } else {
            return false;
        }            
    }
    
    boolean isConnectedDirectlyToAppliance()
    {
        return m_bInputConnectedToAppliance;
    }
    
    /**
     * This is always the opposite of isConnectedDirectlyToAppliance, so exactly one of the two is
     * true for any RipInfo.
     */
    boolean isConnectedToSwitch()
    {
        return !m_bInputConnectedToAppliance;
    }
}
