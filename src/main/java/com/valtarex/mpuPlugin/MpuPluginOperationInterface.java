/*
 * Decides which operations the plugin supports and carries out reboot, FIPS mode changes and power
 * switching. isOperationSupportedByElement answers by the entity's category list.
 * performOperationWithStatus and performOperation send cascade-device requests to
 * performCascadePower, and appliance requests to the Control/Power feature interfaces or
 * performFipsOperation. performCascadePower finds the target mapping whose user-side unit is the
 * controller and derives an SPC port index from its connection id. It then reads that port's
 * socket rows and passes the matching indexes to sendPowerCmds, which switches each socket and
 * polls until all reach the requested state or time runs out. NmmOperationException is rethrown
 * wrapped in DSViewException.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.interfaces.ControlFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MpuPluginOperationInterface implements OperationInterface,
                                           DSViewConstantsInterface {
    public static final String TRACE_CONTEXT = "mpuPluginOperationInterface";	
    /**
     * Compared with the text before the dot of a connection id; any other port type makes the
     * device index "0".
     */
    public static final String SERIAL_PORT_TYPE_SPC =  "3"; 
    /**
     * Both values are written to the socket control variable and compared with polled socket
     * status strings.
     */
    public static final String POWER_OFF_ENUM =  "off";
    public static final String POWER_ON_ENUM =  "on";

    private MpuPlugAddOn m_myAddOnNmm;
    
    public MpuPluginOperationInterface(MpuPlugAddOn myAddOnNmm){
    	m_myAddOnNmm = myAddOnNmm;
    }

    /**
     * Only these four ids pass at this level; FIPS, delete, data monitoring and power lock ids are
     * answered per element by isOperationSupportedByElement.
     */
    public boolean isOperationSupported(String szOperationId) throws DSViewException {
		Trace.logInfo(TRACE_CONTEXT, "called with " + szOperationId);

		if (szOperationId.equals("avctReboot") ||
				szOperationId.equals("avctPowerOn") ||
				szOperationId.equals("avctPowerOff") ||
				szOperationId.equals("avctPowerCycle"))
			return true;
		else
			return false;
	}

	public boolean isOperationSupportedByElement(String szOperationId, Map entityMap)
    throws DSViewException {
		// entityMap must hold a non-null "AvctName", or this log call throws before any check is
		// made.
		Trace.logInfo(TRACE_CONTEXT, "isOperationSupportedByElement(): Called with " + szOperationId + " for unit " + entityMap.get("AvctName").toString());
		// These ids are accepted for every element, whatever its category.
		if (szOperationId.equals("avctDelete") ||
				szOperationId.equals("avctResync") ||
				szOperationId.equals("avctAdjustTargetDeviceNames") ||
				szOperationId.equals("avctSecureEnable") ||
				szOperationId.equals("avctSecureDisable") ||
				szOperationId.equals("avctEnableFIPS140") ||
				szOperationId.equals("avctDisableFIPS140")){
			return true;
		} else  {
			try {
				// A missing category list throws NullPointerException, which the catch below does
				// not handle.
				List category = (List) entityMap.get("AvctCategory");
				if (category.contains("avctCategoryAppliance")){
					Unit unit = new Unit(entityMap);	
					// For an appliance, reboot is decided by the Control feature. Every other id
					// is true only if a Power feature exists and the id is a power id, so
					// "avctDataMonitoring" on an appliance is false.
					ControlFeatureInterface cfi = (ControlFeatureInterface) unit.getNmm().getFeatureInterface("Control");
					if(szOperationId.equals("avctReboot")){
						return cfi.isOperationSupported("Reboot", unit);
					} else {
						PowerFeatureInterface pfi = (PowerFeatureInterface) unit.getNmm().getFeatureInterface("Power");
						if(pfi == null){
							return false;
						}
						return (szOperationId.equals("avctPowerOn") || szOperationId.equals("avctPowerOff") ||
								szOperationId.equals("avctPowerCycle") || szOperationId.equals("avctPowerLock") ||
								szOperationId.equals("avctPowerUnlock"));
					}
				} else if (category.contains("avctCategoryCascadeDevice")){
					Unit unit = new Unit(null, entityMap);
					List<UnitConnection> conns = unit.getUserSideUnitMappings();
					Iterator<UnitConnection> iter = conns.iterator();
					while(iter.hasNext()){
						UnitConnection uc = iter.next();
						// Only user-side SPC or PMD mappings count. The first one found
						// answers for data monitoring and power; any other id keeps scanning and
						// ends false.
						if((uc.getType() == UnitConnection.TYPE_SPC) || (uc.getType() == UnitConnection.TYPE_PMD)) {
							if(szOperationId.equals("avctDataMonitoring")){
								return true;
							} else if (szOperationId.equals("avctPowerOn") || szOperationId.equals("avctPowerOff") || 
									szOperationId.equals("avctPowerCycle") || szOperationId.equals("avctPowerLock") || 
									szOperationId.equals("avctPowerUnlock")){
								return unit.targetCanSwitchPower();
							}
						}
					}
					return false;
				} else if (category.contains("avctCategoryTargetDevice")){
					Unit tu = new Unit(null, entityMap);
					if(szOperationId.equals("avctDataMonitoring") && tu.targetHasMeteredPower()){
						return true;
					} else if(szOperationId.equals("avctPowerOn") || szOperationId.equals("avctPowerOff") ||
							szOperationId.equals("avctPowerCycle") || szOperationId.equals("avctPowerLock") ||
							szOperationId.equals("avctPowerUnlock")){
						return tu.targetCanSwitchPower();
					}
				}
			} catch (NmmOperationException noe){
				throw new DSViewException("Unable to check operation", noe);
			}
		}
		// Also reached for categories matching none of the three branches.
		return false;
	}

	public void performOperation(Map controllerMap, Map targetMap,
			String szOperationId) throws DSViewException {
		Trace.logInfo("mpuPluginOperationInterface:performOperation", "called with " + szOperationId);		
		String szClassification = (String) controllerMap
				.get("AvctClassification");
		ArrayList szCategory = (ArrayList) controllerMap.get("AvctCategory");

		if (szClassification == null) {
			// A controller map without a classification is rejected before any unit is built.
			throw new DSViewException(1001);
		}
		try {
			Unit unit = new Unit(controllerMap);	
			ControlFeatureInterface cfi = (ControlFeatureInterface) unit.getNmm().getFeatureInterface("Control");
			PowerFeatureInterface pfi = (PowerFeatureInterface) unit.getNmm().getFeatureInterface("Power");
			
			// Every controller that is not an appliance unit lands here; only cascade-device units
			// get cascade power, and anything else returns without doing anything.
			if (!szClassification.equals("avctUnit")
					|| !szCategory.contains("avctCategoryAppliance")) {
				if(szClassification.equals("avctUnit") && szCategory.contains("avctCategoryCascadeDevice")) {
					performCascadePower(controllerMap, targetMap, szOperationId);
				}
			} else if (szOperationId.equals("avctReboot")) {
				cfi.performOperation(unit, "Reboot", null);
			} else if (szOperationId.equals("avctEnableFIPS140") || szOperationId.equals("avctDisableFIPS140")) {
				// Reboots only when the mode was actually changed, since performFipsOperation
				// returns false when the unit is already in the requested state.
				if(performFipsOperation(unit, szOperationId)){
					cfi.performOperation(unit, "Reboot", null);
				}
			} else if (szOperationId.equals("avctPowerOn") || szOperationId.equals("avctPowerOff") ||
				szOperationId.equals("avctPowerCycle") || szOperationId.equals("avctPowerLock") ||
				szOperationId.equals("avctPowerUnlock")){
				performPower(controllerMap, targetMap, szOperationId);
			}
		} catch (NmmOperationException noe){
			throw new DSViewException("Unable to check operation", noe);
		}
		
	}
	
	/**
	 * Reads mpFIPSMode over an ASMP connection and writes the opposite value only when it differs
	 * from the requested mode. Returns true when a write was issued. Any failure is wrapped in
	 * DSViewException, and the finally block closes the session before the connection.
	 */
	private boolean performFipsOperation(Unit unit, String szOperationId) throws DSViewException {
		PluginAsmpConnection conn = new PluginAsmpConnection();
		String szCurrentState = new String();	
		boolean isRebootRequired= false;
		
		try {
			conn.openConnection(unit.getEntityMap());
			AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
			
			// A mode other than the two known values falls to the else branch and yields false.
			szCurrentState = ama.get("mpFIPSMode").toString();
			
			if (szOperationId.equals("avctEnableFIPS140") && szCurrentState.equals("fipsDisabled" )){
				Trace.logInfo(TRACE_CONTEXT, "Enabling FIPS mode for unit " + unit.getName()); 
				ama.set("mpFIPSMode", "fipsModule" );
				isRebootRequired = true;
			}
			else if (szOperationId.equals("avctDisableFIPS140") && szCurrentState.equals("fipsModule" )) {			
				Trace.logInfo(TRACE_CONTEXT, "Disabling FIPS mode for unit " + unit.getName()); 
				ama.set("mpFIPSMode", "fipsDisabled" );
				isRebootRequired = true;
			} else {
				Trace.logInfo(TRACE_CONTEXT, "Unit " + unit.getName() + " is already in requested FIPS mode"); 
				isRebootRequired = false;
			}	
		} catch (Exception e) {
			throw new DSViewException("Could not set FIPS mode", e);
		} finally {
			conn.closeAsmpSession();
			conn.closeConnection();	
		}

		return isRebootRequired;
	}


	public void performPower(Map controllerMap, Map targetMap,
		String szOperationId) throws DSViewException {
		
		try {
			Unit unit = new Unit(controllerMap);
			// targetMap must hold "AvctOid" as a Long, or this cast fails.
			Unit targetUnit = new Unit(unit.getNmm(), ((Long)targetMap.get("AvctOid")).longValue());
			ArrayList conns = (ArrayList)targetMap.get("AvctAConnections");
			// Checked before ConnectionPath is built from the same target map.
			if(conns == null){
				throw new DSViewException("performPower:Unable to build connection path");
			}
			ConnectionPath cp = new ConnectionPath(unit.getNmm(), targetMap);
			PowerFeatureInterface pfi = (PowerFeatureInterface) unit.getNmm().getFeatureInterface("Power");

			// Ids other than the five power ids build the path but switch nothing.
			if(szOperationId.equals("avctPowerOn")){
				pfi.powerOn(cp);
			} else if(szOperationId.equals("avctPowerOff")){
				pfi.powerOff(cp);
			} else if(szOperationId.equals("avctPowerCycle")){
				pfi.powerCycle(cp);
			} else if(szOperationId.equals("avctPowerLock")){
				pfi.powerLock(cp);
			} else if(szOperationId.equals("avctPowerUnlock")){
				pfi.powerUnlock(cp);
			}
		} catch (NmmOperationException noe){
			throw new DSViewException("Unable to check operation", noe);
		}
	}

	public Map performOperationWithStatus(Map controllerMap, Map targetMap,
			Map infoMap, String szOperationId)
			throws DSViewException {
		Trace.logInfo(TRACE_CONTEXT, "mpuPluginOperationInterface.performOperationWithStatus() called with " + szOperationId);
		try{
			Unit cUnit = new Unit(controllerMap);
			Unit tUnit = new Unit(cUnit.getNmm(), targetMap);
			// Goes to cascade power when an appliance controls a cascade device or the controller
			// is itself a cascade device. In both cases the result is an empty map, so the
			// per-socket results from sendPowerCmds are not returned to the caller.
			if((cUnit.getCategory().contains("avctCategoryAppliance") && tUnit.getCategory().contains("avctCategoryCascadeDevice")) ||
			   (cUnit.getCategory().contains("avctCategoryCascadeDevice"))){
				return performCascadePower(controllerMap, targetMap, szOperationId);
			} else {
				performOperation(controllerMap, targetMap, szOperationId);
			}
		} catch (NmmOperationException noe){
			throw new DSViewException("Unable to check operation", noe);
		}
		return Collections.EMPTY_MAP;
	}

	public Map performCascadePower(Map controllerMap, Map targetMap,
			String szOperationId) throws DSViewException {
		try{
			Unit cUnit = new Unit(controllerMap);
			Unit tUnit = new Unit(cUnit.getNmm(), targetMap);
			// The first mapping whose user-side unit has the controller's oid is used; mappings
			// without a user-side unit are skipped.
			List<UnitConnection> conns = tUnit.getUserSideUnitMappings();
			UnitConnection uc = null;
			Iterator<UnitConnection> iter = conns.iterator();
			while(iter.hasNext()){
				UnitConnection uuc = iter.next();
				Unit userSideUnit = uuc.getUserSideUnit();
				if((userSideUnit != null) && (userSideUnit.getOid() == cUnit.getOid())){
					uc = uuc;
					break;
				}
			}
			if(uc == null){
				Trace.logInfo(TRACE_CONTEXT,"performCascadePower() could not match controller is not parent of target unit");
				throw new DSViewException("Controller unit is not correct");
			}

			// For example "3.2" gives port "2". An id of another form gives "0", which is then
			// used as the port like any other.
			String portIndex = getPowerDeviceIndexFromConnectionId(uc.getConnectionId());

			ArrayList al = new ArrayList();
			// The port index fills the first bracket, as in "spcSocketIndex[2][]", so the table
			// read covers only that port's sockets.
			al.add("spcSocketIndex[" + portIndex + "][]");
			al.add("spcSocketName[" + portIndex + "][]");
			al.add("spcSocketControlStatus[" + portIndex + "][]");

			Trace.logInfo(TRACE_CONTEXT, "Getting the port and protocol objects...");
			Map mibMapTable = PluginAsmpHelper.getMibTableData(cUnit.getEntityMap(), al);
			// Only returned keys of the form "<port>.<rest>" whose port equals portIndex become
			// socket indexes.
			Set<String> indexSet = filterIndeces(mibMapTable.keySet(), portIndex);
			if(szOperationId.equals("avctPowerOn")){
				sendPowerCmds(cUnit, indexSet, portIndex, POWER_ON_ENUM);
			} else if(szOperationId.equals("avctPowerOff")){
				sendPowerCmds(cUnit, indexSet, portIndex, POWER_OFF_ENUM);
			} else if(szOperationId.equals("avctPowerCycle")) {
				sendPowerCmds(cUnit, indexSet, portIndex, POWER_OFF_ENUM);
				sendPowerCmds(cUnit, indexSet, portIndex, POWER_ON_ENUM);
			}
		} catch (UnknownHostException uhe){
			throw new DSViewException("Unknown host exception", uhe);
		} catch (IOException ioe){
			throw new DSViewException("Unknown host exception", ioe);
		} catch (NmmOperationException noe){
			throw new DSViewException("Unable to pefrom performCascadePower", noe);
		} catch (SnmpOperationException soe){
			throw new DSViewException("Unable to get Mib Information", soe);
		} catch (Exception ue){
			throw new DSViewException("UnknownException", ue);
		}
		return Collections.EMPTY_MAP;
	}

	/**
	 * Examples: "3.7" gives "7", "5.7" gives "0", "3" gives "0" and "3.7.1" gives "0". split never
	 * returns null, so only the length check matters, and a null id throws NullPointerException.
	 */
	public String getPowerDeviceIndexFromConnectionId(String szConnectionId){
		Trace.logInfo(TRACE_CONTEXT, "getPowerDeviceIndexFromConnectionId called for Connection Id="+szConnectionId);
		// connection id has the form "<portType>.<deviceIndex>"
		String[] szArgs = szConnectionId.split("[.]");
				
		if((szArgs == null) || (szArgs.length != 2)){
			return "0";
		}
				
		String szPortType = szArgs[0];
		String szDeviceIdx = szArgs[1];
		
		if(!szPortType.equals(SERIAL_PORT_TYPE_SPC)){
			return "0";
		}
		return szDeviceIdx;
	}

	/**
	 * With portIndex "2", "2.1" is kept, "12.1" is dropped, and so are "2" (no dot) and ".2" (the
	 * dot must not be first).
	 */
	private Set<String> filterIndeces(Set<String> ids, String portIndex){
		Set<String> set = new HashSet<String>();
		Iterator<String> iter = ids.iterator();
		while(iter.hasNext()){
			String idx = iter.next();
			int perIdx = idx.indexOf(".");
			if(perIdx > 0){
				String port = idx.substring(0,perIdx);
				if(portIndex.equals(port)){
					set.add(idx);
				}
			}
		}
		return set;
	}

	/**
	 * Returns a map from socket index to its last known status, or "failed" when the write threw.
	 * Sockets are switched one by one over a single connection, then the whole status table is
	 * polled until each switched socket reports szState.
	 */
	protected Map sendPowerCmds(Unit unit, Set<String> ids, String portIdx, String szState) throws UnknownHostException, IOException, Exception{
		Trace.logInfo(TRACE_CONTEXT,"sendPowerCmds entered " + unit.getName());
		HashMap resultsMap = new HashMap();
		NmmAsmpConnection conn = new NmmAsmpConnection();
		try{
			 conn.openConnection(unit);

			//get the existing status of all the sockets
			String statusVar = "mpPduSocketTableControlStatus[][]";
			// The whole socket status table is read once; its keys are looked up as "[idx]".
			MibMap statusMap = (MibMap)new AsmpMibAccess(conn.getAsmpSession()).get(statusVar);

			Set<String> statusMonSet = new HashSet<String>();
			Iterator<String> iter = ids.iterator();
			while(iter.hasNext()){
				String idx = iter.next();
				String status = (String)statusMap.get("["+idx+"]");
				// Locked, fixedOn and unknown sockets are not switched. Their current status is
				// recorded, and the polling loop treats it as final; a socket with no status is left
				// out.
				if(status != null && !status.equals("locked") && !status.startsWith("locked") && !status.equals("fixedOn") ) {
					try {
						new AsmpMibAccess(conn.getAsmpSession()).set("mpPduSocketTableControl["+idx+"]",szState);
						statusMonSet.add("["+idx+"]");	
						// The opposite state is stored first so that the polling loop treats the
						// socket as still pending until a poll shows szState.
						if(szState.equals(POWER_ON_ENUM))
							resultsMap.put(idx, POWER_OFF_ENUM);
						if(szState.equals(POWER_OFF_ENUM))
							resultsMap.put(idx, POWER_ON_ENUM);
				} catch (Exception ex) {
						Trace.logInfo(TRACE_CONTEXT,"sendPowerCmds, failed on " + idx + " error: " + ex.getMessage() );
						resultsMap.put(idx, "failed");
				}

				//now wait for a half second before the next socket
					try {
						// The half-second pause follows every socket that was attempted, including
						// one whose write failed.
						Thread.sleep(500);
					} catch (Exception  e) {
						Trace.logInfo(TRACE_CONTEXT,"sleep on send failed, leaving loop");
					}
				} else if (status != null) {
					resultsMap.put(idx, status);
				}
			}

 			//now that we've set requested state for all sockets, poll for status every 2 seconds
			int sleep = 2000;
			// The loop stops once count * 2000 exceeds 300000, which takes 151 polls because 150 *
			// 2000 equals 300000 exactly. It also stops when every pending socket matches. An
			// interrupted sleep still does one more poll before the loop ends.
			boolean done = false;
			int count = 0;
			while(!done) {
				try {
					Thread.sleep(sleep);
				} catch (Exception  e) {
					Trace.logInfo(TRACE_CONTEXT,"sleep on status failed, leaving loop");
					done = true;
				}
		
				statusMap = (MibMap)new AsmpMibAccess(conn.getAsmpSession()).get(statusVar);
				//get the status data
				boolean currStatus = true;
				Iterator<String> sIter = resultsMap.keySet().iterator();
				while(sIter.hasNext()) {
					String idx = sIter.next();
					String status = (String)statusMap.get("["+idx+"]");
					String result = (String)resultsMap.get(idx);

					// Entries that are already final are skipped: locked, fixedOn, failed, or
					// already at the requested state.
					if(result.equals("locked") || result.startsWith("locked") || result.equals("fixedOn") || result.equals("failed") || 
					   (szState.equals(POWER_OFF_ENUM) && result.equals(POWER_OFF_ENUM)) || 
					   (szState.equals(POWER_ON_ENUM) && result.equals(POWER_ON_ENUM))){
						// got a final result for the value (it reached the requested state, or was an error to a locked outlet)
					} else {
						//compare value to requested, if this one is in the ok state update the map, building the cumulative status							
						if(szState.equals(POWER_OFF_ENUM) && status.equals(POWER_OFF_ENUM)){
							currStatus = currStatus&&true;
							// Writing szState here makes the socket final for later polls.
							resultsMap.put(idx, status);
						} else if(szState.equals(POWER_ON_ENUM) && status.equals(POWER_ON_ENUM)){
							currStatus = currStatus&&true;
							resultsMap.put(idx, status);
						} else {
							currStatus = currStatus&&false;
						}
					}
				}
				//check to see if we are done
				count++;
				if(((count * sleep) > 300000) || (currStatus)){
					done = true;
				}
			}
		} finally {
			try{
				// Only the connection is closed, and a failure while closing is logged rather than
				// thrown.
				conn.closeConnection();
			} catch (Exception ex){
				Trace.logError(TRACE_CONTEXT,"sendPowerCmds close connection",ex);
			}
		}
		return resultsMap;
	}

}
