/*
 * Represents a target device whose name is pushed to or pulled from a unit through MIB variables
 * on the connection's session. pushName sends the name, input port and rip id, plus the switch
 * channel for objects built with one, in one ordered set, followed by the table control value.
 * pullName reads one name variable keyed by the index given to the single-argument constructor.
 * MIB failures are logged and rethrown as NmmOperationException.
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

public class PushPullKvmTargetObject extends PushPullObject
{
    protected String m_portID = null;
    protected String m_ripID = null;
    protected String m_channelID = null;

    public PushPullKvmTargetObject( String name, String port, String rip )
    {
        super( name, "avctCategoryTargetDevice" );

    	m_portID = port;
        m_ripID = rip;
    }

    /**
     * Only this constructor sets the channel, and that is what makes isKvmCascadeTarget return
     * true.
     */
    public PushPullKvmTargetObject( String name, String port, String rip, String chan )
    {
        super( name, "avctCategoryTargetDevice" );

    	m_portID = port;
        m_ripID = rip;
    	m_channelID = chan;
    }

    public PushPullKvmTargetObject( String index )
    {
        super( "", "avctCategoryTargetDevice" );

        m_index = index;
    }

    /**
     * True exactly when a channel was given at construction.
     */
    public boolean isKvmCascadeTarget()
    {
        return ( m_channelID != null );
    }

    public String getPort()
    {
		return m_portID;
    }

    public String getRip()
    {
		return m_ripID;
    }

    public String getChannel()
    {
		return m_channelID;
    }

    @Override
    public void pushName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
		LinkedHashMap mibValueMap = new LinkedHashMap();
	
		mibValueMap.put( "mpModifiedServerName", getName() );
		mibValueMap.put( "mpServerInputPort", getPort() );
		// The rip id is put even when it is null or empty.
		mibValueMap.put( "mpServerRipId", getRip( ) );

		// Plain targets send four variables; cascade targets also send the channel, for five.
		if ( isKvmCascadeTarget() )
			mibValueMap.put( "mpServerSwitchChannel", getChannel() );

		mibValueMap.put( "mpUpdateServerTableControl", new Integer(2) );

		AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
        try 
        {
            ama.set(mibValueMap);
        }
		catch ( SnmpOperationException soe )
        {
            Trace.logError( "mpuPlugin", "PushTargetObject pushName called", soe );
        	throw new NmmOperationException( soe );
        }
    }

    @Override
    public String pullName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
    	HashSet mibValueSet = new HashSet();
    	// Example: index "7" gives "mpServerTableServerName[7]".
    	String key = "mpServerTableServerName" + "[" + m_index + "]";
    	mibValueSet.add( key );

    	AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
        try 
        {
            MibMap map = ama.get( mibValueSet );
            return (String)map.get(key);
        }
		catch ( SnmpOperationException soe )
        {
            Trace.logError( "mpuPlugin", "PushTargetObject pushName called", soe );
        	throw new NmmOperationException( soe );
        }
    }
}
