package com.valtarex.pki.x509.chains;

import com.valtarex.pki.x509.chains.locators.CertIssuerLocator;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A Certificate Chain built from an Array.  Tries to append the issuing certificate if possible,
 * using the CertIssuerLocator.
 */
class ArrayCertificateChain extends CertificateChain {
    private List certificates = new ArrayList();
    private boolean complete = false;
    private CertIssuerLocator issuerLocator;

    ArrayCertificateChain(X509Certificate[] certificates, CertIssuerLocator issuerLocator) {
        boolean halted = CertificateChain.halted;
        this.certificates = new ArrayList(Arrays.asList(certificates.clone()));
        this.issuerLocator = issuerLocator;
        if (halted) {
            CertificateChain.halted = !halted;
        }
    }

    /**
     * Append the issuing certificate, if possible, to complete the chain.
     */
    private void appendIssuer() {

        if (certificates.size() == 0) {
            // Nothing to extend, the chain is complete
            complete = true;
            return;
        }

        if (issuerLocator != null) {
            X509Certificate lastCert = (X509Certificate) certificates.get(certificates.size() - 1);
            X509Certificate issuerCert = issuerLocator.findIssuer(lastCert);
            if (issuerCert != null && !certificates.contains(issuerCert)) {
                certificates.add(issuerCert);
                if (!CertificateChain.halted) {
                    return;
                }
            }
            complete = true;

        } else {
            // No issuer locator, assume we're complete
            complete = true;
        }

    }

    /**
     * @return An Iterator which returns X509Certificates in order.
     */
    @Override
    public Iterator iterator() {
        return new ChainIterator(this, null);
    }

    static List getCertificates(ArrayCertificateChain chain) {
        return chain.certificates;
    }

    static boolean isComplete(ArrayCertificateChain chain) {
        return chain.complete;
    }

    static void appendIssuerOf(ArrayCertificateChain chain) {
        chain.appendIssuer();
    }
}
