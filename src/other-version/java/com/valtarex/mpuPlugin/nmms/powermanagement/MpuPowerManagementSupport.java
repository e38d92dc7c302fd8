package com.valtarex.mpuPlugin.nmms.powermanagement;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.TypeConversion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides the implementation for power management.
 */
public class MpuPowerManagementSupport extends AbstractPowerManagementSupport
{
    /**
     * Context name to use for tracing.
     */
    private static final String TRACE_CONTEXT = "MpuPowerManagementSupport";
    /**
     * Keyword to indicate what the serial port type is
     */
    public static final int SERIAL_PORT_TYPE_SPC = 3;

    /**
     * Internal values for the different protocols
     */
    private static final int VALTAREX_SPC_PROTOCOL = 2;
    /**
     * These are the numbers written to mpSerialTableProtocol, not the PMD_TYPE_* constants. Each
     * type has a different number here (SPC is type 1 but protocol 2), so a PMD type must be
     * converted before it is written.
     */
    private static final int SERVERTECH_PROTOCOL = 3;
    private static final int BAYTECH_PROTOCOL = 4;
    private static final int CYCLADES_PROTOCOL = 5;

    /**
     * Look up the current pmd type that is enabled on the given port.
     * @param unit The unit to query against.
     * @param nPort The port id
     * @return The pmd type
     */
    @Override
    public int getPmdType(Unit unit, int nPort) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo(TRACE_CONTEXT, "getPmdType called for unit=" + unit.getName() + " and port=" + nPort);

        // Are we using a firmware version that doesn't support third party power devices?
        if (!isSupportedMibVersion(unit))
        {
            // Return the default SPC PMD.
            return PMD_TYPE_SPC;
        }

        // A new connection is opened for every call and closed in the finally block.
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            try
            {
                Trace.logInfo(TRACE_CONTEXT, "Getting an ASMP session");
                conn.openConnection(unit);
            }
            catch (Exception ex)
            {
                Trace.logError(TRACE_CONTEXT, "Failed to get an ASMP session", ex);
                // Any failure to open the session is reported as a communication error, not an
                // operation error.
                throw new NmmCommunicationException(ex);
            }

            // Generate the oids
            String szSnmpObject = "mpSerialTableProtocol";
            // The serial table takes two indexes: the serial port type (always
            // SERIAL_PORT_TYPE_SPC) and then the port. For port 5 this gives
            // "mpSerialTableProtocol[3][5]".
            String szTableIndex = "[" + SERIAL_PORT_TYPE_SPC + "][" + nPort + "]";

            // Get the info
            Trace.logInfo(TRACE_CONTEXT, "Getting the protocol object...");
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
            Object oProtocol = ama.get(szSnmpObject + szTableIndex);

            // Convert the protocol
            String szProtocol = TypeConversion.asString(oProtocol, "");
            int nType;
            // Protocol names are compared ignoring case. Only these four names map to a PMD type.
            if (szProtocol.equalsIgnoreCase("valtarexSpc"))
            {
                // Valtarex SPC
                nType = PMD_TYPE_SPC;
            }
            else if (szProtocol.equalsIgnoreCase("serverTechnologyMrScp"))
            {
                // ServerTechnology
                nType = PMD_TYPE_SERVERTECH;
            }
            else if (szProtocol.equalsIgnoreCase("bayTechRpc"))
            {
                // BayTech
                nType = PMD_TYPE_BAYTECH;
            }
            else if (szProtocol.equalsIgnoreCase("cyclades"))
            {
                // Cyclades
                nType = PMD_TYPE_CYCLADES;
            }
            else
            {
                // Unknown
                // We have a protocol value that we don't know. Raise an error.
                Trace.logError(TRACE_CONTEXT, "The unit returned an unrecognized protocol=" + szProtocol);
                // This also happens when the object read is null, because it converts to "".
                throw new NmmOperationException();
            }

            // Done
            Trace.logInfo(TRACE_CONTEXT, "Returning PMD type=" + nType);
            return nType;
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError(TRACE_CONTEXT, "An SNMP error occurred", soe);
            throw new NmmCommunicationException(soe);
        }
        finally
        {
            // Exceptions from closing are swallowed so that a close failure cannot replace the
            // returned value or the exception already in flight.
            try { conn.closeConnection(); } catch (Exception ex) {}
        }
    }

    /**
     * Configures the serial port to acknowledge the specified power management
     * connector.
     *
     * @param unit The unit to query against.
     * @param nPort The port id
     * @param nPmdType The type of power management connection.
     * @return true if it successfully enabled the port. false otherwise.
     */
    @Override
    public boolean enablePortToAckPmd(Unit unit, int nPort, int nPmdType) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo(TRACE_CONTEXT, "enablePortToAckPmd called for unit=" + unit.getName() + " :port=" + nPort + " : PMD type=" + nPmdType);

        // Are we using a firmware version that doesn't support third party power devices?
        if (!isSupportedMibVersion(unit))
        {
            // Older firmware only has SPC, so asking for SPC needs no change and returns false.
            // Any other type cannot be honoured and throws.
            if (nPmdType == PMD_TYPE_SPC)
            {
                // Appliance only supports SPC power devices
                return false;
            }
            else
            {
                // Appliance doesn't support any 3rd power devices
                Trace.logError(TRACE_CONTEXT, "Appliance only supports SPC power devices");
                throw new NmmOperationException("Appliance only support SPC power devices");
            }
        }

        // Set the port type
        return setPmdType(unit, nPort, nPmdType);
    }

    /**
     * Configures the serial port not to acknowledge any power management connectors.
     *
     * @param unit The unit to query against.
     * @param nPort The port id
     * @param nPmdType The type of power management connection.
     * @return true if it successfully disabled the port. false otherwise.
     */
    @Override
    public boolean disablePortToAckPmd(Unit unit, int nPort, int nPmdType) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo(TRACE_CONTEXT, "disablePortToAckPmd called for unit=" + unit.getName() + " and port=" + nPort);

        // Are we using a firmware version that doesn't support third party power devices?
        if (!isSupportedMibVersion(unit))
        {
            // Older firmware has nothing but SPC, so there is never anything to reset, and the
            // unit is not contacted.
            return false;
        }

        // Set the port type to the default SPC pmd
        return setPmdType(unit, nPort, PMD_TYPE_SPC);
    }

    /**
     * Determines the action required to set the pmd type of the given port.
     * @param unit The unit to query against.
     * @param nPort The port id
     * @param nPmdType The type of PMD.
     * @return true if the pmd type of the port was changed
     */
    @Override
    public boolean setPmdType(Unit unit, int nPort, int nPmdType) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo(TRACE_CONTEXT, "setPmdType called for unit=" + unit.getName() + " and port=" + nPort);

        // Retrieve the current PMD type on the specified port
        int nCurrentPmdType = getPmdType(unit, nPort);

        // getPmdType and setPowerDeviceProtocol each open and close their own ASMP connection, so
        // a change costs two sessions. The result is true only when a write was made.
        if (nCurrentPmdType != nPmdType)
        {
            // We are changing the port type
            setPowerDeviceProtocol(unit, nPort, nPmdType);
            return true;
        }
        else
        {
            // We are not changing the port type
            return false;
        }
    }

    /**
     * Sets the power device protocol based on the specified pmd type.
     * @param unit The unit to query against.
     * @param nPort The port id
     * @param nPmdType The type of PMD.
     */
    private void setPowerDeviceProtocol(Unit unit, int nPort, int nPmdType) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo(TRACE_CONTEXT, "setPowerDeviceProtocol called for unit=" + unit.getName() + " and port=" + nPort);

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            try
            {
                Trace.logInfo(TRACE_CONTEXT, "Getting an ASMP session");
                conn.openConnection(unit);
            }
            catch (Exception ex)
            {
                Trace.logError(TRACE_CONTEXT, "Failed to get an ASMP session", ex);
                throw new NmmCommunicationException(ex);
            }

            // Generate the oid
            String szSnmpObject = "mpSerialTableProtocol";
            String szTableIndex = "[" + SERIAL_PORT_TYPE_SPC + "][" + nPort + "]";
            LinkedHashMap lhm = new LinkedHashMap();

            // Convert the protocol
            int nProtocol;
            switch (nPmdType)
            {
                case PMD_TYPE_SPC: nProtocol = VALTAREX_SPC_PROTOCOL; break;
                case PMD_TYPE_SERVERTECH: nProtocol = SERVERTECH_PROTOCOL; break;
                case PMD_TYPE_BAYTECH: nProtocol = BAYTECH_PROTOCOL; break;
                case PMD_TYPE_CYCLADES: nProtocol = CYCLADES_PROTOCOL; break;
                // Any other value, including NO_PMD_TYPE, NO_PMD_TYPE_STANDARD and
                // NO_PMD_TYPE_CLI, writes the SPC protocol.
                default: nProtocol = VALTAREX_SPC_PROTOCOL; break;
            }
            lhm.put(szSnmpObject + szTableIndex, new Integer(nProtocol));

            // Set the info
            Trace.logInfo(TRACE_CONTEXT, "Setting the protocol object...");
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
            // The map holds the single protocol entry, so one set request is sent.
            ama.set(lhm);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError(TRACE_CONTEXT, "An SNMP error occurred", soe);
            throw new NmmCommunicationException(soe);
        }
        finally
        {
            try { conn.closeConnection(); } catch (Exception ex) {}
        }
    }

    /**
     * Retrieve the status of the power device at the specified port and device number.
     * @param unit The unit to query against.
     * @param nPort The sever port id.
     * @param nDevice The device number on the server port.
     * @return status of the power device.
     */
    @Override
    public int getPowerDeviceStatus(Unit unit, int nPort, int nDevice) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo(TRACE_CONTEXT, "getPowerDeviceStatus called for unit=" + unit.getName() + " :port=" + nPort + " :device number=" + nDevice);
        // This one check decides which columns are requested and how rows are matched, so those
        // two decisions always agree.
        boolean bThirdPartyPmds = isSupportedMibVersion(unit);

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            try
            {
                Trace.logInfo(TRACE_CONTEXT, "Getting an ASMP session");
                conn.openConnection(unit);
            }
            catch (Exception ex)
            {
                Trace.logError(TRACE_CONTEXT, "Failed to get an ASMP session", ex);
                throw new NmmCommunicationException(ex);
            }

            // Generate the oids
            HashSet set = new HashSet();
            // The "[]" suffix asks for a whole column. Each key in the returned index column is
            // appended to another column name to read that column's value in the same row.
            set.add("mpPduDeviceTableIndex[]");
            set.add("mpPduDeviceTableStatus[]");
            if (bThirdPartyPmds)
            {
                // 3rd party power devices
                set.add("mpPduDeviceTablePortNumber[]");
                set.add("mpPduDeviceTablePduNumber[]");
            }

            // Get the info
            Trace.logInfo(TRACE_CONTEXT, "Getting the port and protocol objects...");
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
            MibMap mibMapTable = ama.get(set);

            // Iterate through the power device table to find the entry matching the port
            // (and the device number for 3rd party power devices).
            Object oStatus = null;
            MibMap mibMapIndexes = (MibMap)mibMapTable.get("mpPduDeviceTableIndex[]");
            for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry mapEntry = (Map.Entry)iter.next();
                String szKey = (String)mapEntry.getKey();
                // In SPC mode the table's index column is what gets compared to nPort. In
                // third-party mode that value is replaced by the PortNumber column, and the
                // PduNumber column must also match nDevice.
                int nPortNumber = ((Integer)mibMapTable.get("mpPduDeviceTableIndex" + szKey)).intValue();
                if (bThirdPartyPmds)
                {
                    // This is a 3rd party power device that must match the port and device number.
                    nPortNumber = ((Integer)mibMapTable.get("mpPduDeviceTablePortNumber" + szKey)).intValue();
                    int nDeviceNumber = ((Integer)mibMapTable.get("mpPduDeviceTablePduNumber" + szKey)).intValue();
                    if (nPortNumber != nPort || nDeviceNumber != nDevice)
                    {
                        // This is not the matching power device
                        continue;
                    }

                    // This is the matching power device.
                    oStatus = mibMapTable.get("mpPduDeviceTableStatus" + szKey);
                    // The first matching row wins, and later duplicates are never looked at.
                    break;
                }
                else
                {
                    // This is a SPC power device that must match the port only.
                    if (nPortNumber != nPort)
                    {
                        // This is not the matching SPC
                        continue;
                    }

                    // We have found a matching SPC.
                    oStatus = mibMapTable.get("mpPduDeviceTableStatus" + szKey);
                    break;
                }
            }

            // Convert the status
            String szStatus = TypeConversion.asString(oStatus, "");
            int nStatus;
            if (szStatus.equalsIgnoreCase("online"))
            {
                nStatus = PMD_STATUS_ONLINE;
            }
            else if (szStatus.equalsIgnoreCase("offline"))
            {
                nStatus = PMD_STATUS_OFFLINE;
            }
            else if (szStatus.equalsIgnoreCase("pending"))
            {
                nStatus = PMD_STATUS_PENDING;
            }
            else if (szStatus.equalsIgnoreCase("loginerr"))
            {
                nStatus = PMD_STATUS_LOGINERR;
            }
            else
            {
                Trace.logError(TRACE_CONTEXT, "Status not found for port=" + nPort + " :device=" + nDevice);
                return PMD_STATUS_NOT_FOUND;
            }
            Trace.logInfo(TRACE_CONTEXT, "Returning Power Device status=" + nStatus);
            return nStatus;
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError(TRACE_CONTEXT, "An SNMP error occurred", soe);
            throw new NmmCommunicationException(soe);
        }
        finally
        {
            try { conn.closeConnection(); } catch (Exception ex) {}
        }
    }

    /**
     * Builds the 'Power Device' connection id.
     * @param nDeviceIndex The power device index.
     * @param nDeviceNumber The power device number.
     * @param nConnectionType The connection type.
     * @return String
     */
    @Override
    public String buildPowerUnitConnectionId(int nDeviceIndex, int nDeviceNumber, int nConnectionType)
    {
        Trace.logInfo(TRACE_CONTEXT, "buildPowerUnitConnectionId called for Device Index=" + nDeviceIndex);

        // Analyze power device type
        if (nConnectionType == 4 || nConnectionType == 11)
        {
            // Connection id = 3 + "." + nDeviceIndex
            return Integer.toString(SERIAL_PORT_TYPE_SPC) + "." + nDeviceIndex;
        }

        // Unsupported type
        return null;
    }

    /**
     * Retrieves the 'Power Device Index' from a power device connection id.
     * @param szConnectionId The connection id of the power device.
     * @return int
     */
    @Override
    public int getPowerDeviceIndexFromConnectionId(String szConnectionId)
    {
        Trace.logInfo(TRACE_CONTEXT, "getPowerDeviceIndexFromConnectionId called for Connection Id=" + szConnectionId);

        // Connection ID = port type (3) + "." + device index

        // Parse the string
        String[] szArgs = szConnectionId.split("[.]");
        // The split is on a literal dot. Anything that is not exactly two parts returns 0; for
        // example "3.7.1" does, and so does "3.", because split drops trailing empty strings. A
        // null id throws NullPointerException here.
        if (szArgs == null || szArgs.length != 2)
        {
            // Invalid connection id
            return 0;
        }
        // 1st arg = power device type
        String szPortType = szArgs[0];

        // 2nd arg = device index
        String szDeviceIdx = szArgs[1];

        // Is this a power device?
        if (!szPortType.equals(Integer.toString(SERIAL_PORT_TYPE_SPC)))
        {
            // This is not a power device
            return 0;
        }

        // Retrieve the index
        int nIdx;
        try
        {
            // A signed value such as "-2" parses to -2. A non-numeric index returns 0, which is
            // the same result as any other invalid id.
            nIdx = Integer.valueOf(szDeviceIdx).intValue();
        }
        catch (NumberFormatException nfe)
        {
            nIdx = 0;
        }

        // Done
        return nIdx;
    }

    /**
     * Returns the PDUNumber of the power device by its given index in the
     * mpPduDeviceTablePduNumber table.
     *
     * Note: This method checks for MIB support and returns 1 if not supported.
     *
     * @param asmpSession The ASMP session used to communicate to the MPU we want
     *   to retrieve information from.
     * @param nIndex The index in the mpPduDeviceTablePduNumber table.
     * @return The PDUNumber of the given power device.
     * @exception SnmpOperationException Thrown when there is a problem
     *   communicating with the MPU.
     */
    @Override
    public int getPowerDeviceNumber(ThreadAsmpSession asmpSession, int nIndex) throws SnmpOperationException
    {
        Trace.logInfo(TRACE_CONTEXT, "getPowerDeviceNumber called for index=" + nIndex);

        // Is this an appliance with a supported MIB version?
        if (isSupportedMibVersion(asmpSession))
        {
            // Generate the oid.
            String szSnmpObject = "mpPduDeviceTablePduNumber";
            // The PDU table has a single index, so index 4 reads "mpPduDeviceTablePduNumber[4]".
            String szTableIndex = "[" + nIndex + "]";
    
            // Get the info
            Trace.logInfo(TRACE_CONTEXT, "Getting the Power Device Number object...");
            AsmpMibAccess ama = new AsmpMibAccess(asmpSession);
            Object oPowerDeviceNumber = ama.get(szSnmpObject + szTableIndex);

            // Done
            return TypeConversion.asInt(oPowerDeviceNumber, 0);
        }
        else
        {
            // Default
            return 1;
        }
    }
}
