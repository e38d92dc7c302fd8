/*
 * Moves the appliance's configuration file or user database as one byte array through a single
 * ASMP variable, with getFileVar mapping the file kind to that variable. retrieveFile opens a
 * connection for the unit, reads the variable and returns its bytes. restoreFile passes the stream
 * to writeFile, which sets the variable and then asks the appliance whether it needs a reboot.
 * Both methods close the connection in finally, and failures during the transfer are logged and
 * rethrown as NmmOperationException.
 */
package com.valtarex.mpuPlugin.nmms.configfile;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.ConfigFileFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Backup and restore of the appliance's configuration file (kind 1) and user database (kind 2),
 * each held by the appliance in one OCTET STRING variable.
 */
public class MpuConfigFileSupport implements ConfigFileFeatureInterface
{
    private static final String TRACE_CONTEXT = "MpuConfigFileSupport";

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        Trace.logInfo(TRACE_CONTEXT, "init()");
    }

    @Override
    public byte[] retrieveFile(Unit unit, int nFileKind) throws NmmOperationException
    {
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            conn.openConnection(unit);
            // The cast expects the value to come back as a byte array; any other type raises
            // ClassCastException, which the catch wraps like any other failure.
            return (byte[]) new AsmpMibAccess(conn.getAsmpSession()).get(getFileVar(nFileKind));
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "retrieveFile(): reading file kind " + nFileKind + " failed", e);
            throw new NmmOperationException(e);
        }
        finally
        {
            conn.closeConnection();
        }
    }

    @Override
    public boolean restoreFile(Unit unit, InputStream is, int nFileKind) throws NmmOperationException
    {
        // An unknown kind throws from getFileVar here, before any connection is opened and without
        // the error trace that writeFile would log.
        return writeFile(unit, getFileVar(nFileKind), is);
    }

    /**
     * Writes the stream's bytes to the appliance variable and returns whether the appliance now
     * requires a reboot. Firmware upgrades go the same way.
     */
    public static boolean writeFile(Unit unit, String szVar, InputStream is) throws NmmOperationException
    {
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            Map map = new HashMap();
            // The whole stream is read before the connection opens, so a failing stream never
            // takes a session; the stream is not closed here.
            map.put(szVar, is.readAllBytes());
            conn.openConnection(unit);
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
            ama.set(map);
            Trace.logInfo(TRACE_CONTEXT, "writeFile(): " + szVar + " written to " + unit.getName());
            // Only the exact value "yes" means a reboot is needed; any other value, including
            // null, returns false.
            return "yes".equals(ama.get("mpRebootRequired"));
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "writeFile(): writing " + szVar + " failed", e);
            throw new NmmOperationException(e);
        }
        finally
        {
            conn.closeConnection();
        }
    }

    private static String getFileVar(int nFileKind) throws NmmOperationException
    {
        if (nFileKind == 1)
        {
            return "mpConfigurationFile";
        }
        if (nFileKind == 2)
        {
            return "mpUserDatabaseFile";
        }
        // Any kind other than 1 or 2, such as 0 or 3, ends here.
        throw new NmmOperationException("Unknown file kind " + nFileKind);
    }
}
