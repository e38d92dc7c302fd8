package com.valtarex.mpuPlugin.nmms.powermanagement;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.TypeConversion;

import java.util.LinkedHashMap;

/**
 * This class uses an ASMP session to perform ASMP operations on the MPx systems.
 */
public class MpuPowerManagementSupport extends AbstractPowerManagementSupport
{
    private static final String TRACE_CONTEXT = "MpuPowerManagementSupport";
    
    // These must match the connection define in the MIB
	public static final int SERIAL_PORT_TYPE_SPC = 3;
    
    // The following values must match the MIB
    private static final int VALTAREX_SPC_PROTOCOL = 2;
    private static final int SERVERTECH_PROTOCOL = 3;
    private static final int BAYTECH_PROTOCOL = 4;
    private static final int CYCLADES_PROTOCOL = 5;

    /**
     * Constructor
     */
    public MpuPowerManagementSupport()
    {
    }
    
    /**
     * Maps the port's protocol on the appliance to a PMD type: 1 SPC, 2 ServerTech, 3 BayTech, 6
     * Cyclades. These are the codes that getPowerUnitbyIndex and setPowerDeviceProtocol switch on.
     * The MIB check opens and closes its own connection before this method opens a second one.
     */
    public int getPmdType( Unit unit, int nPort ) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "getPmdType called for unit=" + unit.getName() + " and port=" + nPort );
        
        // SPC devices are the only devices that can be serially controlled.
        // So if the MIB version doesnt support serial control, then return SPC.
        if ( !isSupportedMibVersion( unit ) )
        {
            // Below the required MIB version, the port is reported as SPC without being queried.
            return 1;
        }
        
        // Make sure we have an ASMP session...
        NmmAsmpConnection conn = new NmmAsmpConnection();
        
        try
        {
            // Connect to the system...
            try
            {
                Trace.logInfo( TRACE_CONTEXT, "Getting an ASMP session" );
                conn.openConnection( unit );
            }
            catch( Exception ex )
            {
                Trace.logError( TRACE_CONTEXT, "Failed to get an ASMP session", ex );
                throw new NmmCommunicationException( ex );
            }
            
            // Build the object and index info...
            String szSnmpObject = "mpSerialTableProtocol";
            // Rows are indexed by port type, then port. For port 5 the object read is
            // mpSerialTableProtocol[3][5].
            String szTableIndex = "[" + SERIAL_PORT_TYPE_SPC + "][" + nPort + "]";
    
            // Query the MPX-nnn system for the data...
            Trace.logInfo( TRACE_CONTEXT, "Getting the protocol object..." );
    
            AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
            Object oProtocol = ama.get( szSnmpObject + szTableIndex );
    
            int nType;
            // The protocol is read back as a name, although setPowerDeviceProtocol writes it as a
            // number. An empty or unknown name throws NmmOperationException, which passes out
            // unwrapped because only SnmpOperationException is caught.
            String szProtocol = TypeConversion.asString( oProtocol, "" );
            if ( szProtocol.equalsIgnoreCase( "valtarexSpc" ) )
            {
                // 1 is the SPC unit.
                nType = 1;
            }
            else if ( szProtocol.equalsIgnoreCase( "serverTechnologyMrScp" ) )
            {
                nType = 2;
            }
            else if ( szProtocol.equalsIgnoreCase( "bayTechRpc" ) )
            {
                nType = 3;
            }
            else if ( szProtocol.equalsIgnoreCase( "cyclades" ) )
            {
                nType = 6;
            }
            else
            {
                Trace.logError( TRACE_CONTEXT, "The unit returned an unrecognized protocol=" + szProtocol );
                throw new NmmOperationException();
            }
            
            Trace.logInfo( TRACE_CONTEXT, "Returning PMD type=" + nType );
            return nType;
        }
        catch( SnmpOperationException soe )
        {
            Trace.logError( TRACE_CONTEXT, "An SNMP error occurred", soe );
            throw new NmmCommunicationException( soe );
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Returns true only when the port's protocol was actually rewritten, and false when nothing
     * changed.
     */
    public boolean enablePortToAckPmd( Unit unit, int nPort, int nPmdType ) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "enablePortToAckPmd called for unit=" + unit.getName() + " :port=" + nPort + " : PMD type=" + nPmdType );
        
        // SPC devices are the only devices that can be serially controlled
        // when the MIB version doesnt support serial control.
        if ( !isSupportedMibVersion( unit ) )
        {
            // An SPC device needs no change on such an appliance.
            if (nPmdType == 1) return false;
            
            // Any non-SPC type on such an appliance is refused rather than written.
            Trace.logError( TRACE_CONTEXT, "Appliance only supports SPC power devices" );
            throw new NmmOperationException( "Appliance only support SPC power devices" );
        }
        
        return setPmdType( unit, nPort, nPmdType );
    }

    public boolean disablePortToAckPmd( Unit unit, int nPort, int nPmdType ) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "disablePortToAckPmd called for unit=" + unit.getName() + " and port=" + nPort );
        
        // If the MIB version doesnt support serial control, then nothing
        // needs to change.
        if ( !isSupportedMibVersion( unit ) )
        {
            return false;
        }
        
        // Disabling means switching the port back to the SPC type 1.
        return setPmdType( unit, nPort, 1 );
    }
    
    public boolean setPmdType( Unit unit, int nPort, int nPmdType ) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "setPmdType called for unit=" + unit.getName() + " and port=" + nPort );
        
        // Get the initial PMD type from the unit...
        int nCurrentPmdType = getPmdType( unit, nPort );
        
        // If the new PDM type is not the same as the current PDM type, then
        // update it...
        if ( nCurrentPmdType != nPmdType )
        {
            // The read in getPmdType and this write run in separate sessions, so the port can
            // change between them. One call here opens up to three connections: one for the MIB
            // check, one for the read and one for the write.
            setPowerDeviceProtocol( unit, nPort, nPmdType );
            return true;
        }
        else
        {
            // The PMD type is already the correct one...
            return false;
        }
    }
    
    /**
     * This method sets the PMD type for a port.
     * @param unit The unit
     * @param nPort The port to set
     * @param nPmdType The PMD type
     * @throws NmmOperationException
     * @throws NmmCommunicationException
     */
    private void setPowerDeviceProtocol( Unit unit, int nPort, int nPmdType ) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "setPowerDeviceProtocol called for unit=" + unit.getName() + " and port=" + nPort );
        
        // Make sure we have an ASMP session...
        NmmAsmpConnection conn = new NmmAsmpConnection();
        
        try
        {
            // Connect to the system...
            try
            {
                Trace.logInfo( TRACE_CONTEXT, "Getting an ASMP session" );
                conn.openConnection( unit );
            }
            catch( Exception ex )
            {
                Trace.logError( TRACE_CONTEXT, "Failed to get an ASMP session", ex );
                throw new NmmCommunicationException( ex );
            }
            
            // Build the object and index info...
            String szSnmpObject = "mpSerialTableProtocol";
            String szTableIndex = "[" + SERIAL_PORT_TYPE_SPC + "][" + nPort + "]";

            // Figure out the nProtocol based on the nPmdType...
            // Unknown types fall back to the SPC protocol.
            LinkedHashMap lhm = new LinkedHashMap();
            // PMD types map to the MIB protocol values as 1 to 2, 2 to 3, 3 to 4 and 6 to 5.
            int nProtocol;
            switch( nPmdType )
            {
                case 1:
                    nProtocol = VALTAREX_SPC_PROTOCOL;
                    break;
                case 2:
                    nProtocol = SERVERTECH_PROTOCOL;
                    break;
                case 3:
                    nProtocol = BAYTECH_PROTOCOL;
                    break;
                case 6:
                    nProtocol = CYCLADES_PROTOCOL;
                    break;
                default:
                    nProtocol = VALTAREX_SPC_PROTOCOL;
            }
            // The map holds a single entry, so only this one object is set.
            lhm.put( szSnmpObject + szTableIndex, new Integer( nProtocol ) );

            // Set the object on the target system...
            Trace.logInfo( TRACE_CONTEXT, "Setting the protocol object..." );
            
            AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
            ama.set( lhm );
        }
        catch( SnmpOperationException soe )
        {
            Trace.logError( TRACE_CONTEXT, "An SNMP error occurred", soe );
            throw new NmmCommunicationException( soe );
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch( Exception e )
            {
            }
        }
    }
    
    /**
     * Returns 3 for online, 2 for offline, 1 for pending, 4 for login error, and 0 for any other
     * status without throwing. nPort appears only in the log.
     */
    public int getPowerDeviceStatus( Unit unit, int nPort, int nDevice ) throws NmmOperationException, NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "getPowerDeviceStatus called for unit=" + unit.getName() + " :port=" + nPort + " :device number=" + nDevice );
    
        // Get an ASMP session to the unit...
        NmmAsmpConnection conn = new NmmAsmpConnection();
        
        String szStatus;
        int nStatus;
        try
        {
            // Connect to the system...
            try
            {
                Trace.logInfo( TRACE_CONTEXT, "Getting an ASMP session" );
                conn.openConnection( unit );
            }
            catch( Exception ex )
            {
                Trace.logError( TRACE_CONTEXT, "Failed to get an ASMP session", ex );
                throw new NmmCommunicationException( ex );
            }
            
            // Set the table name...
            String szDeviceTable = null;
            // Device numbers 11 to 29 are read from the RPC table and all others from the PDU
            // table. For example, device 12 reads mpRpcDeviceTableStatus[12] and device 5 reads
            // mpPduDeviceTableStatus[5].
            if ( nDevice >= 11 && nDevice <= 29 )
            {
                szDeviceTable = "mpRpcDeviceTable";
            }
            else
            {
                szDeviceTable = "mpPduDeviceTable";  
            }
            
            // Query the MPX-nnn system for the data...
            Trace.logInfo( TRACE_CONTEXT, "Getting the port and protocol objects..." );

            AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
            
            // The status object must be a String. Comparisons below ignore case.
            szStatus = ( String ) ( ama.get( szDeviceTable + "Status[" + nDevice + "]" ) );
            
            if ( szStatus.equalsIgnoreCase( "online" ) )
            {
                nStatus = 3;
            }
            else if ( szStatus.equalsIgnoreCase( "offline" ) )
            {
                nStatus = 2;
            }
            else if ( szStatus.equalsIgnoreCase( "pending" ) )
            {
                nStatus = 1;
            }
            else if ( szStatus.equalsIgnoreCase( "loginerr" ) )
            {
                nStatus = 4;
            }
            else
            {
                // Status not found...
                Trace.logError( TRACE_CONTEXT, "Status not found for port=" +nPort+" :device="+nDevice );
                return 0;
            }
            
            Trace.logInfo( TRACE_CONTEXT, "Returning Power Device status=" + nStatus );
            return nStatus;
        }
        catch( SnmpOperationException soe )
        {
            Trace.logError( TRACE_CONTEXT, "An SNMP error occurred", soe );
            throw new NmmCommunicationException( soe );
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch( Exception e )
            {
            }
        }
    }
    
    /**
     * This function generates the connectionId for a power unit connection
     * in the form "portType.deviceIndex". Only connection types 4 and 11
     * get a connection id; all others return null. This function's counterpart
     * that extracts the power device index from the connectionId is
     * getPowerDeviceIndexFromConnectionId()
     */
    public String buildPowerUnitConnectionId(int nDeviceIndex, int nDeviceNumber, int nConnectionType) {
        // nDeviceNumber does not enter the ID. Example: index 7 with connection type 4 or 11 gives
        // "3.7", and connection type 5 gives null.
        Trace.logInfo(TRACE_CONTEXT, "buildPowerUnitConnectionId called for Device Index=" +nDeviceIndex);
        
        if (UnitConnection.TYPE_PMD == nConnectionType
                || UnitConnection.TYPE_SPC == nConnectionType)
            return Integer.toString(SERIAL_PORT_TYPE_SPC) + "." + nDeviceIndex;

        return null;
    }
    
    
    /**
     * This function extracts the power device index from a connectionId of
     * the form "portType.deviceIndex". This function's counterpart that builds
     * the connectionId is buildPowerUnitConnectionId()
     * 
     * @param szConnectionId The connection id to parse to get the index
     * @return The power device index, or 0 if it cannot be parsed
     */
	public int getPowerDeviceIndexFromConnectionId(String szConnectionId) {
		Trace.logInfo(TRACE_CONTEXT,
				"getPowerDeviceIndexFromConnectionId called for Connection Id="
						+ szConnectionId);

		int nIndex = 0;

		// parse the form x.y where x is the port type and y the device index
		String[] szArgs = szConnectionId.split("[.]");
		// Exactly two dot-separated parts are required. "3.7" gives 7, while "4.7", "3.x",
		// "3.7.1", "37" and "3." all give 0, because split drops the trailing empty part of "3.".
		if (null != szArgs && szArgs.length == 2) {
			String szPortType = szArgs[0];
			String szDeviceIdx = szArgs[1];
		
			// only if it is the SPC port type will we check the rest, otherwise return 0
			if (!szPortType.equals(Integer.toString(SERIAL_PORT_TYPE_SPC)))
				return 0;
			
			try {
				// Integer.valueOf also accepts a sign, so "3.-2" yields -2.
				nIndex = Integer.valueOf(szDeviceIdx);
			} catch (NumberFormatException nfe) {
				nIndex = 0;
			}
		}
		return nIndex;
	}
    
    /**
     * 
     * @param asmpSession
     * @param nIndex
     * @return the Power Device Number, or 1 if the MIB version is not supported
     * @throws SnmpOperationException
     */
    public int getPowerDeviceNumber(ThreadAsmpSession asmpSession, int nIndex) throws SnmpOperationException
    {
        Trace.logInfo(TRACE_CONTEXT, "getPowerDeviceNumber called for index="
                + nIndex);
        // On an unsupported MIB version, 1 is returned without a query. This matches the result
        // for an empty connection ID.
        if (isSupportedMibVersion(asmpSession)) {
            String szSnmpObject = "mpPduDeviceTablePduNumber";
            String szTableIndex = "[" + nIndex + "]";

            // Query the MPX-nnn system for the data...
            Trace.logInfo(TRACE_CONTEXT,
                    "Getting the Power Device Number object...");

            AsmpMibAccess ama = new AsmpMibAccess(asmpSession);
            Object oPowerDeviceNumber = ama.get(szSnmpObject + szTableIndex);
            // A value that cannot be converted yields the fallback 0.
            return TypeConversion.asInt(oPowerDeviceNumber, 0);
        }
        return 1;
    }

    
}
