/*
 * Matches the hostname given at start against the first certificate that reaches validateLink. The
 * name comparison is handed to the factory, and a mismatch is reported as a NamedCertificateError.
 */
package com.valtarex.pki.x509.validation;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks that the first certificate of the chain matches the expected hostname.
 */
class HostnameValidator implements Validator
{
    final HostnameValidatorFactory factory;
    /**
     * Set only in the constructor, so each instance checks at most one certificate.
     */
    private boolean pending;
    private String hostname;
    
    HostnameValidator(HostnameValidatorFactory factory)
    {
        this.factory = factory;
        pending = true;
    }
    
    @Override
    public Collection startValidation(String hostname)
    {
        this.hostname = hostname;
    	return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection validateLink(X509Certificate target, X509Certificate issuer)
    {
    	// With a null hostname no check runs, and pending stays true.
    	if (pending && hostname != null)
    	{
    		// Cleared before the comparison, so later links, such as issuer certificates, are
    		// never matched against the hostname, even after a mismatch.
    		pending = false;

            if (!HostnameValidatorFactory.checkCertificate(factory, hostname, target))
            {
                return Arrays.asList(new ValidationError[] { new NamedCertificateError(hostname, target) });
            }
    	}
    	
    	return Collections.EMPTY_LIST;
    }

    @Override
    public Collection completeValidation()
    {
        return Collections.EMPTY_LIST;
    }
}
