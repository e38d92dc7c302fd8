/*
 * Counts chain certificates up to and including the first subject found in the factory's trust
 * anchors. At completion it reports a chain that never became trusted, or one longer than the
 * factory's maximum.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks that the chain reaches a trusted certificate within the maximum
 * chain length.
 */
class TrustValidator implements Validator
{
    final TrustValidatorFactory factory;
    
    /**
     * Number of subjects seen up to and including the first trusted one; counting stops once
     * trusted is set.
     */
    private int certCount;
    private boolean trusted;
    
    TrustValidator(TrustValidatorFactory factory)
    {
        this.factory = factory;
        certCount = 0;
        trusted = false;
    }
    
    @Override
    public Collection startValidation(String hostname)
    {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection validateLink(X509Certificate subject, X509Certificate issuer)
    {
        if (!trusted)
        {
            // Only subjects are looked up, so an anchor that appears only as the last link's
            // issuer is not found. Membership is decided by the collection's contains.
            if (TrustValidatorFactory.getTrustAnchors(this.factory).contains(subject))
            {
                trusted = true;
            }
            
            certCount++;
        }
        
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection completeValidation()
    {
        if (!trusted)
        {
            return Arrays.asList(new ValidationError[] { new PlainValidationError() });
        }
        
        // For example, leaf, intermediate and then anchor give certCount 3, and with maxLength 2
        // this reports 3. The one-argument factory constructor passes Integer.MAX_VALUE, so that
        // limit is never exceeded.
        if (certCount > TrustValidatorFactory.getMaxLength(this.factory))
        {
            return Arrays.asList(new ValidationError[] { new IntegerValueError(certCount) });
        }
        
        return Collections.EMPTY_LIST;
    }
}
