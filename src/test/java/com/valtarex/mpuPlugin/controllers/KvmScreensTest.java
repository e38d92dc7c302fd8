/*
 * Opens the KVM-side settings and list controllers of the unit against the simulated appliance,
 * checks that prompts and list rows mirror the MIB values, then changes a prompt or runs a row
 * action and checks what the appliance now holds. Each test follows the same order: optionally
 * prime the appliance with setOnAppliance, open the controller with its card ids and prompt names,
 * compare shown values with read, then set, save or act. Negative cases go through refused or
 * savedWithoutAnswer. List rows are addressed by the string keys that rows returns, such as "1"
 * for table index 1.
 */
package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** KVM, virtual media, local port, session, target, RIP and version screens. */
class KvmScreensTest extends ScreenTest
{
    /** @return a session duration in seconds as the screens show it, "hh:mm:ss" */
    private static String duration(String name) throws Exception
    {
        // The cast goes through Number so the value works whether the MIB value arrives as an int
        // or a long.
        long s = ((Number) read(name)).longValue();
        // Hours are not wrapped at 24. For example, 3725 seconds gives 3725 / 3600 = 1, 3725 / 60
        // % 60 = 2 and 3725 % 60 = 5, so the result is "01:02:05".
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    @Test
    void settingsKvmSavesEncryption() throws Exception
    {
        open(new SettingsKVMController(), "settingsKVM", new String[] {"settingsKVM"}, UNIT, "keybdMouseEncryption:combo",
                "videoEncryption:combo", "enabledInactivity:checkbox", "inactivityTimeout", "defaultVidRes:combo",
                "maxSelectableVidRes:combo");
        // The combo preselects the appliance's current encryption level, and the inactivity
        // timeout shows as the text of its number.
        assertEquals(read("mpVideoEncryptionLevel"), value("videoEncryption"));
        assertEquals("true", value("enabledInactivity"));
        assertEquals(read("mpKvmInactivityTimeout").toString(), value("inactivityTimeout"));
        set("videoEncryption", "encryptaes");
        set("inactivityTimeout", "45");
        save();
        assertEquals("encryptaes", read("mpVideoEncryptionLevel"));
        // The timeout typed as the text "45" is stored as the integer 45.
        assertEquals(45, read("mpKvmInactivityTimeout"));
    }

    @Test
    void settingsVmSavesReadOnly() throws Exception
    {
        open(new SettingsVMController(), "settingsVM", new String[] {"settingsVM", "unsupportedFeature"}, UNIT,
                "vmEncryption:combo", "lockToKVM:checkbox", "readOnly:checkbox");
        assertEquals("false", value("readOnly"));
        assertEquals("false", value("lockToKVM"));
        set("readOnly", "true");
        save();
        // The checkboxes map to MIB words: a checked readOnly becomes "readOnly", and an unchecked
        // lockToKVM is saved as "leaveVmSession".
        assertEquals("readOnly", read("mpVmReadOnly"));
        assertEquals("leaveVmSession", read("mpVmLockToKvm"));
    }

    @Test
    void accessVmDisablesSelectedRip() throws Exception
    {
        open(new AccessVMController(), "accessVM", new String[] {"accessVM", "unsupportedFeature"}, UNIT, "vmRipList:list");
        // Row key "1" is RIP table index 1, and column 1 of that row holds the RIP id.
        assertEquals(read("mpRipTableRipId[1]"), ((List) rows("vmRipList").get("1")).get(1));
        act("Disable", "vmRipList", "1");
        // Disable acts only on the selected row and turns VM access off for index 1.
        assertEquals("disabled", read("mpRipTableVmAllowed[1]"));
    }

    @Test
    void localPortSavesKeyboard() throws Exception
    {
        openLocalPort();
        // Compare localPortRefusesPasswordMismatch, where an empty CLI password makes this
        // checkbox start unchecked.
        assertEquals("true", value("enableSecureSetupPort"));
        set("kbdLanguage", "german");
        save();
        assertEquals("german", read("mpLocalPortTableKbdLanguage[1]"));
        assertEquals("********", read("mpSerialCliPassword"));
    }

    @Test
    void localPortRefusesPasswordMismatch() throws Exception
    {
        // An empty CLI password on the appliance makes the secure setup port checkbox start
        // unchecked.
        setOnAppliance("mpSerialCliPassword", "");
        openLocalPort();
        assertEquals("false", value("enableSecureSetupPort"));
        Object password = read("mpSerialCliPassword");
        set("enableSecureSetupPort", "true");
        set("setupPortPassword", "Abc12");
        set("setupPortPwConfirm", "Abc13");
        // The two entries differ only in their last character, which is enough for the save to be
        // refused and the old password kept.
        refused();
        assertEquals(password, read("mpSerialCliPassword"));
    }

    @Test
    void localPortSavesPreemptionLevelWithLogin() throws Exception
    {
        openLocalPort();
        set("localUserPreemptionLevel", "3");
        save();
        // The level is compared as text, so the check holds whether the appliance stores it as a
        // string or a number.
        assertEquals("3", read("mpLocalPortTablePreemptionLevel[1]").toString());
    }

    /** The appliance does not answer: the error card is shown, on opening and on saving. */
    @Test
    void localPortWithoutAnswerShowsError() throws Exception
    {
        // The appliance is moved to another address before the card opens, so the controller's
        // requests go unanswered.
        setOnAppliance("mpNetworkIpAddress", "127.0.0.9");
        openLocalPortCard();
        assertEquals("errorGeneral", cd.getCardId());
        // Save must also end on the error card rather than report success.
        ctl.invokeAction("Save");
        assertEquals("errorGeneral", cd.getCardId());
    }

    private void openLocalPortCard() throws Exception
    {
        open(new LocalPortUISettingsController(), "localPortUISettings", new String[] {"localPortUISettings"}, UNIT,
                "localUserAccessLevel:combo", "localUserPreemptionLevel:combo", "defaultLanguage:combo", "kbdLanguage:combo",
                "disableLocalPortAuthentication:checkbox", "enableSecureSetupPort:checkbox", "setupPortPassword",
                "setupPortPwConfirm", "setupPortPwNotice", "mibPasswordValue");
    }

    private void openLocalPort() throws Exception
    {
        openLocalPortCard();
        assertEquals(read("mpLocalPortTableKbdLanguage[1]"), value("kbdLanguage"));
        assertEquals(read("mpLocalPortTableLanguage[1]"), value("defaultLanguage"));
        assertEquals(read("mpLocalPortTableAccessLevel[1]"), value("localUserAccessLevel"));
        assertEquals("false", value("disableLocalPortAuthentication"));
    }

    @Test
    void serialSettingsSaveBaudRate() throws Exception
    {
        open(new SerialSettingsController(), "settingsSerial", new String[] {"settingsSerial"}, UNIT, "baudRate:combo",
                "flowControl:combo");
        // The baud rate combo holds the MIB's enumeration word, such as b115200, not a bare
        // number.
        assertEquals(read("mpSetupPortBaudRate"), value("baudRate"));
        set("baudRate", "b115200");
        save();
        assertEquals("b115200", read("mpSetupPortBaudRate"));
    }

    /** A write the appliance does not answer shows the error card instead of passing as saved. */
    @Test
    void serialSettingsSaveWithoutAnswerShowsError() throws Exception
    {
        open(new SerialSettingsController(), "settingsSerial", new String[] {"settingsSerial"}, UNIT, "baudRate:combo",
                "flowControl:combo");
        set("baudRate", "b115200");
        savedWithoutAnswer();
    }

    /** MIB 1.3 is older than 1.24, MIB 1.100 newer. */
    @ParameterizedTest
    @CsvSource({"3, false", "100, true"})
    void rpcSupportComparesMibVersionParts(int minor, boolean supported) throws Exception
    {
        open(new SerialSettingsController(), "settingsSerial", new String[] {"settingsSerial"}, UNIT, "baudRate:combo");
        // Only the minor version changes between rows. Compared as a decimal, 1.100 would read as
        // 1.1 and fall below 1.24. Compared part by part, minor 100 is above 24, while minor 3 is
        // below it.
        setOnAppliance("mpMibMajorVersion", 1);
        setOnAppliance("mpMibMinorVersion", minor);
        // isRpcSupported is called directly on the controller, cast to BaseController, with the
        // unit map, rather than through a card action.
        assertEquals(supported, ((BaseController) ctl).isRpcSupported(unitMap()));
    }

    @Test
    void iomModemSavesInitString() throws Exception
    {
        open(new IomModemSettingsController(), "iomModemSettings", new String[] {"iomModemSettings"}, UNIT,
                "modemEnabled:checkbox", "modemInitString");
        assertEquals("false", value("modemEnabled"));
        assertEquals(read("mpIomModemInitString"), value("modemInitString"));
        set("modemEnabled", "true");
        set("modemInitString", "ATZ0");
        save();
        // The modem starts disabled; the checked box is saved as the MIB word "enabled".
        assertEquals("enabled", read("mpIomModemControl"));
        assertEquals("ATZ0", read("mpIomModemInitString"));
    }

    @Test
    void versionsShowComponents() throws Exception
    {
        open(new VersionsController(), "versionInfo", new String[] {"versionInfo"}, UNIT, "versionsList:list");
        // Row "1" is component table index 1, and column 0 holds its name.
        assertEquals(read("mpComponentTableName[1]"), ((List) rows("versionsList").get("1")).get(0));
    }

    @Test
    void sessionsDisconnectSelected() throws Exception
    {
        open(new SessionsController(), "activeSessions", new String[] {"activeSessions"}, UNIT, "sessionsList:list");
        // Column 1 of a session row shows the duration as hh:mm:ss, and column 9 shows the user
        // name.
        assertEquals(duration("mpSessionTableDuration[1]"), ((List) rows("sessionsList").get("1")).get(1));
        assertEquals(read("mpSessionTableUserName[1]"), ((List) rows("sessionsList").get("1")).get(9));
        act("Disconnect", "sessionsList", "1");
        // The column's instances are keyed by their index suffix, so a disconnected session leaves
        // no "[1]" key.
        assertFalse(column("mpSessionTableUserName").containsKey("[1]"));
    }

    /** Sessions 1 and 2 own themselves; a third session's owner is the one of them with the shorter duration. */
    @Test
    void sessionsShowOwnerOfSharedSession() throws Exception
    {
        // owner is the session whose user the shared row must display.
        int owner = 2;
        for (String col : new String[] {"InputPort", "RipId", "SwitchChannel", "ServerName", "UserName", "ClientAddress", "Type",
                "Mode", "Duration", "LockStatus", "PreemptionLevel", "Terminate"})
        {
            // Row 3 copies every listed column of session 1, so the index and owner set below are
            // what set it apart.
            setOnAppliance("mpSessionTable" + col + "[3]", read("mpSessionTable" + col + "[1]"));
        }
        setOnAppliance("mpSessionTableIndex[3]", 3);
        setOnAppliance("mpSessionTableOwner[3]", owner);
        open(new SessionsController(), "activeSessions", new String[] {"activeSessions"}, UNIT, "sessionsList:list");
        // Column 9 of row 3 must show the owner's user name, looked up through the owner index,
        // not the user name copied from session 1.
        assertEquals(read("mpSessionTableUserName[" + owner + "]"), ((List) rows("sessionsList").get("3")).get(9));
    }

    @Test
    void sessionSettingsShowSession() throws Exception
    {
        // Settings screens get the selected row key, here session "2", where list screens get
        // UNIT.
        open(new SessionSettingsController(), "activeSessionSettings", new String[] {"activeSessionSettings"}, new String[] {"2"},
                "targetDevice", "duration", "user", "type", "channel", "client", "rip", "lockStatus", "mode", "owner", "port");
        assertEquals(read("mpSessionTableUserName[2]"), value("user"));
        // The owner prompt shows the user of the session whose index mpSessionTableOwner[2] holds.
        assertEquals(read("mpSessionTableUserName[" + read("mpSessionTableOwner[2]") + "]"), value("owner"));
        assertEquals(duration("mpSessionTableDuration[2]"), value("duration"));
        assertEquals(read("mpSessionTableServerName[2]"), value("targetDevice"));
    }

    @Test
    void exitMacrosListMacros() throws Exception
    {
        open(new ExitMacrosController(), "exitMacros", new String[] {"exitMacros"}, UNIT, "exitMacrosList:list");
        // Column 1 of row "2" holds the macro's name.
        assertEquals(read("mpExitMacroTableName[2]"), ((List) rows("exitMacrosList").get("2")).get(1));
    }

    @Test
    void exitMacroSettingsSaveNameAndTargets() throws Exception
    {
        open(new ExitMacroSettingsController(), "exitMacroSettings", new String[] {"exitMacroSettings"}, new String[] {"2"},
                "macroName", "macroValue", "targetMembership:list");
        assertEquals(read("mpExitMacroTableName[2]"), value("macroName"));
        // The macro value shows as comma-separated colon pairs. The raw bytes are kept so the test
        // can check they survive the save unchanged.
        assertEquals("224:0,15:2,224:1", value("macroValue"));
        byte[] macro = (byte[]) read("mpExitMacroTableValue[2]");
        // targetMembership lists server indexes; before the change, only server 4 uses this macro.
        assertEquals(Arrays.asList("4"), cd.getCardForm().getPropertyValues("targetMembership"));
        set("macroName", "Leave");
        // The membership is replaced by a new list naming server 1 only.
        cd.getCardForm().setPropertyValues("targetMembership", new ArrayList(Arrays.asList("1")));
        save();
        assertEquals("Leave", read("mpExitMacroTableName[2]"));
        // Only the name changed, so the macro bytes must read back unchanged.
        assertArrayEquals(macro, (byte[]) read("mpExitMacroTableValue[2]"));
        // Server 1 now points at macro index 2, and server 4, dropped from the list, is reset to
        // 0.
        assertEquals(2L, read("mpServerTableExitMacroSetting[1]"));
        assertEquals(0L, read("mpServerTableExitMacroSetting[4]"));
    }

    @Test
    void exitMacroSaveWithoutAnswerShowsError() throws Exception
    {
        open(new ExitMacroSettingsController(), "exitMacroSettings", new String[] {"exitMacroSettings"}, new String[] {"2"},
                "macroName", "macroValue", "targetMembership:list");
        savedWithoutAnswer();
    }

    /** Opens the target device list and gives the row key of the server in row 1 of the server table. */
    private String openTargetDevices() throws Exception
    {
        open(new KVMTargetDevicesController(), "kvmTargetDevices", new String[] {"kvmTargetDevices"}, UNIT,
                "kvmTargetDevicesList:list");
        // Row keys are composite, so each key is parsed with IndexHelperPRCI, and the first key
        // whose index is "1" is returned.
        for (Iterator it = rows("kvmTargetDevicesList").keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if (new IndexHelperPRCI(key).getIndex().equals("1"))
            {
                return key;
            }
        }
        // If no key matches, the test fails with the list's contents in the message.
        throw new AssertionError("no row of server 1: " + rows("kvmTargetDevicesList"));
    }

    @Test
    void kvmTargetDevicesPushDatabaseName() throws Exception
    {
        String row = openTargetDevices();
        // Column 0 shows the appliance's server name, and column 1 shows the name used to find the
        // database unit.
        assertEquals(read("mpServerTableServerName[1]"), ((List) rows("kvmTargetDevicesList").get(row)).get(0));
        Map target = (Map) elements("avctUnit", "AvctName", ((List) rows("kvmTargetDevicesList").get(row)).get(1)).get(0);
        rename(target.get("AvctOid"), "Web-Renamed");
        // PushNames copies the renamed database name onto the appliance's server entry.
        act("PushNames", "kvmTargetDevicesList", row);
        assertEquals("Web-Renamed", read("mpServerTableServerName[1]"));
    }

    @Test
    void kvmTargetDevicesPullApplianceName() throws Exception
    {
        String row = openTargetDevices();
        setOnAppliance("mpServerTableServerName[1]", "Web-Pulled");
        // Before the pull, no database unit carries the new name, so the count after PullNames
        // shows the name came from the appliance.
        assertTrue(elements("avctUnit", "AvctName", "Web-Pulled").isEmpty());
        act("PullNames", "kvmTargetDevicesList", row);
        assertEquals(1, elements("avctUnit", "AvctName", "Web-Pulled").size());
    }

    @Test
    void kvmTargetDeviceSettingsShowTarget() throws Exception
    {
        // The database unit matching server 3's appliance name is renamed first, so the two name
        // prompts differ on the card.
        rename(entity("AvctName", read("mpServerTableServerName[3]")).get("AvctOid"), "App-01-db");
        open(new KVMTargetDeviceSettingsController(), "kvmTargetDeviceSettings", new String[] {"kvmTargetDeviceSettings"},
                new String[] {"3"}, "nameInAppliance", "port", "rip", "channel", "nameInDatabase", "connection");
        assertEquals(read("mpServerTableServerName[3]"), value("nameInAppliance"));
        assertEquals(read("mpServerTableSwitchChannel[3]").toString(), value("channel"));
        assertEquals("App-01-db", value("nameInDatabase"));
        // The connection prompt joins five parts with " - ": unit name, input port, name of
        // cascade switch 1, switch channel and server name.
        assertEquals(unit.get("AvctName") + " - " + read("mpServerTableInputPort[3]") + " - " + read("mpCsTableSwitchName[1]") + " - "
                + read("mpServerTableSwitchChannel[3]") + " - " + read("mpServerTableServerName[3]"), value("connection"));
    }

    @Test
    void cascadeDevicesShowSwitch() throws Exception
    {
        open(new CascadeDevicesController(), "cascadeDevices", new String[] {"cascadeDevices"}, UNIT, "cascadeDevicesList:list");
        List row = (List) rows("cascadeDevicesList").values().iterator().next();
        assertEquals(read("mpCsTableInputPort[1]").toString(), row.get(0));
        assertEquals(read("mpCsTableSwitchName[1]"), row.get(1));
    }

    /** A switch with no RIP: its row carries a blank RIP, and push and pull still find its unit. */
    @Test
    void cascadeDevicesPushAndPullWithoutRip() throws Exception
    {
        // An empty RIP id gives the switch's row a blank RIP.
        setOnAppliance("mpCsTableRipId[1]", "");
        open(new CascadeDevicesController(), "cascadeDevices", new String[] {"cascadeDevices"}, UNIT, "cascadeDevicesList:list");
        String row = (String) rows("cascadeDevicesList").keySet().iterator().next();
        // Column 2 of the row holds the switch's name, which is used to find the database unit to
        // rename.
        rename(entity("AvctName", ((List) rows("cascadeDevicesList").get(row)).get(2)).get("AvctOid"), "Switch-Renamed");
        act("PushNames", "cascadeDevicesList", row);
        assertEquals("Switch-Renamed", read("mpCsTableSwitchName[1]"));
        setOnAppliance("mpCsTableSwitchName[1]", "Switch-Pulled");
        // The pull runs on the same row key after the appliance's switch name changed, and must
        // leave exactly one database unit with that name.
        act("PullNames", "cascadeDevicesList", row);
        assertEquals(1, elements("avctUnit", "AvctName", "Switch-Pulled").size());
    }

    @Test
    void ripsUpgradeSelected() throws Exception
    {
        open(new RipsController(), "rips", new String[] {"rips"}, UNIT, "ripsList:list");
        act("Upgrade", "ripsList", "2");
        // Only the selected RIP starts upgrading; RIP 1 must stay idle.
        assertEquals("inProgress", read("mpRipTableUpgradeStatus[2]"));
        assertEquals("idle", read("mpRipTableUpgradeStatus[1]"));
    }

    @Test
    void ripsSetUsbSpeedFull() throws Exception
    {
        open(new RipsController(), "rips", new String[] {"rips"}, UNIT, "ripsList:list");
        assertEquals(read("mpRipTableRipId[2]"), ((List) rows("ripsList").get("2")).get(0));
        act("SetUSBspeedFull", "ripsList", "2");
        // SetUSBspeedFull stores usb11 for the selected RIP only.
        assertEquals("usb11", read("mpRipTableUsbSpeed[2]"));
    }

    @Test
    void ripSettingsSaveUsbSpeed() throws Exception
    {
        open(new RipSettingsController(), "ripSettings", new String[] {"ripSettings", "ripNoSettableParameters"}, new String[] {"1"},
                "interfaceType", "usbSpeed:combo", "serialBaudRate:combo", "serialDataBits:combo", "serialParity:combo",
                "serialStopBits:combo", "serialFlowControl:combo", "serialDTRMode:combo", "serialPinout:combo");
        // For RIP 1, the regular settings card must be chosen over ripNoSettableParameters.
        assertEquals("ripSettings", cd.getCardId());
        assertEquals(read("mpRipTableUsbSpeed[1]"), value("usbSpeed"));
        set("usbSpeed", "usb11");
        save();
        assertEquals("usb11", read("mpRipTableUsbSpeed[1]"));
    }
}
