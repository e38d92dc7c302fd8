/*
 * Exercises the plug-in's fault management against the fixture's simulated appliance: status maps
 * for the unit and for a trap naming it, session listing and disconnection, and traps turned into
 * stored events. Expected values are read back from the appliance's MIB rather than written into
 * the tests, and the fixture's reset before each test undoes the values a test sets.
 */
package com.valtarex.mpuPlugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fault jobs: status of a unit and of a trap's unit, sessions, and traps turned into events. */
public class FaultsTest extends PluginFixture
{
    private static FaultManagementInterface faults() throws Exception
    {
        return addOn.getFaultManagementInterface();
    }

    /** @return the status key of the server in row r of the appliance's server table */
    private static String serverKey(int r) throws Exception
    {
        // Builds the status-map key of a server from the input port and RIP id of the same table
        // row, joined under the root; for example, port 3 with RIP id X gives
        // "avctRoot|3,avctKvm,X".
        return "avctRoot|" + read("mpServerTableInputPort[" + r + "]") + ",avctKvm," + read("mpServerTableRipId[" + r + "]");
    }

    @Test
    public void statusOfTheUnitAndOfATrapsUnit() throws Exception
    {
        // Giving rows 1 and 2 different power states shows that each server's entry is taken from
        // its own row.
        setOnAppliance("mpServerTablePowerStatus[1]", "off");
        setOnAppliance("mpServerTablePowerStatus[2]", "on");
        Map status = faults().getStatusInformation(unitMap());

        assertEquals("avctResponding", ((Map) status.get("avctRoot")).get("AvctOperationalStatus"));
        Map web = (Map) status.get(serverKey(1));
        assertNotNull(web, status.keySet().toString());
        assertEquals("avctResponding", web.get("AvctOperationalStatus"));
        assertEquals("avctOff", web.get("AvctPowerStatus"));
        assertEquals("avctActive", ((Map) web.get("avctSessionStatus")).get("avctKvm"));
        assertEquals("avctOn", ((Map) status.get(serverKey(2))).get("AvctPowerStatus"));

        // A trap carrying the unit under AvctUnit must yield the same server entries as the direct
        // query, so status for a trap uses the same keys.
        Map trap = new HashMap();
        trap.put("AvctClassification", "avctTrap");
        trap.put("AvctSpecificId", Integer.valueOf(34));
        trap.put("AvctAgentAddress", ADDRESS);
        trap.put("AvctUnit", unitMap());
        Map trapStatus = faults().getStatusInformation(trap);
        assertEquals(web, trapStatus.get(serverKey(1)));
        assertEquals(status.get(serverKey(2)), trapStatus.get(serverKey(2)));
    }

    @Test
    public void sessionsOfATargetAndDisconnect() throws Exception
    {
        // The target is found by the server name in session row 1, so the list must hold exactly
        // that row's session.
        Map target = entity("AvctName", read("mpSessionTableServerName[1]"));
        List sessions = (List) faults().getSessionInformation(unitMap(), target).get("AvctList");
        assertEquals(1, sessions.size());
        Map session = (Map) sessions.get(0);
        Map attributes = (Map) session.get("AvctAttributes");
        assertEquals("avctRoot|" + read("mpSessionTableInputPort[1]") + ",avctKvm," + read("mpSessionTableRipId[1]"),
                session.get("avctId"));
        assertEquals(read("mpSessionTableIndex[1]").toString(), attributes.get("AvctId"));
        assertEquals(read("mpSessionTableUserName[1]"), attributes.get("AvctUser"));
        assertEquals(read("mpSessionTableClientAddress[1]").toString(), attributes.get("AvctIpAddress"));
        assertEquals(read("mpSessionTablePreemptionLevel[1]"), attributes.get("AvctPreemptionLevel"));
        assertEquals("avctKvm", attributes.get("AvctType"));
        assertEquals("avctShare", attributes.get("AvctMode"), "mode " + read("mpSessionTableMode[1]"));

        // Counting rows first lets the test check that exactly one row, row "[1]", disappears.
        int sessionCount = column("mpSessionTableIndex").size();
        faults().disconnectSession(unitMap(), target, attributes);
        Map rows = column("mpSessionTableIndex");
        assertFalse(rows.containsKey("[1]"), rows.toString());
        assertEquals(sessionCount - 1, rows.size());
    }

    @Test
    public void trapDeliveredByTheHostBecomesAnEvent() throws Exception
    {
        // The host hands traps to the plug-in only while it is started; the finally block stops it
        // so later tests find it inactive.
        addOn.getNmmManagementInterface().start();
        try
        {
            Map varBindings = new HashMap();
            varBindings.put(".1.3.6.1.4.1.10418.18.2.6.1", "alice");
            Map trap = trap(varBindings, 1234);
            // Events are matched by timestamp 1234, and taking the count first keeps the check
            // independent of events stored by other tests.
            int before = elements("avctEvent", "AvctTimeStamp", Long.valueOf(1234)).size();

            // The same trap under another enterprise id is still delivered (count 1), yet only one
            // event is added for both, so only the appliance's enterprise produces an event.
            Map foreign = new HashMap(trap);
            foreign.put("AvctEnterpriseId", "1.3.6.1.4.1.9999");
            assertEquals(1, host.deliverTrap(foreign));
            assertEquals(1, host.deliverTrap(trap));

            List events = elements("avctEvent", "AvctTimeStamp", Long.valueOf(1234));
            assertEquals(before + 1, events.size());
            Map event = (Map) events.get(events.size() - 1);
            assertEquals("avctUserLoggedIn", event.get("AvctEventName"));
            assertArrayEquals(new String[] {"alice"}, (String[]) event.get("AvctEventArgs"));
            assertEquals(unit.get("AvctOid"), ((Map) event.get("AvctEventUnit")).get("AvctOid"));
        }
        finally
        {
            addOn.getNmmManagementInterface().stop();
        }
    }

    /** The remote image upgrade result trap (29) names the acting user after the result. */
    @Test
    public void imageUpgradeResultTrapNamesTheUser() throws Exception
    {
        Map varBindings = new HashMap();
        varBindings.put(".1.3.6.1.4.1.10418.18.2.6.1", "alice");
        // Calls the event handler directly, without the host, so only the argument mapping for
        // specific id 29 is tested.
        String[] args = new com.valtarex.mpuPlugin.events.MpuEventHandler().getArgsFromTraps(Integer.valueOf(29), varBindings);
        assertEquals("alice", args[1]);
    }
}
