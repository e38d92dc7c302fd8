/*
 * Enforces each issuer's basic constraints against depth, the count of links already accepted, and
 * reports a violation for a link at once.
 */
package com.valtarex.pki.x509.validation;

import com.valtarex.pki.x509.CertHelper;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks the basic constraints of the issuer certificates along the chain.
 */
class UsageValidator implements Validator
{
    final UsageValidatorFactory factory;
    
    /**
     * Incremented only when a link passes, so a rejected link does not advance it.
     */
    private int depth;
    
    UsageValidator(UsageValidatorFactory factory)
    {
        this.factory = factory;
        depth = 0;
    }
    
    @Override
    public Collection startValidation(String hostname)
    {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection validateLink(X509Certificate subject, X509Certificate issuer)
    {
        if (issuer != null)
        {
            // The JDK returns -1 when the issuer is not a CA; otherwise this is its path length
            // limit, or Integer.MAX_VALUE when unlimited.
            int length = issuer.getBasicConstraints();
            if (length == -1)
            {
                // A non-CA issuer is still accepted when CertHelper.isIssuer holds for the issuer
                // paired with itself.
                if (!CertHelper.isIssuer(issuer, issuer))
                {
                    return Arrays.asList(new ValidationError[] { new CertificateDnError(subject) });
                }
            }
            else if (length < depth)
            {
                // For example, the second link runs at depth 1, so an issuer with path length 0
                // fails because 0 < 1, while the first link, at depth 0, accepts it.
                return Arrays.asList(new ValidationError[] { new CertificateIndexError(issuer, length) });
            }
        }
        
        depth++;
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection completeValidation()
    {
        return Collections.EMPTY_LIST;
    }
}
