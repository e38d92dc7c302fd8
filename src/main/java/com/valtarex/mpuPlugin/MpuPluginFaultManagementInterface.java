package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.nmms.interfaces.SessionFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.StatusFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionStatus;
import com.valtarex.mpuPlugin.nmms.model.Session;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitSessionStatus;
import com.valtarex.mpuPlugin.nmms.model.UnitStatus;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Maps unit, trap and session data from the unit's NMM features into the attribute maps exchanged
 * with the DSView side. Relationship ids all start with "avctRoot".
 */
public class MpuPluginFaultManagementInterface implements
		FaultManagementInterface, DSViewConstantsInterface
{

	public static final String TRACE_CONTEXT = "mpuPluginFaultManagementInterface";

	private MpuPlugAddOn m_pluginIFace;
	private static int m_StatusCounter = 0;

	public MpuPluginFaultManagementInterface(MpuPlugAddOn pluginIFace)
	{
		m_pluginIFace = pluginIFace;
	}

	/*
	 * The getStatusInformation method receives the attribute map of a certain
	 * entity as input parameter, and is expected to return the status of this
	 * entity.
	 */
	public Map getStatusInformation(Map entityMap) throws DSViewException
	{
		ResourceHandler rh = ResourceHandler.getInstance();
		// Put the entity's status in a map.
		Map mapStatusData = new HashMap();

		// The classification of the entity.
		String szClassification = (String) entityMap.get("AvctClassification");
		Integer szSpecificId = (Integer) entityMap.get("AvctSpecificId");

		// The entity map must carry "AvctClassification", or this throws NullPointerException.
		// Classifications other than unit and trap with a specific id return an empty map.
		if (szClassification.equals("avctUnit"))
		{
			UnitStatus uStatus = null;
			Map ripInfo = null;
			Map spcInfo = new HashMap();
			Map serverInfo = null;
			try
			{
				Unit unit = new Unit(entityMap);
				Trace
						.logInfo(
								TRACE_CONTEXT,
								"getStatusInformation() entered for unit, ip address: "
										+ unit.getIpAddress());

				// ripInfo rows are searched with contains() by the lookups below, so these columns
				// all sit in one list per row.
				ArrayList vars = new ArrayList();
				vars.add("RipInputPort[]");
				vars.add("RipId[]");
				vars.add("RipSwitchChan[]");
				vars.add("RipConnLvl[]");
				vars.add("RipInterfaceType[]");
				ripInfo = PluginAsmpHelper.getMibTableData(entityMap, vars);

				StatusFeatureInterface sfi = (StatusFeatureInterface) unit
						.getNmm().getFeatureInterface("Status");
				uStatus = sfi.getStatusInformation(unit, ripInfo);

				// Server and SPC data are read on a best-effort basis. A failure is only logged,
				// so serverInfo can be null and spcInfo can be partial while status is still
				// returned.
				try
				{
					// Get the ServerRipId's and paths from the ServerTable
					vars = new ArrayList();
					vars.add("ServerRipId[]");
					vars.add("ServerPath[]");
					serverInfo = PluginAsmpHelper.getMibTableData(entityMap,
							vars);
				}
				catch (Exception exc)
				{
					Trace
							.logError(TRACE_CONTEXT,
									"getStatusInformation - servers", exc);
				}

				try
				{
					// Get the SPC and RPC tables

					Boolean rpcProcessed = false;
					ArrayList spcVars = new ArrayList();
					spcVars.add("portIndex[]");
					spcVars.add("spcVendor[]");
					Map spcValues = PluginAsmpHelper.getMibTableData(entityMap,
							spcVars);

					ArrayList rpcVars = new ArrayList();
					rpcVars.add("rpcDeviceIndex[]");
					Map rpcValues = PluginAsmpHelper.getMibTableData(entityMap,
							rpcVars);

					// Iterate the SPC table and process the PDUs.
					Iterator spcItr = spcValues.values().iterator();

					while (spcItr.hasNext())
					{
						ArrayList pduElement = (ArrayList) spcItr.next();
						// Row element 0 is the port index and element 1 the vendor, following the
						// order of spcVars.
						String pduNumber = pduElement.get(0).toString();
						String pduVendor = pduElement.get(1).toString();

						// If the PDU vendor is Emerson or Vertiv then
						// the entries are taken from the RPC table instead.
						if (pduVendor.equals(rh.getResource("data.symbols.spcVendor.emerson")) ||
						    pduVendor.equals(rh.getResource("data.symbols.spcVendor.vertiv")))
						{
							// The RPC table only needs to be processed once.

							if (!rpcProcessed)
							{
							    // Create an entry for every RPC device index.

							    Iterator rpcItr = rpcValues.keySet().iterator();

							    while (rpcItr.hasNext())
							    {
								// Each RPC device index becomes an spcInfo key whose entry carries
								// the second vendor symbol in position 1.
								pduNumber = rpcItr.next().toString();
								pduElement.clear();
								pduElement.add(pduNumber);
								pduElement.add(rh.getResource("data.symbols.spcVendor.vertiv"));
								spcInfo.put(pduNumber, pduElement);
							    }

							    rpcProcessed = true;
							}
						}
						else
						{
						    	// There isn't any tricky parsing required
							// for all the other PDUs, include their entry
							// in the spcInfo list.

						    	spcInfo.put(pduNumber, pduElement);
						}
					}
				}
				catch (Exception exc)
				{
					Trace.logError(TRACE_CONTEXT,
							"getStatusInformation - spc", exc);
				}

				Trace.logInfo(TRACE_CONTEXT,
						"getStatusInformation() returned for unit, ip address: "
								+ unit.getIpAddress());
			}
			catch (NmmOperationException noe)
			{
				Trace.logError(TRACE_CONTEXT,
						"getStatusInformation - sfi", noe);
				throw new DSViewException(noe.getMessage(), noe);
			}
			catch (Exception e)
			{
                Trace.logError(TRACE_CONTEXT,
                		"getStatusInformation - getMibData", e);
                throw new DSViewException(e.getMessage(), e);
            }
							
			// The root entity is reported as responding and on whenever the unit's RIP and status
			// data were read.
			mapStatusData.put("avctRoot", getStatusMap(
					"avctResponding", null, "avctOn"));

			Map addStatusData = getConnectionMap(uStatus, ripInfo, spcInfo,
					serverInfo);
			mapStatusData.putAll(addStatusData);

		}
		else if (szClassification.equals("avctTrap") && szSpecificId != null)
		{
			String ipAddress = (String) entityMap.get("AvctAddress");
	        // A missing address is filled from the agent address and written back into the
	        // caller's map.
	        if (ipAddress == null)
	        {
	            ipAddress = (String) entityMap.get("AvctAgentAddress");
	            entityMap.put("AvctAddress", ipAddress);
	        }
			Trace
					.logInfo(TRACE_CONTEXT,
							"getStatusInformation() entered for trap, ip address: "
									+ ipAddress);
			
			UnitStatus uStatus = null;
			Map ripInfo = null;
			Map spcInfo = null;
			Map serverInfo = null;
			try
			{
				// For traps, the unit's attributes come from the nested "AvctUnit" map, not from
				// the trap entity itself.
				Map unitMap = (Map) entityMap.get("AvctUnit");
				Unit unit = new Unit(unitMap);
				ArrayList vars = new ArrayList();
				vars.add("RipInputPort[]");
				vars.add("RipId[]");
				vars.add("RipSwitchChan[]");
				vars.add("RipConnLvl[]");
				vars.add("RipInterfaceType[]");
				ripInfo = PluginAsmpHelper.getMibTableData(unitMap, vars);
				
				StatusFeatureInterface sfi = (StatusFeatureInterface) unit
						.getNmm().getFeatureInterface("Status");
				uStatus = sfi.getStatusInformation(unit, ripInfo);
							
				try
				{
		            // Get the ServerRipId's and paths from the ServerTable
				    vars = new ArrayList();
				    vars.add("ServerRipId[]");
				    vars.add("ServerPath[]");
				    serverInfo = PluginAsmpHelper.getMibTableData(unitMap, vars);
				}
				catch (Exception exc)
				{
				    Trace.logError(TRACE_CONTEXT,
				            "getStatusInformation - servers", exc);
				}

				try
				{
				    // Get the SPC table
				    
                    vars = new ArrayList();
                    vars.add("portIndex[]");
                    vars.add("spcVendor[]");
                    // Unlike the unit branch, the SPC table is used as read, with no RPC
                    // expansion. If the read fails, spcInfo stays null, and the SPC lookups fall
                    // back to "avctSpc".
                    spcInfo = PluginAsmpHelper.getMibTableData(unitMap, vars);
				}
				catch (Exception exc)
				{
					Trace.logError(TRACE_CONTEXT,
							"getStatusInformation - spc", exc);
				}
			}
			catch (NmmOperationException noe)
			{
				Trace.logError(TRACE_CONTEXT,
						"getStatusInformation - sfi", noe);
				throw new DSViewException(noe.getMessage(), noe);
			}
			catch (Exception e)
			{
                Trace.logError(TRACE_CONTEXT,
                		"getStatusInformation - getMibData", e);
                throw new DSViewException(e.getMessage(), e);                
            }
			
			mapStatusData.put("avctRoot", getStatusMap(
					"avctResponding", null, "avctOn"));

			Map addStatusData = getConnectionMap(uStatus, ripInfo, spcInfo,
					serverInfo);
			mapStatusData.putAll(addStatusData);

			Trace
					.logInfo(TRACE_CONTEXT,
							"getStatusInformation() returning for trap, ip address: "
									+ ipAddress);
		}

		return mapStatusData;
	}

	/*
	 * Returns the Connection Status information. For each connection: ID
	 * constructed from connection type and identifier Operational Status:
	 * responding Session Status: by session type
	 */
	protected Map getConnectionMap(UnitStatus uStatus, Map ripInfo, Map spcInfo, Map serverInfo)
	{
		// Entries are keyed by relationship id, so two connections producing the same id keep only
		// the last one.
		Map connMap = new HashMap();
		List conns = uStatus.getConnectionStatusList();
		Iterator connIter = conns.listIterator();

		while (connIter.hasNext())
		{
			ConnectionStatus cs = (ConnectionStatus) connIter.next();
			// No cascade: the connection is directly on a port of this unit
			if (cs.getCascade() == 0)
			{
				// RIP exists and is Level Two.
				if (cs.getRip() != null && isLevelTwoRip(ripInfo, cs.getRip()))
				{
					addLevel2Server(cs, connMap, ripInfo, serverInfo);
				}
				// RIP exists and is Level One.
				else if (cs.getRip() != null)
				{
					addServer(cs, connMap, ripInfo);
				}
				// No RIP but the port number is greater than 100. Hence it is connected to SPC.
                else
                {
                    // A direct connection with no RIP and a port of 100 or less produces no entry.
                    if (cs.getPort() > 100)
                    {
                        addSpc(cs, connMap, spcInfo);
                    }
                }
            }
			else
			{
			    // Cascaded connection. Port number greater than 100 means connected to PMD, that is PDU.
				if (cs.getPort() > 100)
				{
					addSpcTarget(cs, connMap, spcInfo);
				}
				// Otherwise it is a cascaded KVM target.
				else
				{
				    addCascadeTarget(cs, connMap);
				}
			}
		}

		return connMap;
	}

	/*
	 * addServer() processes level one server connection.
	 */
	private void addServer(ConnectionStatus cs, Map connMap, Map ripInfo)
	{
		String szConnectionAendPort = cs.getPort() + "";
		String szConnectionType = getConnectionType(ripInfo, cs.getRip());
		String szConnectionIdentifier = cs.getRip();

		// Get the ConnectionElementId
		String szConnectionElementId = getConnectionElementId(
				szConnectionAendPort, szConnectionType, szConnectionIdentifier);

		String szElementRelationshipId = getSingleConnectionElementRelationshipId(szConnectionElementId);
		// Get the Session Status.
		Map sessionStatusMap = getSessionStatusMap(cs);
		// Get the connection power status
		String szPowerStatus = getConnectionPowerStatus(cs);

		// Put the data into the connection status map.
		Map connectionStatusMap = getStatusMap("avctResponding",
				sessionStatusMap, szPowerStatus);

		connMap.put(szElementRelationshipId, connectionStatusMap);
	}

	 /*
     * addLevel2Cascade() processes level two cascade connections.
     */
    private void addLevel2Cascade(ConnectionStatus cs, Map connMap)
    {
        String szConnectionAendPort = cs.getPort() + "";
        String szConnectionType = "avctKvm";
        String szConnectionIdentifier = " ";

        // Get the ConnectionElementId
        String szConnectionElementId = getConnectionElementId(
                szConnectionAendPort, szConnectionType, szConnectionIdentifier);

        String szElementRelationshipId = getSingleConnectionElementRelationshipId(szConnectionElementId);
        // Get the Session Status.
        Map sessionStatusMap = getSessionStatusMap(cs);
        // Get the connection power status
        String szPowerStatus = getConnectionPowerStatus(cs);

        // Put the data into the connection status map.
        Map connectionStatusMap = getStatusMap("avctResponding",
                sessionStatusMap, szPowerStatus);

        connMap.put(szElementRelationshipId, connectionStatusMap);        
    }

    /*
     * addCascadeTarget() processes cascaded KVM target connections.
     */
	private void addCascadeTarget(ConnectionStatus cs, Map connMap)
	{
        // MPU in this cascade.
        String szConnectionAendPort1 = cs.getPort() + "";
        String szConnectionType1 = "avctKvm";
        String szConnectionIdentifier1 = cs.getRip();

        // Get the ConnectionElementId
        String szConnectionElementId1 = getConnectionElementId(
                szConnectionAendPort1, szConnectionType1, szConnectionIdentifier1);
        
        // Device in the lower cascade.
        String szConnectionAendPort2 = cs.getCascade() + "";
		String szConnectionType2 = "avctKvm";
		String szConnectionIdentifier2 = cs.getCascade() + "";

		// Get the ConnectionElementId
		String szConnectionElementId2 = getConnectionElementId(
				szConnectionAendPort2, szConnectionType2, szConnectionIdentifier2);
	
	    // Get the RelationshipId
		String szElementRelationshipId = getDoubleConnectionElementRelationshipId(
				szConnectionElementId1, szConnectionElementId2);

		// Get the Session Status.
		Map sessionStatusMap = getSessionStatusMap(cs);
		
		// Get the connection power status
		String szPowerStatus = getConnectionPowerStatus(cs);

		// Put the data into the connection status map.
		Map connectionStatusMap = getStatusMap("avctResponding",
				sessionStatusMap, szPowerStatus);

		connMap.put(szElementRelationshipId, connectionStatusMap);
	}
	
    /*
     * addLevel2Server() processes level two server connection.
     */
	private void addLevel2Server(ConnectionStatus cs, Map connMap,
			Map ripInfo, Map serverInfo)
	{
        // MPU in this cascade.
        String szConnectionAendPort1 = cs.getPort() + "";
        String szConnectionType1 = "avctKvm";
        // The identifier is a single space, so port 5 gives the element id "5,avctKvm, ".
        String szConnectionIdentifier1 = " ";

        // Get the ConnectionElementId
        String szConnectionElementId1 = getConnectionElementId(
                szConnectionAendPort1, szConnectionType1, szConnectionIdentifier1);
        
        // Server is in the lower cascade.
        String szConnectionAendPort2 = getCascadeSwitchPortNumber(serverInfo,
                cs.getRip()) + "";
		String szConnectionType2 = getConnectionType(ripInfo, cs.getRip());
		String szConnectionIdentifier2 = cs.getRip();

		// Get the ConnectionElementId
		String szConnectionElementId2 = getConnectionElementId(
				szConnectionAendPort2, szConnectionType2, szConnectionIdentifier2);
	
	    // Get the RelationshipId
		String szElementRelationshipId = getDoubleConnectionElementRelationshipId(
				szConnectionElementId1, szConnectionElementId2);

		// Get the Session Status.
		Map sessionStatusMap = getSessionStatusMap(cs);
		
		// Get the connection power status
		String szPowerStatus = getConnectionPowerStatus(cs);

		// Put the data into the connection status map.
		Map connectionStatusMap = getStatusMap("avctResponding",
				sessionStatusMap, szPowerStatus);

		connMap.put(szElementRelationshipId, connectionStatusMap);
	}
	
	 /*
     * addSpc() processes level one SPC connection.
     */
	private void addSpc(ConnectionStatus cs, Map connMap, Map spcInfo)
	{
	    // Ports below 200 keep only their ones and tens, so port 105 gives portIndex 5 and
	    // identifier "3.5". Port 205 keeps 205 as the index, but the A-end port is still 5.
	    int portIndex = (cs.getPort() < 200) ? cs.getPort() % 100 : cs.getPort();
		String szConnectionAendPort = (cs.getPort() % 100) + "";
		String szConnectionType = getSpcConnectionType(spcInfo, portIndex);
		String szConnectionIdentifier = "3." + portIndex;

		// Get the ConnectionElementId
		String szConnectionElementId = getConnectionElementId(
				szConnectionAendPort, szConnectionType, szConnectionIdentifier);

		String szElementRelationshipId = getSingleConnectionElementRelationshipId(szConnectionElementId);
		// Get the connection power status
		String szPowerStatus = getConnectionPowerStatus(cs);

		// Put the data into the connection status map.
		Map connectionStatusMap = getStatusMap("avctResponding",
				null, szPowerStatus);

		connMap.put(szElementRelationshipId, connectionStatusMap);
	}

	 /*
     * addSpcTarget() processes cascaded SPC/PDU connections.
     */
    private void addSpcTarget(ConnectionStatus cs, Map connMap, Map spcInfo)
    {

        // The aggregate status port is split into the physical switch
        // port (ones and tens) and the location in the chain (hundreds).
        // The SPC table index is tried first, otherwise the RPC index
        // (physical port times 10 plus the chain location) is used.

        Integer aggregateStatusPort = cs.getPort();
        // The port packs two fields, e.g. port 203 gives physical port 3 and chain location 2, so
        // spcPortNum is 203 and rpcPortNum is 32. Port 107 gives physical port 7 and location 1,
        // so spcPortNum is 7 and rpcPortNum is 71.
        Integer physicalPort = aggregateStatusPort % 100;
        Integer locationInChain = aggregateStatusPort / 100;
        Integer spcPortNum =
                (locationInChain > 1) ? aggregateStatusPort : physicalPort;
        Integer rpcPortNum = (physicalPort * 10) + locationInChain;
        // The SPC key is used only when spcInfo holds it as a string key. Otherwise the RPC-style
        // index is used, and for a null spcInfo that is always the case.
        Integer portIndex =
                (spcInfo != null && spcInfo.containsKey(spcPortNum.toString()))
                        ? spcPortNum : rpcPortNum;
        String szConnectionAendPort1 = physicalPort + "";
        String szConnectionType1 = getSpcConnectionType(spcInfo, portIndex);
        String szConnectionIdentifier1 = "3." + portIndex;
        // Get the ConnectionElementId
        String szConnectionElementId1 = getConnectionElementId(
                szConnectionAendPort1, szConnectionType1, szConnectionIdentifier1);
        // PMD in the lower cascade.
        String szConnectionAendPort2 = cs.getCascade() + "";
        String szConnectionType2 = "avctPower";
        String szConnectionIdentifier2 = cs.getCascade() + "";
        // Get the ConnectionElementId
        String szConnectionElementId2 = getConnectionElementId(
                szConnectionAendPort2, szConnectionType2,
                szConnectionIdentifier2);
        // Get the RelationshipId
        String szElementRelationshipId = getDoubleConnectionElementRelationshipId(
                szConnectionElementId1, szConnectionElementId2);
        // Get the connection power status
        String szPowerStatus = getConnectionPowerStatus(cs);
        // Put the data into the connection status map.
        Map connectionStatusMap = getStatusMap("avctResponding",
                null, szPowerStatus);
        connMap.put(szElementRelationshipId, connectionStatusMap);
    }
    
    /**
     * Entries are looked up by the port index as a string. Only a list of two or more elements,
     * whose element 1 case-insensitively equals one of the two listed vendor strings, yields
     * "avctPmd".
     */
    protected String getSpcConnectionType(Map spcInfo, int portIndex)
    {
        // Default to AvctSpc in case of lack of data.        
        if (spcInfo == null) return "avctSpc";
        // Check for vendor.
        Object o = spcInfo.get(portIndex + "");
        if ((o != null) && (o instanceof ArrayList)) {
            ArrayList al = (ArrayList) o;            
            if ((al.size() >= 2) && (al.get(1) instanceof String) && 
               (((String) al.get(1)).equalsIgnoreCase("serverTech") 
                || ((String) al.get(1)).equalsIgnoreCase("bayTech"))) {
                return "avctPmd";
            } else {
                return "avctSpc";
            }
        }
        // Default to AvctSpc.
        return "avctSpc";

    }
    
	/**
	 * Keeps one entry per session type, so a later session of the same type overwrites the status
	 * of an earlier one. Session types other than 1, 2 and 3 are ignored.
	 */
	private Map getSessionStatusMap(ConnectionStatus cs)
	{
		HashMap sessionStatus = new HashMap();

		Iterator iter = cs.getSessions().iterator();

		while (iter.hasNext())
		{
			ConnectionStatus.SessionInfo si = (ConnectionStatus.SessionInfo) iter
					.next();

			// Session types: 1 serial, 2 KVM, 3 virtual media.
			// Session status: 2 active, 4 blocked, anything else idle.
			switch (si.getType())
			{
			case 1:
			{
				if (si.getStatus() == 2)
				{
					sessionStatus.put("avctSerial", "avctActive");
				}
				else if (si.getStatus() == 4)
				{
					sessionStatus.put("avctSerial", "avctBlocked");
				}
				else
				{
					sessionStatus.put("avctSerial", "avctIdle");
				}
				break;
			}
			case 2:
			{
				if (si.getStatus() == 2)
				{
					sessionStatus.put("avctKvm", "avctActive");
				}
				else if (si.getStatus() == 4)
				{
					sessionStatus.put("avctKvm", "avctBlocked");
				}
				else
				{
					sessionStatus.put("avctKvm", "avctIdle");
				}
				break;
			}
			case 3:
			{
				if (si.getStatus() == 2)
				{
					sessionStatus.put("avctVm", "avctActive");
				}
				else if (si.getStatus() == 4)
				{
					sessionStatus.put("avctVm", "avctBlocked");
				}
				else
				{
					sessionStatus.put("avctVm", "avctIdle");
				}
				break;
			}
			}
		}
		
		// Guarantees the map is never empty. A connection with no sessions, or only unknown types,
		// reports an idle KVM session.
		if (sessionStatus.isEmpty()) {
			sessionStatus.put("avctKvm", "avctIdle");
		};

		return sessionStatus;
	}

	private Map getStatusMap(String szOperationalStatus,
			Map mapSessionStatusByType, String szPowerStatus)
	{
		// put the data into the status map.
		Map map = new HashMap();

		map.put("AvctOperationalStatus", szOperationalStatus);
		map.put("avctSessionStatus", mapSessionStatusByType);
		map.put("AvctPowerStatus", szPowerStatus);

		return map;
	}

	/*
	 * The getSessionInformation method receives a controller entity attribute
	 * value map and a target entity attribute value map as input parameters,
	 * and is expected to return information on all sessions of the target
	 * entity: port#, type of session (VM or KVM), mode, user, IP address,
	 * preemption level, owner and start time.
	 */
	public Map getSessionInformation(Map controllerMap, Map entityMap)
			throws DSViewException
	{
		Map sessionData = new HashMap();

		// It is a list of sessions, or empty if there are no sessions.
		List listSessions = new ArrayList();

		// The controllerMap represents the controller.
		String szClassification = (String) controllerMap.get("AvctClassification");

		if (szClassification.equals("avctUnit"))
		{
			UnitSessionStatus uss = null;
			try
			{
				Unit unit = new Unit(controllerMap);
				// "AvctOid" must be a Long. A null value throws NullPointerException, and any
				// other type throws ClassCastException.
				Unit target = new Unit(unit.getNmm(),
						((Long) entityMap.get("AvctOid")).longValue());

				SessionFeatureInterface sfi = (SessionFeatureInterface) unit
						.getNmm().getFeatureInterface("Session");
				uss = sfi.getSessionInformation(unit, target);
			}
			catch (NmmOperationException noe)
			{
				Trace.logError(TRACE_CONTEXT,
						"disconnectSession - sfi", noe);
				throw new DSViewException(noe.getMessage(), noe);
			}
			// uss is set here, because every exception from the try block is rethrown.
			ListIterator<Session> sessionIter = uss.getSessions()
					.listIterator();

			while (sessionIter.hasNext())
			{
				Session session = sessionIter.next();
				listSessions.add(getSessionAttributesMap(session));
			}

			// Only unit controllers get an "AvctList" entry. Other classifications return an empty
			// map.
			sessionData.put("AvctList", listSessions);
		}
		return sessionData;
	}

	public Map getSessionAttributesMap(Session session)
	{

		// A null switch channel counts as 0, which selects the single-level entity id.
		int channel = 0;
		Integer ssc = session.getSwitchChannel();
		if (ssc != null)
		{
			channel = ssc.intValue();
		}

		String entity = "";
		if (channel != 0)
		{
			// With port 4, RIP "R" and channel 7 this gives "avctRoot|4,avctKvm,R|7,avctKvm,7".
			// With channel 0 it gives "avctRoot|4,avctKvm,R", the same shape the connection
			// relationship ids use.
			entity = "avctRoot" + "|" + session.getPort().toString() + ","
					+ "avctKvm" + "," + session.getRip() + "|" + channel + ","
					+ "avctKvm" + "," + channel;
		}
		else
		{
			entity = "avctRoot" + "|" + session.getPort().toString() + ","
					+ "avctKvm" + "," + session.getRip();
		}

		// entity map data
		Map mapSessionInfo = new HashMap();
		mapSessionInfo.put("AvctId", session.getSessionIndex() + "");
		mapSessionInfo.put("AvctPort", session.getPort());
		mapSessionInfo.put("AvctSwitchPort", new Integer(channel));
		mapSessionInfo.put("AvctUser", session.getUserName());
		mapSessionInfo.put("AvctIpAddress", session.getClientAddress());
		mapSessionInfo.put("AvctPreemptionLevel",
				session.getPreemptionLevelObject());
		mapSessionInfo.put("AvctOwner", session.getOwner());
		long t = new Date().getTime();
		t -= session.getStartDate().getTime() * 1000;
		// Stores the start date as epoch milliseconds from Date.getTime().
		mapSessionInfo.put("AvctStartTime",
				new Long(session.getStartDate().getTime()));

		if (session.getOwner() != null)
		{
			mapSessionInfo.put("AvctOwner", session.getOwner());
		}

		String sessionMode = session.getMode();
		if (session.getSessionType().equals("virtualMedia"))
		{
			mapSessionInfo.put("AvctType", "avctVm");
			mapSessionInfo.put("AvctMode", "avctVirtualMedia");

		}
		else
		{
			// The first keyword found wins, so a mode string holding more than one keyword is
			// classified by the earliest check in this chain. A mode with none of them becomes
			// "avctNormal".
			if (sessionMode.indexOf("exclusive") >= 0)
			{
				mapSessionInfo.put("AvctType", "avctKvm");
				mapSessionInfo.put("AvctMode", "avctExclusive");
			}

			else if (sessionMode.indexOf("active") >= 0)
			{
				mapSessionInfo.put("AvctType", "avctKvm");
				mapSessionInfo.put("AvctMode", "avctShare");
			}
			else if (sessionMode.indexOf("passive") >= 0)
			{
				mapSessionInfo.put("AvctType", "avctKvm");
				mapSessionInfo.put("AvctMode", "avctPassive");
			}
			else if (sessionMode.indexOf("scanning") >= 0)
			{
				mapSessionInfo.put("AvctType", "avctKvm");
				mapSessionInfo.put("AvctMode", "avctScan");
			}
			else if (sessionMode.indexOf("stealth") >= 0)
			{
				mapSessionInfo.put("AvctType", "avctKvm");
				mapSessionInfo.put("AvctMode", "avctStealth");
			}
			else
			{
				mapSessionInfo.put("AvctType", "avctKvm");
				mapSessionInfo.put("AvctMode", "avctNormal");				
			}
		}
		Map sessionMap = new HashMap();
		sessionMap.put("avctId", entity);
		sessionMap.put("AvctAttributes", mapSessionInfo);
		return sessionMap;
	}

	/*
	 * The disconnectSession method is used to terminate an active session
	 * on the unit.
	 * 
	 * @param controllerMap. This map stores the unit attributes.
	 * 
	 * @param targetMap. This map stores the attributes of the target entity;
	 * it is not passed on.
	 * 
	 * @param sessionMap. This map stores the attributes of a session.
	 */
	public void disconnectSession(Map controllerMap, Map targetMap,
			Map sessionMap) throws DSViewException
	{
		try
		{
			Unit unit = new Unit(controllerMap);

			SessionFeatureInterface sfi = (SessionFeatureInterface) unit
					.getNmm().getFeatureInterface("Session");
			sfi.disconnectSession(unit, null, sessionMap);			
		}
		catch (NmmOperationException noe)
		{
			Trace.logError(TRACE_CONTEXT,
					"disconnectSession - sfi", noe);
			throw new DSViewException(noe.getMessage(), noe);
		}
	}

	public Map getStatusInformation(Map entityMap,
			List connList) throws DSViewException
	{
		// This overload always fails with code 1005. Callers must use the single-argument form.
		throw new DSViewException(1005);
	}
	
    private String getConnectionPowerStatus(final ConnectionStatus cs)
    {        
        String szPowerStatus = "avctUnknown";
        Integer dPowerStatus = cs.getPowerStatus();

        // Power status: 2 on, 3 off, 4 locked on, 5 locked off.
        switch (dPowerStatus) {
            case 2:
                szPowerStatus = "avctOn";
            break;
            case 3:
                szPowerStatus = "avctOff";
            break;
            case 4:
                szPowerStatus = "avctLockedOn";
            break;
            case 5:
                szPowerStatus = "avctLockedOff";
            break;
        }

        return szPowerStatus;
    }
    
	private String getConnectionElementId(String szConnectionAendPort, String szConnectionType, 
			String szConnectionIdentifier)
	{
		// The parts are joined with commas and relationship ids with "|", so neither character may
		// occur inside a part without making ids ambiguous.
		return szConnectionAendPort + "," + szConnectionType + "," + 
			szConnectionIdentifier;
	}
	
	private String getSingleConnectionElementRelationshipId(String szConnectionElementId)
	{
		return "avctRoot" + "|" + szConnectionElementId;
	}

	private String getDoubleConnectionElementRelationshipId(String szConnectionElementId1, String szConnectionElementId2)
	{
		return "avctRoot" + "|" + szConnectionElementId1 +
			"|" + szConnectionElementId2;
	}
	
	/**
	 * The first RIP row containing the id decides the type. The row is "avctSerial" if it also
	 * holds either serial interface symbol, and "avctKvm" otherwise or when no row matches.
	 */
	private String getConnectionType(Map ripInfo, String szRipId)
	{
		ResourceHandler rh = ResourceHandler.getInstance();
		Iterator iter = ripInfo.values().iterator();
		while (iter.hasNext())
		{
			ArrayList al = (ArrayList) iter.next();
			if (al.contains(szRipId))
			{
				if (al.contains(rh.
						getResource("data.symbols.RipInterfaceType.mpsrl"))
						|| al.contains(rh.
						getResource("data.symbols.RipInterfaceType.serial")))
				{
					return "avctSerial";
				}
				else
				{
					return "avctKvm";
				}
			}
		}
		
		return "avctKvm";
	}
	
	/**
	 * Only the first row containing the RIP id is consulted. An id found in no row is treated as
	 * level one.
	 */
	private boolean isLevelTwoRip(Map ripInfo, String szRipId)
	{
		ResourceHandler rh = ResourceHandler.getInstance();
		Iterator iter = ripInfo.values().iterator();
		while (iter.hasNext())
		{
			ArrayList al = (ArrayList) iter.next();
			if (al.contains(szRipId))
			{
				return (al.contains(rh.getResource("data.symbols.RipConnLvl.levelTwo"))); 
			}
		}

		return false;
	}
	
	/**
	 * Returns 0 when the server table was not read or no server row contains the RIP id. The row's
	 * element at index 1 must be the path string.
	 */
	private int getCascadeSwitchPortNumber(Map serverInfo, String szRipId)
	{
		// Server path format is: PORT - C SWITCHPORT - USERPORT
		final int SERVER_PATH_INDEX = 1;
		
		if (serverInfo == null)
		{
			return 0;
		}

		Iterator iter = serverInfo.values().iterator();
		while (iter.hasNext())
		{
			ArrayList al = (ArrayList) iter.next();
			if (al.contains(szRipId))
			{
				String serverPath = (String) al.get(SERVER_PATH_INDEX); 
				// Only the segment after the first " - " is parsed. A path without that separator
				// throws ArrayIndexOutOfBoundsException, and a non-numeric segment throws
				// NumberFormatException.
				String [] segments = serverPath.split(" - ");
				
				return Integer.parseInt(segments[1]);
			}
		}

		return 0;
	}

    /**
     * Trap configuration is not available through this interface, and both methods always throw.
     */
    public List getConfigurableTraps(Map map) throws DSViewException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    public void configureTraps(Map map, List list) throws DSViewException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

}
