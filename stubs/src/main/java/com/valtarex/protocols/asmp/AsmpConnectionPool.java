/* Stand-in for the maker's ASMP library (not shipped with this project): ASMP sessions pooled per appliance address. */
package com.valtarex.protocols.asmp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.valtarex.protocols.sim.SimulatedAppliance;

public class AsmpConnectionPool
{
    private static final Map<String, ThreadAsmpSession> s_sessions = new HashMap<String, ThreadAsmpSession>();

    /** The pooled session with the appliance at the address; IOException if no appliance answers there. */
    public static synchronized ThreadAsmpSession getSession(String address) throws IOException
    {
        ThreadAsmpSession session = s_sessions.get(address);
        if (session == null)
        {
            if (SimulatedAppliance.find(address) == null)
                throw new IOException("No ASMP answer from " + address);
            session = new ThreadAsmpSession(address);
            s_sessions.put(address, session);
        }
        return session;
    }

    /** Drops the pooled session with the address; the next getSession opens a new one. */
    public static synchronized void clearByAddress(String address)
    {
        s_sessions.remove(address);
    }
}
