/* Stand-in for the maker's SNMP library (not shipped with this project): MIB values by instance name, e.g.
 * "mpServerTableServerName[3]"; a scalar "x" is held as "x[0]", "[2.3]" is the same key as "[2][3]", and a key
 * ending in "[]" (e.g. "x[]", "x[2][]") gives the matching entries as a nested map keyed by the rest of the index. */
package com.valtarex.protocols.snmp;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class MibMap extends TreeMap<String, Object>
{
    private static final Comparator<String> INDEX_ORDER = new Comparator<String>()
    {
        public int compare(String a, String b)
        {
            String[] x = split(a);
            String[] y = split(b);
            for (int i = 0; i < x.length && i < y.length; i++)
            {
                int c = (i > 0 && x[i].matches("\\d+") && y[i].matches("\\d+"))
                        ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
                if (c != 0)
                    return c;
            }
            return x.length - y.length;
        }
    };

    public MibMap()
    {
        super(INDEX_ORDER);
    }

    /** name followed by its sub-identifiers, from a normalised key. */
    private static String[] split(String key)
    {
        return key.replace("][", ".").replace("[", ".").replace("]", "").split("\\.", -1);
    }

    /** "x" gives "x[0]", "x[2.3]" gives "x[2][3]". */
    private static String normalise(String key)
    {
        int bracket = key.indexOf('[');
        if (bracket < 0)
            return key + "[0]";
        String[] parts = key.substring(bracket).replace("][", ".").replace("[", "").replace("]", "").split("\\.", -1);
        StringBuilder sb = new StringBuilder(key.substring(0, bracket));
        for (String part : parts)
            sb.append('[').append(part).append(']');
        return sb.toString();
    }

    public Object put(String key, Object value)
    {
        return super.put(normalise(key), value);
    }

    public boolean containsKey(Object key)
    {
        return get(key) != null;
    }

    public Object get(Object key)
    {
        String szKey = String.valueOf(key);
        if (!szKey.endsWith("[]"))
            return super.get(normalise(szKey));
        String prefix = szKey;
        while (prefix.endsWith("[]"))
            prefix = prefix.substring(0, prefix.length() - 2);
        prefix = prefix.indexOf('[') < 0 ? prefix : normalise(prefix);
        MibMap sub = new MibMap();
        for (Map.Entry<String, Object> e : entrySet())
        {
            String k = e.getKey();
            if (k.startsWith(prefix) && k.length() > prefix.length() && k.charAt(prefix.length()) == '[')
                sub.put(k.substring(prefix.length()), e.getValue());
        }
        return sub;
    }
}
