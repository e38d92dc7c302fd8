package com.valtarex.pki.x509.validation;

import java.util.Collection;

/**
 * A validator factory implementation for checking if the certification chain
 * consists of trusted certificates and has a length below the intended maximum.
 */
public class TrustValidatorFactory implements ValidatorFactory
{
    private final int maxLength;
    private final Collection trustAnchors;
    
    /**
     * Creates a new trust validator factory.
     * 
     * @param trustAnchors
     *            a collection of X.509 certificates
     */
    public TrustValidatorFactory(Collection trustAnchors)
    {
        this(trustAnchors, Integer.MAX_VALUE);
    }
    
    /**
     * Creates a new trust validator factory.
     * 
     * @param trustAnchors
     *            a collection of X.509 certificates
     * @param maxLength
     *            the maximum number of certificates in an acceptable
     *            certification chain
     */
    public TrustValidatorFactory(Collection trustAnchors, int maxLength)
    {
        this.maxLength = maxLength;
        this.trustAnchors = trustAnchors;
    }
    
    /**
     * Creates a new trust validator for testing a certificate chain.
     * 
     * @return a new trust validator
     */
    @Override
    public Validator createValidator()
    {
        return new TrustValidator(this);
    }
    
    static Collection getTrustAnchors(TrustValidatorFactory factory)
    {
        return factory.trustAnchors;
    }
    
    static int getMaxLength(TrustValidatorFactory factory)
    {
        return factory.maxLength;
    }
}
