package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table card listing the sensors of the device named by the first part of the target index.
 */
public class PowerDeviceSensorsController extends BaseController
{
	private final String TRACE_CONTEXT = getShortClassName(this);
	public static final String FORMID = "powerDeviceSensors";
	/**
	 * Row cells are read by position in this order, so reordering this list shifts the indices
	 * used in populateCard: 1 id, 2 name, 3 type, 4 temp, 5 humidity, 6 address.
	 */
	private static final ArrayList<String> mibTableVars = new ArrayList<String>();
	static {
		mibTableVars.add("rpcSensorIndex[]");
		mibTableVars.add("rpcSensorId[]");
		mibTableVars.add("rpcSensorName[]");
		mibTableVars.add("rpcSensorType[]");
		mibTableVars.add("rpcSensorTemp[]");
		mibTableVars.add("rpcSensorHumidity[]");
		mibTableVars.add("rpcSensorAddress[]");
	}
	
	@Override
	public void populateCard()
	{
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
		
		ControllerData cd = getControllerData();
		List indices = cd.getTargetResourceList();
		String idx = (String) indices.get(indices.size()-1);
		String[] index = idx.split("\\.");
		Map mibValues = null;
		FormData fd = cd.getCardForm();
		
		try
		{
			// GET the data from MIB
			mibValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(), mibTableVars);
		}
		catch (Exception ex)
		{
			handleException(ex);
		}		

		// A failed or empty table read switches to the not-supported card.
		if ((mibValues == null) || mibValues.isEmpty())
		{
			cd.setCardId("powerDeviceSensorsNotSupported");
		}
		else
		{
			Map poMap = new HashMap();
			
			//go through entire table, find requested rows
			for(Object key : mibValues.keySet())
			{
				String mibIdx = (String) key;
				String[] mibIndex = mibIdx.split("\\.");
				
				//comparing relevance of entire mibTable index to requested card's index[0]
				if( mibIndex[0].equals(index[0]) )
				{
					ArrayList mibRow = (ArrayList) mibValues.get(mibIdx);
					ArrayList tableRow = new ArrayList();

					// add the sensor id to the table cell
					tableRow.add(mibRow.get(1).toString());
					//add the sensor name to the table cell
					tableRow.add(mibRow.get(2).toString());
					//add the sensor type to the table cell
					String szSensorType = mibRow.get(3).toString();
					tableRow.add(szSensorType);
					//add either humidity or temp
					if ( szSensorType.equals(rh.getResource("data.symbols.rpcSensorType.temperature")))
					{
						tableRow.add(mibRow.get(4).toString());
					}
					else if ( szSensorType.equals(rh.getResource("data.symbols.rpcSensorType.humidity")) )
					{
						tableRow.add(mibRow.get(5).toString());
					}
					else
					{
						// Other sensor types get an empty value cell, so every row keeps the same
						// number of columns.
						tableRow.add("");
					}
					//add the address to the table cell
					tableRow.add(mibRow.get(6).toString());
					
					// Rows are keyed by their full MIB row index.
					poMap.put(mibIdx, tableRow);
				}
			}
			fd.getPropertyOptionsMap("powerDeviceSensorsList").putAll(poMap);
		}
	}
}
