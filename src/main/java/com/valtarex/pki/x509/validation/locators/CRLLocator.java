/*
 * Contract for finding the CRL for a certificate and its issuer, with lookup failures reported as
 * IOException.
 */
package com.valtarex.pki.x509.validation.locators;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public interface CRLLocator
{
    X509CRL findCRL(X509Certificate certificate, X509Certificate issuer) throws IOException;
}
