/*
 * Asks a fixed list of CRL locators in order and returns the first non-null CRL. An IOException
 * from one locator does not stop the search. When no locator returns a CRL, the last caught
 * exception is rethrown, or null is returned if nothing threw.
 */
package com.valtarex.pki.x509.validation.locators;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class ChainedCRLLocator implements CRLLocator
{
    private final CRLLocator[] locators;
    
    public ChainedCRLLocator(final CRLLocator[] crlLocators) {
        // Cloning keeps later changes to the caller's array from altering which locators are
        // asked, or in what order.
        this.locators = crlLocators.clone();
    }
    
    @Override
	public X509CRL findCRL(final X509Certificate certificate, final X509Certificate issuer) throws IOException {
        final boolean flag = CachingCRLLocator.flag;
        IOException lastError = null;
        for (int i = 0; i < this.locators.length; ++i) {
            try {
                final X509CRL crl = this.locators[i].findCRL(certificate, issuer);
                if (crl != null) {
                    return crl;
                }
            }
            catch (final IOException e) {
                // Only the latest failure is kept, so earlier exceptions are dropped.
                lastError = e;
            }
            if (flag) {
                break;
            }
        }
        try {
            if (lastError != null) {
                throw lastError;
            }
        }
        catch (final IOException ex) {
            throw ex;
        }
        return null;
    }
}
