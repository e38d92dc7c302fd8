/*
 * Manages a device's IPv4 addressing on a network settings card. initialize picks the card from
 * the MIB version on the controller entity, and populateCard loads the DHCP choices and scalar
 * network values into the form and sets the enableIPv4 checkbox from ipStatus. executeSave
 * validates static addresses only when DHCP is disabled, clears them when DHCP is on, and rebuilds
 * ipStatus so the IPv6 half of the status is kept. It then writes the mapped values and finally
 * records the DHCP mode in a repository column of the unit. ipStatus is also rewritten by the IPv6
 * card, and each card changes only its own half of it.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.PluginUtils;
import com.valtarex.mpuPlugin.utils.RepositoryHandler;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * <code>NetworkIPv4SettingsController</code> handles the IPv4 version of the
 * network settings form in MPU Manager.
 *
 */
public class NetworkIPv4SettingsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);

    private static ResourceHandler rh = ResourceHandler.getInstance();

    /**
     * Variables read in populateCard and written in executeSave. ipStatus is among them, so the
     * status computed during a save is written together with the addresses.
     */
    private static ArrayList   mibVars = new ArrayList();

    static
    {
        mibVars.add("ipStatus");
        mibVars.add("networkIpAddress");
        mibVars.add("networkSubnet");
        mibVars.add("networkGateway");
        mibVars.add("networkDhcpControl");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.mpuPlugin.controllers.BaseController#initialize()
     */
    public void initialize()
    {
        ControllerData cd = getControllerData();

        ArrayList mibVersionVars = new ArrayList();
        mibVersionVars.add("MibMajorVersion");
        mibVersionVars.add("MibMinorVersion");

        try
        {
            Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(),
                                                               mibVersionVars);

            if (mibVersionValues != null)
            {
                Integer mibVersionMajor = (Integer) mibVersionValues.get("MibMajorVersion");
                Integer mibVersionMinor = (Integer) mibVersionValues.get("MibMinorVersion");

                // Same 1.1-or-later test: 1.0 is refused, while 1.1 and 2.0 are accepted.
                if (((mibVersionMajor.intValue() == 1) && 
                     (mibVersionMinor.intValue() >= 1))
                     || 
                     (mibVersionMajor.intValue() > 1))
                {
                    Trace.logInfo(TRACE_CONTEXT, "Found MIB version >= 1.1, using networkIPv4");
                    cd.setCardId("networkIPv4");
                }
                else
                {
                    Trace.logInfo(TRACE_CONTEXT, "Found MIB version 1.0, feature not supported");
                    cd.setCardId("unsupportedFeature");
                }
            }
        }
        catch (Exception e)
        {
            // If the version read fails or returns null, no card id is set here.
            handleException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.mpuPlugin.controllers.BaseController#populateCard()
     */
    public void populateCard()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Runs only for the IPv4 card; after the unsupported card is chosen, the form is left
        // untouched.
        if (cd.getCardId().equalsIgnoreCase("networkIPv4"))
        {
            try
            {
                // The DHCP choice list is loaded before any error check, and a failure here stops
                // the method before the device is read.
                fd.getPropertyOptionsMap("networkDhcpControl").putAll(getPropertyEnumValues("networkDhcpControl"));
            }
            catch (Exception e)
            {
                Trace.logError(TRACE_CONTEXT, "Error in populateCard", e);
                handleException(e);
                return;
            }

            // Skips reading the device when errors are already recorded.
            if (cd.getErrorCount() == 0)
            {
                try
                {
                    Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");

                    Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                    
                    if (mibValues != null) 
                    {
                    	// A null map skips this step, so the ipStatus test below then sees
                    	// whatever the form already held.
                    	mibDataToForm(mibValues, fd);
                    }
                }
                catch (Exception ex)
                {
                    Trace.logError(TRACE_CONTEXT, "Error in populateCard", ex);
                    handleException(ex);
                    return;
                }
                
                // If IPv4 only or Dual Stack is enabled, check the IPv4 checkbox on the form to enable editing of the IPv4 fields
                if ((fd.getPropertyValue("ipStatus").equalsIgnoreCase("ipv4_only" ))
                    || (fd.getPropertyValue("ipStatus").equalsIgnoreCase("dual_stack" )))
                {
                    // Only the two states that include IPv4 tick the box; ipv6_only, unknown or
                    // any other value clears it.
                    fd.setPropertyValue("enableIPv4", "true");
                }
                else
                {
                	fd.setPropertyValue("enableIPv4", "false");
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valtarex.mpuPlugin.controllers.BaseController#executeSave()
     */
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        Trace.logInfo(TRACE_CONTEXT, "Entering method: executeSave()");

        // Verify if dhcpMode is enabled
        boolean dhcpIsDisabled;

        // Read before default validation. Only "disabled", in any case, counts as static
        // addressing, and every other value means DHCP.
        if (fd.getPropertyValue("networkDhcpControl").equalsIgnoreCase("disabled"))
        {
        	dhcpIsDisabled = true;
        }
        else
        {
        	dhcpIsDisabled = false;
        }

        // Do basic form validation
        cd.performDefaultCardValidation();

        // The network fields are only validated when DHCP is disabled
        String szIpAddr = fd.getPropertyValue("networkIpAddress");
        
        if (dhcpIsDisabled)
        {
            // The address must pass the IPv4 format check here and, separately, must not be all
            // zeros.
            if (!Utils.isValidIPv4(szIpAddr))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.addressPrompt.label" ) + " " +
                        rh.getResource("errors.ipAddr");
                
                cd.addError("networkIpAddress", szErrorMessage);
            }
            
            if (isNullIpAddress(szIpAddr))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.addressPrompt.label" ) + " " +
                        rh.getResource("errors.ipAddr.all.zeroes");
                
                cd.addError("networkIpAddress", szErrorMessage);
            }

            String szSubnetMask = fd.getPropertyValue("networkSubnet");
            
            if (!Utils.isValidIPv4(szSubnetMask))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.subnetPrompt.label" ) + " " +
                        rh.getResource("errors.ipAddr");
                
                cd.addError("networkSubnet", szErrorMessage);
            }
            
            // Validate the subnet in all cases, but only check for all-zeros if the address is valid
            if (Utils.isValidIPv4(szIpAddr) && isNullIpAddress(szSubnetMask))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.subnetPrompt.label" ) + " " +
                        rh.getResource("errors.ipAddr.all.zeroes");
                
                cd.addError("networkSubnet", szErrorMessage);
            }

            // The gateway is only checked for format, so an all-zero gateway is not rejected here.
            String szGateway = fd.getPropertyValue("networkGateway");
            
            if (!Utils.isValidIPv4(szGateway))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.gatewayPrompt.label" ) + " " + 
                        rh.getResource("errors.ipAddr");
                cd.addError("networkGateway", szErrorMessage);
            }

        }

        // If we've already found errors, that's it until they are resolved
        if (cd.getErrorCount() > 0)
        {
            // Any error, whether from default validation or the checks above, stops the save
            // before ipStatus, the device values or the repository are touched.
            return;
        }

        // If DHCP is enabled, set IP addresses to null
        if (!dhcpIsDisabled)
        {
            // With DHCP on, the three static fields are cleared so that whatever was typed in them
            // is not passed on as addresses.
            fd.setPropertyValue("networkIpAddress", null);
            fd.setPropertyValue("networkSubnet", null);
            fd.setPropertyValue("networkGateway", null);
        }
        
        // Set ipStatus based on enableIPv4 and the current ipStatus
        String enableIPv4Value = fd.getPropertyValue("enableIPv4");
        String ipStatusValue = fd.getPropertyValue("ipStatus");
        
        // ipStatus is rebuilt from the checkbox and the IPv6 part of the current status. Ticked
        // turns unknown or ipv4_only into ipv4_only and anything else into dual_stack; cleared
        // turns unknown or ipv4_only into unknown and anything else into ipv6_only. For example,
        // ipv6_only with the box ticked becomes dual_stack.
        if (enableIPv4Value.equalsIgnoreCase("true"))
        {
        	if (ipStatusValue.equalsIgnoreCase("unknown")
        		|| ipStatusValue.equalsIgnoreCase("ipv4_only"))
        	{
            	fd.setPropertyValue("ipStatus", "ipv4_only");
        	}
        	else
        	{
        		fd.setPropertyValue("ipStatus", "dual_stack");
        	}
        }
        else
        {
        	if (ipStatusValue.equalsIgnoreCase("unknown")
        		|| ipStatusValue.equalsIgnoreCase("ipv4_only"))
        	{
            	fd.setPropertyValue("ipStatus", "unknown");
        	}
        	else
        	{
        		fd.setPropertyValue("ipStatus", "ipv6_only");
        	}
        }

        // If we make it this far, set the values...
        try
        {
            // Runs after ipStatus is rebuilt, so the new status is already in fd when the form
            // values are mapped for the write.
            Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(),
                                                  mibVars,
                                                  fd,
                                                  "");
            
            PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
        }
        catch (Exception e)
        {
            handleException(e);
            // On a failed write the method returns here, so the repository DHCP column is not
            // updated either.
            return;
        }

        // Save the new column value for dhcp
        String szDhcp = fd.getPropertyValue("networkDhcpControl");

        Map targetMap = cd.getTargetEntityMap();
        // The unit's extended properties come from the target entity map; a new map is used when
        // there are none.
        Map unitExtendedMap = (Map)targetMap.get("AvctExtendedProperties");
        
        if (unitExtendedMap == null)
        {
            unitExtendedMap = new HashMap();
        }
        
        // The DHCP mode is also kept in a customized repository column, separate from the device
        // value written above.
        PluginUtils.setDSRDefinedColumnValue(unitExtendedMap, "column.customized.mpuDhcp", szDhcp);
        
        Trace.logInfo(TRACE_CONTEXT, "executeSave DHCP = " + szDhcp);
        
        // The repository update is skipped if the map is still empty after the column is set.
        if (!unitExtendedMap.isEmpty())
        {
            try
            {
                HashMap updateMap = new HashMap();
                
                // The update carries only the classification, the unit's object id and the
                // extended properties.
                updateMap.put("AvctClassification", "avctUnit");
                updateMap.put("AvctOid", targetMap.get("AvctOid"));
                updateMap.put("AvctExtendedProperties", unitExtendedMap);
                
                RepositoryHandler.getInstance().updateElement(updateMap);
            }
            catch (DSViewException e)
            {
                // A repository failure is only logged. No form error is added, and the device
                // values already written stay in place.
                Trace.logError(TRACE_CONTEXT, "executeSave failed to save dhcp value to the database.");
            }
        }
    }

    private boolean isNullIpAddress(String szIpAddress)
    {
        return Pattern.matches("0+\\.0+\\.0+\\.0+", szIpAddress);
    }
}
