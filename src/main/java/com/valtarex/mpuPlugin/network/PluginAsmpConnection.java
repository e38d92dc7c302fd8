package com.valtarex.mpuPlugin.network;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.helpers.EnrollmentHelper;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpConnectionPool;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * An ASMP session to the appliance named by a DSView entity map ("AvctAddress"), taken from the
 * pool of ASMP sessions.
 */
public class PluginAsmpConnection
{
    private String m_szAddress = null;

    private ThreadAsmpSession m_session = null;

    /**
     * @throws NmmOperationException if the entity has no address.
     * @throws IOException if the appliance does not answer.
     * @throws ExceptionRequestFailed if the session request fails.
     */
    public void openConnection( Map entityMap ) throws IOException, ExceptionRequestFailed, NmmOperationException
    {
        String szAddress = (String) entityMap.get( "AvctAddress" );
        if ( szAddress == null )
        {
            throw new NmmOperationException( "The entity has no AvctAddress" );
        }
        m_session = AsmpConnectionPool.getSession( szAddress );
        m_szAddress = szAddress;
    }

    /**
     * @return the open session, null when no connection is open.
     */
    public ThreadAsmpSession getAsmpSession()
    {
        return m_session;
    }

    /**
     * @return this host's address as the appliance sees it.
     */
    public String getHostAddress()
    {
        return m_session.getLocalIpAddress().getHostAddress();
    }

    /**
     * Releases the session to the pool.
     */
    public void closeConnection()
    {
        m_session = null;
    }

    /**
     * Drops the pooled session to the appliance, so the next connection opens a new one (e.g.
     * after the appliance was told to reboot).
     */
    public void closeAsmpSession()
    {
        if ( m_szAddress != null )
        {
            AsmpConnectionPool.clearByAddress( m_szAddress );
        }
    }

    /**
     * The appliance's certificate: the entity's "AvctUnitCertificate", else the global appliance
     * certificate of the key size (as EnrollmentHelper.getApplianceCert).
     */
    public static X509Certificate getApplianceCert( Map entityMap, String szCertKeySize )
            throws NmmOperationException, DSViewException
    {
        // The helper is given a copy: its constructor rewrites AvctOid in the map.
        return new EnrollmentHelper( null, new HashMap( entityMap ) ).getApplianceCert( szCertKeySize );
    }
}
