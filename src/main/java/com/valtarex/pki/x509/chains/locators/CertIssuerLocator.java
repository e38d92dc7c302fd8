package com.valtarex.pki.x509.chains.locators;

import java.security.cert.X509Certificate;

/**
 * Finds the issuing certificate for a given certificate
 */
public interface CertIssuerLocator {
    /**
     * @param x509Certificate a certificate for which the issuer must be found
     * @return the issuing certificate
     */
    X509Certificate findIssuer(X509Certificate x509Certificate);
}
