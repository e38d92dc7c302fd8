/* Stand-in for the maker's utility library (not shipped with this project): an IPv4 or IPv6 address literal. */
package com.valtarex.lib.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress
{
    private final InetAddress m_address;

    /**
     * @param address dotted IPv4 or colon IPv6 text; anything else (host names too: no name look-up)
     *        gives IllegalArgumentException
     */
    public IpAddress(String address)
    {
        String octet = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
        try
        {
            if (!address.matches(octet + "(\\." + octet + "){3}|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*"))
            {
                throw new UnknownHostException(address);
            }
            m_address = InetAddress.getByName(address);
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("not an IP address: " + address);
        }
    }

    /** @return the address as text, e.g. "10.0.0.1" */
    public String toString()
    {
        return m_address.getHostAddress();
    }
}
