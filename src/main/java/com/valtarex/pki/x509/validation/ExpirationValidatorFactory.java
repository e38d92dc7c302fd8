package com.valtarex.pki.x509.validation;

/**
 * A validator factory implementation for checking certificate expirations.
 */
public class ExpirationValidatorFactory implements ValidatorFactory
{
    /**
     * Creates a new expiration validator for testing a certificate chain.
     * 
     * @return a new expiration validator
     */
    @Override
    public Validator createValidator()
    {
        return new ExpirationValidator(this);
    }
}
