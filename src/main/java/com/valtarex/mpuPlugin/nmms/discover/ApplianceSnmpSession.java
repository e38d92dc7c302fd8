package com.valtarex.mpuPlugin.nmms.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.asmp.AsmpSnmpHelper;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SNMP session discovery reads an appliance through. The SNMP requests are carried over an
 * ASMP session to the appliance's address, like every other MIB access of the plug-in.
 */
public class ApplianceSnmpSession
{
    private static final String TRACE_CONTEXT = "ApplianceSnmpSession";

    private static final int SNMP_GEN_ERR = 5;

    private String m_szAddress;

    private PluginAsmpConnection m_conn = new PluginAsmpConnection();

    private AsmpMibAccess m_mibAccess;

    /**
     * Opens the session to the appliance at the address. ASMP needs neither the community nor
     * the two flags of the SNMP session, so they are not used.
     */
    public ApplianceSnmpSession(String szAddress, String szCommunity, boolean bFlag1, boolean bFlag2) throws NmmOperationException
    {
        m_szAddress = szAddress;
        Map map = new HashMap();
        map.put("AvctAddress", szAddress);
        open(map);
    }

    public ApplianceSnmpSession(Unit unit) throws NmmOperationException
    {
        m_szAddress = (String) unit.getEntityMap().get("AvctAddress");
        open(unit.getEntityMap());
    }

    private void open(Map entityMap) throws NmmOperationException
    {
        try
        {
            m_conn.openConnection(entityMap);
            m_mibAccess = new AsmpMibAccess(m_conn.getAsmpSession());
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "Unable to open a session to " + m_szAddress, e);
            throw new NmmOperationException(e);
        }
    }

    public String getAddress()
    {
        return m_szAddress;
    }

    public MibMap get(Set names) throws SnmpOperationException
    {
        return m_mibAccess.get(names);
    }

    public Object get(String szName) throws SnmpOperationException
    {
        return m_mibAccess.get(szName);
    }

    /**
     * A unit that does not answer gives a response with error status genErr (5).
     */
    public SnmpResponse get(VarBind vb)
    {
        try
        {
            return AsmpSnmpHelper.get(vb, m_conn.getAsmpSession());
        }
        catch (ExceptionRequestFailed erf)
        {
            Trace.logError(TRACE_CONTEXT, "get(): no answer from " + m_szAddress, erf);
            return new SnmpResponse(SNMP_GEN_ERR, new VarBindList());
        }
    }

    public SnmpResponse getNext(VarBind vb)
    {
        try
        {
            return AsmpSnmpHelper.getNext(vb, m_conn.getAsmpSession());
        }
        catch (ExceptionRequestFailed erf)
        {
            Trace.logError(TRACE_CONTEXT, "getNext(): no answer from " + m_szAddress, erf);
            return new SnmpResponse(SNMP_GEN_ERR, new VarBindList());
        }
    }

    public void cleanup()
    {
        m_conn.closeConnection();
    }
}
