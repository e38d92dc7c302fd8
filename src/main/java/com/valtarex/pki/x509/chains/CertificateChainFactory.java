package com.valtarex.pki.x509.chains;

import java.security.cert.X509Certificate;

/**
 * Creates a CertificateChain from an array of X509Certificates.
 */
public interface CertificateChainFactory {
    CertificateChain createCertificateChain(X509Certificate[] x509Certificates);
}
