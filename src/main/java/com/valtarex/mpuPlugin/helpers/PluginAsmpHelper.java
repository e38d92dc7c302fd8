package com.valtarex.mpuPlugin.helpers;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.net.MacAddress;
import com.valtarex.mpuPlugin.controllers.PanelDefinition;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.data.EnumDataFieldInfo;
import com.valtarex.mpuPlugin.nmms.interfaces.DataFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.DataFieldInfo;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.PluginUtils;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data layer of the screens: data names are resolved to MIB objects by the unit's Data feature
 * and read or written over ASMP.
 */
public class PluginAsmpHelper
{
    private static final String TRACE_CONTEXT = "PluginAsmpHelper";

    /** Shown for a value the unit did not return. */
    private static final String NO_VALUE = "---";

    private static DataFeatureInterface getDataFeature(Unit unit) throws NmmOperationException
    {
        DataFeatureInterface dfi = (DataFeatureInterface) unit.getNmm().getFeatureInterface("Data");
        if (dfi == null)
        {
            throw new NmmOperationException("No Data feature for " + unit.getName());
        }
        return dfi;
    }

    /**
     * Reads the named data. Keys are the requested names; a column ("x[]", "x[d][]") gives a Map
     * row key -> value. Values the unit did not return are left out.
     */
    public static Map getMibData(Map entityMap, ArrayList names) throws Exception
    {
        Unit unit = new Unit(entityMap);
        return getDataFeature(unit).get(unit, new LinkedHashSet(names));
    }

    /**
     * Reads the fields of a panel for the row idx: key = form property. Enumerated fields give a
     * HashMap with SelectedValue (the symbol; the label if read-only), EnumeratedValues and
     * TranslatedValues; beans give the table rows.
     */
    public static Map getMibData(Map entityMap, PanelDefinition panel, String idx) throws Exception
    {
        HashMap result = new HashMap();
        if (panel == null)
        {
            return result;
        }
        Unit unit = new Unit(entityMap);
        DataFeatureInterface dfi = getDataFeature(unit);

        LinkedHashMap propertyNames = new LinkedHashMap();
        for (Iterator iter = panel.getFields().entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String values[] = getFieldInfo((String) entry.getValue(), idx);
            propertyNames.put(entry.getKey(), values[1].equals("") ? values[0] : values[0] + "[" + values[1] + "]");
        }
        Map data = dfi.get(unit, new LinkedHashSet(propertyNames.values()));

        for (Iterator iter = propertyNames.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getValue();
            Object value = data.get(name);
            DataFieldInfo info = dfi.getDataFieldInfo(name);
            if (value == null)
            {
                value = NO_VALUE;
            }
            else if (info instanceof EnumDataFieldInfo)
            {
                ArrayList symbols = new ArrayList(((EnumDataFieldInfo) info).getValues());
                ArrayList translated = new ArrayList();
                for (Iterator symIter = symbols.iterator(); symIter.hasNext();)
                {
                    translated.add(translate(info.getName(), (String) symIter.next()));
                }
                HashMap enumMap = new HashMap();
                // a read-only field is shown as text, so it shows the label
                enumMap.put("SelectedValue", info.isWriteable() ? value.toString() : translate(info.getName(), value.toString()));
                enumMap.put("EnumeratedValues", symbols);
                enumMap.put("TranslatedValues", translated);
                value = enumMap;
            }
            else if (!(value instanceof Integer || value instanceof Long))
            {
                value = value.toString();
            }
            result.put(entry.getKey(), value);
        }

        for (Iterator iter = panel.getBeans().entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            PanelDefinition bean = (PanelDefinition) entry.getValue();
            result.put(entry.getKey(), getMibTableData(entityMap, new ArrayList(bean.getFields().values())));
        }
        return result;
    }

    /**
     * Reads columns ("x[]" or "x[d][]") into rows: dotted row key ("12", "12.1") -> cells in the
     * order of the names. Enumerated cells are translated; a missing cell is "---".
     */
    public static Map getMibTableData(Map entityMap, ArrayList columnNames) throws Exception
    {
        Unit unit = new Unit(entityMap);
        DataFeatureInterface dfi = getDataFeature(unit);
        Map data = dfi.get(unit, new LinkedHashSet(columnNames));

        TreeMap rows = new TreeMap();
        for (int col = 0; col < columnNames.size(); col++)
        {
            Map column = (Map) data.get(columnNames.get(col));
            if (column == null)
            {
                continue;
            }
            DataFieldInfo info = dfi.getDataFieldInfo((String) columnNames.get(col));
            for (Iterator iter = column.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                ArrayList row = (ArrayList) rows.get(entry.getKey());
                if (row == null)
                {
                    row = new ArrayList();
                    for (int i = 0; i < columnNames.size(); i++)
                    {
                        row.add(NO_VALUE);
                    }
                    rows.put(entry.getKey(), row);
                }
                Object value = entry.getValue();
                if (info instanceof EnumDataFieldInfo)
                {
                    value = translate(info.getName(), value.toString());
                }
                row.set(col, value);
            }
        }
        return rows;
    }

    /**
     * Writes data values (name with index -> String or byte[]) in map order.
     */
    public static void setMibData(Map entityMap, Map values) throws Exception
    {
        Unit unit = new Unit(entityMap);
        DataFeatureInterface dfi = getDataFeature(unit);
        LinkedHashMap mibValues = new LinkedHashMap();
        for (Iterator iter = values.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            mibValues.put(dfi.getMibName((String) entry.getKey()), entry.getValue());
        }

        PluginAsmpConnection conn = new PluginAsmpConnection();
        try
        {
            conn.openConnection(entityMap);
            setMibData(conn, mibValues);
        }
        finally
        {
            conn.closeConnection();
        }
    }

    /**
     * Writes MIB values (MIB name with index -> value) over an open connection.
     */
    public static void setMibData(PluginAsmpConnection conn, Map mibValues) throws NmmOperationException
    {
        if (mibValues.isEmpty())
        {
            return;
        }
        try
        {
            new AsmpMibAccess(conn.getAsmpSession()).set(mibValues);
        }
        catch (SnmpOperationException soe)
        {
            Trace.logError(TRACE_CONTEXT, "setMibData failed for " + mibValues.keySet(), soe);
            throw new NmmOperationException(soe);
        }
    }

    /**
     * @return {data name, index}: "x" is a scalar (no index), "x[]" the column x at row idx,
     *         "x[3]" row 3 of x.
     */
    public static String[] getFieldInfo(String dataName, String idx)
    {
        int bracket = dataName.indexOf('[');
        if (bracket < 0)
        {
            return new String[] { dataName, "" };
        }
        String index = dataName.substring(bracket + 1, dataName.lastIndexOf(']')).replace("][", ".");
        return new String[] { dataName.substring(0, bracket), index.equals("") ? idx : index };
    }

    /**
     * @return the field description of a data name (with or without index), or null if unknown
     */
    public static DataFieldInfo getDataFieldInfo(Unit unit, String dataName) throws NmmOperationException
    {
        return getDataFeature(unit).getDataFieldInfo(dataName);
    }

    /**
     * @return the unit's DHCP setting symbol, or null if it cannot be read
     */
    public static String getDhcpValue(Map entityMap)
    {
        try
        {
            ArrayList names = new ArrayList();
            names.add("networkDhcpControl");
            Object value = getMibData(entityMap, names).get("networkDhcpControl");
            return value == null ? null : value.toString();
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT, "getDhcpValue failed", ex);
            return null;
        }
    }

    /**
     * @return the MAC addresses of the unit's interfaces, comma separated
     */
    public static String getMacAddress(Map entityMap) throws Exception
    {
        ArrayList names = new ArrayList();
        names.add("ifPhysAddress[]");
        Map column = (Map) getMibData(entityMap, names).get("ifPhysAddress[]");
        StringBuffer macs = new StringBuffer();
        for (Iterator iter = new TreeMap(column).values().iterator(); iter.hasNext();)
        {
            byte[] octets = (byte[]) iter.next();
            if (octets.length == 6)
            {
                macs.append(macs.length() == 0 ? "" : ", ").append(MacAddress.getString(octets));
            }
        }
        return macs.toString();
    }

    /** @return the label "data.symbols.<dataName>.<symbol>", or the symbol if there is none */
    private static String translate(String dataName, String symbol)
    {
        return PluginUtils.getResource("data.symbols." + dataName + "." + symbol, symbol);
    }
}
