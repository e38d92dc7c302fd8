package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** KVM, virtual media, local port, session, target, RIP and version screens. */
class KvmScreensTest extends ScreenTest
{
    private static final String[] UNIT = {};

    @Test
    void settingsKvmSavesEncryption() throws Exception
    {
        open(new SettingsKVMController(), "settingsKVM", new String[] {"settingsKVM"}, UNIT, "keybdMouseEncryption:combo",
                "videoEncryption:combo", "enabledInactivity:checkbox", "inactivityTimeout", "defaultVidRes:combo",
                "maxSelectableVidRes:combo");
        assertEquals("encrypt128", value("videoEncryption"));
        assertEquals("true", value("enabledInactivity"));
        assertEquals("30", value("inactivityTimeout"));
        set("videoEncryption", "encryptaes");
        set("inactivityTimeout", "45");
        save();
        assertEquals("encryptaes", read("mpVideoEncryptionLevel"));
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
        assertEquals("readOnly", read("mpVmReadOnly"));
        assertEquals("leaveVmSession", read("mpVmLockToKvm"));
    }

    @Test
    void accessVmDisablesSelectedRip() throws Exception
    {
        open(new AccessVMController(), "accessVM", new String[] {"accessVM", "unsupportedFeature"}, UNIT, "vmRipList:list");
        assertEquals(read("mpRipTableRipId[1]"), ((List) rows("vmRipList").get("1")).get(1));
        act("Disable", "vmRipList", "1");
        assertEquals("disabled", read("mpRipTableVmAllowed[1]"));
    }

    @Test
    void localPortSavesKeyboard() throws Exception
    {
        openLocalPort();
        set("kbdLanguage", "german");
        save();
        assertEquals("german", read("mpLocalPortTableKbdLanguage[1]"));
    }

    @Test
    void localPortRefusesPasswordMismatch() throws Exception
    {
        openLocalPort();
        set("enableSecureSetupPort", "true");
        set("setupPortPassword", "Abc12");
        set("setupPortPwConfirm", "Abc13");
        refused();
        assertEquals("cli-secret", read("mpSerialCliPassword"));
    }

    private void openLocalPort() throws Exception
    {
        open(new LocalPortUISettingsController(), "localPortUISettings", new String[] {"localPortUISettings"}, UNIT,
                "localUserAccessLevel:combo", "localUserPreemptionLevel:combo", "defaultLanguage:combo", "kbdLanguage:combo",
                "disableLocalPortAuthentication:checkbox", "enableSecureSetupPort:checkbox", "setupPortPassword",
                "setupPortPwConfirm", "setupPortPwNotice", "mibPasswordValue");
        assertEquals("us", value("kbdLanguage"));
        assertEquals("en", value("defaultLanguage"));
        assertEquals("admin", value("localUserAccessLevel"));
        assertEquals("false", value("disableLocalPortAuthentication"));
    }

    @Test
    void serialSettingsSaveBaudRate() throws Exception
    {
        open(new SerialSettingsController(), "settingsSerial", new String[] {"settingsSerial"}, UNIT, "baudRate:combo",
                "flowControl:combo");
        assertEquals("b9600", value("baudRate"));
        set("baudRate", "b115200");
        save();
        assertEquals("b115200", read("mpSetupPortBaudRate"));
    }

    @Test
    void iomModemSavesInitString() throws Exception
    {
        open(new IomModemSettingsController(), "iomModemSettings", new String[] {"iomModemSettings"}, UNIT,
                "modemEnabled:checkbox", "modemInitString");
        assertEquals("false", value("modemEnabled"));
        set("modemEnabled", "true");
        set("modemInitString", "ATZ0");
        save();
        assertEquals("enabled", read("mpIomModemControl"));
        assertEquals("ATZ0", read("mpIomModemInitString"));
    }

    @Test
    void versionsShowComponents() throws Exception
    {
        open(new VersionsController(), "versionInfo", new String[] {"versionInfo"}, UNIT, "versionsList:list");
        assertEquals(read("mpComponentTableName[1]"), ((List) rows("versionsList").get("1")).get(0));
    }

    @Test
    void sessionsDisconnectSelected() throws Exception
    {
        open(new SessionsController(), "activeSessions", new String[] {"activeSessions"}, UNIT, "sessionsList:list");
        assertEquals("00:10:00", ((List) rows("sessionsList").get("1")).get(1));
        assertEquals("alice", ((List) rows("sessionsList").get("1")).get(9));
        act("Disconnect", "sessionsList", "1");
        HashSet names = new HashSet();
        names.add("mpSessionTableUserName[]");
        assertFalse(((Map) mib().get(names).get("mpSessionTableUserName[]")).containsKey("[1]"));
    }

    @Test
    void sessionSettingsShowSession() throws Exception
    {
        open(new SessionSettingsController(), "activeSessionSettings", new String[] {"activeSessionSettings"}, new String[] {"2"},
                "targetDevice", "duration", "user", "type", "channel", "client", "rip", "lockStatus", "mode", "owner", "port");
        assertEquals("bob", value("user"));
        assertEquals("bob", value("owner"));
        assertEquals("00:02:00", value("duration"));
        assertEquals("Db-01", value("targetDevice"));
    }

    @Test
    void exitMacrosListMacros() throws Exception
    {
        open(new ExitMacrosController(), "exitMacros", new String[] {"exitMacros"}, UNIT, "exitMacrosList:list");
        assertEquals(read("mpExitMacroTableName[2]"), ((List) rows("exitMacrosList").get("2")).get(1));
    }

    @Test
    void exitMacroSettingsSaveNameAndTargets() throws Exception
    {
        open(new ExitMacroSettingsController(), "exitMacroSettings", new String[] {"exitMacroSettings"}, new String[] {"2"},
                "macroName", "macroValue", "targetMembership:list");
        assertEquals(read("mpExitMacroTableName[2]"), value("macroName"));
        assertEquals(cd.getCardForm().getPropertyValues("targetMembership"), java.util.Arrays.asList("4"));
        set("macroName", "Leave");
        cd.getCardForm().setPropertyValues("targetMembership", new java.util.ArrayList(java.util.Arrays.asList("1")));
        save();
        assertEquals("Leave", read("mpExitMacroTableName[2]"));
        assertEquals(2L, read("mpServerTableExitMacroSetting[1]"));
        assertEquals(0L, read("mpServerTableExitMacroSetting[4]"));
    }

    @Test
    void kvmTargetDevicesPushDatabaseName() throws Exception
    {
        open(new KVMTargetDevicesController(), "kvmTargetDevices", new String[] {"kvmTargetDevices"}, UNIT,
                "kvmTargetDevicesList:list");
        String row = null;
        for (Iterator it = rows("kvmTargetDevicesList").keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            row = new IndexHelperPRCI(key).getIndex().equals("1") ? key : row;
        }
        assertEquals("Web-01", ((List) rows("kvmTargetDevicesList").get(row)).get(0));
        Map target = (Map) elements("avctUnit", "AvctName", ((List) rows("kvmTargetDevicesList").get(row)).get(1)).get(0);
        Map update = new HashMap();
        update.put("AvctClassification", "avctUnit");
        update.put("AvctOid", target.get("AvctOid"));
        update.put("AvctName", "Web-Renamed");
        host.getRepositoryService().updateElement(update);
        act("PushNames", "kvmTargetDevicesList", row);
        assertEquals("Web-Renamed", read("mpServerTableServerName[1]"));
    }

    @Test
    void kvmTargetDeviceSettingsShowTarget() throws Exception
    {
        open(new KVMTargetDeviceSettingsController(), "kvmTargetDeviceSettings", new String[] {"kvmTargetDeviceSettings"},
                new String[] {"3"}, "nameInAppliance", "port", "rip", "channel", "nameInDatabase", "connection");
        assertEquals("App-01", value("nameInAppliance"));
        assertEquals("1", value("channel"));
        assertFalse("---".equals(value("nameInDatabase")));
    }

    @Test
    void cascadeDevicesShowSwitch() throws Exception
    {
        open(new CascadeDevicesController(), "cascadeDevices", new String[] {"cascadeDevices"}, UNIT, "cascadeDevicesList:list");
        List row = (List) rows("cascadeDevicesList").values().iterator().next();
        assertEquals("3", row.get(0));
        assertEquals("Rack-Switch-A", row.get(1));
    }

    @Test
    void ripsSetUsbSpeedFull() throws Exception
    {
        open(new RipsController(), "rips", new String[] {"rips"}, UNIT, "ripsList:list");
        assertEquals(read("mpRipTableRipId[2]"), ((List) rows("ripsList").get("2")).get(0));
        act("SetUSBspeedFull", "ripsList", "2");
        assertEquals("usb11", read("mpRipTableUsbSpeed[2]"));
    }

    @Test
    void ripSettingsSaveUsbSpeed() throws Exception
    {
        open(new RipSettingsController(), "ripSettings", new String[] {"ripSettings", "ripNoSettableParameters"}, new String[] {"1"},
                "interfaceType", "usbSpeed:combo", "serialBaudRate:combo", "serialDataBits:combo", "serialParity:combo",
                "serialStopBits:combo", "serialFlowControl:combo", "serialDTRMode:combo", "serialPinout:combo");
        assertEquals("ripSettings", cd.getCardId());
        assertEquals("usb20", value("usbSpeed"));
        set("usbSpeed", "usb11");
        save();
        assertEquals("usb11", read("mpRipTableUsbSpeed[1]"));
    }
}
