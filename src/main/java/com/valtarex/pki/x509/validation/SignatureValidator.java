/*
 * Verifies each link by checking the subject certificate's signature against the issuer's public
 * key. Any verification failure becomes a CertificatePairError that names both certificates. Links
 * with a null issuer are skipped, and the start and complete phases report nothing, so the
 * validator keeps no state between calls.
 */
package com.valtarex.pki.x509.validation;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Checks that each certificate in the chain is signed by its issuer.
 */
class SignatureValidator implements Validator
{
    final SignatureValidatorFactory factory;
    
    SignatureValidator(SignatureValidatorFactory factory)
    {
        this.factory = factory;
    }
    
    @Override
    public Collection startValidation(String hostname)
    {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public Collection validateLink(X509Certificate subject, X509Certificate issuer)
    {
        // With a null issuer there is no key to verify against, so the link passes.
        if (issuer != null)
        {
            try
            {
                // verify returns normally only when the signature checks out; any of the five
                // checked exceptions it declares means the pair is rejected.
                subject.verify(issuer.getPublicKey());
            }
            catch (NoSuchProviderException e)
            {
                // Every failure kind gives the same single-error result: an unknown provider, an
                // unusable key, an unsupported algorithm, an encoding problem or a bad signature.
                // Unchecked exceptions are not caught and propagate to the caller.
                return Arrays.asList(new ValidationError[] { new CertificatePairError(subject, issuer) });
            }
            catch (InvalidKeyException e)
            {
                return Arrays.asList(new ValidationError[] { new CertificatePairError(subject, issuer) });
            }
            catch (NoSuchAlgorithmException e)
            {
                return Arrays.asList(new ValidationError[] { new CertificatePairError(subject, issuer) });
            }
            catch (CertificateException e)
            {
                return Arrays.asList(new ValidationError[] { new CertificatePairError(subject, issuer) });
            }
            catch (SignatureException e)
            {
                return Arrays.asList(new ValidationError[] { new CertificatePairError(subject, issuer) });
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
