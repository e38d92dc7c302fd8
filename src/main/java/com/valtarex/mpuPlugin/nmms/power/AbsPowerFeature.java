/*
 * Reads and sets outlet power on the last user-side unit of a connection path over an ASMP
 * session, with subclasses supplying the port status read and the power unit index. init takes the
 * socket status OID from the interface element. getPowerState opens a connection, reads either
 * socket status through that OID or port status through the subclass, passes the code to
 * updateStatus and always closes the connection. setPowerState writes a state string to an OID
 * indexed by power unit and socket. If init has not stored an OID, socket reads yield 0.
 */
package com.valtarex.mpuPlugin.nmms.power;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.ConnectionStatus;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.model.UnitStatus;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.SnmpOperationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbsPowerFeature implements PowerFeatureInterface
{
    /**
     * Stays null until init meets a socket table element; getSocketPowerStatus returns 0 while it
     * is null.
     */
    protected String m_szControlStatusOid = null;

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        NodeList lstNodes = interfaceElement.getChildNodes();  // There could be rpcSocketTable and our spcSocketTable

        // Now process all the known elements
        for (int n = 0; n < lstNodes.getLength(); n++)
        {
            Node node = lstNodes.item(n);
            // Text and comment children, such as whitespace between tags, are skipped here and
            // never reach the tag check.
            if (node instanceof Element)
            {
                Element element = (Element) node;

                String szTagName = element.getTagName();
                // If both tables are present, the later element's attribute overwrites the earlier
                // one.
                if (szTagName.equals("spcSocketTable") || szTagName.equals("rpcSocketTable"))
                {
                    // Process only what we need
                    m_szControlStatusOid = element.getAttribute("controlStatusOid");
                }
                else
                {
                    // Any other child element aborts init, so the OID from an earlier table may
                    // already be stored when this throws.
                    Trace.logError("AbsPowerFeature:init", "Unknown Tag: " + szTagName);
                    throw new ExceptionRequestFailed("Unknown Tag in AbsPowerFeature: " + szTagName);
                }
            }
        }
    }

    @Override
    public int getPowerState(ConnectionPath connectionPath) throws NmmOperationException
    {
        int nPort = connectionPath.getUserPort();
        int nSocketOrCascadePort = connectionPath.getCascadePort();
        int nConnType = connectionPath.getTargetSideSegment().getType();
        // Stays 0 only when the read returns without a matched state; every failure is rethrown
        // instead.
        int nState = 0;

        // Power is on a last user-side unit
        UnitConnection uc = connectionPath.getUserSideSegment();
        // Computed before any connection is opened, so a subclass can work it out from the segment
        // alone.
        int nPowerUnitIdx = getPowerUnitIndex(uc);
        // Obtain ASMP connection to the last user-side Unit

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            try
            {
                Unit unit = connectionPath.getUserSideUnit();
                conn.openConnection(unit);
                // Power connections are indexed by power unit and socket; other types go to the
                // subclass by user port and cascade port.
                if (nConnType == UnitConnection.TYPE_POWER)
                {
                    nState = getSocketPowerStatus(conn.getAsmpSession(), nPowerUnitIdx, nSocketOrCascadePort);
                    updateStatus(unit.getOid(), nPowerUnitIdx, nSocketOrCascadePort, nState);

                }
                else
                {
                    nState = getPortPowerStatus(conn.getAsmpSession(), nPort, nSocketOrCascadePort, nConnType);
                    updateStatus(unit.getOid(), nPort, nSocketOrCascadePort, nState);
                }
            }
            catch (Exception e)
            {
                Trace.logError("AbsPowerFeature:getPowerState", "Failed To get Power State", e);
                // Open failures land here too; the outer finally still runs closeConnection.
                throw new NmmOperationException(e);
            }
        }
        finally
        {
            try
            {
                // Close errors are only logged so they never replace the returned state or the
                // exception already being thrown.
                conn.closeConnection();
            }
            catch (Exception e)
            {
                Trace.logError("AbsPowerFeature:getPowerState", "Failed To Return ASMP Connection", e);
            }
        }

        return nState;
    }


    /**
     * Collapses the status code to a power value: 1, 4 and 12 give 2; 2, 3, 5, 6 and 11 give 3;
     * anything else, such as 0 or -1, gives 1. For example, a reboot code of 3 becomes 3.
     */
    protected void updateStatus(long lOid, int nPortOrPowerUnitIdx, int nSocketOrCascadePort, int nStatus)
    {
        int nPower = 1;
        switch (nStatus)
        {
            case 1:
            case 4:
            case 12:
                nPower = 2;
                break;

            case 2:
            case 3:
            case 5:
            case 6:
            case 11:
                nPower = 3;
                break;
        }

        UnitStatus unitStatus = new UnitStatus(lOid, false, 2);
        unitStatus.addConnectionStatus(new ConnectionStatus(nPortOrPowerUnitIdx, nSocketOrCascadePort, nPower, 0, 0));
    }

    protected void setPowerState(ConnectionPath connectionPath, String szMibVar, String szState) throws NmmOperationException
    {
        // Checked before opening a connection, so a wrong type costs no network traffic.
        if (connectionPath.getTargetSideSegment().getType() != UnitConnection.TYPE_POWER)
        {
            Trace.logInfo("AbsPowerFeature:setPowerState", "Connection type must be POWER!");
            throw new NmmOperationException("Attempt to control power on a non-POWER type connection!");
        }

        int nSocket = connectionPath.getCascadePort();
        // Socket 0 means the path has no cascade port and cannot be addressed.
        if (nSocket == 0)
        {
            Trace.logError("AbsPowerFeature:setPowerState", "Socket not found");
            throw new NmmOperationException();
        }

        // Power is on a last user-side unit
        UnitConnection uc = connectionPath.getUserSideSegment();
        int nPowerUnitIdx = getPowerUnitIndex(uc);
        // Obtain ASMP connection to the last user-side Unit

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            Unit unit = connectionPath.getUserSideUnit();
            conn.openConnection(unit);
            // For szMibVar "mpPduSocketTableControl", unit index 2 and socket 5 this sets
            // "mpPduSocketTableControl[2][5]".
            new AsmpMibAccess(conn.getAsmpSession()).set(szMibVar + "[" + nPowerUnitIdx + "][" + nSocket + "]", szState);
        }
        catch (Exception e)
        {
            Trace.logError("AbsPowerFeature:setPowerState", "Failed To Set Power State", e);
            throw new NmmOperationException(e);
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch (Exception e)
            {
                Trace.logError("AbsPowerFeature:setPowerState", "Failed To Return ASMP Connection", e);
            }
        }
    }

    /**
     * Maps the string read from the indexed OID to a numeric code, for example "pendOff" gives 4
     * and "lockedOff" gives 11; a null or unrecognised value leaves 0.
     */
    private int getSocketPowerStatus(ThreadAsmpSession session, int nPowerUnitIdx, int nSocket) throws SnmpOperationException
    {
        int nState = 0;
        if (m_szControlStatusOid != null)
        {
            Trace.logInfo("AbsPowerFeature:getSocketPowerStatus", "ControlStatusOid: " + m_szControlStatusOid);
            Object state = new AsmpMibAccess(session).get(m_szControlStatusOid + "[" + nPowerUnitIdx + "][" + nSocket + "]");
            if ("on".equals(state))
                nState = 1;
            else if ("off".equals(state))
                nState = 2;
            else if ("pendOn".equals(state))
                nState = 5;
            else if ("pendOff".equals(state))
                nState = 4;
            else if ("reboot".equals(state))
                nState = 3;
            else if ("pendReboot".equals(state))
                nState = 6;
            else if ("lockedOn".equals(state))
                nState = 12;
            else if ("lockedOff".equals(state))
                nState = 11;
        }
        return nState;
    }

    /**
     * Returns the numeric state for a non-power connection, using codes that updateStatus
     * understands.
     */
    protected abstract int getPortPowerStatus(ThreadAsmpSession session, int nPort, int nCascadePort, int nConnType) throws SnmpOperationException;

    /**
     * Must return the index used as the first bracket of socket OIDs for both reads and writes.
     */
    protected abstract int getPowerUnitIndex(UnitConnection uc);

    @Override
    public void powerLock(ConnectionPath connectionPath) throws NmmOperationException
    {
        // Subclasses that support locking override this and the unlock method below.
        throw new NmmOperationException("Lock is not supported by this NMM");
    }

    @Override
    public void powerUnlock(ConnectionPath connectionPath) throws NmmOperationException
    {
        throw new NmmOperationException("Unlock is not supported by this NMM");
    }
}
