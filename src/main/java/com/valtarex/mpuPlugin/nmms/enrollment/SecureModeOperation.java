/*
 * Sets a unit's security-mode variable over an ASMP connection to one of two configured values,
 * choosing the secure value when bSecure is true and the trust-all value otherwise. A connection
 * is opened for each call and closed in finally. SNMP and I/O failures surface as
 * NmmCommunicationException; any other failure is wrapped in NmmOperationException. deenroll only
 * logs.
 */
package com.valtarex.mpuPlugin.nmms.enrollment;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentOperationInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.util.Properties;

/*******************************************************************************
 * The SecureModeOperation simply sets the appropriate secure mode value - trust_all or secure
 * 
*******************************************************************************/
public class SecureModeOperation implements EnrollmentOperationInterface
{
    private static final String TRACE_CONTEXT = "SecureModeOperation";
    
    /**
     * All three property names are required; the variable names the MIB object and the other two
     * supply the values written to it.
     */
    public static final String SECURITY_MODE_VARIABLE = "securityModeVar";
    public static final String TRUSTALL_SECURITY_VALUE = "trustallValue";
    public static final String SECURE_SECURITY_VALUE = "secureValue";

    public void enroll( Unit unit, boolean bSecure, Properties properties ) throws NmmOperationException 
    {
        Trace.logInfo(TRACE_CONTEXT, "Performing enroll() operation.");

        String szSecurityModeVariable = properties.getProperty( SECURITY_MODE_VARIABLE );
        String szTrustallSecurityValue = properties.getProperty( TRUSTALL_SECURITY_VALUE );
        String szSecureSecurityValue = properties.getProperty( SECURE_SECURITY_VALUE );

        // Checked before any connection is made, so missing configuration fails without touching
        // the unit.
        if ( (null == szSecurityModeVariable) || 
             (null == szTrustallSecurityValue) || 
             (null == szSecureSecurityValue) )
        {
            Trace.logError(TRACE_CONTEXT, "Missing required properties.");
            throw new NmmOperationException();
        }

        // Created outside the try so finally can close it even if openConnection throws.
        NmmAsmpConnection conn = new NmmAsmpConnection();            
        try
        {
            conn.openConnection( unit );        
    
            // Example: with securityModeVar=X and bSecure true, X is set to the secureValue
            // property; with bSecure false it gets trustallValue.
            if ( bSecure )
            {
                Trace.logInfo(TRACE_CONTEXT, "Configuring unit for SECURE mode.");
                new AsmpMibAccess( conn.getAsmpSession() ).set( szSecurityModeVariable, szSecureSecurityValue );
            }
            else
            {
                Trace.logInfo(TRACE_CONTEXT, "Configuring unit for TRUSTALL mode.");
                new AsmpMibAccess( conn.getAsmpSession() ).set( szSecurityModeVariable, szTrustallSecurityValue );
            }
    
        }
        catch ( NmmOperationException noException )
        {
            // Rethrown unchanged so the generic Exception catch below does not wrap it again.
            throw noException;
        }
        catch ( SnmpOperationException soException )
        {
            Trace.logInfo( TRACE_CONTEXT, "enroll(): Unable to set security mode (SnmpOperation exception)." );
            // Transport failures become NmmCommunicationException, keeping them distinct from
            // configuration errors.
            throw new NmmCommunicationException(soException);
        }
        catch ( IOException ioException )
        {
            Trace.logInfo( TRACE_CONTEXT, "enroll(): Unable to set security mode (IO exception)." );
            throw new NmmCommunicationException(ioException);
        }
        catch ( Exception exception )
        {
            Trace.logError( TRACE_CONTEXT, "enroll(): Unable to set security mode.", exception );
            throw new NmmOperationException(exception);
        }
        finally
        {
            try
            {
                // Close errors are only logged, so they neither replace an exception already
                // propagating nor turn a successful set into a failure.
                conn.closeConnection();
            }
            catch ( Exception exception )
            {
                Trace.logError( TRACE_CONTEXT, "enroll(): Failed To Return ASMP Connection", exception  );
            }
        }
    }
    
    public void deenroll( Unit unit, Properties properties ) throws NmmOperationException 
    {
        // The security-mode variable is left as enroll set it.
        Trace.logInfo(TRACE_CONTEXT, "No deenroll() operation to perform.");
    }
}
