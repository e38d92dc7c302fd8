/* Stand-in for the maker's ASMP library (not shipped with this project): MIB access by object name over an ASMP
 * session. Names: "x" (scalar), "x[i]", "x[i][j.k]" (instances), "x[]", "x[d][]", "x[][]" (column walks). */
package com.valtarex.protocols.asmp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.valtarex.protocols.sim.SimulatedAppliance;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

public class AsmpMibAccess
{
    private final ThreadAsmpSession m_session;

    public AsmpMibAccess(ThreadAsmpSession session)
    {
        m_session = session;
    }

    /** A value, or for a walk the nested MibMap keyed by the rest of the index. */
    public Object get(String name) throws SnmpOperationException
    {
        MibMap mm = get(Collections.singleton(name));
        Object value = mm.get(name);
        if (value == null)
            throw new SnmpOperationException("noSuchInstance: " + name);
        return value;
    }

    /** Values by instance name ("x[0]" for scalars); missing instances are left out. */
    public MibMap get(Set names) throws SnmpOperationException
    {
        SimulatedAppliance appliance = m_session.appliance();
        MibMap mm = new MibMap();
        for (Object o : names)
        {
            String name = String.valueOf(o);
            Mib.Entry entry = entry(name);
            boolean walk = name.endsWith("[]");
            String instance = name;
            while (instance.endsWith("[]"))
                instance = instance.substring(0, instance.length() - 2);
            int[] oid = instance.indexOf('[') < 0 && walk ? entry.oid : oid(instance);
            Map<int[], Object> values = walk ? appliance.walk(oid)
                    : Collections.singletonMap(oid, appliance.get(oid));
            for (Map.Entry<int[], Object> e : values.entrySet())
            {
                if (e.getValue() == null)
                    continue;
                StringBuilder key = new StringBuilder(entry.name);
                for (int i = entry.oid.length; i < e.getKey().length; i++)
                    key.append('[').append(e.getKey()[i]).append(']');
                mm.put(key.toString(), entry.fromRaw(e.getValue()));
            }
        }
        return mm;
    }

    public void set(String name, String value) throws SnmpOperationException
    {
        set(Collections.singletonMap(name, value));
    }

    /** Checks and converts every value first, then writes them in the map's order. */
    public void set(Map nameToValue) throws SnmpOperationException
    {
        SimulatedAppliance appliance = m_session.appliance();
        Map<int[], Object> values = new LinkedHashMap<int[], Object>();
        for (Object o : nameToValue.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            String name = String.valueOf(e.getKey());
            Mib.Entry entry = entry(name);
            int[] oid = oid(name);
            if (!Mib.isWritable(name))
                throw new SnmpOperationException("notWritable: " + name);
            if (!appliance.exists(oid))
                throw new SnmpOperationException("noCreation: " + name);
            try
            {
                values.put(oid, entry.toRaw(e.getValue()));
            }
            catch (RuntimeException ex)
            {
                throw new SnmpOperationException("wrongValue: " + name + "=" + e.getValue());
            }
        }
        appliance.set(values);
    }

    private static Mib.Entry entry(String name) throws SnmpOperationException
    {
        Mib.Entry entry = Mib.find(name);
        if (entry == null)
            throw new SnmpOperationException("Unknown MIB object: " + name);
        return entry;
    }

    private static int[] oid(String name) throws SnmpOperationException
    {
        try
        {
            return SimulatedAppliance.oid(name);
        }
        catch (RuntimeException e)
        {
            throw new SnmpOperationException("Bad instance: " + name);
        }
    }
}
