package com.valtarex.mpuPlugin.nmms.status.unitsync;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.model.UnitSyncResults;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Name synchronisation between the database and an appliance reached over ASMP. Per-operation
 * settings come from m_hmOperations, keyed by operation name ("ManualNamePush", "AutoNamePush")
 * and holding a Properties. MIB object names are built from the segments of each ConnectionPath.
 */
public class MpuUnitSyncSupport extends BasicUnitSyncSupport
{

    private static final String TRACE_CONTEXT = "MpuUnitSyncSupport";

    /**
     * Constructor
     */
    public MpuUnitSyncSupport()
    {
    }


    /**
     * Validates the appliance given in the data map, opens an ASMP connection to it and, if configured,
     * checks its MIB version.
     *
     * @param oData a Map holding "applianceOid", "targetOids" and "connPathsInDatabase"
     * @return the results of the operation
     * @throws NmmCommunicationException if the appliance could not be reached
     * @throws NmmOperationException if the data is invalid or the appliance is not supported
     */
    public UnitSyncResults manualNamePushOperation(Object oData) throws NmmCommunicationException, NmmOperationException
    {
        // Created before the try so the finally block can always call closeConnection, even when
        // validation fails before any connection is opened.
        NmmAsmpConnection conn = new NmmAsmpConnection();
        UnitSyncResults usrResults = new UnitSyncResults();
        // A non-Map argument fails here with an unchecked ClassCastException, before the try block
        // is entered.
        Map map = (Map) oData;

        try
        {
            // make sure we have a valid appliance OID
            String szApplianceOid = (String) map.get("applianceOid");
            String szTargetOids = (String) map.get("targetOids");
            List connPathList = (List) map.get("connPathsInDatabase");

            if((szApplianceOid == null) || (szApplianceOid.length() == 0))
            {
                Trace.logError(TRACE_CONTEXT, "Invalid appliance OID provided");
                throw new NmmOperationException();
            }

            Trace.logInfo(TRACE_CONTEXT, "manualNamePushOperation called with appliance OID=" + szApplianceOid);

            // get the unit from the database
            Unit unit = Unit.find(Long.valueOf(Long.parseLong(szApplianceOid)));
            // A non-numeric OID makes Long.parseLong above throw an unchecked
            // NumberFormatException, which no catch here handles.
            if(unit == null)
            {
                Trace.logError(TRACE_CONTEXT, "Failed to find a unit in database with OID=" +
                    szApplianceOid);
                throw new NmmOperationException();
            }

            // make sure it is an appliance
            if(!unit.isAppliance())
            {
                Trace.logError(TRACE_CONTEXT, "The database unit for OID=" + szApplianceOid +
                    " is not an appliance");
                throw new NmmOperationException();
            }

            // get an ASMP connection
            try
            {
                Trace.logInfo(TRACE_CONTEXT, "Getting an ASMP connection");
                conn.openConnection(unit);
            }
            catch (Exception ex)
            {
                // failed to communicate with the appliance
                Trace.logError(TRACE_CONTEXT, "Failed to get an ASMP connection");
                throw new NmmCommunicationException(ex);
            }

            // Check if the appliance is supported (has the correct MIB version)
            Properties operationProps = (Properties)m_hmOperations.get("ManualNamePush");
            // The MIB check runs only when the operation has properties and "checkMibVer" is
            // exactly "yes" (case-sensitive). A missing key defaults to "" and skips the check.
            if(operationProps != null && operationProps.getProperty("checkMibVer", "").equals("yes")) {

                Trace.logInfo(TRACE_CONTEXT, "Checking MIB version in appliance");

                if (!isSupportedMibVersion(conn.getAsmpSession())) {

                    Trace.logInfo(TRACE_CONTEXT, "The appliance does not have the correct MIB version");
                    NmmOperationException noe = new NmmOperationException();
                    // Error code 103 is what marks the unsupported-MIB-version case. Every other
                    // NmmOperationException thrown here keeps its default code.
                    noe.setErrorCode(103);
                    throw noe;
                }
            }

        }
        catch(SnmpOperationException soe)
        {
            // The SNMP cause is only logged and is not chained into the communication exception.
            Trace.logError(TRACE_CONTEXT, "SNMP error occurred", soe);
            throw new NmmCommunicationException();
        }
        finally
        {
            // Runs on every exit path, including after a failed open. Errors from closing are
            // swallowed so they cannot replace the exception already in flight.
            try { conn.closeConnection(); } catch(Exception e) { }
        }

        // Nothing in this method adds to usrResults, so a successful call always returns an empty
        // result set.
        return( usrResults );
    }

    /**
     * Determines if names differ between database and appliance for each given connection path and, if different,
     * sets the name in the appliance to the database name.
     *
     * @param oData a Map holding "applianceOid" and "connPathsInDatabase"
     * @return the result for each processed target device
     * @throws NmmCommunicationException if the appliance could not be reached
     * @throws NmmOperationException if the data is invalid or the appliance is not supported
     */
    public UnitSyncResults autoNamePushOperation(Object oData) throws NmmCommunicationException, NmmOperationException
    {
        NmmAsmpConnection conn = new NmmAsmpConnection();
        UnitSyncResults usrResults = new UnitSyncResults();
        Map map = (Map) oData;

        try
        {
            // make sure we have a valid appliance OID
            String szApplianceOid = (String) map.get("applianceOid");
            List connPathList = (List) map.get("connPathsInDatabase");

            // Unlike the manual push, this operation rejects a missing or empty path list before
            // touching the database.
            if((szApplianceOid == null) || (szApplianceOid.length() == 0))
            {
                Trace.logError(TRACE_CONTEXT, "Invalid appliance OID provided");
                throw new NmmOperationException();
            }

            Trace.logInfo(TRACE_CONTEXT, "autoNamePushOperation called with appliance OID=" + szApplianceOid);

            // make sure we have a non-empty list of connection paths
            if((connPathList == null) || (connPathList.isEmpty()))
            {
                Trace.logError(TRACE_CONTEXT, "Invalid List provided for connection paths");
                throw new NmmOperationException();
            }

            // get the unit from the database
            Unit unit = Unit.find(Long.valueOf(Long.parseLong(szApplianceOid)));
            if(unit == null)
            {
                Trace.logError(TRACE_CONTEXT, "Failed to find a unit in database with OID=" +
                    szApplianceOid);
                throw new NmmOperationException();
            }

            // make sure it is an appliance
            if(!unit.isAppliance())
            {
                Trace.logError(TRACE_CONTEXT, "The database unit for OID=" + szApplianceOid +
                    " is not an appliance");
                throw new NmmOperationException();
            }

            // get an ASMP connection
            try
            {
                Trace.logInfo(TRACE_CONTEXT, "Getting an ASMP connection");
                conn.openConnection(unit);
            }
            catch (Exception ex)
            {
                // failed to communicate with the appliance
                Trace.logError(TRACE_CONTEXT, "Failed to get an ASMP connection");
                throw new NmmCommunicationException(ex);
            }

            // Check if the appliance is supported (has the correct MIB version)
            Properties operationProps = (Properties)m_hmOperations.get("AutoNamePush");
            if(operationProps != null && operationProps.getProperty("checkMibVer", "").equals("yes")) {

                Trace.logInfo(TRACE_CONTEXT, "Checking MIB version in appliance");

                if (!isSupportedMibVersion(conn.getAsmpSession())) {

                    Trace.logInfo(TRACE_CONTEXT, "The appliance does not have the correct MIB version");
                    NmmOperationException noe = new NmmOperationException();
                    noe.setErrorCode(103);
                    throw noe;
                }
            }

            // One MIB access object over the same session is shared by every connection path in
            // the loop.
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());

            // go through each connection path, compare names, set name in appliance if necessary
            Iterator iterConnPaths = connPathList.iterator();

            while(iterConnPaths.hasNext())
            {
                ConnectionPath cp = null;
                // Reset for every path so a failure is reported against this path's device. If the
                // failure comes before getOid, the result carries OID 0 and cp may still be null.
                long lOid = 0; // this oid is the OID of the target device, which is what we are reporting on in the UnitSyncResults object

                try
                {
                    cp = (ConnectionPath) iterConnPaths.next();
                    Unit td = cp.getTargetSideUnit();

                    // Paths without a target device are skipped silently and get no entry in the
                    // results.
                    if (td == null)
                    {
                        // this connection path has no target device, so we should not see whether there is a name difference or not
                        continue;
                    }

                    lOid = td.getOid();
                    Trace.logInfo(TRACE_CONTEXT, "Processing target device OID=" + lOid);

                    // get the name of the TD in the appliance
                    String szNameInAppliance = getNameInAppliance(ama, cp);

                    // The comparison ignores case, so a name that differs only in letter case is
                    // never pushed.
                    if (!szNameInAppliance.equalsIgnoreCase(td.getName()))
                    {
                        // the names are different so we must set the name in the appliance
                        ama.set(getMibObjectsForPushingNameToCp(cp));

                        Trace.logInfo(TRACE_CONTEXT, "Name successfully pushed for target device OID=" + lOid);
                        // Result codes used here: 1 means the name was pushed, 3 means the names
                        // already matched, 2 means this path failed. Every result passes 200 and
                        // an empty string.
                        usrResults.addResult(lOid, cp, 200, "", 1);
                    }
                    else
                    {
                        // the names are the same so the user does not need to pick this object for name pushing
                        Trace.logInfo(TRACE_CONTEXT, "Names match, no auto name push necessary for target device OID=" + lOid);
                        usrResults.addResult(lOid, cp, 200, "", 3);
                    }
                }
                catch(SnmpOperationException soe)
                {
                    Trace.logError(TRACE_CONTEXT, "SNMP error occurred", soe);
                    // SNMP and operation errors are recorded per path and the loop moves on. A
                    // SQLException is not caught here, so it aborts the whole loop and the partial
                    // results are discarded.
                    usrResults.addResult(lOid, cp, 200, "", 2);
                }
                catch(NmmOperationException noe)
                {
                    Trace.logError(TRACE_CONTEXT, "NMM operation exception", noe);
                    usrResults.addResult(lOid, cp, 200, "", 2);
                }
            }
        }
         catch(SQLException sqle)
        {
            // Database errors anywhere in the operation surface as a plain NmmOperationException.
            Trace.logError(TRACE_CONTEXT, "Database error occurred", sqle);
            throw new NmmOperationException();
        }
        catch(SnmpOperationException soe)
        {
            Trace.logError(TRACE_CONTEXT, "SNMP error occurred", soe);
            throw new NmmCommunicationException();
        }
        finally
        {
            try { conn.closeConnection(); } catch(Exception e) { }
        }

        return( usrResults );
    }


    /**
     * The branch order and conditions must stay identical to getNameInAppliance, so the object
     * that is written is the one that was read. A non-cascade KVM path matches first whatever its
     * length. Types 4 and 11 are the power bank port types. Length > 1 targets a device behind the
     * switch or power device; length 1 targets that device itself. Any other combination throws.
     */
    private Map getMibObjectsForPushingNameToCp(ConnectionPath cp) throws SQLException, NmmOperationException
    {
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        UnitConnection uc = cp.getUserSideSegment();
        Map map = null;

        if (uc.isNonCascadeKvmConnection())
        {
            map = getMibObjectsForPushingKvmTdNameToCp(cp);
        }
        else if (uc.isCascadeKvmConnection() && cp.getLength() > 1)
        {
            map = getMibObjectsForPushingKvmTdNameToCp(cp);
        }
        else if((uc.getType() == UnitConnection.TYPE_SPC) && (cp.getLength() > 1))
        {
            // Power names are set through a single object, so the map holds just object name ->
            // new name.
            map = new HashMap();
            map.put(getMibObjectForPowerCp(cp), unit.getName());
        }
        else if((uc.getType() == UnitConnection.TYPE_PMD) && (cp.getLength() > 1))
        {
            map = new HashMap();
            map.put(getMibObjectForPowerCp(cp), unit.getName());
        }
        else if(uc.isCascadeKvmConnection() && cp.getLength() == 1)
        {
            map = getMibObjectsForPushingCsNameToCp(cp);
        }
        else if((uc.getType() == UnitConnection.TYPE_SPC) && (cp.getLength() == 1))
        {
            map = new HashMap();
            map.put(getMibObjectForPowerDeviceCp(cp), unit.getName());
        }
        else if((uc.getType() == UnitConnection.TYPE_PMD) && (cp.getLength() == 1))
        {
            map = new HashMap();
            map.put(getMibObjectForPowerDeviceCp(cp), unit.getName());
        }
        else
        {
            throw new NmmOperationException();
        }

        return( map );
    }


   /**
    * For an MPU, this method returns the necessary MIB objects for setting the name of the KVM target. The given
    * connection path has already been verified to be valid for the given target device.
    *
    * @param cp the connection path with the device
    * @return a Map that contains the MIB objects necessary to set the name of the device. key is the object name,
    * value is the new name to set that object
    * @throws SQLException database error
    * @throws NmmOperationException if MIB objects could not be determined for this connection path
    */
    private Map getMibObjectsForPushingKvmTdNameToCp(ConnectionPath cp) throws SQLException, NmmOperationException
    {
        // get name from database
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        // make sure unit is a kvm target
        if (!unit.isTargetDevice())
        {
            throw new NmmOperationException();
        }

        // LinkedHashMap keeps insertion order: control value, new name, then the input port, RIP
        // id and channel as they are found.
        LinkedHashMap lhm = new LinkedHashMap();
        lhm.put("mpUpdateServerTableControl", new Integer(2)); // 2 = modify
        lhm.put("mpModifiedServerName", unit.getName());

        // this method assumes that a valid connection path has been given; it only needs to extract the necessary information
        int nSegment = 0;
        Iterator iterConnPath = cp.iterator();

        while (iterConnPath.hasNext())
        {
            nSegment++;

            UnitConnection uc = (UnitConnection) iterConnPath.next();
            if (nSegment == 1)
            {
                // if this is not an active user port, then something is wrong with the connection path
                if (uc.getType() != UnitConnection.TYPE_KVM)
                {
                    throw new NmmOperationException();
                }

                lhm.put("mpServerInputPort", new Integer(uc.getUserPort()));
            }

            // The RIP id is taken from whichever of the first two segments is a RIP-in connection.
            // If both are, the second overwrites the first.
            if ((nSegment == 1 || nSegment == 2) && uc.isRipInConnection())
            {
                lhm.put("mpServerRipId", new String(uc.getConnectionId()));
            }

            // Only paths with at least two segments get mpServerSwitchChannel; a one-segment path
            // leaves that key out.
            if (nSegment == 2)
            {
                // if this is not an active user port, then something is wrong with the connection path
                if (uc.getType() != UnitConnection.TYPE_KVM)
                {
                    throw new NmmOperationException();
                }

                // since length == 2, this "active" port is really the one and only KVM channel on the switch
                // so we need to know what the port number is (1-based though)
                lhm.put("mpServerSwitchChannel", new Integer(uc.getUserPort()));
            }
        }

        return( lhm );
    }


    /**
     * For an MPU, this method returns the necessary MIB object index for setting the name of the Power device.
     * The given connection path has already been verified to be valid for the given target device.
     *
     * @param cp the connection path with the target device
     * @return a string that represents the MIB object table index for setting the name of the power device
     * @throws SQLException database error
     * @throws NmmOperationException if the table index could not be determined for this connection path
     */
    private String getMibObjectForPowerCp(ConnectionPath cp) throws SQLException, NmmOperationException
    {
        // get name from database
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        // make sure unit is a power device
        if (!unit.isTargetDevice())
        {
            throw new NmmOperationException();
        }

        // Example: first segment "3.11" and last segment "1.4" give
        // mpPduSocketTableSocketName[11][1.4]. For a one-segment path that segment is both first
        // and last, and it cannot be type 4/11 and type 3 at once. Such a path therefore always
        // throws, which is why callers use this only when the length is > 1.
        int nSegment = 0;
        String szTableIndex = "";
        Iterator iterConnPath = cp.iterator();

        while (iterConnPath.hasNext())
        {
            nSegment++;
            UnitConnection uc = (UnitConnection) iterConnPath.next();

            if (nSegment == 1)
            {
                // if this is not a power bank port, then something is wrong with the connection path
                if((uc.getType() != UnitConnection.TYPE_SPC) && (uc.getType() != UnitConnection.TYPE_PMD))
                {
                    throw new NmmOperationException();
                }

                String szConnectionId = uc.getConnectionId();  // something like 3.11
                if (szConnectionId == null || szConnectionId.length() == 0)
                {
                    throw new NmmOperationException();
                }

                // Besides the prefix, this rejects "3." with nothing after it, so the index is
                // never "[]". Example: "3.11".substring(2) gives "11".
                if (!szConnectionId.startsWith("3.") || szConnectionId.length() <= 2)
                {
                    throw new NmmOperationException();
                }

                // we need to chop off the "3." from the beginning of the connection id and put it in
                // brackets as the table index like so: [11]
                szTableIndex = "[" + szConnectionId.substring(2) + "]";
            }

            if (nSegment == cp.getLength())
            {
                // if this is not a target port, then something is wrong with the connection path
                if (uc.getType() != UnitConnection.TYPE_POWER)
                {
                    throw new NmmOperationException();
                }

                String szConnectionId = uc.getConnectionId();  // something like 1.4
                if (szConnectionId == null || szConnectionId.length() == 0)
                {
                    throw new NmmOperationException();
                }

                // The last segment's connection id is used unchanged, dots included, as the second
                // index.
                szTableIndex = szTableIndex + "[" + szConnectionId + "]";
            }
        }

        // as an example szObjectName should look something like this at this point: mpPduSocketTableSocketName[11][1.4]
        String szObjectName = "mpPduSocketTableSocketName" + szTableIndex;

        return(szObjectName);
    }

    /**
     * Builds the modify request for a cascade switch named directly by a one-segment path. Only
     * the user-side segment is used, and there is no channel key.
     */
    private Map getMibObjectsForPushingCsNameToCp(ConnectionPath cp) throws SQLException, NmmOperationException
    {
        // get name from database
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        // make sure unit is a cascade switch
        if (!unit.isCascadeDevice())
        {
            throw new NmmOperationException();
        }

        LinkedHashMap lhm = new LinkedHashMap();
        lhm.put("mpUpdateCsTableControl", new Integer(2)); // 2 = modify
        lhm.put("mpCsModifiedName", unit.getName());

        UnitConnection uc = cp.getUserSideSegment();

        // if this is not an active user port, then something is wrong with the connection path
        if (uc.getType() != UnitConnection.TYPE_KVM)
        {
            throw new NmmOperationException();
        }

        lhm.put("mpCsInputPort", new Integer(uc.getUserPort()));

        if (uc.isRipInConnection())
        {
            lhm.put("mpCsRipId", new String(uc.getConnectionId()));
        }

        return( lhm );
    }

   /**
    * For an MPU, this method returns the necessary MIB object index for setting the name of the Power device.
    * The given connection path has already been verified to be valid for the given target device.
    *
    * @param cp the connection path with the target device
    * @return a string that represents the MIB object table index for setting the name of the power device
    * @throws SQLException database error
    * @throws NmmOperationException if the table index could not be determined for this connection path
    */
    private String getMibObjectForPowerDeviceCp(ConnectionPath cp) throws SQLException, NmmOperationException
    {
        // get name from database
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        // make sure unit is a cascade switch
        if (!unit.isCascadeDevice())
        {
            throw new NmmOperationException();
        }

        UnitConnection uc = cp.getUserSideSegment();

        // if this is not a power bank port, then something is wrong with the connection path
        if((uc.getType() != UnitConnection.TYPE_SPC) && (uc.getType() != UnitConnection.TYPE_PMD))
        {
            throw new NmmOperationException();
        }

        String szConnectionId = uc.getConnectionId();  // something like 3.11
        if (szConnectionId == null || szConnectionId.length() == 0)
        {
            throw new NmmOperationException();
        }

        if (!szConnectionId.startsWith("3.") || szConnectionId.length() <= 2)
        {
            throw new NmmOperationException();
        }

        // we need to chop off the "3." from the beginning of the connection id and put it in
        // brackets as the table index like so: [11]
        String szTableIndex = "[" + szConnectionId.substring(2) + "]";
        // Example: connection id "3.11" gives mpPduDeviceTablePduName[11].
        String szObjectName = "mpPduDeviceTablePduName" + szTableIndex;

        return( szObjectName );
    }


    /**
     * This method determines the device name that corresponds to the item specified by the given ConnectionPath by
     * looking in the appliance. The given connection path has already been verified to be valid for the given target device.
     *
     * @param ama MIB access to the appliance
     * @param cp the connection path with the device
     * @return a String that represents the device's name stored in the appliance
     * @throws SQLException database error
     * @throws NmmOperationException if the device name could not be determined for this connection path
     * @throws SnmpOperationException  SNMP error
     */
    private String getNameInAppliance(AsmpMibAccess ama, ConnectionPath cp) throws SQLException, NmmOperationException, SnmpOperationException
    {
        // Must mirror the dispatch in getMibObjectsForPushingNameToCp so the value compared is the
        // one later overwritten.
        UnitConnection uc = cp.getUserSideSegment();

        if (uc.isNonCascadeKvmConnection())
        {
            return( getKvmTdName(ama, cp) );
        }
        else if (uc.isCascadeKvmConnection() && cp.getLength() > 1)
        {
            return( getKvmTdName(ama, cp) );
        }
        else if ((uc.getType() == UnitConnection.TYPE_SPC) && (cp.getLength() > 1))
        {
            return( getPowerTdName(ama, cp) );
        }
        else if ((uc.getType() == UnitConnection.TYPE_PMD) && (cp.getLength() > 1))
        {
            return( getPowerTdName(ama, cp) );
        }
        else if (uc.isCascadeKvmConnection() && cp.getLength() == 1)
        {
            return( getCsName(ama, cp) );
        }
        else if ((uc.getType() == UnitConnection.TYPE_SPC) && (cp.getLength() == 1))
        {
            return( getPowerDeviceName(ama, cp) );
        }
        else if ((uc.getType() == UnitConnection.TYPE_PMD) && (cp.getLength() == 1))
        {
            return( getPowerDeviceName(ama, cp) );
        }
        else
        {
            throw new NmmOperationException();
        }
    }

   /**
    * Finds the matching row in the KVM appliance table that corresponds to the connection path given.
    *
    * @param ama MIB access to the appliance
    * @param cp the connection path
    * @return a string that represents the KVM TD's name
    * @throws SQLException
    * @throws NmmOperationException
    * @throws SnmpOperationException
    */
    private String getKvmTdName(AsmpMibAccess ama, ConnectionPath cp) throws SQLException, NmmOperationException, SnmpOperationException
    {
        // get name from database
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        // make sure unit is a kvm target
        if (!unit.isTargetDevice())
        {
            throw new NmmOperationException();
        }

        int nSegment = 0;
        // These defaults take part in the match. A one-segment path keeps channel 0 and only
        // matches appliance rows whose channel is 0. A path with no RIP-in segment keeps "" and
        // matches only rows whose RIP id is exactly "". An appliance RIP id of null never matches.
        int nInputPortDb = 0;
        int nChannelDb = 0;
        String szRipIdDb = "";
        Iterator iterConnPath = cp.iterator();

        while (iterConnPath.hasNext())
        {
            nSegment++;

            UnitConnection uc = (UnitConnection) iterConnPath.next();
            if (nSegment == 1)
            {
                // if this is not an active user port, then something is wrong with the connection path
                if (uc.getType() != UnitConnection.TYPE_KVM)
                {
                    throw new NmmOperationException();
                }

                nInputPortDb = uc.getUserPort();
            }

            if ((nSegment == 1 || nSegment == 2) && uc.isRipInConnection())
            {
                szRipIdDb = uc.getConnectionId();
            }

            if (nSegment == 2)
            {
                // if this is not an active user port, then something is wrong with the connection path
                if (uc.getType() != UnitConnection.TYPE_KVM)
                {
                    throw new NmmOperationException();
                }

                // since length == 2, this "active" port is really the one and only KVM channel on the switch
                // so we need to know what the port number is (1-based though)
                nChannelDb = uc.getUserPort();
            }
        }

        HashSet set = new HashSet();
        set.add("mpServerTableIndex[]");
        set.add("mpServerTableInputPort[]");
        set.add("mpServerTableSwitchChannel[]");
        set.add("mpServerTableRipId[]");
        set.add("mpServerTableServerName[]");
        // The "[]" names request whole table columns in a single get, rather than one request per
        // row.
        MibMap mibMapTable = ama.get(set);

        // now search through the table in the appliance for a matching connection
        MibMap mibMapIndexes = (MibMap) mibMapTable.get("mpServerTableIndex[]");
        Iterator iter = mibMapIndexes.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            String szKey = (String) mapEntry.getKey();
            int nInputPortAppliance = ((Integer) mibMapTable.get("mpServerTableInputPort" + szKey)).intValue();
            int nChannelAppliance = ((Integer) mibMapTable.get("mpServerTableSwitchChannel" + szKey)).intValue();
            String szRipIdAppliance = (String) mibMapTable.get("mpServerTableRipId" + szKey);
            String szServerNameAppliance = (String) mibMapTable.get("mpServerTableServerName" + szKey);

            // The first row matching input port, channel and RIP id wins. If no row matches, the
            // method throws, and autoNamePush records that path with result 2.
            if ((nInputPortDb == nInputPortAppliance) && (nChannelDb == nChannelAppliance) && (szRipIdDb.equals(szRipIdAppliance)))
            {
                // we have found the matching row in the appliance table
                return( szServerNameAppliance );
            }
        }

        throw new NmmOperationException();
    }

    /**
     * Returns the name of the power target device as held in the appliance table.
     *
     * @param ama MIB access to the appliance
     * @param cp the connection path
     * @return a string that represents the power TD's name
     * @throws SQLException
     * @throws NmmOperationException
     * @throws SnmpOperationException
     */
    private String getPowerTdName(AsmpMibAccess ama, ConnectionPath cp) throws SQLException, NmmOperationException, SnmpOperationException
    {
        // to figure out the name of the device, all we need to do is query this one mib object in the appliance
        return( (String) ama.get(getMibObjectForPowerCp(cp)) );
    }

    /**
     * Finds the matching row in the CS appliance table that corresponds to the connection path given.
     *
     * @param ama MIB access to the appliance
     * @param cp the connection path
     * @return a string that represents the CS's name
     * @throws SQLException
     * @throws NmmOperationException
     * @throws SnmpOperationException
     */
    private String getCsName(AsmpMibAccess ama, ConnectionPath cp) throws SQLException, NmmOperationException, SnmpOperationException
    {
        // get name from database
        Unit unit = cp.getTargetSideUnit();
        if (unit == null)
        {
            throw new NmmOperationException();
        }

        // make sure unit is a cs
        if (!unit.isCascadeDevice())
        {
            throw new NmmOperationException();
        }

        int nInputPortDb = 0;
        String szRipIdDb = "";

        UnitConnection uc = cp.getUserSideSegment();

        // if this is not an active user port, then something is wrong with the connection path
        if (uc.getType() != UnitConnection.TYPE_KVM)
        {
            throw new NmmOperationException();
        }

        nInputPortDb = uc.getUserPort();

        if (uc.isRipInConnection())
        {
            szRipIdDb = uc.getConnectionId();
        }


        HashSet set = new HashSet();
        set.add("mpCsTableIndex[]");
        set.add("mpCsTableInputPort[]");
        set.add("mpCsTableRipId[]");
        set.add("mpCsTableSwitchName[]");

        // Same table search as getKvmTdName, but a switch row is matched on input port and RIP id
        // only, with no channel.
        MibMap mibMapTable = ama.get(set);

        // now search through the table in the appliance for a matching connection
        MibMap mibMapIndexes = (MibMap) mibMapTable.get("mpCsTableIndex[]");
        Iterator iter = mibMapIndexes.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            String szKey = (String) mapEntry.getKey();
            int nInputPortAppliance = ((Integer) mibMapTable.get("mpCsTableInputPort" + szKey)).intValue();
            String szRipIdAppliance = (String) mibMapTable.get("mpCsTableRipId" + szKey);
            String szSwitchNameAppliance = (String) mibMapTable.get("mpCsTableSwitchName" + szKey);

            // The first matching row wins, and a RIP id of "" stands for a path with no RIP-in
            // connection.
            if ((nInputPortDb == nInputPortAppliance) && (szRipIdDb.equals(szRipIdAppliance)))
            {
                // we have found the matching row in the appliance table
                return(szSwitchNameAppliance);
            }
        }

        throw new NmmOperationException();
    }

    /**
     * Finds the name of the power device as stored in the appliance.
     *
     * @param ama MIB access to the appliance
     * @param cp the connection path
     * @return a string that represents the power device's name
     * @throws SQLException
     * @throws NmmOperationException
     * @throws SnmpOperationException
     */
    private String getPowerDeviceName(AsmpMibAccess ama, ConnectionPath cp) throws SQLException, NmmOperationException, SnmpOperationException
    {
        // to figure out the name of the device, all we need to do is query this one mib object in the appliance
        return( (String) ama.get(getMibObjectForPowerDeviceCp(cp)) );
    }
}
