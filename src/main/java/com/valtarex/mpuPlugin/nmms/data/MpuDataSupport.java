/*
 * Maps data names to MIB object names, reading the mappings from the interface element's <data>
 * descendants in init, and reads the resolved objects from a unit in one ASMP request. getMibName
 * keeps any bracketed index, and names without a mapping pass through unchanged, including before
 * init. get resolves each requested name, fetches them all together, and turns walk results into
 * maps keyed by dotted row indexes. getDataFieldInfo describes a field from static MIB metadata,
 * as an EnumDataFieldInfo when the object has enum labels.
 */
package com.valtarex.mpuPlugin.nmms.data;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.DataFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.DataFieldInfo;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data feature: maps data names to MIB objects (the feature's &lt;data name mib/&gt; children; a
 * name without mapping is taken as a MIB object name) and reads them from the unit. Indexes are
 * kept: "spcStatus[5]" reads "mpPduDeviceTableStatus[5]".
 */
public class MpuDataSupport implements DataFeatureInterface
{
    private static final String TRACE_CONTEXT = "MpuDataSupport";

    /** data name -> MIB object name */
    private Map m_mibNames = new HashMap();

    @Override
    public void init(Nmm nmm, Element interfaceElement) throws ExceptionRequestFailed
    {
        // getElementsByTagName matches "data" elements at any depth, not only direct children.
        NodeList nodes = interfaceElement.getElementsByTagName("data");
        for (int n = 0; n < nodes.getLength(); n++)
        {
            Element element = (Element) nodes.item(n);
            String szName = element.getAttribute("name");
            String szMib = element.getAttribute("mib");
            // A missing attribute reads as the empty string, so both absence and emptiness fail
            // init.
            if (szName.length() == 0 || szMib.length() == 0)
            {
                Trace.logError(TRACE_CONTEXT, "data element without name or mib");
                throw new ExceptionRequestFailed("data element");
            }
            // For a duplicate name, the later element overrides the earlier one.
            m_mibNames.put(szName, szMib);
        }
    }

    @Override
    public String getMibName(String dataName)
    {
        int bracket = dataName.indexOf('[');
        // For "spcStatus[5]" the bracket is at 9, so the lookup key is "spcStatus" and the result
        // is "mpPduDeviceTableStatus[5]".
        String szMib = (String) m_mibNames.get(bracket < 0 ? dataName : dataName.substring(0, bracket));
        if (szMib == null)
        {
            return dataName;
        }
        return bracket < 0 ? szMib : szMib + dataName.substring(bracket);
    }

    @Override
    public DataFieldInfo getDataFieldInfo(String dataName)
    {
        String szMib = getMibName(dataName);
        if (Mib.getSyntax(szMib) == null)
        {
            // Null means the MIB holds no syntax for the resolved name.
            return null;
        }
        int bracket = dataName.indexOf('[');
        // The field is named without its index, so "spcStatus[5]" gives "spcStatus".
        String szName = bracket < 0 ? dataName : dataName.substring(0, bracket);
        String[] labels = Mib.getEnumLabels(szMib);
        if (labels == null)
        {
            return new DataFieldInfo(szName, Mib.isWritable(szMib));
        }
        // LinkedHashSet keeps the labels in their MIB order.
        return new EnumDataFieldInfo(szName, Mib.isWritable(szMib), new LinkedHashSet(Arrays.asList(labels)));
    }

    /**
     * @return requested name -> value (Integer, Long, String or byte[]); a column "x[]" or
     *         "x[d][]" gives a Map of dotted row key ("3", "2.5") -> value. Missing values are
     *         left out.
     */
    @Override
    public Map get(Unit unit, Set names) throws NmmOperationException
    {
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            conn.openConnection(unit);
            // A set, so that two data names mapped to the same MIB object are requested only once.
            HashSet mibNames = new HashSet();
            for (Iterator iter = names.iterator(); iter.hasNext();)
            {
                mibNames.add(getMibName((String) iter.next()));
            }
            MibMap mibMap = new AsmpMibAccess(conn.getAsmpSession()).get(mibNames);

            HashMap result = new HashMap();
            for (Iterator iter = names.iterator(); iter.hasNext();)
            {
                String szName = (String) iter.next();
                String szMib = getMibName(szName);
                Object value = mibMap.get(szMib);
                if (value instanceof Map)
                {
                    // rows of a walk: key "[s]" under the fixed index part, e.g. "[5]" of "x[2][]" is "2.5"
                    String szPrefix = szMib.substring(szMib.indexOf('['), szMib.length() - 2);
                    if (szPrefix.length() > 0)
                    {
                        // For "x[4][7][]" the prefix "[4][7]" becomes "4.7.", and for "x[]" it
                        // stays empty.
                        szPrefix = szPrefix.substring(1, szPrefix.length() - 1).replace("][", ".") + ".";
                    }
                    HashMap rows = new HashMap();
                    for (Iterator rowIter = ((Map) value).entrySet().iterator(); rowIter.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) rowIter.next();
                        String szKey = (String) entry.getKey();
                        // A multi-part row key such as "[3][1]" becomes "3.1".
                        szKey = szKey.substring(1, szKey.length() - 1).replace("][", ".");
                        rows.put(szPrefix + szKey, toDataValue(entry.getValue()));
                    }
                    value = rows;
                }
                // A missing object gives no key at all rather than a null value.
                if (value != null)
                {
                    result.put(szName, toDataValue(value));
                }
            }
            return result;
        }
        catch (NmmOperationException noe)
        {
            // Rethrown as is, so that it is neither wrapped twice nor logged again.
            throw noe;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT, "get " + names + " failed", e);
            throw new NmmOperationException(e);
        }
        finally
        {
            // Closed on success and on failure alike.
            conn.closeConnection();
        }
    }

    /** Addresses and other objects are given as their text. */
    private static Object toDataValue(Object value)
    {
        // A row map is returned unchanged, because its values were already converted when the rows
        // were built.
        if (value instanceof Integer || value instanceof Long || value instanceof String || value instanceof byte[]
                || value instanceof Map)
        {
            return value;
        }
        return value.toString();
    }
}
