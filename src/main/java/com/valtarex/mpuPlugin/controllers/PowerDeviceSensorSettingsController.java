/*
 * Loads and saves the settings card for one sensor row of a power device. populateCard turns the
 * template names into per-index MIB names, fetches them in one call and copies the name and
 * thresholds into the form. For temperature or humidity sensors it then shows the reading; for
 * other sensors it shows contact statuses and alarm dropdowns, hiding the prompts the other kind
 * does not use. executeSave validates the name, then writes the name plus either the four
 * thresholds or a three-byte alarm configuration back to the same index. parseAlarmConfig and the
 * save loop share the alarm codes 1, 2 and 3.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.protocols.snmp.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerDeviceSensorSettingsController extends BaseController
{
	private final String TRACE_CONTEXT = getShortClassName(this);
	/**
	 * Templates whose "[]" is replaced by the row index; values are later read from the result map
	 * by their full indexed name.
	 */
	private static final ArrayList<String> mibVars = new ArrayList<String>();
	static {
		mibVars.add("rpcSensorName[]");
		mibVars.add("rpcSensorId[]");
		mibVars.add("rpcSensorAddress[]");
		mibVars.add("rpcSensorType[]");
		mibVars.add("rpcSensorTemp[]");
		mibVars.add("rpcSensorHumidity[]");
		mibVars.add("rpcSensorContactStatus[]");
		mibVars.add("rpcSensorThresholdHighCrit[]");
		mibVars.add("rpcSensorThresholdHighWarn[]");
		mibVars.add("rpcSensorThresholdLowCrit[]");
		mibVars.add("rpcSensorThresholdLowWarn[]");
		mibVars.add("rpcSensorAlarm[]");
	}

	@Override
	public void populateCard()
	{
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
		
		ControllerData cd = getControllerData();
		List indices = cd.getTargetResourceList();
		// The last target resource is the sensor row index, e.g. "3.2" turns "rpcSensorTemp[]"
		// into "rpcSensorTemp[3.2]".
		String idx = (String) indices.get(indices.size()-1);
		String[] index = idx.split("\\.");
		Map mibValues = null;

		// Rebuild the mib variables with their index appended to it
		ArrayList<String> mibVarsWithIndices = new ArrayList<String>();
		for (String var : mibVars){
			mibVarsWithIndices.add(var.replace("[]", "["+ idx + "]"));
		}
		
		try
		{
			// GET the data from MIB
			mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVarsWithIndices);
		}
		catch (Exception ex)
		{
			// On failure mibValues stays null, so the form is left unfilled.
			handleException(ex);
		}
		
		if (mibValues != null) 
		{
			FormData fd = cd.getCardForm();
			
			// populate simple values
			fd.setPropertyValue("name", mibValues.get("rpcSensorName[" + idx + "]").toString());
			fd.setPropertyValue("sensor", mibValues.get("rpcSensorId[" + idx + "]").toString());
			String szSensorType = mibValues.get("rpcSensorType[" + idx + "]").toString();
			// The raw type string serves both as the resource key suffix for display and, below,
			// as the value compared with "temperature" and "humidity" to choose the layout.
			fd.setPropertyValue("type", rh.getResource("data.symbols.rpcSensorType." + szSensorType));
			fd.setPropertyValue("serial", mibValues.get("rpcSensorAddress[" + idx + "]").toString());
			fd.setPropertyValue("highAlarmThreshold", mibValues.get("rpcSensorThresholdHighCrit[" + idx + "]").toString());
			fd.setPropertyValue("highWarnThreshold", mibValues.get("rpcSensorThresholdHighWarn[" + idx + "]").toString());
			fd.setPropertyValue("lowAlarmThreshold", mibValues.get("rpcSensorThresholdLowCrit[" + idx + "]").toString());
			fd.setPropertyValue("lowWarnThreshold", mibValues.get("rpcSensorThresholdLowWarn[" + idx + "]").toString());
			
			// If it is a temperature or humidity sensor hide prompts that will not be used.
			if (szSensorType.equals("temperature")) {
				// Temperature sensors show a single reading, so every contact and alarm prompt is
				// hidden.
				fd.setPropertyValue("value", mibValues.get("rpcSensorTemp[" + idx + "]").toString());
				hidePrompt(fd, "contact1");
				hidePrompt(fd, "contact2");
				hidePrompt(fd, "contact3");
				hidePrompt(fd, "alarmConfig1");
				hidePrompt(fd, "alarmConfig2");
				hidePrompt(fd, "alarmConfig3");
				
			} else if (szSensorType.equals("humidity")) {
				fd.setPropertyValue("value", mibValues.get("rpcSensorHumidity[" + idx + "]").toString());
				hidePrompt(fd, "contact1");
				hidePrompt(fd, "contact2");
				hidePrompt(fd, "contact3");
				hidePrompt(fd, "alarmConfig1");
				hidePrompt(fd, "alarmConfig2");
				hidePrompt(fd, "alarmConfig3");
			}
			else 
			{
				// Any type other than temperature or humidity is handled as a contact sensor.
				Object oContactStatus = mibValues.get("rpcSensorContactStatus[" + idx + "]");
				Object oAlarmConfig = mibValues.get("rpcSensorAlarm[" + idx + "]");
				
				// Each byte of the device value becomes one list entry, so the number of contacts
				// and alarm settings shown follows the byte count returned.
				ArrayList<String> lContactStatus = parseContactStatus(oContactStatus);
				ArrayList<String> lAlarmConfig = parseAlarmConfig(oAlarmConfig);
				
				// add contact statuses to the dropdowns
				for (Integer i = 1; i <= lContactStatus.size(); i++)
				{
					// Contact i (counting from 1) takes status i-1; e.g. bytes {1,2} set contact1
					// to the closed symbol and contact2 to the open symbol.
					fd.setPropertyValue("contact" + i.toString(), rh.getResource("data.symbols.rpcSensorContactStatus." + lContactStatus.get(i-1)));
				}
				
				// populate the drop down with all the possible values
				Map<String, String> alarmConfigPropertyOptions = new HashMap<String, String>();
				alarmConfigPropertyOptions.put("noneEnabled", rh.getResource("data.symbols.rpcSensorAlarm.noneEnabled"));
				alarmConfigPropertyOptions.put("openAlarmEnabled", rh.getResource("data.symbols.rpcSensorAlarm.openAlarmEnabled"));
				alarmConfigPropertyOptions.put("closeAlarmEnabled", rh.getResource("data.symbols.rpcSensorAlarm.closeAlarmEnabled"));
				
				// Add all the possible values to the drop down list, then set the selected value
				for (Integer i = 1; i <= lAlarmConfig.size(); i++)
				{
					// The options are added before the value is set, and the value is the option
					// key, e.g. "openAlarmEnabled".
					fd.getPropertyOptionsMap("alarmConfig" + i.toString()).putAll(alarmConfigPropertyOptions);									
					fd.setPropertyValue("alarmConfig" + i.toString(), lAlarmConfig.get(i-1));
				}
				
				// Door sensors have their third contact and alarm prompts hidden.
				if (szSensorType.equals("door") ) {
					hidePrompt(fd, "contact3");
					hidePrompt(fd, "alarmConfig3");
				}
				// Thresholds and the reading are hidden for contact sensors.
				hidePrompt(fd, "value");
				hidePrompt(fd, "highAlarmThreshold");
				hidePrompt(fd, "highWarnThreshold");
				hidePrompt(fd, "lowAlarmThreshold");
				hidePrompt(fd, "lowWarnThreshold");
			}
		}
	}
	
	@Override
	public void executeSave()
	{
		Trace.logInfo(TRACE_CONTEXT, "Entered method: executeSave");

		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		List indices = cd.getTargetResourceList();
		// Same index rule as in populateCard, so the save targets the row that was loaded.
		String idx = (String) indices.get(indices.size()-1);
		Map mibValuesToSave = new HashMap();
		
		// do the default prompt validations
		cd.performDefaultCardValidation();
		
		// validate name
		if(fd.getPropertyValue("name").length() > 48 || fd.getPropertyValue("name").isEmpty() || fd.getPropertyValue("name").matches(" +")) 
		{
			// Rejects names longer than 48 characters, empty names and names made only of spaces,
			// e.g. "   " matches " +".
			cd.addError("name", rh.getResource("rpcsensorsettings.error.nameoutofrange"));
		}
			
		// Nothing is written if either the default validation or the name check added an error.
		if (cd.getErrorCount() == 0) 
		{
			mibValuesToSave.put("rpcSensorName["+ idx + "]", fd.getPropertyValue("name"));
			  
			//temp or humidity sensors
			if (fd.getPropertyValue("highAlarmThreshold") != null )
			{
				// This branch is taken when the high alarm threshold value is non-null; otherwise
				// the alarm branch needs alarmConfig1 to be non-null, and if neither is present
				// only the name is written.
				mibValuesToSave.put("rpcSensorThresholdHighCrit["+ idx + "]", fd.getPropertyValue("highAlarmThreshold"));
				mibValuesToSave.put("rpcSensorThresholdHighWarn["+ idx + "]", fd.getPropertyValue("highWarnThreshold"));
				mibValuesToSave.put("rpcSensorThresholdLowCrit["+ idx + "]", fd.getPropertyValue("lowAlarmThreshold"));
				mibValuesToSave.put("rpcSensorThresholdLowWarn["+ idx + "]", fd.getPropertyValue("lowWarnThreshold"));
			}
			else if ( fd.getPropertyValue("alarmConfig1") != null )
			{
				// Three bytes are always built, one per alarmConfig prompt, whatever number of
				// settings was shown.
				byte[] baAlarmConfig = new byte[3];
				for (Integer i = 1; i <= 3; i++)
				{
					String szAlarmConfig = fd.getPropertyValue("alarmConfig" + i.toString());
					if (szAlarmConfig.equals("noneEnabled"))
					{
						baAlarmConfig[i-1] = 1;
					}
					else if (szAlarmConfig.equals("openAlarmEnabled"))
					{
						baAlarmConfig[i-1] = 2;
					}
					else if (szAlarmConfig.equals("closeAlarmEnabled"))
					{
						baAlarmConfig[i-1] = 3;
					}
					else
					{
						// Any other value, including "notAvail", is stored as 0.
						baAlarmConfig[i-1] = 0; //notAvailable
					}
				}
			  
				// The whole byte array is written as the value of one variable.
				mibValuesToSave.put("rpcSensorAlarm[" + idx + "]", baAlarmConfig);
			}
			try
			{
				// SET the new values to the MIB
				PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValuesToSave);
			}
			catch (Exception ex)
			{
				handleException(ex);
			}
		}
	}
	
	private ArrayList<String> parseContactStatus(Object oContactStatus)
	{
		// The fetched value is converted to bytes, one byte per contact.
		byte[] baContactStatus = TypeConversion.asByteArray(oContactStatus);
		ArrayList<String> lContactStatus = new ArrayList<String>();
		
		for (int i=0; i < baContactStatus.length; i++)
		{
			switch (baContactStatus[i]) 
			{
				// Code 1 means closed and 2 means open; any other byte is reported as "invalid",
				// and each string is later used as a resource key suffix.
				case 1:
					lContactStatus.add("closed");
					break;
				case 2: 
					lContactStatus.add("open");
					break;
				default:
					lContactStatus.add("invalid");
					break;
			}
		}
		return lContactStatus;
	}
  
	private ArrayList<String> parseAlarmConfig(Object oAlarmConfig)
	{
		// Decodes the codes written by executeSave, e.g. {1,3,0} gives noneEnabled,
		// closeAlarmEnabled, notAvail.
		byte[] baAlarmConfig = TypeConversion.asByteArray(oAlarmConfig);
		ArrayList<String> lAlarmConfig = new ArrayList<String>();
		
		for (int i=0; i < baAlarmConfig.length; i++)
		{
			switch (baAlarmConfig[i]) 
			{
				case 1:
					lAlarmConfig.add("noneEnabled");
					break;
				case 2: 
					lAlarmConfig.add("openAlarmEnabled");
					break;
				case 3: 
					lAlarmConfig.add("closeAlarmEnabled");
					break;
				default:
					lAlarmConfig.add("notAvail");
					break;
			}
		}
		return lAlarmConfig;
	}
}
