package com.valtarex.pki.x509.validation;

/**
 * A generic certificate validator factory.
 */
public interface ValidatorFactory
{
    /**
     * Creates a validator from the factory.
     * 
     * @return a new certificate validator
     */
    Validator createValidator();
}
