/*
 * Drives the add-unit wizard controller card by card against the simulated appliance. openWizard
 * fills the IP prompts, configureFoundUnit steps through the found-units and configuration cards,
 * and each test then checks what the appliance holds. Successful runs read the new settings back
 * over ASMP. Refused input must keep the wizard on the first card and leave the appliance's
 * address at ADDRESS. Every step uses the controller and card data inherited from ScreenTest, so
 * the order open, set, Next, populateCard matters.
 */
package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarex.protocols.asmp.AsmpConnectionPool;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.sim.SimulatedAppliance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Collections;

/** The add-unit wizard: first IP settings for an appliance found over AIDP. */
class AddUnitWizardTest extends ScreenTest
{
    @Test
    void sendsSettingsToChosenAppliance() throws Exception
    {
        openWizard("127.0.0.9", "255.255.255.0", "127.0.0.1");
        configureFoundUnit();
        AsmpMibAccess moved = new AsmpMibAccess(AsmpConnectionPool.getSession("127.0.0.9"));
        assertEquals("127.0.0.9", moved.get("mpNetworkIpAddress").toString());
        assertEquals("255.255.255.0", moved.get("mpNetworkSubnetMask").toString());
        assertEquals("127.0.0.1", moved.get("mpNetworkGateway").toString());
    }

    @Test
    void sendsIpv6SettingsWithoutMask() throws Exception
    {
        // the IPv6 entry has no subnet mask: the discovery takes any address
        openWizard("fd00::20", "", "fd00::1");
        configureFoundUnit();
        // The IPv6 address comes back in its full, uncompressed text form, so fd00::20 is compared
        // as fd00:0:0:0:0:0:0:20.
        assertEquals("fd00:0:0:0:0:0:0:20", read("mpNetworkIpv6Address").toString());
        assertEquals("fd00:0:0:0:0:0:0:1", read("mpNetworkIpv6Gateway").toString());
        // No prefix length was entered, so the default 64 that openWizard checks is the value that
        // reaches the appliance.
        assertEquals(64, read("mpNetworkIpv6PrefixLength"));
        assertEquals(ADDRESS, read("mpNetworkIpAddress").toString());
    }

    /**
     * Each row breaks one field: 255.255.0 has only three octets, and 999 is above the 255 an
     * octet can hold.
     */
    @ParameterizedTest
    @CsvSource({"127.0.0.9, 255.255.0", "127.0.0.999, 255.255.255.0"})
    void refusesBadSubnetMaskOrAddress(String address, String mask) throws Exception
    {
        openWizard(address, mask, "127.0.0.1");
        ctl.invokeAction("Next");
        // A refused Next keeps the wizard on its first card with exactly one error.
        assertEquals("ipAddress", cd.getCardId());
        assertEquals(1, cd.getErrorCount());
        assertEquals(ADDRESS, read("mpNetworkIpAddress").toString());
    }

    /** Next to the found units, where the appliance must be listed; choosing it sends the settings. */
    private void configureFoundUnit() throws Exception
    {
        ctl.invokeAction("Next");
        assertEquals("addUnitFoundUnits", cd.getCardId());
        ctl.populateCard();
        String mac = SimulatedAppliance.getUnit().getMacAddress();
        // The list must hold exactly one entry, keyed and labelled by the simulated appliance's
        // MAC address.
        assertEquals(Collections.singletonMap(mac, mac), rows("foundUnitsList"));
        set("foundUnitsList", mac);
        ctl.invokeAction("Next");
        assertEquals("addUnitConfigUnit", cd.getCardId());
        ctl.populateCard();
        // After populating, the wizard must still be on the configuration card and must not have
        // moved to addUnitUnsuccessful.
        assertEquals("addUnitConfigUnit", cd.getCardId());
    }

    private void openWizard(String address, String mask, String gateway) throws Exception
    {
        open(new AvctAddUnitDiscExtController(), "avctAddUnitDiscoverExtension",
                new String[] {"ipAddress", "addUnitFoundUnits", "addUnitConfigUnit", "addUnitUnsuccessful"}, UNIT,
                "assignIP:checkbox", "AvctAddress", "AvctSubnetMask", "AvctGateway", "AvctPrefixLength", "foundUnitsList:combo");
        cd.getAuxDataMap().put("AvctUnitType", "avctMpu");
        assertEquals("64", value("AvctPrefixLength"));
        set("assignIP", "true");
        set("AvctAddress", address);
        set("AvctSubnetMask", mask);
        set("AvctGateway", gateway);
    }
}
