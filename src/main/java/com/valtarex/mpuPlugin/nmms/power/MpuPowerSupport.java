package com.valtarex.mpuPlugin.nmms.power;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.model.ConnectionPath;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.TypeConversion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MpuPowerSupport extends AbsPowerFeature
{
    public static final int SPC_PORT_OFFSET = 100;

    public MpuPowerSupport()
    {
    }

    @Override
    public void powerOn(ConnectionPath connectionPath) throws NmmOperationException
    {
        // These commands all write the same control variable and differ only in the value written.
        setPowerState(connectionPath, getSocketControlOid(connectionPath), "on");
    }

    @Override
    public void powerOff(ConnectionPath connectionPath) throws NmmOperationException
    {
        setPowerState(connectionPath, getSocketControlOid(connectionPath), "off");
    }

    @Override
    public void powerCycle(ConnectionPath connectionPath) throws NmmOperationException
    {
        setPowerState(connectionPath, getSocketControlOid(connectionPath), "reboot");
    }

    @Override
    public void powerLock(ConnectionPath connectionPath) throws NmmOperationException
    {
        setPowerState(connectionPath, getSocketControlOid(connectionPath), "lock");
    }

    @Override
    public void powerUnlock(ConnectionPath connectionPath) throws NmmOperationException
    {
        setPowerState(connectionPath, getSocketControlOid(connectionPath), "unlock");
    }

    @Override
    public int getPortPowerStatus(ThreadAsmpSession session, int nPort, int nCascadePort, int nConnType) throws SnmpOperationException
    {
        int nState = -1;

        MibMap mm = null;
        switch (nConnType)
        {
            case UnitConnection.TYPE_KVM:
            {
                // To obtain Power State we need to use 3 columns of the Matrix Table
                // InputPort, Switch Channel and PowerStatus
                // once we have them we can find desired row and the PowerState

                Set set = new HashSet();
                set.add("mpServerTableInputPort[]");  // Partial OIDS
                set.add("mpServerTableSwitchChannel[]");
                set.add("mpServerTablePowerStatus[]");
                mm = new AsmpMibAccess(session).get(set);
                // Rows are found by walking the InputPort column's keys and appending each key to
                // the other two column names. If no row matches port and channel, the result stays
                // -1. If several rows match, the last one read wins.
                Map map = (Map) mm.get("mpServerTableInputPort[]");
                if (map != null)
                {
                    Iterator iter = map.keySet().iterator();
                    while (iter.hasNext())
                    {
                        String szKey = (String) iter.next();
                        if (TypeConversion.asInt(mm.get("mpServerTableInputPort" + szKey), -1) == nPort)
                        {
                            //  Since there is SwitchChannel, we could have more than one entry
                            // with the same port, but only one entry could match both parameters
                            if (TypeConversion.asInt(mm.get("mpServerTableSwitchChannel" + szKey), -1) == nCascadePort)
                            {
                                String szState = TypeConversion.asString(mm.get("mpServerTablePowerStatus" + szKey), "unknown");
                                if (szState.equals("on"))
                                    nState = 1;
                                else if (szState.equals("off"))
                                    nState = 2;
                                else
                                    nState = 0;
                            }
                        }
                    }
                }
                else
                    nState = 0;
                break;
            }
            // -1 marks a type with no power status, as opposed to 0 for an unknown state.
            default:
            {
                Trace.logInfo("MpuPowerSupport:getPortPowerStatus", "Can not obtain power status for connection of type: " + nConnType);
                nState = -1;  // Connection type does not have power status so we do not need to report one as error
            }
        }

        return nState;
    }

    @Override
    protected void updateStatus(long lOid, int nPort, int nSocket, int nStatus)
    {
        // SPC ports are reported in the 100 range
        if (nPort < SPC_PORT_OFFSET)
            nPort = nPort + SPC_PORT_OFFSET;

        super.updateStatus(lOid, nPort, nSocket, nStatus);
    }

    @Override
    protected int getPowerUnitIndex(UnitConnection uc)
    {
        if (uc != null)
        {
            String szConnectionId = uc.getConnectionId();
            int nConnType = uc.getType();

            // For chained types 4 and 11, id "3.2" gives 2 and "1.2" gives 0. A non-numeric part
            // also gives 0. An id without exactly one dot falls back to the user port.
            if (nConnType == UnitConnection.TYPE_SPC || nConnType == UnitConnection.TYPE_PMD)
            {
                // Chained connection Ids are expected as <appliance port type>.<device index>
                String[] szArgs = szConnectionId.split("\\.");
                if (szArgs.length == 2) // Only one "." is allowed so there has to be 2 entries in the array
                {
                    try
                    {
                        int nAppliancePortType = Integer.parseInt(szArgs[0]);
                        int nDeviceIdxOrPort = Integer.parseInt(szArgs[1]);
                        if (nAppliancePortType == 3)
                            return nDeviceIdxOrPort;
                        else // This configuration is not supported
                            return 0;
                    }
                    catch (NumberFormatException nfe)
                    {
                        Trace.logInfo("CcmPowerSupport:getPowerUnitIndex", "Connection Id " + szConnectionId + " does not have the expected format.");
                        return 0;
                    }
                }
                else
                    return uc.getUserPort();
            }
            else
                return uc.getUserPort(); // For all non-chained power calls the port would be the PDU index
        }

        // A null connection gives index 0.
        return 0;
    }

    private String getSocketControlOid(ConnectionPath cp)
    {
        // If the port number cannot be read, it stays -1 and the PDU table is used.
        int pduPortNum = -1;
        try
        {
            pduPortNum = cp.getPowerDevicePortNumber();
        }
        catch (Exception ex)
        {
            Trace.logError("MpuPowerSupport.getPduControlOid", "Error getting PDU port number");
        }

        // The bounds are inclusive, so 11 and 29 both select the RPC table.
        if ((pduPortNum < 11) || (pduPortNum > 29))
        {
            return "mpPduSocketTableControl";
        }
        else
        {
            // Outlets 11 to 29 use the RPC socket table
            return "mpRpcSocketTableControl";
        }
    }
}
