/*
 * Reads an appliance's sysObjectID through a short-lived ApplianceSnmpSession and records the
 * outcome in an optional info map. The session is cleaned up on every path once it was opened.
 */
package com.valtarex.mpuPlugin.nmms.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.Map;

/**
 * Discovery helpers that need no NMM.
 */
public class DiscoverHelper
{
    /**
     * Reads the appliance's sysObjectID over ASMP. The info map gets "AvctAsmpStatus"
     * (avctResponding or avctNotResponding) and, when read, "AvctAsmpType" = the sysObjectID.
     */
    public static String getSysObjectIdViaAsmp(String szAddress, String szCommunity, Map info) throws NmmOperationException
    {
        // Stays null when the constructor fails, so that the finally block skips cleanup.
        ApplianceSnmpSession session = null;
        try
        {
            session = new ApplianceSnmpSession(szAddress, szCommunity, true, false);
            // The value read is assumed to be a String.
            String szSysObjectId = (String) session.get("sysObjectID");
            if (info != null)
            {
                info.put("AvctAsmpStatus", "avctResponding");
                info.put("AvctAsmpType", szSysObjectId);
            }
            return szSysObjectId;
        }
        catch (NmmOperationException noe)
        {
            // Only a session that could not be opened marks the unit not responding, and a failed
            // read leaves the status unset.
            if (info != null)
            {
                info.put("AvctAsmpStatus", "avctNotResponding");
            }
            throw noe;
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError("DiscoverHelper", "getSysObjectIdViaAsmp(): reading sysObjectID of " + szAddress + " failed", soe);
            // A read failure is logged and then rethrown as a communication error.
            throw new NmmCommunicationException(soe);
        }
        finally
        {
            if (session != null)
            {
                session.cleanup();
            }
        }
    }
}
