/*
 * Drives the add-on's configuration interface against a simulated appliance and checks each result
 * against values read back from that appliance. The inherited helpers read, column and
 * setOnAppliance inspect or change appliance state, and unitMap, entity, socketTarget and
 * powerDevice build the maps the calls take. Tests that change state do so before the call under
 * test. Expected values are derived from the appliance rather than written out as literals.
 */
package com.valtarex.mpuPlugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.mpuPlugin.nmms.interfaces.DiscoverFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpConnectionPool;
import com.valtarex.protocols.sim.SimulatedAppliance;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Configuration jobs: discovery, indicators, name push, data, enrolment, files, migrate. */
public class ConfigurationTest extends PluginFixture
{
    /**
     * Fetched from addOn on every call.
     */
    private static ConfigManagementInterface config() throws Exception
    {
        return addOn.getConfigManagementInterface();
    }

    /**
     * Fails the test unless discovery yields exactly one unit.
     */
    private static Map discoverBy(String key, String value) throws Exception
    {
        List units = discover(key, value);
        assertEquals(1, units.size());
        return (Map) units.get(0);
    }

    /**
     * Collects the Z-end names of the connections of one AvctType. Connections with another type
     * or no type are skipped. The TreeSet removes duplicates, so comparisons with expected sets
     * ignore order.
     */
    private static Set names(List conns, String type)
    {
        Set names = new TreeSet();
        for (Iterator it = conns.iterator(); it.hasNext();)
        {
            Map conn = (Map) it.next();
            if (type.equals(conn.get("AvctType")))
            {
                names.add(((Map) conn.get("AvctZEnd")).get("AvctName"));
            }
        }
        return names;
    }

    @Test
    public void discoveryByAddressReturnsTheUnitWithItsConnections() throws Exception
    {
        Map du = discoverBy("AvctReadCommunity", "public");
        assertEquals(read("sysName"), du.get("AvctName"));
        assertEquals("avctMpu", du.get("AvctType"));
        assertEquals(read("mpSerialNumber"), du.get("AvctSerialNumber"));
        assertEquals(read("mpPartNumber"), du.get("AvctPartNumber"));
        // The expected key size is the certificate value's text from index 11 onward.
        assertEquals(read("mpDSViewCertificate").toString().substring(11),
                ((Map) du.get("AvctExtendedProperties")).get("AvctApplianceKeySize"));
        Set macs = new HashSet();
        for (Iterator it = column("ifPhysAddress").values().iterator(); it.hasNext();)
        {
            StringBuilder mac = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two uppercase hex digits joined by
            // colons, so the bytes 0x0A and 0xFF give "0A:FF".
            for (byte b : (byte[]) it.next())
            {
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
            }
            macs.add(mac.toString());
        }
        // The discovered MAC only has to match one interface.
        assertTrue(macs.contains(du.get("AvctMacAddress")), du.get("AvctMacAddress") + " not in " + macs);

        // servers on the appliance's own ports; the switch on the cascaded RIP with the servers on its channels
        Map channels = column("mpServerTableSwitchChannel");
        Map servers = column("mpServerTableServerName");
        Set direct = new TreeSet();
        Set cascaded = new TreeSet();
        // A server on channel 0 sits on the appliance's own port, and any other channel counts as
        // cascaded.
        for (Iterator it = servers.keySet().iterator(); it.hasNext();)
        {
            Object row = it.next();
            (Integer.valueOf(0).equals(channels.get(row)) ? direct : cascaded).add(servers.get(row));
        }
        List conns = (List) du.get("AvctZConnections");
        Set found = names(conns, "avctKvm");
        found.addAll(names(conns, "avctSerial"));
        // The top level should hold the direct servers plus the cascaded switch from row 1, with
        // KVM and serial connections counted together.
        Set expected = new TreeSet(direct);
        expected.add(read("mpCsTableSwitchName[1]"));
        assertEquals(expected, found);
        for (Iterator it = conns.iterator(); it.hasNext();)
        {
            Map zEnd = (Map) ((Map) it.next()).get("AvctZEnd");
            if (zEnd.get("AvctName").equals(read("mpCsTableSwitchName[1]")))
            {
                // The switch's own connections must name exactly the cascaded servers.
                assertEquals(cascaded, names((List) zEnd.get("AvctZConnections"), "avctKvm"));
            }
        }
        // the power devices, the online one with a connection per socket
        Set pdus = names(conns, "avctSpc");
        // SPC and PMD devices together must match every name in the PDU device table.
        pdus.addAll(names(conns, "avctPmd"));
        assertEquals(new TreeSet(column("mpPduDeviceTablePduName").values()), pdus);
        Set sockets = new TreeSet();
        Map socketNames = column("mpPduSocketTableSocketName");
        for (Iterator it = socketNames.keySet().iterator(); it.hasNext();)
        {
            String socket = (String) it.next();
            // Socket keys look like "[1][n]". The closing bracket keeps out device 10, whose keys
            // start "[10]".
            if (socket.startsWith("[1]"))
            {
                sockets.add(socketNames.get(socket));
            }
        }
        for (Iterator it = conns.iterator(); it.hasNext();)
        {
            Map zEnd = (Map) ((Map) it.next()).get("AvctZEnd");
            if (zEnd.get("AvctName").equals(read("mpPduDeviceTablePduName[1]")))
            {
                // Only device 1 is checked for one power connection per socket.
                assertEquals(sockets, names((List) zEnd.get("AvctZConnections"), "avctPower"));
            }
        }
    }

    @Test
    public void anRpcOfAnUnlistedModelIsDiscoveredAsAGenericPowerDevice() throws Exception
    {
        // Gives RPC row 11 an unlisted model. The loop returns at the first matching connection
        // and fails if none matches.
        setOnAppliance("mpRpcDeviceTableModel[11]", "XR-24");
        List conns = (List) discoverBy("AvctReadCommunity", "public").get("AvctZConnections");
        for (Iterator it = conns.iterator(); it.hasNext();)
        {
            Map zEnd = (Map) ((Map) it.next()).get("AvctZEnd");
            if (read("mpRpcDeviceTablePduName[11]").equals(zEnd.get("AvctName")))
            {
                assertEquals("avctGenericSpc", zEnd.get("AvctType"));
                return;
            }
        }
        throw new AssertionError("RPC not discovered: " + conns);
    }

    @Test
    public void discoveryByTypeReturnsTheUnit() throws Exception
    {
        Map du = discoverBy("AvctType", "avctMpu");
        assertEquals(read("sysName"), du.get("AvctName"));
        assertEquals(ADDRESS, du.get("AvctAddress"));
    }

    @Test
    public void unsupportedSysObjectIdGivesError101() throws Exception
    {
        setOnAppliance("sysObjectID", "1.3.6.1.4.1.10418.99.1");
        // With no filter, an unsupported appliance yields no units at all.
        assertTrue(discover(null, null).isEmpty());

        // resync of the known unit: the Discover feature rejects the appliance with error 101
        Unit known = new Unit(unitMap());
        try
        {
            ((DiscoverFeatureInterface) known.getNmm().getFeatureInterface("Discover")).discover(known);
            // This line is reached only if discover did not throw.
            throw new AssertionError("discovered an unsupported unit");
        }
        catch (NmmOperationException e)
        {
            assertEquals(101, e.getErrorCode());
        }
    }

    @Test
    public void discoveryByRangeFindsTheApplianceByAidp() throws Exception
    {
        // The IPv6 range is given as a network and a prefix length, here fd00::/64.
        Map entityMap = new HashMap();
        entityMap.put("AvctClassification", "avctRangeDiscovery");
        entityMap.put("AvctDiscoverIpv6Network", "fd00::");
        entityMap.put("AvctDiscoverIpv6Bits", "64");
        List units = config().discoveryByRange(entityMap, new HashMap());
        assertEquals(1, units.size());
        assertEquals(ADDRESS, ((Map) units.get(0)).get("AvctAddress"));
        assertEquals(read("sysName"), ((Map) units.get(0)).get("AvctName"));
    }

    @Test
    public void getIndicatorsReadsTheChangeCounters() throws Exception
    {
        // Counters set as Long come back as strings, under the keys AvctNameChange and
        // avctTopologyChange.
        setOnAppliance("mpNameChangedCounter", Long.valueOf(7));
        setOnAppliance("mpTopologyChangedCounter", Long.valueOf(3));
        Map root = (Map) config().getIndicators(unitMap()).get("avctRoot");
        assertEquals("7", root.get("AvctNameChange"));
        assertEquals("3", root.get("avctTopologyChange"));
    }

    @Test
    public void pushNamesWritesServerSwitchPduAndSocketNames() throws Exception
    {
        Map names = new HashMap();
        // Each key is the OID string of the entity that currently holds a name, and each value is
        // the name to write.
        names.put(entity("AvctName", read("mpServerTableServerName[1]")).get("AvctOid").toString(), "Web-01-new");
        names.put(entity("AvctName", read("mpCsTableSwitchName[1]")).get("AvctOid").toString(), "Switch-new");
        names.put(entity("AvctName", read("mpPduDeviceTablePduName[1]")).get("AvctOid").toString(), "Pdu-new");
        Map socketTarget = socketTarget(1, 1);
        names.put(socketTarget.get("AvctOid").toString(), "Socket-new");

        Map results = config().pushNames(unitMap(), names);
        // Exactly four results must all be avctSuccess. Because they are all equal, map order does
        // not matter.
        assertEquals(Collections.nCopies(4, "avctSuccess"), Arrays.asList(results.values().toArray()), results.toString());
        assertEquals("Web-01-new", read("mpServerTableServerName[1]"));
        assertEquals("Switch-new", read("mpCsTableSwitchName[1]"));
        assertEquals("Pdu-new", read("mpPduDeviceTablePduName[1]"));
        // The socket row is addressed as "[1][1]", the same key form the socket push builds.
        assertEquals("Socket-new", read("mpPduSocketTableSocketName[1][1]"));
    }

    @Test
    public void getDataReadsVersionsAndRebootRequired() throws Exception
    {
        // Only AvctVersions is requested, and the second argument is null.
        Map versions = (Map) config().getData(unitMap(), null, Collections.singletonList("AvctVersions")).get("AvctVersions");
        Map componentNames = column("mpComponentTableName");
        Map expected = new HashMap();
        for (Iterator it = componentNames.keySet().iterator(); it.hasNext();)
        {
            String row = (String) it.next();
            String name = (String) componentNames.get(row);
            // Only the App and Boot components, in any case, map to version keys. The row key is
            // appended to the version column name.
            if (name.equalsIgnoreCase("App") || name.equalsIgnoreCase("Boot"))
            {
                expected.put(name.equalsIgnoreCase("App") ? "AvctVersionApp" : "AvctVersionBoot", read("mpComponentTableVersion" + row));
            }
        }
        // The message says which components the appliance holds when App or Boot is missing.
        assertEquals(2, expected.size(), "the appliance has no App and Boot components: " + componentNames);
        assertEquals(expected, versions);

        // The text "yes" is reported as Boolean.TRUE.
        setOnAppliance("mpRebootRequired", "yes");
        assertEquals(Boolean.TRUE, config().getData(unitMap(), null, Collections.singletonList("AvctRebootRequired")).get("AvctRebootRequired"));
    }

    @Test
    public void getExtendedDataReadsThePowerOfAPdu() throws Exception
    {
        Map pdu = powerDevice(1);
        Map options = new HashMap();
        options.put("avctDataCurrentValues", Boolean.TRUE);
        Map power = config().getExtendedData(unitMap(), pdu, options);
        // The PDU current is compared with the hundredths form of the raw reading.
        assertEquals(hundredths("mpPduDeviceTableCurrent[1]"), power.get("AvctCurrent"));
        assertEquals(Long.valueOf(read("mpPduDeviceTablePower[1]").toString()), power.get("AvctPower"));

        // an RPC device: its real power, and its inlets' currents added up
        Map rpc = config().getExtendedData(unitMap(), powerDevice(11), options);
        // RPC inlet currents are summed in hundredths. For example, 150 and 225 give 375, reported
        // as "3.75".
        long inlets = ((Number) read("mpRpcInletTableCurrent[11][1]")).longValue() + ((Number) read("mpRpcInletTableCurrent[11][2]")).longValue();
        assertEquals(String.valueOf(inlets / 100.0), rpc.get("AvctCurrent"));
        assertEquals(Long.valueOf(read("mpRpcDeviceTableRealPower[11]").toString()), rpc.get("AvctPower"));
    }

    @Test
    public void enrollSecuresTheUnitAndDeenrollUndoesIt() throws Exception
    {
        // Enrolment starts from trustall. Afterwards the appliance should be secure and assigned,
        // hold a DSView certificate, and list the session's local address as an auth server and a
        // trap destination.
        setOnAppliance("mpSecurityMode", "trustall");
        Map configMap = new HashMap();
        configMap.put("avctSecureMode", Boolean.TRUE);
        Map enrolled = config().enroll(unitMap(), configMap);

        X509Certificate cert = (X509Certificate) enrolled.get("AvctUnitCertificate");
        assertEquals("CN=" + unit.get("AvctName"), cert.getSubjectX500Principal().getName());
        assertNotNull(enrolled.get("AvctUnitCertificatePrivateKey"));
        assertEquals("secure", read("mpSecurityMode"));
        assertEquals("assigned", read("mpSecurityCredentials"));
        assertNotNull(SimulatedAppliance.find(ADDRESS).getDSViewCertificate());
        String local = AsmpConnectionPool.getSession(ADDRESS).getLocalIpAddress().getHostAddress();
        assertTrue(column("mpAuthServerAddressTableInetAddress").values().toString().contains(local));
        assertTrue(column("mpTrapDestinationTableAddress").values().toString().contains(local));

        Map enrolledUnit = unitMap();
        // The enrolment results are merged into the unit so that deenroll receives the certificate
        // and key.
        enrolledUnit.putAll(enrolled);
        config().deenroll(enrolledUnit);
        assertEquals("trustall", read("mpSecurityMode"));
        assertEquals("unassigned", read("mpSecurityCredentials"));
        // Only the auth server table is checked after deenrolment.
        assertFalse(column("mpAuthServerAddressTableInetAddress").values().toString().contains(local));
    }

    private static byte[] content(Map fileData) throws Exception
    {
        // Reading consumes the stream, so a second call returns no bytes.
        return ((InputStream) fileData.get("AvctFileDataInputstream")).readAllBytes();
    }

    /**
     * When data is null the stream key is left out, which is how a pull request is built.
     */
    private static Map fileMap(String category, byte[] data) throws Exception
    {
        Map fileMap = new HashMap();
        fileMap.put("AvctFileCategory", category);
        if (data != null)
        {
            fileMap.put("AvctFileDataInputstream", new ByteArrayInputStream(data));
        }
        return fileMap;
    }

    /**
     * The assertion makes a mistyped key fail the test instead of adding a new entry. store
     * rewrites the whole file, so the output bytes differ from the input beyond the edited value.
     */
    private static byte[] edit(byte[] file, String key, String value) throws Exception
    {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(file));
        assertTrue(props.containsKey(key), key);
        props.setProperty(key, value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, null);
        return out.toByteArray();
    }

    @Test
    public void configurationBackupAndRestore() throws Exception
    {
        Map pulled = config().pullFile(unitMap(), null, fileMap("avctConfig", null));
        assertEquals("avctMpuConfig", pulled.get("AvctFileType"));
        byte[] file = content(pulled);
        // A pull returns the appliance's stored configuration file byte for byte.
        assertArrayEquals((byte[]) read("mpConfigurationFile"), file);

        // The configuration file uses the MIB key with an index, "mpNtpUpdateInterval[0]". A push
        // needs a reboot and stores the interval as an Integer.
        Map pushed = config().pushFile(unitMap(), null, fileMap("avctConfig", edit(file, "mpNtpUpdateInterval[0]", "12")));
        assertEquals(Boolean.TRUE, pushed.get("AvctReboot"));
        assertEquals(Integer.valueOf(12), read("mpNtpUpdateInterval"));

        // The user database should round-trip byte for byte.
        byte[] users = "alice=admin\nbob=user\n".getBytes();
        config().pushFile(unitMap(), null, fileMap("avctUserConfig", users));
        Map pulledUsers = config().pullFile(unitMap(), null, fileMap("avctUserConfig", null));
        assertEquals("avctMpuUserDb", pulledUsers.get("AvctFileType"));
        assertArrayEquals(users, content(pulledUsers));
    }

    @Test
    public void templatesProvisionSharedSettingsAndReplaceTheWholeUnit() throws Exception
    {
        // The template uses plain keys such as ntpUpdateInterval, without the mp prefix or an
        // index.
        Map pulled = config().pullFile(unitMap(), null, fileMap("avctConfigTemplate", null));
        assertEquals("avctMpuConfigTemplate", pulled.get("AvctFileType"));
        byte[] template = content(pulled);
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(template));
        assertEquals(read("mpNtpUpdateInterval").toString(), props.getProperty("ntpUpdateInterval"));

        // Two edits are chained on the same template.
        byte[] edited = edit(edit(template, "ntpUpdateInterval", "6"), "networkGateway", "127.0.0.254");
        Map provision = fileMap("avctConfigTemplate", edited);
        provision.put("AvctFilePushReason", "avctFilePushReasonProvisioning");
        // Provisioning applies the NTP interval but leaves the gateway at its previous value. Only
        // the later replacement push writes 127.0.0.254.
        assertNotNull(config().pushFile(unitMap(), null, provision).get("AvctReboot"));
        assertEquals(Integer.valueOf(6), read("mpNtpUpdateInterval"));
        assertEquals(props.getProperty("networkGateway"), read("mpNetworkGateway").toString());

        Map replace = fileMap("avctConfigTemplate", edited);
        replace.put("AvctFilePushReason", "avctFilePushReasonReplacement");
        config().pushFile(unitMap(), null, replace);
        assertEquals("127.0.0.254", read("mpNetworkGateway").toString());
    }

    @Test
    public void aTemplatePushWithoutAReasonIsReportedAsFailed() throws Exception
    {
        byte[] template = content(config().pullFile(unitMap(), null, fileMap("avctConfigTemplate", null)));
        // A template push without AvctFilePushReason must throw DSViewException.
        assertThrows(DSViewException.class, () -> config().pushFile(unitMap(), null, fileMap("avctConfigTemplate", template)));
    }

    @Test
    public void firmwareUpgradeWritesTheImage() throws Exception
    {
        byte[] image = "MPU firmware 2.0".getBytes();
        Map fileMap = fileMap("avctFirmware", image);
        // This firmware push gives the file type explicitly as avctMpuFirmware.
        fileMap.put("AvctFileType", "avctMpuFirmware");
        Map pushed = config().pushFile(unitMap(), null, fileMap);
        assertEquals(Boolean.TRUE, pushed.get("AvctReboot"));
        assertArrayEquals(image, (byte[]) read("mpFirmwareImage"));
    }

    @Test
    public void migrateOnlyLogs() throws Exception
    {
        // Migration must leave the unit map unchanged.
        Map before = unitMap();
        config().migrate(unitMap(), new HashMap());
        assertEquals(before, unitMap());
    }
}
