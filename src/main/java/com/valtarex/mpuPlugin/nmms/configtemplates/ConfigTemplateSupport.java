package com.valtarex.mpuPlugin.nmms.configtemplates;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration templates: a template is the text (properties format) of an appliance's settings,
 * "name=value" per data value and "name[row]=value" per table cell. Provisioning applies it to new
 * units without the unit's own network identity; a replacement unit gets all of it.
 */
public class ConfigTemplateSupport
{
    private static final String TRACE_CONTEXT = "ConfigTemplateSupport";

    /** settings shared by the units a template provisions */
    private static final String[] SETTINGS = { "dnsMode", "DnsServer[]", "ntpEnabled", "ntpUpdateInterval", "ntpServer[]",
            "networkLanSpeed", "networkIcmpControl", "fipsEnabled", "trapHostIpAddress[]", "syslogHostIpAddress[]" };

    /** the unit's own network identity, applied only to a replacement unit */
    private static final String[] IDENTITY = { "networkDhcpControl", "networkIpAddress", "networkSubnet", "networkGateway",
            "ipv6DhcpControl", "ipv6Address", "networkPrefixLength", "ipv6Gateway" };

    /**
     * @return the template of the unit's current settings
     */
    public byte[] retrieveTemplate(Unit unit) throws NmmOperationException
    {
        ArrayList names = new ArrayList(Arrays.asList(SETTINGS));
        names.addAll(Arrays.asList(IDENTITY));
        try
        {
            Map values = PluginAsmpHelper.getMibData(unit.getEntityMap(), names);
            Properties template = new Properties();
            for (Iterator iter = values.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String name = (String) entry.getKey();
                if (entry.getValue() instanceof Map)
                {
                    String column = name.substring(0, name.length() - 2);
                    for (Iterator rows = ((Map) entry.getValue()).entrySet().iterator(); rows.hasNext();)
                    {
                        Map.Entry row = (Map.Entry) rows.next();
                        template.setProperty(column + "[" + row.getKey() + "]", row.getValue().toString());
                    }
                }
                else
                {
                    template.setProperty(name, entry.getValue().toString());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.store(out, "Configuration template of " + unit.getName());
            return out.toByteArray();
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT, "retrieveTemplate failed for " + unit.getName(), ex);
            throw new NmmOperationException(ex);
        }
    }

    /**
     * Applies the template's shared settings to each unit.
     * @return AvctReboot (Boolean): whether a unit must be restarted
     */
    public Map provisionUnit(ArrayList units, InputStream template) throws NmmOperationException
    {
        Map values = readTemplate(template, false);
        boolean reboot = false;
        for (Iterator iter = units.iterator(); iter.hasNext();)
        {
            reboot |= apply((Unit) iter.next(), values);
        }
        HashMap result = new HashMap();
        result.put("AvctReboot", Boolean.valueOf(reboot));
        return result;
    }

    /**
     * Applies the whole template, network identity included, to the unit replacing its original.
     * @return AvctReboot (Boolean)
     */
    public Map replaceUnit(Unit unit, InputStream template) throws NmmOperationException
    {
        HashMap result = new HashMap();
        result.put("AvctReboot", Boolean.valueOf(apply(unit, readTemplate(template, true))));
        return result;
    }

    private Map readTemplate(InputStream in, boolean withIdentity) throws NmmOperationException
    {
        Properties template = new Properties();
        try
        {
            template.load(in);
        }
        catch (Exception ex)
        {
            throw new NmmOperationException(ex);
        }
        LinkedHashMap values = new LinkedHashMap();
        for (Iterator iter = template.stringPropertyNames().iterator(); iter.hasNext();)
        {
            String name = (String) iter.next();
            int bracket = name.indexOf('[');
            String base = bracket < 0 ? name : name.substring(0, bracket) + "[]";
            if (Arrays.asList(SETTINGS).contains(base) || (withIdentity && Arrays.asList(IDENTITY).contains(base)))
            {
                values.put(name, template.getProperty(name));
            }
        }
        return values;
    }

    /** @return true if the unit reports that it must be restarted */
    private boolean apply(Unit unit, Map values) throws NmmOperationException
    {
        try
        {
            PluginAsmpHelper.setMibData(unit.getEntityMap(), values);
            ArrayList names = new ArrayList();
            names.add("rebootRequired");
            return "yes".equals(PluginAsmpHelper.getMibData(unit.getEntityMap(), names).get("rebootRequired"));
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT, "template not applied to " + unit.getName(), ex);
            throw new NmmOperationException(ex);
        }
    }
}
