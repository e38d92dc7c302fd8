/*
 * Represents a cascade device whose name is pushed to or pulled from a unit through MIB variables
 * on the connection's session. Objects built with name, port and rip serve pushName, which writes
 * the name, input port and, when present, the rip id in one set, followed by a table control
 * value. Objects built from an index serve pullName, which reads one indexed name variable. In
 * both methods an SnmpOperationException is logged and rethrown as NmmOperationException.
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

public class PushPullKvmCascadeObject extends PushPullObject
{
    protected String m_portID = null;
    protected String m_ripID = null;
    protected String m_channelID = null;

    /**
     * Used for pushName; the index stays null here.
     */
    public PushPullKvmCascadeObject( String name, String port, String rip )
    {
        super( name, "avctCategoryCascadeDevice" );

    	m_portID = port;
        m_ripID = rip;
    }

    /**
     * Used for pullName; the port and rip stay null here.
     */
    public PushPullKvmCascadeObject( String index )
    {
        super( "", "avctCategoryCascadeDevice" );

        m_index = index;
    }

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

		mibValueMap.put( "mpCsModifiedName", getName() );
		mibValueMap.put( "mpCsInputPort", getPort() );
		// The rip id is sent only when it is neither null nor empty.
		if ( ( getRip() != null ) && ( ! getRip() .equals( "" ) ) )
			mibValueMap.put( "mpCsRipId", getRip( ) );

		// LinkedHashMap keeps insertion order, so the control value comes after the fields it goes
		// with.
		mibValueMap.put( "mpUpdateCsTableControl", new Integer(2) );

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
    	// Example: index "4" gives "mpCsTableSwitchName[4]", and the same string is used to read
    	// the value from the reply.
    	String key = "mpCsTableSwitchName" + "[" + m_index + "]";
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
