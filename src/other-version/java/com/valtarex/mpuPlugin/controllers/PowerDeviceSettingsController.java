package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.MpuPlugAddOn;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PowerMgmtHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings card for one power device. Prompts are shown or hidden by status, vendor, input feeds,
 * and whether the power management plugin runs.
 */
public class PowerDeviceSettingsController extends BaseController {

	private final String TRACE_CONTEXT = getShortClassName(this);

	public static final String FORMID = "powerDeviceSettings";
	/**
	 * Prefix for connection ids. Example: index "5" gives "3.5".
	 */
	public static final String SZ_SPC_PORT = "3.";

	/**
	 * Kept per controller instance. executeSave reads the vendor set by populateCard of the same
	 * card.
	 */
	private String m_szVendor = "Valtarex";
	private String m_szIndex = "0";

	static {
		PanelDefinition.loadXmlPanel(FORMID);
	}

	@Override
	public void populateCard() {
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getDeckId());

		// Get the ID of the device
		List indices = cd.getTargetResourceList();
		String idx = (String) indices.get(indices.size() - 1);
		idx = (idx == null) ? "" : idx;

		// Get and populate the MIB data
		try {
			Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");
			Map mibValues = PluginAsmpHelper.getMibData(cd
					.getTargetEntityMap(), panel, idx);
			if (mibValues != null)
				mibDataToForm(mibValues, fd);
		} catch (Exception ex) {
			this.handleException(ex);
		}

		// If the Power Device is Offline, then display Offline card
		String szStatus = fd.getPropertyValue("status").toString();
		// An offline device skips all vendor and feed handling, but the power management block
		// below still runs.
		if (szStatus.equals(rh
				.getResource("data.symbols.spcStatus.offline")) == true) {
			cd.setCardId("powerDeviceOffline");
		} else {

			// Grab the Name of the PDU from Appliance
			m_szIndex = fd.getPropertyValue("nameInDatabase").toString();
			String szConnId = SZ_SPC_PORT + m_szIndex;
			try {

				Unit unit = new Unit(cd.getControllerEntityMap());

				Map nameMap = PushPullHelper.getTargetInfo(this
						.getDsViewInstance(), unit, szConnId);
				fd.setPropertyValue("nameInDatabase", (String) nameMap
						.get("AvctName"));
			} catch (Exception ex) {
				Trace.logInfo(TRACE_CONTEXT,
						"populateCard(): Unable to get PDU name from appliance");
				fd.setPropertyValue("nameInDatabase", "");
			}

			ResourceHandler rh = ResourceHandler.getInstance();
			String szParamNotAvailable = rh
					.getResource("unit.amp.ports.powerdevices.settings.label.param.unavailable");

			// Handle the case where 'current' is not present
			// and/or just hide it
			displayOrHidePowerDeviceCurrentProperty(fd, "current");
			displayOrHidePowerDeviceCurrentProperty(fd, "currentMin");
			displayOrHidePowerDeviceCurrentProperty(fd, "currentMax");
			displayOrHidePowerDeviceCurrentProperty(fd, "currentAvg");

			// Change the temperature value to have the correct symbol/character
			String szTemperature = fd.getPropertyValue("temperature")
					.toString();
			// Every 'ø' and every letter 'o' in the value becomes a degree sign.
			szTemperature = szTemperature.replace('ø', '°');
			szTemperature = szTemperature.replace('o', '°');
			fd.setPropertyValue("temperature", szTemperature);
			// If blank, use the 'Not Available' message
			if (szTemperature != null && szTemperature.length() == 0)
				fd.setPropertyValue("temperature", szParamNotAvailable);
			// If there is no label, hide it since it is not available
			else
				hidePromptIfParameterUnavailable(fd, "temperature");

			hidePromptIfParameterUnavailable(fd, "status");
			hidePromptIfParameterUnavailable(fd, "version");
			hidePromptIfParameterUnavailable(fd, "portsInstalled");
			hidePromptIfParameterUnavailable(fd, "model");
			hidePromptIfParameterUnavailable(fd, "buzzer");
			hidePromptIfParameterUnavailable(fd, "overCurrentProtection");
			hidePromptIfParameterUnavailable(fd, "rebootDelay");
			hidePromptIfParameterUnavailable(fd, "seqInterval");
			hidePromptIfParameterUnavailable(fd, "segments");
			hidePromptIfParameterUnavailable(fd, "portsPerSegment");
			hidePromptIfParameterUnavailable(fd, "voltageMax");
			hidePromptIfParameterUnavailable(fd, "voltageMin");
			hidePromptIfParameterUnavailable(fd, "voltageAvg");
			hidePromptIfParameterUnavailable(fd, "power");
			hidePromptIfParameterUnavailable(fd, "powerMax");
			hidePromptIfParameterUnavailable(fd, "powerMin");
			hidePromptIfParameterUnavailable(fd, "powerAvg");

			if (hidePromptIfParameterUnavailable(fd, "vendor") == true)
				m_szVendor = "";
			else
				m_szVendor = fd.getPropertyValue("vendor").toString();

			// Hide the parameters that are not valid for each PDU type
			boolean isCycladesPdu = "Cyclades".equalsIgnoreCase(m_szVendor);
			boolean isValtarexPmPdu = "Valtarex PM".equalsIgnoreCase(m_szVendor);
			boolean isServerTechPdu = "ServerTech".equalsIgnoreCase(m_szVendor);

			// Buzzer, over-current protection and temperature are kept only for Cyclades or
			// Valtarex PM. Vendor names are compared ignoring case, so an empty vendor hides every
			// vendor-specific prompt.
			if (isCycladesPdu != true && isValtarexPmPdu != true) {
				hidePrompt(fd, "buzzer");
				hidePrompt(fd, "overCurrentProtection");
				hidePrompt(fd, "temperature");
			}

			// Sequence interval applies only to ServerTech.
			if (isServerTechPdu != true) {
				hidePrompt(fd, "seqInterval");
			}

			// Reboot delay applies to Cyclades and ServerTech.
			if (isCycladesPdu != true && isServerTechPdu != true) {
				hidePrompt(fd, "rebootDelay");
			}

			// Segment and meter values apply only to Valtarex PM.
			if (isValtarexPmPdu != true) {
				hidePrompt(fd, "segments");
				hidePrompt(fd, "portsPerSegment");
				hidePrompt(fd, "voltageMax");
				hidePrompt(fd, "voltageMin");
				hidePrompt(fd, "voltageAvg");
				hidePrompt(fd, "current");
				hidePrompt(fd, "currentMax");
				hidePrompt(fd, "currentMin");
				hidePrompt(fd, "currentAvg");
				hidePrompt(fd, "power");
				hidePrompt(fd, "powerMax");
				hidePrompt(fd, "powerMin");
				hidePrompt(fd, "powerAvg");
			}

			// Sanity checks. Make sure the property is available
			if (hidePromptIfParameterUnavailable(fd, "inputFeeds") != true) {
				String szInputFeeds = fd.getPropertyValue("inputFeeds")
						.toString();

				// With three input feeds, voltage and current are hidden but power stays visible.
				if ("3".equalsIgnoreCase(szInputFeeds)) {
					hidePrompt(fd, "voltageMax");
					hidePrompt(fd, "voltageMin");
					hidePrompt(fd, "voltageAvg");
					hidePrompt(fd, "current");
					hidePrompt(fd, "currentMax");
					hidePrompt(fd, "currentMin");
					hidePrompt(fd, "currentAvg");
				}
			}
		}

		//Only display the voltage and power factor if the PowerManagement plugin is running
		boolean hidePowerMgmt = false;
		try{
			// Options are loaded and "0" is selected first, so a stored voltage from the cascade
			// unit overrides the default.
			if (MpuPlugAddOn.getDSViewInterface().getSystemInfo().isPluginRunning("avctPluginIdPower")){
		
				//Add the voltage options to the voltage dropdown
				fd.getPropertyOptionsMap("voltage").putAll(PowerMgmtHelper.getVoltageOptions());
				
				//This selects the first item by default
				fd.setPropertyValue("voltage", "0");
				
				//Try to retrieve the voltage and power factor values from DsView
				Unit cu = new Unit(cd.getControllerEntityMap());
	        	// The lookup uses the target index, not the name index read above. No matching
	        	// unit hides both prompts.
	        	Unit cascadeUnit = PowerMgmtHelper.getPowerCascadeUnit(cu, SZ_SPC_PORT + idx);
	        	if (cascadeUnit != null){
	        		//Found a managed cascade unit for this power device
	        		if (cascadeUnit.getEntityMap().get("AvctExtendedProperties") != null){
	        			@SuppressWarnings("unchecked")
						HashMap extProps = (HashMap) cascadeUnit.getEntityMap().get("AvctExtendedProperties");
	        			if (extProps.get("PropKeyVoltage") != null){
	        				fd.setPropertyValue("voltage", (String) extProps.get("PropKeyVoltage"));
	        			}
	        			if (extProps.get("PropKeyPowerFactor") != null){
	        				fd.setPropertyValue("powerFactor", (String) extProps.get("PropKeyPowerFactor"));
	        			}
	        		}
	        	}else{
	        		hidePowerMgmt = true;
	        	}
			}else{
				hidePowerMgmt = true;
			}
			if (hidePowerMgmt){
				hidePrompt(fd, "voltage");
				hidePrompt(fd, "powerFactor");
			}
		}catch (Exception ex){
			//PowerMgmtPlugin not running or voltage/power factor values not set, hide the prompt
			hidePrompt(fd, "voltage");
   			hidePrompt(fd, "powerFactor");
		}
	}

	@Override
	public void executeSave() {
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getDeckId());
		NmmAsmpConnection conn = new NmmAsmpConnection();

		// Get the device index from the target resource list
		List indices = cd.getTargetResourceList();
		String idx = (String) indices.get(indices.size() - 1);
		idx = (idx == null) ? "" : idx;

		// Perform default form validation
		cd.performDefaultCardValidation();

		if (cd.getErrorCount() == 0) {
			try {
				// Get the mib variables from the form data
				Map mibValueMap = formDataToMibValues(cd
						.getTargetEntityMap(), panel, fd, idx);

				// Open the connection
				Unit unit = new Unit(cd.getControllerEntityMap());
				conn.openConnection(unit);

				// Check the mib version
				String szMibVersion = getMibVersion(conn);

				// Remove the properties unsupported by mib versions under 4.2
				// Example: version "4.1" drops all eleven meter keys, while "4.2" keeps them. A
				// non-numeric version throws, so nothing is saved.
				if (isMibVersionBelow(szMibVersion, 4, 2)) {
					mibValueMap.remove("spcCurrent[" + idx + "]");
					mibValueMap.remove("spcCurrentMax[" + idx + "]");
					mibValueMap.remove("spcCurrentMin[" + idx + "]");
					mibValueMap.remove("spcCurrentAvg[" + idx + "]");
					mibValueMap.remove("spcVoltageMax[" + idx + "]");
					mibValueMap.remove("spcVoltageMin[" + idx + "]");
					mibValueMap.remove("spcVoltageAvg[" + idx + "]");
					mibValueMap.remove("spcPower[" + idx + "]");
					mibValueMap.remove("spcPowerMax[" + idx + "]");
					mibValueMap.remove("spcPowerMin[" + idx + "]");
					mibValueMap.remove("spcPowerAvg[" + idx + "]");
				}

				// Remove the parameters that are not valid for each PDU type
				boolean isCycladesPdu = "Cyclades".equalsIgnoreCase(m_szVendor);
				boolean isValtarexPmPdu = "Valtarex PM"
						.equalsIgnoreCase(m_szVendor);
				boolean isServerTechPdu = "ServerTech"
						.equalsIgnoreCase(m_szVendor);

				if (isCycladesPdu != true && isValtarexPmPdu != true) {
					mibValueMap.remove("buzzer[" + idx + "]");
					mibValueMap.remove("overCurrentProtection[" + idx + "]");
					mibValueMap.remove("temperature[" + idx + "]");
				}

				if (isServerTechPdu != true) {
					mibValueMap.remove("seqInterval[" + idx + "]");
				}

				if (isCycladesPdu != true && isServerTechPdu != true) {
					mibValueMap.remove("rebootDelay[" + idx + "]");
				}

				// Save the data
				PluginAsmpHelper.setMibData(cd
						.getTargetEntityMap(), mibValueMap);

			} catch (Exception ex) {
				this.handleException(ex);
			} finally {
				try {
					conn.closeConnection();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// Runs whenever validation passed, even if the MIB save above failed.
			try{
				//If the PowerManagement plugin is running save the new extended properties that the user entered
				if (MpuPlugAddOn.getDSViewInterface().getSystemInfo().isPluginRunning("avctPluginIdPower")){
	    			//Get the DsView unit for this PDU
	        		Unit cu = new Unit(cd.getControllerEntityMap());
	        		Unit cascadeUnit = PowerMgmtHelper.getPowerCascadeUnit(cu, SZ_SPC_PORT + idx);
	        		if (cascadeUnit != null){
	        			// A missing extended property map is created first so both puts succeed.
	        			// updateExtendedProperties writes them back.
	        			if (cascadeUnit.getEntityMap().get("AvctExtendedProperties") == null)
	        				cascadeUnit.getEntityMap().put("AvctExtendedProperties", new HashMap());
	        			HashMap extProps = (HashMap)cascadeUnit.getEntityMap().get("AvctExtendedProperties");
	        			extProps.put("PropKeyVoltage", fd.getPropertyValue("voltage"));
	        			extProps.put("PropKeyPowerFactor", fd.getPropertyValue("powerFactor"));
	        			cascadeUnit.updateExtendedProperties();
	        		}
				}
			}catch (Exception ex){
				// Failures are logged and shown on the error card.
				Trace.logInfo(TRACE_CONTEXT, "Unable to save Extended props in executeSave");
				this.handleException(ex);
			}
		}
	}
}
