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
 * Push/pull object for a cascaded power device. It is addressed by a numeric port in the name
 * column of either the RPC or the PDU device table.
 */
public class PushPullSpcCascadeObject extends PushPullObject
{
    /** the associated port ID */
    protected String m_portID;

    /**
     * Create new push/pull object
     *
     * @param name the name of this object
     * @param port the associated port ID
     */
    public PushPullSpcCascadeObject(String name, String port)
    {
        super(name, "avctCategoryCascadeDevice");
        m_portID = port;
    }

    /**
     * Create new push/pull object
     *
     * @param index the port index of this object
     */
    public PushPullSpcCascadeObject(String index)
    {
        // Only m_index is set here, so an object built this way suits pullName. pushName reads the
        // port instead.
        super("", "avctCategoryCascadeDevice");
        m_index = index;
    }

    /**
     * Get the port ID
     *
     * @return the port ID
     */
    public String getPort()
    {
        return m_portID;
    }

    /**
     * Push the name of the device to the specified connection
     *
     * @param conn the connection to push to
     * @throws NmmOperationException the push operation failed
     */
    @Override
    public void pushName(PluginAsmpConnection conn) throws NmmOperationException
    {
        LinkedHashMap<String, String> mibValueMap = new LinkedHashMap<String, String>();

        // ports 11 to 29 are RPC devices, all others are PDU devices
        Integer dPort = Integer.parseInt(getPort());
        String key;
        // Bounds are inclusive: port "11" or "29" goes to the RPC table, "10" or "30" to the PDU
        // table. The key keeps the port string as given, so "12" yields
        // "mpRpcDeviceTablePduName[12]". A non-numeric port throws NumberFormatException, which is
        // not caught here.
        if (dPort >= 11 && dPort <= 29)
            key = "mpRpcDeviceTablePduName[" + getPort() + "]";
        else
            key = "mpPduDeviceTablePduName[" + getPort() + "]";

        mibValueMap.put(key, getName());

        // push the value
        AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
        try
        {
            ama.set(mibValueMap);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("mpuPlugin", "PushPullSpcCascadeObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
    }

    /**
     * Pull the name of the device from the specified connection
     *
     * @param conn the connection to pull from
     * @return the device name
     * @throws NmmOperationException the pull operation failed
     */
    @Override
    public String pullName(PluginAsmpConnection conn) throws NmmOperationException
    {
        HashSet<String> mibValueSet = new HashSet<String>();

        Integer dIndex = Integer.parseInt(m_index);
        String key;

        // Same table choice as pushName, but keyed by m_index rather than the port.
        if (dIndex >= 11 && dIndex <= 29)
            key = "mpRpcDeviceTablePduName[" + m_index + "]";
        else
            key = "mpPduDeviceTablePduName[" + m_index + "]";

        mibValueSet.add(key);

        AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());

        try
        {
            MibMap map = ama.get(mibValueSet);
            // The request and the lookup use the same key string, so both must come from this one
            // variable.
            return (String)map.get(key);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("mpuPlugin", "PushPullSpcCascadeObject pushName called", soe);
            throw new NmmOperationException(soe);
        }
    }
}
