/*
 * Manages a device's stateful IPv6 addressing on a network settings card, in the same pattern as
 * the IPv4 card. initialize chooses the card from the controller entity's MIB version.
 * populateCard loads the DHCPv6 choices, copies the scalar IPv6 values into the form, puts the
 * device's stateless address table into the ipv6StatelessConfig option map and derives
 * enableIPv6Stateful from ipStatus. executeSave validates address and gateway only when DHCPv6 is
 * disabled, rebuilds ipStatus while keeping its IPv4 half, and writes the scalar values. The
 * stateless table is only read and is never written back.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * <code>NetworkIPv6SettingsController</code> handles the IPv6 version of the
 * network settings form in MPU Manager.
 *
 */
public class NetworkIPv6SettingsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);
    
    /**
     * Shown in place of a device prefix length of 0 when the form is populated.
     */
    private static final String SZ_DEFAULT_VALUE_PREFIX_LENGTH = "64";

    private static ResourceHandler rh = ResourceHandler.getInstance();

    /**
     * Each name doubles as a form field name, because populateCard copies the values field by
     * field under these keys.
     */
    private static ArrayList<String>   mibVars = new ArrayList<String>();
    /**
     * Three columns of the stateless address table: address, scope and prefix length for each row.
     */
    private static ArrayList<String>   statelessTableVars;    
	
	static
	{
	    mibVars.add("ipStatus");
	    mibVars.add("ipv6Address");
	    mibVars.add("networkPrefixLength");
	    mibVars.add("ipv6Gateway");
	    mibVars.add("ipv6DhcpControl");
	    
	    statelessTableVars = new ArrayList<String>();
	    statelessTableVars.add("ipv6StatelessAddress[]");
	    statelessTableVars.add("ipv6StatelessScope[]");
	    statelessTableVars.add("ipv6StatelessPrefixLength[]");
	}
	
	/* (non-Javadoc)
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

                // Same 1.1-or-later version test: 1.0 gives the unsupported card.
                if (((mibVersionMajor.intValue() == 1) && 
                     (mibVersionMinor.intValue() >= 1))
                     || 
                     (mibVersionMajor.intValue() > 1))
                {
                    Trace.logInfo(TRACE_CONTEXT, "Found MIB version >= 1.1, using networkIPv6");
                    cd.setCardId("networkIPv6");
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
	
	/* (non-Javadoc)
	 * @see com.valtarex.mpuPlugin.controllers.BaseController#populateCard()
	 */
	public void populateCard()
	{
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		
		if (cd.getCardId().equalsIgnoreCase("networkIPv6"))
	    {
			try
		    {
		    	// Loaded first; a failure here returns before the device is read.
		    	fd.getPropertyOptionsMap("ipv6DhcpControl").putAll(getPropertyEnumValues("ipv6DhcpControl"));
		    }
		    catch (Exception e)
		    {
				Trace.logError(TRACE_CONTEXT, "Error in populateCard", e);
		    	handleException(e);
				return;
		    }
			
		    if (cd.getErrorCount() == 0)
			{
                try
                {
                	Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");
                	
                	Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                	// Both reads finish before either map is used, so a failure in the table read
                	// also keeps the scalar values off the form.
                	Map statelessTableValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(), statelessTableVars);
                    
                    if (mibValues != null) 
                    {
                    	// Populate the form with the MIB data
                        for (String dataItem : mibVars)
                        {
                            // Each value is written as text; a missing entry makes toString throw,
                            // and the catch below then ends the method.
                            fd.setPropertyValue(dataItem, mibValues.get(dataItem).toString());
                        }
                        
                        // Handle cases where the Prefix Length is 0 by replacing with a common value
                        Integer prefixLength = (Integer)mibValues.get("networkPrefixLength");
            			// A prefix length of 0 becomes "64" in the field; any other value stays as
            			// copied.
            			if (prefixLength == 0)
            			{
            				fd.setPropertyValue("networkPrefixLength", SZ_DEFAULT_VALUE_PREFIX_LENGTH);
            			}
                    }
                    
                    if (statelessTableValues != null)
                    {
                    	// The table values go into an option map rather than into form values; a
                    	// null result leaves that map unchanged.
                    	fd.getPropertyOptionsMap("ipv6StatelessConfig").putAll(statelessTableValues);
                    }
                }
                catch (Exception ex)
                {
                    Trace.logError(TRACE_CONTEXT, "Error in populateCard", ex);
                    handleException(ex);
                    return;
                }
                
                // If IPv6 Stateful or Dual Stack is enabled, check the IPv6 Stateful checkbox on the form to enable editing of the IPv6 Stateful fields
                if ((fd.getPropertyValue("ipStatus").equalsIgnoreCase("ipv6_only" ))
                    || (fd.getPropertyValue("ipStatus").equalsIgnoreCase("dual_stack" )))
                {
                    // ipv6_only and dual_stack tick the box; any other status clears it.
                    fd.setPropertyValue("enableIPv6Stateful", "true");
                }
                else
                {
                	fd.setPropertyValue("enableIPv6Stateful", "false");
                }
			}
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.valtarex.mpuPlugin.controllers.BaseController#executeSave()
	 */
	public void executeSave()
	{
    	ControllerData cd = getControllerData();
    	FormData fd = cd.getCardForm();
    	
    	Trace.logInfo(TRACE_CONTEXT, "Entering method: executeSave()");

    	// Verify if dhcpv6Mode is enabled
    	boolean dhcpv6IsDisabled;

    	// Only "disabled", in any case, means static IPv6 addressing; every other value means
    	// DHCPv6.
    	if (fd.getPropertyValue("ipv6DhcpControl").equalsIgnoreCase("disabled"))
    	{
    		dhcpv6IsDisabled = true;
    	}
    	else
    	{
    		dhcpv6IsDisabled = false;
    	}
        
        // Do basic form validation
        cd.performDefaultCardValidation();
        
        String szIpAddr = fd.getPropertyValue("ipv6Address");
        
        // Only perform validation on IPv6 network fields when dhcpv6 is disabled
        if (dhcpv6IsDisabled)
        {
            // Address and gateway are checked for IPv6 format only. The prefix length gets no
            // check beyond default validation, and there is no all-zero test like the one on the
            // IPv4 card.
            if (!Utils.isValidIPv6(szIpAddr))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.addressPrompt.label" ) + " " +
                        rh.getResource("errors.ipAddr");
                
                cd.addError("ipv6Address", szErrorMessage);
            }
       
            String szGateway = fd.getPropertyValue("ipv6Gateway");
            if (!Utils.isValidIPv6(szGateway))
            {
                String szErrorMessage = 
                    rh.getResource("form.networkInfo.gatewayPrompt.label" ) + " " +
                        rh.getResource("errors.ipAddr");
                cd.addError("ipv6Gateway", szErrorMessage);
            }
        }
        
        // If we've already found errors, that's it until they are resolved
        if (cd.getErrorCount() > 0)
        {
        	return;
        }
        
    	// If DHCPv6 is enabled, set the IPv6 address, prefix size and gateway address to null
        if (!dhcpv6IsDisabled)
        {
        	// Unlike on the IPv4 card, the prefix length is cleared too when DHCPv6 is on.
        	fd.setPropertyValue("ipv6Address", null);
        	fd.setPropertyValue("networkPrefixLength", null);
        	fd.setPropertyValue("ipv6Gateway", null);
        }
        
        // Set ipStatus based on enableIPv6Stateful and the current ipStatus
        String enableIPv6Value = fd.getPropertyValue("enableIPv6Stateful");
        String ipStatusValue = fd.getPropertyValue("ipStatus");
        
        // Mirror of the IPv4 rule: ticked turns unknown or ipv6_only into ipv6_only and anything
        // else into dual_stack; cleared turns unknown or ipv6_only into unknown and anything else
        // into ipv4_only. For example, dual_stack with the box cleared becomes ipv4_only.
        if (enableIPv6Value.equalsIgnoreCase("true"))
        {
        	if (ipStatusValue.equalsIgnoreCase("unknown")
        		|| ipStatusValue.equalsIgnoreCase("ipv6_only"))
        	{
            	fd.setPropertyValue("ipStatus", "ipv6_only");
        	}
        	else
        	{
        		fd.setPropertyValue("ipStatus", "dual_stack");
        	}
        }
        else
        {
        	if (ipStatusValue.equalsIgnoreCase("unknown")
        		|| ipStatusValue.equalsIgnoreCase("ipv6_only"))
        	{
            	fd.setPropertyValue("ipStatus", "unknown");
        	}
        	else
        	{
        		fd.setPropertyValue("ipStatus", "ipv4_only");
        	}
        }

    	// If we make it this far, set the values...
    	try
		{
            // ipStatus is set before this mapping, so the rebuilt status is written along with the
            // address fields. No repository column is updated afterwards.
            Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), mibVars, fd, "");
			PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
		}
		catch (Exception e)
		{
			// A failed write goes to the base handler and ends the save.
			handleException(e);
		}
	}
}
