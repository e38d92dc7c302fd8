/*
 * Runs the plug-in's operation interface against the simulated appliance and checks each effect by
 * reading the MIB back. A reboot empties the session table, and FIPS changes reboot only when the
 * mode actually changes. Power commands move a socket's control status. Power devices and socket
 * targets are found through the connections the fixture stored, as connection "3.d" and socket
 * port s. The last two tests switch a whole power device at once, including sockets whose state
 * cannot change.
 */
package com.valtarex.mpuPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.PowerFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.Nmm;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Operation jobs: which operations apply, reboot, FIPS 140, target power, power of a cascaded power device. */
public class OperationsTest extends PluginFixture
{
    private static OperationInterface operations() throws Exception
    {
        return addOn.getOperationInterface();
    }

    @Test
    public void operationsSupportedByElement() throws Exception
    {
        assertTrue(operations().isOperationSupported("avctReboot"));
        // Checked by operation name alone, power lock is not offered, although performOperation
        // applies it to a socket target further down.
        assertFalse(operations().isOperationSupported("avctPowerLock"));

        assertTrue(operations().isOperationSupportedByElement("avctReboot", unitMap()));
        assertTrue(operations().isOperationSupportedByElement("avctPowerCycle", unitMap()));
        assertTrue(operations().isOperationSupportedByElement("avctEnableFIPS140", unitMap()));
        assertTrue(operations().isOperationSupportedByElement("avctDataMonitoring", powerDevice(1)));
        Map socketTarget = socketTarget(1, 2);
        assertTrue(operations().isOperationSupportedByElement("avctPowerOff", socketTarget));
        // An operation allowed on the power device can be refused on a unit plugged into one of
        // its sockets.
        assertFalse(operations().isOperationSupportedByElement("avctDataMonitoring", socketTarget));
    }

    @Test
    public void unknownUnitTypeIsRejected() throws Exception
    {
        Map unknown = unitMap();
        // An unknown AvctType makes both the support check and the operation throw DSViewException
        // instead of answering.
        unknown.put("AvctType", "avctNoSuchUnit");
        assertThrows(DSViewException.class, () -> operations().isOperationSupportedByElement("avctReboot", unknown));
        assertThrows(DSViewException.class, () -> operations().performOperation(unknown, null, "avctReboot"));
    }

    @Test
    public void rebootRestartsTheAppliance() throws Exception
    {
        setOnAppliance("mpRebootRequired", "yes");
        // Sessions must exist beforehand, because an emptied session table is the sign that the
        // reboot happened.
        assertFalse(column("mpSessionTableIndex").isEmpty());
        operations().performOperation(unitMap(), null, "avctReboot");
        assertEquals("no", read("mpRebootRequired"));
        assertTrue(column("mpSessionTableIndex").isEmpty());
    }

    @Test
    public void fips140EnableAndDisableRebootOnlyOnChange() throws Exception
    {
        // Disabling when FIPS is already off must not reboot; the session table still holding rows
        // shows this.
        operations().performOperation(unitMap(), null, "avctDisableFIPS140");
        assertFalse(column("mpSessionTableIndex").isEmpty(), "rebooted without a change");

        // Enabling changes the mode, so this time the appliance reboots and its sessions are gone.
        operations().performOperation(unitMap(), null, "avctEnableFIPS140");
        assertEquals("fipsModule", read("mpFIPSMode"));
        assertTrue(column("mpSessionTableIndex").isEmpty(), "no reboot after the change");

        operations().performOperation(unitMap(), null, "avctDisableFIPS140");
    }

    @Test
    public void targetPowerOnOffCycleLockUnlock() throws Exception
    {
        Map target = socketTarget(1, 2);
        String status = "mpPduSocketTableControlStatus[1][2]";
        // Each pair is an operation and the control status expected after it; the order matters
        // because each step starts from the previous state, e.g. power off on a locked socket
        // stays "lockedOn".
        String[][] steps = { {"avctPowerOn", "on"}, {"avctPowerOff", "off"}, {"avctPowerCycle", "on"},
                {"avctPowerLock", "lockedOn"}, {"avctPowerOff", "lockedOn"}, {"avctPowerUnlock", "on"} };
        for (int i = 0; i < steps.length; i++)
        {
            operations().performOperation(unitMap(), target, steps[i][0]);
            assertEquals(steps[i][1], read(status), steps[i][0]);
        }
    }

    /** An RPC device's socket (device 11) is switched through the RPC socket table, and its state read back. */
    @Test
    public void targetPowerThroughAnRpcSocket() throws Exception
    {
        Map target = socketTarget(11, 2);
        Nmm nmm = new Unit(unitMap()).getNmm();
        PowerFeatureInterface power = (PowerFeatureInterface) nmm.getFeatureInterface("Power");
        // Each row holds the operation, the expected RPC socket control status, and the number
        // getPowerState should return; for example, "lockedOff" gives 11.
        String[][] steps = { {"avctPowerOn", "on", "1"}, {"avctPowerOff", "off", "2"}, {"avctPowerLock", "lockedOff", "11"} };
        for (int i = 0; i < steps.length; i++)
        {
            operations().performOperation(unitMap(), target, steps[i][0]);
            assertEquals(steps[i][1], read("mpRpcSocketTableControlStatus[11][2]"), steps[i][0]);
            // The state is read back through the Power feature of the unit's NMM for the
            // connection path to the same target.
            assertEquals(Integer.parseInt(steps[i][2]), power.getPowerState(new ConnectionPath(nmm, target)), steps[i][0]);
        }
    }

    /** Locked and fixed-on sockets keep their state, which counts as final: the wait ends at the first poll, not after five minutes. */
    @Test
    public void powerOfEverySocketOfACascadedPowerDevice() throws Exception
    {
        // Snapshot of every socket's control status keyed "[d][s]", so sockets of other devices
        // can be checked as unchanged.
        Map before = column("mpPduSocketTableControlStatus");
        long start = System.currentTimeMillis();
        assertTrue(operations().performOperationWithStatus(unitMap(), powerDevice(1), new HashMap(), "avctPowerOff").isEmpty());
        // Finishing within 30 seconds shows that the sockets which cannot change were not waited
        // for.
        assertTrue(System.currentTimeMillis() - start < 30000);

        Map after = column("mpPduSocketTableControlStatus");
        int locked = 0;
        for (Iterator it = before.keySet().iterator(); it.hasNext();)
        {
            String socket = (String) it.next();
            String was = before.get(socket).toString();
            // Sockets whose state begins with "locked", or is "fixedOn", are expected to keep that
            // state after power off.
            boolean final_ = was.startsWith("locked") || was.equals("fixedOn");
            // Row keys begin with the device index, so "[1]" selects the sockets of the device the
            // command went to.
            if (socket.startsWith("[1]"))
            {
                locked += final_ ? 1 : 0;
                assertEquals(final_ ? was : "off", after.get(socket), socket);
            }
            else
            {
                assertEquals(was, after.get(socket), socket);
            }
        }
        // At least one locked or fixed-on socket is needed, or the early end of the wait would go
        // untested.
        assertTrue(locked > 0, "no locked socket on the power device: " + before);
    }

    /** A socket that the control status table does not list (socket 3 of device 2) does not stop the others. */
    @Test
    public void powerOfACascadedPowerDeviceWithASocketWithoutStatus() throws Exception
    {
        // Socket 3 of device 2 has no control status row, yet sockets 1 and 2 must still be
        // switched on.
        operations().performOperationWithStatus(unitMap(), powerDevice(2), new HashMap(), "avctPowerOn");
        assertEquals("on", read("mpPduSocketTableControlStatus[2][1]"));
        assertEquals("on", read("mpPduSocketTableControlStatus[2][2]"));
    }
}
