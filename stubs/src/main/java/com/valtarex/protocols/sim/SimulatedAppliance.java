/* Stand-in for the appliance itself (a device, not part of this project): one simulated unit, in memory, answering
 * at the loopback address held in its own mpNetworkIpAddress. Its MIB values are held by OID, initially those of
 * appliance.properties; sets change them and run the actions a unit performs (renames, socket control, ...). */
package com.valtarex.protocols.sim;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import com.valtarex.protocols.snmp.Mib;

public class SimulatedAppliance
{
    private static final String[] MIBS = { "RFC1213-MIB.xml", "MP-MIB.xml" };
    private static final int[] AGG_STATUS = { 1, 3, 6, 1, 4, 1, 10418, 18, 2, 1, 20, 0 };
    private static final Comparator<int[]> OID_ORDER = new Comparator<int[]>()
    {
        public int compare(int[] a, int[] b)
        {
            for (int i = 0; i < a.length && i < b.length; i++)
            {
                if (a[i] != b[i])
                    return a[i] < b[i] ? -1 : 1;
            }
            return a.length - b.length;
        }
    };

    private static SimulatedAppliance s_unit;

    private final TreeMap<int[], Object> m_values = new TreeMap<int[], Object>(OID_ORDER);
    private X509Certificate m_dsviewCert;

    /** The simulated unit, wherever it answers. */
    public static synchronized SimulatedAppliance getUnit()
    {
        if (s_unit == null)
            s_unit = new SimulatedAppliance();
        return s_unit;
    }

    /** The unit answering at this address (only 127.x addresses ever answer), or null. */
    public static SimulatedAppliance find(String address)
    {
        SimulatedAppliance unit = getUnit();
        return address != null && address.trim().startsWith("127.") && address.trim().equals(unit.getAddress()) ? unit : null;
    }

    private SimulatedAppliance()
    {
        reset();
    }

    /** Back to the values of appliance.properties, no certificates. */
    public synchronized void reset()
    {
        try
        {
            for (String mib : MIBS)
            {
                if (Mib.find(mib.startsWith("MP") ? "mpServerTableIndex" : "sysDescr") == null)
                    Mib.load(open("com/valtarex/mpuPlugin/mibs/" + mib));
            }
            Properties props = new Properties();
            props.load(open("appliance.properties"));
            m_values.clear();
            m_dsviewCert = null;
            for (String key : props.stringPropertyNames())
            {
                Mib.Entry entry = Mib.find(key);
                String text = props.getProperty(key);
                Object value = text.startsWith("0x") && "OCTET STRING".equals(entry.syntax) ? hex(text.substring(2)) : text;
                m_values.put(oid(key), entry.toRaw(value));
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Simulated appliance data unreadable", e);
        }
    }

    private static InputStream open(String resource) throws IOException
    {
        InputStream in = SimulatedAppliance.class.getClassLoader().getResourceAsStream(resource);
        if (in == null)
            throw new IOException("Missing resource " + resource);
        return in;
    }

    private static byte[] hex(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Instance OID of "name", "name[i]", "name[i][j.k]" (a scalar is instance 0). */
    public static int[] oid(String name)
    {
        Mib.Entry entry = Mib.find(name);
        if (entry == null)
            throw new IllegalArgumentException("Unknown MIB object " + name);
        int bracket = name.indexOf('[');
        String index = bracket < 0 ? "0" : name.substring(bracket + 1, name.length() - 1).replace("][", ".");
        String[] parts = index.split("\\.");
        int[] oid = Arrays.copyOf(entry.oid, entry.oid.length + parts.length);
        for (int i = 0; i < parts.length; i++)
            oid[entry.oid.length + i] = Integer.parseInt(parts[i]);
        return oid;
    }

    public synchronized Object get(int[] oid)
    {
        return read(oid, m_values.get(oid));
    }

    /** Every held instance under the prefix, in OID order. */
    public synchronized SortedMap<int[], Object> walk(int[] prefix)
    {
        TreeMap<int[], Object> result = new TreeMap<int[], Object>(OID_ORDER);
        for (Map.Entry<int[], Object> e : m_values.tailMap(prefix, true).entrySet())
        {
            if (e.getKey().length < prefix.length || !Arrays.equals(Arrays.copyOf(e.getKey(), prefix.length), prefix))
                break;
            result.put(e.getKey(), read(e.getKey(), e.getValue()));
        }
        return result;
    }

    /** The first held instance after the OID, or null at the end of the MIB view. */
    public synchronized Map.Entry<int[], Object> next(int[] oid)
    {
        Map.Entry<int[], Object> e = m_values.higherEntry(oid);
        return e == null ? null : new AbstractMap.SimpleEntry<int[], Object>(e.getKey(), read(e.getKey(), e.getValue()));
    }

    public synchronized boolean exists(int[] oid)
    {
        return m_values.containsKey(oid);
    }

    /** Writes the (already converted) values in order, then runs the actions they trigger. */
    public synchronized void set(Map<int[], Object> values)
    {
        m_values.putAll(values);
        for (int[] oid : values.keySet())
        {
            Mib.Entry entry = Mib.findByOid(oid);
            String idx = index(oid, entry);
            act(entry.name, idx, values.get(oid));
        }
    }

    private Object value(String name)
    {
        return m_values.get(oid(name));
    }

    private void put(String name, Object raw)
    {
        m_values.put(oid(name), raw);
    }

    private static String index(int[] oid, Mib.Entry entry)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = entry.oid.length; i < oid.length; i++)
            sb.append('[').append(oid[i]).append(']');
        return sb.toString();
    }

    /** Row indexes ("[i]") of a table column, in order. */
    private List<String> rows(String column)
    {
        Mib.Entry entry = Mib.find(column);
        List<String> rows = new ArrayList<String>();
        for (int[] oid : walk(entry.oid).keySet())
            rows.add(index(oid, entry));
        return rows;
    }

    private void act(String name, String idx, Object raw)
    {
        int n = raw instanceof Integer ? ((Integer) raw).intValue() : 0;
        if (name.equals("mpUpdateServerTableControl") && n == 2)
        {
            rename("mpServerTable", "mpServerInputPort", "mpServerSwitchChannel", "mpServerRipId", "mpModifiedServerName", "ServerName");
            put(name, 1);
        }
        else if (name.equals("mpUpdateCsTableControl") && n == 2)
        {
            rename("mpCsTable", "mpCsInputPort", null, "mpCsRipId", "mpCsModifiedName", "SwitchName");
            put(name, 1);
        }
        else if (name.endsWith("SocketTableControl"))
        {
            String status = name + "Status" + idx;
            Object current = Mib.find(status).fromRaw(value(status));
            Object next = current;
            Object command = raw(name, raw);
            boolean locked = String.valueOf(current).startsWith("locked") || "fixedOn".equals(current);
            if (("on".equals(command) || "reboot".equals(command)) && !locked)
                next = "on";
            else if ("off".equals(command) && !locked)
                next = "off";
            else if ("lock".equals(command) && !locked)
                next = "on".equals(current) ? "lockedOn" : "lockedOff";
            else if ("unlock".equals(command) && locked && !"fixedOn".equals(current))
                next = "lockedOn".equals(current) ? "on" : "off";
            put(status, Mib.find(status).toRaw(next));
            // an RPC socket's control status stands in both socket tables
            String other = (name.startsWith("mpRpc") ? "mpPduSocketTableControlStatus" : "mpRpcSocketTableControlStatus") + idx;
            if (exists(oid(other)))
                put(other, Mib.find(other).toRaw(next));
        }
        else if (name.endsWith("EnergyReset") && n == 2)
        {
            String table = name.substring(0, name.length() - "EnergyReset".length());
            for (String column : table.equals("mpRpcDeviceTable")
                    ? new String[] { "mpRpcSocketTableEnergy", "mpRpcCircuitTableEnergy" } : new String[] { table + "Energy" })
            {
                for (String row : rows(column))
                {
                    if (row.startsWith(idx))
                        put(column + row, Long.valueOf(0));
                }
            }
            put(name + idx, 1);
        }
        else if (name.equals("mpRpcDeviceTableReboot") && n == 2)
        {
            put(name + idx, 1);
        }
        else if (name.equals("mpDeleteOfflinePdus") && n == 2)
        {
            deleteOffline("mpPduDeviceTableStatus", "mpPduSocketTableIndex", "mpPduInletTableIndex");
            put(name, 1);
        }
        else if (name.equals("mpDeleteOfflineRips") && n == 2)
        {
            deleteOffline("mpRipTableStatus");
            put(name, 1);
        }
        else if (name.equals("mpRipTableUpgrade") && n == 2)
        {
            put("mpRipTableUpgradeStatus" + idx, Mib.find("mpRipTableUpgradeStatus").toRaw("inProgress"));
            put(name + idx, 1);
        }
        else if (name.equals("mpSessionTableTerminate") && n == 2)
        {
            removeRow("mpSessionTableIndex", Integer.parseInt(idx.substring(1, idx.length() - 1)));
        }
        else if (name.equals("mpApplianceReboot") && n == 2)
        {
            for (String row : rows("mpSessionTableIndex"))
                removeRow("mpSessionTableIndex", Integer.parseInt(row.substring(1, row.length() - 1)));
            put("mpRebootRequired", 1);
            put(name, 1);
        }
        else if (name.equals("mpConfigurationFile") || name.equals("mpUserDatabaseFile") || name.equals("mpFirmwareImage"))
        {
            if (name.equals("mpConfigurationFile"))
                restore((byte[]) raw);
            put("mpRebootRequired", 2);
        }
    }

    private static Object raw(String name, Object raw)
    {
        return Mib.find(name).fromRaw(raw);
    }

    /** Renames the row whose port (and channel, and RIP if given) match the request scalars. */
    private void rename(String table, String portVar, String channelVar, String ripVar, String nameVar, String nameCol)
    {
        String rip = (String) value(ripVar);
        for (String row : rows(table + "Index"))
        {
            if (value(portVar).equals(value(table + "InputPort" + row))
                    && (channelVar == null || value(channelVar).equals(value(table + "SwitchChannel" + row)))
                    && (rip == null || rip.length() == 0 || rip.equals(value(table + "RipId" + row))))
            {
                put(table + nameCol + row, value(nameVar));
                put("mpNameChangedCounter", Long.valueOf(((Long) value("mpNameChangedCounter")).longValue() + 1));
            }
        }
    }

    private void deleteOffline(String statusColumn, String... dependentIndexColumns)
    {
        Mib.Entry status = Mib.find(statusColumn);
        for (String row : rows(statusColumn))
        {
            if ("offline".equals(status.fromRaw(value(statusColumn + row))))
            {
                int first = Integer.parseInt(row.substring(1, row.length() - 1));
                removeRow(statusColumn, first);
                for (String column : dependentIndexColumns)
                    removeRow(column, first);
                put("mpTopologyChangedCounter", Long.valueOf(((Long) value("mpTopologyChangedCounter")).longValue() + 1));
            }
        }
    }

    /** Removes every instance of the column's table whose first index is the given one. */
    private void removeRow(String column, int first)
    {
        int[] col = Mib.find(column).oid;
        int[] table = Arrays.copyOf(col, col.length - 2);
        for (Iterator<int[]> it = walk(table).keySet().iterator(); it.hasNext();)
        {
            int[] oid = it.next();
            if (oid.length > col.length && oid[col.length] == first)
                m_values.remove(oid);
        }
    }

    /** Computed when read: the aggregated server status, the configuration file and the setup-port password ("********" when set). */
    private Object read(int[] oid, Object held)
    {
        if (Arrays.equals(oid, AGG_STATUS))
            return aggregatedStatus();
        Mib.Entry entry = held == null ? null : Mib.findByOid(oid);
        if (entry != null && entry.name.equals("mpSerialCliPassword"))
            return ((String) held).length() == 0 ? "" : "********";
        return entry != null && entry.name.equals("mpConfigurationFile") ? configuration() : held;
    }

    /** Version 3 layout: header {0,3}, then 10 bytes per server row: port, channel, 6-byte EID, power|session, VM session. */
    private byte[] aggregatedStatus()
    {
        List<String> rows = rows("mpServerTableIndex");
        ByteBuffer bb = ByteBuffer.allocate(2 + 10 * rows.size());
        bb.put((byte) 0).put((byte) 3);
        for (String row : rows)
        {
            String eid = ((String) value("mpServerTableRipId" + row)).replace("-", "");
            bb.put((byte) ((Integer) value("mpServerTableInputPort" + row)).intValue());
            bb.put((byte) ((Integer) value("mpServerTableSwitchChannel" + row)).intValue());
            for (int i = 0; i < 6; i++)
                bb.put(2 * i + 2 <= eid.length() ? (byte) Integer.parseInt(eid.substring(2 * i, 2 * i + 2), 16) : 0);
            Object power = Mib.find("mpServerTablePowerStatus").fromRaw(value("mpServerTablePowerStatus" + row));
            int session = 1;
            for (String s : rows("mpSessionTableIndex"))
            {
                if (value("mpServerTableServerName" + row).equals(value("mpSessionTableServerName" + s)))
                    session = 2;
            }
            bb.put((byte) ((("on".equals(power) ? 2 : "off".equals(power) ? 1 : 0) << 4) | session));
            bb.put((byte) (1 << 4));
        }
        return bb.array();
    }

    /** The writable values as "name[index]=value" lines. */
    private byte[] configuration()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<int[], Object> e : m_values.entrySet())
        {
            Mib.Entry entry = Mib.findByOid(e.getKey());
            if (Mib.isWritable(entry.name) && !(e.getValue() instanceof byte[]))
                sb.append(entry.name).append(index(e.getKey(), entry)).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString().getBytes();
    }

    private void restore(byte[] file)
    {
        Properties props = new Properties();
        try
        {
            props.load(new ByteArrayInputStream(file));
        }
        catch (IOException e)
        {
            return;
        }
        Map<int[], Object> values = new LinkedHashMap<int[], Object>();
        for (String key : props.stringPropertyNames())
        {
            Mib.Entry entry = Mib.find(key);
            if (entry != null && Mib.isWritable(key) && m_values.containsKey(oid(key)))
                values.put(oid(key), entry.toRaw(props.getProperty(key)));
        }
        m_values.putAll(values);
    }

    // ADSAP2: the certificates enrolment stores

    public synchronized boolean isTrustAll()
    {
        return "trustall".equals(Mib.find("mpSecurityMode").fromRaw(value("mpSecurityMode")));
    }

    /** @return 0 when stored, 260 when the unit is in TrustAll mode (nothing stored) */
    public synchronized int setCertificates(X509Certificate dsviewCert, X509Certificate applianceCert)
    {
        if (isTrustAll())
            return 260;
        m_dsviewCert = dsviewCert;
        put("mpSecurityCredentials", Mib.find("mpSecurityCredentials").toRaw("assigned"));
        if (applianceCert.getPublicKey() instanceof RSAKey)
            put("mpDSViewCertificate", Mib.find("mpDSViewCertificate").toRaw(
                    "certificate" + ((RSAKey) applianceCert.getPublicKey()).getModulus().bitLength()));
        return 0;
    }

    public synchronized void clearCertificates()
    {
        m_dsviewCert = null;
        put("mpSecurityCredentials", Mib.find("mpSecurityCredentials").toRaw("unassigned"));
    }

    public synchronized X509Certificate getDSViewCertificate()
    {
        return m_dsviewCert;
    }

    // AIDP: identity of the unit

    public synchronized String getAddress()
    {
        return (String) value("mpNetworkIpAddress");
    }

    public synchronized int getModel()
    {
        return ((Integer) value("mpModelNumber")).intValue();
    }

    /** MAC of the first ethernet interface, "00:11:22:33:44:55". */
    public synchronized String getMacAddress()
    {
        for (Map.Entry<int[], Object> e : walk(Mib.find("ifType").oid).entrySet())
        {
            if (((Integer) e.getValue()).intValue() == 6)
            {
                byte[] mac = (byte[]) value("ifPhysAddress[" + e.getKey()[e.getKey().length - 1] + "]");
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
                return sb.toString();
            }
        }
        return "";
    }

    /** Writes the first IP settings sent by AIDP (IPv4 when the address is IPv4, else IPv6). */
    public synchronized void setIpConfiguration(String address, String mask, String gateway, int prefixLength)
    {
        boolean v4 = address.indexOf(':') < 0;
        Map<int[], Object> values = new LinkedHashMap<int[], Object>();
        values.put(oid(v4 ? "mpNetworkIpAddress" : "mpNetworkIpv6Address"), Mib.find("mpNetworkIpAddress").toRaw(address));
        if (gateway != null)
            values.put(oid(v4 ? "mpNetworkGateway" : "mpNetworkIpv6Gateway"), Mib.find("mpNetworkGateway").toRaw(gateway));
        if (v4 && mask != null)
            values.put(oid("mpNetworkSubnetMask"), Mib.find("mpNetworkSubnetMask").toRaw(mask));
        if (!v4)
            values.put(oid("mpNetworkIpv6PrefixLength"), Integer.valueOf(prefixLength));
        m_values.putAll(values);
    }
}
