package com.valtarex.mpuPlugin.pushpull;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Push/pull object for one socket on a cascaded device. The device number picks the RPC or PDU
 * socket table, and the socket number is the second index.
 */
public class PushPullSpcSocketObject extends PushPullObject
{
    /** the associated device */
    protected String m_device;

    /** the socket on the device */
    protected String m_socket;

    /**
     * Create new push/pull object
     *
     * @param name the name of this object
     * @param device the socket's device
     * @param socket the socket on the device
     */
    public PushPullSpcSocketObject(String name, String device, String socket)
    {
        super(name, "avctCategoryTargetDevice");
        m_device = device;
        m_socket = socket;
    }

    /**
     * Create new push/pull object from an index
     *
     * @param index the index of this object
     */
    public PushPullSpcSocketObject(String index)
    {
        // The index is "device.socket", as the sockets list keys its rows, and gives the device
        // and the socket that pushName and pullName build their keys from.
        super("", "avctCategoryTargetDevice");
        m_index = index;
        String[] parts = index.split("\\.");
        m_device = parts[0];
        m_socket = parts[1];
    }

    /**
     * Get the device
     *
     * @return the device
     */
    public String getDevice()
    {
        return m_device;
    }

    /**
     * Get the socket ID
     *
     * @return the socket ID
     */
    public String getSocket()
    {
        return m_socket;
    }

    /**
     * Push the name of the socket to the specified connection
     *
     * @param conn the connection to push to
     * @throws NmmOperationException the push operation failed
     */
    @Override
    public void pushName(PluginAsmpConnection conn) throws NmmOperationException
    {
        LinkedHashMap<String, String> mibValueMap = new LinkedHashMap<String, String>();
        String sOid;
        // Two indexes, device then socket: device "12" and socket "3" give "[12][3]".
        String sOidSuffix = "[" + m_device + "][" + m_socket + "]";
        // m_device must be a decimal integer string, or NumberFormatException escapes uncaught.
        Integer deviceIndex = Integer.parseInt(m_device);

        // devices 11 to 29 are RPC devices, all others are PDU devices
        if (deviceIndex >= 11 && deviceIndex <= 29)
        {
            sOid = "mpRpcSocketTableName" + sOidSuffix;
            mibValueMap.put(sOid, getName());
        }
        else
        {
            sOid = "mpPduSocketTableSocketName" + sOidSuffix;
            mibValueMap.put(sOid, getName());
        }

        // push the value
        AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
        try
        {
            ama.set(mibValueMap);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("mpuPlugin", "PushPullSpcSocketObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
    }

    /**
     * Pull the name of the socket from the specified connection
     *
     * @param conn the connection to pull from
     * @return the socket name
     * @throws NmmOperationException the pull operation failed
     */
    @Override
    public String pullName(PluginAsmpConnection conn) throws NmmOperationException
    {
        HashSet<String> mibValueSet = new HashSet<String>();
        Integer deviceIndex = Integer.parseInt(m_device);
        String key;

        // Must match the key chosen in pushName so a pushed name can be read back. Device "2" and
        // socket "3" give "mpPduSocketTableSocketName[2][3]".
        if (deviceIndex >= 11 && deviceIndex <= 29)
        {
            String sOidSuffix = "[" + m_device + "][" + m_socket + "]";
            key = "mpRpcSocketTableName" + sOidSuffix;
            mibValueSet.add(key);
        }
        else
        {
            String sOidSuffix = "[" + m_device + "][" + m_socket + "]";
            key = "mpPduSocketTableSocketName" + sOidSuffix;
            mibValueSet.add(key);
        }

        AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());

        try
        {
            MibMap map = ama.get(mibValueSet);
            return (String)map.get(key);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("mpuPlugin", "PushPullSpcSocketObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
    }
}
