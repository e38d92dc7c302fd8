/*
 * Drives a multi-card wizard that finds unconfigured appliances on an entered subnet and assigns
 * an IP configuration to one of them, chosen by MAC address. populateCard dispatches on card id.
 * The IP address card gets a default prefix length, the found-units card runs discovery, and the
 * config card applies the settings. The Next handlers validate the current card and set the next
 * card id, or reset the same card id when there are errors. Values entered on earlier cards are
 * read later from the deck form. Both discovery and configuration find the Nmm from the
 * AvctUnitType aux data and do nothing unless it supports InitialIpConfig.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.mpuPlugin.nmms.interfaces.InitialIpConfigFeatureInterface;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.services.NmmService;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Add unit discovery extension. The user enters an unconfigured ip address/subnet mask, the extension
 * finds the appliances at that address and applies the entered IP configuration to the selected one.
 */
public class AvctAddUnitDiscExtController extends BaseController 
{
    /**
     * Log context taken from the class name and used for every trace line in this controller.
     */
    private final String TRACE_CONTEXT  = 
        getShortClassName(this);

    public static final String FORMID_IPADDR             = "addUnitIpAddress";
    public static final String CARDID_IPADDR             = "ipAddress";
    public static final String CARDID_FOUND_UNITS        = "addUnitFoundUnits";
    public static final String CARDID_CONFIG             = "addUnitConfigUnit";
    public static final String CARDID_UNSUCCESSFUL       = "addUnitUnsuccessful";
    public static final String DECKID                    = "avctAddUnitDiscoverExtension";
    /**
     * Form property names on the deck form; AvctAddress and AvctSubnetMask also match keys sent to
     * the feature.
     */
    private final String IP_ADDRESS                      = "AvctAddress";
    private final String SUBNET_MASK                     = "AvctSubnetMask";
    private final String GATEWAY                         = "AvctGateway";
    private final String PREFIX_LENGTH                   = "AvctPrefixLength";
    private final String FOUND_UNITS_LIST                = "foundUnitsList";

    /**
     * Constructor of the class
     *
     */
    public AvctAddUnitDiscExtController() 
    {  
        super();
    }  

    /**
     * Marks the controller as not stateless; later cards depend on values entered on earlier cards
     * of the same deck.
     */
    public boolean isStateless() 
    {
	return false;
    }

    /**
     * Handlers for DPS OnLoad events here
     */
    public void populateCard()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");

        // Get the data from the card 
	ControllerData cd = getControllerData();
	// Uses the deck form, not the card form, so values entered on the IP address card are still
	// readable on later cards.
	FormData fd = cd.getDeckForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        cd.getFormId();

        // Only these three cards of this deck are populated; the unsuccessful card and other decks
        // get nothing here.
        if (deckID.equals(DECKID) && cardID.equals(CARDID_IPADDR))
        {
            Trace.logInfo(TRACE_CONTEXT, "Populating the page: " + CARDID_IPADDR);
            // Sets the prefix length to 64 every time this card loads, replacing any value entered
            // earlier.
            fd.setPropertyValue(PREFIX_LENGTH, "64");
        }
        else if (deckID.equals(DECKID) && cardID.equals(CARDID_FOUND_UNITS))
        {
            Trace.logInfo(TRACE_CONTEXT, "Populating the page: " + CARDID_FOUND_UNITS);
            findAppliances();
        }
        else if (deckID.equals(DECKID) && cardID.equals(CARDID_CONFIG))
        {
            Trace.logInfo(TRACE_CONTEXT, "Populating the page: " + CARDID_CONFIG);
            setConfiguration();
        }
    }  

    private void findAppliances()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered findAppliances.");

        // Get the data from the card 
	ControllerData cd = getControllerData();
	FormData fd = cd.getDeckForm();

        // The unit type comes from aux data, not from the form, and selects which Nmm handles
        // discovery.
        String modelType = (String)cd.getAuxDataMap().get("AvctUnitType");
        Trace.logInfo(TRACE_CONTEXT, "findAppliances: modelType = " + modelType);
        String ipAddress = fd.getPropertyValue(IP_ADDRESS);
        String subnetMask = fd.getPropertyValue(SUBNET_MASK);
        Trace.logInfo(TRACE_CONTEXT, "findAppliances: ip = " + ipAddress + "  subnet mask = " + subnetMask);

        // Cleared before the lookup, so a repeated visit or any failure below leaves an empty list
        // rather than stale MAC addresses.
        fd.getPropertyOptionsMap(FOUND_UNITS_LIST).clear();

        Nmm nmm;
        try
        {
            nmm = NmmService.getInstance().findNmmByEntityType(modelType);
        
            // A null Nmm returns quietly: no error is recorded and the list stays empty.
            if(nmm == null)
            {
                Trace.logInfo(TRACE_CONTEXT, "findAppliances - findNmmByEntityType returned null nmm: modelType = " + modelType);
                return;
            }
        } 
        catch (NmmOperationException noe) 
        {
            Trace.logError(TRACE_CONTEXT, "findAppliances - Trying to get NMM by Entity Type = " + modelType + ":  " + noe);
            handleException(noe);
            return;
        }
        
        // Unsupported feature is only logged; the card still shows an empty list.
        if (!nmm.isFeatureSupported("InitialIpConfig"))
        {
            Trace.logInfo(TRACE_CONTEXT, "findAppliances: Feature InitialIpConfig is not supported by nmm.");
        }
        else
        {
            InitialIpConfigFeatureInterface feature =
                (InitialIpConfigFeatureInterface)nmm.getFeatureInterface("InitialIpConfig");
            
            Map map = new HashMap();
            // The entered address is sent as the subnet to scan, together with the entered mask.
            map.put("AvctSubnet", ipAddress);
            map.put("AvctSubnetMask", subnetMask);

            // Start the discovery on the feature
            Trace.logInfo(TRACE_CONTEXT, "findAppliances: Starting unconfigured ip address feature discovery.");

            List<DiscoveredUnit> duList = null;
            
            try
            {
                duList = feature.discover(map);

                // An empty result switches to the unsuccessful card instead of showing an empty
                // list.
                if(duList.size() <= 0)
                {
                    // There were no devices discovered, goto the Unsuccessful Discovery Page and return
                    cd.setCardId(CARDID_UNSUCCESSFUL);
                    return;
                }
            }
            catch (NmmOperationException noe) 
            {
                Trace.logError(TRACE_CONTEXT, "findAppliances - attempted to discover:  " + noe);
                handleException(noe);
                return;
            }

            // The MAC is both the option key and its display text, so a MAC reported twice appears
            // as one option.
            for (DiscoveredUnit du : duList)
            {
                String macAddress = du.getMacAddress();
                fd.getPropertyOptionsMap(FOUND_UNITS_LIST).put(macAddress, macAddress);
            }
        }
    }

    private void setConfiguration()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered setConfiguration.");

        // Get the data from the card 
	ControllerData cd = getControllerData();
	FormData fd = cd.getDeckForm();

        String modelType = (String)cd.getAuxDataMap().get("AvctUnitType");
        Trace.logInfo(TRACE_CONTEXT, "setConfiguration: modelType = " + modelType);
        String ipAddress = fd.getPropertyValue(IP_ADDRESS);
        String subnetMask = fd.getPropertyValue(SUBNET_MASK);
        String gateway = fd.getPropertyValue(GATEWAY);
        String prefixLength = fd.getPropertyValue(PREFIX_LENGTH);
        // The selected list value is a MAC address, because findAppliances used each MAC as its
        // option key.
        String macAddress = fd.getPropertyValue(FOUND_UNITS_LIST);
        Trace.logInfo(TRACE_CONTEXT, "setConfiguration: ip = " + ipAddress + "  subnet mask = " + subnetMask + 
                      " gateway = " + gateway + "  prefix length = " + prefixLength + " macAddress = " + macAddress);

        Nmm nmm;
        try
        {
            nmm = NmmService.getInstance().findNmmByEntityType(modelType);
        
            if(nmm == null)
            {
                Trace.logInfo(TRACE_CONTEXT, "setConfiguration - findNmmByEntityType returned null nmm: modelType = " + modelType);
                return;
            }
        } 
        catch (NmmOperationException noe) 
        {
            Trace.logError(TRACE_CONTEXT, "setConfiguration - Trying to get NMM by Entity Type = " + modelType + ":  " + noe);
            handleException(noe);
            return;
        }
        
        if (!nmm.isFeatureSupported("InitialIpConfig"))
        {
            Trace.logInfo(TRACE_CONTEXT, "setConfiguration: Feature InitialIpConfig is not supported by nmm.");
        }
        else
        {
            InitialIpConfigFeatureInterface feature =
                (InitialIpConfigFeatureInterface)nmm.getFeatureInterface("InitialIpConfig");
            
            // The same entered address serves both to locate the unit and as the address assigned
            // to it.
            Map map = new HashMap();
            // Subnet filter for locating the unit
            map.put("AvctSubnet", ipAddress);
            // Address to assign to the unit
            map.put("AvctAddress", ipAddress);
            map.put("AvctSubnetMask", subnetMask);
            map.put("AvctGatewayAddress", gateway);
            // Gateway and prefix length are passed as entered strings; on the IPv4 path the prefix
            // is still the default 64 unless the user changed it.
            map.put("AvctNetworkPrefixLength", prefixLength);
            map.put("AvctMacAddress", macAddress);

            // Apply the IP configuration to the selected unit
            Trace.logInfo(TRACE_CONTEXT, "setConfiguration: Starting unconfigured ip address feature set configuration.");

            try
            {
                // On success nothing else is set; on failure the exception goes to
                // handleException.
                feature.setIpConfiguration(map);
                return;
            }
            catch (NmmOperationException noe) 
            {
                Trace.logError(TRACE_CONTEXT, "setConfiguration - attempted to set configuration:  " + noe);
                handleException(noe);
                return;
            }
        }
    }

    /**
     * Callbacks (Controller event handlers) for DPS Card-level onNext and onBack events
     */

    // Validates the found units card and moves on to the configuration card
    public void executeNextOnAddUnitFoundUnits()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeNextOnAddUnitFoundUnits");

        ControllerData cd = getControllerData();
	cd.getCardForm();

        // Only default validation applies here, which is what requires a unit to be chosen before
        // moving on.
        cd.performDefaultCardValidation();

        if(cd.getErrorCount() != 0)
        {
            Trace.logInfo(TRACE_CONTEXT, "executeNextOnAddUnitFoundUnits: form data errors");
            // Staying on the same card shows the validation errors to the user.
            cd.setCardId(CARDID_FOUND_UNITS);
            return;
        }
        cd.setCardId(CARDID_CONFIG);
    }

    // Checks for valid IP addresses and valid options filled in; when an IP address is to be assigned
    // it is validated as IPv4 or IPv6 before moving to the found units page
    public void executeNextOnIpAddress() 
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeNextOnIpAddress");

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        cd.performDefaultCardValidation();

        if(cd.getErrorCount() != 0)
        {
            Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: form data errors");
            cd.setCardId(CARDID_IPADDR);
            return;
        }

        // parseBoolean gives false for null or any text other than "true" (ignoring case), so an
        // unset option takes the default transition.
        boolean assignIP = Boolean.parseBoolean(fd.getPropertyValue("assignIP"));
        if(assignIP)
        {
            // Any address that is not valid IPv4 takes the IPv6 path. That path checks the address,
            // the gateway and the prefix length.
            if(isValidIPv4Address(fd.getPropertyValue(IP_ADDRESS)))
            {
                // The address itself already passed the IPv4 test, so only the mask and gateway
                // remain to check.
                if(!validateForIPv4())
                {
                    return;
                }
            }
            else
            {
                if(!validateForIPv6())
                {
                    return;
                }
            }

            Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: going to card " + CARDID_FOUND_UNITS);
            // Reached only after the chosen address family's checks all pass.
            cd.setCardId(CARDID_FOUND_UNITS);
        }
        else
        {
            // No IP address to assign, use the default card transition
            cd.performDefaultCardTransition();
        }
    }

    // Check all the values for valid IPv4 addresses. If an address is invalid it will do a setCardId to the ipAddress card
    private boolean validateForIPv4()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: validateForIPv4");

        ControllerData cd = getControllerData();
	FormData fd = cd.getCardForm();

        // Checks stop at the first failure, so at most one error is added per call: the mask
        // first, then the gateway.
        if(!isValidIPv4Address(fd.getPropertyValue(SUBNET_MASK)))
        {
            // If the resource lookup fails, the error is still added with empty text, so
            // navigation is still blocked.
            String errorMessage = "";

            try
            {
                Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: Invalid Subnet Mask.");
                errorMessage =
                    getDsViewInstance().getUtilityService().getResource("form.addUnitIpAddress.subnet.invalid.label");
            }
            catch (DSViewException ex)
            {
                Trace.logError(TRACE_CONTEXT, "executeNextOnIpAddress: exception: " + ex);
            }

            // The error and the card reset go together so the message appears on the IP address
            // card.
            cd.addError(SUBNET_MASK, errorMessage);
            cd.setCardId(CARDID_IPADDR);
            return false;
        }

        if(!isValidIPv4Address(fd.getPropertyValue(GATEWAY)))
        {
            String errorMessage = "";

            try
            {
                Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: Invalid Gateway.");
                errorMessage =
                    getDsViewInstance().getUtilityService().getResource("form.addUnitIpAddress.gateway.invalid.label");
            }
            catch (DSViewException ex)
            {
                Trace.logError(TRACE_CONTEXT, "executeNextOnIpAddress: exception: " + ex);
            }

            cd.addError(GATEWAY, errorMessage);
            cd.setCardId(CARDID_IPADDR);
            return false;
        }

        // If we've made it here without error then no error
        return true;
    }

    // Check all values for a valid IPv6 address. If the address is invalid it will do a setCardId to the ipAddress card
    private boolean validateForIPv6()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: validateForIPv6");

        ControllerData cd = getControllerData();
	FormData fd = cd.getCardForm();

        // On this path the address must be IPv6, while the gateway below may be either IPv4 or
        // IPv6.
        if(!Utils.isValidIPv6(fd.getPropertyValue(IP_ADDRESS)))
        {
            String errorMessage = "";

            try
            {
                Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: Invalid IP Address.");
                errorMessage =
                    getDsViewInstance().getUtilityService().getResource("form.networkInfo.addressPrompt.label") + " "
                    + getDsViewInstance().getUtilityService().getResource("errors.ipAddr");
            }
            catch (DSViewException ex)
            {
                Trace.logError(TRACE_CONTEXT, "executeNextOnIpAddress: exception: " + ex);
            }

            cd.addError(IP_ADDRESS, errorMessage);
            cd.setCardId(CARDID_IPADDR);
            return false;
        }

        if(!Utils.isValidIPv4v6(fd.getPropertyValue(GATEWAY)))
        {
            String errorMessage = "";

            try
            {
                Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: Invalid Gateway.");
                errorMessage =
                    getDsViewInstance().getUtilityService().getResource("form.addUnitIpAddress.gateway.invalid.label");
            }
            catch (DSViewException ex)
            {
                Trace.logError(TRACE_CONTEXT, "executeNextOnIpAddress: exception: " + ex);
            }

            cd.addError(GATEWAY, errorMessage);
            cd.setCardId(CARDID_IPADDR);
            return false;
        }

        try
        {
            // Example: "64" and "128" pass, "129" and "-1" fail the range check, and "", "abc" or
            // a null value throw NumberFormatException. The catch records the same prefix-length
            // error for those.
            int prefixLength = Integer.parseInt(fd.getPropertyValue(PREFIX_LENGTH));
            if((prefixLength < 0) || (prefixLength > 128))
            {
                String errorMessage = "";

                try
                {
                    Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: Invalid Prefix Length.");
                    errorMessage =
                        getDsViewInstance().getUtilityService().getResource("form.addUnitIpAddress.prefixLength.invalid.label");
                }
                catch (DSViewException ex)
                {
                    Trace.logError(TRACE_CONTEXT, "executeNextOnIpAddress: exception: " + ex);
                }

                cd.addError(PREFIX_LENGTH, errorMessage);
                cd.setCardId(CARDID_IPADDR);
                return false;
            }
        }
        catch (NumberFormatException nfe)
        {
            String errorMessage = "";

            try
            {
                Trace.logInfo(TRACE_CONTEXT, "executeNextOnIpAddress: Invalid Prefix Length.");
                errorMessage =
                    getDsViewInstance().getUtilityService().getResource("form.addUnitIpAddress.prefixLength.invalid.label");
            }
            catch (DSViewException ex)
            {
                Trace.logError(TRACE_CONTEXT, "executeNextOnIpAddress: exception: " + ex);
            }

            cd.addError(PREFIX_LENGTH, errorMessage);
            cd.setCardId(CARDID_IPADDR);
            return false;
        }

        // If we've made it here without error then no error
        return true;
    }

    // Moves to the previous page
    public void executeBack() 
    {
        ControllerData cd = getControllerData();

        // The framework's default transition picks the previous card; no validation is done when
        // going back.
        cd.performDefaultCardTransition();
    }

}
