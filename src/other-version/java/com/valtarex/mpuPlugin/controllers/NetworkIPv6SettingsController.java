/*
 * Reads and writes a target's IPv6 network settings through MIB variables. initialize reads the
 * MIB major and minor version from the controller's entity and switches the card id to
 * "networkIPv6" for version 1.1 or later, or otherwise to "unsupportedFeature". populateCard acts
 * only on the "networkIPv6" card: it fills the DHCP control options, copies the scalar MIB values
 * and the stateless address table into the form, and derives the "enableIPv6Stateful" checkbox
 * from ipStatus. executeSave checks static settings, turns the checkbox back into an ipStatus
 * value and writes the non-null mibVars values to the target.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller for the IPv6 section of the Network Settings panel.
 */
public class NetworkIPv6SettingsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);
    /**
     * Shown in the form when the device reports a prefix length of 0; it reaches the device only
     * if the form is saved.
     */
    private static final String SZ_DEFAULT_VALUE_PREFIX_LENGTH = "64";
    private static ResourceHandler rh = ResourceHandler.getInstance();

    /**
     * The same list is read in populateCard and written in executeSave, so a name added here is
     * both displayed and saved.
     */
    private static ArrayList<String> mibVars = new ArrayList<String>();

    /**
     * Table columns are only read, through getMibTableData; executeSave never writes them back.
     */
    private static ArrayList<String> statelessTableVars;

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

    public void initialize()
    {
        ControllerData cd = getControllerData();
        ArrayList<String> mibVersionVars = new ArrayList<String>();
        mibVersionVars.add("MibMajorVersion");
        mibVersionVars.add("MibMinorVersion");

        try
        {
            // The version is read from the controller's entity map, while the settings themselves
            // are read from and written to the target's entity map.
            Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), mibVersionVars);

            // A null result leaves the card id as it was.
            if (mibVersionValues != null)
            {
                Integer mibVersionMajor = (Integer) mibVersionValues.get("MibMajorVersion");
                Integer mibVersionMinor = (Integer) mibVersionValues.get("MibMinorVersion");

                // && binds tighter than ||, so this is (major == 1 and minor >= 1) or major > 1:
                // 1.0 gives unsupportedFeature, while 1.1 and 2.0 give networkIPv6. A missing
                // version value fails on unboxing and goes to handleException.
                if (mibVersionMajor == 1 && mibVersionMinor >= 1 || mibVersionMajor > 1)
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
            handleException(e);
        }
    }

    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // The "unsupportedFeature" card set by initialize gets no data here.
        if (cd.getCardId().equalsIgnoreCase("networkIPv6"))
        {
            try
            {
                /*
                 * First get the ipv6dhcpcontrol values from the MIB and copy them over to our fd for the drop down
                 */
                fd.getPropertyOptionsMap("ipv6DhcpControl").putAll(getPropertyEnumValues("ipv6DhcpControl"));
            }
            catch (Exception e)
            {
                Trace.logError(TRACE_CONTEXT, "Error in populateCard", e);
                handleException(e);
                // Returning here means no MIB data is read when the DHCP options could not be
                // loaded.
                return;
            }

            // MIB data is only read when no errors are recorded on the controller data.
            if (cd.getErrorCount() == 0)
            {
                try
                {
                    Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");

                    Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                    Map statelessTableValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(), statelessTableVars);

                    if (mibValues != null)
                    {
                        for (String dataItem : mibVars)
                        {
                            // Every value is stored as a string; a name missing from mibValues
                            // makes toString throw, and the catch below reports it and returns.
                            fd.setPropertyValue(dataItem, mibValues.get(dataItem).toString());
                        }

                        Integer prefixLength = (Integer) mibValues.get("networkPrefixLength");

                        // Unboxing here throws if the prefix length is missing; 0 is replaced by
                        // "64" only in the form.
                        if (prefixLength == 0)
                        {
                            fd.setPropertyValue("networkPrefixLength", SZ_DEFAULT_VALUE_PREFIX_LENGTH);
                        }
                    }

                    if (statelessTableValues != null)
                    {
                        // The stateless table fills the options map of "ipv6StatelessConfig", not
                        // a single property value.
                        fd.getPropertyOptionsMap("ipv6StatelessConfig").putAll(statelessTableValues);
                    }
                }
                catch (Exception ex)
                {
                    Trace.logError(TRACE_CONTEXT, "Error in populateCard", ex);
                    handleException(ex);
                    return;
                }

                // Set the "Enable IPv6 Stateful Settings" checkbox according to the value of ipStatus
                if (fd.getPropertyValue("ipStatus").equalsIgnoreCase("ipv6_only") || fd.getPropertyValue("ipStatus").equalsIgnoreCase("dual_stack"))
                {
                    // Both "ipv6_only" and "dual_stack" mean IPv6 is on, so either one checks the
                    // box.
                    fd.setPropertyValue("enableIPv6Stateful", "true");
                }
                else // any other status, e.g. ipv4_only or unknown
                {
                    fd.setPropertyValue("enableIPv6Stateful", "false");
                }
            }
        }
    }

    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        Trace.logInfo(TRACE_CONTEXT, "Entering method: executeSave()");

        boolean dhcpv6IsDisabled;

        // Is DHCPv6 disabled, i.e. is the address configured statically?
        if (fd.getPropertyValue("ipv6DhcpControl").equalsIgnoreCase("disabled"))
        {
            // Only "disabled", ignoring case, counts as static; any other value means DHCPv6 is in
            // use and the address fields are not checked.
            dhcpv6IsDisabled = true;
        }
        else
        {
            dhcpv6IsDisabled = false;
        }

        /* Validate the beast... */
        cd.performDefaultCardValidation();

        String szIpAddr = fd.getPropertyValue("ipv6Address");

        if (dhcpv6IsDisabled)
        {
            /* VALIDATE IP ADDRESS */
            if (!Utils.isValidIPv6(szIpAddr))
            {
                // The error is attached to the "ipv6Address" property, and the text is built from
                // two resource strings.
                String szErrorMessage = rh.getResource("form.networkInfo.addressPrompt.label") + " " + rh.getResource("errors.ipAddr");
                cd.addError("ipv6Address", szErrorMessage);
            }

            /* VALIDATE IP GATEWAY */
            String szGateway = fd.getPropertyValue("ipv6Gateway");
            if (!Utils.isValidIPv6(szGateway))
            {
                String szErrorMessage = rh.getResource("form.networkInfo.subnetPrompt.label") + " " + rh.getResource("errors.ipAddr");
                cd.addError("ipv6Gateway", szErrorMessage);
            }
        }

        // Did anything not pass validation?
        if (cd.getErrorCount() > 0)
        {
            // Returning here leaves the form values unchanged and writes nothing to the device.
            return;
        }

        if (!dhcpv6IsDisabled)
        {
            // Nulling these makes the write loop below skip them, so in DHCPv6 mode the device's
            // static address, prefix and gateway are not written.
            fd.setPropertyValue("ipv6Address", null);
            fd.setPropertyValue("networkPrefixLength", null);
            fd.setPropertyValue("ipv6Gateway", null);
        }

        /*
         * Set ipStatus according to whether or not stateful settings are being enabled or disabled
         */
        String enableIPv6Value = fd.getPropertyValue("enableIPv6Stateful");
        String ipStatusValue = fd.getPropertyValue("ipStatus");
        // The mapping is: checked with "unknown" or "ipv6_only" gives "ipv6_only", checked
        // otherwise gives "dual_stack", unchecked with "unknown" or "ipv6_only" gives "unknown",
        // unchecked otherwise gives "ipv4_only"; for example "dual_stack" unchecked becomes
        // "ipv4_only".
        if (enableIPv6Value.equalsIgnoreCase("true"))
        {
            /*
             * A value of "unknown" or "ipv6_only" current status indicates IPv4 is disabled. If IPv6 is then enabled, the reesult is IPv6 only. Otherwise the result is dual stack, IPv4 + IPv6.
             */
            if (ipStatusValue.equalsIgnoreCase("unknown") || ipStatusValue.equalsIgnoreCase("ipv6_only"))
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
            /*
            * A value of "unknown" or "ipv6_only" current status indicates IPv4 is disabled. If IPv6 is then disabled, all IP is disabled, so the result is unknown. Otherwise the result is IPv4 only.
            */
            if (ipStatusValue.equalsIgnoreCase("unknown") || ipStatusValue.equalsIgnoreCase("ipv6_only"))
            {
                fd.setPropertyValue("ipStatus", "unknown");
            }
            else
            {
                fd.setPropertyValue("ipStatus", "ipv4_only");
            }
        }

        try
        {
            Map mibValueMap = new HashMap();

            for (String var : mibVars)
            {
                // Null values, such as the fields cleared in DHCPv6 mode, are left out of the
                // write.
                if (fd.getPropertyValue(var) != null)
                {
                    mibValueMap.put(var, fd.getPropertyValue(var));
                }
            }

            Trace.logInfo(TRACE_CONTEXT, "About to set mibValueMap = " + mibValueMap.toString());

            // All remaining values go to the target in one setMibData call; a failure is passed to
            // handleException.
            PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
        }
        catch (Exception e)
        {
            handleException(e);
        }
    }

}
