/* Stand-in for the maker's SNMP library (not shipped with this project): the MIB definitions loaded from the
 * plug-in's MIB XML, object names to OIDs and back, with syntax, access and enumeration labels. */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valtarex.lib.net.IpAddress;

public class Mib
{
    private static final Map<String, Entry> s_byName = new HashMap<String, Entry>();
    private static final Map<String, Entry> s_byOid = new HashMap<String, Entry>();

    /** One MIB object (syntax != null) or tree node. Values are held "raw": Integer, String, byte[], Long. */
    public static class Entry
    {
        public final String name;
        public final int[] oid;
        public final String syntax;
        public final String access;
        final LinkedHashMap<Integer, String> enums = new LinkedHashMap<Integer, String>();

        Entry(String name, int[] oid, String syntax, String access)
        {
            this.name = name;
            this.oid = oid;
            this.syntax = syntax;
            this.access = access;
        }

        /** Converts a value given by a caller (symbol, number, text, IpAddress, byte[]) to the held form. */
        public Object toRaw(Object value)
        {
            String text = value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value).trim();
            if (syntax.equals("INTEGER"))
            {
                if (value instanceof Number || text.matches("-?\\d+"))
                {
                    Integer n = Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text));
                    if (enums.isEmpty() || enums.containsKey(n))
                        return n;
                }
                for (Map.Entry<Integer, String> e : enums.entrySet())
                {
                    if (e.getValue().equalsIgnoreCase(text))
                        return e.getKey();
                }
                throw new IllegalArgumentException("bad value for " + name + ": " + value);
            }
            if (syntax.equals("OCTET STRING"))
                return value instanceof byte[] ? ((byte[]) value).clone() : text.getBytes();
            if (syntax.equals("IpAddress"))
                return new IpAddress(text).toString();
            if (syntax.equals("DisplayString"))
                return text;
            if (syntax.equals("OBJECT IDENTIFIER"))
                return text.startsWith(".") ? text.substring(1) : text;
            return Long.valueOf(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text));
        }

        /** The value as ASMP hands it out: enumerations as symbols, addresses as IpAddress. */
        public Object fromRaw(Object raw)
        {
            if (raw instanceof Integer && enums.containsKey(raw))
                return enums.get(raw);
            if (raw instanceof byte[])
                return ((byte[]) raw).clone();
            return syntax.equals("IpAddress") ? new IpAddress((String) raw) : raw;
        }
    }

    /** Adds the nodes, objects (with their enum labels) and tables of one MIB XML document. */
    public static synchronized void load(InputStream in) throws IOException
    {
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            addChildren(root);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Unreadable MIB: " + e.getMessage(), e);
        }
    }

    private static void addChildren(Element parent)
    {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (!(nodes.item(i) instanceof Element))
                continue;
            Element el = (Element) nodes.item(i);
            String tag = el.getTagName();
            if (tag.equals("enum"))
                continue;
            Entry entry = new Entry(el.getAttribute("name"), parse(el.getAttribute("oid")),
                    tag.equals("object") ? el.getAttribute("syntax") : null, el.getAttribute("access"));
            NodeList enums = el.getElementsByTagName("enum");
            for (int e = 0; tag.equals("object") && e < enums.getLength(); e++)
            {
                Element en = (Element) enums.item(e);
                entry.enums.put(Integer.valueOf(en.getAttribute("value")), en.getAttribute("label"));
            }
            s_byName.put(entry.name, entry);
            if (entry.syntax != null)
                s_byOid.put(el.getAttribute("oid"), entry);
            if (tag.equals("table"))
                addChildren(el);
        }
    }

    private static int[] parse(String dotted)
    {
        String[] parts = (dotted.startsWith(".") ? dotted.substring(1) : dotted).split("\\.");
        int[] oid = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            oid[i] = Integer.parseInt(parts[i]);
        return oid;
    }

    /** The object of a name, with or without its "[..]" index; null if unknown. */
    public static synchronized Entry find(String name)
    {
        int bracket = name.indexOf('[');
        Entry entry = s_byName.get(bracket < 0 ? name : name.substring(0, bracket));
        return entry != null && entry.syntax != null ? entry : null;
    }

    /** The object an instance OID belongs to (longest defined prefix); null if none. */
    public static synchronized Entry findByOid(int[] oid)
    {
        StringBuilder sb = new StringBuilder();
        Entry found = null;
        for (int i = 0; i < oid.length; i++)
        {
            sb.append(i == 0 ? "" : ".").append(oid[i]);
            Entry entry = s_byOid.get(sb.toString());
            if (entry != null)
                found = entry;
        }
        return found;
    }

    /** A numeric OID, a name, or a dotted tree path such as "mib-2.interfaces.ifTable.ifEntry.ifType.2". */
    public static synchronized AsnObjectIdentifier NameToOid(String name) throws ExceptionUnknownMibName
    {
        String[] parts = (name.startsWith(".") ? name.substring(1) : name).split("\\.");
        int named = -1;
        for (int i = 0; i < parts.length; i++)
        {
            if (!parts[i].matches("\\d+"))
                named = i;
        }
        Entry entry = named < 0 ? null : s_byName.get(parts[named]);
        if (named >= 0 && entry == null)
            throw new ExceptionUnknownMibName(name);
        int base = entry == null ? 0 : entry.oid.length;
        int[] oid = new int[base + parts.length - named - 1];
        if (entry != null)
            System.arraycopy(entry.oid, 0, oid, 0, base);
        for (int i = named + 1; i < parts.length; i++)
            oid[base + i - named - 1] = Integer.parseInt(parts[i]);
        return new AsnObjectIdentifier(oid);
    }

    /** The length of the common prefix of the two OIDs. */
    public static int OidCompare(AsnObjectIdentifier a, AsnObjectIdentifier b)
    {
        int[] x = a.getOidValue();
        int[] y = b.getOidValue();
        int n = 0;
        while (n < x.length && n < y.length && x[n] == y[n])
            n++;
        return n;
    }

    public static String[] getEnumLabels(String name)
    {
        Entry entry = find(name);
        return entry == null || entry.enums.isEmpty() ? null : entry.enums.values().toArray(new String[0]);
    }

    public static boolean isWritable(String name)
    {
        Entry entry = find(name);
        return entry != null && entry.access.startsWith("read-") && !entry.access.equals("read-only");
    }

    public static String getSyntax(String name)
    {
        Entry entry = find(name);
        return entry == null ? null : entry.syntax;
    }
}
