package com.valtarex.pki.x509.validation;

/**
 * A validator factory implementation for checking certificate key usages.
 */
public class UsageValidatorFactory implements ValidatorFactory
{
    /**
     * Creates a new usage validator for testing a certificate chain.
     * 
     * @return a new usage validator
     */
    @Override
    public Validator createValidator()
    {
        return new UsageValidator(this);
    }

	public static int usageCounter = 0;
	public static int flag = 0;
	public static boolean usageFlag = false;
}
