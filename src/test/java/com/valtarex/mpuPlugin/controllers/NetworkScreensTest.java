/*
 * Opens the unit's network, time, security, SNMP, authentication-server and audit controllers
 * against the simulated appliance. Each test compares their prompts with the MIB values read from
 * it, then saves or refuses edits and reads the results back. Private open helpers fix the card
 * ids and prompt names for screens used by more than one test, and check the first values shown.
 * MIB versions primed with setOnAppliance before opening decide which card some controllers show,
 * as in the 1.0 cases. Refused edits must leave the appliance's value unchanged.
 */
package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/** Network, time, security and SNMP screens of the unit. */
class NetworkScreensTest extends ScreenTest
{
    @Test
    void networkGeneralSavesLanSpeed() throws Exception
    {
        openNetworkSettings();
        // With the simulated appliance's default MIB version, the networkGeneral card is chosen.
        assertEquals("networkGeneral", cd.getCardId());
        assertEquals(read("mpNetworkIpAddress").toString(), value("networkIpAddress"));
        assertEquals(read("mpSerialNumber"), value("serialNumber"));
        set("networkLanSpeed", "speed100Full");
        save();
        assertEquals("speed100Full", read("mpNetworkLanSpeed"));
    }

    /** An appliance with MIB 1.0 gets the old card; its DHCP setting also goes to the unit's DHCP column. */
    @Test
    void networkInfoSavesDhcpColumn() throws Exception
    {
        // The version is set before opening, because the card is chosen when the screen opens.
        setOnAppliance("mpMibMajorVersion", Integer.valueOf(1));
        setOnAppliance("mpMibMinorVersion", Integer.valueOf(0));
        openNetworkSettings();
        assertEquals("networkInfo", cd.getCardId());
        set("networkDhcpControl", "enabled");
        save();
        assertEquals("enabled", read("mpDhcpControl"));
        // The DHCP mode is also recorded in the unit's extended properties under
        // column.customized.mpuDhcp, as the customized-column value for enabled.
        assertEquals("column.customized.value.enabled", ((Map) unitMap().get("AvctExtendedProperties")).get("column.customized.mpuDhcp"));
    }

    private void openNetworkSettings() throws Exception
    {
        open(new NetworkSettingsController(), "networkSettings", new String[] {"networkInfo", "networkGeneral"}, UNIT,
                "networkIpAddress", "networkSubnet", "networkPrefixLength", "networkGateway", "networkLanSpeed:combo",
                "networkDhcpControl:combo", "networkIcmpControl:combo", "serialNumber", "productType", "MACAddress");
    }

    @Test
    void ipv4SavesGateway() throws Exception
    {
        openIpv4();
        assertEquals("true", value("enableIPv4"));
        set("networkGateway", "127.0.0.254");
        save();
        assertEquals("127.0.0.254", read("mpNetworkGateway").toString());
    }

    @Test
    void ipv4RefusesBadAddress() throws Exception
    {
        openIpv4();
        set("networkIpAddress", "300.1.1.1");
        // 300 is above the 255 an IPv4 octet allows, so the save is refused and the appliance
        // keeps ADDRESS.
        refused();
        assertEquals(ADDRESS, read("mpNetworkIpAddress").toString());
    }

    private void openIpv4() throws Exception
    {
        open(new NetworkIPv4SettingsController(), "networkIPv4", new String[] {"networkIPv4", "unsupportedFeature"}, UNIT,
                "ipStatus", "networkIpAddress", "networkSubnet", "networkGateway", "networkDhcpControl:combo", "enableIPv4:checkbox");
        assertEquals(read("mpNetworkIpAddress").toString(), value("networkIpAddress"));
    }

    @Test
    void ipv6SavesGateway() throws Exception
    {
        open(new NetworkIPv6SettingsController(), "networkIPv6", new String[] {"networkIPv6", "unsupportedFeature"}, UNIT,
                "ipStatus", "ipv6Address", "networkPrefixLength", "ipv6Gateway", "ipv6DhcpControl:combo",
                "ipv6StatelessConfig:list", "enableIPv6Stateful:checkbox");
        assertEquals(read("mpNetworkIpv6Address").toString(), value("ipv6Address"));
        set("ipv6DhcpControl", "disabled");
        set("ipv6Gateway", "fd00::1");
        save();
        // Both sides are parsed as InetAddress, so compressed and full IPv6 text forms of the same
        // address match.
        assertEquals(InetAddress.getByName("fd00::1"), InetAddress.getByName(read("mpNetworkIpv6Gateway").toString()));
    }

    @Test
    void dnsSavesServer() throws Exception
    {
        open(new DNSSettingsController(), "DNSSettings", new String[] {"DNSSettings", "unsupportedFeature"}, UNIT,
                "dnsMode", "dnsServer1", "dnsServer2", "dnsServer3");
        assertEquals(read("mpDnsMode"), value("dnsMode"));
        // Server prompts map by number to the DNS server table: dnsServer2 writes entry [2].
        assertEquals(read("mpDnsServerTableAddress[1]"), value("dnsServer1"));
        set("dnsServer2", "127.0.0.54");
        save();
        assertEquals("127.0.0.54", read("mpDnsServerTableAddress[2]"));
    }

    /** The appliance stops answering before a DHCP mode is saved: the error card is shown. */
    @Test
    void dnsSaveWithoutAnswerShowsError() throws Exception
    {
        open(new DNSSettingsController(), "DNSSettings", new String[] {"DNSSettings", "unsupportedFeature"}, UNIT,
                "dnsMode", "dnsServer1", "dnsServer2", "dnsServer3");
        set("dnsMode", "dhcp_v4");
        savedWithoutAnswer();
    }

    /**
     * The entered text is read as a decimal number, so "08" loses its leading zero and is saved as
     * 8.
     */
    @ParameterizedTest
    @CsvSource({"12, 12", "08, 8"})
    void ntpSavesInterval(String entered, int saved) throws Exception
    {
        openNtp();
        set("ntpUpdateInterval", entered);
        save();
        assertEquals(saved, read("mpNtpUpdateInterval"));
    }

    /**
     * One value is out of range and one is not a number; both must be refused.
     */
    @ParameterizedTest
    @ValueSource(strings = {"100", "twelve"})
    void ntpRefusesIntervalOutOfRange(String entered) throws Exception
    {
        openNtp();
        // The interval is captured first so the test can show that a refused save writes nothing.
        Object interval = read("mpNtpUpdateInterval");
        set("ntpUpdateInterval", entered);
        refused();
        assertEquals(interval, read("mpNtpUpdateInterval"));
    }

    private void openNtp() throws Exception
    {
        open(new NTPSettingsController(), "NTPSettings", new String[] {"NTPSettings", "unsupportedFeature"}, UNIT,
                "ntpEnabled:checkbox", "ntpUpdateEnabled:checkbox", "ntpUpdateInterval", "ntpServer1", "ntpServer2");
        assertEquals("true", value("ntpEnabled"));
        assertEquals(read("mpNtpUpdateInterval").toString(), value("ntpUpdateInterval"));
        assertEquals(read("mpNtpServerTableAddress[1]"), value("ntpServer1"));
    }

    @Test
    void fipsSavesMode() throws Exception
    {
        open(new Fips140SettingsController(), "fips140", new String[] {"securitySettings", "fips140", "unsupportedFeature"}, UNIT,
                "fipsEnabled:checkbox");
        // Next followed by a fresh populate must land on the fips140 card before the checkbox is
        // read.
        ctl.invokeAction("Next");
        ctl.populateCard();
        assertEquals("fips140", cd.getCardId());
        assertEquals("false", value("fipsEnabled"));
        set("fipsEnabled", "true");
        save();
        // A checked box is stored as the MIB word fipsModule.
        assertEquals("fipsModule", read("mpFIPSMode"));
    }

    /** FIPS 140 settings need MIB 1.1: an appliance with MIB 1.0 gets the unsupported-feature card. */
    @Test
    void fipsNeedsMib11() throws Exception
    {
        setOnAppliance("mpMibMajorVersion", Integer.valueOf(1));
        setOnAppliance("mpMibMinorVersion", Integer.valueOf(0));
        open(new Fips140SettingsController(), "fips140", new String[] {"securitySettings", "fips140", "unsupportedFeature"}, UNIT,
                "fipsEnabled:checkbox");
        // With MIB 1.0, the screen opens straight on unsupportedFeature, without any Next.
        assertEquals("unsupportedFeature", cd.getCardId());
    }

    @Test
    void snmpSavesManager() throws Exception
    {
        openSnmp();
        // Manager slot 2 starts empty, so the save fills a free slot.
        assertEquals("", value("manager2"));
        set("manager2", "192.0.2.11");
        set("readCommunity", "monitor");
        save();
        assertEquals("192.0.2.11", read("mpSnmpManagerTableAddress[2]").toString());
        assertEquals("monitor", read("mpSnmpReadCommunity"));
    }

    @Test
    void snmpRefusesDuplicateManager() throws Exception
    {
        openSnmp();
        set("manager3", value("manager1"));
        refused();
        // After the refused save, slot 3 still reads 0.0.0.0.
        assertEquals("0.0.0.0", read("mpSnmpManagerTableAddress[3]").toString());
    }

    private void openSnmp() throws Exception
    {
        open(new SNMPSettingsController(), "snmpSettings", new String[] {"snmpSettings"}, UNIT, "snmpEnabled:checkbox", "sysName",
                "sysContact", "sysLocation", "readCommunity", "writeCommunity", "trapCommunity", "manager1", "manager2", "manager3",
                "manager4");
        assertEquals("true", value("snmpEnabled"));
        assertEquals(read("mpSnmpReadCommunity"), value("readCommunity"));
        assertEquals(read("mpSnmpManagerTableAddress[1]").toString(), value("manager1"));
    }

    @Test
    void authServersSaveAddress() throws Exception
    {
        open(new AuthServersController(), "authServerInfo", new String[] {"authServerInfo"}, UNIT,
                "IPaddress1Prompt", "IPaddress2Prompt", "IPaddress3Prompt", "IPaddress4Prompt");
        // Prompts are numbered like the address table: IPaddress2Prompt writes index [2].
        assertEquals("", value("IPaddress1Prompt"));
        set("IPaddress2Prompt", "192.0.2.20");
        save();
        assertEquals("192.0.2.20", read("mpAuthServerAddressTableInetAddress[2]").toString());
    }

    @Test
    void auditDestinationsSaveTrapHost() throws Exception
    {
        open(new AuditDestinationsController(), "auditDestinations", new String[] {"auditDestinations"}, UNIT,
                "trapDest1", "trapDest2", "trapDest3", "trapDest4", "syslogDest1", "syslogDest2", "syslogDest3", "syslogDest4");
        assertEquals("", value("trapDest1"));
        set("trapDest1", "192.0.2.30");
        set("syslogDest2", "192.0.2.31");
        save();
        // Trap and syslog prompts write to separate tables, each indexed by the prompt's number.
        assertEquals("192.0.2.30", read("mpTrapDestinationTableAddress[1]").toString());
        assertEquals("192.0.2.31", read("mpSyslogDestinationTableAddress[2]").toString());
    }

    @Test
    void auditEventsDisableSelected() throws Exception
    {
        open(new AuditEventsController(), "auditEvents", new String[] {"auditEvents"}, UNIT, "eventList:list");
        // Row "2" is trap config index 2, and column 0 holds its name.
        assertEquals(read("mpSnmpTrapConfigTableName[2]"), ((List) rows("eventList").get("2")).get(0));
        act("Disable", "eventList", "2");
        assertEquals("disabled", read("mpSnmpTrapConfigTableEnabled[2]"));
    }
}
