package com.valtarex.mpuPlugin.helpers;

import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Power readings of the power devices (PDUs) on an appliance. A PDU that measures only current
 * gets its power from the voltage and power factor kept in its extended properties.
 */
public class PowerMgmtHelper
{
    private static final String[] VOLTAGES = { "100", "110", "115", "120", "127", "200", "208", "220", "230", "240" };

    private Unit m_controller;
    private Unit m_pdu;

    /**
     * @param controller the appliance
     * @param pdu the power device on it
     * @param targetMap the request options
     */
    public PowerMgmtHelper(Unit controller, Unit pdu, Map targetMap)
    {
        m_controller = controller;
        m_pdu = pdu;
    }

    /** @return voltage value -> label, for the voltage drop-down */
    public static Map getVoltageOptions()
    {
        LinkedHashMap options = new LinkedHashMap();
        for (int i = 0; i < VOLTAGES.length; i++)
        {
            options.put(VOLTAGES[i], VOLTAGES[i] + " V");
        }
        return options;
    }

    /** @return the power device on the connection connId ("3.<device>") of the appliance, or null */
    public static Unit getPowerCascadeUnit(Unit appliance, String connId)
    {
        UnitConnection uc = appliance.getTargetSideUnitMapping(connId);
        return uc == null ? null : uc.getTargetSideUnit();
    }

    /**
     * @return AvctCurrent (amps, text) and AvctPower (watts, Long) of the power device
     */
    public Map getPduPower() throws NmmOperationException
    {
        String device = null;
        List conns = m_controller.getTargetSideUnitMappings();
        for (Iterator iter = conns == null ? null : conns.iterator(); device == null && iter != null && iter.hasNext();)
        {
            UnitConnection uc = (UnitConnection) iter.next();
            if (uc.getConnectionId() != null && uc.getConnectionId().startsWith("3.") && uc.getTargetSideUnit() != null
                    && uc.getTargetSideUnit().getOid() == m_pdu.getOid())
            {
                device = uc.getConnectionId().substring(2);
            }
        }
        if (device == null)
        {
            throw new NmmOperationException("Power device " + m_pdu.getName() + " not found on " + m_controller.getName());
        }

        // devices 11 to 29 are RPC devices: their real power, and the sum of their inlet currents
        int index = Integer.parseInt(device);
        boolean rpc = index >= 11 && index <= 29;
        String currentName = rpc ? "rpcInletCurrent[" + device + "][]" : "spcCurrent[" + device + "]";
        String powerName = (rpc ? "rpcDeviceRealPower[" : "spcPower[") + device + "]";
        ArrayList names = new ArrayList();
        names.add(currentName);
        names.add(powerName);
        Map values;
        try
        {
            values = PluginAsmpHelper.getMibData(m_controller.getEntityMap(), names);
        }
        catch (Exception ex)
        {
            throw new NmmOperationException(ex);
        }

        HashMap power = new HashMap();
        Object current = values.get(currentName);
        Object watts = values.get(powerName);
        if (current instanceof Map)
        {
            long sum = 0;
            for (Iterator iter = ((Map) current).values().iterator(); iter.hasNext();)
            {
                sum += ((Number) iter.next()).longValue();
            }
            current = ((Map) current).isEmpty() ? null : Long.valueOf(sum);
        }
        // current is given in hundredths of an amp
        double amps = current instanceof Number ? ((Number) current).doubleValue() / 100 : -1;
        if (amps >= 0)
        {
            power.put("AvctCurrent", "" + amps);
        }
        if (watts instanceof Number)
        {
            power.put("AvctPower", new Long(((Number) watts).longValue()));
        }
        else if (amps >= 0)
        {
            Map extProps = (Map) m_pdu.getEntityMap().get("AvctExtendedProperties");
            String voltage = extProps == null ? null : (String) extProps.get("PropKeyVoltage");
            String factor = extProps == null ? null : (String) extProps.get("PropKeyPowerFactor");
            if (voltage != null && factor != null)
            {
                try
                {
                    power.put("AvctPower", new Long(Math.round(amps * Double.parseDouble(voltage) * Double.parseDouble(factor))));
                }
                catch (NumberFormatException ex)
                {
                    // no power without a valid voltage and power factor
                }
            }
        }
        return power;
    }
}
