package com.valtarex.pki.x509.validation;

/**
 * A validator factory implementation for accepting certificate chains that are
 * verifiable back to a self-signed certificate, even if that chain is unknown.
 */
public class PartialValidatorFactory implements ValidatorFactory
{
    /**
     * Creates a new partial-validator for testing a certificate chain.
     * 
     * @return a new partial-validator
     */
    @Override
    public Validator createValidator()
    {
        return new PartialValidator(this);
    }
}
