package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.InMemoryHost;
import com.valtarex.mpuPlugin.services.NmmService;
import com.valtarex.protocols.asmp.AsmpConnectionPool;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.sim.SimulatedAppliance;
import com.valtarex.protocols.snmp.Mib;

import org.junit.jupiter.api.BeforeEach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shared test fixture: one in-memory host per JVM with the plug-in set up on it, the NMM registered
 * and the simulated appliance added as a unit (with its connections and the units behind them) the
 * way the host stores the result of an add-unit. The appliance and these stored elements are reset
 * before each test.
 */
public abstract class PluginFixture
{
    protected static final String ADDRESS = "127.0.0.2";

    protected static InMemoryHost host;
    protected static MpuPlugAddOn addOn;
    /** The unit as stored in the repository. */
    protected static Map unit;
    /** The stored units and connections as added. */
    private static List added;

    @BeforeEach
    public void setUpFixture() throws Exception
    {
        synchronized (PluginFixture.class)
        {
            if (host == null)
            {
                host = new InMemoryHost();
                Map setupMap = new HashMap();
                setupMap.put("dsviewInterface", host);
                addOn = new MpuPlugAddOn();
                addOn.setup(setupMap);
                // setup registers the NMMs only from a jar; the tests run from classes
                NmmService.getInstance().addNmm("mpu.xml");
                SimulatedAppliance.getUnit().reset();
                unit = addUnit();
                added = elements("avctUnit", "AvctClassification", "avctUnit");
                added.addAll(elements("avctConnection", "AvctClassification", "avctConnection"));
            }
            // undo what earlier tests changed (names, extended properties)
            for (Iterator it = added.iterator(); it.hasNext();)
            {
                host.getRepositoryService().updateElement((Map) it.next());
            }
        }
        // back to the appliance's first values, at its first address
        SimulatedAppliance.getUnit().reset();
    }

    /** Discovers the appliance and stores the unit, its connections and their end units. */
    private static Map addUnit() throws Exception
    {
        Map discovered = (Map) discover(null, null).get(0);
        List conns = (List) discovered.remove("AvctZConnections");
        discovered.put("AvctCategory", new ArrayList(Arrays.asList("avctCategoryAppliance")));
        Long oid = host.getRepositoryService().addElement(discovered);
        addConnections(oid, conns);
        return (Map) elements("avctUnit", "AvctOid", oid).get(0);
    }

    /** @return the discovery job's result for the appliance's address and, if key is not null, one more attribute */
    protected static List discover(String key, String value) throws Exception
    {
        Map entityMap = new HashMap();
        entityMap.put("AvctClassification", "avctUnit");
        entityMap.put("AvctAddress", ADDRESS);
        if (key != null)
        {
            entityMap.put(key, value);
        }
        return addOn.getConfigManagementInterface().discovery(entityMap, new HashMap());
    }

    /** @return a trap of the appliance (enterprise 10418.18.1, specific 2) as the host delivers it */
    protected static Map trap(Map varBindings, long timeStamp) throws Exception
    {
        Map trap = new HashMap();
        trap.put("AvctUnit", unitMap());
        trap.put("AvctSpecificId", Integer.valueOf(2));
        trap.put("AvctGenericId", Integer.valueOf(6));
        trap.put("AvctEnterpriseId", "1.3.6.1.4.1.10418.18.1");
        trap.put("AvctSnmpVarBindings", varBindings);
        trap.put("AvctTimeStamp", Long.valueOf(timeStamp));
        return trap;
    }

    private static void addConnections(Long aEndOid, List conns) throws Exception
    {
        for (Iterator it = conns.iterator(); it.hasNext();)
        {
            Map conn = new HashMap((Map) it.next());
            Map zEnd = new HashMap((Map) conn.get("AvctZEnd"));
            List zConns = (List) zEnd.remove("AvctZConnections");
            zEnd.put("AvctCategory", new ArrayList(Arrays.asList(
                    zConns == null ? "avctCategoryTargetDevice" : "avctCategoryCascadeDevice")));
            Long zOid = host.getRepositoryService().addElement(zEnd);
            conn.put("AvctAEnd", end(aEndOid));
            conn.put("AvctZEnd", end(zOid));
            host.getRepositoryService().addElement(conn);
            if (zConns != null)
            {
                addConnections(zOid, zConns);
            }
        }
    }

    private static Map end(Long oid)
    {
        Map end = new HashMap();
        end.put("AvctClassification", "avctUnit");
        end.put("AvctOid", oid);
        return end;
    }

    /** @return elements of a class having the given attribute value */
    protected static List elements(String classification, String key, Object value) throws Exception
    {
        Map attributes = new HashMap();
        attributes.put(key, value);
        Map query = new HashMap();
        query.put("AvctClassification", "avctQueryFilter");
        query.put("AvctQueryClassification", classification);
        query.put("AvctQueryAttributes", attributes);
        return host.getRepositoryService().getElements(query);
    }

    /**
     * @return the stored unit with this attribute value, with "AvctAConnections" (its user-side
     *         connections) as the host hands target entities to the plug-in
     */
    protected static Map entity(String key, Object value) throws Exception
    {
        Map entity = (Map) elements("avctUnit", key, value).get(0);
        entity.put("AvctAConnections", elements("avctConnection", "AvctZEnd", end((Long) entity.get("AvctOid"))));
        return entity;
    }

    /** @return the appliance's value of a MIB object instance, read back through the MIB access */
    protected static Object read(String name) throws Exception
    {
        return new AsmpMibAccess(AsmpConnectionPool.getSession(ADDRESS)).get(name);
    }

    /** @return a value in hundredths, as the plug-in shows it (52 gives "0.52") */
    protected static String hundredths(String name) throws Exception
    {
        return String.valueOf(((Number) read(name)).longValue() / 100.0);
    }

    /** @return the column's values by row key ("[i]", "[d][s]"), empty if it has none */
    protected static Map column(String column) throws Exception
    {
        Map rows = (Map) new AsmpMibAccess(AsmpConnectionPool.getSession(ADDRESS)).get(Collections.singleton(column + "[]")).get(column + "[]");
        return rows == null ? new HashMap() : rows;
    }

    /** @return the power device on the appliance's connection "3.d" */
    protected static Map powerDevice(int d) throws Exception
    {
        Map pduConn = (Map) elements("avctConnection", "AvctIdentifier", "3." + d).get(0);
        return entity("AvctOid", ((Map) pduConn.get("AvctZEnd")).get("AvctOid"));
    }

    /** @return the unit on socket s of the power device on connection "3.d" */
    protected static Map socketTarget(int d, int s) throws Exception
    {
        Map pduConn = (Map) elements("avctConnection", "AvctIdentifier", "3." + d).get(0);
        List conns = elements("avctConnection", "AvctAEnd", pduConn.get("AvctZEnd"));
        for (Iterator it = conns.iterator(); it.hasNext();)
        {
            Map conn = (Map) it.next();
            if (Integer.valueOf(s).equals(conn.get("AvctAEndPort")))
            {
                return entity("AvctOid", ((Map) conn.get("AvctZEnd")).get("AvctOid"));
            }
        }
        throw new AssertionError("no unit on socket " + s + " of " + pduConn);
    }

    /** Changes a value on the appliance's side (also read-only ones), as the unit itself would. */
    protected static void setOnAppliance(String name, Object value)
    {
        SimulatedAppliance.find(ADDRESS).set(Collections.singletonMap(SimulatedAppliance.oid(name), Mib.find(name).toRaw(value)));
    }

    /** @return a fresh copy of the stored unit */
    protected static Map unitMap() throws Exception
    {
        return (Map) elements("avctUnit", "AvctOid", unit.get("AvctOid")).get(0);
    }
}
