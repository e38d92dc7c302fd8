package com.valtarex.mpuPlugin.nmms.model;

import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The chain of connections from an appliance port to a target, user side first: e.g. appliance ->
 * cascade switch -> server, or appliance -> power device -> socket of a server.
 */
public class ConnectionPath
{
    /** Cascade levels followed up from the target at most. */
    private static final int MAX_LENGTH = 4;

    private List m_segments = new ArrayList();

    public ConnectionPath( UnitConnection targetSideSegment )
    {
        m_segments.add( targetSideSegment );
    }

    public ConnectionPath( UnitConnection userSideSegment, UnitConnection targetSideSegment )
    {
        m_segments.add( userSideSegment );
        m_segments.add( targetSideSegment );
    }

    /**
     * Path to a target entity: its first user-side connection named in "AvctAConnections" (by
     * AvctOid; any user-side connection if the list is absent), then the connections above it
     * up to an appliance.
     */
    public ConnectionPath( Nmm nmm, Map targetMap ) throws NmmOperationException
    {
        List refs = (List) targetMap.get( "AvctAConnections" );
        UnitConnection uc = null;
        List conns = new Unit( nmm, targetMap ).getUserSideUnitMappings();
        for ( int n = 0; conns != null && n < conns.size() && uc == null; n++ )
        {
            UnitConnection candidate = (UnitConnection) conns.get( n );
            if ( refs == null || isReferenced( refs, candidate ) )
            {
                uc = candidate;
            }
        }
        while ( uc != null && m_segments.size() < MAX_LENGTH )
        {
            m_segments.add( 0, uc );
            Unit unit = uc.getUserSideUnit();
            conns = unit == null || unit.isAppliance() ? null : unit.getUserSideUnitMappings();
            uc = conns == null || conns.isEmpty() ? null : (UnitConnection) conns.get( 0 );
        }
        if ( m_segments.isEmpty() )
        {
            throw new NmmOperationException( "No connection to the target " + targetMap.get( "AvctOid" ) );
        }
    }

    private static boolean isReferenced( List refs, UnitConnection uc )
    {
        Object oid = uc.getEntityMap().get( "AvctOid" );
        for ( Iterator iter = refs.iterator(); iter.hasNext(); )
        {
            if ( oid != null && oid.equals( ( (Map) iter.next() ).get( "AvctOid" ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the segments, user side first.
     */
    public Iterator iterator()
    {
        return m_segments.iterator();
    }

    public UnitConnection getUserSideSegment()
    {
        return (UnitConnection) m_segments.get( 0 );
    }

    public UnitConnection getTargetSideSegment()
    {
        return (UnitConnection) m_segments.get( m_segments.size() - 1 );
    }

    /**
     * @return the unit the path starts from (the appliance).
     */
    public Unit getUserSideUnit()
    {
        return getUserSideSegment().getUserSideUnit();
    }

    /**
     * @return the appliance port.
     */
    public int getUserPort()
    {
        return getUserSideSegment().getUserPort();
    }

    /**
     * @return the port on the last unit before the target (switch channel or socket), 0 when
     *  the target hangs directly off the appliance.
     */
    public int getCascadePort()
    {
        return m_segments.size() > 1 ? getTargetSideSegment().getUserPort() : 0;
    }

    /**
     * @return the device index of the power device on the path (the number after "3." in its
     *  connection id, 11 to 29 for an RPC device), -1 if there is none.
     */
    public int getPowerDevicePortNumber()
    {
        for ( Iterator iter = m_segments.iterator(); iter.hasNext(); )
        {
            UnitConnection uc = (UnitConnection) iter.next();
            if ( uc.getType() == UnitConnection.TYPE_SPC || uc.getType() == UnitConnection.TYPE_PMD )
            {
                String szConnectionId = uc.getConnectionId();
                return Integer.parseInt( szConnectionId.substring( szConnectionId.indexOf( '.' ) + 1 ) );
            }
        }
        return -1;
    }
}
