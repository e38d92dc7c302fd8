/*
 * Backs a form card that shows and saves how a device gets its DNS servers: a mode and, in manual
 * mode, up to three server addresses. initialize reads the MIB version from the controller entity
 * and, when that read returns a map, picks the DNSSettings card for version 1.1 or later and an
 * unsupported-feature card otherwise. populateCard reads the mode and the server table from the
 * target entity into the form. executeSave reads the current DHCP controls, validates the form
 * against them, and writes the mode (and the servers when manual) only if no error was recorded.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DNSSettingsController extends BaseController
{
    // Trace Context usable in any member function
    private final String TRACE_CONTEXT = getShortClassName(this);

    // A few constants
    private static final Integer NUM_DNS_SERVERS = 3;

    // Member variables
    private static ResourceHandler rh = ResourceHandler.getInstance();

    /**
     * One batch of scalar names, shared by populateCard and executeSave; the two DHCP controls are
     * read only so executeSave can refuse a DHCP mode whose DHCP is disabled.
     */
    private static ArrayList<String> mibVars;
    private static ArrayList<String> mibTableVars;

    static
    {
        mibVars = new ArrayList<String>();
        mibVars.add("dnsMode");
        mibVars.add("networkDhcpControl");
        mibVars.add("ipv6DhcpControl");

        // The trailing [] names the whole table; getMibTableData returns a map keyed by row index
        // whose values are row lists, as populateCard uses it.
        mibTableVars = new ArrayList<String>();
        mibTableVars.add("DnsServer[]");
    } // static

    public void initialize()
    {
        ControllerData cd = getControllerData();
        ArrayList mibVersionVars = new ArrayList();
        mibVersionVars.add("MibMajorVersion");
        mibVersionVars.add("MibMinorVersion");

        try
        {
            Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), mibVersionVars);

            if (mibVersionValues != null)
            {
                Integer mibVersionMajor = (Integer) mibVersionValues.get("MibMajorVersion");
                Integer mibVersionMinor = (Integer) mibVersionValues.get("MibMinorVersion");

                // Worked cases: 1.0 gives the unsupported card, 1.1 or 1.7 the DNS card, and 2.0
                // the DNS card through the second clause whatever the minor is. A missing version
                // key throws NullPointerException, which the catch below hands to handleException.
                if (((mibVersionMajor.intValue() == 1) && (mibVersionMinor.intValue() >= 1)) || (mibVersionMajor.intValue() > 1))
                {
                    cd.setCardId("DNSSettings");
                }
                else
                {
                    cd.setCardId("unsupportedFeature");
                }
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
    } // initialize


    @Override
    @SuppressWarnings("unchecked")
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // The read is skipped when initialize chose the unsupported card or errors are already
        // recorded.
        if (cd.getCardId().equalsIgnoreCase("DNSSettings") && (cd.getErrorCount() == 0))
        {
            try
            {
                Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                Map mibTableValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(), mibTableVars);

                if (mibValues != null && mibTableValues != null)
                {
                    fd.setPropertyValue("dnsMode", mibValues.get("dnsMode").toString());

                    Set mibTableValueKeys = mibTableValues.keySet();
                    Iterator iter = mibTableValueKeys.iterator();
                    while (iter.hasNext())
                    {
                        // The row key becomes the field suffix, so row 2 fills dnsServer2; only
                        // column 0 of the row is copied.
                        Object mibIdx = iter.next();

                        ArrayList mibTableRow = (ArrayList) mibTableValues.get(mibIdx);

                        String szDnsServerIp = mibTableRow.get(0).toString();
                        fd.setPropertyValue("dns" + "Server" + mibIdx.toString(), szDnsServerIp);
                    }
                }
            }
            catch (Exception e)
            {
                handleException(e);
            }
        }
    } // populateCard

    @Override
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        // These stay null when the read fails or returns no map; the DHCP modes are then not refused.
        String szDhcpStatus = null;
        String szDhcpv6Status = null;

        try
        {
            Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);

            if (mibValues != null)
            {
                szDhcpStatus = mibValues.get("networkDhcpControl").toString();
                szDhcpv6Status = mibValues.get("ipv6DhcpControl").toString();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }

        // Do field by field error checking
        cd.performDefaultCardValidation();

        // A few simple checks on contents
        String szDnsModeProperty = fd.getPropertyValue("dnsMode");

        // Every form property whose name starts with dnsServer is checked as an IP address, with
        // its label resource followed by errors.ipAddr as the message.
        if (szDnsModeProperty.equalsIgnoreCase("manual"))
        {
            for (Iterator iterator = fd.getPropertyNames().iterator(); iterator.hasNext();)
            {
                String szPropertyName = iterator.next().toString();
                if (szPropertyName.startsWith("dnsServer"))
                {
                    String szErrorMessage = rh.getResource("form.DNSSettings." + szPropertyName + ".label") + " "
                            + rh.getResource("errors.ipAddr");
                    checkIpAddress(cd, szPropertyName, szErrorMessage);
                }
            }
        }
        else
        {
            // The status string is on the left of equalsIgnoreCase so a null status is compared
            // safely; either error is attached to the dnsMode field and blocks the write below.
            if (szDnsModeProperty.equalsIgnoreCase("dhcp_v4")
                    && "disabled".equalsIgnoreCase(szDhcpStatus))
            {
                String szErrorMessage = rh.getResource("errors.dnssettings.dhcp.notenabled");
                cd.addError("dnsMode", szErrorMessage);
            }
            if (szDnsModeProperty.equalsIgnoreCase("dhcp_v6")
                    && "disabled".equalsIgnoreCase(szDhcpv6Status))
            {
                String szErrorMessage = rh.getResource("errors.dnssettings.dhcpv6.notenabled");
                cd.addError("dnsMode", szErrorMessage);
            }
        }

        // Do the save if the above validation passed
        if (cd.getErrorCount() == 0)
        {
            Map mibValueMap = new HashMap();
            mibValueMap.put("dnsMode", szDnsModeProperty);

            if (szDnsModeProperty.equalsIgnoreCase("manual"))
            {
                // Outside manual mode only dnsMode goes into the map, so no server table entries
                // are written.
                Integer i = 1;
                for (; i <= NUM_DNS_SERVERS; i++)
                {
                    mibValueMap.put("DnsServer" + "[" + i.toString() + "]", fd.getPropertyValue("dnsServer" + i.toString()));
                }
            }

            try
            {
                // All values go out in one setMibData call; a failure is passed to handleException
                // after validation has already passed.
                PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
            }
            catch (Exception e)
            {
                handleException(e);
            }
        }
    } // executeSave
}
