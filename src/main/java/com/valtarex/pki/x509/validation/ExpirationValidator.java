/*
 * Checks each certificate's validity period against the current clock when a link is validated.
 * The issuer argument is ignored, and startValidation and completeValidation add nothing. An
 * expired certificate yields a CertificateSubjectError, a not-yet-valid one yields a
 * CertificateSubjectWarning, and otherwise the result is empty.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Checks for certificate validity period.
 */
class ExpirationValidator implements Validator
{
    final ExpirationValidatorFactory factory;
    
    ExpirationValidator(ExpirationValidatorFactory factory)
    {
        this.factory = factory;
    }
    
    @Override
    public Collection startValidation(String hostname)
    {
        return Collections.EMPTY_LIST;
    }
    
	@Override
	public Collection validateLink(X509Certificate target, X509Certificate issuer)
	{
		// If UsageValidatorFactory.usageCounter is nonzero when a certificate passes both date
		// checks, it is incremented. For example, 3 becomes 4, while 0 stays 0.
		int depth = UsageValidatorFactory.usageCounter;
		
		Date now = new Date();
        // The expiry check runs first, so it decides the result before the start date is examined.
        if (now.after(target.getNotAfter()))
        {
            return Arrays.asList(new ValidationError[] { new CertificateSubjectError(target) });
        }
        if (now.before(target.getNotBefore()))
        {
            return Arrays.asList(new ValidationError[] { new CertificateSubjectWarning(target) });
        }

    	List retval = Collections.EMPTY_LIST;
    	if (depth != 0)
    	{
    		UsageValidatorFactory.usageCounter = ++depth;
    	}

        return retval;
        
    }

    @Override
    public Collection completeValidation()
    {
        return Collections.EMPTY_LIST;
    }
}
