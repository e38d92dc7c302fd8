/*
 * Gates certificate enrollment and deenrollment on the unit's NMM reporting support for the
 * "Certificate" feature. Both methods follow the same path: log the call, fetch the unit's Nmm,
 * and either obtain its certificate feature interface or log an error and throw
 * NmmOperationException.
 */
package com.valtarex.mpuPlugin.nmms.enrollment;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.interfaces.CertificateFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentOperationInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.Properties;

/**
 * CertificateOperation
 * Enrollment operation that requires the unit's NMM to support the
 * certificate feature.
 * 
 */

public class CertificateOperation implements EnrollmentOperationInterface
{
    /**
     * Shared tag for every trace message both methods emit.
     */
    private static final String TRACE_CONTEXT = "CertificateOperation";

    /**
     * enroll
     * 
     * Performs a certificate enrollment operation.
     */
    public void enroll(Unit unit, boolean bSecure, Properties properties)
        throws NmmOperationException 
    {
        Trace.logInfo(TRACE_CONTEXT, "Performing enroll() of operation.");
        Nmm nmm = unit.getNmm();
        // The support check must come first, so the cast below only runs when the Nmm claims the
        // feature.
        if (nmm.isFeatureSupported("Certificate"))
        {
            // Relies on the Nmm returning an object implementing CertificateFeatureInterface for
            // "Certificate"; any other type would raise ClassCastException.
            CertificateFeatureInterface certificateFeature =
                    (CertificateFeatureInterface)
                        nmm.getFeatureInterface("Certificate");
            /* Placeholder for certificates support */
        }
        else
        {
            // Logged here because the exception thrown next carries no message of its own.
            Trace.logError(TRACE_CONTEXT,
                    "CertificateFeature not supported. Support expected.");
            throw new NmmOperationException();
        }
    }

    /**
     * deenroll
     * 
     * Performs a certificate deenrollement operation.
     */
    public void deenroll(Unit unit, Properties properties)
        throws NmmOperationException 
    {
        Trace.logInfo(TRACE_CONTEXT, "Performing deenroll() of operation.");
        Nmm nmm = unit.getNmm();
        // Same gate as enroll, so deenrolling fails exactly where enrolling would.
        if (nmm.isFeatureSupported("Certificate"))
        {
            CertificateFeatureInterface certificateFeature =
                    (CertificateFeatureInterface)
                        nmm.getFeatureInterface("Certificate");
            /* Placeholder for certificates support */
        }
        else 
        {
            Trace.logError(TRACE_CONTEXT,
                    "CertificateFeature not supported. Support expected.");
            throw new NmmOperationException();
        }
    }
}
