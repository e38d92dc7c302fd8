/* Stand-in for the host's API (not shipped with this project): the host's element store (units, connections, events), held in memory. */
package com.valtarex.dsview.external.nmmapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RepositoryService
{
    private final List m_elements = new ArrayList();
    private long m_nextOid = 1;

    /**
     * @param query {AvctClassification="avctQueryFilter", AvctQueryClassification=class of the elements,
     *        AvctQueryAttributes=values the elements must have; a map value matches an element map that
     *        holds its entries, e.g. {AvctZEnd={AvctOid=5}}}
     * @return copies of the matching elements, in the order they were added
     */
    public synchronized List getElements(Map query) throws DSViewException
    {
        if (!"avctQueryFilter".equals(query.get("AvctClassification")))
        {
            throw new DSViewException("not a query filter: " + query);
        }
        Map attributes = new HashMap();
        if (query.get("AvctQueryAttributes") != null)
        {
            attributes.putAll((Map) query.get("AvctQueryAttributes"));
        }
        attributes.put("AvctClassification", query.get("AvctQueryClassification"));
        List result = new ArrayList();
        for (Iterator it = m_elements.iterator(); it.hasNext();)
        {
            Map element = (Map) it.next();
            if (matches(element, attributes))
            {
                result.add(copy(element));
            }
        }
        return result;
    }

    /** @return the first element matching the query, or null */
    public Map getElement(Map query) throws DSViewException
    {
        List result = getElements(query);
        return result.isEmpty() ? null : (Map) result.get(0);
    }

    /** Stores a copy of the element, giving it a new AvctOid when it has none. @return its AvctOid */
    public synchronized Long addElement(Map element) throws DSViewException
    {
        if (element.get("AvctClassification") == null)
        {
            throw new DSViewException("element without AvctClassification");
        }
        Map stored = (Map) copy(element);
        if (stored.get("AvctOid") == null)
        {
            stored.put("AvctOid", Long.valueOf(m_nextOid++));
        }
        m_elements.add(stored);
        return (Long) stored.get("AvctOid");
    }

    /** Overwrites the given attributes of the element with the same AvctClassification and AvctOid. */
    public synchronized void updateElement(Map element) throws DSViewException
    {
        Map key = new HashMap();
        key.put("AvctClassification", element.get("AvctClassification"));
        key.put("AvctOid", element.get("AvctOid"));
        for (Iterator it = m_elements.iterator(); it.hasNext();)
        {
            Map stored = (Map) it.next();
            if (matches(stored, key))
            {
                stored.putAll((Map) copy(element));
                return;
            }
        }
        throw new DSViewException("no element " + key);
    }

    private static boolean matches(Map element, Map attributes)
    {
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = element.get(entry.getKey());
            boolean same = entry.getValue() instanceof Map
                    ? value instanceof Map && matches((Map) value, (Map) entry.getValue())
                    : entry.getValue() == null ? value == null : entry.getValue().equals(value);
            if (!same)
            {
                return false;
            }
        }
        return true;
    }

    /** Maps become HashMaps and lists ArrayLists, all the way down; other values are shared. */
    private static Object copy(Object value)
    {
        if (value instanceof Map)
        {
            Map copy = new HashMap();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List)
        {
            List copy = new ArrayList();
            for (Iterator it = ((List) value).iterator(); it.hasNext();)
            {
                copy.add(copy(it.next()));
            }
            return copy;
        }
        return value;
    }
}
