/*
 * Loads and saves the settings card for one power device segment, picking the RPC or standard
 * panel from the device part of the dotted target index. For the standard card populateCard first
 * reads device-level values with just the device index to learn the vendor, then reads
 * segment-level values with the full index into the same form; the RPC card does only the second
 * read. The vendor kept in m_szVendor decides which measurement fields stay visible. executeSave
 * runs default validation plus a name rule, converts the form back to MIB values and writes them,
 * setting the RPC energy reset by hand.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;

import java.util.List;
import java.util.Map;

/**
 * Controller class for power device segment settings form.
 */
public class PowerDeviceSegmentSettingsController extends
		BaseController {
	
	public static final String FORMID = "powerDeviceSegmentSettings";
	
	private final String TRACE_CONTEXT = getShortClassName(this);
	/**
	 * Starts as "Valtarex" and is replaced only on the standard card; the RPC card never reads it.
	 */
	private String m_szVendor = "Valtarex";
        	        
	static {
		PanelDefinition.loadXmlPanel(FORMID);
                PanelDefinition.loadXmlPanel("rpcPowerDeviceSegmentSettings");
	}

	public void populateCard() {
		ControllerData cd = getControllerData();
		List indices = cd.getTargetResourceList();
		String idx = (String) indices.get(indices.size() - 1);
                
                // A target such as "12.3" splits into device "12" and segment "3"; only the device
                // part chooses the card.
                String[] index = idx.split("\\.");
                
                Integer deviceIndex = new Integer(index[0]);                
                
                // Devices 11 through 29 inclusive use the RPC card, e.g. "12.3" is RPC and "4.1"
                // is standard.
                if(deviceIndex >= 11 && deviceIndex <= 29)
                {
                    /* RPC device */
                    cd.setCardId("rpcPowerDeviceSegmentSettings");
                } else
                {
                    cd.setCardId("powerDeviceSegmentSettings");
                }
                
		Trace.logInfo(TRACE_CONTEXT, "IDX="+idx+", using " + cd.getCardId());                                
                
		/* since the card is already set by now... */		
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getCardId());
                Map mibValues = null;
		try {
                        // Only the standard card reads the device-level row, using index[0], so
                        // that the vendor field is filled before the segment read.
                        if (cd.getCardId().equals("powerDeviceSegmentSettings"))
                        {                            
                            /* request the device-level data first */
                            mibValues = PluginAsmpHelper.getMibData(cd
                                            .getControllerEntityMap(), panel, index[0]);
                            // A null result is skipped, so the form keeps whatever values it
                            // already had.
                            if(mibValues != null)
                            {
                                mibDataToForm(mibValues, fd);
                            }
                            // When the vendor value is unavailable its prompt is hidden and the
                            // vendor becomes empty, which later hides every measurement field.
                            if (hidePromptIfParameterUnavailable(fd, "vendor") == true) {
                                m_szVendor = "";
                            }
                            else {
                                    m_szVendor = fd.getPropertyValue("vendor").toString();
                            }
                        }
			// The second read uses the full index, e.g. "4.1", and fills the segment fields into
			// the same form as the device-level values.
			mibValues = PluginAsmpHelper.getMibData(cd
					.getControllerEntityMap(), panel, idx);
                        if(mibValues != null)
                        {
                            mibDataToForm(mibValues, fd);
                        }
		} catch (Exception ex) {
			handleException(ex);
		}

                if (cd.getCardId().equals("powerDeviceSegmentSettings"))
                {
                    // Each field is hidden first when its own value is unavailable; the vendor
                    // rule below can then hide more.
                    displayOrHidePowerDeviceCurrentProperty(fd, "current");
                    displayOrHidePowerDeviceCurrentProperty(fd, "currentMin");
                    displayOrHidePowerDeviceCurrentProperty(fd, "currentMax");
                    displayOrHidePowerDeviceCurrentProperty(fd, "currentAvg");
                    hidePromptIfParameterUnavailable(fd, "alarmThreshold");
                    hidePromptIfParameterUnavailable(fd, "voltageMax");
                    hidePromptIfParameterUnavailable(fd, "voltageMin");
                    hidePromptIfParameterUnavailable(fd, "voltageAvg");
                    hidePromptIfParameterUnavailable(fd, "power");
                    hidePromptIfParameterUnavailable(fd, "powerMax");
                    hidePromptIfParameterUnavailable(fd, "powerMin");
                    hidePromptIfParameterUnavailable(fd, "powerAvg");
                    
                    // Any vendor other than "Valtarex PM", including an empty one, hides all
                    // voltage, current and power fields.
                    if ("Valtarex PM".equalsIgnoreCase(m_szVendor) == false) {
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
                }
	}

	public void executeSave() {
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getCardId());
		List indices = cd.getTargetResourceList();
		// A null last index becomes an empty string before it is used to build MIB keys.
		String idx = (String) indices.get(indices.size() - 1);
                if(idx == null)
                        idx = "";

		// validate fields using default rules..
		cd.performDefaultCardValidation();
                // additional validation for name field
                if(fd.getPropertyValue("name").length() > 48 ||
					fd.getPropertyValue("name").isEmpty() ||
							fd.getPropertyValue("name").matches(" +"))
                    cd.addError("name", rh.getResource("rpcsegmentsettings.error.nameoutofrange"));
		
		// parse errors?
		if (cd.getErrorCount() == 0) {
			try {
				Map mibValueMap = formDataToMibValues(cd
						.getTargetEntityMap(), panel, fd, idx);
                                
                                // For the RPC card the generated reset entry is dropped, and a
                                // value of "2" is posted under rpcCircuitEnergyReset[idx] only
                                // when the checkbox reads "true"; otherwise no reset value is
                                // sent.
                                if (cd.getCardId().equals("rpcPowerDeviceSegmentSettings"))
                                {
                                    /* remove resetEnergy because we want to set it manually */
                                    mibValueMap.remove("rpcCircuitEnergyReset["+idx+"]");
                                    if(fd.getPropertyValue("resetEnergy").equals("true"))
                                        mibValueMap.put("rpcCircuitEnergyReset["+idx+"]", "2");
                                }
				// send to DSView
                                Trace.logInfo("executeSave: sending to MIB", mibValueMap.toString());
				// Writing happens only when validation left no errors; failures go to
				// handleException.
				PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
			} catch (Exception ex) {
				handleException(ex);
			}			
		}		

	}

}
