package com.valtarex.mpuPlugin.nmms.status;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.StringUtilities;
import com.valtarex.mpuPlugin.nmms.interfaces.StatusFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionStatus;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitStatus;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.PluginUtils;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.protocols.asmp.AsmpSnmpHelper;
import com.valtarex.protocols.asmp.AsmpSnmpResponse;
import com.valtarex.protocols.snmp.VarBind;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

/**
 * Reads the aggregate server status OID over ASMP and turns each record into a ConnectionStatus on
 * the returned UnitStatus.
 */
@SuppressWarnings("unchecked")
public class MpuStatusSupport implements StatusFeatureInterface
{
    private static final String TRACE_CONTEXT = "MpuStatusSupport";

    /* Gets the status for the aggregate server */
    private static final String AGG_SERVER_STATUS_OID = "1.3.6.1.4.1.10418.18.2.1.20.0";

    /* Minimum value for a physical port in MPU */
    private static final int MINIMUM_SPC_PORT_INDEX = 100;

    /**
     * Position in the hex EID string at which getRipEid inserts a dash.
     */
    private static final int DASH_POSITION = 6;

    /* Location of information inside the aggregate status object */
    private static final int AGG_STATUS_ENTRY_SESSION_POWER_KVM_STATUS_OFFSET = 8;
    /**
     * Used only by getVersion, to probe byte 9 when the record size is ambiguous.
     */
    private static final int AGG_STATUS_ENTRY_VM_STATUS_OFFSET = 9;

    private static final int POWER_STATUS_OFF = 1;
    private static final int POWER_STATUS_ON = 2;

    private static final int SESSION_STATUS_IDLE = 1;
    private static final int SESSION_STATUS_ACTIVE_VIEWER = 2;
    /**
     * This equals SESSION_STATUS_ACTIVE_VIEWER; the two are only used in separate switches.
     */
    private static final int SESSION_STATUS_ACTIVE_VM = 2;
    private static final int SESSION_STATUS_BLOCKED = 3;

    private static final int AGGR_STATUS_REC_SIZE_DEFAULT = 9;
    private static final int AGGR_STATUS_REC_SIZE_VM = 10;

    /**
     * These values are also the row indices into AGG_SVR_STATUS_FIELDS and AGG_SVR_STATUS_STRUCT.
     */
    private static final int AGG_SVR_STATUS_V1 = 0x01;
    private static final int AGG_SVR_STATUS_V2 = 0x02;
    private static final int AGG_SVR_STATUS_V3 = 0x03;

    /* Aggregate server status column offsets */
    private static final int PORT_IDX = 0;
    /**
     * Each column takes two slots in a row of AGG_SVR_STATUS_FIELDS, its size at the index and its
     * offset at index + 1, so these constants step by 2.
     */
    private static final int CHANNEL_IDX = 2;
    private static final int POWER_DEVICE_IDX = 4;
    private static final int SOCKET_IDX = 6;
    private static final int EID_IDX = 8;
    private static final int POWER_STATUS_IDX = 10;
    private static final int VIEWER_SESSION_STATUS_IDX = 12;
    private static final int VM_SESSION_STATUS_IDX = 14;

    /* Aggregate server status column details
     * 1. DataElementSize - Size of the element in bytes, 0 = ignore
     * 2. field offset, can use previous field offset + previous field size to traverse
     */
    private static final int[][] AGG_SVR_STATUS_FIELDS = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0 },// Unknown
    { 1, 0, 1, 1, 0, 0, 1, 1, 6, 2, 1, 8, 1, 8, 0, 0 }, // MPU
    // Version1
    { 1, 0, 1, 1, 0, 0, 1, 1, 6, 2, 1, 8, 1, 8, 1, 9 }, // MPU
    // Version2
    { 1, 0, 1, 1, 1, 1, 1, 2, 6, 2, 1, 8, 1, 8, 1, 9 } }; // MPU Version3
    /* Size and header size fields are in the aggregate status object */
    private static final int ENTRY_SIZE_IDX = 0;
    private static final int HEADER_SIZE_IDX = 1;
    /**
     * Rows are indexed by the version number from getVersion, so they must stay in the order of
     * the AGG_SVR_STATUS_V constants. Row 0 only fills the index.
     */
    private static final int[][] AGG_SVR_STATUS_STRUCT = new int[][] { { 0, 0 }, // Unknown
    { AGGR_STATUS_REC_SIZE_DEFAULT, 0 }, // MPU Version1
    { AGGR_STATUS_REC_SIZE_VM, 0 }, // MPU Version2
    { AGGR_STATUS_REC_SIZE_VM, 2 } }; // MPU Version3

    public MpuStatusSupport()
    {}

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        // The Nmm and the element are not used; each status call opens its own connection.
        Trace.logInfo(TRACE_CONTEXT, "init()");
    }

    @Override
    public UnitStatus getStatusInformation(Unit unit, Map ripInfo) throws NmmOperationException
    {
        UnitStatus unitStatus = new UnitStatus(unit.getOid());

        byte[] abyAggServerStatus = null;

        /* Create a connection to the NMM.  The Asmp protocol is used over which SNMP gets are performed to get the
         * requested data.  
         */
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
        	conn.openConnection(unit);
            /* Get the aggregate server status */
            // Issue a basic get for the AggServerStatus OID
            VarBind vb = new VarBind(AGG_SERVER_STATUS_OID);

            AsmpSnmpResponse response = AsmpSnmpHelper.get(vb, conn.getAsmpSession());

            // An error reply maps to status 1 when the appliance reports 0x1000 for this OID, and
            // to 3 otherwise. In both cases no record data is parsed.
            if (response.hasError())
            {
                /* Error 0x1000: the appliance does not support this OID */
                if (response.getErrorStatus() == 0x00001000)
                {
                    unitStatus.setStatus(1);
                    return unitStatus;
                }
                unitStatus.setStatus(3);
                return unitStatus;
            }

            // Get the value from the response
            abyAggServerStatus = response.getVarBindList().varbindAt(0).getOctetStringValue();
        }
        catch (NoSuchElementException e)
        {
            unitStatus.setStatus(3);
            return unitStatus;
        }
        catch (ExceptionRequestFailed erfException)
        {
            unitStatus.setStatus(1);
            return unitStatus;
        }
        catch (ExceptionInvalidArgument eiaException)
        {
            unitStatus.setStatus(3);
            return unitStatus;
        }
        catch (Exception e)
        {
            // Cannot determine any more so assume no connectivity
            unitStatus.setStatus(1);
            return unitStatus;
        }
        finally
        {
            // The finally block also runs on every return above, so the connection is closed
            // whatever status was set. A failed close is only logged and does not change the
            // returned status.
            try
            {
                conn.closeConnection();
            }
            catch (Exception exception)
            {
                Trace.logError(TRACE_CONTEXT, "Unable to return ASMP Connection to the pool", exception);
            }
        }

        // Status 2 is set once the get has succeeded, before parsing. Malformed data leaves it at
        // 2 with no connection entries.
        unitStatus.setStatus(2);

        addConnectionStatusInfo(unitStatus, abyAggServerStatus, ripInfo);

        // This is set even when no record could be parsed.
        unitStatus.setCompleteStatusIndicator(true);

        /* Only this unit's sessions are reported */
        unitStatus.setInfoOnAllSessions(false);

        /* Setting the value of dhcp status in the column extended properties */
        getColumnsExtendedProperties(unit);
        return unitStatus;
    }

    /**
     * This method adds the connection status (port, cascade, EID, power status and session status)
     * parsed from the aggregate server status.
     * 
     * @param unitStatus - unitStatus object to fill with data
     * @param abyAggServerStatus - buffer to parse data from
     */
    public static void addConnectionStatusInfo(UnitStatus unitStatus, byte[] abyAggServerStatus, Map ripInfo)
    {
        int nVersion;

        // Null or empty data yields no connection entries and no error.
        if (abyAggServerStatus != null && abyAggServerStatus.length > 0)
        {
            nVersion = getVersion(abyAggServerStatus);
            if (nVersion == -1)
            {
                if (Trace.isTraceEnabled())
                {
                    Trace.logInfo(TRACE_CONTEXT, "Could not determine the version");
                }
                return;
            }
            /* Number of connections can be determined by the number of bytes of aggregate server data 
             * received.  Use this information with the record size to get each of the connections.
             */
            int nEntrySize = AGG_SVR_STATUS_STRUCT[nVersion][ENTRY_SIZE_IDX];
            // Example: V3 data of 22 bytes is a 2-byte header plus two 10-byte records, since 22 %
            // 10 == 2. V1 and V2 have no header, so their length must be an exact multiple of the
            // record size.
            int nHeaderSize = AGG_SVR_STATUS_STRUCT[nVersion][HEADER_SIZE_IDX];

            /* For the MPU, this means that the aggregate data length MUST equal
             * (x * nEntrySize) + nHeaderSize bytes.
             */
            if (abyAggServerStatus.length % nEntrySize != nHeaderSize)
            {
                if (Trace.isTraceEnabled())
                {
                    Trace.logInfo(TRACE_CONTEXT, "Aggregate data not properly formatted.");
                }
                return;
            }

            // ByteBuffer.wrap is big-endian, so 2-byte fields read high byte first. Only absolute
            // gets are used, so the position never moves and one buffer serves every record.
            ByteBuffer bbAggSvrStatus = ByteBuffer.wrap(abyAggServerStatus);
            /* The "header" is automatically skipped over in the calculation of the number of 
             * records received.
             */
            int nAggServerRecs = (abyAggServerStatus.length - nHeaderSize) / nEntrySize;
            int nRecordOffset;
            int nValue;
            int nAggRec;
            ConnectionStatus connectionStatus;

            // A record whose port cannot be read is skipped, and the remaining records are still
            // added.
            for (nAggRec = 0; nAggRec < nAggServerRecs; nAggRec++)
            {
                /* Get the relative start for the record e.g. if 3 records make up the data, the first will start after
                 * the header at 0 (relative to the values that are being retrieved by offset).
                 */
                nRecordOffset = (nAggRec * nEntrySize) + nHeaderSize;

                connectionStatus = new ConnectionStatus();

                String szRipId = null;

                /* Port column */
                nValue = getAggSvrStatusField(nVersion, nRecordOffset, PORT_IDX, bbAggSvrStatus);
                if (nValue != -1)
                {
                    connectionStatus.setPort(nValue);
                }
                else
                {
                    // if the port is invalid, log it and skip the record
                    if (Trace.isTraceEnabled())
                    {
                        Trace.logInfo(TRACE_CONTEXT, "Invalid port information, skipping record");
                    }

                    // skip to the next record
                    continue;
                }

                /* Ports below MINIMUM_SPC_PORT_INDEX carry channel and EID columns,
                 * the others are SPC ports identified by power device and socket */
                if (connectionStatus.getPort() < MINIMUM_SPC_PORT_INDEX)
                {
                    /* Channel column */
                    nValue = getAggSvrStatusField(nVersion, nRecordOffset, CHANNEL_IDX, bbAggSvrStatus);
                    connectionStatus.setCascade(nValue);

                    /* EID column */
                    szRipId = getRipEid(nVersion, nRecordOffset, EID_IDX, bbAggSvrStatus);
                    connectionStatus.setRip(szRipId);
                }
                else
                {
                    /* Need to offset the port to separate multiple SPC's sharing a socket,
                     * using the power device column when it is greater than 1. */
                    nValue = getAggSvrStatusField(nVersion, nRecordOffset, POWER_DEVICE_IDX, bbAggSvrStatus);
                    if (nValue > 1)
                    {
                        // Example: port 103 on power device 2 becomes 2 * 100 + 3 = 203. A power
                        // device of 0 or 1 keeps the port as read. So does -1, which comes back
                        // when the column has size 0 in V1 and V2.
                        int nPort = connectionStatus.getPort() - MINIMUM_SPC_PORT_INDEX;
                        nValue *= MINIMUM_SPC_PORT_INDEX;
                        nValue += nPort;
                        connectionStatus.setPort(nValue);
                    }

                    /* Socket column */
                    nValue = getAggSvrStatusField(nVersion, nRecordOffset, SOCKET_IDX, bbAggSvrStatus);
                    connectionStatus.setCascade(nValue);
                }
                /* Power State is stored in the upper four bits of this byte */
                nValue = getAggSvrStatusField(nVersion, nRecordOffset, POWER_STATUS_IDX, bbAggSvrStatus);
                // Power and viewer session status share the record byte at offset 8, with power in
                // the high nibble. A failed read of -1 shifts to 0x0FFFFFFF and falls to the
                // default case.
                nValue >>>= 4;

                switch (nValue)
                {
                    case POWER_STATUS_OFF:
                        connectionStatus.setPowerStatus(3);
                        break;
                    case POWER_STATUS_ON:
                        connectionStatus.setPowerStatus(2);
                        break;
                    default:
                        if (Trace.isTraceEnabled())
                        {
                            Trace.logInfo(TRACE_CONTEXT, "Unexpected power status(" + nValue + ")");
                        }
                        connectionStatus.setPowerStatus(0);
                        break;
                }

                /* Viewer Session status is stored in the lowest four bits of this byte */
                nValue = getAggSvrStatusField(nVersion, nRecordOffset, VIEWER_SESSION_STATUS_IDX, bbAggSvrStatus);
                /* Eliminate the vm session status, which is stored in the higher bits of this byte */
                nValue &= 0xf;
                // Only type 2 goes on to read the VM status below. SPC records keep szRipId null
                // and so always get type 2.
                int sessionType = getSessionType(ripInfo, szRipId);
                // A failed read of -1 masks to 15, which no case matches.
                switch (nValue)
                {
                    case SESSION_STATUS_IDLE:
                        connectionStatus.setSessionStatus(sessionType, 1);
                        break;
                    case SESSION_STATUS_ACTIVE_VIEWER:
                        connectionStatus.setSessionStatus(sessionType, 2);
                        break;
                    case SESSION_STATUS_BLOCKED:
                        connectionStatus.setSessionStatus(sessionType, 4);
                        break;
                    default:
                        Trace.logInfo(TRACE_CONTEXT, "Unexpected KVM session status(" + nValue + ")");
                        connectionStatus.setSessionStatus(0, 0);
                        break;
                }

                /* VM Session status is stored in the higher four bit of a byte */
                if(sessionType == 2)
                {
                    nValue = getAggSvrStatusField(nVersion, nRecordOffset, VM_SESSION_STATUS_IDX, bbAggSvrStatus);
                    // V1 gives the VM column size 0, so the read returns -1 and no VM status is
                    // set.
                    if (nValue != -1)
                    {
                        nValue >>>= 4;
                        switch (nValue)
                        {
                            case SESSION_STATUS_IDLE:
                                connectionStatus.setSessionStatus(3, 1);
                                break;
                            case SESSION_STATUS_ACTIVE_VM:
                                connectionStatus.setSessionStatus(3, 2);
                                break;
                            case SESSION_STATUS_BLOCKED:
                                connectionStatus.setSessionStatus(3, 4);
                                break;
                            default:
                                if (Trace.isTraceEnabled())
                                {
                                    Trace.logInfo(TRACE_CONTEXT, "Unexpected VM session status(" + nValue + ")");
                                }
                                connectionStatus.setSessionStatus(0, 0);
                                break;
                        }
                    }
                }

                // This runs after all session parsing, so any session status set for an SPC port
                // is overwritten here.
                if (connectionStatus.getPort() >= MINIMUM_SPC_PORT_INDEX)
                {
                    /* SPC ports don't have viewer states, so the session status is reset */
                    connectionStatus.setSessionStatus(0, 0);
                }

                if (Trace.isTraceEnabled())
                {
                    Trace.logInfo(TRACE_CONTEXT, connectionStatus.toString());
                }

                unitStatus.addConnectionStatus(connectionStatus);

            } // for loop
        }
        else
        {
            if (Trace.isTraceEnabled())
            {
                Trace.logInfo(TRACE_CONTEXT, "No Aggregate data passed.");
            }
        }
        return;
    }

    public static void getColumnsExtendedProperties(Unit unit)
    {
        String DHCPColStr = "column.customized.mpuDhcp";
        String dhcpControlStr = "mpDhcpControl";
        Map extPropMap = new HashMap();

        extPropMap.put(dhcpControlStr, DHCPColStr);

        // Every unit gets the same mapping of mpDhcpControl to the DHCP column key.
        PluginUtils.updateExtProperties(unit, extPropMap);
    }

    /**
     * Returns the version of the MPU based on the size of the record
     * and the header byte in the case of later versions
     * 
     * @param abyAggServerStatus the aggregate server status
     * @return version of MPU
     */
    public static int getVersion(byte[] abyAggServerStatus)
    {
        int nVersion = -1;
        int nAggrServerStatusSize = abyAggServerStatus.length;

        /* A leading zero byte marks a versioned header, otherwise the version
         * is derived from the record size.
         */
        if (abyAggServerStatus[0] == 0)
        {
            /* Version 3 */
            switch (abyAggServerStatus[1])
            {
                // A zero first byte marks the 2-byte V3 header, and byte 1 holds the version. Any
                // other version value leaves -1, so the caller drops the data.
                case AGG_SVR_STATUS_V3:
                    nVersion = AGG_SVR_STATUS_V3;
                    break;
                default:
                    Trace.logInfo(TRACE_CONTEXT, "Unrecognized aggregegate server status" + " version="
                        + abyAggServerStatus[1]);
                    break;
            }
        }
        else if ((nAggrServerStatusSize % AGGR_STATUS_REC_SIZE_DEFAULT == 0)
            && (nAggrServerStatusSize % AGGR_STATUS_REC_SIZE_VM == 0))
        {
            /* The data is evenly divisible by both record sizes.  If the low bits of the
             * byte at the VM status offset are zero, it is taken as the VM session status
             * byte of an AGGR_STATUS_REC_SIZE_VM record (V2), otherwise V1.
             */
            byte byRightMostBits = (byte) (abyAggServerStatus[AGG_STATUS_ENTRY_VM_STATUS_OFFSET] & 0xf);
            // When the length is a multiple of both sizes, e.g. 90 bytes as ten V1 records or nine
            // V2 records, byte 9 decides. In V2 it is the VM status byte of the first record,
            // whose low nibble is expected to be zero. In V1 it is the port byte of the second
            // record.
            if ((byRightMostBits & 0xff) == 0)
            {
                nVersion = AGG_SVR_STATUS_V2;
            }
            else
            {
                nVersion = AGG_SVR_STATUS_V1;
            }
        }
        else if (nAggrServerStatusSize % AGGR_STATUS_REC_SIZE_DEFAULT == 0)
        {
            nVersion = AGG_SVR_STATUS_V1;
        }
        else if (nAggrServerStatusSize % AGGR_STATUS_REC_SIZE_VM == 0)
        {
            nVersion = AGG_SVR_STATUS_V2;
        }
        return nVersion;
    }

    /**
     * Returns the value of the requested field
     * 
     * @param nVersion the version of the MPU
     * @param nRecordOffset the offset into the aggregate server status
     * @param nColIdx INDEX constant
     * @param bbAggSvrStatus aggregate status ByteBuffer
     * @return value of the requested field or -1 if an error occurs
     */
    private static int getAggSvrStatusField(int nVersion, int nRecordOffset, int nColIdx, ByteBuffer bbAggSvrStatus)
    {
        int nValueLength;
        int nValue;

        try
        {
            // A version outside the table rows throws here and ends as -1, the same as a read past
            // the end of the buffer.
            nValueLength = AGG_SVR_STATUS_FIELDS[nVersion][nColIdx];
            if (nValueLength == 1)
            {
                // Java bytes are signed, and masking turns e.g. 0xF0 from -16 into 240.
                nValue = (int) bbAggSvrStatus.get(nRecordOffset + AGG_SVR_STATUS_FIELDS[nVersion][nColIdx + 1]);
                nValue &= 0xff;
            }
            else if (nValueLength == 2)
            {
                nValue = bbAggSvrStatus.getShort(nRecordOffset + AGG_SVR_STATUS_FIELDS[nVersion][nColIdx + 1]);
                // Without the mask a short of 0xFFFF would read as -1 and look like a failed read.
                nValue &= 0xffff;
            }
            else
            {
                // Size 0 means the column does not exist in this version.
                nValue = -1;
            }
        }
        catch (Exception ex)
        {
            if (Trace.isTraceEnabled())
            {
                Trace.logError(TRACE_CONTEXT, "Unable to get a field from" + " the agg svr status object", ex);
            }
            nValue = -1;
        }
        return nValue;
    }

    /**
     * Returns the RIP EID at the requested location
     * 
     * @param nVersion the version of the MPU
     * @param nRecordOffset the offset into the aggregate server status
     * @param nColIdx INDEX constant
     * @param bbAggSvrStatus aggregate status ByteBuffer
     * @return EID
     */
    private static String getRipEid(int nVersion, int nRecordOffset, int nColIdx, ByteBuffer bbAggSvrStatus)
    {
        int nValueLength;
        byte[] abyRip;
        int nEidByte;
        String szRip = "";

        try
        {
            nValueLength = AGG_SVR_STATUS_FIELDS[nVersion][nColIdx];
            // A zero-size EID column yields an empty string.
            abyRip = new byte[nValueLength];
            for (nEidByte = 0; nEidByte < nValueLength; nEidByte++)
            {
                abyRip[nEidByte] =
                    bbAggSvrStatus.get(nRecordOffset + AGG_SVR_STATUS_FIELDS[nVersion][nColIdx + 1] + nEidByte);
            }
            szRip = StringUtilities.toTwoByteAsciiHex(abyRip);

            /* Insert a dash at DASH_POSITION if the EID is long enough */
            if (szRip.length() >= DASH_POSITION)
            {
                // The dash goes after the first DASH_POSITION characters; shorter strings are
                // returned unchanged.
                szRip = new StringBuffer(szRip).insert(DASH_POSITION, '-').toString();
            }
        }
        catch (Exception ex)
        {
            // On failure the empty string is returned, never null, so getSessionType still
            // searches the map for it.
            Trace.logError(TRACE_CONTEXT, "Unable to create RIP", ex);
        }
        return szRip;
    }

    /**
     * Tries to determine the session type for a specific EID, based upon the interface
     * type used for its connectivity.
     *
     * @param ripInfo The map holding the configured RIPs asociated to the interface type
     * @param szRipId The EID associated to the connection
     * @return The session type, based on its interface type
     */
    private static int getSessionType(Map ripInfo, String szRipId)
    {
        // Without RIP data or an EID the session type is 2.
        if ((ripInfo == null) || (szRipId == null))
        {
            /* Default to the KVM session type */
            return 2;
        }

        ResourceHandler rh = ResourceHandler.getInstance();

        Iterator iter = ripInfo.values().iterator();
        while (iter.hasNext())
        {
            ArrayList al = (ArrayList) iter.next();

            // The first list that contains the EID decides, comparing by equals on the EID string.
            if (al.contains(szRipId))
            {
                // Type 1 applies when the same list also holds the serial or mpsrl interface name
                // from the resources.
                if ((al.contains(rh.getResource("data.symbols.RipInterfaceType.mpsrl"))) ||
                    (al.contains(rh.getResource("data.symbols.RipInterfaceType.serial"))))
                {
                    return 1;
                }

                return 2;
            }
        }

        // EIDs found in no list get type 2.
        return 2;
    }
}
