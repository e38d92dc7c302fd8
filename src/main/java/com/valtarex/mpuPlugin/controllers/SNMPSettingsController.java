/*
 * Validates and saves the SNMP manager address form, and prepares its addresses for display. A
 * save runs in stages, and each stage returns early once errors exist: default card validation, an
 * IP address format check on each of the four manager fields, a loopback check, and then a
 * duplicate check. Only when all of them pass are the form values mapped to MIB values and written
 * to the target device. Populating the card runs the base population, then passes each manager
 * field through reverseIpAddress and turns an IllegalArgumentException into a general
 * communications error message on the form.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.Map;

public class SNMPSettingsController extends BaseController
{
    public static final String FORMID = "snmpSettings";

    /**
     * The fields are named manager1 to manager4, so the loops below build field and label names
     * from this count.
     */
    private static final int NUMBER_OF_ALLOWABLE_MANAGERS = 4;

    static
    {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    @Override
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Later checks assume the fields passed default validation, so any error here stops the
        // save before the address checks run.
        cd.performDefaultCardValidation();

        if (cd.getErrorCount() > 0)
            return;

        ResourceHandler rh = ResourceHandler.getInstance();

        String szErrorMessage = " " + rh.getResource("errors.ipAddr");
        
        for (int i=1; i <= NUMBER_OF_ALLOWABLE_MANAGERS; i++)
        {
            // Each message is the field's localized label followed by the shared invalid-address
            // text, for example the manager2 label plus the errors.ipAddr text.
            checkIpAddress(cd, "manager" + i,  rh.getResource("form.snmpSettings.manager" + i + ".label") + szErrorMessage);
        }

        if (cd.getErrorCount() > 0)
            return;

        String [] szManagerIpAddress = new String [NUMBER_OF_ALLOWABLE_MANAGERS];
        boolean atLeastOneLoopbackAddressSpecified = false;
        
        // Verify that the user did not type in a loopback address:  
        for (int i=0; i < NUMBER_OF_ALLOWABLE_MANAGERS; i++)
        {
            // Values are kept for the duplicate check below; array index i holds field
            // manager(i+1).
            szManagerIpAddress[i] = fd.getPropertyValue("manager" + (i+1));
            if (isLoopbackAddress(szManagerIpAddress[i]))
            {
                szErrorMessage = rh.getResource("form.snmpSettings.manager" + (i+1) + ".label") + " " + rh.getResource("form.snmpSettings.loopback.message");
                cd.addError("manager" + (i+1), szErrorMessage);

                atLeastOneLoopbackAddressSpecified = true;
            }
        }

        // Every loopback field gets its own error before the method returns, so the user sees all
        // of them at once.
        if (atLeastOneLoopbackAddressSpecified)
            return;
        
        // If the user typed in 2 or more of the same non-zero IP address, set an error:
        for (int i=0; i < NUMBER_OF_ALLOWABLE_MANAGERS-1; i++)
        {
            if( ! szManagerIpAddress[i].equals("0.0.0.0"))
            {
                for (int j=i+1; j < NUMBER_OF_ALLOWABLE_MANAGERS; j++)
                {
                    if (szManagerIpAddress[i].equals(szManagerIpAddress[j]))
                    {
                        szErrorMessage = rh.getResource("form.snmpSettings.snmpmanager.duplicate.message");
                        // The duplicate error is attached to the manager4 field whichever pair
                        // matched.
                        cd.addError("manager4" , szErrorMessage);

                        // Bail out of the method after detecting the first 2 duplicate IP addresses that were specified: 
                        return;
                    }
                }
            }
        }
        
        // If we've reached this point, the user indicated an allowable set of IP addresses.
        // Proceed with trying to set the MIB values on the device.
        try
        {
            PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
            // Form values are converted to a MIB value map using the panel definition of the
            // current deck and then sent to the device; a failure in either step goes to
            // handleException.
            Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), panel, fd, "");

            PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }
    
    @Override
    public void populateCard()
    {
        super.populateCard();

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        try
        {
            // An IllegalArgumentException from any of these calls skips the remaining manager
            // fields.
            reverseIpAddress(fd, "manager1"); 
            reverseIpAddress(fd, "manager2"); 
            reverseIpAddress(fd, "manager3"); 
            reverseIpAddress(fd, "manager4"); 
        }	
        catch( IllegalArgumentException iae )
        {
        	try
        	{
        		// show a general communications error message
        		String errorMessage = getDsViewInstance().getUtilityService().getResource("form.errorGeneral.communications.label");
        		fd.setPropertyValue("errorMessage", errorMessage);
        	}
        	catch (Exception ex)
        	{
        		handleException(ex);
        	}
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
    }
    
    private boolean isLoopbackAddress(String ipAddress)
    {
        // This is an exact string comparison against the two loopback values supplied by Utils.
        return ipAddress.equals(Utils.getIPv4LoopBackAddress()) || ipAddress.equals(Utils.getIPv6LoopBackAddress());
    }
}
