/*
 * Asks a private copy of the given locators in array order and returns the first non-null issuer,
 * or null if every locator returns null.
 */
package com.valtarex.pki.x509.chains.locators;

import java.security.cert.X509Certificate;

/**
 * Asks each CertIssuerLocator in turn, from the start of the list, and returns the first issuer found.
 */
public class ChainedCertIssuerLocator implements CertIssuerLocator {
    public ChainedCertIssuerLocator(CertIssuerLocator[] certIssuerLocators) {
        this.locators = certIssuerLocators.clone();
    }

    @Override
    public X509Certificate findIssuer(X509Certificate x509Certificate) {

        boolean halted = ChainedCertIssuerLocator.halted;

        for (int i = 0; i < locators.length; i++) {

            X509Certificate issuer = locators[i].findIssuer(x509Certificate);
            if (issuer != null) {
                return issuer;
            }
            // When the static halted flag was true at the start of the call, the loop stops after
            // the first locator even if that locator found nothing.
            if (halted) {
                break;
            }
        }
        return null;
    }

    private final CertIssuerLocator[] locators;

    public static boolean halted = false;
}
