/*
 * Performs appliance control operations by looking up the operation name in a fixed table of name,
 * MIB variable and value. performOperation opens an ASMP connection to the unit and writes the
 * table's value to that variable, adding an index suffix when a "RipIndex" parameter is given. It
 * closes the connection on every path. isOperationSupported uses the same table lookup, and init
 * only logs.
 */
package com.valtarex.mpuPlugin.nmms.control;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.ControlFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Control operations on the appliance. Each operation writes one action value to the appliance;
 * the RIP operations write it to the row given by the "RipIndex" parameter.
 */
public class MpuControlSupport implements ControlFeatureInterface
{
    private static final String TRACE_CONTEXT = "MpuControlSupport";

    /* operation name, MIB variable, value written */
    private static final String[][] OPERATIONS = new String[][] {
        { "Reboot", "mpApplianceReboot", "reboot" },
        { "DeleteOfflineSpcDevices", "mpDeleteOfflinePdus", "delete" },
        { "DeleteOfflineRips", "mpDeleteOfflineRips", "delete" },
        { "UpgradeRip", "mpRipTableUpgrade", "upgrade" },
        { "SetUsbSpeedToFull", "mpRipTableUsbSpeed", "usb11" },
        { "SetUsbSpeedToHi", "mpRipTableUsbSpeed", "usb20" } };

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        Trace.logInfo(TRACE_CONTEXT, "init()");
    }

    @Override
    public boolean isOperationSupported(String szOperation, Unit unit)
    {
        // The unit is not consulted, so every unit supports every name in the table.
        return findOperation(szOperation) != null;
    }

    @Override
    public void performOperation(Unit unit, String szOperation, Map params) throws NmmOperationException
    {
        String[] operation = findOperation(szOperation);
        // An unknown name fails here, before any connection is opened.
        if (operation == null)
        {
            throw new NmmOperationException("Operation not supported: " + szOperation);
        }

        String szVar = operation[1];
        // With RipIndex 3, UpgradeRip writes "upgrade" to "mpRipTableUpgrade[3]"; without the
        // parameter the bare variable name is written.
        if (params != null && params.get("RipIndex") != null)
        {
            szVar = szVar + "[" + params.get("RipIndex") + "]";
        }

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            conn.openConnection(unit);
            Trace.logInfo(TRACE_CONTEXT, "performOperation(): " + szOperation + " on " + unit.getName() + ": " + szVar + "=" + operation[2]);
            // The two USB speed operations share one variable and differ only in the value
            // written.
            new AsmpMibAccess(conn.getAsmpSession()).set(szVar, operation[2]);
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "performOperation(): " + szOperation + " failed", e);
            // Every failure, including one from openConnection, is logged and then rethrown
            // wrapped.
            throw new NmmOperationException(e);
        }
        finally
        {
            // This also runs when openConnection itself threw.
            conn.closeConnection();
        }
    }

    /**
     * Does a linear, case-sensitive exact match and returns the table's own row array; a null name
     * finds nothing.
     */
    private String[] findOperation(String szOperation)
    {
        for (int i = 0; i < OPERATIONS.length; i++)
        {
            if (OPERATIONS[i][0].equals(szOperation))
            {
                return OPERATIONS[i];
            }
        }
        return null;
    }
}
