/*
 * Helpers that reach the DSView context for resources and fill a unit's extended properties from
 * device MIB values. updateExtProperties drives the flow: for each MIB object whose column has no
 * stored value yet, it reads that object from the device through getMibValues over an ASMP
 * connection. saveExtProperties then maps each returned object to its column, prefixes the value
 * and writes the unit's extended properties through the RepositoryHandler singleton, which must
 * already have been created.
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

public class PluginUtils {
	
	public final static String COLUMN_CUSTOMIZED_PREFIX = "column.customized.value.";
	/**
	 * @return obtain instance of DSViewInterface
	 */
	public static final DSViewInterface getDsViewInstance() {
		return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
	}

	public static String getResource(String value){
		try{
			// Any failure anywhere in the lookup chain, including an unset context, surfaces as
			// MissingResourceException carrying the requested key.
			return getDsViewInstance().getUtilityService().getResource(value);
		}
		catch(Exception ex){
			throw new MissingResourceException("missing resource", "", value);
		}
	}
	
	public static String getResource(String value, String defValue){
		try{
			// A null result and any exception both yield defValue.
			String val = getDsViewInstance().getUtilityService().getResource(value);
			if(val != null){
				return val;
			}
			else{
				return defValue;
			}
		}
		catch(Exception ex){
			return defValue;
		}
	}
	
	public static void setDSRDefinedColumnValue(Map unitExtendedMap, String szColumnType, String szValue){
		// Null and the placeholder "---" are skipped, so any existing entry stays; a value of "42"
		// is stored as "column.customized.value.42".
		if(szValue != null && !szValue.equals("---")){
			unitExtendedMap.put(szColumnType,COLUMN_CUSTOMIZED_PREFIX + szValue);  //$NON-NLS-1$
		}
	}	
	
	public static void updateExtProperties(Unit unit, Map extPropMap){
		// extPropMap maps a MIB object name to a column name, and that column name is also the key
		// read back from the unit's extended properties.
		Map entityMap = unit.getEntityMap();
		Iterator it  = extPropMap.entrySet().iterator();
		while(it.hasNext()){
			final Map.Entry entry = (Map.Entry) it.next();
			String szMibObjectName = (String)entry.getKey();
			String szMibObjectNameValue = (String)entry.getValue();
			String szColValue = checkExtProperties(unit,szMibObjectNameValue);
			// The device is queried only when the column has no stored value yet, and only for
			// this one MIB object per connection.
			if(szColValue == null){
				final HashSet hsMibObjectName = new HashSet();
				hsMibObjectName.add(szMibObjectName);
				MibMap retMibValuesMap = getMibValues(hsMibObjectName, entityMap);
				if(retMibValuesMap != null)	{
					saveExtProperties(entityMap, retMibValuesMap, extPropMap);
				}
			}
		}
	}
	
	public static String checkExtProperties(Unit unit, String szProperty){
	String szPropertyValue = null;
	final Map map = unit.getEntityMap();
		// A missing entity map or a missing extended map yields null, which the caller treats as
		// no stored value.
		if(map != null){
		Map unitExtendedMap = (Map)map.get("AvctExtendedProperties");
		if(unitExtendedMap == null) unitExtendedMap = new HashMap();
			szPropertyValue = (String)unitExtendedMap.get(szProperty);
		}
		return szPropertyValue;
	}
	
	public static void saveExtProperties(Map entityMap, Map mibMap, Map colMap){

		if(mibMap != null)
		{
				
			// Each matched value triggers its own repository update carrying the extended map as
			// filled so far, so N matched objects mean N writes.
			Map unitExtendedMap = (Map)entityMap.get("AvctExtendedProperties");
			if(unitExtendedMap == null) unitExtendedMap = new HashMap();

			Iterator it  = mibMap.entrySet().iterator();

			while(it.hasNext()){

				final Map.Entry entry = (Map.Entry) it.next();
				String szKey = (String)entry.getKey();
				String szValue = (String)entry.getValue();

				// find the column type to save the value for. 
				String szCol = findColumnExtProperties(szKey, colMap);

				// Returned objects with a null value or with no mapped column are skipped without
				// any write.
				if(szValue != null && szCol != null){
						
						setDSRDefinedColumnValue(unitExtendedMap,szCol,szValue);
						Trace.logInfo("PluginUtils", "executeSave Column = " + szCol); //$NON-NLS-1$

						// Save the value to the NMM database
						if(!unitExtendedMap.isEmpty()){
							try{
								final Map updateMap = new HashMap();
								updateMap.put("AvctClassification", "avctUnit");
								updateMap.put("AvctOid", entityMap.get("AvctOid"));
								updateMap.put("AvctExtendedProperties", unitExtendedMap);
								RepositoryHandler.getInstance().updateElement(updateMap);
							}
							catch(DSViewException dsview){
								Trace.logError("PluginUtils","executeSave failed to save " + szCol + " value " + "to the database.");
							};
						}
				}				
			}
		}	
	}

	public static String findColumnExtProperties(String szObjectName,Map mapColums){
		String szCol = null;
		// iterate thru the Map to find the mapping Map entry 
		Iterator itCol = mapColums.entrySet().iterator();
		while(itCol.hasNext()){	
			final Map.Entry entryCol = (Map.Entry) itCol.next();
			String szKeyCol = (String)entryCol.getKey();
			String szValueCol = (String)entryCol.getValue();
			
			// compare the table column key to the returned map key to find a match
			if(szObjectName.equalsIgnoreCase(szKeyCol + "[0]")){
				szCol = szValueCol;
			}
		}
		return szCol;
	}
	
	public static MibMap getMibValues(HashSet mibValueSet,Map entityMap){
		final PluginAsmpConnection conn = new PluginAsmpConnection();
		// The result stays null when the connection cannot open or the read throws
		// SnmpOperationException, and callers then save nothing.
		MibMap mibMapTable = null;
		try{
			// A failure to open is logged and leaves the result null, as a failed read does.
			conn.openConnection(entityMap);
		}
		catch(Exception ex){
			Trace.logError("mpuPlugin","UnknownHostException called",ex);
			return mibMapTable;
		}
		try{
			final AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
			mibMapTable = ama.get(mibValueSet);
		} 
		catch(SnmpOperationException soe) {
			Trace.logInfo("mpuPlugin","pluginUtils: getMibValues called "+soe.getMessage()); //$NON-NLS-1$
		}
		finally{
			// Once opened, the connection is closed even when the read fails, and an error while
			// closing is only logged.
			try{
				conn.closeConnection();
			}
			catch(Exception ex){
				Trace.logError("mpuPlugin","Error closing AMA ",ex); //$NON-NLS-1$
			}
		}
		return mibMapTable;
	}


}
