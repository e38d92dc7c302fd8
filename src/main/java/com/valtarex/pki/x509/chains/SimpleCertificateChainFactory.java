/*
 * Builds certificate chains from arrays by passing each new ArrayCertificateChain the issuer
 * locator set at construction. After the no-argument constructor that locator is null, and the
 * chain then marks itself complete without appending any issuer.
 */
package com.valtarex.pki.x509.chains;

import com.valtarex.pki.x509.chains.locators.CertIssuerLocator;

import java.security.cert.X509Certificate;

/**
 * Creates a simple CertificateChain from an array of X509Certificates.
 */
public class SimpleCertificateChainFactory implements CertificateChainFactory {

    public SimpleCertificateChainFactory() {
    }

    public SimpleCertificateChainFactory(CertIssuerLocator issuerLocator) {
        this.issuerLocator = issuerLocator;
    }

    @Override
    public CertificateChain createCertificateChain(X509Certificate[] certs) {
        return new ArrayCertificateChain(certs, issuerLocator);
    }

    CertIssuerLocator issuerLocator;
}
