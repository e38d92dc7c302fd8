/* Stand-in for the maker's ADSAP2 library (not shipped with this project): idle ADSAP2 clients pooled per key. */
package com.valtarex.protocols.adsap2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.valtarex.protocols.sim.SimulatedAppliance;

public class Adsap2ConnectionPool
{
    private static final Adsap2ConnectionPool s_instance = new Adsap2ConnectionPool();
    private static final List<Adsap2Client> s_idle = new ArrayList<Adsap2Client>();

    public static Adsap2ConnectionPool getInstance()
    {
        return s_instance;
    }

    /** An idle client opened with the same key, or a new one; IOException if no appliance answers. */
    public Object borrowObject(Adsap2Key key) throws Exception
    {
        synchronized (s_idle)
        {
            for (Iterator<Adsap2Client> it = s_idle.iterator(); it.hasNext();)
            {
                Adsap2Client client = it.next();
                if (client.opensWith(key))
                {
                    it.remove();
                    return client;
                }
            }
        }
        SimulatedAppliance appliance = SimulatedAppliance.find(key.m_ipAddress);
        if (appliance == null)
            throw new IOException("No ADSAP2 answer from " + key.m_ipAddress);
        return new Adsap2Client(key, appliance);
    }

    public void returnObject(Adsap2Key key, Adsap2Client client) throws Exception
    {
        if (client != null)
        {
            synchronized (s_idle)
            {
                s_idle.add(client);
            }
        }
    }

    public static void clearByAddress(String ipAddress)
    {
        synchronized (s_idle)
        {
            for (Iterator<Adsap2Client> it = s_idle.iterator(); it.hasNext();)
            {
                if (it.next().m_key.m_ipAddress.equals(ipAddress))
                    it.remove();
            }
        }
    }
}
