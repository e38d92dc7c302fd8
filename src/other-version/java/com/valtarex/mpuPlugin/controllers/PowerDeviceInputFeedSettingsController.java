/*
 * Shows and saves the settings of one power device input feed, using the XML panel registered in
 * the static initializer. populateCard takes the feed index from the last entry of the target
 * resource list, reads the panel's MIB values and copies them to the form. It then hides either
 * the current prompts or the load prompts, depending on the reported vendor. executeSave validates
 * the form, checks that the minimum load is below the maximum, and writes the form back as MIB
 * values for the same index.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.List;
import java.util.Map;

public class PowerDeviceInputFeedSettingsController extends BaseController 
{
	//===================================================================
	//|   Constants                                                 
	//===================================================================		
	public static final String FORMID = "powerDeviceInputFeedSettings";
	
    static
    {
    	// Runs once when the class is initialized, so the panel is in the PanelDefinition registry
    	// before populateCard or executeSave looks it up by deck id.
    	PanelDefinition.loadXmlPanel(FORMID);
    }
    
	//===================================================================
	//|   Card Populate                                                 
	//===================================================================	    
    @Override
    public void populateCard()
    {
		 ControllerData cd = getControllerData();
		 FormData fd = cd.getCardForm();
		 
		 try 
		 {
			 //Get the Data For the Power Device Input
			 List indices = cd.getTargetResourceList();
			 String idx = (String)indices.get(indices.size()-1);
			 
			 if (idx == null)
				 idx  = "";
			 
			 PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
			 
			 // Values are read through the controller entity map, while executeSave writes through
			 // the target entity map.
			 Map mibValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), panel, idx);
			 
			 if (mibValues != null)
			 {  
				 mibDataToForm(mibValues, fd);	
			 }
		 }
		 catch (Exception exception)
		 {		
			 // A read failure is reported, but the method goes on, so the prompt hiding below
			 // still runs on whatever the form holds.
			 handleException(exception);
		 }
		 
		 // Remember the vendor name, or an empty one if the device does not return it.
		 if (hidePromptIfParameterUnavailable(fd, "vendor"))
		 {
			 // The vendor is cleared when the helper reports the parameter unavailable, which
			 // sends the card down the branch for vendors other than Valtarex PM.
			 m_szVendor = "";
		 }
		 else
		 {
			 m_szVendor = fd.getPropertyValue("vendor").toString();
		 }
			
		displayOrHidePowerDeviceCurrentProperty(fd, "load");
		displayOrHidePowerDeviceCurrentProperty(fd, "current");
		displayOrHidePowerDeviceCurrentProperty(fd, "currentMin");
		displayOrHidePowerDeviceCurrentProperty(fd, "currentMax");
		displayOrHidePowerDeviceCurrentProperty(fd, "currentAvg");
		
		hidePromptIfParameterUnavailable(fd, "loadMin");
		hidePromptIfParameterUnavailable(fd, "loadMax");
		
		if (m_szVendor == null)
			m_szVendor = "";
		
		// For an "Valtarex PM" vendor the current fields stay and the load fields are hidden. Any
		// other vendor, including blank, is the reverse.
		if (! "Valtarex PM".equalsIgnoreCase(m_szVendor))
		{
			// The match is case-insensitive, so a vendor of valtarex pm keeps the current prompts.
			// Valtarex or an empty vendor hides them.
			hidePrompt(fd, "current");
			hidePrompt(fd, "currentMax");
			hidePrompt(fd, "currentMin");
			hidePrompt(fd, "currentAvg");			
		}
		else
		{
			hidePrompt(fd, "load");
			hidePrompt(fd, "loadMin");
			hidePrompt(fd, "loadMax");
		}
    }

	//===================================================================
	//|   Card Save 
	//===================================================================		
    @Override
    public void executeSave()
    {
	    ControllerData cd = getControllerData();
	    FormData fd = cd.getCardForm();
	    cd.performDefaultCardValidation();
	    
	    if (cd.getErrorCount() > 0)
	    	return;
	    
	    //Verify that load-min is lower than load-max, when the device reports both
	    if (parameterIsAvailable(fd, "loadMin") && parameterIsAvailable(fd, "loadMax"))
	    {
		    // The bounds are compared only when both are available. Equal values also fail, so
		    // loadMin 10 and loadMax 10 raise the error and nothing is saved.
		    Integer loadMin = Integer.parseInt(fd.getPropertyValue("loadMin"));
		    Integer loadMax = Integer.parseInt(fd.getPropertyValue("loadMax"));
		    if(loadMin.intValue() >= loadMax.intValue())
		    {
		    	ResourceHandler rh = ResourceHandler.getInstance();
		    	String szErrorMessage = rh.getResource("spcports.inputfeedsettings.info.error.loadMinExceedsLoadMax");
		    	cd.addError("loadMin", szErrorMessage);
		    	return;
		    }
	    }

	    try
		{
			//Get the Data For the Input Feed Index
			List indices = cd.getTargetResourceList();
			// The same index rule as populateCard is used, so the values are written back to the
			// feed that was shown.
			String idx = (String)indices.get(indices.size()-1);	
	   	 
	   	 	if (idx == null)
	   	 		idx  = "";
			 
	   	 	PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());		
	   	 	
	   	 	Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), panel, fd, idx);
	   	 	PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
		}
		catch (Exception ex)
		{
			handleException(ex);
		}
    }
    
	//===================================================================
	//|   Private Variables 
	//===================================================================	        
    private String m_szVendor = "Valtarex";    

}
