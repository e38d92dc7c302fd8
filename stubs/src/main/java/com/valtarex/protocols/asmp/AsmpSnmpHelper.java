/* Stand-in for the maker's ASMP library (not shipped with this project): SNMP get and getNext by OID over ASMP.
 * Error status 2 = no such name / end of MIB view, 0x1000 = OID not defined by the appliance's MIB. */
package com.valtarex.protocols.asmp;

import java.util.Map;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.sim.SimulatedAppliance;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.ExceptionUnknownMibName;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.SnmpOperationException;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper
{
    public static AsmpSnmpResponse get(VarBind vb, ThreadAsmpSession session) throws ExceptionRequestFailed
    {
        int[] oid = oid(vb);
        Object value = appliance(session).get(oid);
        if (value == null)
            return new AsmpSnmpResponse(Mib.findByOid(oid) == null ? 0x1000 : 2, new VarBindList());
        return answer(oid, value);
    }

    public static AsmpSnmpResponse getNext(VarBind vb, ThreadAsmpSession session) throws ExceptionRequestFailed
    {
        Map.Entry<int[], Object> next = appliance(session).next(oid(vb));
        return next == null ? new AsmpSnmpResponse(2, new VarBindList()) : answer(next.getKey(), next.getValue());
    }

    private static AsmpSnmpResponse answer(int[] oid, Object value)
    {
        VarBindList list = new VarBindList();
        list.add(new VarBind(new AsnObjectIdentifier(oid), value));
        return new AsmpSnmpResponse(0, list);
    }

    private static int[] oid(VarBind vb) throws ExceptionRequestFailed
    {
        try
        {
            return Mib.NameToOid(vb.getName()).getOidValue();
        }
        catch (ExceptionUnknownMibName e)
        {
            throw new ExceptionRequestFailed(e.getMessage());
        }
    }

    private static SimulatedAppliance appliance(ThreadAsmpSession session) throws ExceptionRequestFailed
    {
        try
        {
            return session.appliance();
        }
        catch (SnmpOperationException e)
        {
            throw new ExceptionRequestFailed(e.getMessage());
        }
    }
}
