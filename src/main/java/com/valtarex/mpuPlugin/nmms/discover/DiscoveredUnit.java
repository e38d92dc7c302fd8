/*
 * Keeps a discovered unit's values as strings in a Properties bag, with getters that each read one
 * named key. Next to that it holds two flags and the list of connections added to it. The
 * connection queries filter that list afresh on each call into new lists by connection type. KVM
 * connections are split by whether their target's "cascadeDeviceSubCategory" is "1", which makes
 * the target a cascade switch.
 */
package com.valtarex.mpuPlugin.nmms.discover;

import com.valtarex.mpuPlugin.nmms.model.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A unit found by discovery: an appliance, target device, cascade switch or power device. Its
 * values live in a Properties bag ("name", "category", "type", "ipAddress1", "macAddress1", ...),
 * and it holds the connections on which it is the user side.
 */
public class DiscoveredUnit
{
    private Properties m_properties;
    /**
     * addConnection neither checks for duplicates nor sets the connection's user side.
     */
    private List m_connections = new ArrayList();
    private boolean m_bIsDefaultName = false;
    /**
     * A unit counts as manageable until told otherwise.
     */
    private boolean m_bIsManagable = true;

    public DiscoveredUnit(String szName, int nCategory)
    {
        m_properties = new Properties();
        setProperty("name", szName);
        // The category is stored as decimal text, so category 1 becomes "1".
        setProperty("category", Integer.toString(nCategory));
    }

    public DiscoveredUnit(Properties properties)
    {
        // The given object itself becomes the bag, so changes made through either reference are
        // seen by both.
        m_properties = properties;
    }

    public Properties getProperties()
    {
        // Returns the live bag rather than a copy.
        return m_properties;
    }

    public String getProperty(String szKey)
    {
        // Returns null for a key that was never set or was removed.
        return m_properties.getProperty(szKey);
    }

    /**
     * A null value removes the key, since Properties holds no nulls.
     */
    public void setProperty(String szKey, String szValue)
    {
        if (szValue == null)
        {
            m_properties.remove(szKey);
        }
        else
        {
            m_properties.setProperty(szKey, szValue);
        }
    }

    /**
     * The name as the host stores it, cut to Unit.MAX_LENGTH_NAME characters.
     */
    public String getName()
    {
        String szName = getFullName();
        // A null name passes through as null, and names within the limit are returned unchanged.
        if (szName != null && szName.length() > Unit.MAX_LENGTH_NAME)
        {
            szName = szName.substring(0, Unit.MAX_LENGTH_NAME);
        }
        return szName;
    }

    public String getFullName()
    {
        return getProperty("name");
    }

    public String getType()
    {
        return getProperty("type");
    }

    public String getAddress()
    {
        return getProperty("ipAddress1");
    }

    public String getMacAddress()
    {
        return getProperty("macAddress1");
    }

    public String getPartNumber()
    {
        return getProperty("partNumber");
    }

    public String getSerialNumber()
    {
        return getProperty("serialNumber");
    }

    public String getAssetTag()
    {
        return getProperty("assetTag");
    }

    public String getSysDescription()
    {
        return getProperty("sysDescr");
    }

    /**
     * Only a target read as powered off ("powerStatus" = "off") is not online.
     */
    public boolean isStatusOnline()
    {
        // A missing "powerStatus" also counts as online, as does any value other than "off".
        return !"off".equals(getProperty("powerStatus"));
    }

    public boolean isDefaultName()
    {
        return m_bIsDefaultName;
    }

    public void setIsDefaultName(boolean bIsDefaultName)
    {
        m_bIsDefaultName = bIsDefaultName;
    }

    public boolean isManagable()
    {
        return m_bIsManagable;
    }

    public void setIsManagable(boolean bIsManagable)
    {
        m_bIsManagable = bIsManagable;
    }

    public void addConnection(DiscoveredConnection dc)
    {
        m_connections.add(dc);
    }

    public List getConnections()
    {
        // The live list, so changes made by the caller change this unit's connections.
        return m_connections;
    }

    /** KVM connections to target devices (type 1, not to a cascade switch). */
    public List getKvmConnections()
    {
        List list = new ArrayList();
        for (Iterator iter = m_connections.iterator(); iter.hasNext();)
        {
            DiscoveredConnection dc = (DiscoveredConnection) iter.next();
            // A type 1 connection whose target is null also lands here, because it cannot be a
            // cascade connection.
            if (dc.getConnectionType() == 1 && !dc.isCascadeKvmConnection())
            {
                list.add(dc);
            }
        }
        return list;
    }

    public List getCascadeKvmConnections()
    {
        List list = new ArrayList();
        for (Iterator iter = m_connections.iterator(); iter.hasNext();)
        {
            DiscoveredConnection dc = (DiscoveredConnection) iter.next();
            if (dc.isCascadeKvmConnection())
            {
                list.add(dc);
            }
        }
        return list;
    }

    /** Connections to cascade switches and cascaded power devices. */
    public List getCascadeConnections()
    {
        List list = new ArrayList();
        for (Iterator iter = m_connections.iterator(); iter.hasNext();)
        {
            DiscoveredConnection dc = (DiscoveredConnection) iter.next();
            // Gathers three types: type 1 to a cascade switch, type 4 and type 11.
            if (dc.isCascadeKvmConnection() || dc.isCascadeSpcConnection() || dc.isCascadePmdConnection())
            {
                list.add(dc);
            }
        }
        return list;
    }

    public List getPowerConnections()
    {
        // Type 3 is a power socket connection, and type 12 below is SoL.
        return getConnectionsOfType(3);
    }

    public List getSolConnections()
    {
        return getConnectionsOfType(12);
    }

    /**
     * Builds a new list on every call, in the order the connections were added.
     */
    private List getConnectionsOfType(int nType)
    {
        List list = new ArrayList();
        for (Iterator iter = m_connections.iterator(); iter.hasNext();)
        {
            DiscoveredConnection dc = (DiscoveredConnection) iter.next();
            if (dc.getConnectionType() == nType)
            {
                list.add(dc);
            }
        }
        return list;
    }
}
