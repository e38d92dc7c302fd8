package com.valtarex.pki.x509.validation;

/**
 * A validator factory implementation for checking certificate signatures.
 */
public class SignatureValidatorFactory implements ValidatorFactory
{
    /**
     * Creates a new signature validator for testing a certificate chain.
     * 
     * @return a new signature validator
     */
    @Override
    public Validator createValidator()
    {
        return new SignatureValidator(this);
    }
}
