/*
 * Records whether the most recent link paired a certificate with itself. At completion it reports
 * a GenericValidationError unless that was so, which means the chain must end on a self-signed
 * link.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks to see if it is possible to trace a signature path to a self-signed
 * root certificate.
 */
class PartialValidator implements Validator
{
    final PartialValidatorFactory factory;
    
    private boolean selfSigned;
    
    PartialValidator(PartialValidatorFactory factory)
    {
        this.factory = factory;
        selfSigned = false;
    }
    
    @Override
    public Collection startValidation(String hostname)
    {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection validateLink(X509Certificate subject, X509Certificate issuer)
    {
        // Overwritten on every link. For example, links leaf-to-CA and then CA-to-CA leave it
        // true, but a chain ending on leaf-to-CA leaves it false. X509Certificate equality
        // compares encoded forms.
        selfSigned = (issuer != null && subject.equals(issuer));
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection completeValidation()
    {
        // With no links at all, the flag is still false and an error results.
        if (!selfSigned)
        {
            return Arrays.asList(new ValidationError[] { new GenericValidationError() });
        }
        
        return Collections.EMPTY_LIST;
    }
}
