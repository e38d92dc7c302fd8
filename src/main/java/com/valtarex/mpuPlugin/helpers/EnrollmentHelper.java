package com.valtarex.mpuPlugin.helpers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.net.IpAddress;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentOperationInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.GlobalPropertiesInterface;
import com.valtarex.mpuPlugin.utils.PluginGlobalProperties;
import com.valtarex.mpuPlugin.utils.PluginProperties;
import com.valtarex.protocols.adsap2.Adsap2Client;
import com.valtarex.protocols.adsap2.Adsap2ConnectionPool;
import com.valtarex.protocols.adsap2.Adsap2Key;
import com.valtarex.protocols.adsap2.Adsap2StatusReply;
import com.valtarex.protocols.asmp.AsmpConnectionPool;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Performs the enrollment steps (security mode, certificates, auth servers,
 * trap destinations) against an MPU appliance.
 */
public class EnrollmentHelper implements GlobalPropertiesInterface 
{
    // Trace context
    private static final String TRACE_CONTEXT = "EnrollmentHelper";
    
    // secure mode settings
    public static final Integer TRUSTALL_VALUE = new Integer(1);
    public static final Integer SECURE_VALUE = new Integer(2);
    
    protected String m_ipAddress;   // address of the appliance
    protected String m_unitName;    // name of appliance from AvctName
    protected boolean m_bSecure;    // is this enrollment secure
    protected Long m_unitOid;       // oid of appliance being enrolled
    
    protected DSViewInterface m_dsIface;         // DS Global Data and API Interface
    protected Map m_entityMap;                   // entity properties of the appliance
    protected Unit m_unit;                       // Nmm Unit object instantiated with above Map

    // Shared MPU Global Props class
    private static PluginProperties m_glbProps;

    // Unused IP address
    protected String m_szUnusedAddress = null;


    /**
     * Private, so every instance is built from an entity map.
     */
    @SuppressWarnings("unused")
    private EnrollmentHelper()
    {
        //not used
    }

    
    public EnrollmentHelper( DSViewInterface iface, Map entityMap, boolean bSecure )
                throws NmmOperationException
    {
        m_dsIface = iface;
        m_ipAddress = (String)entityMap.get( "AvctAddress" );
        m_unitName = (String)entityMap.get( "AvctName" );
        m_unitOid = (Long)entityMap.get( "AvctOid" );
        m_bSecure = bSecure;
        m_entityMap = entityMap;
        // m_unitOid has already kept the original value. From here on the caller's map, which is
        // also m_entityMap, carries -1 for AvctOid, so the Unit and every later read of
        // m_entityMap see -1.
        entityMap.put( "AvctOid", new Long( -1L ) );
        m_unit = new Unit( entityMap );

        // m_glbProps is static, so each new helper reassigns the one instance shared by all
        // helpers.
        m_glbProps = PluginGlobalProperties.getInstance();
    }


    /**
     * Same as the three-argument form with bSecure false.
     */
    public EnrollmentHelper( DSViewInterface iface, Map entityMap )
            throws NmmOperationException
    {
        //m_bSecure will be set to false;
        this(iface,entityMap, false);        
    }


    public void updateCerts( Map certsMap )
    {
        m_unit.updateCerts( certsMap );
    }

    
    /**
     * Sets the security mode on the unit.
     * @param bSecure true for secure mode, false for TrustAll mode
     * @throws DSViewException
     */
    public void setSecurityMode( boolean bSecure ) throws DSViewException, NmmOperationException
    {

        EnrollmentFeatureInterface efi =
            (EnrollmentFeatureInterface)m_unit.getNmm().getFeatureInterface( "Enrollment" );

        String szSecure = bSecure ? "TRUE" : "FALSE";
        // A missing Enrollment feature or a missing SecureModeOperation both end in
        // DSViewException naming the appliance address.
        if (efi != null)
        {
            EnrollmentOperationInterface eoi =
                efi.getOperation( "SecureModeOperation" );
            Properties props = efi.getOperationProperties( "SecureModeOperation" );
            
            if (eoi != null)
            {
            	Trace.logInfo( TRACE_CONTEXT, "SMTB:156 Calling enroll() with bSecure=" + szSecure +
            			" and properties: " + props.toString() );
                // The bSecure argument decides the mode sent, not the m_bSecure flag given to the
                // constructor.
                eoi.enroll( m_unit, bSecure, props );
            }
            else
            {
                throw new DSViewException( "Unable to find SecureModeOperation for " + m_ipAddress );
            }
        }
        else
        {
            throw new DSViewException( "Unable to find EnrollmentInterface for " + m_ipAddress);
        }
    }


    /**
	 * Sets the certificate on the unit.
     * @throws DSViewException
	 */
	public Map setCertificates() throws NmmOperationException, DSViewException
	{
        Map retMap = new HashMap();

        // Besides returning the size, this may write a new AvctApplianceKeySize into m_entityMap's
        // extended properties.
        String szNewCertKeySize = getApplianceCertKeySize();

        // The key size used to connect to the unit may differ from the new one.
        String szConnectionKeySize;

        // If the stored appliance certificate can tell us the connection key size,
        // use it.  Otherwise, connect with the new value.
        if (!m_entityMap.containsKey ("AvctUnitCertificate"))
        {
            // No stored cert, connect with the new value.
            szConnectionKeySize = szNewCertKeySize;
        }
        else
        {
            // The stored cert is present.  Try to read the key size from it.
            if ((m_entityMap.get ("AvctUnitCertificate")).toString().contains ("2048 bits"))
            {
                szConnectionKeySize = "2048";
            }
            else if ((m_entityMap.get ("AvctUnitCertificate")).toString().contains ("1024 bits"))
            {
                szConnectionKeySize = "1024";
            }
            else
            {
                // The key size could not be parsed from the toString() output.
                szConnectionKeySize = szNewCertKeySize;
            }
        }

        Trace.logInfo(TRACE_CONTEXT, "[ADSAP2] setCertificates(): Connection key = " + szConnectionKeySize + ", New cert key = " + szNewCertKeySize);
        
        // Cert helpers for the local DSView server
        DSViewCertHelper certHelperConnection = new DSViewCertHelper(szConnectionKeySize);  
        DSViewCertHelper certHelperNewCert = new DSViewCertHelper(szNewCertKeySize);  

        // The certificate of the local DSView server used in the SSL connection
        final X509Certificate x509GlobalDSViewCert = certHelperConnection.getDSViewGlobalCertificate();
        
        // The private key of the local DSView server used in the SSL connection
        final PrivateKey dsviewGlobalPrivateKey = certHelperConnection.getDSViewGlobalPrivateKey();
        
        final UtilityService utilService = m_dsIface.getUtilityService();
        
        // Generate pair for unit....
        final KeyPair keyPair = utilService.generateKeyPair( Integer.parseInt( szNewCertKeySize ) );
        
        // Generated and signed by Global DSView certificate
        X509Certificate x509ApplianceCertificate = 
            utilService.generateSignedCertificate( m_unitName, keyPair, null );

        PrivateKey privateApplianceKey = keyPair.getPrivate();

        // Stays true unless the unit replies that it is in TrustAll mode.
        boolean bForceAuthServer = true;

        // Used to create an Open Socket to the MPU.
        Adsap2Key adsap2Key = 
            new Adsap2Key( m_ipAddress, 
                            dsviewGlobalPrivateKey,
                            x509GlobalDSViewCert,
                            certHelperConnection.getGlobalDSViewApplianceCertificate() );
        
        // An Open Socket/Channel to MPU for sending / receiving notification
        Adsap2Client adsap2Client = null;
        
        // Message Response from MPU after sending message
        Adsap2StatusReply reply = null;
        
       
        try
        {
            // The Status Returned from the MPU after sending Certificate
            int nStatus = -1;
            
            // The connection is authenticated with the key size the unit currently holds, while
            // the certificates sent below use the new size. The two differ when the stored
            // certificate shows one size and the MIB reports another.
            adsap2Client = (Adsap2Client)Adsap2ConnectionPool.getInstance().borrowObject( adsap2Key );
            
            // The parameter order must be: DSView certificate, appliance certificate, appliance private key
            reply = adsap2Client.setCertificates( certHelperNewCert.getDSViewCertificate(), x509ApplianceCertificate, privateApplianceKey );
            
            nStatus = reply.getStatus();
                    
            if( nStatus == 0 )
            {
                // Certificates set, nothing more to do here
            }
            else if( nStatus == 260 )
            {
                Trace.logInfo (TRACE_CONTEXT, "Unit [" + m_unitName + "] in TrustAll Mode");
                x509ApplianceCertificate = certHelperNewCert.getGlobalDSViewApplianceCertificate();
                privateApplianceKey = certHelperNewCert.getGlobalDSViewAppliancePrivateKey();

                bForceAuthServer = false;
            }
            else
            {
                Trace.logInfo (TRACE_CONTEXT, "Unable to set certificate. [" + nStatus + "]");
                throw new DSViewException ();
            }

            // Both the certificates-set and TrustAll states reach this point

            retMap.put( "AvctUnitCertificate", x509ApplianceCertificate );
            // These are the values the caller is expected to store for the unit: the generated
            // pair after status 0, or the global appliance pair after status 260.
            retMap.put( "AvctUnitCertificatePrivateKey", privateApplianceKey );

            // clear from pool
            AsmpConnectionPool.clearByAddress( m_ipAddress );
            
            try
            {
                // Runs after the ASMP pool for this address is cleared, so the auth server update
                // opens a fresh connection. retMap supplies the new certificate and key for that
                // connection.
                updateAuthorizationServers( bForceAuthServer, retMap );
            }
            catch( NmmOperationException e)
            {
                // The unit's certificates are cleared only when this call installed them (status
                // 0). In the TrustAll path nothing was sent to undo. A failed clear is only
                // logged, and the exception is still thrown.
                if( nStatus == 0 )
                {
                    //  clear the certificate.... 
                    Trace.logInfo( TRACE_CONTEXT, "Clearing certificate on unit" );
                    reply = adsap2Client.clearCertificates();
                    
                    if( reply == null || reply.getStatus() != 0 )
                    {
                        Trace.logError( TRACE_CONTEXT, "Unable to clear certificate on unit" );
                    }
                }
                Trace.logError(TRACE_CONTEXT, "Unable to update authorization servers.");
                // This DSViewException, like the one thrown for an unknown status, is caught by
                // the catch (Exception) below and wrapped in another DSViewException.
                throw new DSViewException ();
            }

        }
        catch (IOException ioException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to set certificate." );
            throw new DSViewException (ioException);
        }
        catch (ExceptionRequestFailed erfException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to set certificate." );
            throw new DSViewException (erfException);
        }
        catch (Exception e)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to set certificate." );
            throw new DSViewException (e);
        }
        finally
        {
        	try
            {
                // Runs even when borrowing failed and adsap2Client is still null. Both pools for
                // this address are then cleared whatever the outcome, so no connection to the unit
                // outlives this call.
                Adsap2ConnectionPool.getInstance().returnObject( adsap2Key, adsap2Client );
            }
            catch (Exception e)
            {
                Trace.logError( TRACE_CONTEXT, "Unable to return ADSAP2 Connection to pool" );
            }            
        	
        	//Just close the connection 
        	Adsap2ConnectionPool.clearByAddress( m_ipAddress );
        	AsmpConnectionPool.clearByAddress( m_ipAddress );
        }
        
        return retMap;
    }


    /**
     * Tells the device to use this DSView in its authorization table.
     * @param bForce if true will overwrite the first used position, shifting
     * the existing entries down. Only set to true if
     * we are certain this is the DSVIEW server being used
     * @param certsMap certificates merged into the connection properties
     * @throws NmmOperationException
     */
    protected void updateAuthorizationServers( boolean bForce, Map certsMap ) throws NmmOperationException
    {
        final String szAddressOid = "mpAuthServerAddressTableInetAddress";
        String szUnusedAddressValue = "0.0.0.0";
        String szUnusedIPv6AddressValue = "0:0:0:0:0:0:0:0";

        // Create copy of map to merge with certsMap, don't modify our existing structure
        HashMap newEntityMap = new HashMap();
        // certsMap is applied last, so its certificate and key override the entries copied from
        // m_entityMap. m_entityMap itself is left unchanged.
        newEntityMap.putAll( m_entityMap );
        newEntityMap.putAll( certsMap );

        PluginAsmpConnection conn = new PluginAsmpConnection();

        try
        {
            conn.openConnection( newEntityMap );

            // Determine the address in human readable format used to hit that appliance
            String szAuthServerAddress = conn.getHostAddress();

            // Open ASMP Connection to appliance to send the set
            final AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );

            // Read the MIB version of the device
            Integer majorValue = (Integer)ama.get( "mpMibMajorVersion" );
            Integer minorValue = (Integer)ama.get( "mpMibMinorVersion" );

            // Fails early if the auth server address cannot be resolved
            InetAddress.getByName(szAuthServerAddress);

            // Retrieve the current set of auth servers for the unit
            AsmpMibAccess asma = new AsmpMibAccess( conn.getAsmpSession() );
            final MibMap mm = (MibMap)asma.get( szAddressOid + "[]" );

            Map updateAuthServersMap = new HashMap();
            boolean bAuthServerAdded = false;
            String ipAddrAuthServerShift = null;

            // for each row in the table of auth servers
            Iterator iter = mm.entrySet().iterator();
            while( iter.hasNext() )
            {
                Map.Entry mapEntry = (Map.Entry)iter.next();
                String szKey = (String)mapEntry.getKey();               // table index 1 2 ...max
                String szIpAddress = mapEntry.getValue().toString();    // current IP in array
                Trace.logInfo( TRACE_CONTEXT, "AuthServerAddress[" + szKey + "]=[" + szIpAddress + "]" );

                // Insertion logic for auth servers.
                if( !bAuthServerAdded )
                {
                    // if first index w/o any thing in it.
                    if( szIpAddress.equals( szUnusedAddressValue ) || szIpAddress.equals( szUnusedIPv6AddressValue ) )
                    {
                        // set first index because open position
                        Trace.logInfo( TRACE_CONTEXT, "Unused position, now filling..." );
                        updateAuthServersMap.put( szAddressOid+szKey, new IpAddress(szAuthServerAddress) );
                        bAuthServerAdded = true;
                    }
                        // otherwise, if we are already in the table do nothing.
                    else if( szIpAddress.equals( szAuthServerAddress ) )
                    {
                        // already in table, done.
                        Trace.logInfo( TRACE_CONTEXT, "Already in table, done..." );
                        bAuthServerAdded = true;
                    }
                        // otherwise, if we are forcing, overwrite first index
                    else if( bForce )
                    {
                        Trace.logInfo( TRACE_CONTEXT, "Forcing into table, shifting existing..." );
                        // shift and force.
                        ipAddrAuthServerShift = szIpAddress;
                        updateAuthServersMap.put( szAddressOid+szKey, new IpAddress( szAuthServerAddress ) );
                        bAuthServerAdded = true;
                    }
                }
                else
                {
                    // if we shifted and there is a place to put it then do so.
                    if( !szIpAddress.equals( "0.0.0.0" ) && !szIpAddress.equals( "0:0:0:0:0:0:0:0" ) )
                    {
                        // if not already in table, shift everything to the next index.
                        if( !szIpAddress.equals( szAuthServerAddress ) )
                        {
                            // Each occupied row takes the carried address and hands its own
                            // address on. If no unused row follows, the last carried address is
                            // not written anywhere.
                            if( ipAddrAuthServerShift != null )
                            {
                                Trace.logInfo( TRACE_CONTEXT, "Forcing into table, shifting existing..." );
                                // put the shifted address here and remember the replaced one for the next slot.
                                updateAuthServersMap.put( szAddressOid+szKey, ipAddrAuthServerShift );
                                ipAddrAuthServerShift = szIpAddress;
                            }
                        }
                        else
                        {
                            // A second row holding this server's address after it was placed is
                            // reset to the IPv4 unused value.
                            Trace.logInfo( TRACE_CONTEXT, "Already in table, duplicate, clearing..." );
                            updateAuthServersMap.put( szAddressOid + szKey, new IpAddress ( szUnusedAddressValue ) );
                        }
                    }
                    else
                    {
                        Trace.logInfo( TRACE_CONTEXT, "Unused position found." );
                        // An unused row ends the shift: the carried address lands here and later
                        // rows are left unchanged.
                        if( ipAddrAuthServerShift != null )
                        {
                            // put the one we moved is to the next position.
                            updateAuthServersMap.put( szAddressOid+szKey, ipAddrAuthServerShift );
                            ipAddrAuthServerShift = null;
                        }
                    }
                }
            }

            // The table is written only when at least one row changed, all rows in one set.
            if( updateAuthServersMap.size() > 0 )
            {
                Trace.logInfo( TRACE_CONTEXT, "Making [" + updateAuthServersMap.size() + "] changes to the auth server table." );
                AsmpMibAccess asmaSet =  new AsmpMibAccess( conn.getAsmpSession() );
                asmaSet.set( updateAuthServersMap );
            }

        } 
        catch ( NmmOperationException noException )
        {
            // Rethrown as-is so the final catch (Exception) does not wrap it a second time.
            throw noException;
        }
        catch (SnmpOperationException soeException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to update authorization server." );
            // SNMP, I/O and request failures become NmmCommunicationException. Anything else
            // becomes NmmOperationException below.
            throw new NmmCommunicationException (soeException);
        }
        catch (IOException ioException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to update authorization server." );
            throw new NmmCommunicationException (ioException);
        }
        catch (ExceptionRequestFailed erfException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to update authorization server." );
            throw new NmmCommunicationException (erfException);
        } 
        catch (Exception exception)
        {
            Trace.logError (TRACE_CONTEXT, "Unable to update authorization server", exception);
            throw new NmmOperationException (exception);
        }
        finally
        {
            try
            {
                // Close connection
                conn.closeConnection();
            }
            catch (Exception exception)
            {
                // dont allow to shutdown process but log error
                Trace.logError (TRACE_CONTEXT, "Failed To Return ASMP Connection", exception );
            }
        }
    }


    /**
     * Sets the trap destination(s) on the unit
     *
     * @param bForce if true will overwrite any current trap destinations and set this DSView server as
     * the only trap destination
     *
     * @throws DSViewException
     */
    public void setTrapDestination( boolean bForce ) throws DSViewException, NmmOperationException
    {
        Trace.logInfo (TRACE_CONTEXT, "Performing setTrapDestination() of operation.");

        EnrollmentFeatureInterface efi = (EnrollmentFeatureInterface)m_unit.getNmm().getFeatureInterface("Enrollment");
        
        Properties props;
        
        // As in setSecurityMode, a missing feature or operation throws DSViewException.
        if (efi != null)
        {
            EnrollmentOperationInterface eoi = efi.getOperation("MpuTrapDestinationOperation");
            props = efi.getOperationProperties("MpuTrapDestinationOperation");
            
            if (eoi != null)
            {
                // bForce is passed in the position that setSecurityMode uses for the secure flag.
                eoi.enroll(m_unit, bForce, props);
            }
            else
            {
                throw new DSViewException ("Unable to find set security mode for " + m_ipAddress);
            }
        }
        else
        {
            throw new DSViewException ("Unable to find Enrollment interface for " + m_ipAddress);
        }

    }



    /**
     * Clears the certificate from the appliance.
     */
    public void clearCertificates() throws DSViewException
    {
        /*
         * Prerequisite: X509 Certificates set on the appliance.
         */
        Trace.logInfo (TRACE_CONTEXT, "clearCertificates() called" );

        // Derive the certificate key size from existing stored size
        Map extProps = (Map)m_entityMap.get( "AvctExtendedProperties" );
        // Unlike setCertificates, the unit is not queried here: only the stored size is used.
        // AvctExtendedProperties must be present, and the lookup happens before the try block.
        String szCertKeySize = (String)extProps.get( "AvctApplianceKeySize" );

        // Cert helper for the local DSView server
        DSViewCertHelper certHelper = new DSViewCertHelper( szCertKeySize );  

        // The certificate of the local DSView server used in the SSL connection.
        // The stored key size is used here rather than a newly queried one.
        final X509Certificate dsviewSystemCert = certHelper.getDSViewCertificate( m_unitOid );
        
        // The private key of the local DSView server used in the SSL connection
        final PrivateKey dsviewSystemPrivateKey = certHelper.getDSViewPrivateKey( m_unitOid );

        boolean bForceAuthServer = true;
        
        // Keys and Certs used by the SSL connection, with the certificate of the remote appliance
        Adsap2Key adsap2Key = 
            new Adsap2Key( m_ipAddress,
                           dsviewSystemPrivateKey,
                           dsviewSystemCert,
                           getApplianceCert( szCertKeySize ) );
        
        // An Open Socket/Channel to MPU for sending / receiving notification
        Adsap2Client adsap2Client = null;

        // Message Response from MPU after sending message
        Adsap2StatusReply reply = null;

        try
        {
            //do not clear certificates in userNamePassword mode
            if ( ! m_glbProps.getBoolean( "UseUserNamePassword", false ) )
            {
                adsap2Client = (Adsap2Client)Adsap2ConnectionPool.getInstance().borrowObject( adsap2Key );
                reply = adsap2Client.clearCertificates();
            }
        }
        catch (IOException ioException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to clear certificate." );
            throw new DSViewException (ioException);
        }
        catch (ExceptionRequestFailed erfException)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to clear certificate." );
            throw new DSViewException (erfException);
        }
        catch (Exception e)
        {
            Trace.logInfo (TRACE_CONTEXT, "Unable to clear certificate." );
            throw new DSViewException (e);
        }
        finally
        {
        	try
            {
                // The reply from clearCertificates is not checked. Only thrown exceptions reach
                // the caller, wrapped in DSViewException.
                Adsap2ConnectionPool.getInstance().returnObject( adsap2Key, adsap2Client );
            }
            catch (Exception e)
            {
                Trace.logError( TRACE_CONTEXT, "Unable to return ADSAP2 Connection to pool" );
            }
        	
        	//Just close the connection
            Adsap2ConnectionPool.clearByAddress( m_ipAddress );
        	AsmpConnectionPool.clearByAddress( m_ipAddress );
        }

    }

    /**
     * Get a list of all the auth servers and clear the entries matching
     * the address of this DSView server.
     * @throws DSViewException
     */
    public void clearAuthServers() throws DSViewException
    {
        final String szAddressOid = "mpAuthServerAddressTableInetAddress";
        String szUnusedAddressValue = "0.0.0.0";
        String szUnusedIPv6AddressValue = "0:0:0:0:0:0:0:0";


        
        PluginAsmpConnection conn = new PluginAsmpConnection();

        try
        {
            conn.openConnection( m_entityMap);

            // Determine the address in human readable format used to hit that appliance
            String szAuthServerAddress = conn.getHostAddress();
            InetAddress inetA = InetAddress.getByName(szAuthServerAddress);

            // Open ASMP Connection to appliance to send the set
            final AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );
            Integer majorValue = (Integer)ama.get( "mpMibMajorVersion" );
            Integer minorValue = (Integer)ama.get( "mpMibMinorVersion" );

            // Retrieve the current set of auth servers for the unit
            AsmpMibAccess asma = new AsmpMibAccess( conn.getAsmpSession() );
            final MibMap mm = (MibMap)asma.get( szAddressOid + "[]" );

            Map updateAuthServersMap = new HashMap();

            // for each row in the table of auth servers
            Iterator iter = mm.entrySet().iterator();
            while( iter.hasNext() )
            {
                Map.Entry mapEntry = (Map.Entry)iter.next();
                String szKey = (String)mapEntry.getKey();               // table index 1 2 ...max
                String szIpAddress = mapEntry.getValue().toString();    // current IP in array

                Trace.logInfo (TRACE_CONTEXT, "AuthServerAddress[" + szKey + "]=[" + szIpAddress + "]" );
                // The match is an exact string comparison, so the table value and getHostAddress()
                // must use the same text form of the address.
                if( szIpAddress.equals( szAuthServerAddress )  )
                {
                    Trace.logInfo (TRACE_CONTEXT, "Found address, clearing..." );
                    // An IPv6 entry is reset with the all-zero IPv6 string. Otherwise the IPv4
                    // unused string is written.
                    if( inetA instanceof Inet6Address )
                    {
                        updateAuthServersMap.put( szAddressOid+szKey, new String(szUnusedIPv6AddressValue) );
                    }
                    else if( szAddressOid.equals( "mpAuthServerAddressTableInetAddress" ) )
                    {
                        updateAuthServersMap.put( szAddressOid+szKey, new String(szUnusedAddressValue) );
                    }
                    else
                           //used only for IP4
                        updateAuthServersMap.put( szAddressOid+szKey, new IpAddress( szUnusedAddressValue ) );
                }
            }

            if( updateAuthServersMap.size() > 0 )
            {
                Trace.logInfo (TRACE_CONTEXT, "Making [" + updateAuthServersMap.size() + "] changes to the auth server table." );
                AsmpMibAccess asmaSet =  new AsmpMibAccess( conn.getAsmpSession() );
                asmaSet.set( updateAuthServersMap );
            }

        } // end try

        catch (Exception exception)
        {
            // Every failure is only logged. This method returns normally and the declared
            // DSViewException is never thrown.
            Trace.logError (TRACE_CONTEXT, "Unable to update authorization server", exception);
        }
        finally
        {
            try
            {
                // Close connection
                conn.closeConnection();
            }
            catch (Exception exception)
            {
                // dont allow to shutdown process but log error
                Trace.logError (TRACE_CONTEXT, "Failed To Return ASMP Connection", exception );
            }
        }
    }

    public X509Certificate getApplianceCert( String certKeySize ) throws DSViewException
    {   
        // Check if it is present in appliance entity map; the map may be null
        if( (m_entityMap!=null) && m_entityMap.containsKey( "AvctUnitCertificate" ) )
        {
            return (X509Certificate)m_entityMap.get( "AvctUnitCertificate" );
        }
        else
        {
            // we don't have an appliance cert
            // use the global appliance certificate
            DSViewCertHelper certHelper = new DSViewCertHelper( certKeySize );  
            return certHelper.getGlobalDSViewApplianceCertificate();
        }
    }

    // 1) determine if the saved key size is the same as the current key size
    // 2) if the sizes do not agree, use the current size for key gen
    // 3) return the revised key size in the ret value.
    private String getApplianceCertKeySize() throws NmmOperationException
    {
        ArrayList mibVars = new ArrayList();
        String szCertNewKeySize = new String();
        String szCertStoredKeySize;

        Map extProps = (Map)m_entityMap.get( "AvctExtendedProperties" );
        szCertStoredKeySize = (String)extProps.get( "AvctApplianceKeySize" );
        Trace.logInfo( "getApplianceCertKeySize()", "Stored key size is " + szCertStoredKeySize );
        mibVars.add( "CertKeySize" );

        try
        {
            Trace.logInfo( "getApplianceCertKeySize()", "Querying appliance MIB for cert size" );
            Map mibValues = PluginAsmpHelper.getMibData( m_entityMap, mibVars );

            if( mibValues != null && mibValues.containsKey( "CertKeySize" ) )
            {
                // The value comes back with a text prefix; only the part
                // from index 11 on is the key size.
                szCertNewKeySize = mibValues.get( "CertKeySize" ).toString().substring( 11 );

                Trace.logInfo( "getApplianceCertKeySize()", "Key size retrieved from MIB is " + 
                                                                szCertNewKeySize );
            }
            else
            {
                // No key size in the MIB data, keep the stored one.
                szCertNewKeySize = szCertStoredKeySize;
                Trace.logInfo( "getApplianceCertKeySize()", "MIB map was null or empty, new key will be " +
                                                                               szCertNewKeySize );
            }
        }
        catch( Exception e )
        {
            // On any failure (e.g. the unit is not accessible) fall back to
            // the stored key size and leave it unchanged.
            Trace.logInfo( "EnrollmentHelper:getApplianceCertKeySize()",
                            "Query failed, returning stored size of " + szCertStoredKeySize );
            // Every failure, including a bad MIB value, ends with the stored size, and the finally
            // block keeps it.
            szCertNewKeySize = szCertStoredKeySize;
        }
        finally
        {
            // we'll only update the cert's key size value if the retrieved one is actually
            // valid and different from the old one.
            if( !szCertNewKeySize.equals( szCertStoredKeySize ) &&
                            (szCertNewKeySize.equals( "1024" ) || szCertNewKeySize.equals( "2048" )) )
            {
                Trace.logInfo( "getApplianceCertKeySize()", "New key is different and valid: " +
                                                                        szCertNewKeySize );
                extProps.put( "AvctApplianceKeySize", szCertNewKeySize );
                // Drop the new value into our map
                m_entityMap.put( "AvctExtendedProperties", extProps );
            }
            else
            {
                // Same or invalid, keep the stored key size
                Trace.logInfo( "getApplianceCertKeySize()", "New key is same or invalid: " + 
                                                                        szCertNewKeySize );
                szCertNewKeySize = szCertStoredKeySize;
            }
        }

        return szCertNewKeySize;
    }
}
