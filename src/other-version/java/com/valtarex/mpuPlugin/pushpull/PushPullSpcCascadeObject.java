/*
 * Represents a PDU cascade device whose name is pushed to or pulled from a unit through a single
 * MIB variable. Both methods first fetch the unit's MIB version through BaseController and choose
 * the variable from it: the PDU device table at version 3.0 or above, the serial port table below
 * that. pushName keys the variable by the port from the two-argument constructor. pullName keys it
 * by the index from the one-argument constructor. MIB failures are logged and rethrown as
 * NmmOperationException.
 */
package com.valtarex.mpuPlugin.pushpull;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.controllers.BaseController;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.HashSet;
import java.util.LinkedHashMap;

public class PushPullSpcCascadeObject extends PushPullObject
{
    protected String m_portID = null;

    public PushPullSpcCascadeObject( String name, String port )
    {
        super( name, "avctCategoryCascadeDevice" );

    	m_portID = port;
    }

    public PushPullSpcCascadeObject( String index )
    {
        super( "", "avctCategoryCascadeDevice" );

        m_index = index;
    }

    public String getPort()
    {
		return m_portID;
    }

    @Override
    public void pushName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
    	// Units with a MIB version below 3.0 keep the PDU name in the
    	// serial port table instead of the PDU device table.

		LinkedHashMap mibValueMap = new LinkedHashMap();

        String key = "mpPduDeviceTablePduName" + "[" + getPort() + "]";
        String szMibVersion = BaseController.getMibVersion( conn );
        // Parsing to a number lets versions such as "2.5" be compared against 3.0.
        Double dMibVersion = new Double( szMibVersion );

        // Example: port "5" on version "2.5" gives "mpSerialTablePortName[3][5]"; on "3.0" the key
        // stays "mpPduDeviceTablePduName[5]".
        if ( dMibVersion < 3.0 )
        {
            key = "mpSerialTablePortName" + "[3][" + getPort() + "]";
        }

		mibValueMap.put( key, getName() );

		AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
        try 
        {
            ama.set(mibValueMap);
        }
		catch ( SnmpOperationException soe )
        {
            Trace.logError( "mpuPlugin", "PushPullSpcCascadeObject pushName called", soe );
        	throw new NmmOperationException( soe );
        }
    }

    @Override
    public String pullName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
    	// Units with a MIB version below 3.0 keep the PDU name in the
    	// serial port table instead of the PDU device table.

    	HashSet mibValueSet = new HashSet();

    	// Built the same way as in pushName, but from the index rather than the port.
    	String key = "mpPduDeviceTablePduName" + "[" + m_index + "]";
        String szMibVersion = BaseController.getMibVersion( conn );
        Double dMibVersion = new Double( szMibVersion );

        if ( dMibVersion < 3.0 )
        {
                key = "mpSerialTablePortName" + "[3][" + m_index + "]";
        }

    	mibValueSet.add( key );

    	AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
        try 
        {
            MibMap map = ama.get( mibValueSet );
            // The same key string is used to read the value from the returned map.
            return (String)map.get(key);
        }
		catch ( SnmpOperationException soe )
        {
            Trace.logError( "mpuPlugin", "PushPullSpcCascadeObject pushName called", soe );
        	throw new NmmOperationException( soe );
        }
    }
}
