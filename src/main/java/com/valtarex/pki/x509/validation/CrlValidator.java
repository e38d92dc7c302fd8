/*
 * Checks each chain link against a CRL that the factory's locator supplies. It returns a
 * one-element error list when the target is revoked, or when the CRL cannot be reached and the
 * factory requires one. The start and complete phases never report anything.
 */
package com.valtarex.pki.x509.validation;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks certificates against their certificate revocation lists.
 */
class CrlValidator implements Validator
{
    final CRLValidatorFactory factory;
    
    CrlValidator(CRLValidatorFactory factory)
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
        try
        {
            // A null CRL means there is nothing to check, so it gives no error even when a CRL is
            // required; only an IOException counts as unavailable.
            CRL crl = CRLValidatorFactory.getLocator(this.factory).findCRL(target, issuer);
            if (crl != null && crl.isRevoked(target))
            {
                return Arrays.asList(new ValidationError[] { new RevokedCertificateError(target) });
            }
        }
        catch (IOException e)
        {
            // When CRLs are optional, the IOException is swallowed and the link passes.
            if (CRLValidatorFactory.isRequireCrl(this.factory))
            {
                return Arrays.asList(new ValidationError[] { new CrlUnavailableError(target) });
            }
        }
        
        // Collections.EMPTY_LIST is a shared immutable list, so callers must not add to any
        // result.
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection completeValidation()
    {
        return Collections.EMPTY_LIST;
    }
}
