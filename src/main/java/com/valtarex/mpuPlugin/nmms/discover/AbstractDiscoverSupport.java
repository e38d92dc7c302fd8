/*
 * Discovers an appliance and the devices behind it over SNMP, and builds a tree of DiscoveredUnit
 * and DiscoveredConnection objects from the answers. init reads an XML element whose child tags
 * supply regular-expression name hints and the MIB column names of each table, and every query
 * depends on those fields. The public discover overloads open an ApplianceSnmpSession, pass it to
 * the subclass's abstract discover, and clean it up in a finally block. A subclass then calls the
 * get...Info methods to turn table rows into info objects, and the create...Connection methods to
 * build units and connections from them. The naming helpers supply generated names whenever a
 * device reports a blank one.
 */
package com.valtarex.mpuPlugin.nmms.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.mpuPlugin.nmms.interfaces.DiscoverFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.ExceptionInvalidIndex;
import com.valtarex.protocols.snmp.ExceptionUnknownMibName;
import com.valtarex.protocols.snmp.ExceptionVarBindIncompatibleSyntax;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.TypeConversion;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All per-discovery data lives in locals and method arguments. The fields hold only the settings
 * that init loads, so an instance carries nothing between discover calls beyond that
 * configuration.
 */
public abstract class AbstractDiscoverSupport implements DiscoverFeatureInterface
{

	private static final String TRACE_CONTEXT = "AbstractDiscoverSupport";

	/**
	 * Set by init. getValidSysObjIds reads it, so discover(Map, Map) needs init to have run first.
	 */
	protected Nmm m_nmm;

	/**
	 * Regular expressions from the defaultnamehints attributes. An empty value makes
	 * doesNameMatchPattern return false, so a hint that is not set never marks a name as default.
	 */
	protected String m_szApplianceNamePattern = "";

	/**
	 * Holds powerTd1, powerTd2 and so on, keyed by attribute name. isDefaultName tries every value
	 * and accepts the first one that matches.
	 */
	protected Properties m_powerTdNamePatterns = new Properties();

	protected String m_szSerialTdNamePattern = "";

	protected Properties m_cascadePowerNamePatterns = new Properties();

	protected String m_szSolTdNamePattern = "";

	/**
	 * Character offset in a unit name where the last eight characters of the appliance MAC are
	 * expected. The value -1 leaves the MAC check out, so the pattern alone decides.
	 */
	protected int m_nApplianceMacIndex = -1;

	protected int m_nPowerTdMacIndex = -1;

	protected int m_nSerialTdMacIndex = -1;

	protected int m_nCascadePowerMacIndex = -1;

    protected int m_nSolTdMacIndex = -1;

    protected String m_szVideoTdNamePattern = "";
	
	protected String m_szCascadedVideoTdNamePattern = "";

	/**
	 * MIB column names taken from the table tags. Queries append "[]" to a column name and read a
	 * nested MibMap back under the same key. Row lookups append a row key instead of "[]". A field
	 * stays "" when its tag is missing.
	 */
	protected String m_szSpcTableIndexOid = "";

	protected String m_szRpcTableIndexOid = "";

	protected String m_szSpcTableStatusOid = "";

	protected String m_szRpcTableStatusOid = "";
	
	protected String m_szSpcTablePortsInstalledOid = "";

	protected String m_szRpcTablePortsInstalledOid = "";	

	protected String m_szSpcTablePortNumberOid = "";

	protected String m_szRpcTablePortNumberOid = "";
	
	protected String m_szSpcTableSpcNumberOid = "";

	protected String m_szRpcTablePduNumberOid = "";

	protected String m_szSpcTableSpcNameOid = "";

	protected String m_szRpcTablePduNameOid = "";

	protected String m_szSpcTableVendorOid = "";

	protected String m_szRpcTableVendorOid = "";

	protected String m_szSpcTableModelOid = "";

	protected String m_szRpcTableModelOid = "";

	protected String m_szPmdSupportMibMajorVerValue = "";

	/**
	 * Optional prefix for SPC and RPC connection IDs. When it is set, index 5 becomes
	 * "<prefix>.5".
	 */
	protected String m_szConnectionIdPrefix = "";
	
	/**
	 * Socket columns take two subscripts, the device index and then the socket number, as built in
	 * getSpcSocketInfo.
	 */
	protected String m_szSpcSocketTableSocketIndexOid = "";

	protected String m_szRpcSocketTableSocketIndexOid = "";

	protected String m_szSpcSocketTableNameOid = "";

	protected String m_szRpcSocketTableNameOid = "";

	protected String m_szSpcSocketTableLabelOid = "";

	protected String m_szRpcSocketTableLabelOid = "";

	protected String m_szServerTableIndexOid = "";

	protected String m_szServerTableInputPortOid = "";

	protected String m_szServerTableSwitchChannelOid = "";

	/**
	 * Optional. When it is empty, getServerInfo leaves the RIP column out of its request and gives
	 * every server a RIP ID of "".
	 */
	protected String m_szServerTableRipOid = "";

	protected String m_szServerTableNameOid = "";
	
	protected String m_szServerTablePowerStatusOid = "";

	/**
	 * Column holding each server's connection path. The cascaded connection builders take the
	 * switch channel from the second " - " segment of this path.
	 */
	protected String m_szServerTablePathOid = "";

	protected String m_szRipTableIndexOid = "";

	protected String m_szRipTableInputPortOid = "";

	protected String m_szRipTableIdOid = "";

	protected String m_szRipTableRipTypeOid = "";

	protected String m_szRipTableConnectionLevelOid = "";

	protected String m_szRipTableSwitchChannelsOid = "";

	protected String m_szRipTableSwitchTypeOid = "";

	protected String m_szRipTableStatusOid = "";

	protected String m_szCsTableMibMajorVerValue = "";

	protected String m_szCsTableIndexOid = "";

	protected String m_szCsTableInputPortOid = "";

	protected String m_szCsTableRipIdOid = "";

	protected String m_szCsTableType = "";

	protected String m_szCsTableChannelsOid = "";

	protected String m_szCsTableStatusOid = "";

	protected String m_szCsTableNameOid = "";

	/**
	 * Minimum appliance MIB major version for the entity table, compared as an integer in
	 * isEntityTableSupported.
	 */
	protected String m_szEntityTableMibMajorVerValue = "";

	protected String m_szEntityTableIndexOid = "";

	protected String m_szEntityTableTypeOid = "";

	protected String m_szEntityTableNameOid = "";

	protected String m_szEntityTableLayeredOnOid = "";

    /**
     * Subclass hook that does the actual discovery with an open session. The public overloads
     * below release the session after this method returns or throws, so implementations get a
     * session they do not have to clean up.
     */
    protected abstract DiscoveredUnit discover(ApplianceSnmpSession session, Map info) throws NmmOperationException;
	
	/**
	 * Walks only the direct child elements of interfaceElement, so text and comment nodes are
	 * skipped. Each known tag overwrites the fields of its table, so a repeated tag leaves the
	 * last one's values; numbered name patterns are the exception and accumulate. An invalid MAC
	 * index in defaultnamehints throws ExceptionRequestFailed and stops the walk, leaving later
	 * tags unparsed.
	 */
	@Override
	public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
	{
		Trace.logInfo(TRACE_CONTEXT, "init(): init called");
		m_nmm = nmm;
		NodeList interfaceNodes = interfaceElement.getChildNodes();

		for (int n = 0; n < interfaceNodes.getLength(); n++) {
			Node interfaceNode = interfaceNodes.item(n);

			if (interfaceNode instanceof Element) {
				Element element = (Element) interfaceNode;
				String szTagName = element.getTagName();

				if (szTagName.equals("defaultnamehints")) {
					parseDefaultNameHints(element);
				} else if (szTagName.equals("serverTable")) {
					parseServerTableOids(element);
				} else if (szTagName.equals("ripTable")) {
					parseRipTableOids(element);
				} else if (szTagName.equals("spcTable")) {
					parseSpcTableOids(element);
				} else if (szTagName.equals("spcSocketTable")) {
					parseSpcSocketTableOids(element);
				} else if (szTagName.equals("rpcTable")) {
					parseRpcTableOids(element);
				} else if (szTagName.equals("rpcSocketTable")) {
					parseRpcSocketTableOids(element);
				} else if (szTagName.equals("csTable")) {
					parseCsTableOids(element);
				} else if (szTagName.equals("entityTable")) {
					parseEntityTableOids(element);
				} else {
					Trace.logInfo(TRACE_CONTEXT, "init(): Ignoring tag=" + szTagName);
				}
			}
		}
	}

    /**
     * Returns null without opening a session when the sysObjectID is null, the supported set is
     * null, or the ID is not in that set. The community defaults to "public" when the map has
     * none. Only a supported device gets an ApplianceSnmpSession, and its cleanup runs in the
     * finally block whether discover(session, info) returns or throws.
     */
    @Override
    public DiscoveredUnit discover(Map map, Map info) throws NmmOperationException
    {
        String szAddress = (String) map.get("AvctAddress");

        String szCommunity = (String) map.get("AvctReadCommunity");
        if (szCommunity == null) {
            szCommunity = "public";
        }

        String szSysObjectId = DiscoverHelper.getSysObjectIdViaAsmp(szAddress, szCommunity, info);
        Set setSupportedSysObjectIds = getValidSysObjIds();

        if (szSysObjectId != null && setSupportedSysObjectIds != null && setSupportedSysObjectIds.contains(szSysObjectId)) {
            Trace.logInfo(TRACE_CONTEXT, "discover(): called with address=" + szAddress);
            Trace.logInfo(TRACE_CONTEXT, "discover(): Establishing a network session to " + szAddress);
            ApplianceSnmpSession session = null;
			try
			{
                session = new ApplianceSnmpSession(szAddress, szCommunity, true, false);
			}
			catch (NmmOperationException e) {
					throw e;
			}
			
			try {
                return discover(session, info);
            } finally
			{
				session.cleanup();
			}
        } else {
            return null;
        }
    }

    /**
     * Subclasses can override this to change which sysObjectIDs are accepted. The default asks the
     * Nmm for its "snmp" IDs.
     */
    protected Set getValidSysObjIds() {
        return m_nmm.getIds("snmp");
        }    

    /**
     * Rediscovers a known unit. The session is built from the Unit itself, and the subclass gets
     * an empty info map, so nothing keyed in info is available on this path.
     */
    @Override
    public DiscoveredUnit discover(Unit unit) throws NmmOperationException {
        Trace.logInfo(TRACE_CONTEXT, "discover(): called with unit name=" + unit.getName());
        Trace.logInfo(TRACE_CONTEXT, "discover(): Establishing a network session to " + unit.getName());
        ApplianceSnmpSession session = new ApplianceSnmpSession(unit);
            
        try {
            return discover(session, new HashMap());
        } finally {
            session.cleanup();
        }
    }	

    @Override
    public List<DiscoveredUnit> discoverByRange(Map entityMap, Map info) throws NmmOperationException {
        return null;
    }

    /**
     * Returns true only when szName contains a match for szPattern and, if an index is given and a
     * MAC is known, the MAC tail sits at that index. Example: pattern "P[0-9]+ SW", MAC
     * 00:11:22:33:44:55, index 0 and name "33-44-55 P3 SW" give true. The same name with index 2
     * gives false, because the compared slice becomes ":44:55 P".
     */
    protected boolean isDefaultName(String szMacAddress, String szPattern, String szName, int nMacIndexInName)
	{
		boolean bIsDefaultName = doesNameMatchPattern(szPattern, szName);

		if (bIsDefaultName) {
			if ((nMacIndexInName != -1) && (szMacAddress != null)) {
				bIsDefaultName = isMacAddressInName(szMacAddress, szName, nMacIndexInName);
			}
		}

		return bIsDefaultName;
	}

    /**
     * This is an any-match over the patterns, so the unspecified iteration order of Properties
     * values cannot change the result. An empty Properties always gives false.
     */
    protected boolean isDefaultName(String szMacAddress, Properties patterns, String szName, int nMacIndexInName)
	{
		Collection collection = patterns.values();

		for (Iterator iter = collection.iterator(); iter.hasNext();) {
			String szPattern = (String) iter.next();

			if (isDefaultName(szMacAddress, szPattern, szName, nMacIndexInName)) {
				return true;
			}
		}

		return false;
	}

    /**
     * Finds the first ethernet interface by walking the ifType column with getNext, then reads
     * ifPhysAddress for that row. Returns "" in three cases: a request fails, the walk leaves the
     * ifType column before an ethernet row appears, or the SNMP library throws one of the four
     * caught exceptions.
     */
    protected String getMacAddress(ApplianceSnmpSession session)
	{
		final String IF_TYPE = "mib-2.interfaces.ifTable.ifEntry.ifType";
		final String IF_PHYS_ADDRESS = "mib-2.interfaces.ifTable.ifEntry.ifPhysAddress";
		final int IF_TYPE_ETHERNET = 6;

		try {
			SnmpResponse response; // Response to SNMP requests
			VarBind vbSend; // VarBind of SNMP getNext request
			VarBindList vbListReturned; // VarBindList in SNMP response
			// Converted once so that each returned OID can be compared against this column prefix.
			AsnObjectIdentifier aoiIfType = Mib.NameToOid(IF_TYPE);

			// Walk the ifType table until we find an ethernet interface.
			vbSend = new VarBind(IF_TYPE);

			// Each pass sends the varbind returned by the previous getNext, so the loop steps
			// through ifType one row at a time. It ends only by returning.
			while (true) {
				response = session.getNext(vbSend);

				// A failed getNext ends the search at once with "", without a retry or a move to
				// the next row.
				if (response.hasError()) {
					Trace.logError(TRACE_CONTEXT,
							"getMacAddress(): SNMP Request failed with error code=" + response.getErrorStatus());

					return "";
				}

				vbListReturned = response.getVarBindList();

				AsnObjectIdentifier aoiNext = Mib.NameToOid(vbListReturned.varbindAt(0).getName());

				// The answer counts as still inside the ifType column only when OidCompare equals
				// the full length of the column OID and the returned OID is exactly one element
				// longer. That extra element is the row's ifIndex. Example: a column OID of length
				// 10 and a returned OID of length 11 sharing those 10 elements passes. A length of
				// 12, or a different prefix, ends the walk.
				if ((Mib.OidCompare(aoiIfType, aoiNext) == aoiIfType.getOidValue().length)
						&& ((aoiIfType.getOidValue().length + 1) == aoiNext.getOidValue().length)) {
					int nIfType = vbListReturned.varbindAt(0).getIntegerValue();

					if (nIfType == IF_TYPE_ETHERNET) {
						// Reuses the ifIndex from the ifType row to address the same row of
						// ifPhysAddress.
						int nIndex = aoiNext.getOidValue()[aoiNext.getOidValue().length - 1];

						vbSend = new VarBind(IF_PHYS_ADDRESS + "." + nIndex);
						response = session.get(vbSend);

						if (response.hasError()) {
							Trace.logError(TRACE_CONTEXT,
									"getMacAddress(): SNMP Request failed with error code=" + response.getErrorStatus());

							return "";
						}

						vbListReturned = response.getVarBindList();

						return MacAddress.getString(vbListReturned.varbindAt(0).getOctetStringValue());
					} else {
						vbSend = vbListReturned.varbindAt(0); // Prepare for the
																// next getNext
					}
				} else {
					Trace.logInfo(TRACE_CONTEXT,
							"getMacAddress(): Could not find an ethernet interface in the ifTable");

					return "";
				}
			}
		} catch (ExceptionInvalidArgument eia) {
			Trace.logError(TRACE_CONTEXT, "getMacAddress(): Invalid argument", eia);
		} catch (ExceptionUnknownMibName eumn) {
			Trace.logError(TRACE_CONTEXT, "getMacAddress(): Unknown MIB name", eumn);
		} catch (ExceptionVarBindIncompatibleSyntax evbis) {
			Trace.logError(TRACE_CONTEXT, "getMacAddress(): Incompatible syntax", evbis);
		} catch (ExceptionInvalidIndex eii) {
			Trace.logError(TRACE_CONTEXT, "getMacAddress(): Invalid index", eii);
		}

		return "";
	}

    /**
     * Reads the server table in one session.get call and builds a ServerInfo for each row of the
     * index column, in that map's iteration order. Each key of the nested index map is appended to
     * the other column names to fetch the same row's cells. Port and channel cells are unboxed
     * from Integer, so a row without them throws NullPointerException. SNMP failures are rethrown
     * as NmmCommunicationException.
     */
    protected List getServerInfo(ApplianceSnmpSession session) throws NmmCommunicationException {
        List serverInfoList = new ArrayList();

		try {
            HashSet set = new HashSet();
			set.add(m_szServerTableIndexOid + "[]");
			set.add(m_szServerTableInputPortOid + "[]");
			set.add(m_szServerTableSwitchChannelOid + "[]");
			set.add(m_szServerTableNameOid + "[]");			
            set.add(m_szServerTablePowerStatusOid + "[]");
            set.add(m_szServerTablePathOid + "[]");
            
            // The RIP column is requested only when configured, the same test the row loop uses
            // before reading it.
            if(m_szServerTableRipOid != null && m_szServerTableRipOid.length() != 0)            	
            	set.add(m_szServerTableRipOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getServerInfo(): Sending SNMP request to get server information");

            MibMap mibMapTable = session.get(set);
            MibMap mibMapIndexes = (MibMap) mibMapTable.get(m_szServerTableIndexOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getServerInfo(): Evaluating the data returned...");

			for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				String szKey = (String) mapEntry.getKey();

                int nPort = ((Integer) mibMapTable.get(m_szServerTableInputPortOid + szKey)).intValue();
                int nChannel = ((Integer) mibMapTable.get(m_szServerTableSwitchChannelOid + szKey)).intValue();

                String szRipId = "";
                if(m_szServerTableRipOid != null && m_szServerTableRipOid.length() != 0)
                	szRipId = (String) mibMapTable.get(m_szServerTableRipOid + szKey);                	

                String szServerName = (String) mibMapTable.get(m_szServerTableNameOid + szKey);
                
                // Power status is encoded case-insensitively as 1 for "off", 2 for "on" and 0
                // otherwise. A missing cell becomes "" and so 0. The cascaded connection builders
                // test for 1 to mark a server powered off.
                int nPowerStatus = 0;
                
                Object oPowerStatus = mibMapTable.get(m_szServerTablePowerStatusOid+szKey);
                String szPowerStatus = TypeConversion.asString(oPowerStatus, "");
                if(szPowerStatus.equalsIgnoreCase("off"))
                    nPowerStatus = 1;
                else if(szPowerStatus.equalsIgnoreCase("on"))
                    nPowerStatus = 2;
                else
                    nPowerStatus = 0;
                
                String szPath = (String) mibMapTable.get(m_szServerTablePathOid+szKey);

                
                ServerInfo si = new ServerInfo(nPort, szRipId, nChannel, szServerName, szPath);
                si.setPowerStatus(nPowerStatus);
                serverInfoList.add(si);

                Trace.logInfo(TRACE_CONTEXT, "getServerInfo(): Discovered server name=" + szServerName + " Port=" + nPort + " RIP ID=" + szRipId + " Channel=" + nChannel + " Power Status=" + nPowerStatus + " Server Path=" + szPath);
            }

            return serverInfoList;
        } catch (SnmpOperationException soe) {
            Trace.logError(TRACE_CONTEXT, "getServerInfo(): Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }
    }

    /**
     * Builds RipInfo objects from the RIP table, keyed by RIP ID. Two rows with the same ID leave
     * only the one seen later in iteration order. combineServerInfoAndRipInfo joins servers to
     * these entries by the same ID.
     */
    protected HashMap getRipInfo(ApplianceSnmpSession session) throws NmmCommunicationException {
        HashMap hmRips = new HashMap();

        try {

            HashSet set = new HashSet();
			set.add(m_szRipTableIndexOid + "[]");
			set.add(m_szRipTableInputPortOid + "[]");
			set.add(m_szRipTableIdOid + "[]");
			set.add(m_szRipTableRipTypeOid + "[]");
			set.add(m_szRipTableSwitchTypeOid + "[]");
			set.add(m_szRipTableConnectionLevelOid + "[]");
			set.add(m_szRipTableSwitchChannelsOid + "[]");
			set.add(m_szRipTableStatusOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getRipInfo: Sending SNMP request to get the RIP information");

			MibMap mibMapTable = session.get(set);
			MibMap mibMapIndexes = (MibMap) mibMapTable.get(m_szRipTableIndexOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getRipInfo: Evaluating the data returned...");

			for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				String szKey = (String) mapEntry.getKey();

				int nPort = ((Integer) mibMapTable.get(m_szRipTableInputPortOid + szKey)).intValue();
				String szRipId = (String) mibMapTable.get(m_szRipTableIdOid + szKey);
				String szRipType = (String) mibMapTable.get(m_szRipTableRipTypeOid + szKey);
                Object oSwitchType = mibMapTable.get(m_szRipTableSwitchTypeOid + szKey);
                String szSwitchType = TypeConversion.asString(oSwitchType, "");

				int nSwitchType;
				// Maps the switch-type text case-insensitively onto RipInfo constants. Two
				// different strings share the blade constant. Anything unlisted, including a
				// missing cell, becomes SW_TYPE_UNKNOWN.
				if (szSwitchType.equalsIgnoreCase("none"))
					nSwitchType = RipInfo.SW_TYPE_NONE;
				else if (szSwitchType.equalsIgnoreCase("autoview2000"))
					nSwitchType = RipInfo.SW_TYPE_AUTOVIEW_2K;
				else if (szSwitchType.equalsIgnoreCase("dellGlacierA") || szSwitchType.equalsIgnoreCase("dellBlade"))
					nSwitchType = RipInfo.SW_TYPE_DELL_BLADE;
				else if (szSwitchType.equalsIgnoreCase("autoview2020_2030"))
					nSwitchType = RipInfo.SW_TYPE_AUTOVIEW_2020_2030;
				else if (szSwitchType.equalsIgnoreCase("mergepoint"))
					nSwitchType = RipInfo.SW_TYPE_MPU;
				else
					nSwitchType = RipInfo.SW_TYPE_UNKNOWN;

                Object oConnLevel = mibMapTable.get(m_szRipTableConnectionLevelOid + szKey);
                String szConnLevel = TypeConversion.asString(oConnLevel, "");
                // Only the text "levelOne", in any letter case, sets this flag; every other value
                // and a missing cell leave it false.
                boolean bInputConnectedToAppliance = szConnLevel.equalsIgnoreCase("levelOne");

                // Auto-unboxing: a row with no channels cell throws NullPointerException here.
                int nSwitchChannels = (Integer) mibMapTable.get(m_szRipTableSwitchChannelsOid + szKey);

                Object oRipStatus = mibMapTable.get(m_szRipTableStatusOid + szKey);
                String szRipStatus = TypeConversion.asString(oRipStatus, "");
                int nStatus;
                // Only "offline" marks a RIP offline. Any other text, or no text at all, counts as
                // online.
                if (szRipStatus.equalsIgnoreCase("offline"))
                    nStatus = RipInfo.STATUS_OFFLINE;
                else
                    nStatus = RipInfo.STATUS_ONLINE;

                RipInfo ri = new RipInfo(nPort, szRipId, szRipType, nSwitchType, bInputConnectedToAppliance, nSwitchChannels, nStatus);
                hmRips.put(ri.getRipId(), ri);
				Trace.logInfo(TRACE_CONTEXT,
						"getRipInfo: Discovered RipId=" + szRipId + " RipType=" + szRipType + " Port=" + nPort
								+ " SwitchType=" + szSwitchType + " ConnectionLevel=" + szConnLevel
								+ " Channels=" + nSwitchChannels + " Status=" + szRipStatus);
			}

			return hmRips;
		} catch (SnmpOperationException soe) {
			Trace.logError(TRACE_CONTEXT, "getRipInfo: Mib Access failed", soe);
			throw new NmmCommunicationException(soe);
		}
    }

    /**
     * Reads the SPC table first. It queries the RPC table only if an SPC row carries one of the
     * two RPC vendor strings, so the list holds all SPC entries before any RPC entries. Each
     * online device costs one more query for its sockets through getSpcSocketInfo. Rows with an
     * unknown or unlisted vendor are skipped, so the list can be shorter than the table.
     */
    protected List getSpcAndPmdInfo(ApplianceSnmpSession session, Properties applianceProperties)
            throws NmmCommunicationException {
        List spcInfoList = new ArrayList();
        boolean rpcPresent = false;

		try {
            HashSet set = new HashSet();
			set.add(m_szSpcTableIndexOid + "[]");
			set.add(m_szSpcTableStatusOid + "[]");
			set.add(m_szSpcTablePortsInstalledOid + "[]");
			set.add(m_szSpcTablePortNumberOid + "[]");
			set.add(m_szSpcTableSpcNumberOid + "[]");
			set.add(m_szSpcTableSpcNameOid + "[]");
			set.add(m_szSpcTableVendorOid + "[]");
			set.add(m_szSpcTableModelOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Sending SNMP request to get the SPC information");

			MibMap mibMapTable = session.get(set);
            MibMap mibMapIndexes = (MibMap) mibMapTable.get(m_szSpcTableIndexOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Evaluating the data returned...");

			for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				String szKey = (String) mapEntry.getKey();

				int nIndex = ((Integer) mibMapTable.get(m_szSpcTableIndexOid + szKey)).intValue();
				
				Object oVendor = mibMapTable.get(m_szSpcTableVendorOid + szKey);
				String szVendor = TypeConversion.asString(oVendor, "");
				Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Found Vendor " + szVendor + " at index " + nIndex);
				int nVendor;
				int nType;
				// The vendor text decides both the vendor constant and the device type. RPC-vendor
				// rows only set rpcPresent here, because their data comes from the RPC table
				// further down.
				if (szVendor.equalsIgnoreCase("valtarex")) {
					nVendor = SpcInfo.VENDOR_VALTAREX;
					nType = SpcInfo.TYPE_SPC;
				} else if (szVendor.equalsIgnoreCase("serverTechnology")) {
					nVendor = SpcInfo.VENDOR_SERVER_TECHNOLOGY;
					nType = SpcInfo.TYPE_PMD;
				} else if (szVendor.equalsIgnoreCase("bayTech")) {
					nVendor = SpcInfo.VENDOR_BAY_TECH;
					nType = SpcInfo.TYPE_PMD;
				} else if (szVendor.equalsIgnoreCase("cyclades")) {
					nVendor = SpcInfo.VENDOR_CYCLADES;
					nType = SpcInfo.TYPE_SPC;
				} else if (szVendor.equalsIgnoreCase("avoCyclades")) {
					nVendor = SpcInfo.VENDOR_VALTAREX_CYCLADES;
					nType = SpcInfo.TYPE_SPC;
				} else if (szVendor.equalsIgnoreCase("emerson") || szVendor.equalsIgnoreCase("vertiv")) {
					rpcPresent = true;
                    continue;
                } else if (szVendor.equalsIgnoreCase("unknown")){
                    Trace.logInfo(TRACE_CONTEXT, "Unknown PDU vendor usually indicates unused PDU port");
                    continue;
                }
                else {
					Trace.logError(TRACE_CONTEXT,	"getSpcAndPmdInfo(): Invalid vendor=" + szVendor + " for entity ID=" + nIndex + " ,skipping this entry");
					continue;
				}

	            Object oStatus = mibMapTable.get(m_szSpcTableStatusOid + szKey);
	            String szStatus = TypeConversion.asString(oStatus, "");
	            int nStatus;
	            // Only "pending" and "online" keep their own status. "loginerr", any other text
	            // and a missing cell all become STATUS_OFFLINE.
	            if (szStatus.equalsIgnoreCase("pending"))
	                nStatus = SpcInfo.STATUS_PENDING;
	            else if (szStatus.equalsIgnoreCase("loginerr"))
	                nStatus = SpcInfo.STATUS_OFFLINE;
	            else if (szStatus.equalsIgnoreCase("online"))
	                nStatus = SpcInfo.STATUS_ONLINE;
	            else
	                nStatus = SpcInfo.STATUS_OFFLINE;

	            int nPortsInstalled = ((Integer) mibMapTable.get(m_szSpcTablePortsInstalledOid + szKey)).intValue();
	            
	            int nPortNumber = ((Integer) mibMapTable.get(m_szSpcTablePortNumberOid + szKey)).intValue();
	            int nDeviceNumber = ((Integer) mibMapTable.get(m_szSpcTableSpcNumberOid + szKey)).intValue();

	            String szName = (String) mibMapTable.get(m_szSpcTableSpcNameOid + szKey);
	            // A blank or all-space name is replaced with a generated one. For example, port 2,
	            // device 1 and MAC 00:11:22:33:44:55 give "33-44-55 SPC2 1".
	            if (!isValidName(szName)) {
                    szName = createSpcName(applianceProperties, nPortNumber, nDeviceNumber);
	            }
	            
	            String szModel = (String) mibMapTable.get(m_szSpcTableModelOid + szKey);
	            String szConnectionId = Integer.toString(nIndex);
	            // Prefix example: prefix "pdu" and index 7 give the connection ID "pdu.7". An
	            // empty prefix leaves "7".
	            if(m_szConnectionIdPrefix != null && m_szConnectionIdPrefix.length() != 0)
	            	szConnectionId = m_szConnectionIdPrefix + "." + szConnectionId;
	            SpcInfo spcInfo = new SpcInfo(nIndex, nPortNumber, nDeviceNumber, nVendor, nType, szName, szModel, nStatus, nPortsInstalled, szConnectionId);

	            // Socket rows are queried only for online devices. Others get a socket count of
	            // zero and no socket list from this method.
	            if (nStatus == SpcInfo.STATUS_ONLINE) {
	                Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Getting socket info for the SPC=" + szName);

	                List spcSocketInfoList = getSpcSocketInfo(session, spcInfo, applianceProperties);
	                spcInfo.setSocketInformation(spcSocketInfoList);
                } else {
                    Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): SPC=" + szName + " is offline so socket info is not available");
	                spcInfo.setSocketCount(0);
	            }

	            Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Discovered SPC name="+szName+" ,port number="+nPortNumber+" ,device number=" + nDeviceNumber + " ,vendor=" + nVendor + " ,model="+szModel+" ,index="+nIndex+" socket total=" + nPortsInstalled + " status="+nStatus+" connection ID="+szConnectionId);
	            
	            spcInfoList.add(spcInfo);
            }
            
			// The RPC pass mirrors the SPC pass but reads the RPC column fields, so it relies on
			// the rpcTable tag having been configured.
			if (rpcPresent) {
				HashSet rpcSet = new HashSet();
				rpcSet.add(m_szRpcTableIndexOid + "[]");
				rpcSet.add(m_szRpcTableStatusOid + "[]");
				rpcSet.add(m_szRpcTablePortsInstalledOid + "[]");
				rpcSet.add(m_szRpcTablePortNumberOid + "[]");
				rpcSet.add(m_szRpcTablePduNumberOid + "[]");
				rpcSet.add(m_szRpcTablePduNameOid + "[]");
				rpcSet.add(m_szRpcTableVendorOid + "[]");
				rpcSet.add(m_szRpcTableModelOid + "[]");

                Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Sending SNMP request to get the RPC information");
                Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): rpcSet=" + rpcSet.toString());

                MibMap rpcMibMapTable = session.get(rpcSet);
                MibMap rpcMibMapIndexes = (MibMap) rpcMibMapTable.get(m_szRpcTableIndexOid + "[]");

                Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Evaluating the data returned for RPC...");

                // Rows come from the RPC index column. Any non-RPC vendor here is logged and
                // skipped.
                for (Iterator iter = rpcMibMapIndexes.entrySet().iterator(); iter.hasNext();) {
					Map.Entry mapEntry = (Map.Entry) iter.next();
					String szKey = (String) mapEntry.getKey();

                    int nIndex = ((Integer) rpcMibMapTable.get(m_szRpcTableIndexOid + szKey)).intValue();

					Object oVendor = rpcMibMapTable.get(m_szRpcTableVendorOid + szKey);
					String szVendor = TypeConversion.asString(oVendor, "");

					int nVendor;
					int nType;
					// Only the two RPC vendor strings are accepted here. Both become the same
					// vendor constant with TYPE_RPC2, which getSpcUnitType then matches by model
					// prefix.
					if (szVendor.equalsIgnoreCase("emerson") || szVendor.equalsIgnoreCase("vertiv")) {
						nVendor = SpcInfo.VENDOR_VERTIV;
						nType = SpcInfo.TYPE_RPC2;
					} else {
						Trace.logError(TRACE_CONTEXT, "getSpcAndPmdInfo(): Invalid RPC table vendor=" +szVendor + " for entity ID="+nIndex + " ,skipping this entry");
						continue;
					}

                    Object oStatus = rpcMibMapTable.get(m_szRpcTableStatusOid + szKey);
                    String szStatus = TypeConversion.asString(oStatus, "");

                    int nStatus;
					if (szStatus.equalsIgnoreCase("pending"))
						nStatus = SpcInfo.STATUS_PENDING;
					else if (szStatus.equalsIgnoreCase("loginerr"))
						nStatus = SpcInfo.STATUS_OFFLINE;
					else if (szStatus.equalsIgnoreCase("online"))
						nStatus = SpcInfo.STATUS_ONLINE;
					else
						nStatus = SpcInfo.STATUS_OFFLINE;

					int nPortsInstalled = ((Integer) rpcMibMapTable.get(m_szRpcTablePortsInstalledOid + szKey)).intValue();

					int nPortNumber = ((Integer) rpcMibMapTable.get(m_szRpcTablePortNumberOid + szKey)).intValue();
					int nDeviceNumber = ((Integer) rpcMibMapTable.get(m_szRpcTablePduNumberOid + szKey)).intValue();

					String szName = (String) rpcMibMapTable.get(m_szRpcTablePduNameOid + szKey);
					if (!isValidName(szName)) {
                        szName = createSpcName(applianceProperties, nPortNumber, nDeviceNumber);
                    }

					String szModel = (String) rpcMibMapTable.get(m_szRpcTableModelOid + szKey);
					String szConnectionId = Integer.toString(nIndex);
					if (m_szConnectionIdPrefix != null && m_szConnectionIdPrefix.length() != 0)
						szConnectionId = m_szConnectionIdPrefix + "." + szConnectionId;

					SpcInfo spcInfo = new SpcInfo(nIndex, nPortNumber, nDeviceNumber, nVendor, nType, szName, szModel, nStatus,
                            nPortsInstalled, szConnectionId);

					if (nStatus == SpcInfo.STATUS_ONLINE) {
						Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Getting socket info for RPC device "
								+ szName);

                        List spcSocketInfoList = getSpcSocketInfo(session, spcInfo, applianceProperties);
						spcInfo.setSocketInformation(spcSocketInfoList);
					} else {
						Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): RPC=" + szName + " is offline so socket info is not available");
						spcInfo.setSocketCount(0);
					}

					Trace.logInfo(TRACE_CONTEXT, "getSpcAndPmdInfo(): Discovered RPC name=" + szName
							+ " ,port number=" + nPortNumber + " ,device number=" + nDeviceNumber + " ,vendor=" + nVendor
							+ " ,model=" + szModel + " ,index=" + nIndex + " socket total=" + nPortsInstalled + " status="
							+ nStatus + " connection ID=" + szConnectionId);

					spcInfoList.add(spcInfo);
                }
            }

            return spcInfoList;
        } catch (SnmpOperationException soe) {
			Trace.logError(TRACE_CONTEXT, "getSpcAndPmdInfo(): Mib Access failed", soe);
			throw new NmmCommunicationException(soe);
		}
    }

    /**
     * Requests the index, name and label cells for sockets 1 through spcInfo.getSocketCount() of
     * one device, each addressed as column[device][socket]. It reads the socket index column back
     * as a nested map and appends each key after "[device]" to reach that socket's name and label.
     * Device indexes 11 through 29 use the RPC socket columns; all others use the SPC ones.
     */
    protected List getSpcSocketInfo(ApplianceSnmpSession session, SpcInfo spcInfo, Properties applianceProperties)
			throws NmmCommunicationException {
		ResourceHandler.getInstance();
        try {
            List spcSocketInfoList = new ArrayList();

            int nDeviceIndex = spcInfo.getIndex();
			boolean isRpc;
			// This range test alone chooses between the two socket tables; the type stored in
			// spcInfo is not consulted.
			if (nDeviceIndex >= 11 && nDeviceIndex <= 29) {
				isRpc = true;
			} else {
				isRpc = false;
			}

			HashSet set = new HashSet();
			// Example: device 12 with 3 sockets asks for nine cells, [12][1] through [12][3] in
			// each of the three RPC socket columns.
			for (int nSocketIndex = 1; nSocketIndex <= spcInfo.getSocketCount(); nSocketIndex++) {
				if (isRpc) {
					set.add(m_szRpcSocketTableSocketIndexOid + "[" + nDeviceIndex + "][" + nSocketIndex + "]");

					set.add(m_szRpcSocketTableNameOid + "[" + nDeviceIndex + "][" + nSocketIndex + "]");

					set.add(m_szRpcSocketTableLabelOid + "[" + nDeviceIndex + "][" + nSocketIndex + "]");
				} else {
					set.add(m_szSpcSocketTableSocketIndexOid + "[" + nDeviceIndex + "][" + nSocketIndex + "]");

					set.add(m_szSpcSocketTableNameOid + "[" + nDeviceIndex + "][" + nSocketIndex + "]");

					set.add(m_szSpcSocketTableLabelOid + "[" + nDeviceIndex + "][" + nSocketIndex + "]");
				}
			}

			Trace.logInfo(TRACE_CONTEXT, "getSpcSocketInfo(): Sending SNMP request to get PDU/RPC socket information");
			Trace.logInfo(TRACE_CONTEXT, "getSpcSocketInfo(): " + set.toString());

            MibMap mibMapTable = session.get(set);

			MibMap mibMapIndexes;
			if (isRpc) {
				mibMapIndexes = (MibMap) mibMapTable.get(m_szRpcSocketTableSocketIndexOid + "[" + nDeviceIndex + "][]");
			} else {
				mibMapIndexes = (MibMap) mibMapTable.get(m_szSpcSocketTableSocketIndexOid + "[" + nDeviceIndex + "][]");
			}

			Trace.logInfo(TRACE_CONTEXT, "getSpcSocketInfo(): Evaluating the data returned...");
			Trace.logInfo(TRACE_CONTEXT, "getSpcSocketInfo(): " + mibMapTable.toString());

			for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();

				String szKey = (String) mapEntry.getKey();

				// The index cell's own value is the socket number, used both for naming and for
				// the label fallback.
				Integer integerIndex = (Integer) mapEntry.getValue();

				String szName;
				if (isRpc) {
					szName = (String) mibMapTable.get(m_szRpcSocketTableNameOid + "[" + nDeviceIndex + "]" + szKey);
				} else {
					szName = (String) mibMapTable.get(m_szSpcSocketTableNameOid + "[" + nDeviceIndex + "]" + szKey);
				}

				Trace.logInfo(TRACE_CONTEXT, "getSpcSocketInfo(): Discovered Socket=" + integerIndex + " Name="
						+ szName + " For power device=" + spcInfo.getName());

				// A blank name becomes, for example, "33-44-55 2-1 S4" for appliance port 2,
				// device 1 and socket 4.
				if (!isValidName(szName)) {
                    szName = createSpcSocketName(applianceProperties, spcInfo.getPortNumber(), spcInfo.getDeviceNumber(), integerIndex);
					Trace.logInfo(TRACE_CONTEXT, "getSpcSocketInfo(): Replaced invalid socket name with name=" + szName);
				}

				String szLabel;
				if (isRpc) {
					szLabel = (String) mibMapTable.get(m_szRpcSocketTableLabelOid + "[" + nDeviceIndex + "]" + szKey);
				} else {
					szLabel = (String) mibMapTable.get(m_szSpcSocketTableLabelOid + "[" + nDeviceIndex + "]" + szKey);
				}

				// A blank label falls back to the socket number as text, such as "4".
				if (!isValidName(szLabel)) {
					szLabel = Integer.toString(integerIndex.intValue());
				}

				SpcSocketInfo socketInfo = new SpcSocketInfo(integerIndex, szName, szLabel, null);
				spcSocketInfoList.add(socketInfo);
			}
			return spcSocketInfoList;
		} catch (SnmpOperationException soe) {
			Trace.logError(TRACE_CONTEXT, "getSpcSocketInfo(): Mib Access failed", soe);
			throw new NmmCommunicationException(soe);
		}
	}

    /**
     * Reads the cascade switch table into CsInfo objects in index-map order. createCascadeSwitch
     * later looks these up by appliance port through getCsNameByPort to name switches.
     */
    protected List getCsInfo(ApplianceSnmpSession session) throws NmmCommunicationException {
        List csInfoList = new ArrayList();

		try {

            HashSet set = new HashSet();
			set.add(m_szCsTableIndexOid + "[]");
			set.add(m_szCsTableInputPortOid + "[]");
			set.add(m_szCsTableRipIdOid + "[]");
			set.add(m_szCsTableType + "[]");
			set.add(m_szCsTableChannelsOid + "[]");
			set.add(m_szCsTableStatusOid + "[]");
			set.add(m_szCsTableNameOid + "[]");

			Trace.logInfo(TRACE_CONTEXT,
					"getCsInfo(): Sending SNMP request to get cascade switch information");

            MibMap mibMapTable = session.get(set);
            MibMap mibMapIndexes = (MibMap) mibMapTable.get(m_szCsTableIndexOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getCsInfo(): Evaluating the data returned...");

			for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				String szKey = (String) mapEntry.getKey();

				int nPort = ((Integer) mibMapTable.get(m_szCsTableInputPortOid + szKey)).intValue();
				String szRipId = (String) mibMapTable.get(m_szCsTableRipIdOid + szKey);

                Object oType = mibMapTable.get(m_szCsTableType + szKey);
                String szType = TypeConversion.asString(oType, "");

				int nType;
				// The type text becomes 3 or 4 for the listed values, and 2 for anything else,
				// including a missing cell.
				if (szType.equalsIgnoreCase("autoview2000"))
					nType = 3;
				else if (szType.equalsIgnoreCase("dellGlacierA") || szType.equalsIgnoreCase("dellBlade"))
					nType = 4;
				else
					nType = 2;

				int nChannels = ((Integer) mibMapTable.get(m_szCsTableChannelsOid + szKey)).intValue();

                Object oStatus = mibMapTable.get(m_szCsTableStatusOid + szKey);
                String szStatus = TypeConversion.asString(oStatus, "");

				int nStatus;
				// Status is 1 only for "offline"; every other value gives 2.
				if (szStatus.equalsIgnoreCase("offline"))
					nStatus = 1;
				else
					nStatus = 2;

				String szSwitchName = (String) mibMapTable.get(m_szCsTableNameOid + szKey);

				CsInfo ci = new CsInfo(nPort, szRipId, nType, nChannels, nStatus, szSwitchName);
				csInfoList.add(ci);
				Trace.logInfo(TRACE_CONTEXT, "getCsInfo(): Discovered switch name=" + szSwitchName + " Port=" + nPort
						+ " RIP ID=" + szRipId + " Type=" + nType + " Channels=" + nChannels + " Status=" + nStatus);
			}

			return csInfoList;
		} catch (SnmpOperationException soe) {
			Trace.logError(TRACE_CONTEXT, "getCsInfo(): Mib Access failed", soe);
			throw new NmmCommunicationException(soe);
		}
    }

    /**
     * Reads the entity table into EntityInfo objects, each with an ID, a layered-on ID, a name and
     * a numeric type. isEntityTableSupported reports whether the configured table applies to an
     * appliance; this method does not check it.
     */
    protected List getEntityInfo(ApplianceSnmpSession session) throws NmmCommunicationException {
        List entityInfoList = new ArrayList();

		try {

            HashSet set = new HashSet();
			set.add(m_szEntityTableIndexOid + "[]");
			set.add(m_szEntityTableTypeOid + "[]");
			set.add(m_szEntityTableNameOid + "[]");
			set.add(m_szEntityTableLayeredOnOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getEntityInfo(): Sending SNMP request to get entity information");

            MibMap mibMapTable = session.get(set);
            MibMap mibMapIndexes = (MibMap) mibMapTable.get(m_szEntityTableIndexOid + "[]");

			Trace.logInfo(TRACE_CONTEXT, "getEntityInfo(): Evaluating the data returned...");

			for (Iterator iter = mibMapIndexes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				String szKey = (String) mapEntry.getKey();

				int nId = ((Integer) mibMapTable.get(m_szEntityTableIndexOid + szKey)).intValue();
				int nLayeredOnId = ((Integer) mibMapTable.get(m_szEntityTableLayeredOnOid + szKey)).intValue();
				String szName = (String) mibMapTable.get(m_szEntityTableNameOid + szKey);

                Object oType = mibMapTable.get(m_szEntityTableTypeOid + szKey);
                String szType = TypeConversion.asString(oType, "");

				int nType;
				// The type text maps to 1 through 5 in the listed order, and to 0 otherwise.
				// createSolConnections keeps only type 3, the value given to "sol".
				if (szType.equalsIgnoreCase("dedicatedCli"))
					nType = 1;
				else if (szType.equalsIgnoreCase("serialPort"))
					nType = 2;
				else if (szType.equalsIgnoreCase("sol"))
					nType = 3;
				else if (szType.equalsIgnoreCase("spc"))
					nType = 4;
				else if (szType.equalsIgnoreCase("pmd"))
					nType = 5;
				else
					nType = 0;

				EntityInfo ei = new EntityInfo(nId, nLayeredOnId, szName, nType);
				entityInfoList.add(ei);
                Trace.logInfo(TRACE_CONTEXT, "getEntityInfo(): Discovered entity name=" + szName + " ID=" + nId + " Layered On ID=" + nLayeredOnId + " Type=" + nType);
            }

            return entityInfoList;
        } catch (SnmpOperationException soe) {
            Trace.logError(TRACE_CONTEXT, "getEntityInfo(): Mib Access failed", soe);
            throw new NmmCommunicationException(soe);
        }
    }

    /**
     * Linear search that returns the first port with this number. Returns null when nothing
     * matches or the list is empty.
     */
    protected SerialPortInfo findSerialPort(List serialPortInfoList, int nPortNumber) {
		SerialPortInfo portInfoReturn = null;

		for (Iterator iter = serialPortInfoList.iterator(); iter.hasNext();) {
			SerialPortInfo portInfo = (SerialPortInfo) iter.next();

			if (portInfo.getPortNumber() == nPortNumber) {
				portInfoReturn = portInfo;
				break;
			}
		}

		return portInfoReturn;
	}

    /**
     * Picks a unit type from the device type, vendor, socket count and model. Every branch assigns
     * szUnitType, so the initial text is never returned, and unmatched cases end at
     * avctGenericSpc. For the vendor that is typed by model, the model must be non-null because
     * equalsIgnoreCase is called on it.
     */
    protected String getSpcUnitType(SpcInfo spcInfo) {
		String szUnitType = "needs work";
		String szModel = "Generic";

		if(spcInfo.getType() == SpcInfo.TYPE_SPC) {
        	if (spcInfo.getVendor() == SpcInfo.VENDOR_CYCLADES) {
				// Socket count example: a device of this vendor with 10 sockets gives avctPm10,
				// and one with 12 sockets gives avctGenericSpc.
				switch (spcInfo.getSocketCount()) {
					case 8:
						szUnitType = "avctPm8";
						break;

					case 10:
						szUnitType = "avctPm10";
						break;

					case 20:
						szUnitType = "avctPm20";
						break;

					case 42:
						szUnitType = "avctPm42";
						break;

					default:
						szUnitType = "avctGenericSpc";
						break;
				}
			} else if (spcInfo.getVendor() == SpcInfo.VENDOR_VALTAREX_CYCLADES) {
				szModel = spcInfo.getModel();
				if (szModel.equalsIgnoreCase("PM1024")) {
					szUnitType = "avctPm1024";
				} else if (szModel.equalsIgnoreCase("PM2003")) {
					szUnitType = "avctPm2003";
				} else if (szModel.equalsIgnoreCase("PM2006")) {
					szUnitType = "avctPm2006";
				} else if (szModel.equalsIgnoreCase("PM2024")) {
					szUnitType = "avctPm2024";
				} else if (szModel.equalsIgnoreCase("PM3003")) {
					szUnitType = "avctPm3003";
				} else if (szModel.equalsIgnoreCase("PM3006")) {
					szUnitType = "avctPm3006";
				} else if (szModel.equalsIgnoreCase("PM3024")) {
					szUnitType = "avctPm3024";
				} else if (szModel.equalsIgnoreCase("PM1010")) {
					szUnitType = "avctPm1010";
				} else if (szModel.equalsIgnoreCase("PM1020")) {
					szUnitType = "avctPm1020";
				} else if (szModel.equalsIgnoreCase("PM2010")) {
					szUnitType = "avctPm2010";
				} else if (szModel.equalsIgnoreCase("PM2020")) {
					szUnitType = "avctPm2020";
				} else if (szModel.equalsIgnoreCase("PM3010")) {
					szUnitType = "avctPm3010";
				} else if (szModel.equalsIgnoreCase("PM3020")) {
					szUnitType = "avctPm3020";
				} else {
					szUnitType = "avctGenericSpc";
				}
			} else {
				// The remaining SPC vendors are typed by socket count alone. Only counts 4, 8 and
				// 16 have their own types.
				switch (spcInfo.getSocketCount()) {
					case 4:
						szUnitType = "avctSpc400";
						break;

					case 8:
						szUnitType = "avctSpc800_810";
						break;

					case 16:
						szUnitType = "avctSpc1600_1610";
						break;

					default:
						szUnitType = "avctGenericSpc";
						break;
				}
			}
        } else if(spcInfo.getType() == SpcInfo.TYPE_PMD) {
			switch (spcInfo.getVendor()) {
				case SpcInfo.VENDOR_SERVER_TECHNOLOGY:
					szUnitType = "avctGenericPmdServerTech";
					break;

				case SpcInfo.VENDOR_BAY_TECH:
					szUnitType = "avctGenericPmdBayTech";
                    break;
                default:
                    szUnitType = "avctGenericSpc";
                    break;
            }
		} else if(spcInfo.getType() == SpcInfo.TYPE_RPC2) {
			// RPC models are matched by prefix, so the model must be non-null. Models of no listed
			// family fall back to avctGenericSpc.
			String rpcModel = spcInfo.getModel();
			if(rpcModel.startsWith("MPHB")) {			
				szUnitType = "avctENPMPH2B";
			} else if (rpcModel.startsWith("MPHC")) {
				szUnitType = "avctENPMPH2C";
			} else if (rpcModel.startsWith("MPHM")) {
				szUnitType = "avctENPMPH2M";
			} else if (rpcModel.startsWith("MPHR")) {
				szUnitType = "avctENPMPH2R";
			} else if (rpcModel.startsWith("MPH-NB")) {
				szUnitType = "avctLiebertMPHNB";
			} else if (rpcModel.startsWith("MPH-NC")) {
				szUnitType = "avctLiebertMPHNC";
			} else if (rpcModel.startsWith("MPXPEM")) {
				szUnitType = "avctLiebertMPX";
			} else {
				szUnitType = "avctGenericSpc";
			}
		} else {
            szUnitType = "avctGenericSpc";
        }
		Trace.logInfo(TRACE_CONTEXT + ":getSpcUnitType", "Unit type=" + szUnitType + " for PDU name=" + spcInfo.getName() + " with socket count=" + spcInfo.getSocketCount());
		return szUnitType;
	}

    /**
     * Only two switch types get a unit type. All others return "", which
     * setUnitTypeForCascadeSwitches later replaces with a generic type sized by connection count.
     */
    protected String getCascadeSwitchUnitType(RipInfo ripInfo) {
		String szUnitType = "";

		switch (ripInfo.getSwitchType()) {
			case RipInfo.SW_TYPE_AUTOVIEW_2K:
				szUnitType = "avctAutoView_2000";
				break;

			case RipInfo.SW_TYPE_DELL_BLADE:
				szUnitType = "avctDellBlade";
				break;
			
			default:
				szUnitType = "";
				break;
		}        

		Trace.logInfo(TRACE_CONTEXT, "getSwitchUnitType(): Unit type=" + szUnitType
				+ " for the switch connected to RIP=" + ripInfo.getRipId() + " on appliance port="
				+ ripInfo.getPortNumber());

		return szUnitType;
	}

    /*
     * Take any cascade switches without a MIB assigned unit type and assign a generic unit type,
     * set by the number of connected servers
     */
    protected void setUnitTypeForCascadeSwitches(DiscoveredUnit duAppliance) {
        // Only switches reached through the appliance's cascade KVM connections are visited.
        List dcList = duAppliance.getCascadeKvmConnections();
        Iterator iterConnections = dcList.iterator();
        while (iterConnections.hasNext()) {
            DiscoveredConnection dc = (DiscoveredConnection) iterConnections.next();
            DiscoveredUnit duSwitch = dc.getTargetSideUnit();
            String szUnitType = duSwitch.getType();
            if (szUnitType == null || szUnitType.length() == 0) {
                // Counts the switch's KVM connections, so it gives a meaningful size only after
                // all servers are attached, as happens at the end of
                // createCascadeAndKvmSerialConnections. Example: 16 connections give
                // avctGeneric_SW_1X16, while 12 fall to the default avctGeneric_SW_1X24.
                int nChannels = duSwitch.getKvmConnections().size();
                switch (nChannels) {
                    case 8:
                        szUnitType = "avctGeneric_SW_1X8";
                        break;
                    case 10:
                        szUnitType = "avctBlade_1X10";
                        break;
                    case 16:
                        szUnitType = "avctGeneric_SW_1X16";
                        break;
                    case 24:
                        szUnitType = "avctGeneric_SW_1X24";
                        break;
                    case 32:
                        szUnitType = "avctGeneric_SW_1X32";
                        break;
                    default:
                        szUnitType = "avctGeneric_SW_1X24"; // default switch if no
                                                            // switch in MIB
                }
                duSwitch.setProperty("type", szUnitType);
            }
        }
    }

    /**
     * Links a server straight to an appliance port. The target unit is checked against the serial
     * name pattern and MAC index. The connection uses the appliance port as both port number and
     * label, and the server's RIP ID as connection ID.
     */
    protected void createDirectSerialConnection(DiscoveredUnit duAppliance, ServerInfo serverInfo)
	{
		DiscoveredUnit duTargetDevice = new DiscoveredUnit(serverInfo.getName(), 2);

        String szMacAddress = duAppliance.getMacAddress();
		boolean bIsDefaultName = isDefaultName(szMacAddress, m_szSerialTdNamePattern, duTargetDevice.getFullName(), m_nSerialTdMacIndex);
		duTargetDevice.setIsDefaultName(bIsDefaultName);
		Trace.logInfo(TRACE_CONTEXT, "createDirectSerialConnection: Serial TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());

        String szConnectionId = serverInfo.getRipId();
		int nAppliancePort = serverInfo.getPortNumber();
		DiscoveredConnection serialConnection = new DiscoveredConnection(duAppliance, nAppliancePort,
				"" + nAppliancePort, duTargetDevice, -1, "", szConnectionId,
				2, null);

		duAppliance.addConnection(serialConnection);
	}    

    /**
     * For each SpcInfo, creates a power device unit typed by getSpcUnitType and connects it to its
     * appliance port. The connection is set to status 1 when the device is not online. One
     * connection per socket is then hung off the device unit.
     */
    protected void createCascadeAndPowerConnections(DiscoveredUnit duAppliance, List spcInfoList)
	{
        ResourceHandler rh = ResourceHandler.getInstance();
        for (Iterator iterSpcs = spcInfoList.iterator(); iterSpcs.hasNext();) {
			SpcInfo spcInfo = (SpcInfo) iterSpcs.next();

            DiscoveredUnit duSpc = new DiscoveredUnit(spcInfo.getName(), 3);
            String szUnitType = getSpcUnitType(spcInfo);
            duSpc.setProperty("type", szUnitType);
            // Power devices get sub-category "2", while createCascadeSwitch gives switches "1".
            duSpc.setProperty("cascadeDeviceSubCategory", "2");
            duSpc.setProperty("modelNumber", spcInfo.getModel());

            String szMacAddress = duAppliance.getMacAddress();

            boolean bIsDefaultName = isDefaultName(szMacAddress, m_cascadePowerNamePatterns, duSpc.getFullName(), m_nCascadePowerMacIndex);
			duSpc.setIsDefaultName(bIsDefaultName);
			Trace.logInfo(TRACE_CONTEXT, "createCascadeAndPowerConnections(): Cascade name=" + duSpc.getFullName() + " isDefaultName="
					+ duSpc.isDefaultName());

			int nAppliancePort = spcInfo.getPortNumber();

            // if no user label was set, use port number instead
			String szUserSidePortLabel = "";
			// A resource under units.spc.userlabel.<port> overrides the label. When
			// ResourceHandler throws MissingResourceException, the port number text is used
			// instead, such as "3".
			try {
				String szResourceKey = "units.spc.userlabel." + nAppliancePort;
				szUserSidePortLabel = rh.getResource(szResourceKey);
			} catch (MissingResourceException mre) {
				szUserSidePortLabel = Integer.toString(nAppliancePort);
			}

			// PMD devices use connection type 11; every other device type, RPC included, uses 4.
			int nConnectionType = 4;
			if (spcInfo.getType() == SpcInfo.TYPE_PMD) {
				nConnectionType = 11;
			}

			DiscoveredConnection dcSpc = new DiscoveredConnection(duAppliance, nAppliancePort,
					szUserSidePortLabel, duSpc, -1, "", spcInfo.getConnectionId(), nConnectionType, null);

			if (spcInfo.getStatus() != SpcInfo.STATUS_ONLINE) {
				dcSpc.setConnectionStatus(1);
            }

			duAppliance.addConnection(dcSpc);

			List socketInfoList = spcInfo.getSocketInformation();
			Trace.logInfo(TRACE_CONTEXT, "socketInfoList = " + socketInfoList.toString());

			createPowerConnections(duAppliance, duSpc, socketInfoList);
		}

        Trace.logInfo(TRACE_CONTEXT, "createCascadeAndPowerConnections(): Total cascade connections="
                + duAppliance.getCascadeConnections().size());
	}    

    /**
     * Creates one target unit per socket and checks its name against the power patterns. Each unit
     * is connected to the power device on its socket number, which also serves as the connection
     * ID.
     */
    private void createPowerConnections(DiscoveredUnit duAppliance, DiscoveredUnit duSpc, List socketInfoList)
	{
		for (Iterator iterSockets = socketInfoList.iterator(); iterSockets.hasNext();) {
			SpcSocketInfo spcSocketInfo = (SpcSocketInfo) iterSockets.next();

            DiscoveredUnit duTargetDevice = new DiscoveredUnit(spcSocketInfo.getName(), 2);

            String szMacAddress = duAppliance.getMacAddress();
            boolean bIsDefaultName = isDefaultName(szMacAddress, m_powerTdNamePatterns, duTargetDevice.getFullName(), m_nPowerTdMacIndex);
            duTargetDevice.setIsDefaultName(bIsDefaultName);
            Trace.logInfo(TRACE_CONTEXT, "createPowerConnections(): Power TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());

            String szUserSidePortLabel = spcSocketInfo.getLabel();
			int nSocketNumber = spcSocketInfo.getSocketNumber();

			DiscoveredConnection dcPower = new DiscoveredConnection(duSpc, nSocketNumber,
					szUserSidePortLabel, duTargetDevice, -1, "", "" + nSocketNumber,
					3, null);
			duSpc.addConnection(dcPower);
		}

		String szSpcName = duSpc.getProperty("name");
		Trace.logInfo(TRACE_CONTEXT, "createPowerConnections(): PDU name=" + szSpcName + " total power connections="
				+ duSpc.getPowerConnections().size());
	}    

    /**
     * Attaches each server's RipInfo by RIP ID, changing the servers in place, and returns the
     * servers with no matching RIP. A server with an empty RIP ID matches only if the map has an
     * entry under "".
     */
    protected List combineServerInfoAndRipInfo(List serverInfoList, HashMap hmRipInfo) {
        List serverInfoNoRipFoundList = new ArrayList();
		for (Iterator iterServers = serverInfoList.iterator(); iterServers.hasNext();) {
			ServerInfo serverInfo = (ServerInfo) iterServers.next();

			RipInfo ripInfo = (RipInfo) hmRipInfo.get(serverInfo.getRipId());
			if (ripInfo != null) {
				serverInfo.setRipInfo(ripInfo);
			} else {
				serverInfoNoRipFoundList.add(serverInfo);
			}
		}
        return serverInfoNoRipFoundList;
    }

    /**
     * Every server in serverInfoList needs a RipInfo attached, because getRipInfo() is
     * dereferenced for each one. The unmatched servers returned by combineServerInfoAndRipInfo do
     * not meet this. hmSwitches keys switches by appliance port text, so all servers behind one
     * port share one switch unit.
     */
    protected void createCascadeAndKvmSerialConnections(DiscoveredUnit duAppliance, List serverInfoList, List csInfoList)
	{
		HashMap hmSwitches = new HashMap();

		for (Iterator iterServers = serverInfoList.iterator(); iterServers.hasNext();) {
			ServerInfo serverInfo = (ServerInfo) iterServers.next();

			// A server counts as cascaded when its channel is above zero or its RIP reports a
			// switch. In both branches, the RIP's serial flag then chooses between serial and KVM.
			if (serverInfo.getChannelNumber() > 0 || serverInfo.getRipInfo().isConnectedToSwitch()) {
				if (serverInfo.getRipInfo().usesConnectionTypeSerial()) {
					createCascadedSerialConnection(duAppliance, serverInfo, hmSwitches, csInfoList);
				} else {
					createCascadedKvmConnection(duAppliance, serverInfo, hmSwitches, csInfoList);
				}
            } else {
                if (serverInfo.getRipInfo().usesConnectionTypeSerial()) {
                    createDirectSerialConnection(duAppliance, serverInfo);
                } else {
                    createDirectKvmConnection(duAppliance, serverInfo);
                }
            }
        }

        Trace.logInfo(TRACE_CONTEXT, "createCascadeAndKvmConnections(): Updating connection status of directly attached switches");
        // Visits every cascade KVM connection of the appliance, including the switches of directly
        // attached RIPs, but rewrites only those with a null connection ID.
        for (Iterator iterApplianceConnections = duAppliance.getCascadeKvmConnections().iterator(); iterApplianceConnections.hasNext();) {
			DiscoveredConnection dcCascadeKvm = (DiscoveredConnection) iterApplianceConnections.next();

			// Switch connection has no RIP ID of its own; derive its status from its servers
			if (dcCascadeKvm.getConnectionId() == null)
			{
				// Starts at 1 and becomes 2 as soon as any connection on the switch has status 2.
				// Example: a switch with three servers, one of them at status 2, ends at 2. A
				// connection whose target unit is null stays at 1.
				int nConnectionStatus = 1;
				DiscoveredUnit duCascadeKvm = dcCascadeKvm.getTargetSideUnit();
				if (duCascadeKvm != null) {
					for (Iterator iterSwitchConnections = duCascadeKvm.getConnections().iterator(); iterSwitchConnections
							.hasNext();) {
						DiscoveredConnection dcCascadeSwitch = (DiscoveredConnection) iterSwitchConnections.next();

						if (dcCascadeSwitch.getConnectionStatus() == 2) {
							nConnectionStatus = 2;
							break;
						}
					}
				}
                dcCascadeKvm.setConnectionStatus(nConnectionStatus);
                Trace.logInfo(TRACE_CONTEXT, "createCascadeAndKvmConnections(): Updated connection status for the switch on appliance port="+dcCascadeKvm.getUserSidePort()+" to status="+nConnectionStatus);
            }
		}

        // Runs last so the connection counts it uses include every server attached above.
        setUnitTypeForCascadeSwitches(duAppliance);
    }    

    /**
     * Passes "" and -1 as the MAC and index, so only the video pattern decides the default-name
     * flag. Without a RipInfo, no connection is created and only an error is logged.
     */
    protected void createDirectKvmConnection(DiscoveredUnit duAppliance, ServerInfo serverInfo)
	{
		DiscoveredUnit duTargetDevice = new DiscoveredUnit(serverInfo.getName(), 2);
        
		boolean bIsDefaultName = isDefaultName("", m_szVideoTdNamePattern, duTargetDevice.getFullName(), -1);
        duTargetDevice.setIsDefaultName(bIsDefaultName);
		Trace.logInfo(TRACE_CONTEXT, "createDirectKvmConnection(): KVM TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());        

		int nAppliancePort = serverInfo.getPortNumber();

		RipInfo ripInfo = serverInfo.getRipInfo();
		if (ripInfo != null) {
			String szConnectionId = ripInfo.getRipId();

			DiscoveredConnection dcKvmConnection = new DiscoveredConnection(duAppliance, nAppliancePort,
					""+ nAppliancePort, duTargetDevice, -1, "", szConnectionId,
					1, null);

			if (ripInfo != null && ripInfo.getStatus() != RipInfo.STATUS_ONLINE) {
                dcKvmConnection.setConnectionStatus(1);
            }
            
			duAppliance.addConnection(dcKvmConnection);
        } else {
            Trace.logError(TRACE_CONTEXT, "createDirectKvmConnection(): Connection with no RIP is not supported. No KVM connection created.");
        }
    }    

    /**
     * Attaches a server to the switch on its appliance port. On first use of that port,
     * createCascadeSwitch creates the switch and its appliance connection. If that fails, the
     * method returns before adding anything, although the target unit was already built and
     * checked.
     */
    protected void createCascadedKvmConnection(DiscoveredUnit duAppliance, ServerInfo serverInfo, HashMap hmSwitches, List csInfoList)
	{
		DiscoveredUnit duTargetDevice = new DiscoveredUnit(serverInfo.getName(), 2);

		boolean bIsDefaultName = isDefaultName("", m_szCascadedVideoTdNamePattern, duTargetDevice.getFullName(), -1);
        duTargetDevice.setIsDefaultName(bIsDefaultName);
		Trace.logInfo(TRACE_CONTEXT, "createCascadedKvmConnection(): KVM TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());

		DiscoveredUnit duSwitch = (DiscoveredUnit) hmSwitches.get(serverInfo.getPortNumber() + "");
		if (duSwitch == null) {
            duSwitch = createCascadeSwitch(duAppliance, serverInfo, csInfoList);
            if (duSwitch == null)
			{
				Trace.logError(TRACE_CONTEXT, "createCascadedKvmConnection(): Unable to create cascade switch. No cascaded KVM connection created.");
				return;
			}

			hmSwitches.put(serverInfo.getPortNumber() + "", duSwitch);
		}

        RipInfo ripInfo = serverInfo.getRipInfo();
        String szTdConnectionId = null;
        int nSwitchChannel = 0;
        if (ripInfo != null) {
            // A RIP directly on the appliance identifies the server by its switch channel, used as
            // both channel and connection ID. Otherwise the RIP ID is the connection ID and the
            // channel is the second " - " segment of the path, so "SW1 - 5 - A" gives 5. Such a
            // path needs at least two segments with a number second, or the split index or
            // parseInt throws.
            if (ripInfo.isConnectedDirectlyToAppliance()) {
                szTdConnectionId = Integer.toString(serverInfo.getChannelNumber());
                nSwitchChannel = serverInfo.getChannelNumber();
            } else {
                szTdConnectionId = ripInfo.getRipId();
                String serverPath = serverInfo.getPath();
                String[] segments = serverPath.split(" - ");
                nSwitchChannel = Integer.parseInt(segments[1]);
            }

            DiscoveredConnection dcKvmConnection = new DiscoveredConnection(duSwitch, nSwitchChannel,
                    "" + nSwitchChannel, duTargetDevice, -1, "", szTdConnectionId,
                    1, null);

            if (ripInfo != null && ripInfo.getStatus() != RipInfo.STATUS_ONLINE) {
                dcKvmConnection.setConnectionStatus(1);
            } else if (ripInfo != null && ripInfo.getStatus() == RipInfo.STATUS_ONLINE && ripInfo.isConnectedDirectlyToAppliance() && serverInfo.getPowerStatus() == 1) {
                duTargetDevice.setProperty("powerStatus", "off");
            }

            duSwitch.addConnection(dcKvmConnection);
        } else {
            Trace.logError(TRACE_CONTEXT, "createCascadedKvmConnection(): Connection with no RIP is not supported. No cascaded KVM connection created.");
        }        
    }

    /**
     * Same flow as createCascadedKvmConnection, except that the target is never a default name and
     * the connection type is 2 instead of 1.
     */
    protected void createCascadedSerialConnection(DiscoveredUnit duAppliance, ServerInfo serverInfo, HashMap hmSwitches, List csInfoList)
	{
		DiscoveredUnit duTargetDevice = new DiscoveredUnit(serverInfo.getName(), 2);

        duTargetDevice.setIsDefaultName(false);
        Trace.logInfo(TRACE_CONTEXT, "createCascadedSerialConnection(): Serial TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());
                
        DiscoveredUnit duSwitch = (DiscoveredUnit) hmSwitches.get(serverInfo.getPortNumber() + "");
		if (duSwitch == null) {
            duSwitch = createCascadeSwitch(duAppliance, serverInfo, csInfoList);
            if (duSwitch == null)
			{
				Trace.logError(TRACE_CONTEXT, "createCascadedSerialConnection(): Unable to create cascade switch. No cascaded serial connection created.");
				return;
			}

			hmSwitches.put(serverInfo.getPortNumber() + "", duSwitch);
		}

        RipInfo ripInfo = serverInfo.getRipInfo();
        String szTdConnectionId = null;
        int nSwitchChannel = 0;
        if (ripInfo != null) {
            if (ripInfo.isConnectedDirectlyToAppliance()){
                szTdConnectionId = Integer.toString(serverInfo.getChannelNumber());
                nSwitchChannel = serverInfo.getChannelNumber();
            } else {
                szTdConnectionId = ripInfo.getRipId();
                String serverPath = serverInfo.getPath();
                String[] segments = serverPath.split(" - ");
                nSwitchChannel = Integer.parseInt(segments[1]);
            }

            DiscoveredConnection dcSerialConnection = new DiscoveredConnection(duSwitch, nSwitchChannel,
                    "" + nSwitchChannel, duTargetDevice, -1, "", szTdConnectionId,
                    2, null);

            if (ripInfo != null && ripInfo.getStatus() != RipInfo.STATUS_ONLINE) {
                dcSerialConnection.setConnectionStatus(1);
            } else if (ripInfo != null && ripInfo.getStatus() == RipInfo.STATUS_ONLINE && ripInfo.isConnectedDirectlyToAppliance() && serverInfo.getPowerStatus() == 1) {
                duTargetDevice.setProperty("powerStatus", "off");
            }

            duSwitch.addConnection(dcSerialConnection);
        } else {
            Trace.logError(TRACE_CONTEXT, "createCascadedSerialConnection(): Connection with no RIP is not supported. No cascaded serial connection created.");
        }         
    }    

    /**
     * Keeps entities of type 3, the value getEntityInfo gives to "sol". Each is connected to the
     * appliance with its entity ID as port number, label and connection ID.
     */
    protected void createSolConnections(DiscoveredUnit duAppliance, List entityInfoList)
	{
		for (Iterator iterEntities = entityInfoList.iterator(); iterEntities.hasNext();) {
			EntityInfo entityInfo = (EntityInfo) iterEntities.next();
			if (entityInfo.getType() == 3) {
                DiscoveredUnit duTargetDevice = new DiscoveredUnit(entityInfo.getName(), 2);

                String szMacAddress = duAppliance.getMacAddress();
                boolean bIsDefaultName = isDefaultName(szMacAddress, m_szSolTdNamePattern, duTargetDevice.getFullName(), m_nSolTdMacIndex);
                duTargetDevice.setIsDefaultName(bIsDefaultName);
                Trace.logInfo(TRACE_CONTEXT, "createSolConnections(): SoL TD name=" + duTargetDevice.getFullName() + " isDefaultName=" + duTargetDevice.isDefaultName());                            

				int nId = entityInfo.getId();

				DiscoveredConnection dcSol = new DiscoveredConnection(duAppliance, nId, "" + nId,
						duTargetDevice, -1, "", "" + nId, 12, null);

				duAppliance.addConnection(dcSol);
			}
		}

		Trace.logInfo(TRACE_CONTEXT, "createSolConnections(): Total SoL connections="
				+ duAppliance.getSolConnections().size());
	}    

    /**
     * Names the switch from the cascade table when a row for this port has a name; otherwise it
     * generates one such as "33-44-55 P3 SW". The appliance connection gets the RIP ID only for a
     * directly attached RIP. Other switches get a null ID, which is what the status pass in
     * createCascadeAndKvmSerialConnections looks for. Returns null, adding nothing, when the
     * server has no RipInfo.
     */
    protected DiscoveredUnit createCascadeSwitch(DiscoveredUnit duAppliance, ServerInfo serverInfo, List csInfoList)
	{
		int nAppliancePort = serverInfo.getPortNumber();
		String szSwitchName = "";

        // uses vendor switch name if possible
		if (csInfoList != null) {
            szSwitchName = getCsNameByPort(nAppliancePort, csInfoList);
        }
        // if no vendor name, create one
		if (szSwitchName.length() == 0) {
            szSwitchName = createCascadeSwitchName(duAppliance.getProperties(), nAppliancePort);
        }

		DiscoveredUnit duSwitch = new DiscoveredUnit(szSwitchName, 3);
		
		duSwitch.setProperty("cascadeDeviceSubCategory", "1");

		RipInfo ripInfo = serverInfo.getRipInfo();
		if (ripInfo != null) {
			String szType = getCascadeSwitchUnitType(ripInfo);
			duSwitch.setProperty("type", szType);
		}

		String szSwitchConnectionId = null;

		if (ripInfo != null) {

            if (ripInfo.isConnectedDirectlyToAppliance()) {
                szSwitchConnectionId = ripInfo.getRipId();
            } else {
                szSwitchConnectionId = null;
            }

			DiscoveredConnection dcSwitch = new DiscoveredConnection(duAppliance, nAppliancePort,
					"" + nAppliancePort, duSwitch, -1, "", szSwitchConnectionId,
					1, null);

			// Offline status is applied here only for a direct RIP. Switches behind another RIP
			// get their status from the later status pass.
			if (ripInfo != null && ripInfo.getStatus() != RipInfo.STATUS_ONLINE && ripInfo.isConnectedDirectlyToAppliance()) {
                dcSwitch.setConnectionStatus(1);
            }

			duAppliance.addConnection(dcSwitch);

            return duSwitch;
        } else {
            Trace.logError(TRACE_CONTEXT, "createCascadeSwitch(): Connection with no RIP is not supported. No cascade switch created.");
            return null;
        }        
    }

    /**
     * Stops at the first entry on the port even when its name is null, returning "" rather than
     * searching further.
     */
    protected String getCsNameByPort(int nAppliancePort, List csInfoList) {

        for (Iterator iter = csInfoList.iterator(); iter.hasNext();) {
			CsInfo ci = (CsInfo) iter.next();
			if (ci.getPortNumber() == nAppliancePort) {
				String szName = ci.getName();
				if (szName != null) {
					return szName;
				} else {
					return "";
				}
			}
		}
		return "";

    }

    /**
     * Drops the first nine characters of macAddress1 and turns colons into dashes, so
     * 00:11:22:33:44:55 with port 3 gives "33-44-55 P3 SW". The value must be at least nine
     * characters long, or substring throws. Without macAddress1, ipAddress1 is used; if that is
     * absent too, string concatenation inserts the text null.
     */
    protected String createCascadeSwitchName(Properties applianceProperties, int nAppliancePort) {
        String szSwitchName = "";
        String szMacAddress = applianceProperties.getProperty("macAddress1");
        if (szMacAddress != null) {
            szMacAddress = szMacAddress.substring(9);
            szMacAddress = szMacAddress.replace(':', '-');
            szSwitchName = szMacAddress + " P" + nAppliancePort + " SW";
        } else {
			szSwitchName = applianceProperties.getProperty("ipAddress1") + " P" + nAppliancePort
					+ " SW";
        }

        return szSwitchName;
    }

    /**
     * Uses the same MAC tail as the switch name: port 2, PDU 1 and socket 4 give "33-44-55 2-1
     * S4".
     */
    protected String createSpcSocketName(Properties applianceProperties, int nPortNumber, int nPduNumber, int nSocketNumber)
	{
		String szSocketName = "";
        String szMacAddress = applianceProperties.getProperty("macAddress1");
		if (szMacAddress != null) {
			szMacAddress = szMacAddress.substring(9);
			szMacAddress = szMacAddress.replace(':', '-');
			szSocketName = szMacAddress + " " + nPortNumber + "-" + nPduNumber + " S" + nSocketNumber;
		} else {
			szSocketName = applianceProperties.getProperty("ipAddress1") + " " + nPortNumber + "-" + nPduNumber + " S" + nSocketNumber;
		}

		return szSocketName;
	}    

    /**
     * Port 2 and device 1 give "33-44-55 SPC2 1", or the same suffix after the IP address when
     * there is no MAC.
     */
    protected String createSpcName(Properties applianceProperties, int nPortNumber, int nDeviceNumber) {
        String szSpcName = "";
        String szMacAddress = applianceProperties.getProperty("macAddress1");
        if (szMacAddress != null) {
            szMacAddress = szMacAddress.substring(9);
            szMacAddress = szMacAddress.replace(':', '-');
            szSpcName = szMacAddress + " SPC" + nPortNumber + " " + nDeviceNumber;
        } else {
			szSpcName = applianceProperties.getProperty("ipAddress1") + " SPC" + nPortNumber
					+ " " + nDeviceNumber;
        }

        return szSpcName;
    }

    /**
     * Port 5 gives "33-44-55 P5".
     */
    protected String createPortName(Properties applianceProperties, int nPortNumber)
	{
		String szPortName = "";
        String szMacAddress = applianceProperties.getProperty("macAddress1");
		if (szMacAddress != null) {
			szMacAddress = szMacAddress.substring(9);
			szMacAddress = szMacAddress.replace(':', '-');
			szPortName = szMacAddress + " P" + nPortNumber;
		} else {
			szPortName = applianceProperties.getProperty("ipAddress1") + " P" + nPortNumber;
		}

		return szPortName;
	}    

    /**
     * Rejects null, empty and space-only names. Only the space character counts as blank, so a
     * tab-only name is valid. Example: "   " is invalid, " a" is valid.
     */
    protected boolean isValidName(String szName)
	{
		if ((szName == null) || (szName.length() == 0)) {
			return false;
		}

		boolean bIsValid = false;
		for (int nIndex = 0; nIndex < szName.length(); nIndex++) {
			if (szName.charAt(nIndex) != ' ') {
				bIsValid = true;
				break;
			}
		}

		return bIsValid;
	}    

    /**
     * Returns true only when the entity table has an index column and a minimum version
     * configured, and the appliance's mibMajorVer is at least that minimum. Example: minimum "2"
     * with appliance "3" gives true, and appliance "1" gives false. A non-numeric value on either
     * side is logged and gives false.
     */
    protected boolean isEntityTableSupported(Properties applianceProperties)
	{
		if ((m_szEntityTableIndexOid == null) || (m_szEntityTableIndexOid.length() == 0)) {
			return false;
		}

		if ((m_szEntityTableMibMajorVerValue == null) || (m_szEntityTableMibMajorVerValue.length() == 0)) {
			return false;
		}

		String szMibMajorVer = applianceProperties.getProperty("mibMajorVer");
		if ((szMibMajorVer == null) || (szMibMajorVer.length() == 0)) {
			return false;
		}

		try {
			if (Integer.parseInt(szMibMajorVer) < Integer.parseInt(m_szEntityTableMibMajorVerValue)) {
				return false;
			} else {
				return true;
			}
		} catch (NumberFormatException nfe) {
			Trace.logError(TRACE_CONTEXT, "isEntityTableSupported(): Invalid value for MIB version", nfe);
			return false;
		}
	}    

    /**
     * Uses find, so the pattern may match anywhere in the name unless it anchors itself; "P[0-9]+"
     * matches "33-44-55 P3 SW". The pattern is compiled on every call, and an invalid expression
     * counts as no match.
     */
    private boolean doesNameMatchPattern(String szPattern, String szName)
	{
		try {
			if ((szPattern == null) || (szPattern.length() == 0)) {
				return false;
			}

			Pattern pattern = Pattern.compile(szPattern);
			Matcher matcher = pattern.matcher(szName);

			if (matcher.find() == false) {
				return false;
			} else {
				return true;
			}
		} catch (PatternSyntaxException pse) {
			Trace.logError(TRACE_CONTEXT, "doesNameMatchPattern(): Invalid regular expression", pse);
			return false;
		}
	}

    /**
     * Compares the MAC from its tenth character on with eight characters of the name starting at
     * nMacIndexInName, after turning the name's dashes into colons. For 00:11:22:33:44:55 the MAC
     * tail is "33:44:55", matched by a name holding "33-44-55" at that index. A MAC or name that
     * is too short raises IndexOutOfBoundsException, which gives false.
     */
    private boolean isMacAddressInName(String szMacAddress, String szName, int nMacIndexInName)
	{
        try {            
			String szMacAddressSubstring = szMacAddress.substring(9);
			String szNameSubstring = szName.substring(nMacIndexInName, nMacIndexInName + 8);
			szNameSubstring = szNameSubstring.replace('-', ':');
			        
            return szMacAddressSubstring.equals(szNameSubstring);
		} catch (IndexOutOfBoundsException e) {

			return false;
		}
	}

    /**
     * DOM getAttribute returns "" for an absent attribute, so missing hints leave patterns empty.
     * Missing MAC indexes keep their previous value, -1 by default, through the length checks. A
     * non-numeric index aborts init with ExceptionRequestFailed, but indexes parsed before it keep
     * their new values.
     */
    private void parseDefaultNameHints(Element element) throws ExceptionRequestFailed
	{
		m_szApplianceNamePattern = element.getAttribute("appliance");
		m_szSerialTdNamePattern = element.getAttribute("serialTd");
		m_szVideoTdNamePattern = element.getAttribute("videoTd");
		m_szCascadedVideoTdNamePattern = element.getAttribute("cascadedVideoTd");		
        m_szSolTdNamePattern = element.getAttribute("solTd");
		// Numbered patterns are added to the existing Properties rather than replacing them.
		getNumberedAttributes(m_cascadePowerNamePatterns, "cascadeDevPower", element);
		getNumberedAttributes(m_powerTdNamePatterns, "powerTd", element);

		try {
			String szApplianceMacIndex = element.getAttribute("applianceMacAddrIndex");
			if ((szApplianceMacIndex != null) && (szApplianceMacIndex.length() != 0)) {
                m_nApplianceMacIndex = Integer.parseInt(szApplianceMacIndex);
            }

			String szSerialMacIndex = element.getAttribute("serialTdMacAddrIndex");
			if ((szSerialMacIndex != null) && (szSerialMacIndex.length() != 0)) {
                m_nSerialTdMacIndex = Integer.parseInt(szSerialMacIndex);
            }
            
            String szSolMacIndex = element.getAttribute("solTdMacAddrIndex");
			if ((szSolMacIndex != null) && (szSolMacIndex.length() != 0)) {
                m_nSolTdMacIndex = Integer.parseInt(szSolMacIndex);
            }

			String szCascadeMacIndex = element.getAttribute("cascadeDevPowerMacAddrIndex");
			if ((szCascadeMacIndex != null) && (szCascadeMacIndex.length() != 0)) {
                m_nCascadePowerMacIndex = Integer.parseInt(szCascadeMacIndex);
            }

			String szPowerMacIndex = element.getAttribute("powerTdMacAddrIndex");
			if ((szPowerMacIndex != null) && (szPowerMacIndex.length() != 0)) {
                m_nPowerTdMacIndex = Integer.parseInt(szPowerMacIndex);
            }
		} catch (NumberFormatException nfe) {
			Trace.logError(TRACE_CONTEXT, "parseDefaultNameHints(): Invalid MAC address index", nfe);
			throw new ExceptionRequestFailed();
		}
	}

    /**
     * Attribute names do not always match the field names: connectionPathOid fills the path field
     * and ripIdOid fills the optional RIP field.
     */
    private void parseServerTableOids(Element element)
	{
            
		m_szServerTableIndexOid = element.getAttribute("indexOid");
		m_szServerTableInputPortOid = element.getAttribute("inputPortOid");
		m_szServerTableRipOid = element.getAttribute("ripIdOid");
		m_szServerTableSwitchChannelOid = element.getAttribute("switchChannelOid");
		m_szServerTableNameOid = element.getAttribute("nameOid");
        m_szServerTablePowerStatusOid = element.getAttribute("powerStatusOid");
        m_szServerTablePathOid = element.getAttribute("connectionPathOid");
    }

    private void parseRipTableOids(Element element)
	{
		m_szRipTableIndexOid = element.getAttribute("indexOid");
		m_szRipTableInputPortOid = element.getAttribute("inputPortOid");
		m_szRipTableIdOid = element.getAttribute("ripIdOid");
		m_szRipTableRipTypeOid = element.getAttribute("ripTypeOid");
		m_szRipTableSwitchChannelsOid = element.getAttribute("switchChannelsOid");
		m_szRipTableConnectionLevelOid = element.getAttribute("connectionLevelOid");
		m_szRipTableSwitchTypeOid = element.getAttribute("switchTypeOid");
		m_szRipTableStatusOid = element.getAttribute("statusOid");
	}

	/**
	 * Also reads connectionIdPrefix, which getSpcAndPmdInfo applies to both SPC and RPC connection
	 * IDs. deviceNumberOid fills the SPC number column.
	 */
	private void parseSpcTableOids(Element element)
	{
		m_szSpcTableIndexOid = element.getAttribute("indexOid");
		m_szSpcTableStatusOid = element.getAttribute("statusOid");
		m_szSpcTablePortsInstalledOid = element.getAttribute("portsInstalledOid");
		m_szSpcTablePortNumberOid = element.getAttribute("portNumberOid");
		m_szSpcTableSpcNumberOid = element.getAttribute("deviceNumberOid");
		m_szSpcTableSpcNameOid = element.getAttribute("nameOid");
		m_szSpcTableVendorOid = element.getAttribute("vendorOid");
		m_szConnectionIdPrefix = element.getAttribute("connectionIdPrefix");
		m_szSpcTableModelOid = element.getAttribute("modelOid");
	}

	private void parseSpcSocketTableOids(Element element)
	{
		m_szSpcSocketTableSocketIndexOid = element.getAttribute("socketIndexOid");
		m_szSpcSocketTableNameOid = element.getAttribute("nameOid");
		m_szSpcSocketTableLabelOid = element.getAttribute("labelOid");
	}

	/**
	 * Uses the same attribute names as spcTable, but reads no prefix of its own.
	 */
	private void parseRpcTableOids(Element element)
	{
		m_szRpcTableIndexOid = element.getAttribute("indexOid");
		m_szRpcTableStatusOid = element.getAttribute("statusOid");
		m_szRpcTablePortsInstalledOid = element.getAttribute("portsInstalledOid");		
		m_szRpcTablePortNumberOid = element.getAttribute("portNumberOid");
		m_szRpcTablePduNumberOid = element.getAttribute("deviceNumberOid");
		m_szRpcTablePduNameOid = element.getAttribute("nameOid");
		m_szRpcTableVendorOid = element.getAttribute("vendorOid");
		m_szRpcTableModelOid = element.getAttribute("modelOid");
	}

	private void parseRpcSocketTableOids(Element element)
	{
		m_szRpcSocketTableSocketIndexOid = element.getAttribute("socketIndexOid");
		m_szRpcSocketTableNameOid = element.getAttribute("nameOid");
		m_szRpcSocketTableLabelOid = element.getAttribute("labelOid");
	}    

    private void parseCsTableOids(Element element)
	{
		m_szCsTableMibMajorVerValue = element.getAttribute("mibMajorVerValue");

		m_szCsTableIndexOid = element.getAttribute("indexOid");
		m_szCsTableInputPortOid = element.getAttribute("inputPortOid");
		m_szCsTableRipIdOid = element.getAttribute("ripIdOid");
		m_szCsTableType = element.getAttribute("typeOid");
		m_szCsTableChannelsOid = element.getAttribute("channelsOid");
		m_szCsTableStatusOid = element.getAttribute("statusOid");
		m_szCsTableNameOid = element.getAttribute("nameOid");
	}

	private void parseEntityTableOids(Element element) {
		m_szEntityTableMibMajorVerValue = element.getAttribute("mibMajorVerValue");

        m_szEntityTableIndexOid = element.getAttribute("indexOid");
		m_szEntityTableTypeOid = element.getAttribute("typeOid");
		m_szEntityTableNameOid = element.getAttribute("nameOid");
        m_szEntityTableLayeredOnOid = element.getAttribute("layeredOnOid");
    }

    /**
     * Reads name1, name2 and so on until the first missing or empty attribute, so a gap ends the
     * list. For example, powerTd1 and powerTd3 without powerTd2 store only powerTd1.
     */
    private void getNumberedAttributes(Properties props, String szAttrName, Element element) {
        int nAttrNum = 1;
		while (true) {
			String szName = szAttrName + nAttrNum;
			String szValue = element.getAttribute(szName);

			if ((szValue != null) && (szValue.length() != 0)) {
				props.put(szName, szValue);
				nAttrNum++;
			} else {
				break;
			}
		}
	}
    
    //  Checks if we should do a full discovery or not   
    private boolean isFullDiscoveryNeeded(Map discoverInfo) {
        // Returns false when the status is "avctNotResponding", or when it is "avctResponding"
        // with a type different from the Nmm's "snmp" ID. A missing status, a missing type or any
        // other status gives true.
        String protoStatus = (String) discoverInfo.get("AvctAsmpStatus");       
        if (protoStatus != null) {
            if (protoStatus.equals("avctResponding")) {
                String protoType = (String) discoverInfo.get("AvctAsmpType");                
                String nmmId = m_nmm.getId("snmp");
                if (protoType != null && !protoType.equals(nmmId)) return false;
            }
            else if (protoStatus.equals("avctNotResponding")) return false;
        }
        return true;
    }
}
