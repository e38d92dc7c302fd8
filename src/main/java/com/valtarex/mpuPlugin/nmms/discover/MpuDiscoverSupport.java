/*
 * Discovers an appliance over SNMP and turns its answers into a DiscoveredUnit, and finds
 * appliances across an IPv6 range with AIDP multicast. discover reads the appliance's system and
 * MIB properties and rejects any sysObjectId that the Nmm does not list for snmp. It then gathers
 * the server, RIP, optional SPC and cascade switch tables and passes them to createDiscoveredUnit,
 * which builds the connections and then adjusts the categories of blade enclosure units.
 * discoverByRange asks a multicast group for the devices in a prefix and calls the map-based
 * discover once for each device whose AIDP model is listed by the Nmm. isManagable and
 * computeNetPrefixLen depend only on their arguments.
 */
package com.valtarex.mpuPlugin.nmms.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.AppConfig;
import com.valtarex.mpuPlugin.utils.Utils;
import com.valtarex.protocols.aidp.Aidp;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.protocols.aidp.AidpSession;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Overrides discover and discoverByRange; m_nmm, m_szApplianceNamePattern, m_nApplianceMacIndex
 * and the table readers used here are inherited.
 */
public class MpuDiscoverSupport extends AbstractDiscoverSupport{

	// wrapper method for the central routine
	@Override
	protected DiscoveredUnit discover(ApplianceSnmpSession session,
			Map info) throws NmmOperationException 
	{
        // get the appliance properties and make sure that we support this sysObjectId 
		Trace.logInfo("MpuDiscoverSupport:discover", "Getting basic appliance info");
		// A failed batched SNMP read throws NmmCommunicationException before any support check;
		// the returned properties carry the id under the key sysObjectId.
		Properties applianceProperties = getApplianceProperties(session);

        String szSysObjectId = applianceProperties.getProperty("sysObjectId");
		// A null set of supported snmp ids is treated like an unlisted id, so both cases end in
		// the error 101 branch.
		Set setSupportedSyObjectIds = m_nmm.getIds("snmp"); 
		if( setSupportedSyObjectIds != null && setSupportedSyObjectIds.contains(szSysObjectId))
		{
			Trace.logInfo("MpuDiscoverSupport:discover", "Getting server info");
			List serverInfoList = getServerInfo(session);

			Trace.logInfo("MpuDiscoverSupport:discover", "Getting RIP info");
			HashMap hmRipInfo = getRipInfo(session);

			// combineServerInfoAndRipInfo returns the servers whose RIP id it could not match in
			// hmRipInfo; those servers are dropped below so no connection is built for them.
			List noRipList = combineServerInfoAndRipInfo(serverInfoList, hmRipInfo);
			
			// servers whose RIP is missing from the RIP table are removed from the list
			for( Iterator iterNoRip = noRipList.iterator(); iterNoRip.hasNext(); )
			{
				ServerInfo serverInfo = (ServerInfo)iterNoRip.next();
				Trace.logInfo("MpuDiscoverSupport:discover", "Removing server name=" + serverInfo.getName() + 
															 " on appliance port=" + serverInfo.getPortNumber() + 
															 " from list of servers found because a RIP with RIP ID=" + serverInfo.getRipId() + 
															 " does not exist in the RIP table");
				// List.remove(Object) takes out the first element equal to serverInfo.
				serverInfoList.remove(serverInfo);
			}
			
			List spcInfoList = null;
	    
			// SPC support is off when the config key is absent; spcInfoList then stays null, and
			// createDiscoveredUnit reads that as a reason to skip power connections.
			if (AppConfig.getBoolean("SUPPORTING_SPC", false))
			{
				Trace.logInfo("MpuDiscoverSupport:discover", "Getting SPC and PMD info"); 
				spcInfoList = getSpcAndPmdInfo(session,applianceProperties);
			} else {
				Trace.logInfo("MpuDiscoverSupport:discover", "SPCs not supported so skipping getSpcAndPmdInfo call"); 	
			}
	 		
			List csInfoList = null;
			Trace.logInfo("MpuDiscoverSupport:discover", "Getting cascade switch info"); 	
			// The cascade switch table is read whatever the SPC setting is.
			csInfoList = getCsInfo(session);
	 				
			Trace.logInfo("MpuDiscoverSupport:discover", "Creating connections and target devices for discovered appliance");
			DiscoveredUnit duAppliance = createDiscoveredUnit(applianceProperties, spcInfoList, serverInfoList, csInfoList);
						
			return duAppliance;
		} 
		else 
		{
			Trace.logError("MpuDiscoverSupport:discover", "The sysObjectId=" + szSysObjectId + " returned by address=" + session.getAddress() + " is not supported by the Nmm"); 	
			// Error code 101 with a null message marks an unsupported device, and no unit is
			// returned.
			throw new NmmOperationException(null, 101);
		}
	}

	protected Properties getApplianceProperties(ApplianceSnmpSession session) throws NmmCommunicationException
	{

		// all the basic mibs are in the same mib so get them all at once
		try
		{
			// All thirteen object names go in one request, so an SnmpOperationException from it
			// fails the whole read and surfaces as NmmCommunicationException.
			HashSet hs = new HashSet();
			hs.add("sysDescr"); 
			hs.add("sysObjectID");
			hs.add("sysContact");
			hs.add("sysName");
			hs.add("sysLocation"); 
			hs.add("mpInputPortTotal");
			hs.add("mpPartNumber");
			hs.add("mpSerialNumber");
            hs.add("mpMibMajorVersion");
            hs.add("mpMibMinorVersion");
            hs.add("mpEIDNumber");

            hs.add("mpSecurityMode");
            hs.add("mpSecurityCredentials");

			Trace.logInfo("MpuDiscoverSupport:getApplianceProperties", "Sending SNMP request to get appliance properties");
			MibMap mibMap = session.get(hs);
			Trace.logInfo("MpuDiscoverSupport:getApplianceProperties", "Getting values from response");

			// extract important info such as name and type
			String szSysDescr = (String)mibMap.get("sysDescr"); 
			String szSysObjectId = (String)mibMap.get("sysObjectID"); 
			String szSysContact = (String)mibMap.get("sysContact"); 
			String szSysName = (String)mibMap.get("sysName"); 
			String szSysLocation = (String)mibMap.get("sysLocation"); 
			// The port total and the MIB version objects come back as Integer and are stored as
			// decimal strings, e.g. 16 becomes "16".
			String szInputPortTotal = ((Integer)mibMap.get("mpInputPortTotal")).toString(); 
			String szPartNumber = (String)mibMap.get("mpPartNumber"); 
			String szSerialNumber = (String)mibMap.get("mpSerialNumber"); 
            String szMibMajorVer = ((Integer)mibMap.get("mpMibMajorVersion")).toString();
            String szMibMinorVer = ((Integer)mibMap.get("mpMibMinorVersion")).toString();
            String szEidNumber = (String)mibMap.get("mpEIDNumber");

            String szSecurityMode = (String)mibMap.get("mpSecurityMode"); 
            String szSecurityCreds = (String)mibMap.get("mpSecurityCredentials"); 
            
			String szCertKeySize;
			try
			{
				// This object is read alone, outside the batch, so an appliance without it loses
				// only the key size and not the whole property set.
				szCertKeySize = (String)session.get("mpDSViewCertificate");
				// substring(11) drops an 11-character prefix such as the "certificate" in
				// "certificate1024", leaving 1024 for the log; the full string is what gets
				// stored.
				Trace.logInfo("MpuDiscoverSupport", "Appliance will expect " + szCertKeySize.substring(11) + "-bit key size for new certificates");
				
			}
			catch (SnmpOperationException varNotInMib)
			{
				// Any SnmpOperationException on this object, not only its absence, selects the
				// 1024-bit default.
				szCertKeySize = "certificate1024";
				Trace.logInfo("MpuDiscoverSupport", "Appliance supports only 1024-bit certificate key size" + szCertKeySize);
			}

			// get the mac address 
			String szMacAddress = getMacAddress(session);
			
			// now select a name
			String szApplianceName = szSysName;
			// The name is sysName if that is non-empty, else the MAC address, else the IP address;
			// e.g. an empty sysName and an empty MAC give the session address.
			if (szSysName.length()==0)
			{
				// try and use the mac address as the name
				if (szMacAddress.length()!=0)
				{
					szApplianceName = szMacAddress;
				}			
				else
				{
					// use its IP address
					szApplianceName = session.getAddress();
				}				
			}	

			Trace.logInfo("MpuDiscoverSupport:getApplianceProperties", "Creating properties for the information found"); 	
			// Properties is a Hashtable, so setProperty rejects null values; every string stored
			// below must have been present in the reply.
			Properties properties = new Properties();
			properties.setProperty("name", szApplianceName);
	        properties.setProperty("category", Integer.toString(1)); 
	        // category is always 1, and type comes from the Nmm's id mapping rather than from the
	        // reply.
	        properties.setProperty("type", m_nmm.getId("dsview"));
	          
	        properties.setProperty("ipAddress1", session.getAddress()); 	
	        properties.setProperty("sysDescr", szSysDescr);
	        properties.setProperty("sysObjectId", szSysObjectId); 
	        properties.setProperty("sysContact", szSysContact); 
	        properties.setProperty("sysName", szSysName);
	        properties.setProperty("sysLocation", szSysLocation); 
	        properties.setProperty("inputPortTotal", szInputPortTotal);
	        properties.setProperty("partNumber", szPartNumber);
	        properties.setProperty("serialNumber", szSerialNumber);
            properties.setProperty("mibMajorVer", szMibMajorVer);
            properties.setProperty("mibMinorVer", szMibMinorVer);
			properties.setProperty("assetTag", szEidNumber);
			properties.setProperty("securityMode", szSecurityMode);
			properties.setProperty("securityCredentials", szSecurityCreds);
			properties.setProperty("certKeySize", szCertKeySize);
	 
	        // macAddress1 is left out, not set to an empty string, when no MAC was found.
	        if (szMacAddress.length()!=0)  
	        {
	        	properties.setProperty("macAddress1", szMacAddress);      			
	        }
	        
	        return properties;		        
		
		}
		catch(SnmpOperationException soe)
		{
			Trace.logError("MpuDiscoverSupport:getApplianceProperties", "Mib Access failed", soe);			
			throw new NmmCommunicationException(soe); 
		}
		
	}
	
	// gets the SPC serial port info
	protected List getSpcSerialPortInfo(ApplianceSnmpSession session, Properties applianceProperties)  throws NmmCommunicationException
	{
		List spcSerialPortInfo = new ArrayList();
		
		// get the spc port information
		try
		{
			HashSet set = new HashSet();
			// The suffix [3] selects one slice of the serial port table, and the same 3 prefixes
			// each connection id built below.
			set.add("mpSerialTablePortIndex[3][]");  
			set.add("mpSerialTablePortName[3][]");
			
			Trace.logInfo("MpuDiscoverSupport:getSpcSerialPortInfo", "Sending SNMP request to get SPC port information");
			MibMap mibMapTable = session.get(set);
			// The index column comes back as a nested MibMap whose String keys, appended to
			// mpSerialTablePortName[3], address the name cell of the same row in the outer map.
			MibMap mibMapIndexes = (MibMap)mibMapTable.get("mpSerialTablePortIndex[3][]");

			// build a port info entry for each SPC serial port found
			for( Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry mapEntry = (Map.Entry)iter.next();
				String szKey = (String)mapEntry.getKey();
				Integer integerIndex = (Integer)mapEntry.getValue();
				String szName = (String)mibMapTable.get("mpSerialTablePortName[3]" + szKey);
				Trace.logInfo("MpuDiscoverSupport:getSpcSerialPortInfo", "Discovered SPC name=" + szName + " port index=" + integerIndex.intValue()); 	

				// if the name is invalid then replace with an auto-genned name
				if( !isValidName(szName)) 
				{
					// The generated name is built by the inherited createPortName from the
					// appliance properties and the port index.
					szName = createPortName(applianceProperties,integerIndex);		
					Trace.logInfo("MpuDiscoverSupport:getSpcSerialPortInfo", "Replaced invalid port name with name=" + szName); 	
				}

				// Index 5 gives the connection id "3.5"; entries are added in the iteration order
				// of the index map.
				String szConnectionId =  "3." + integerIndex.toString();                                        				
				SerialPortInfo portInfo = new SerialPortInfo(integerIndex.intValue(), szName, 2, szConnectionId);
				spcSerialPortInfo.add(portInfo);				
			}
			return spcSerialPortInfo;
		}
		catch(SnmpOperationException soe)
		{
			Trace.logError("MpuDiscoverSupport:getSpcSerialPortInfo", "Mib Access failed", soe);
			throw new NmmCommunicationException(soe);
		}
	}
	
	protected DiscoveredUnit createDiscoveredUnit(Properties applianceProperties, List spcInfoList, List serverInfoList, List csInfoList)
	{
		DiscoveredUnit duAppliance = new DiscoveredUnit(applianceProperties);
		
        String szMacAddress = duAppliance.getMacAddress();
		// Whether the appliance still carries a default name is judged from its MAC, the inherited
		// name pattern, its full name and the MAC index.
		boolean bIsDefaultName = isDefaultName(szMacAddress, m_szApplianceNamePattern, duAppliance.getFullName(),m_nApplianceMacIndex);
		duAppliance.setIsDefaultName(bIsDefaultName);	
		duAppliance.setIsManagable(isManagable(applianceProperties));
		Trace.logInfo("MpuDiscoverSupport:createDiscoveredUnit", "Appliance name=" + duAppliance.getFullName() + " isDefaultName=" + duAppliance.isDefaultName() + " isManagable=" + duAppliance.isManagable());

        // Only null skips this step; an empty list still calls createCascadeAndPowerConnections.
        if( spcInfoList != null )
        {
			Trace.logInfo("MpuDiscoverSupport:createDiscoveredUnit", "Creating cascade and power connections..."); 				
			createCascadeAndPowerConnections(duAppliance, spcInfoList); 
        }
        
		Trace.logInfo("MpuDiscoverSupport:createDiscoveredUnit", "Creating cascade and KVM connections..."); 				
		createCascadeAndKvmSerialConnections(duAppliance, serverInfoList, csInfoList);
		// updates the Dell enclosure units
		updateDellEnclosureUnits(duAppliance);
		return duAppliance;
	}

	// Update the cascade KVM units that are Dell enclosures.
	// A Dell enclosure carries a combination of categories (cascade, SPC), so its
	// category is set to "3,5" and the targets behind it are set to "6,2".
	private void updateDellEnclosureUnits( DiscoveredUnit duAppliance)
	{
		// iterate through the connections looking for the Dell enclosures
		Iterator iterApplianceConnections = duAppliance.getCascadeKvmConnections().iterator();
		// Connections that have no target-side unit, or whose unit has no type property, are left
		// unchanged.
		while( iterApplianceConnections.hasNext())
		{
			// process the unit accordingly
			DiscoveredConnection dcCascadeKvm = (DiscoveredConnection)iterApplianceConnections.next();
			DiscoveredUnit duTargetSide = dcCascadeKvm.getTargetSideUnit();
			
			if( duTargetSide != null )
			{		
		        String szUnitType = duTargetSide.getProperty("type");
		        if (szUnitType != null)
		        {
		        	// The match is exact and case-sensitive, so any other type, including a
		        	// differently cased one, keeps its category.
		        	if( szUnitType.equals("avctDellBlade") )
		        	{	// we have to fix it
		        		String szCascadeCategories = Utils.appendString("3","5");
		        		duTargetSide.setProperty("category",szCascadeCategories);
		        		
		        		// we fix the targets of the enclosure as well
		        		List listConn = duTargetSide.getConnections();
		        		Iterator iter = listConn.iterator();
		        		while( iter.hasNext())
		        		{
		        			DiscoveredConnection dcToTarget = (DiscoveredConnection)iter.next();
		        			if( dcToTarget != null)
		        			{
		        				DiscoveredUnit du = dcToTarget.getTargetSideUnit();
		        				if( du != null )
		        				{
		        					// The target's previous category is overwritten, not combined;
		        					// null connections and null target units are skipped.
		        					String szTargetCategories = "6,2";
		        					du.setProperty("category",szTargetCategories);
		        				}
		        			}
		        		}	
		        	}
		        }
			}
		}
	}
	
	/**
	 * Maps the two security strings to yes or no. Both missing gives true and one missing gives
	 * false. trustall gives true whatever the credentials, and secure gives true only with
	 * unassigned credentials. Any other mode gives false, e.g. secure with assigned is false.
	 * Comparisons are exact and case-sensitive.
	 */
	protected boolean isManagable(Properties applianceProperties)
	{
		 String TRUSTALL_MODE = "trustall";
		 String SECURE_MODE = "secure";
		 String UNASSIGNED_CREDENTIALS = "unassigned";
		 String ASSIGNED_CREDENTIALS = "assigned";		
		 		
	     String szSecurityMode = applianceProperties.getProperty("securityMode");
	     String szSecurityCredentials = applianceProperties.getProperty("securityCredentials");
	     	        
	     // no security data reported so assume manageable
	     if ((szSecurityMode == null) && (szSecurityCredentials == null))
	     {
	     	return true;
	     }
	        
	     // Check for null values (bad MPU security data)	                
	     if ((szSecurityMode == null) || (szSecurityCredentials == null))
	     {
	   		return false;
	     }
	        
	     if (szSecurityMode.compareTo(TRUSTALL_MODE) == 0)
	     {
	     	return true;
	     }
        
	     if (szSecurityMode.compareTo(SECURE_MODE) == 0)
	     {
	     	if (szSecurityCredentials.compareTo(UNASSIGNED_CREDENTIALS) == 0)
	     	{
	     		return true;
	     	}
	                
	     	return false;
	     }
	        
	     // All other security mode strings are not recognized
	     return false;
		
	}

	/**
	 * Discover based on user input address /prefix length 
	 * The logic creates an AIDP session, and then calls the 
	 * discoverIPV6 call with the mc address and prefix length
	 * @param entityMap The discovery parameters and ids
	 * @param info The user interaction object
	 * @return a List of DiscoveredUnit, one per discovered device, or null if nothing was discovered
	 */
	@Override
	public List <DiscoveredUnit> discoverByRange(Map entityMap, Map info) throws NmmOperationException 
	{
	    Trace.logInfo("MpuDiscoverSupport:discoverByRange","Entered for "+m_nmm.getId("uniqueId"));
		// Both the network and the prefix length must be present and non-empty; the network is
		// checked first, so when neither is given the message names the range.
		String ipV6Net = (String)entityMap.get("AvctDiscoverIpv6Network");
		if( (ipV6Net != null ) && (ipV6Net.length() != 0))
		{
			String prefixLen = (String)entityMap.get("AvctDiscoverIpv6Bits");
			if( (prefixLen != null ) && (prefixLen.length() != 0))
			{
				// we have an ip range convert it to an InetAddress
				InetAddress ia = null;
				// 64 is only an initial value: a successful parse always replaces it, and a failed
				// parse throws.
				int prefixLength = 64;
				try
				{
					// getByName also accepts host names and may do a DNS lookup; a value that
					// cannot be resolved ends the call with NmmOperationException.
					ia = InetAddress.getByName(ipV6Net);
					prefixLength = Integer.parseInt(prefixLen);
				}
				catch (UnknownHostException uhe)
				{
					Trace.logInfo("MpuDiscoverSupport:discoverByRange", "Could not convert "+ipV6Net+" to an InetAddress ");
					throw new NmmOperationException("Could not convert address");
				}
				catch (NumberFormatException nfe)
				{
					Trace.logInfo("MpuDiscoverSupport:discoverByRange", "Could not convert "+prefixLen+" to a prefix length");
					throw new NmmOperationException("Could not convert prefix length");
				}
	
				// check if local or global address
				String mcAddr = Aidp.AIDP_MULTICAST_GROUP_GL;
				// Site-local is tested before link-local; an address that is neither uses the
				// global multicast group.
				if( ia.isSiteLocalAddress() )
				{
					mcAddr = Aidp.AIDP_MULTICAST_GROUP_OL;
				}
				else if( ia.isLinkLocalAddress())
				{
					mcAddr = Aidp.AIDP_MULTICAST_GROUP_LL;
				}
				AidpDiscoverInfo[] adi = null;
				boolean done = false;
				int retries = 0;
				// At most five attempts are made. Only BindException is retried; an unknown group
				// address or any other IOException fails at once.
				while( !done && (retries <= 4))
				{
					try
					{
						// A new AidpSession is opened for each attempt.
						AidpSession sess = new AidpSession(InetAddress.getByName(mcAddr));
						adi = sess.discoverIPV6(ia, prefixLength);
						done = true;
					}
					catch( UnknownHostException uhe)
					{
						Trace.logInfo("MpuDiscoverSupport:discoverByRange", "Could not convert "+mcAddr+" to an InetAddress ");
						throw new NmmOperationException("Could not convert address");
					}
					catch( BindException be)
					{
						Trace.logInfo("MpuDiscoverSupport:discoverByRange", "Received a BindException on the discoverIPV6 call " +m_nmm.getId("uniqueId"));
						retries++;
					}
					catch (IOException ioe)
					{
						Trace.logInfo("MpuDiscoverSupport:discoverByRange", "Received an IOException on the discoverIPV6 call");
						throw new NmmOperationException(ioe.getMessage());
					}
					if( !done )
					{
						try 
						{
							// The back-off grows with the count: 6, 12, 18, 24 and then 30 seconds
							// after the first to fifth BindException, about 90 seconds in all
							// before giving up.
							Thread.sleep(6000 * retries);
						}
						catch (InterruptedException e)
						{
							// a cancelled discovery stops retrying
							Thread.currentThread().interrupt();
							// adi is still null here, so the method ends by returning null.
							break;
						}
					}
				}
				if( !done )
				{
				    Trace.logInfo("MpuDiscoverSupport:discoverByRange", "Failed on retries for Nmm ID:"+
				    		m_nmm.getId("uniqueId"));
				}
				// The result is an empty list, not null, when devices answered but none had a
				// listed model or every per-device discover returned null; null is returned only
				// when no answer array was obtained.
				ArrayList<DiscoveredUnit> duList = new ArrayList<DiscoveredUnit>();
				if( adi!= null )
				{
					Set ids = m_nmm.getIds("aidp");
			    
					for( int i=0; i < adi.length; i++)
					{
						// look at the model type: if one of our ids
						String aidpType = ""+adi[i].getModel();
						// The model is made into a string with ""+ so it can be matched against
						// the Nmm's aidp id set.
						if( ids.contains(aidpType))
						{
							Map newMap = new HashMap();
							// Each device gets its own copy of the caller's map, so the
							// AvctAddress of one device never leaks into the next one or into
							// entityMap.
							newMap.putAll(entityMap); // put in user parameters and IDs 
							// address of the discovered device
							newMap.put("AvctAddress", adi[i].getIpAddress().toString());
							// This is the map-based discover overload, not the session-based one
							// above; an exception from it propagates and stops the remaining
							// devices.
							DiscoveredUnit du = discover(newMap, info);
							if( du != null )
								duList.add(du);
						}
					}
					
				    Trace.logInfo("MpuDiscoverSupport:discoverByRange","Leaving for "+m_nmm.getId("uniqueId"));
					return duList;
				}
			    Trace.logInfo("MpuDiscoverSupport:discoverByRange","Leaving for "+m_nmm.getId("uniqueId")+", returning NULL");
			    return null;		
			}
			Trace.logInfo("MpuDiscoverSupport:discoverByRange","No IPV6 Prefix Length entered");
			throw new NmmOperationException("No IPV6 Prefix Length entered");
		}
	    Trace.logInfo("MpuDiscoverSupport:discoverByRange","No IPV6 Address entered");
		throw new NmmOperationException("No IPV6 Range passed");
	}
	
	/**
	 * Given an IPV6 InetAddress this method will return the prefix length
	 * @param ia - the InetAddress
	 * @return - the length of the prefix
	 */
	public int computeNetPrefixLen(InetAddress ia)
	{
		// get the address array
		byte[] addr = ia.getAddress();
		// Counts the trailing zero bits from the end of the address and subtracts them from the
		// full width, which is 32 for a 4-byte address and 128 for a 16-byte one.
		int len = addr.length;
		int mask = len * 8;  // longest mask
		
		for( int i=len-1; i >= 0; i--)
		{					
			byte currByte = addr[i];
			byte checkMask = 0x01;
			for( int j=0; j< 8; j++ )
			{
				// Bits are tested from the lowest upward; both operands are sign-extended the same
				// way, so the test also holds when the shift turns checkMask into 0x80, a negative
				// byte.
				if( (currByte & checkMask) == checkMask )
				{ 
					// Setting i to -1 together with break leaves both loops at the first set bit.
					i = -1;
					break;
				}
				mask--;
				checkMask = (byte)(checkMask << 1);
			}	
		}
		// E.g. 2001:db8:: ends in twelve zero bytes and 0xb8 has three trailing zeros, so 128 - 99
		// = 29; an all-zero address returns 0.
		return mask;
	}
}
