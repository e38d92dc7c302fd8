/*
 * Reads MIB objects from a unit over an ASMP connection and caches them as customized column
 * values in the unit's "AvctExtendedProperties" map, saved through RepositoryHandler.
 * updateExtProperties drives the process: for each MIB-object-to-column pair, checkExtProperties
 * looks for a cached value under the column name. Only when nothing is cached does getMibValues
 * fetch that one object, and saveExtProperties then writes the result back.
 * findColumnExtProperties maps a returned object name, which carries a "[0]" instance suffix, back
 * to its column. Resource strings and the DSView handle are both obtained through the add-on
 * context factory.
 */
package com.valtarex.mpuPlugin.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;

public class PluginUtils
{

    // used to denote customized column names' values
    public static final String COLUMN_CUSTOMIZED_PREFIX = "column.customized.value.";
    
    public static final DSViewInterface getDsViewInstance()
    {
        return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
    }

    /**
     * If resource string found, returns it, else throw MissingResourceException
     */
    public static String getResource(String value)
    {
        try
        {
            return getDsViewInstance().getUtilityService().getResource(value);
        }
        catch (Exception ex)
        {
            // Every failure of the lookup becomes a MissingResourceException that carries the
            // requested key, but a null result from the service is returned unchanged.
            throw new MissingResourceException("missing resource", "", value);
        }
    }

    /**
     * Return the resource value if found, otherwise return the default value
     */
    public static String getResource(String value, String defValue)
    {
        try
        {
            String val = getDsViewInstance().getUtilityService().getResource(value);
            if (val != null)
            {
                return val;
            }
            else
            {
                return defValue;
            }
        }
        catch (Exception ex)
        {
            return defValue;
        }
    }
    
    public static void setDSRDefinedColumnValue(Map unitExtendedMap, String szColumnType, String szValue)
    {
        // The value "---" counts as no value, so the column keeps what it held. Stored values get
        // COLUMN_CUSTOMIZED_PREFIX, so "5" becomes "column.customized.value.5".
        if( szValue != null && !szValue.equals("---") )
        {
            unitExtendedMap.put(szColumnType, COLUMN_CUSTOMIZED_PREFIX +  szValue);
        }
    }
    
    public static void updateExtProperties(Unit unit, Map extPropMap )
    {
        Map entityMap = unit.getEntityMap();

        // save the MIB values to the database 
        for (Iterator it = extPropMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            String szMibObjectName = (String) entry.getKey(); // MIB object name
            String szMibObjectNameValue = (String) entry.getValue(); // column name
            // The cache is keyed by column name, which is the value side of extPropMap, not by MIB
            // object name.
            String szColValue = checkExtProperties(unit, szMibObjectNameValue);

            //only pull and save data that have not been saved to the database yet
            if( szColValue == null )
            {
                // Each uncached object is fetched with its own connection, so n uncached entries
                // open and close n connections.
                HashSet hsMibObjectName = new HashSet();
                hsMibObjectName.add(szMibObjectName);
                MibMap retMibValuesMap = getMibValues(hsMibObjectName, entityMap);
                
                if( retMibValuesMap != null )
                {
                    // The whole extPropMap is passed so the returned object name can be mapped
                    // back to its column.
                    saveExtProperties(entityMap, retMibValuesMap, extPropMap);
                }
            }
        }        
    }
    
    /**
     * check whether or not this object name and it value has been cached to the database
     * return null if not found
     */
    public static String checkExtProperties( Unit unit, String szProperty)
    {
        Map map = unit.getEntityMap();
        String szPropertyValue = null;

        if( map != null )
        {
            Map unitExtendedMap = (Map)map.get("AvctExtendedProperties");

            // A unit with no extended map has nothing cached, so the lookup below gives null.
            if (unitExtendedMap == null)
            {
                unitExtendedMap = new HashMap();
            }
            
            szPropertyValue = (String)unitExtendedMap.get(szProperty);
        }

        return szPropertyValue;
    }

    // save unit extended properties
    public static void saveExtProperties (Map mapUnit, Map mibMap, Map colMap )
    {
        if (mibMap == null)
        {
            return;
        }

        String szObjectName = null;
        String szValue = null;
        Map unitExtendedMap = (Map)mapUnit.get("AvctExtendedProperties");

        if (unitExtendedMap == null)
        {
            // This new map is never put back into mapUnit, so it reaches the unit only through the
            // repository update below.
            unitExtendedMap = new HashMap();
        }

        // loop thru entries table with object name and values from MIBs
        for (Iterator it = mibMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            szObjectName = (String) entry.getKey();
            szValue = (String) entry.getValue();

            String szCol = findColumnExtProperties( szObjectName, colMap );
            
            if (szValue != null && szCol != null)
            {
                setDSRDefinedColumnValue( unitExtendedMap, szCol, szValue );
                Trace.logInfo("PluginUtils", "executeSave Column = " + szCol);

                // The whole extended map is written after each matched entry, so columns set
                // earlier are saved again with it.
                if (!unitExtendedMap.isEmpty()) 
                {
                    // Save Unit's value to the database
                    try
                    {
                        HashMap updateMap = new HashMap();
                        updateMap.put("AvctClassification", "avctUnit" );
                        updateMap.put("AvctOid", mapUnit.get("AvctOid") );
                        updateMap.put("AvctExtendedProperties", unitExtendedMap );
                        RepositoryHandler.getInstance().updateElement(updateMap);
                    }
                    catch (DSViewException dsview)
                    {
                        Trace.logError("PluginUtils", "executeSave failed to save " + szCol + " value to the database."); 
                    }
                 }
            }
        }
    }

    public static String findColumnExtProperties( String szObjectName, Map mapColums )
    {
        String szCol = null; 
        
        // search for the column name for this object name
        for( Iterator itCol = mapColums.entrySet().iterator(); itCol.hasNext(); )
        {
            Map.Entry entryCol = (Map.Entry) itCol.next();
            String szKeyCol = (String)entryCol.getKey();
            String szValueCol = (String)entryCol.getValue();
            // Returned names carry an instance suffix, so the key "sysName" matches the object
            // "sysName[0]" regardless of case. If several keys match, the last one iterated wins.
            if( szObjectName.equalsIgnoreCase( szKeyCol + "[0]" ) )
            {
                szCol = szValueCol;
            }
        }
        
        return szCol;
    }
    
    /**
     * Reads the given MIB objects from the unit described by the entity map.
     * 
     * @param mibValueSet
     * @param entityMap
     */
    public static MibMap getMibValues(HashSet mibValueSet, Map entityMap )
    {
        PluginAsmpConnection conn = new PluginAsmpConnection();

        MibMap mibMapTable = null;
        try
        {
            // A failed open is logged and returns null, as an SNMP failure below does.
            conn.openConnection(entityMap);

        } catch (Exception ex)
        {
            Trace.logError("mpuPlugin", "UnknownHostException called", ex);
            return mibMapTable;
        }

        try
        {
            AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
            mibMapTable = ama.get(mibValueSet);
        } catch (SnmpOperationException soe)
        {
            Trace.logInfo("mpuPlugin", "pluginUtils: getMibValues called " + soe.getMessage());
            // An SNMP failure returns null, and the finally block still closes the connection.
            return mibMapTable;
        } finally
        {
            try
            {
                conn.closeConnection();
            } catch (Exception ex)
            {
                Trace.logError("mpuPlugin", "Error closing AMA ", ex);
            }
        }
        return mibMapTable;
    }

}
