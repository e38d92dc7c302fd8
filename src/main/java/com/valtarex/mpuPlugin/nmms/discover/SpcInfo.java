/*
 * Mutable record of one SPC or PMD entry found on an appliance, with its index, port, device
 * number, vendor and type codes, name, model, status, socket count, connection id and socket list.
 * Every field has a getter and a setter, so discovery code can build an entry and refine it
 * afterwards. None of the setters checks a value against the constants declared here.
 */
package com.valtarex.mpuPlugin.nmms.discover;

import java.util.ArrayList;
import java.util.List;

class SpcInfo {
    /**
     * Holds one of the STATUS_ codes below, though any int is accepted.
     */
    private int m_nStatus;
    private int m_nPortNumber;
    private String m_szName;
    private int m_nSocketCount;
    private String m_szConnectionId;
    /**
     * Starts as an empty list, so getSocketInformation returns a non-null list until
     * setSocketInformation is given null.
     */
    private List m_socketInfoList = new ArrayList();

    private int m_nVendor;
    private int m_nDeviceNumber;
    private int m_nType;
    private int m_nIndex;
    private String m_szModel;    
    
    // spc has been found and stored, status currently unknown
    public static final int STATUS_PENDING = 1;
    // spc has been found and stored, but is currently offline
    public static final int STATUS_OFFLINE = 2;    
    // spc has been found and stored and is currently online
    public static final int STATUS_ONLINE = 3;
    // spc has been found and stored, and we couldn't log in
    public static final int STATUS_LOGINERR = 4;

    // vendors of the SPC devices
    public static final int VENDOR_VALTAREX = 1;
    public static final int VENDOR_SERVER_TECHNOLOGY = 2;
    public static final int VENDOR_BAY_TECH = 3;
    public static final int VENDOR_CYCLADES = 4;
    public static final int VENDOR_APC = 5;
    public static final int VENDOR_VALTAREX_CYCLADES = 6;    
    public static final int VENDOR_DELL = 7;
    public static final int VENDOR_VERTIV = 8;
    public static final int VENDOR_GEIST = 9;
    
    // types of SPC devices
    public static final int TYPE_SPC = 1;
    /**
     * Type codes kept in m_nType; the short constructor always uses TYPE_SPC.
     */
    public static final int TYPE_PMD = 2;
    public static final int TYPE_RPC2 = 3;

    // simple SPC entry: index equals port number, device number 1, Valtarex SPC, no model
    SpcInfo(int nPortNumber, String szName, int nStatus, int nSocketCount, String szConnectionId)
    {
       // Delegates to the full constructor, so index and port collapse into one number: an entry
       // on port 4 gets index 4 and port 4, and its model is the empty string.
       this (nPortNumber, nPortNumber, TYPE_SPC, VENDOR_VALTAREX, TYPE_SPC, szName, "", nStatus, nSocketCount, szConnectionId);
    }
    
    /**
     * Several adjacent int arguments share a type: index comes before port, vendor before type,
     * status before socket count, and name before model, so a swapped pair compiles without
     * complaint.
     */
    SpcInfo(int nIndex, int nPortNumber, int nDeviceNumber, int nVendor, int nType, String szName, String szModel, int nStatus, int nSocketCount, String szConnectionId)
    {
        this.m_nIndex = nIndex;
        this.m_nPortNumber = nPortNumber;
        this.m_nDeviceNumber = nDeviceNumber;
        this.m_nVendor = nVendor;
        this.m_nType = nType;
        this.m_szName = szName;
        this.m_szModel = szModel;
        this.m_nStatus = nStatus;
        this.m_nSocketCount = nSocketCount;     
        this.m_szConnectionId = szConnectionId;                
    }

    int getPortNumber()
    {
        return this.m_nPortNumber;
    }

    void setPortNumber(int nPortNumber)
    {
        this.m_nPortNumber = nPortNumber;
    }	

    int getSocketCount()
    {
        return this.m_nSocketCount;
    }

    void setSocketCount (int nSocketCount)
    {
        this.m_nSocketCount = nSocketCount;
    }

    List getSocketInformation ()
    {
        // Returns the stored list itself, so a caller's changes to it show up in this entry.
        return this.m_socketInfoList;
    }

    void setSocketInformation(List socketInfoList)
    {
        // Keeps the reference as given, without copying, so later changes to the caller's list are
        // seen here; null is stored and returned as is.
        this.m_socketInfoList = socketInfoList;        
    }
    
    String getName()
    {
        return this.m_szName;
    }

    void setName(String szName)
    {
        this.m_szName = szName;
    }	

    int getStatus()
    {
        return this.m_nStatus;
    }

    void setStatus(int nStatus)
    {
        this.m_nStatus = nStatus;
    }	

    String getConnectionId()
    {
        return this.m_szConnectionId;
    }

    void setConnectionId(String szConnectionId)
    {
        this.m_szConnectionId = szConnectionId;
    }	

    int getVendor()
    {
        return this.m_nVendor;
    }

    void setVendor(int nVendor)
    {
        this.m_nVendor = nVendor;
    }
    
    int getDeviceNumber() {
        return this.m_nDeviceNumber;
    }

    void setDeviceNumber(int nDeviceNumber) {
        this.m_nDeviceNumber = nDeviceNumber;
    }
    
    int getType() {
        return this.m_nType;
    }

    void setType(int nType) {
        this.m_nType = nType;
    }
    
    int getIndex() {
        return this.m_nIndex;
    }

    void setIndex(int nIndex) {
        this.m_nIndex = nIndex;
    }

    String getModel() {
        return this.m_szModel;
    }

    void setModel(String szModel) {
        this.m_szModel = szModel;
    }
}
