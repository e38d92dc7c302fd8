/*
 * Checks that the dial-up callbacks accept empty maps and null arguments without writing anything
 * back to the stored unit, and that the network is reported up for the unit.
 */
package com.valtarex.mpuPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The four dial-up callbacks: they only log, and the network is always up. */
public class DialupTest extends PluginFixture
{
    @Test
    public void callbacksOnlyLogAndNetworkIsUp() throws Exception
    {
        // A fresh copy taken before the callbacks; comparing it with another copy afterwards shows
        // that none of them changed the repository.
        Map before = unitMap();
        DialupManagementInterface dialup = addOn.getDialupManagementInterface();
        dialup.disconnectModemSession(unitMap(), null, new HashMap());
        dialup.dialRequestComplete(unitMap(), null, new HashMap());
        dialup.dialbackNumberChanged(new HashMap(), Collections.singletonList(unitMap()));
        assertTrue(dialup.isNetworkUp(unitMap()));
        assertEquals(before, unitMap());
    }
}
