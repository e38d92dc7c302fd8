package com.valtarex.mpuPlugin.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Registry of the built-in NMMs. NmmFactory loads each NMM file; the look-ups match the ids each
 * Nmm holds.
 */
public class NmmService
{
    private static final NmmService m_instance = new NmmService();

    private List m_nmms = new ArrayList();

    private NmmService()
    {
    }

    public static NmmService getInstance()
    {
        return m_instance;
    }

    /**
     * @param szPath class-path directory of the NMM files, with its trailing "/".
     */
    public void setBaseDirectory( String szPath )
    {
        NmmFactory.setBasePath( szPath );
    }

    /**
     * Loads an NMM file from the base directory and registers it. A file loaded before (same
     * unique id) replaces the earlier one.
     */
    public synchronized void addNmm( String szFileName ) throws NmmOperationException
    {
        Nmm nmm = NmmFactory.createNmm( szFileName );
        String szUniqueId = nmm.getId( Nmm.ID_TYPE_UNIQUE_ID );
        for ( Iterator iter = m_nmms.iterator(); iter.hasNext(); )
        {
            if ( szUniqueId.equals( ( (Nmm) iter.next() ).getId( Nmm.ID_TYPE_UNIQUE_ID ) ) )
            {
                iter.remove();
            }
        }
        m_nmms.add( nmm );
    }

    /**
     * The entity type is the NMM's "dsview" or "nmmApiType" id.
     */
    public Nmm findNmmByEntityType( String szType ) throws NmmOperationException
    {
        Nmm nmm = findNmm( Nmm.ID_TYPE_DSVIEW, szType );
        return nmm != null ? nmm : findRequiredNmm( Nmm.ID_TYPE_DSVIEW_API, szType );
    }

    public Nmm findNmmBySysObjId( String szSysObjectId ) throws NmmOperationException
    {
        return findRequiredNmm( Nmm.ID_TYPE_SNMP, szSysObjectId );
    }

    public Nmm findNmmByAidpType( String szAidpType ) throws NmmOperationException
    {
        return findRequiredNmm( Nmm.ID_TYPE_AIDP, szAidpType );
    }

    /**
     * @return the ids of the given type over all registered NMMs (empty if none).
     */
    public synchronized Set getIds( String szIdType )
    {
        Set setIds = new HashSet();
        for ( Iterator iter = m_nmms.iterator(); iter.hasNext(); )
        {
            Set set = ( (Nmm) iter.next() ).getIds( szIdType );
            if ( set != null )
            {
                setIds.addAll( set );
            }
        }
        return setIds;
    }

    private Nmm findRequiredNmm( String szIdType, String szId ) throws NmmOperationException
    {
        Nmm nmm = findNmm( szIdType, szId );
        if ( nmm == null )
        {
            throw new NmmOperationException( "No NMM with " + szIdType + " id " + szId );
        }
        return nmm;
    }

    private synchronized Nmm findNmm( String szIdType, String szId )
    {
        for ( Iterator iter = m_nmms.iterator(); iter.hasNext(); )
        {
            Nmm nmm = (Nmm) iter.next();
            Set set = nmm.getIds( szIdType );
            if ( set != null && set.contains( szId ) )
            {
                return nmm;
            }
        }
        return null;
    }
}
