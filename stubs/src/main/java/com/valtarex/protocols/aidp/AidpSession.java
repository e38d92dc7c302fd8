/* Stand-in for the maker's AIDP discovery library (not shipped with this project): discovery by address range and
 * first IP configuration, answered by the simulated appliance (in memory; nothing is sent on a network). */
package com.valtarex.protocols.aidp;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import com.valtarex.protocols.sim.SimulatedAppliance;

public class AidpSession
{
    public AidpSession(InetAddress multicastGroup) throws IOException
    {
        if (!multicastGroup.isMulticastAddress())
            throw new IOException("Not a multicast group: " + multicastGroup.getHostAddress());
    }

    /** Appliances with an address (IPv4 or IPv6) in network/prefixLength (IPv4, or IPv6 incl. ::ffff:a.b.c.d); null if none. */
    public AidpDiscoverInfo[] discoverIPV6(InetAddress network, int prefixLength) throws IOException
    {
        SimulatedAppliance unit = SimulatedAppliance.getUnit();
        if (!inRange(InetAddress.getByName(unit.getAddress()), network, prefixLength) && !inRange(InetAddress.getByName(
                (String) unit.get(SimulatedAppliance.oid("mpNetworkIpv6Address"))), network, prefixLength))
            return null;
        return new AidpDiscoverInfo[] { new AidpDiscoverInfo(unit.getModel(), unit.getAddress(), unit.getMacAddress()) };
    }

    /** Sends the first IP settings to the appliance with this MAC address. */
    public void setIpConfiguration(String mac, InetAddress address, InetAddress mask, InetAddress gateway, int prefixLength)
            throws IOException
    {
        SimulatedAppliance unit = SimulatedAppliance.getUnit();
        if (!unit.getMacAddress().equalsIgnoreCase(mac))
            throw new IOException("No AIDP answer from " + mac);
        unit.setIpConfiguration(address.getHostAddress(), mask == null ? null : mask.getHostAddress(),
                gateway == null ? null : gateway.getHostAddress(), prefixLength);
    }

    private static boolean inRange(InetAddress address, InetAddress network, int prefixLength)
    {
        byte[] a = address.getAddress();
        byte[] n = network.getAddress();
        if (a.length == 4 && n.length == 16)
        {
            byte[] mapped = new byte[16];
            mapped[10] = (byte) 0xff;
            mapped[11] = (byte) 0xff;
            System.arraycopy(a, 0, mapped, 12, 4);
            a = mapped;
        }
        if (network instanceof Inet4Address && prefixLength > 32)
            prefixLength -= 96; // Java turns ::ffff:a.b.c.d into an IPv4 address
        if (a.length != n.length || prefixLength < 0)
            return false;
        for (int bit = 0; bit < prefixLength && bit < 8 * n.length; bit++)
        {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (n[bit / 8] & mask))
                return false;
        }
        return true;
    }
}
