/*
 * Reads the appliance's session table over a new ASMP connection and returns the sessions on the
 * target's connection path as a UnitSessionStatus; disconnectSession writes "terminate" to one row
 * of the table's terminate column. The class keeps no state, so init only logs and neither other
 * method depends on it. Each method opens its own connection and closes it in a finally block,
 * whether the call succeeds or fails. Every failure is logged and rethrown wrapped in an
 * NmmOperationException.
 */
package com.valtarex.mpuPlugin.nmms.session;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.SessionFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.Session;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitSessionStatus;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.TypeConversion;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Sessions of the appliance, read from its session table. A session belongs to a target when its
 * input port and switch channel are those of the target's connection path.
 */
public class MpuSessionSupport implements SessionFeatureInterface
{
    private static final String TRACE_CONTEXT = "MpuSessionSupport";

    /**
     * Each name is requested with "[]" to fetch the whole column; a row's cell is then read by
     * appending that row's key from the index column to another column's name.
     */
    private static final String[] COLUMNS = { "mpSessionTableIndex", "mpSessionTableInputPort", "mpSessionTableRipId",
        "mpSessionTableSwitchChannel", "mpSessionTableUserName", "mpSessionTableClientAddress",
        "mpSessionTablePreemptionLevel", "mpSessionTableOwner", "mpSessionTableDuration",
        "mpSessionTableMode", "mpSessionTableType" };

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        Trace.logInfo(TRACE_CONTEXT, "init()");
    }

    @Override
    public UnitSessionStatus getSessionInformation(Unit unit, Unit target) throws NmmOperationException
    {
        // The target's user port and cascade port are compared with each row's input port and
        // switch channel below.
        ConnectionPath cp = new ConnectionPath(unit.getNmm(), target.getEntityMap());
        int nPort = cp.getUserPort();
        int nChannel = cp.getCascadePort();

        UnitSessionStatus uss = new UnitSessionStatus();
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            conn.openConnection(unit);
            HashSet set = new HashSet();
            for (int i = 0; i < COLUMNS.length; i++)
            {
                set.add(COLUMNS[i] + "[]");
            }
            // A single get fetches all eleven columns together, so every row is read from the same
            // response.
            MibMap mm = new AsmpMibAccess(conn.getAsmpSession()).get(set);
            Map mapIndexes = (Map) mm.get("mpSessionTableIndex[]");
            // Now is taken once, so every session's start time is computed from the same
            // reference.
            long lNow = new Date().getTime();
            for (Iterator iter = mapIndexes.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                String szKey = (String) mapEntry.getKey();
                Integer port = (Integer) mm.get("mpSessionTableInputPort" + szKey);
                Integer channel = (Integer) mm.get("mpSessionTableSwitchChannel" + szKey);
                // Rows on another port or channel are skipped; a row must match both values to be
                // kept.
                if (port.intValue() != nPort || channel.intValue() != nChannel)
                {
                    continue;
                }
                int nIndex = ((Integer) mapEntry.getValue()).intValue();
                // The duration is treated as seconds: 90 gives a start time 90,000 ms before lNow.
                long lDuration = ((Long) mm.get("mpSessionTableDuration" + szKey)).longValue();
                // A missing client address, mode or type becomes "" through the asString default.
                uss.addSession(new Session(nIndex, port, (String) mm.get("mpSessionTableRipId" + szKey), channel,
                        (String) mm.get("mpSessionTableUserName" + szKey),
                        TypeConversion.asString(mm.get("mpSessionTableClientAddress" + szKey), ""),
                        (Integer) mm.get("mpSessionTablePreemptionLevel" + szKey),
                        (Long) mm.get("mpSessionTableOwner" + szKey), new Date(lNow - lDuration * 1000),
                        TypeConversion.asString(mm.get("mpSessionTableMode" + szKey), ""),
                        TypeConversion.asString(mm.get("mpSessionTableType" + szKey), "")));
            }
        }
        catch (Exception e)
        {
            // Any exception raised while reading or building sessions is caught here, including a
            // failed cast or unboxing of a cell, so no partial status is returned.
            Trace.logError(TRACE_CONTEXT, "getSessionInformation(): reading the session table failed", e);
            throw new NmmOperationException(e);
        }
        finally
        {
            conn.closeConnection();
        }
        return uss;
    }

    /**
     * Terminates the session whose index is the "AvctId" of the session map.
     */
    @Override
    public void disconnectSession(Unit unit, Unit target, Map sessionMap) throws NmmOperationException
    {
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            conn.openConnection(unit);
            // The value under "AvctId" is inserted as is, so AvctId 7 gives
            // "mpSessionTableTerminate[7]".
            new AsmpMibAccess(conn.getAsmpSession()).set("mpSessionTableTerminate[" + sessionMap.get("AvctId") + "]", "terminate");
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "disconnectSession(): terminating session " + sessionMap.get("AvctId") + " failed", e);
            throw new NmmOperationException(e);
        }
        finally
        {
            conn.closeConnection();
        }
    }
}
