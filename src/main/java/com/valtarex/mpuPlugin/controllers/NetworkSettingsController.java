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
 * Network settings card controller. It shows either the old networkInfo card or the new
 * networkGeneral card, depending on the unit's MIB version.
 */
public class NetworkSettingsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);
    private static ResourceHandler rh = ResourceHandler.getInstance();
    private static final String SZ_DEFAULT_VALUE_PREFIX_LENGTH = "64";
    /**
     * MIB variable names read by populateCard and written by both save methods. The list is
     * static, so all instances share it.
     */
    private static ArrayList mibVars = new ArrayList();

    static
    {
        mibVars.add("networkIpAddress");
        mibVars.add("networkSubnet");
        mibVars.add("networkPrefixLength");
        mibVars.add("networkGateway");
        mibVars.add("networkLanSpeed");
        mibVars.add("networkDhcpControl");
        mibVars.add("networkIcmpControl");
        mibVars.add("serialNumber");
    }

    public void initialize()
    {
        // If the version map is null, the card id is left as it is. A missing version entry throws
        // when unboxed, and handleException catches it.
        ControllerData cd = getControllerData();
        ArrayList mibVersionVars = new ArrayList();
        mibVersionVars.add("MibMajorVersion");
        mibVersionVars.add("MibMinorVersion");
        try
        {
            Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), mibVersionVars);
            if (mibVersionValues != null)
            {
                Integer mibVersionMajor = (Integer)mibVersionValues.get("MibMajorVersion");
                Integer mibVersionMinor = (Integer)mibVersionValues.get("MibMinorVersion");

                // Versions 1.1, 1.5 and 2.0 choose networkGeneral. Only 1.0 (or any 0.x) chooses
                // networkInfo.
                if ((mibVersionMajor.intValue() == 1 && mibVersionMinor.intValue() >= 1) || mibVersionMajor.intValue() > 1)
                {
                    Trace.logInfo(TRACE_CONTEXT, "Found MIB version >= 1.1, using networkGeneral (new)");
                    cd.setCardId("networkGeneral");
                }
                else
                {
                    Trace.logInfo(TRACE_CONTEXT, "Found MIB version 1.0, using networkInfo (old)");
                    cd.setCardId("networkInfo");
                }
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

    /**
     * @see com.valtarex.dsview.external.nmmapi.controller.Controller#populateCard()
     */
    @Override
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        try
        {
            Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");
            // The option maps are filled before the MIB values are read, so the enum values are
            // present when mibDataToForm sets the fields.
            fd.getPropertyOptionsMap("networkLanSpeed").putAll(getPropertyEnumValues("networkLanSpeed"));
            fd.getPropertyOptionsMap("networkIcmpControl").putAll(getPropertyEnumValues("networkIcmpControl"));

            // If we are displaying the old networking card, set up the DHCP enums as well.
            if (cd.getCardId().equalsIgnoreCase("networkInfo"))
            {
                fd.getPropertyOptionsMap("networkDhcpControl").putAll(getPropertyEnumValues("networkDhcpControl"));
            }

            //NOW THE PROPERTY OPTIONS ARE FINALIZED, AND WE MAY GET THE ASMP DATA
            if (cd.getErrorCount() == 0)
            {
                // Values come from the target entity, while the MIB version was read from the
                // controller entity.
                Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                if (mibValues != null)
                {
                    mibDataToForm(mibValues, fd);

                    // Is this the old card (networkInfo)
                    if (cd.getCardId().equalsIgnoreCase("networkInfo"))
                    {
                        String szIpAddr = (String)mibValues.get("networkIpAddress");
                        // If this is an IPv6, empty out the subnet field
                        if (Utils.isValidIPv6(szIpAddr))
                        {
                            fd.setPropertyValue("networkSubnet", "");
                        }
                        // Default the prefix length to 64 if none is returned
                        Integer prefixLength = (Integer)mibValues.get("networkPrefixLength");
                        // A missing prefix length fails on unboxing and reaches the catch below. A
                        // zero value is shown as "64".
                        if (prefixLength.intValue() == 0)
                        {
                            fd.setPropertyValue("networkPrefixLength", SZ_DEFAULT_VALUE_PREFIX_LENGTH);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT, "Error in populateCard", ex);
            handleException(ex);
            // Returning here leaves productType and MACAddress unset when the MIB read fails.
            return;
        }

        // The label key is built from the unit type, for example "unit.<AvctType>.label".
        String type = rh.getResource("unit." + (String)cd.getTargetEntityMap().get("AvctType") + ".label");
        fd.setPropertyValue("productType", type);

        // A failure to read the MAC address is not fatal. The field is shown blank instead.
        try
        {
            String MACs = PluginAsmpHelper.getMacAddress(cd.getTargetEntityMap());
            fd.setPropertyValue("MACAddress", MACs);
        }
        catch (Exception ex)
        {
            Trace.logInfo(TRACE_CONTEXT, "populateCard: Exception getting MAC address." + ex);
            fd.setPropertyValue("MACAddress", "");
        }
    }

    /**
     * Saves Data from the Network Info Card
     */
    public void executeSaveOnNetworkInfo()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Manage null values if DHCP is disabled.
        boolean dhcpIsDisabled;
        // The comparison ignores case, so "Disabled" also counts as disabled.
        if (fd.getPropertyValue("networkDhcpControl").equalsIgnoreCase("disabled"))
        {
            dhcpIsDisabled = true;
        }
        else
        {
            dhcpIsDisabled = false;
        }

        // If we are going to apply the settings, cleared out values should take their default values. Default values
        // for the MPU are different for IPv4 and IPv6.
        if (dhcpIsDisabled)
        {
            String szIpAddr = fd.getPropertyValue("networkIpAddress");
            if (Utils.isValidIPv6(szIpAddr))
            {
                fd.setPropertyValue("networkSubnet", "0.0.0.0");
                // A blank prefix length is sent as -1
                String szPrefixLength = fd.getPropertyValue("networkPrefixLength");
                if(szPrefixLength.equals("")){
                    fd.setPropertyValue("networkPrefixLength", "-1");
                }
            }
            else
            {
                fd.setPropertyValue("networkPrefixLength", SZ_DEFAULT_VALUE_PREFIX_LENGTH);
            }

            // Now verify that the IP address entered is either a valid IPv4 or IPv6 address and if it is not an
            // all zeros address
            if (!Utils.isValidIPv4v6(szIpAddr))
            {
                String szErrorMessage = rh.getResource("form.networkInfo.addressPrompt.label")
                + " " + rh.getResource("errors.ipAddr");
                cd.addError("networkIpAddress", szErrorMessage);
            }
            // This check is separate from the validity check above, so one address can collect two
            // errors.
            if (isNullIpAddress(szIpAddr))
            {
                String szErrorMessage = rh.getResource("form.networkInfo.addressPrompt.label")
                + " " + rh.getResource("errors.ipAddr.all.zeroes");
                cd.addError("networkIpAddress", szErrorMessage);
            }
            // If the IPv4 is valid make sure the subnet mask is valid as well
            String szSubnetMask = fd.getPropertyValue("networkSubnet");
            // The subnet mask is checked only for IPv4 addresses.
            if (Utils.isValidIPv4(szIpAddr) && isNullIpAddress(szSubnetMask))
            {
                String szErrorMessage = rh.getResource("form.networkInfo.subnetPrompt.label")
                + " " + rh.getResource("errors.ipAddr.all.zeroes");
                cd.addError("networkSubnet", szErrorMessage);
            }
            // The gateway must be of the same address type as the IP address.
            String szGatewayAddr = fd.getPropertyValue("networkGateway");
            // The types are compared only when both the address and the gateway are valid. A blank
            // or malformed gateway never triggers this error.
            if ((Utils.isValidIPv4(szIpAddr) && Utils.isValidIPv6(szGatewayAddr))
            || (Utils.isValidIPv6(szIpAddr) && Utils.isValidIPv4(szGatewayAddr)))
            {
                String szErrorMessage = rh.getResource("form.networkInfo.gatewayPrompt.label")
                + " " + rh.getResource("errors.ipAddr.incompatible.types");
                cd.addError("networkGateway", szErrorMessage);
            }
        }

        // The custom errors are added before default validation. Any error from either stops the
        // save before anything is written.
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() > 0) { return; }

        //Now ready to save the data
        //Just clear out the values that will get reset automatically if DHCP is enabled.
        if (!dhcpIsDisabled)
        {
            fd.setPropertyValue("networkIpAddress", null);
            fd.setPropertyValue("networkSubnet", null);
            fd.setPropertyValue("networkPrefixLength", null);
            fd.setPropertyValue("networkGateway", null);
        }

        try
        {
            // The empty index means the scalar variables are written with no row suffix.
            Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), mibVars, fd, "");
            PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
        }
        catch (Exception e)
        {
            // Returning here also skips the DHCP extended-property save below.
            handleException(e);
            return;
        }

        // Save the DHCP value separately in the unit's extended properties.
        String szDhcp = fd.getPropertyValue("networkDhcpControl");
        Map targetMap = cd.getTargetEntityMap();
        Map unitExtendedMap = (Map) targetMap.get("AvctExtendedProperties");
        // A unit without extended properties gets a new map, which is sent only if the DHCP column
        // put it into a non-empty state.
        if (unitExtendedMap == null)
            unitExtendedMap = new HashMap();
        PluginUtils.setDSRDefinedColumnValue(unitExtendedMap, "column.customized.mpuDhcp", szDhcp);
        Trace.logInfo(TRACE_CONTEXT, "executeSave DHCP = " + szDhcp);

        if (!unitExtendedMap.isEmpty())
        {
            try
            {
                // The unit is identified by its classification and oid. Only the extended
                // properties are updated.
                HashMap updateMap = new HashMap();
                updateMap.put("AvctClassification", "avctUnit");
                updateMap.put("AvctOid", targetMap.get("AvctOid"));
                updateMap.put("AvctExtendedProperties", unitExtendedMap);
                RepositoryHandler.getInstance().updateElement(updateMap);
            }
            catch (DSViewException dsview)
            {
                // The MIB values have already been written; the repository failure is shown.
                Trace.logError(TRACE_CONTEXT, "executeSave failed to save dhcp value to the database.");
                handleException(dsview);
            }
        }
    }

    /**
     * Saves the data from the network general panel.
     */
    public void executeSaveOnNetworkGeneral()
    {
        // The general card adds no checks of its own beyond default validation.
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        cd.performDefaultCardValidation();

        if (cd.getErrorCount() > 0) { return; }

        try
        {
            //Parse Form Data into MIB values
            Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), mibVars, fd, "");
            PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }


    // ======================================= Private Methods ===========================================//
    /**
     * Determines if a string, which looks like it could be an ip address, is all zeros
     * @param szIpAddress: The IP address to test.
     * @return: true if the IP address is all zeros.  false otherwise.
     */
    private boolean isNullIpAddress(String szIpAddress)
    {
        return Pattern.matches("0+\\.0+\\.0+\\.0+", szIpAddress);
    }

}
