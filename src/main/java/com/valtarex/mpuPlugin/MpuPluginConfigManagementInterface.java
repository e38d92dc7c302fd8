/*
 * Implements the DSView configuration-management callbacks for units handled by this plugin,
 * working on the untyped attribute maps that DSView passes in and expects back. Discovery finds a
 * unit's NMM descriptor from its type, its SNMP system object id or its AIDP model. It asks that
 * descriptor's Discover feature for a DiscoveredUnit, then flattens the unit and its KVM, serial,
 * cascade and power connections into nested maps keyed by Avct attribute names. The other calls
 * either open a per-call ASMP connection or build a Unit from the controller map, then hand off to
 * helpers or feature interfaces. These cover indicator counters, name pushes, enrollment and
 * security, file pull and push, and version or reboot data. The only instance field is the plugin
 * main object, which supplies the DSView interface to the enrollment and name-push helpers.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.EnrollmentHelper;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PowerMgmtHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.configtemplates.ConfigTemplateSupport;
import com.valtarex.mpuPlugin.nmms.discover.DiscoverHelper;
import com.valtarex.mpuPlugin.nmms.discover.DiscoveredConnection;
import com.valtarex.mpuPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.mpuPlugin.nmms.interfaces.ConfigFileFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.DataFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.DiscoverFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.UpgradeFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.User;
import com.valtarex.mpuPlugin.pushpull.PushPullObject;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.services.NmmService;
import com.valtarex.mpuPlugin.utils.PluginUtils;
import com.valtarex.mpuPlugin.utils.Utils;
import com.valtarex.protocols.aidp.Aidp;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;
import com.valtarex.protocols.aidp.AidpSession;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every public method takes and returns raw Map and List objects whose keys are DSView attribute
 * names; errors that reach DSView surface as DSViewException, while several lookups log the
 * problem and return an empty or partial result instead.
 */
public class MpuPluginConfigManagementInterface implements ConfigManagementInterface
{
    /**
     * Context tag passed to every Trace call in this class so its log lines can be grouped.
     */
    private static final String TRACE_CONTEXT = "mpuPluginConfigManagementInterface";
    /**
     * Key under which configuredDiscovery stores the unit's certificate key size inside the unit's
     * AvctExtendedProperties map.
     */
    public static final String APPLIANCE_SUPPORTED_KEY_SIZE = "AvctApplianceKeySize";
    /**
     * Owning plugin object; enroll, deenroll, setSecurity and pushNames take the DSView interface
     * from it, so it must be set before any of those run.
     */
    private MpuPlugAddOn m_pluginMain = null;
    private static Integer m_UnitSyncCounter = new Integer(0);
    private static Boolean m_bUseUnitSyncDefaultInfo = Boolean.TRUE;
    private static Boolean m_bAddConn = Boolean.FALSE;

    /**
     * MpuPluginConfigManagementInterface constructor.
     */
    public MpuPluginConfigManagementInterface(MpuPlugAddOn plugInAddOn)
    {
        super();

        m_pluginMain = plugInAddOn;
    }

    public List discovery(Map entityMap, Map configMap) throws DSViewException
    {
        List results = new ArrayList();
        Trace.logInfo(TRACE_CONTEXT, "discovery() entered");

        String szClassification = (String)entityMap.get("AvctClassification");
        if (szClassification == null)
        {
            throw new DSViewException(1001);
        }
        
        // Only configured, unit and range classifications are accepted; an unknown value gets the
        // same 1001 code as a missing one.
        if (!szClassification.equals("avctConfiguredDiscovery") &&
            !szClassification.equals("avctUnit") &&
            !szClassification.equals("avctRangeDiscovery"))
        {
            throw new DSViewException(1001);
        }

        //
        // If Unit is not responding, don't bother trying discover it
        //
        String status = (String)configMap.get("AvctAsmpStatus");
        // A unit already marked not responding in configMap is refused at once, with the status
        // string itself as the exception message, so no network traffic is attempted.
        if (status != null && status.equals("avctNotResponding"))
        {
            throw new DSViewException(status);
        }

        Trace.logInfo(TRACE_CONTEXT, "discovery(): calling configuredDiscovery()");
        results = configuredDiscovery(entityMap, configMap);

        return results;
    }

    /**
     * Builds the unit map for one address and returns it as a one-element list. The list is empty
     * when the NMM lookup fails, the NMM has no Discover feature, or discovery yields nothing.
     * Both entityMap and configMap can be modified in place.
     */
    public List configuredDiscovery(Map entityMap, Map configMap) throws DSViewException
    {
        List results = new ArrayList();
        Trace.logInfo(TRACE_CONTEXT, "configuredDiscovery() entered");

        Map map = new HashMap();
        List connList = new ArrayList();
        DiscoveredUnit du = null;
        Nmm nmm = null;
        
        String ipAddress = (String)entityMap.get("AvctAddress");
        String type = (String)entityMap.get("AvctType");
        
        Trace.logInfo(TRACE_CONTEXT, "mpuPluginConfigManagementInterface.configuredDiscovery() called, ip address: " + ipAddress);

        try
        {    
            // Without a type, the unit is identified by reading its SNMP system object id over
            // ASMP with the read community and mapping that id to an NMM; the resolved type is
            // written back into the caller's entityMap.
            if (type == null)
            {
                String szCommunity = (String)entityMap.get("AvctReadCommunity");

                String sysObjId = DiscoverHelper.getSysObjectIdViaAsmp(ipAddress,szCommunity,configMap);

                nmm = NmmService.getInstance().findNmmBySysObjId(sysObjId);
                type = nmm.getId("nmmApiType");
                entityMap.put("AvctType", type);
            }
            else
            {
                nmm = NmmService.getInstance().findNmmByEntityType(type);
            }
            
            // The Discover feature is optional per NMM; a missing one is not an error, just an
            // empty result.
            DiscoverFeatureInterface dfi = (DiscoverFeatureInterface)nmm.getFeatureInterface("Discover");
            if (dfi == null)
            {
                Trace.logInfo(TRACE_CONTEXT, "configuredDiscovery() returning no DFI, ip address: " + ipAddress);
                return new ArrayList();
            }
            
            // When the entity already carries a certificate, discovery works from a Unit built
            // from the entity map; otherwise the raw entity and config maps are handed over.
            if(entityMap.containsKey("AvctUnitCertificate"))
            {
                Unit unit = new Unit(entityMap);
                du = dfi.discover(unit);
            }
            else
            {
                du = dfi.discover(entityMap, configMap);
            }
            
            // A null unit means no usable answer; any non-null unit sets AvctAsmpStatus to
            // responding in configMap, which is the value the discovery() guard checks.
            if (du == null)
            {
                Trace.logInfo(TRACE_CONTEXT, "configuredDiscovery(): dfi.discover() returned null unit for " + ipAddress);
                return java.util.Collections.EMPTY_LIST;
            }
            else
            {
                // since we got some response from unit, we need to mark unit as responding.
                configMap.put("AvctAsmpStatus", "avctResponding");
            }
        }
        catch (NmmOperationException noe)
        {
            // NMM lookup or discovery failures are logged and reduced to an empty list rather than
            // thrown, so range discovery simply adds nothing for such a node.
            Trace.logError(TRACE_CONTEXT, "configuredDiscovery(): NmmOperationException", noe);
            return new ArrayList();
        }

        // AvctZConnections is given the list object before any connection is added; the loop below
        // fills that same list, so the map sees every entry.
        map.put("AvctClassification", "avctUnit");
        map.put("AvctName", du.getName());
        map.put("AvctAddress", du.getAddress());
        map.put("AvctType", du.getType());
        // Same key as the line above, so the type resolved earlier in this method replaces the one
        // reported by the discovered unit.
        map.put("AvctType", type);
        map.put("AvctMacAddress", du.getMacAddress());
        map.put("AvctMigrationNeeded", "false");
        map.put("AvctZConnections", connList);
        
        map.put("AvctPartNumber",du.getPartNumber());
        map.put("AvctSerialNumber",du.getSerialNumber());
        map.put("AvctAssetTag",du.getAssetTag());
        map.put("AvctDescription",du.getSysDescription());
        map.put("AvctIsManagable",du.isManagable());

        Map extMap = new HashMap();
        // The key size is the certKeySize property with its first 11 characters dropped, so that
        // property must be present and at least 11 characters long.
        extMap.put(APPLIANCE_SUPPORTED_KEY_SIZE, du.getProperty("certKeySize").substring(11));
        map.put("AvctExtendedProperties", extMap);

        // Only connections whose user-side unit is this unit are mapped. Branch order matters: a
        // cascade KVM link also passes the plain type-1 test, so it must be checked first to be
        // expanded as a switch instead of a single server.
        for (Iterator conns = du.getConnections().iterator(); conns.hasNext();)
        {
            DiscoveredConnection dc = (DiscoveredConnection)conns.next();

            if ((dc.getConnectionType() == 1) &&
                (dc.isCascadeKvmConnection()) &&
                (dc.getUserSideUnit().getName().equals(du.getName())))
            {
                // A cascade switch link becomes one connection whose far end lists the switch's
                // own servers.
                addCascadeSwitch(dc, connList);
            }
            else if ((dc.getConnectionType() == 1) &&
                     (dc.getUserSideUnit().getName().equals(du.getName())))
            {
                // Type 1 and type 2 links both go through addServer at level 1, which labels type
                // 2 as serial and every other type as KVM.
                addServer(1, dc, connList);
            }
            else if ((dc.getConnectionType() == 2) &&
                     (dc.getUserSideUnit().getName().equals(du.getName())))
            {
                addServer(1, dc, connList);
            }
            else if ((dc.isCascadeSpcConnection()) &&
                     (dc.getUserSideUnit().getName().equals(du.getName())))
            {
                // SPC and PMD cascades share addPowerDevice and differ only in the connection type
                // string written into the map.
                addPowerDevice(dc, connList, "avctSpc");
            }
            else if ((dc.isCascadePmdConnection()) &&
                     (dc.getUserSideUnit().getName().equals(du.getName())))
            {
                addPowerDevice(dc, connList, "avctPmd");
            }
        }

        results.add(map);
        Trace.logInfo(TRACE_CONTEXT, "configuredDiscovery() returning unit, ip address: " + ipAddress);

        return results;
    }

    /**
     * Find all IPV6 enabled nodes in an IPV6 network by doing the following:
     *  - Send a multicast AIDP message
     *  - Collect a list of all AIDP discover units
     *  - Filter the list to nodes who are also NMMs
     *  - Call discovery() to discover all NMM units
     *
     * entityMap must contain the following elements:
     *  - AvctDiscoverIpv6Network, the IPV6 address which identifies the target IPV6 network
     *  - AvctDiscoverIpv6Bits, the length of the prefix for the IPV6 network (in bits)
     */
    public List discoveryByRange(Map entityMap, Map discoveryInfoMap) throws DSViewException
    {
        Trace.logInfo(TRACE_CONTEXT, "discoverByRange() entered");

        String ipV6Net = (String)entityMap.get("AvctDiscoverIpv6Network");
        if ((ipV6Net == null) || (ipV6Net.length() == 0))
        {
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): no IPV6 Address entered");
            throw new DSViewException("No IPV6 Range passed");
        }
        String prefixLen = (String)entityMap.get("AvctDiscoverIpv6Bits");
        if ((prefixLen == null) || (prefixLen.length() == 0))
        {
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): no IPV6 Prefix Length entered");
            throw new DSViewException("No IPV6 Prefix Length entered");
        }
        // A prefix that is present but not an integer falls back to 64 with only a log entry; an
        // empty or missing one was already rejected above.
        int prefixLength = 64;
        try
        {
            prefixLength = Integer.parseInt(prefixLen);
        }
        catch (NumberFormatException ex)
        {
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): invalid IPV6 Prefix, defaulting to prefix= 64");
        }

        // Need to convert to InetAddress in order to construct
        // the AidpSession object so that discoverIPV6() can be called.
        InetAddress ia = null;
        try
        {
            // Literal IPv6 text converts directly; if conversion fails, the call ends with a
            // DSViewException.
            ia = InetAddress.getByName(ipV6Net);
        }
        catch (UnknownHostException uhe)
        {
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): could not convert " + ipV6Net + " to an InetAddress ");
            throw new DSViewException("Could not convert address");
        }

        // The multicast group follows the target network's scope: organisation-local when Utils
        // judges the first address byte to be org-local, else link-local for a link-local address,
        // else global. The org-local test runs first, so it wins if both could match.
        String mcAddr = Aidp.AIDP_MULTICAST_GROUP_GL;    // Default to global
        if (Utils.isOrgLocalAddress(ia.getAddress()[0]))
        {
            mcAddr = Aidp.AIDP_MULTICAST_GROUP_OL;
        }
        else if (ia.isLinkLocalAddress())
        {
            mcAddr = Aidp.AIDP_MULTICAST_GROUP_LL;
        }

        AidpDiscoverInfo[] adi = null;
        try
        {
            AidpSession sess = new AidpSession(InetAddress.getByName(mcAddr));
            // The AIDP query is limited to the given network and prefix length; an I/O failure
            // surfaces as a DSViewException carrying the IOException message.
            adi = sess.discoverIPV6(ia, prefixLength);
        }
        catch (UnknownHostException uhe)
        {
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): could not convert " + mcAddr + " to an InetAddress ");
            throw new DSViewException("Could not convert address");
        }
        catch (IOException ioe)
        {
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): received IOException when discoverIPV6() called");
            throw new DSViewException(ioe.getMessage());
        }
        
        if (adi != null)
        {
            ArrayList duList = new ArrayList();
            // AIDP model ids that some NMM registers; nodes reporting any other model are ignored.
            Set ids = NmmService.getInstance().getIds("aidp");
            
            for (int i=0; i < adi.length; i++)
            {
                // For each result, determine if the node is managed by NM
                String aidpType = "" + adi[i].getModel();
                if (ids.contains(aidpType))
                {
                    // Add the new address into the map, then call discovery()
                    // This should fill in as much unit info as possible.
                    Map newMap = new HashMap();
                    // Each node gets its own copy of the request map with its address and type
                    // added, so the caller's entityMap stays unchanged and one node's values
                    // cannot carry over to the next.
                    newMap.putAll(entityMap);
                    newMap.put("AvctAddress", adi[i].getIpAddress().toString());

                    try
                    {
                        Nmm nmm = NmmService.getInstance().findNmmByAidpType(aidpType);
                        newMap.put("AvctType", nmm.getId("nmmApiType"));
                    }
                    catch (NmmOperationException noe)
                    {
                        // A model that is in the id set but has no NMM found for it is skipped
                        // instead of failing the scan.
                        continue;
                    }
                    
                    // The same discoveryInfoMap is passed for every node, so a status one
                    // discovery writes is seen by the next; an exception from discovery() ends the
                    // whole scan, while an empty result just adds nothing.
                    List dl = discovery(newMap, discoveryInfoMap);
                    if ((dl != null) && !dl.isEmpty())
                    {
                        duList.addAll(dl);
                    }
                }
            }
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): returning List");
            return(duList);
        }
        else
        {
            // Null, not an empty list, is returned when AIDP produced no result array, so callers
            // must handle both.
            Trace.logInfo(TRACE_CONTEXT, "discoverByRange(): returning NULL");
            // If nothing found, return null
            return null;
        }
    }


    public int computeNetPrefixLen(InetAddress ia)
    {
        byte [] addr = ia.getAddress();

        int len = addr.length;
        int mask = len * 8;
        byte currByte, checkMask;
        for (int i=(len-1); i>= 0; i--)
        {
            currByte = addr[i];
            checkMask = (byte)0x01;
            for (int j=0; j<8; j++)
            {
                if ((currByte & checkMask) == checkMask)
                {
                    // Found the lowest set bit, stop
                    i = -1;
                    break;
                }
                else
                {
                    // All 0's in this location; decrement the length
                    mask--;
                    // The eighth test mask is 0x80, which is negative as a byte, but both sides of
                    // the & comparison are promoted the same way, so a set top bit still matches.
                    checkMask = (byte)(checkMask << 1);
                }
            }
        }
        return(mask);
    }


    /**
     * Appends one connection map for a server link. Levels 1 and 2 write the same port, label,
     * identifier and type fields; any other level adds only the status and the end point.
     */
    private void addServer(int level, DiscoveredConnection dc, List connList)
    {
        Map connMap = new HashMap();
        connList.add(connMap);

        connMap.put("AvctClassification", "avctConnection");

        int connType = dc.getConnectionType();
        String szConnType = null;
        // Connection type 2 is labelled serial; every other type is labelled KVM.
        if (2 == connType)
        {
            szConnType = "avctSerial";
        }
        else
        {
            szConnType = "avctKvm";
        }

        if (level == 1)
        {
            connMap.put("AvctAEndPort", new Integer(dc.getUserSidePort()));
            connMap.put("AvctAEndLabel", dc.getUserSideLabel());
            connMap.put("AvctZEndPort", new Integer(dc.getTargetSidePort()));
            connMap.put("AvctZEndLabel", dc.getTargetSideLabel());
            connMap.put("AvctIdentifier", dc.getConnectionId());
            connMap.put("AvctType", szConnType);
        }
        else if (level == 2)
        {
            connMap.put("AvctAEndPort", new Integer(dc.getUserSidePort()));
            connMap.put("AvctAEndLabel", dc.getUserSideLabel());
            connMap.put("AvctZEndPort", new Integer(dc.getTargetSidePort()));
            connMap.put("AvctZEndLabel", dc.getTargetSideLabel());
            connMap.put("AvctIdentifier", dc.getConnectionId());
            connMap.put("AvctType", szConnType);
        }

        if(dc.isOnlineConnection())
            connMap.put("AvctStatus", "avctOnline");
        else
            connMap.put("AvctStatus", "avctOffline");

        Map endPointMap = new HashMap();
        DiscoveredUnit du = dc.getTargetSideUnit();
        // Without a target-side unit, no AvctZEnd entry is written for this connection.
        if (du != null)
        {
            endPointMap.put("AvctClassification", "avctUnit");
            endPointMap.put("AvctName", du.getName());
            // Target power status comes only from the unit's online flag: online reads as on,
            // anything else as off.
            if(du.isStatusOnline())
                endPointMap.put("AvctPowerStatus", "avctOn");
            else
                endPointMap.put("AvctPowerStatus", "avctOff");

            endPointMap.put("AvctIsDefaultName", du.isDefaultName());
            connMap.put("AvctZEnd", endPointMap);
        }
    }

    /**
     * Records a cascade power device (SPC or PMD, per pduConnType) as one connection whose Z end
     * carries the device's own outlet connections. Nothing at all is added when the link has no
     * target-side unit.
     */
    private void addPowerDevice(DiscoveredConnection dc, List connList, String pduConnType)
    {
        List spcConnList = new ArrayList();

        DiscoveredUnit spcUnit = dc.getTargetSideUnit();
        if (spcUnit != null)
        {
            for (Iterator conns = spcUnit.getConnections().iterator(); conns.hasNext();)
            {
                DiscoveredConnection spcDc = (DiscoveredConnection)conns.next();
                // Only type 3 links that start at the power device itself become outlet entries.
                if ((spcDc.getConnectionType() == 3) &&
                    (spcDc.getUserSideUnit().getName().equals(spcUnit.getName())))
                {
                    addPowerTarget(spcDc, spcConnList);
                }
            }

            Map connMap = new HashMap();

            connList.add(connMap);

            connMap.put("AvctClassification", "avctConnection");
            connMap.put("AvctAEndPort", new Integer(dc.getUserSidePort()));
            connMap.put("AvctAEndLabel", dc.getUserSideLabel());
            connMap.put("AvctZEndPort", new Integer(dc.getTargetSidePort()));
            connMap.put("AvctZEndLabel", dc.getTargetSideLabel());
            connMap.put("AvctIdentifier", dc.getConnectionId());
            connMap.put("AvctType", pduConnType);

            if(dc.isOnlineConnection()) {
                connMap.put("AvctStatus", "avctOnline");
            }
            else {
                connMap.put("AvctStatus", "avctOffline");
            }

            Map endPointMap = new HashMap();
            endPointMap.put("AvctClassification", "avctUnit");
            endPointMap.put("AvctName", spcUnit.getName());
            endPointMap.put("AvctType", spcUnit.getType());
            // The power device itself is always reported as on, unlike servers, whose state comes
            // from their online flag.
            endPointMap.put("AvctPowerStatus", "avctOn");
            endPointMap.put("AvctZConnections", spcConnList);
            
            Map endPointExtMap = new HashMap();
            String spcType = spcUnit.getType();
            // Types in this list are reported as not switched; any other type, including an
            // unknown one, counts as switched.
            if(spcType.equals("avctPm1024") || spcType.equals("avctPm2003") ||
               spcType.equals("avctPm2006") || spcType.equals("avctPm2024") ||
               spcType.equals("avctPm1010") || spcType.equals("avctPm1020") ||
               spcType.equals("avctPm2010") || spcType.equals("avctPm2020")
               )
                endPointExtMap.put("AvctIsSwitchedPower", false);
            else
                endPointExtMap.put("AvctIsSwitchedPower", true);
                                    
            endPointMap.put("AvctExtendedProperties", endPointExtMap);

            connMap.put("AvctZEnd", endPointMap);
        }
    }

    /**
     * Appends one outlet-to-target link. Outlets have no Z-end port, so the port is -1 and the
     * label is empty. The metered and switched flags come from the user-side power device, not the
     * target. The two lists are independent: avctENPMPH2M is metered and not switched, while
     * avctPm3003 is metered and switched.
     */
    private void addPowerTarget(DiscoveredConnection dc, List connList)
    {
        Map connMap = new HashMap();
        connList.add(connMap);

        connMap.put("AvctClassification", "avctConnection");
        connMap.put("AvctAEndPort", new Integer(dc.getUserSidePort()));
        connMap.put("AvctAEndLabel", dc.getUserSideLabel());
        connMap.put("AvctZEndPort",  new Integer(-1));
        connMap.put("AvctZEndLabel", "");
        connMap.put("AvctIdentifier", dc.getConnectionId());
        connMap.put("AvctType", "avctPower");

        if(dc.isOnlineConnection())
            connMap.put("AvctStatus", "avctOnline");
        else
            connMap.put("AvctStatus", "avctOffline");

            Map endPointMap = new HashMap();
        DiscoveredUnit du = dc.getTargetSideUnit();

        endPointMap.put("AvctClassification", "avctUnit");
        // A missing target unit still yields an end-point map, with no name and power off.
        if(du != null)
            endPointMap.put("AvctName", du.getName());

        if(du != null && du.isStatusOnline())
            endPointMap.put("AvctPowerStatus", "avctOn");
        else
            endPointMap.put("AvctPowerStatus", "avctOff");

        Map endPointExtMap = new HashMap();
            
        String spcType = dc.getUserSideUnit().getType();
        if(spcType.equals("avctPm2003")     || spcType.equals("avctPm2006")    ||
           spcType.equals("avctPm2024")     || spcType.equals("avctPm3003")    ||
           spcType.equals("avctPm3006")     || spcType.equals("avctPm3024")    ||
           spcType.equals("avctPm2010")     || spcType.equals("avctPm2020")    ||
           spcType.equals("avctPm3010")     || spcType.equals("avctPm3020")    ||
           spcType.equals("avctLiebertMPX") || spcType.equals("avctENPMPH2M")  ||
           spcType.equals("avctENPMPH2R"))

            endPointExtMap.put("AvctIsMeteredPower", true);
        else
            endPointExtMap.put("AvctIsMeteredPower", false);
        
        if(spcType.equals("avctPm1024")  || spcType.equals("avctPm2003")    ||
           spcType.equals("avctPm2006")  || spcType.equals("avctPm2024")    ||
           spcType.equals("avctPm1010")  || spcType.equals("avctPm1020")    ||
           spcType.equals("avctPm2010")  || spcType.equals("avctPm2020")    ||
           spcType.equals("avctLiebertMPHNB")  || spcType.equals("avctENPMPH2B") || 
           spcType.equals("avctENPMPH2M"))
            endPointExtMap.put("AvctIsSwitchedPower", false);
        else
            endPointExtMap.put("AvctIsSwitchedPower", true);

        endPointMap.put("AvctExtendedProperties", endPointExtMap);

        connMap.put("AvctZEnd", endPointMap);
    }

    /**
     * Expands a cascaded KVM switch: its type 1 and 2 links become level 2 server entries under
     * the switch's end point, and the switch itself becomes one KVM connection in connList. Unlike
     * addServer and addPowerDevice, this method requires a non-null target-side unit.
     */
    private void addCascadeSwitch(DiscoveredConnection dc, List connList)
    {
        List switchConnList = new ArrayList();

        DiscoveredUnit cascadeUnit = dc.getTargetSideUnit();
        for (Iterator conns = cascadeUnit.getConnections().iterator(); conns.hasNext();)
        {
            DiscoveredConnection serverDc = (DiscoveredConnection)conns.next();
            if (serverDc.getConnectionType() == 1 ||
                serverDc.getConnectionType() == 2)
            {
                addServer(2, serverDc, switchConnList);
            }
        }

        Map connMap = new HashMap();
        connList.add(connMap);

        connMap.put("AvctClassification", "avctConnection");
        connMap.put("AvctAEndPort", new Integer(dc.getUserSidePort()));
        connMap.put("AvctAEndLabel", dc.getUserSideLabel());
        connMap.put("AvctZEndPort", new Integer(dc.getTargetSidePort()));
        connMap.put("AvctZEndLabel", dc.getTargetSideLabel());
        connMap.put("AvctIdentifier", dc.getConnectionId());
        connMap.put("AvctType", "avctKvm");

        if(dc.isOnlineConnection())
            connMap.put("AvctStatus", "avctOnline");
        else
            connMap.put("AvctStatus", "avctOffline");


        Map endPointMap = new HashMap();
        endPointMap.put("AvctClassification", "avctUnit");
        endPointMap.put("AvctName", cascadeUnit.getName());
        // The switch type is chosen as follows: any non-empty unit type is used as it is,
        // including the two named ones. Only an empty type is guessed from the server count, e.g.
        // 6 servers give avctGeneric_SW_1X8 and 10 give avctBlade_1X10. With no servers or more
        // than 16, the initial 1X24 value stays.
        String switchType="avctGeneric_SW_1X24";
        if(cascadeUnit.getType().equals("avctAutoView_2000"))
        {
            switchType="avctAutoView_2000";
        }
        else if(cascadeUnit.getType().equals("avctDellBlade"))
        {
            switchType="avctDellBlade";
        }
        else if(!cascadeUnit.getType().equals(""))
        {
                switchType=cascadeUnit.getType();
        }
        else
        {
        switch (switchConnList.size())
        {
                case 1:case 2:case 3:case 4:
                switchType="avctGeneric_SW_1X4";
                break;
                case 5:case 6:case 7:case 8:
                switchType="avctGeneric_SW_1X8";
                break;
                case 9:case 10:
                                switchType="avctBlade_1X10";
                                break;
                case 11:case 12:case 13:case 14:case 15:case 16:
                switchType="avctGeneric_SW_1X16";
                break;

        }
        }
        endPointMap.put("AvctType", switchType);       
        endPointMap.put("AvctPowerStatus", "avctOn");
        endPointMap.put("AvctZConnections", switchConnList);
        connMap.put("AvctZEnd", endPointMap);
    }

    /**
     * Returns change counters for a unit, or for the unit nested under AvctUnit in a trap. Any
     * failure is wrapped in a DSViewException, and other classifications yield an empty map.
     * AvctClassification must be present, since it is compared before any branch is taken.
     */
    public Map getIndicators(Map controllerMap) throws DSViewException
    {
        Trace.logInfo(TRACE_CONTEXT, "getIndicators() entered - " + m_UnitSyncCounter);

        String szClassification = (String)controllerMap.get("AvctClassification");
        if (szClassification.equals("avctUnit"))
        {
            try
            {
                return getIndicatorsFromMib(controllerMap);
            }
            catch(Exception ex)
            {
                Trace.logError(TRACE_CONTEXT, "getIndicators() - UNIT", ex);
                throw new DSViewException(ex);
            }
        }
        else if (szClassification.equals("avctTrap"))
        {
            try
            {
                Map unitMap = (Map)controllerMap.get("AvctUnit");
                return getIndicatorsFromMib(unitMap);
            }
            catch(Exception ex)
            {
                Trace.logError(TRACE_CONTEXT, "getIndicators() - TRAP", ex);
                throw new DSViewException(ex);
            }
        }
        return new HashMap();
    }

    /**
     * Reads the name and topology change counters over a fresh ASMP connection and returns them as
     * strings under avctRoot. A counter that reads as null is left out, so the inner map may be
     * empty. AvctAddress must be present, because it is read for logging first.
     */
    private Map getIndicatorsFromMib(Map controllerMap)
        throws NmmOperationException,
               NmmCommunicationException
    {
        Map retMap = new HashMap();
        PluginAsmpConnection conn = new PluginAsmpConnection();

        Trace.logInfo(TRACE_CONTEXT, "getIndicatorsFromMib() entered - " + controllerMap.get("AvctAddress").toString());

        try
        {
            conn.openConnection(controllerMap);
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());

            Map mapSyncInfo = new HashMap();

            //get unit changes counters.
            Object nameChanged = ama.get("mpNameChangedCounter");
            if(nameChanged != null)
                mapSyncInfo.put("AvctNameChange",nameChanged.toString());

            Object topoChanged = ama.get("mpTopologyChangedCounter");
            if(topoChanged != null)
                mapSyncInfo.put("avctTopologyChange",topoChanged.toString());

            retMap.put("avctRoot", mapSyncInfo);

            Trace.logInfo(TRACE_CONTEXT, "getIndicatorsFromMib() returning - " + controllerMap.get("AvctAddress").toString());
            Trace.logInfo(TRACE_CONTEXT, retMap.toString());
            
            return retMap;
        }
        catch (NmmOperationException noException)
        {
            // The catch order maps failures: NMM errors pass through unchanged, SNMP errors become
            // communication errors, and anything else becomes an operation error. The specific
            // clauses must stay ahead of the Exception clause.
            Trace.logError(TRACE_CONTEXT, "getIndicatorsFromMib(): NmmOperationException", noException);
            throw noException;
        }
        catch (SnmpOperationException soeException)
        {
            Trace.logError(TRACE_CONTEXT, "getIndicatorsFromMib(): SnmpOperationException", soeException);
            throw new NmmCommunicationException(soeException);
        }
        catch (Exception exception)
        {
            Trace.logError(TRACE_CONTEXT, "getIndicatorsFromMib(): exception", exception);
            throw new NmmOperationException(exception);
        }
        finally
        {
            // The connection is closed on every path; a failing close is logged and swallowed so
            // it cannot replace the result or the original exception.
            try
            {
                conn.closeConnection();
            }
            catch (Exception e)
            {
                Trace.logError(TRACE_CONTEXT, "getIndicatorsFromMib(): failed To return ASMP connection", e);
            }
        }
    }

    /**
     * Pushes each name entry in configMap to a unit and reports, per entity key, whether it
     * succeeded. Each key is parsed with its value into a PushPullObject and pushed over one
     * shared ASMP connection. One entity's failure is recorded as avctFailed without stopping the
     * rest, while a failure outside that loop adds an entry under key "1". Other classifications
     * return an empty map.
     */
    public Map pushNames(Map controllerMap, Map configMap) throws DSViewException
    {
        Map mapPushNameResults = new HashMap();
        String szClassification = (String)controllerMap.get("AvctClassification");

        if (szClassification.equals("avctUnit"))
        {
            PluginAsmpConnection conn = new PluginAsmpConnection();
            try
            {
                Unit unit = new Unit(controllerMap);
                conn.openConnection(controllerMap);

                String entity;
                PushPullObject po;
                for(Iterator iter = configMap.keySet().iterator(); iter.hasNext();)
                {
                    entity = (String)iter.next();

                    po = PushPullHelper.parseEntityString(m_pluginMain.getDSViewInterface(), unit, entity, (String)configMap.get(entity));
                    try
                    {
                        po.pushName(conn);

                        mapPushNameResults.put(entity, "avctSuccess");
                    }
                    catch (Exception ex)
                    {
                        mapPushNameResults.put(entity, "avctFailed");
                    }
                }

                // The connection is closed before the wait so it is not held while the unit
                // applies the names; the finally block closes it again and ignores any error.
                conn.closeConnection();

                // Give the unit time to apply the pushed names.
                Thread.sleep(4 * 1000);
            }
            catch (Exception ex)
            {
                // This also catches an interrupted wait, so an interrupt after all names were
                // pushed still adds the failure entry.
                mapPushNameResults.put("1", "avctFailed");
            }
            finally
            {
                try
                {
                    conn.closeConnection();
                }
                catch (Exception e)
                {
                    /* don't need to do anything here */
                }
            }

        }
        return mapPushNameResults;
    }

    /**
     * Sets the security mode and certificates on the unit, updates the trap destination
     * and returns the new certificates together with the unit's DHCP setting.
     */
    public Map enroll(Map controllerMap, Map configMap) throws DSViewException
    {
        Trace.logInfo(TRACE_CONTEXT, "enroll() entered");

        Map map = new HashMap();

        map.put("AvctClassification", "avctUnit");
        
        String szClassification = (String)controllerMap.get("AvctClassification");
        szClassification = (String)configMap.get("AvctClassification");
        // avctSecureMode must be present in configMap as a Boolean; it drives both the helper and
        // the security mode set on the unit.
        boolean bSecure = ((Boolean)configMap.get("avctSecureMode")).booleanValue();

        EnrollmentHelper helper = null;
        Map newCerts = null;
        try
        {
            helper = new EnrollmentHelper(m_pluginMain.getDSViewInterface(), controllerMap, bSecure);
            helper.setSecurityMode(bSecure);
            // Creating the helper, switching the mode and issuing certificates must all succeed;
            // any failure aborts enrollment as a DSViewException before any certificate is stored.
            newCerts = helper.setCertificates();
        }
        catch (Exception ex)
        {
            throw new DSViewException(ex);
        }
        
        // updateCerts runs outside the try, so anything it throws is not wrapped in a
        // DSViewException.
        helper.updateCerts(newCerts);
        try
        {
            helper.setTrapDestination(true);
        }
        catch (Exception ex)
        {
            // failure to set the trap destination is ignored
        }
        
        // The caller's controllerMap gets the new certificates before the DHCP lookup, so that
        // lookup works from the updated unit map.
        controllerMap.putAll(newCerts);

        setDhcptoUnitExtendedProperties(map,controllerMap);

        map.putAll(newCerts);
        return map;
    }

    /**
     * Puts the unit's extended-properties map, or a new one if it has none, into returnMap after
     * setting the mpuDhcp column to the DHCP value read through PluginAsmpHelper. The unit's own
     * map object is reused, so the column also appears inside unitMap. A null DHCP value leaves
     * the properties unchanged.
     */
    private void setDhcptoUnitExtendedProperties(Map returnMap, Map unitMap)
    {
        Map unitExtendedMap = (Map)unitMap.get("AvctExtendedProperties");
        if (unitExtendedMap == null)
            unitExtendedMap = new HashMap();

        String szDhcp = PluginAsmpHelper.getDhcpValue(unitMap);
        if (szDhcp != null)
        {
            PluginUtils.setDSRDefinedColumnValue(unitExtendedMap, "column.customized.mpuDhcp", szDhcp);
        }

        returnMap.put("AvctExtendedProperties", unitExtendedMap);
    }

    /**
     * Turns secure mode off, clears the authentication servers, then clears the certificates. Only
     * a failure to create the helper stops the call; errors while changing the mode or servers are
     * ignored, and clearCertificates runs regardless.
     */
    public void deenroll(Map controllerMap) throws DSViewException
    {
        Trace.logInfo(TRACE_CONTEXT, "deenroll() entered");

        Map map = new HashMap();
        map.put("AvctClassification", "avctUnit");
        
        String szClassification = (String)controllerMap.get("AvctClassification");

        EnrollmentHelper helper = null;
        try
        {
            helper = new EnrollmentHelper(m_pluginMain.getDSViewInterface(), controllerMap);
        }
        catch (Exception ex)
        {
            throw new DSViewException(ex);
        }

        try
        {
            helper.setSecurityMode(false);
            helper.clearAuthServers();
        }
        catch(Exception ex)
        {
            // failures here are ignored
        }
        
        helper.clearCertificates();
    }

    /**
     * Reads a file from the unit and returns it as an input stream, together with its category and
     * the NMM's file type id. Template pulls come from ConfigTemplateSupport and return early with
     * the template file type; config and user-config pulls go through the ConfigFile feature.
     */
    public Map pullFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException
    {
        Map fileData = new HashMap();
        fileData.put("AvctClassification", "avctFile");

        File file = null;
        boolean isConfig = "avctConfig".equals(fileMap.get("AvctFileCategory"));
        boolean isUserConfig = "avctUserConfig".equals(fileMap.get("AvctFileCategory"));
        boolean isTemplateConfig = "avctConfigTemplate".equals(fileMap.get("AvctFileCategory"));
        try
        {
            Unit unit = new Unit(controllerMap);
            Nmm nmm = unit.getNmm();
            if(isTemplateConfig)
            {
                ConfigTemplateSupport tsupp = new ConfigTemplateSupport();
                Map mibInfo = null;
                
                byte [] data = tsupp.retrieveTemplate(unit);
                String szData = new String(data);

                fileData.put("AvctFileDataInputstream", new ByteArrayInputStream(data));
                fileData.put("AvctFileCategory", (String)fileMap.get("AvctFileCategory"));
                fileData.put("AvctFileType", nmm.getId("configTemplateFile"));
                return fileData;
            }
            if (isConfig || isUserConfig)
            {
                ConfigFileFeatureInterface cfi = (ConfigFileFeatureInterface)nmm.getFeatureInterface("ConfigFile");
                if (cfi == null)
                {
                    throw new DSViewException("Unable to find Configuration Feature interface for " + unit.getName());
                }

                // Mode 1 selects the configuration file and mode 2 the user file, the same
                // numbering restoreFile uses in pushFile.
                byte [] data = cfi.retrieveFile(unit, isConfig ? 1 : 2);
                fileData.put("AvctFileDataInputstream", new ByteArrayInputStream(data));
            }
            // Only avctConfig picks the config file id; every other non-template category gets the
            // user database id, and a category that is neither config nor user config gets a type
            // but no data stream.
            String sConfigFileType = nmm.getId("configFile");
            String sDbFileType     = nmm.getId("userdbFile");
            fileData.put("AvctFileType", isConfig ? sConfigFileType : sDbFileType);
        }
        catch (NmmOperationException noe)
        {
            Trace.logError(TRACE_CONTEXT, "pullFile() called", noe);
            // Only NMM errors are converted here; the DSViewException for a missing feature passes
            // straight to the caller.
            throw new DSViewException("Caught NOE on pullFile", noe);
        }

        fileData.put("AvctFileCategory", (String)fileMap.get("AvctFileCategory"));
        return fileData;
    }

    /**
     * Writes a template, firmware image or config file to the unit and reports whether a reboot is
     * needed. Templates go through ConfigTemplateSupport and return their own result map. Firmware
     * goes through the Upgrade feature, and any other category goes to the ConfigFile feature,
     * with mode 1 for avctConfig and mode 2 otherwise.
     */
    public Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException
    {
        String fileCategory = (String)fileMap.get("AvctFileCategory");

        boolean isConfig = "avctConfig".equals(fileCategory);
        boolean isFirmware = "avctFirmware".equals(fileCategory);
        boolean isTemplateConfig = "avctConfigTemplate".equals(fileCategory);
        InputStream is = null;

        boolean rebootNeeded = false;

        Trace.logInfo(TRACE_CONTEXT, "pushFile(): file map = " + fileMap.toString());

        try
        {
            Unit unit = new Unit(controllerMap);
            Nmm nmm = unit.getNmm();
            if(isTemplateConfig)
            {
                ConfigTemplateSupport tsupp = new ConfigTemplateSupport();
                String szUtype = (String)fileMap.get("AvctType");
                Map mibInfo = null;
                Map resultMap = null;
                InputStream istream = (InputStream)fileMap.get("AvctFileDataInputstream");
                String szReason = (String)fileMap.get("AvctFilePushReason");
                // Provisioning takes a list of units, so this unit is wrapped in a one-element
                // list. Any other reason is refused.
                if("avctFilePushReasonProvisioning".equals(szReason))
                {
                    resultMap = tsupp.provisionUnit(new ArrayList(Arrays.asList(new Unit[]{unit})),istream); 
                }
                else if("avctFilePushReasonReplacement".equals(szReason))
                {
                    resultMap = tsupp.replaceUnit(unit,istream);
                }
                else
                {
                    throw new DSViewException("Unknown template push reason " + szReason + " for " + unit.getName());
                }

                // The template result gets the unit's DHCP column and is stamped as a file
                // operation before returning; this path adds no AvctReboot entry.
                setDhcptoUnitExtendedProperties(resultMap, controllerMap);
                resultMap.put("AvctClassification","avctFileOperation");
                return resultMap;
            }
            
            if (isFirmware)
            {
                UpgradeFeatureInterface ufi = (UpgradeFeatureInterface)nmm.getFeatureInterface("Upgrade");
                
                String fileType = (String) fileMap.get("AvctFileType");
                
                // Cyclades PM images use the Upgrade feature of the NMM registered for that file
                // type instead of the unit's own NMM.
                if(fileType != null && fileType.equals("avctCycladesPM"))
                {    
                    Nmm PmNmm = NmmService.getInstance().findNmmByEntityType(fileType);
                    ufi = (UpgradeFeatureInterface) PmNmm.getFeatureInterface("Upgrade");
                
                }
                
                // Without an Upgrade feature nothing is sent, and the call still succeeds with
                // AvctReboot false.
                if (ufi != null)
                {
                    is = (InputStream)fileMap.get("AvctFileDataInputstream");
                    Map results = ufi.upgrade(unit, new User(), is);
                    // The reboot flag is read only when the upgrade result contains it, and it
                    // must then be a Boolean.
                    if (results.get("AvctReboot") != null)
                    {
                        rebootNeeded = ((Boolean)results.get("AvctReboot")).booleanValue();
                    }
                }
            }
            else
            {
                ConfigFileFeatureInterface cfi = (ConfigFileFeatureInterface)nmm.getFeatureInterface("ConfigFile");
                if (cfi == null)
                {
                    throw new DSViewException("Unable to find Configuration Feature interface for " + unit.getName());
                }
                is = (InputStream)fileMap.get("AvctFileDataInputstream");
                // restoreFile's return value is used directly as the reboot flag.
                rebootNeeded = cfi.restoreFile(unit, is, isConfig ? 1 : 2);
            }
        }
        catch (NmmOperationException noe)
        {
            Trace.logError(TRACE_CONTEXT, "pushFile(): NmmOperationException", noe);
            throw new DSViewException("Caught NmmOperationException on pushFile()", noe);
        }
        
        catch (DSViewException dse)
        {
            // DSViewExceptions raised above, such as an unknown push reason or a missing feature,
            // are rethrown unchanged; this clause must precede the generic Exception clause, which
            // wraps everything else.
            throw dse;
        }
        catch(Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "pushFile(): Exception", e);
            throw new DSViewException("Caught exception on pushFile()", e);
        }

        Map returnMap = new HashMap();
        returnMap.put("AvctClassification","avctFileOperation");
        returnMap.put("AvctReboot", new Boolean(rebootNeeded));

        return returnMap;
    }

    /**
     * Runs the same sequence as enroll for an existing Unit: switch the security mode, issue and
     * store new certificates, then refresh the trap destination. Nothing is returned, and a
     * failure to set the trap destination is ignored.
     */
    public void setSecurity(Unit unit, boolean bSecure) throws DSViewException
    {
        Trace.logInfo(TRACE_CONTEXT, "setSecurity() entered");

        Map controllerMap = unit.getEntityMap();
        Map map = new HashMap();

        map.put("AvctClassification", "avctUnit");
        
        String szClassification = (String)controllerMap.get("AvctClassification");
        szClassification = "avctUnit";

        EnrollmentHelper helper = null;
        Map newCerts = null;
        try
        {
            helper = new EnrollmentHelper(m_pluginMain.getDSViewInterface(), controllerMap, bSecure);
            helper.setSecurityMode(bSecure);
            newCerts = helper.setCertificates();
        }
        catch (Exception ex)
        {
            throw new DSViewException(ex);
        }

        helper.updateCerts(newCerts);
        try
        {
            helper.setTrapDestination(true);
        }
        catch (Exception ex)
        {
            // failure to set the trap destination is ignored
        }
    }

    public void migrate(Map unit, Map properties) throws DSViewException
    {
        // Only logs the request; both maps must be non-null because toString is called on them.
        Trace.logInfo(TRACE_CONTEXT, "migrate() entered; unit = " + unit.toString() + ", unit properties = " + properties.toString());
    }    

    public Map getData(Map unit, Map target, Map options) throws DSViewException
    {
        return null;
    }
    /**
     * Answers the first recognised key in options, AvctVersions or AvctRebootRequired, and ignores
     * later keys once one matches. When none matches, the result holds only the avctData
     * classification. Each element must be a String.
     */
    public Map getData(Map unit, Map target, List options) throws DSViewException
    {
        Iterator iter = options.iterator();
        while(iter.hasNext())
        {
            String szDataKey = (String)iter.next();

            if ("AvctVersions".equals(szDataKey))
            {
                return getVersionsData(unit,target,szDataKey);
            }
            else if ("AvctRebootRequired".equals(szDataKey))
            {
                return getRebootRequiredData(unit,target,szDataKey);
            }
        }
        Map dataMap = new HashMap();
        dataMap.put("AvctClassification","avctData");
        return dataMap;
    }
    /**
     * Reads the component name and version tables through the Data feature and stores the App and
     * Boot versions, matched without regard to case, under szDataKey. Both tables use the same row
     * keys, so a name's version is the entry under the same key.
     */
    public Map getVersionsData(Map unit, Map target, String szDataKey) throws DSViewException
    {
        Map dataMap = new HashMap();
        dataMap.put("AvctClassification","avctData");

        try
        {
            Unit u = new Unit(unit);
            Nmm nmm = u.getNmm();
            DataFeatureInterface dfi = (DataFeatureInterface) nmm.getFeatureInterface("Data");
            if (dfi != null)
            {
                Set vars = new HashSet();
                vars.add("componentVersionName[]");
                vars.add("componentVersionVersion[]");
                Map map = dfi.get(u,vars);
                Map componentVersionName = (Map)map.get("componentVersionName[]");
                Map componentVersionVersion = (Map)map.get("componentVersionVersion[]");
                Iterator keyIter = componentVersionName.keySet().iterator();
                Map versionMap = new HashMap();
                // If several rows share a name, the row iterated last sets the value.
                while(keyIter.hasNext())
                {
                    String key = (String)keyIter.next();
                    String name = (String)componentVersionName.get(key);
                    String version = (String)componentVersionVersion.get(key);
                    if(name.equalsIgnoreCase("App"))
                        versionMap.put("AvctVersionApp",version);
                    if(name.equalsIgnoreCase("Boot"))
                        versionMap.put("AvctVersionBoot",version);
                }
                dataMap.put(szDataKey,versionMap);
            }
        }
        catch (NmmOperationException noe)
        {
            // Errors are logged, not thrown; the caller then gets a map without szDataKey.
            Trace.logError(TRACE_CONTEXT, "getVersionsData(): received NmmOperationException", noe);
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "getVersionsData(): received an exception", e);
        }
        return dataMap;
    }
    /**
     * Reads rebootRequired through the Data feature: only the exact string yes gives TRUE, while
     * null or any other value gives FALSE. Without a Data feature, or on an error, the key is
     * absent from the result.
     */
    public Map getRebootRequiredData(Map unit, Map target, String szDataKey) throws DSViewException
    {
        Map dataMap = new HashMap();
        dataMap.put("AvctClassification","avctData");

        try
        {
            Unit u = new Unit(unit);
            Nmm nmm = u.getNmm();
            DataFeatureInterface dfi = (DataFeatureInterface) nmm.getFeatureInterface("Data");
            if (dfi != null)
            {
                Set vars = new HashSet();
                vars.add("rebootRequired");
                Map map = dfi.get(u,vars);
                String szRebootRequired = (String)map.get("rebootRequired");
                if(szRebootRequired != null && szRebootRequired.equals("yes"))
                    dataMap.put(szDataKey,Boolean.TRUE);
                else
                    dataMap.put(szDataKey,Boolean.FALSE);
            }
        }
        catch (NmmOperationException noe)
        {
            Trace.logError(TRACE_CONTEXT, "getRebootRequiredData(): received NmmOperationException", noe);
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "getRebootRequiredData(): received an exception", e);
        }
        return dataMap;
    }

    /**
     * Gets data but not for all ports, just for power ports
     */
    public Map getExtendedData(Map controllerMap, Map portMap, Map targetMap) throws DSViewException
    {
        //
        // Data for power ports returned only for current values
        //
        if((targetMap.get("avctDataCurrentValues") != null) &&
           (((Boolean)targetMap.get("avctDataCurrentValues")).booleanValue() == false))
        {
            // Only an explicit FALSE for avctDataCurrentValues stops here; a missing flag is
            // treated as a request for current values.
            Trace.logInfo(TRACE_CONTEXT, "getExtendedData(): no historical support");
            return java.util.Collections.EMPTY_MAP;
        }

        try
        {
            Unit cu = new Unit(controllerMap);
            // The port is resolved twice: first from portMap to get its OID, then from that OID,
            // and only the second Unit is used below.
            Unit tu = new Unit(cu.getNmm(), portMap);
            tu = new Unit(cu.getNmm(), tu.getOid());
            
            //
            // If the port we got is an SPC, get its outlets's power data
            //
            if(tu.isCascadeDevice())
            {
                // Cascade power devices get their outlet power data from PowerMgmtHelper, which
                // uses the controller unit, the port unit and the request map.
                PowerMgmtHelper pmh = new PowerMgmtHelper(cu, tu, targetMap);
                return pmh.getPduPower();
            }
            else if(tu.isTargetDevice())
            {
            
            }

            //something went wrong
            Trace.logInfo(TRACE_CONTEXT, "getExtendedData(): target was not an SPC or TD");
            // Any target that is not a cascade device reaches this point and gets an empty map.
            return java.util.Collections.EMPTY_MAP;
        }
        catch (NmmOperationException noe)
        {
            //
            // This is an unexpected operational error. Mark as not supported and carry on.
            //
            Trace.logError(TRACE_CONTEXT, "getExtendedData(): NmmOperationException", noe);
            return java.util.Collections.EMPTY_MAP;
        }
    }
}
