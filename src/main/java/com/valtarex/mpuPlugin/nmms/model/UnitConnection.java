package com.valtarex.mpuPlugin.nmms.model;

import com.valtarex.mpuPlugin.services.Nmm;

import java.util.HashMap;
import java.util.Map;

/**
 * A repository connection ("avctConnection" element): the A end is the user-side unit and port,
 * the Z end the target-side unit.
 */
public class UnitConnection
{
    public static final int TYPE_KVM = 1;
    public static final int TYPE_SERIAL = 2;
    public static final int TYPE_POWER = 3;
    public static final int TYPE_SPC = 4;
    public static final int TYPE_PMD = 11;

    private Nmm m_nmm;

    private Map m_entityMap;

    public UnitConnection( Nmm nmm, HashMap connectionEntity )
    {
        m_nmm = nmm;
        m_entityMap = connectionEntity;
    }

    public Map getEntityMap()
    {
        return m_entityMap;
    }

    public String getConnectionId()
    {
        return (String) m_entityMap.get( "AvctIdentifier" );
    }

    public boolean isConnectionIdNull()
    {
        return getConnectionId() == null;
    }

    /**
     * @return the connection type name, e.g. "avctKvm", "avctSpc", "avctPower".
     */
    public String getConnectionType()
    {
        return (String) m_entityMap.get( "AvctType" );
    }

    /**
     * @return the TYPE_* code of the connection type, 0 if unknown.
     */
    public int getType()
    {
        String szType = getConnectionType();
        if ( "avctKvm".equals( szType ) ) return TYPE_KVM;
        if ( "avctSerial".equals( szType ) ) return TYPE_SERIAL;
        if ( "avctPower".equals( szType ) ) return TYPE_POWER;
        if ( "avctSpc".equals( szType ) ) return TYPE_SPC;
        if ( "avctPmd".equals( szType ) ) return TYPE_PMD;
        return 0;
    }

    /**
     * @return the port on the user-side unit (appliance port, switch channel or socket), -1 if unknown.
     */
    public int getUserPort()
    {
        Integer port = (Integer) m_entityMap.get( "AvctAEndPort" );
        return port == null ? -1 : port.intValue();
    }

    /**
     * @return the user-side unit read from the repository, or null if it cannot be read.
     */
    public Unit getUserSideUnit()
    {
        return getEndUnit( "AvctAEnd" );
    }

    /**
     * @return the target-side unit read from the repository, or null if it cannot be read.
     */
    public Unit getTargetSideUnit()
    {
        return getEndUnit( "AvctZEnd" );
    }

    private Unit getEndUnit( String szEnd )
    {
        Map end = (Map) m_entityMap.get( szEnd );
        try
        {
            return new Unit( m_nmm, ( (Long) end.get( "AvctOid" ) ).longValue() );
        }
        catch ( Exception e )
        {
            return null;
        }
    }
}
