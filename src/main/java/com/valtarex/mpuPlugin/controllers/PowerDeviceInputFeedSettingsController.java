package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.List;
import java.util.Map;

/**
 * Controller for the input feed settings card. It picks the standard or the RPC panel from the
 * device index in the selected resource.
 */
public class PowerDeviceInputFeedSettingsController extends
		BaseController {
	
        private String m_szVendor = "Valtarex";
	
	private final String TRACE_CONTEXT = getShortClassName(this);
	
	public static final String FORMID = "powerDeviceInputFeedSettings";
	
	static {
		// Both panels are loaded once, when the class loads, so populateCard can switch to either
		// card ID.
		PanelDefinition.loadXmlPanel(FORMID);
                PanelDefinition.loadXmlPanel("rpcPowerDeviceInputFeedSettings");
	}
	

	public void populateCard() {
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");

		ControllerData cd = getControllerData();
		List indices = cd.getTargetResourceList();
		// The last target resource is the one shown. The list must not be empty.
		String idx = (String) indices.get(indices.size() - 1);
		String[] index = idx.split("\\.");
                // The first dot-separated part is the device index. For example, "12.3" gives
                // device 12, and a non-numeric part throws NumberFormatException.
                Integer deviceIndex = new Integer(index[0]);
                
                // Devices 11 through 29 inclusive use the RPC panel. All other devices use the
                // standard panel.
                if(deviceIndex >= 11 && deviceIndex <= 29)
                {
                    cd.setCardId("rpcPowerDeviceInputFeedSettings");
                } else
                {
                    cd.setCardId("powerDeviceInputFeedSettings");
                }
		Trace.logInfo(TRACE_CONTEXT, "IDX="+idx+", using " + cd.getCardId());
		/* since the card is already set by now... */		
		FormData fd = cd.getCardForm();
		// The panel is looked up after setCardId, so the MIB read uses the panel of the chosen
		// card.
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getCardId());
		try {
			Map mibValues = PluginAsmpHelper.getMibData(cd
					.getControllerEntityMap(), panel, idx);
			Trace.logInfo(TRACE_CONTEXT, mibValues.toString());
			mibDataToForm(mibValues, fd);

		} catch (Exception ex) {
			// The visibility rules below still run after a failed read.
			handleException(ex);
		}
                if (cd.getCardId().equals("powerDeviceInputFeedSettings")) {

                // Check vendor string.
                if (hidePromptIfParameterUnavailable(fd, "vendor") == true) {
                        m_szVendor = "";
                }
                else {
                        m_szVendor = fd.getPropertyValue("vendor").toString();
                }

                // Hide 'load' and 'current' controls if not applicable.
                displayOrHidePowerDeviceCurrentProperty(fd, "load");
                displayOrHidePowerDeviceCurrentProperty(fd, "current");
                displayOrHidePowerDeviceCurrentProperty(fd, "currentMin");
                displayOrHidePowerDeviceCurrentProperty(fd, "currentMax");
                displayOrHidePowerDeviceCurrentProperty(fd, "currentAvg");
                hidePromptIfParameterUnavailable(fd, "loadMin");
                hidePromptIfParameterUnavailable(fd, "loadMax");

				// Handle generic appliances (case where MPU value unknown) as unknown appliance (not PM).
				if (m_szVendor == null) { m_szVendor = ""; }

                // Handle generic appliances (case where MPU value unknown) as unknown appliance (not PM).
                if ("Valtarex PM".equalsIgnoreCase(m_szVendor) == false) {
                        // Only a vendor equal to "Valtarex PM", ignoring case, keeps the current
                        // fields. Any other vendor, including an empty one, sees load fields
                        // instead.
                        hidePrompt(fd, "current");
                        hidePrompt(fd, "currentMax");
                        hidePrompt(fd, "currentMin");
                        hidePrompt(fd, "currentAvg");
                }
                else {
                        hidePrompt(fd, "load");
                        hidePrompt(fd, "loadMin");
                        hidePrompt(fd, "loadMax");
                }
        }
            else if (cd.getCardId().equals("rpcPowerDeviceInputFeedSettings"))
            {
                
            }
	}

	/**
	 * Default validation errors stop the save before the load range check runs.
	 */
	public void executeSave() {
		ControllerData cd = getControllerData();
		
		// get form object from dsview.
		FormData fd = cd.getCardForm();
		// validate fields using default rules..
			
			cd.performDefaultCardValidation();
		
		// parse errors?
		if (cd.getErrorCount() > 0)
			return;		

                // The range is checked only when the device reports both thresholds; hidden ones
                // are posted without a value.
                if (cd.getCardId().equals("powerDeviceInputFeedSettings")
                                && parameterIsAvailable(fd, "loadMin") && parameterIsAvailable(fd, "loadMax")) {
                        // Both values must be integer text. A parse failure is thrown out of
                        // executeSave and does not go to handleException.
                        Integer loadMin = Integer.parseInt(fd.getPropertyValue("loadMin"));
                        Integer loadMax = Integer.parseInt(fd.getPropertyValue("loadMax"));

                        // Ensure that 'Load Min' < 'Load Max'
                        if (loadMin >= loadMax) {
                                // Equal values are rejected too; for example, min 10 and max 10 is
                                // an error. The error is attached to loadMin and nothing is
                                // written.
                                ResourceHandler rh = ResourceHandler.getInstance();
                                String szErrorMessage = rh.getResource("spcports.inputfeedsettings.info.error.loadMinExceedsLoadMax");
                                cd.addError("loadMin", szErrorMessage);
                                return;
                        }
                }

		try {
			List indices = cd.getTargetResourceList();
			String idx = (String) indices.get(indices.size() - 1);
			// A null last index is mapped as an empty index.
			if(idx == null)
				idx = "";
			
			PanelDefinition panel = PanelDefinition
					.getPanelDefinition(cd.getCardId());
			
			Map mibValueMap = formDataToMibValues(cd
					.getTargetEntityMap(), panel, fd, idx);

			// send to DSView
			PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);

		} catch (Exception ex) {
			handleException(ex);
		}		
	}

}
