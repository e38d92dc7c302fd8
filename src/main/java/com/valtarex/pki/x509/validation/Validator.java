package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * A generic certificate validator.
 */
public interface Validator
{
    /**
     * Signals the certificate validation to begin.
     * 
     * @return a collection containing objects for any problems encountered while
     *         validating certificates
     */
    Collection startValidation(String hostname);
    
    /**
     * Adds a certificate to the certification chain being tested. The
     * certificates must be provided in the order from the user certificate to
     * one of the trust anchors. The trust anchor may be included or omitted.
     * 
     * @param subject
     *            the subject certificate of the chain link being tested
     * @param issuer
     *            the issuer certificate of the chain link being tested
     * @return a collection containing objects for any problems encountered while
     *         validating certificates
     */
    Collection validateLink(X509Certificate subject, X509Certificate issuer);
    
    /**
     * Checks all link validation results to see if the certificate chain, taken
     * as a whole, can be considered valid by the criteria being tested.
     * 
     * @return a collection containing objects for any problems encountered while
     *         validating certificates
     */
    Collection completeValidation();
}
