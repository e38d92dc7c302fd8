/* Stand-in for the maker's ASMP library (not shipped with this project): an SNMP answer carried over ASMP. */
package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpResponse extends SnmpResponse
{
    AsmpSnmpResponse(int errorStatus, VarBindList list)
    {
        super(errorStatus, list);
    }
}
