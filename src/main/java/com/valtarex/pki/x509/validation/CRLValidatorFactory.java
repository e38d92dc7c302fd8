/*
 * Holds a CRL locator and a flag that every CrlValidator it creates shares. Each createValidator
 * call returns a new validator, which reads both values back through the static accessors. The
 * flag decides whether an IOException from the locator becomes a CrlUnavailableError or is
 * ignored.
 */
package com.valtarex.pki.x509.validation;

import com.valtarex.pki.x509.validation.locators.CRLLocator;

public class CRLValidatorFactory implements ValidatorFactory
{
    private final CRLLocator locator;
    private final boolean requireCrl;
    
    public CRLValidatorFactory(CRLLocator locator, boolean requireCrl)
    {
        this.locator = locator;
        this.requireCrl = requireCrl;
    }
    
    /* (non-Javadoc)
     * @see com.valtarex.pki.x509.validation.ValidatorFactory#createValidator()
     */
    @Override
    public Validator createValidator()
    {
        return new CrlValidator(this);
    }
    
    static CRLLocator getLocator(CRLValidatorFactory factory)
    {
        return factory.locator;
    }
    
    static boolean isRequireCrl(CRLValidatorFactory factory)
    {
        return factory.requireCrl;
    }
}
