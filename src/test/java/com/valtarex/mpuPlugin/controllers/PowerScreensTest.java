/*
 * Opens the unit's power-device controllers against the simulated appliance and checks which card
 * each one picks, the values it shows and the MIB values it saves. Devices 1 and 2 use the mpPdu
 * tables, and device 11 uses the mpRpc tables. Child rows such as sockets, segments, inlets and
 * sensors use keys of the form device.child, matching MIB instances [device][child]. openOther
 * keeps a second card's controller alive while the first is used. dropHidden posts nothing for
 * hidden prompts, and unreported makes the appliance stop reporting an instance.
 */
package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.protocols.sim.SimulatedAppliance;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Power device screens: SPC devices (index 1) and RPC devices (index 11). */
class PowerScreensTest extends ScreenTest
{
    /**
     * The name is 49 characters long, and the socket settings card must refuse it.
     */
    private static final String LONG_NAME = "0123456789012345678901234567890123456789012345678";

    private List row(String list, String key)
    {
        // Returns one list row as a List of column values, looked up by its row key.
        return (List) rows(list).get(key);
    }

    /**
     * A card opening that may throw, passed as a lambda to openOther.
     */
    private interface Opening
    {
        void open() throws Exception;
    }

    /** Opens a second card of the same screen, then goes back to the first one. */
    private void openOther(Opening opening) throws Exception
    {
        // cd and ctl are the fields every helper works on. Saving them lets the second open
        // replace them, and then the first card is restored.
        ControllerData first = cd;
        DeckController firstCtl = ctl;
        opening.open();
        cd = first;
        ctl = firstCtl;
    }

    /** Posts no value for a prompt the controller hid, as the host does. */
    private void dropHidden()
    {
        for (Object name : cd.getCardForm().getPropertyNames())
        {
            // Hidden prompts carry the marker value HIDE_PROMPT; setting null leaves the form with
            // no value, as a host post would.
            if ("HIDE_PROMPT".equals(value((String) name)))
            {
                set((String) name, null);
            }
        }
    }

    /** Makes the appliance report no value for these MIB object instances. */
    private static void unreported(String... names)
    {
        for (String name : names)
        {
            // Each name gets its own call, mapping the instance's OID to null in a singleton map,
            // which allows a null value.
            SimulatedAppliance.find(ADDRESS).set(Collections.singletonMap(SimulatedAppliance.oid(name), null));
        }
    }

    private void openPowerDevices() throws Exception
    {
        open(new PowerDevicesController(), "powerDevices", new String[] {"powerDevices"}, UNIT, "powerDevicesList:list");
    }

    /** Lists the power devices, then deletes the offline one (device 2). */
    @Test
    void powerDevicesListAndDeleteOffline() throws Exception
    {
        openPowerDevices();
        assertEquals(read("mpPduDeviceTablePduName[1]"), row("powerDevicesList", "1").get(0));
        // Column 7 shows the current in the form produced by hundredths.
        assertEquals(hundredths("mpPduDeviceTableCurrent[1]"), row("powerDevicesList", "1").get(7));
        assertTrue(rows("powerDevicesList").containsKey("2"));
        // DeleteOffline acts on the whole list, not on a selected row, so the list is reopened to
        // see the result.
        ctl.invokeAction("DeleteOffline");
        openPowerDevices();
        assertFalse(rows("powerDevicesList").containsKey("2"));
        assertTrue(rows("powerDevicesList").containsKey("1"));
    }

    private void openDeviceSettings(String device) throws Exception
    {
        // The controller chooses among the three listed cards by the device key: "1" gives
        // powerDeviceSettings, "11" gives rpcPowerDeviceSettings.
        open(new PowerDeviceSettingsController(), "powerDeviceSettings",
                new String[] {"powerDeviceSettings", "rpcPowerDeviceSettings", "powerDeviceUnavailable"}, new String[] {device},
                "nameInAppliance", "nameInDatabase", "status", "model", "vendor", "version", "portsInstalled", "inputFeeds", "current",
                "currentMax", "currentMin", "currentAvg", "voltageMax", "voltageMin", "voltageAvg", "power", "powerMax", "powerMin",
                "powerAvg", "temperature", "humidity", "buzzer:combo", "overCurrentProtection:combo", "seqInterval", "rebootDelay",
                "voltage:combo", "powerFactor");
    }

    @Test
    void powerDeviceSettingsSaveName() throws Exception
    {
        openDeviceSettings("1");
        assertEquals("powerDeviceSettings", cd.getCardId());
        assertEquals(read("mpPduDeviceTableModel[1]"), value("model"));
        assertEquals(hundredths("mpPduDeviceTableCurrent[1]"), value("current"));
        set("nameInAppliance", "SPC-Rack-Z");
        save();
        assertEquals("SPC-Rack-Z", read("mpPduDeviceTablePduName[1]"));
    }

    /** A card saves by its own device's vendor while a card of another vendor is open. */
    @Test
    void powerDeviceSettingsSaveWithOtherVendorOpen() throws Exception
    {
        setOnAppliance("mpPduDeviceTableStatus[2]", "online");
        openDeviceSettings("1");
        // Device 2's card is opened and kept alive behind the first, then the test works on device
        // 1's card again.
        openOther(() -> openDeviceSettings("2"));
        // Prompts that device 1's card hid post no value, so the save sees only what a host would
        // send.
        dropHidden();
        set("buzzer", "off");
        save();
        // The buzzer setting must land on device 1, the card being saved.
        assertEquals("off", read("mpPduDeviceTableBuzzer[1]"));
    }

    @Test
    void rpcPowerDeviceSettingsSaveName() throws Exception
    {
        open(new PowerDeviceSettingsController(), "powerDeviceSettings",
                new String[] {"powerDeviceSettings", "rpcPowerDeviceSettings", "powerDeviceUnavailable"}, new String[] {"11"},
                "nameInAppliance", "nameInDatabase", "pduId", "status", "model", "vendor", "version", "portsInstalled", "inletCount",
                "realPower", "buzzer:combo", "overCurrentProtection:combo", "resetEnergy:checkbox", "rebootRPC:checkbox");
        // Index 11 selects the RPC card and its mpRpc tables.
        assertEquals("rpcPowerDeviceSettings", cd.getCardId());
        assertEquals(read("mpRpcDeviceTableModel[11]"), value("model"));
        set("nameInAppliance", "RPC-Rack-Z");
        set("resetEnergy", "false");
        set("rebootRPC", "false");
        save();
        assertEquals("RPC-Rack-Z", read("mpRpcDeviceTablePduName[11]"));
    }

    private void openSockets(String device) throws Exception
    {
        open(new PowerDeviceSocketsController(), "powerDeviceSockets",
                new String[] {"powerDeviceSockets", "rpcPowerDeviceSockets", "powerDeviceOffline"}, new String[] {device},
                "powerDeviceSocketsList:list", "rpcPowerDeviceSocketsList:list");
    }

    @Test
    void powerDeviceSocketsSwitchOff() throws Exception
    {
        openSockets("1");
        assertEquals("powerDeviceSockets", cd.getCardId());
        // Row key "1.1" is device 1, socket 1, MIB instance [1][1]; column 0 is the socket label.
        assertEquals(read("mpPduSocketTableLabel[1][1]"), row("powerDeviceSocketsList", "1.1").get(0));
        act("Off", "powerDeviceSocketsList", "1.1");
        // Off acts on the selected socket and is recorded as control status off.
        assertEquals("off", read("mpPduSocketTableControlStatus[1][1]"));
    }

    @Test
    void powerDeviceSocketsPushDatabaseName() throws Exception
    {
        openSockets("1");
        // The database unit for device 1, socket 2 is renamed, then PushNames copies that name to
        // the socket on the appliance.
        rename(socketTarget(1, 2).get("AvctOid"), "Web-PSU-2");
        act("PushNames", "powerDeviceSocketsList", "1.2");
        assertEquals("Web-PSU-2", read("mpPduSocketTableSocketName[1][2]"));
    }

    /** The RPC card's list: the database name is pushed to the RPC socket, then the appliance's name pulled back. */
    @Test
    void rpcPowerDeviceSocketsPushAndPullNames() throws Exception
    {
        openSockets("11");
        assertEquals("rpcPowerDeviceSockets", cd.getCardId());
        // The OID is kept so the same database unit can be found again after the pull.
        Object oid = socketTarget(11, 2).get("AvctOid");
        rename(oid, "Db-PSU-2");
        act("PushNames", "rpcPowerDeviceSocketsList", "11.2");
        assertEquals("Db-PSU-2", read("mpRpcSocketTableName[11][2]"));

        // The appliance's name is changed so the pull has a new name to bring back.
        setOnAppliance("mpRpcSocketTableName[11][2]", "Rack-PSU-2");
        act("PullNames", "rpcPowerDeviceSocketsList", "11.2");
        assertEquals("Rack-PSU-2", ((Map) elements("avctUnit", "AvctOid", oid).get(0)).get("AvctName"));
    }

    private void openSocketSettings(String socket) throws Exception
    {
        open(new PowerDeviceSocketSettingsController(), "powerDeviceSocketSettings",
                new String[] {"powerDeviceSocketSettings", "rpcPowerDeviceSocketSettings"}, new String[] {socket}, "nameInDatabase",
                "index", "name", "socketLabel", "vendor", "controlStatus", "moduleStatus", "inlets", "minOnTime", "minOffTime",
                "wakeupState:combo", "postOnDelayTime", "postOffDelayTime", "controlLock:combo", "voltage", "current", "power", "label",
                "circuit", "powerStatus", "powerCycleDelay", "realPower", "energy", "resetEnergy:checkbox");
    }

    @Test
    void socketSettingsSaveName() throws Exception
    {
        openSocketSettings("1.2");
        // name shows the socket name, and socketLabel shows the separate label column.
        assertEquals(read("mpPduSocketTableSocketName[1][2]"), value("name"));
        assertEquals(read("mpPduSocketTableLabel[1][2]"), value("socketLabel"));
        set("name", "Web-PSU");
        set("minOnTime", "7");
        save();
        assertEquals("Web-PSU", read("mpPduSocketTableSocketName[1][2]"));
        // The minOnTime text "7" is stored as the integer 7.
        assertEquals(7, read("mpPduSocketTableMinOn[1][2]"));
    }

    @Test
    void socketSettingsSaveWithOtherVendorOpen() throws Exception
    {
        openSocketSettings("1.2");
        // Socket 2.1 belongs to device 2; its card stays alive while socket 1.2 is saved.
        openOther(() -> openSocketSettings("2.1"));
        dropHidden();
        set("minOnTime", "7");
        save();
        assertEquals(7, read("mpPduSocketTableMinOn[1][2]"));
    }

    @Test
    void socketSettingsWithoutVendorFilled() throws Exception
    {
        // Even without a reported vendor, the card must still fill its prompts.
        unreported("mpPduDeviceTableVendor[1]");
        openSocketSettings("1.2");
        assertEquals(read("mpPduSocketTableSocketName[1][2]"), value("name"));
    }

    /** Below MIB 3.1 the control lock is not written. */
    @Test
    void socketSettingsOldMibLeavesControlLock() throws Exception
    {
        setOnAppliance("mpPduDeviceTableVendor[1]", "cyclades");
        setOnAppliance("mpMibMajorVersion", 3);
        setOnAppliance("mpMibMinorVersion", 0);
        openSocketSettings("1.2");
        dropHidden();
        set("controlLock", "locked");
        save();
        // With the vendor fixed and MIB 3.0, the chosen locked state must not reach the appliance,
        // so the socket stays unlocked.
        assertEquals("unlocked", read("mpPduSocketTableControlLock[1][2]"));
    }

    @Test
    void socketSettingsRefuseLongName() throws Exception
    {
        openSocketSettings("1.2");
        // The name is captured first so the test can show that a refused save writes nothing.
        Object name = read("mpPduSocketTableSocketName[1][2]");
        set("name", LONG_NAME);
        refused();
        assertEquals(name, read("mpPduSocketTableSocketName[1][2]"));
    }

    @Test
    void rpcSocketSettingsSaveCycleDelay() throws Exception
    {
        openSocketSettings("11.1");
        assertEquals("rpcPowerDeviceSocketSettings", cd.getCardId());
        assertEquals(read("mpRpcSocketTableName[11][1]"), value("name"));
        // powerCycleDelay shows as the text of its MIB number; RPC socket 1 of device 11 is
        // instance [11][1].
        assertEquals(read("mpRpcSocketTablePowerCycleDelay[11][1]").toString(), value("powerCycleDelay"));
        set("powerCycleDelay", "12");
        set("resetEnergy", "false");
        save();
        assertEquals(12, read("mpRpcSocketTablePowerCycleDelay[11][1]"));
    }

    @Test
    void segmentsListSegments() throws Exception
    {
        open(new PowerDeviceSegmentsController(), "powerDeviceSegments",
                new String[] {"powerDeviceSegments", "rpcPowerDeviceSegments", "powerDeviceSegmentsNotSupported", "powerDeviceOffline"},
                new String[] {"1"}, "powerDeviceSegmentsList:list", "rpcPowerDeviceSegmentsList:list");
        assertEquals("powerDeviceSegments", cd.getCardId());
        // Segment row "1.2" is instance [1][2]: column 0 holds the name, and column 1 the current
        // in hundredths.
        assertEquals(read("mpPduSegmentTableName[1][2]"), row("powerDeviceSegmentsList", "1.2").get(0));
        assertEquals(hundredths("mpPduSegmentTableCurrent[1][2]"), row("powerDeviceSegmentsList", "1.2").get(1));
    }

    @Test
    void rpcSegmentsListCircuits() throws Exception
    {
        open(new PowerDeviceSegmentsController(), "powerDeviceSegments",
                new String[] {"powerDeviceSegments", "rpcPowerDeviceSegments", "powerDeviceSegmentsNotSupported", "powerDeviceOffline"},
                new String[] {"11"}, "powerDeviceSegmentsList:list", "rpcPowerDeviceSegmentsList:list");
        assertEquals("rpcPowerDeviceSegments", cd.getCardId());
        // On the RPC card the segments are circuits, and column 1 holds the circuit name.
        assertEquals(read("mpRpcCircuitTableName[11][1]"), row("rpcPowerDeviceSegmentsList", "11.1").get(1));
    }

    private void openSegmentSettings(String segment) throws Exception
    {
        open(new PowerDeviceSegmentSettingsController(), "powerDeviceSegmentSettings",
                new String[] {"powerDeviceSegmentSettings", "rpcPowerDeviceSegmentSettings"}, new String[] {segment}, "vendor", "name",
                "label", "current", "voltage", "voltageAvg", "power", "energy", "alarmThreshold", "resetEnergy:checkbox");
    }

    @Test
    void segmentSettingsSaveThreshold() throws Exception
    {
        openSegmentSettings("1.1");
        assertEquals(read("mpPduSegmentTableName[1][1]"), value("name"));
        assertEquals(read("mpPduSegmentTableAlarmThreshold[1][1]").toString(), value("alarmThreshold"));
        set("alarmThreshold", "140");
        save();
        // The threshold text "140" is saved as the integer 140.
        assertEquals(140, read("mpPduSegmentTableAlarmThreshold[1][1]"));
    }

    @Test
    void rpcSegmentSettingsSaveName() throws Exception
    {
        openSegmentSettings("11.1");
        assertEquals("rpcPowerDeviceSegmentSettings", cd.getCardId());
        // The label prompt shows the circuit label, while the name prompt writes the circuit name.
        assertEquals(read("mpRpcCircuitTableLabel[11][1]"), value("label"));
        set("name", "Circuit-A");
        set("resetEnergy", "false");
        save();
        assertEquals("Circuit-A", read("mpRpcCircuitTableName[11][1]"));
    }

    @Test
    void inputFeedsListInlets() throws Exception
    {
        open(new PowerDeviceInputFeedsController(), "powerDeviceInputFeeds",
                new String[] {"powerDeviceInputFeeds", "rpcPowerDeviceInputFeeds", "powerDeviceInputFeedsNotSupported", "powerDeviceOffline"},
                new String[] {"1"}, "powerDeviceInputFeedsList:list", "rpcPowerDeviceInputFeedsList:list");
        assertEquals("powerDeviceInputFeeds", cd.getCardId());
        assertEquals(read("mpPduInletTableName[1][2]"), row("powerDeviceInputFeedsList", "1.2").get(0));
        // Inlet row "1.2" shows its name in column 0 and its load in hundredths in column 2.
        assertEquals(hundredths("mpPduInletTableLoad[1][2]"), row("powerDeviceInputFeedsList", "1.2").get(2));
    }

    @Test
    void rpcInputFeedsListInlets() throws Exception
    {
        open(new PowerDeviceInputFeedsController(), "powerDeviceInputFeeds",
                new String[] {"powerDeviceInputFeeds", "rpcPowerDeviceInputFeeds", "powerDeviceInputFeedsNotSupported", "powerDeviceOffline"},
                new String[] {"11"}, "powerDeviceInputFeedsList:list", "rpcPowerDeviceInputFeedsList:list");
        assertEquals("rpcPowerDeviceInputFeeds", cd.getCardId());
        // RPC inlet rows show the inlet label in column 0.
        assertEquals(read("mpRpcInletTableLabel[11][2]"), row("rpcPowerDeviceInputFeedsList", "11.2").get(0));
    }

    private void openFeedSettings(String inlet) throws Exception
    {
        open(new PowerDeviceInputFeedSettingsController(), "powerDeviceInputFeedSettings",
                new String[] {"powerDeviceInputFeedSettings", "rpcPowerDeviceInputFeedSettings"}, new String[] {inlet}, "vendor", "load",
                "loadMin", "loadMax", "current", "currentMin", "currentMax", "currentAvg", "inlet", "name", "currentAvailable",
                "utilization");
    }

    @Test
    void inputFeedSettingsSaveLoadMax() throws Exception
    {
        openFeedSettings("1.1");
        assertEquals(hundredths("mpPduInletTableLoad[1][1]"), value("load"));
        // loadMax is shown unscaled, unlike load.
        assertEquals(read("mpPduInletTableLoadMax[1][1]").toString(), value("loadMax"));
        set("loadMax", "150");
        save();
        assertEquals(150, read("mpPduInletTableLoadMax[1][1]"));
    }

    /** Thresholds the device does not report are hidden. */
    @Test
    void inputFeedSettingsSaveWithoutLoadThresholds() throws Exception
    {
        unreported("mpPduInletTableLoadMin[1][1]", "mpPduInletTableLoadMax[1][1]");
        openFeedSettings("1.1");
        // An unreported threshold is hidden with the marker value.
        assertEquals("HIDE_PROMPT", value("loadMin"));
        dropHidden();
        // No assertion follows: the check is that the save completes without an exception.
        save();
    }

    @Test
    void rpcInputFeedSettingsSaveName() throws Exception
    {
        openFeedSettings("11.1");
        assertEquals("rpcPowerDeviceInputFeedSettings", cd.getCardId());
        // The inlet prompt shows the label, while the name prompt writes the inlet name.
        assertEquals(read("mpRpcInletTableLabel[11][1]"), value("inlet"));
        set("name", "Feed-A");
        save();
        assertEquals("Feed-A", read("mpRpcInletTableName[11][1]"));
    }

    @Test
    void sensorsListSensors() throws Exception
    {
        open(new PowerDeviceSensorsController(), "powerDeviceSensors", new String[] {"powerDeviceSensors", "powerDeviceSensorsNotSupported"},
                new String[] {"11"}, "powerDeviceSensorsList:list");
        // The list card must be chosen, not powerDeviceSensorsNotSupported.
        assertEquals("powerDeviceSensors", cd.getCardId());
        // the value column shows the temperature of a temperature sensor, the humidity of a humidity sensor
        assertEquals(read("mpRpcSensorTableName[11][1]"), row("powerDeviceSensorsList", "11.1").get(1));
        assertEquals(read("mpRpcSensorTableTemp[11][1]").toString(), row("powerDeviceSensorsList", "11.1").get(3));
        assertEquals(read("mpRpcSensorTableHumidity[11][2]").toString(), row("powerDeviceSensorsList", "11.2").get(3));
    }

    private void openSensorSettings(String sensor) throws Exception
    {
        open(new PowerDeviceSensorSettingsController(), "powerDeviceSensorSettings", new String[] {"powerDeviceSensorSettings"},
                new String[] {sensor}, "name", "sensor", "type", "serial", "value", "highAlarmThreshold", "highWarnThreshold",
                "lowAlarmThreshold", "lowWarnThreshold", "contact1", "contact2", "contact3", "alarmConfig1:combo",
                "alarmConfig2:combo", "alarmConfig3:combo");
    }

    @Test
    void sensorSettingsSaveThreshold() throws Exception
    {
        openSensorSettings("11.1");
        assertEquals(read("mpRpcSensorTableName[11][1]"), value("name"));
        assertEquals(read("mpRpcSensorTableThresholdHighCrit[11][1]").toString(), value("highAlarmThreshold"));
        set("highAlarmThreshold", "45");
        save();
        // The threshold text "45" is saved as the integer 45.
        assertEquals(45, read("mpRpcSensorTableThresholdHighCrit[11][1]"));
    }

    @Test
    void contactSensorSettingsShowStatus() throws Exception
    {
        openSensorSettings("11.3");
        assertEquals("contact", read("mpRpcSensorTableType[11][3]"));
        // The MIB type word contact is shown capitalized as Contact.
        assertEquals("Contact", value("type"));
        // one byte per contact: 1 is closed, 2 open; alarms 1 none, 2 on open, 3 on close
        assertArrayEquals(new byte[] {1, 2, 1}, (byte[]) read("mpRpcSensorTableContactStatus[11][3]"));
        // The status bytes 1, 2, 1 show per contact as Closed, Open, Closed.
        assertEquals(Arrays.asList("Closed", "Open", "Closed"), Arrays.asList(value("contact1"), value("contact2"), value("contact3")));
        assertEquals(Arrays.asList("noneEnabled", "openAlarmEnabled", "closeAlarmEnabled"),
                Arrays.asList(value("alarmConfig1"), value("alarmConfig2"), value("alarmConfig3")));
        // the host posts no value for a prompt the controller hid
        for (String hidden : new String[] {"value", "highAlarmThreshold", "highWarnThreshold", "lowAlarmThreshold", "lowWarnThreshold"})
        {
            // For a contact sensor, each value and threshold prompt is hidden.
            assertEquals("HIDE_PROMPT", value(hidden));
            set(hidden, null);
        }
        set("name", "");
        // An empty name is refused, so the sensor keeps its name Sensor-3.
        refused();
        assertEquals("Sensor-3", read("mpRpcSensorTableName[11][3]"));
        set("name", "Door-Contact");
        set("alarmConfig2", "closeAlarmEnabled");
        save();
        assertEquals("Door-Contact", read("mpRpcSensorTableName[11][3]"));
        // The alarm bytes go from 1, 2, 3 to 1, 3, 3, so contact 2 now alarms on close like
        // contact 3.
        assertArrayEquals(new byte[] {1, 3, 3}, (byte[]) read("mpRpcSensorTableAlarm[11][3]"));
    }
}
