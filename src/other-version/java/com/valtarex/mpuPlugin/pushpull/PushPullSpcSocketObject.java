/*
 * Writes a name to, and reads it back from, one socket row of a PDU socket table over ASMP. Each
 * instance is addressed by a device and a socket, given either separately or as a dotted
 * "device.socket" index. pushName and pullName build the same key,
 * "mpPduSocketTableSocketName[device][socket]". pushName sets that key to getName(), and pullName
 * reads it back. Both calls use the session of a connection the caller supplies and never open or
 * close it. An SnmpOperationException from either call is logged and rethrown as
 * NmmOperationException.
 */
package com.valtarex.mpuPlugin.pushpull;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Pushes and pulls a PDU socket name addressed by device and socket.
 */
public class PushPullSpcSocketObject extends PushPullObject
{
    /**
     * Device and socket parts of the MIB key, used verbatim between brackets.
     */
    protected String m_device = null;
    protected String m_socket = null;

    public PushPullSpcSocketObject( String name, String device, String socket )
    {
        // Socket objects are filed under the target-device category.
        super( name, "avctCategoryTargetDevice" );

    	m_device = device;
        m_socket = socket;
    }

    /**
     * Index-only form. The index is "device.socket", as the sockets list keys its rows, and gives
     * the device and the socket.
     */
    public PushPullSpcSocketObject( String index )
    {
        // This form starts with an empty name.
        super( "", "avctCategoryTargetDevice" );

        m_index = index;
        // split takes a regex, so the dot is escaped. "1.8" gives "1" and "8". An index without a
        // dot fails on parts[1] with ArrayIndexOutOfBoundsException, and anything after a second
        // dot is ignored.
        String[] parts = index.split( "\\." );
        m_device = parts[0];
        m_socket = parts[1];
    }

    public String getDevice()
    {
		return m_device;
    }

    public String getSocket()
    {
		return m_socket;
    }

    @Override
    public void pushName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
		LinkedHashMap mibValueMap = new LinkedHashMap();

        // Example: device "1" and socket "8" give "mpPduSocketTableSocketName[1][8]". pullName
        // builds the identical key.
        String key = "mpPduSocketTableSocketName" + "[" + m_device + "]";
        key += "[" + m_socket + "]";
		mibValueMap.put( key, getName() );

		// The session comes from the caller's connection, which must already be open.
		AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
        try 
        {
            ama.set(mibValueMap);
        }
		catch ( SnmpOperationException soe )
        {
            // Only SnmpOperationException is logged and rewrapped as NmmOperationException.
            Trace.logError( "mpuPlugin", "PushPullSpcSocketObject pushName called", soe );
        	throw new NmmOperationException( soe );
        }
    }

    @Override
    public String pullName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
    	HashSet mibValueSet = new HashSet();

    	String key = "mpPduSocketTableSocketName" + "[" + m_device + "]";
        key += "[" + m_socket + "]";
    	mibValueSet.add( key );

    	AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
        try 
        {
            MibMap map = ama.get( mibValueSet );
            // The value stored under the key is cast to String.
            return (String)map.get(key);
        }
		catch ( SnmpOperationException soe )
        {
            Trace.logError( "mpuPlugin", "PushPullSpcSocketObject pushName called", soe );
        	throw new NmmOperationException( soe );
        }
    }
}
