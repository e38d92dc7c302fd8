/* Stand-in for the maker's ASMP library (not shipped with this project): a session with one appliance, here the
 * simulated appliance answering at the session's (loopback) address. */
package com.valtarex.protocols.asmp;

import java.net.InetAddress;

import com.valtarex.protocols.sim.SimulatedAppliance;
import com.valtarex.protocols.snmp.SnmpOperationException;

public class ThreadAsmpSession
{
    private final String m_address;

    ThreadAsmpSession(String address)
    {
        m_address = address;
    }

    /** The plug-in host's address as the appliance sees it. */
    public InetAddress getLocalIpAddress()
    {
        return InetAddress.getLoopbackAddress();
    }

    SimulatedAppliance appliance() throws SnmpOperationException
    {
        SimulatedAppliance appliance = SimulatedAppliance.find(m_address);
        if (appliance == null)
            throw new SnmpOperationException("No response from " + m_address);
        return appliance;
    }
}
