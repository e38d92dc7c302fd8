package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;

import org.junit.jupiter.api.Test;

import java.util.Iterator;

/** List actions that run their own path: delete offline devices, RIP upgrade, pull names. */
class ScreenActionsTest extends ScreenTest
{
    private static final String[] UNIT = {};

    @Test
    void powerDevicesDeleteOffline() throws Exception
    {
        openPowerDevices();
        assertTrue(rows("powerDevicesList").containsKey("2"));
        ctl.invokeAction("DeleteOffline");
        openPowerDevices();
        assertFalse(rows("powerDevicesList").containsKey("2"));
        assertTrue(rows("powerDevicesList").containsKey("1"));
    }

    private void openPowerDevices() throws Exception
    {
        open(new PowerDevicesController(), "powerDevices", new String[] {"powerDevices"}, UNIT, "powerDevicesList:list");
    }

    @Test
    void ripsUpgradeSelected() throws Exception
    {
        open(new RipsController(), "rips", new String[] {"rips"}, UNIT, "ripsList:list");
        act("Upgrade", "ripsList", "2");
        assertEquals("inProgress", read("mpRipTableUpgradeStatus[2]"));
        assertEquals("idle", read("mpRipTableUpgradeStatus[1]"));
    }

    @Test
    void kvmTargetDevicesPullApplianceName() throws Exception
    {
        open(new KVMTargetDevicesController(), "kvmTargetDevices", new String[] {"kvmTargetDevices"}, UNIT,
                "kvmTargetDevicesList:list");
        String row = null;
        for (Iterator it = rows("kvmTargetDevicesList").keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            row = new IndexHelperPRCI(key).getIndex().equals("1") ? key : row;
        }
        setOnAppliance("mpServerTableServerName[1]", "Web-Pulled");
        assertTrue(elements("avctUnit", "AvctName", "Web-Pulled").isEmpty());
        act("PullNames", "kvmTargetDevicesList", row);
        assertEquals(1, elements("avctUnit", "AvctName", "Web-Pulled").size());
    }
}
