/*
 * Wraps another CRL locator in a synchronized, size-bounded cache keyed by certificate and issuer.
 * findCRL returns the cached CRL while its next-update time has not passed. Otherwise it asks the
 * delegate and stores whatever comes back.
 */
package com.valtarex.pki.x509.validation.locators;

import com.valtarex.pki.x509.validation.ValidationError;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

public class CachingCRLLocator implements CRLLocator
{
    private final Map entries;
    private final CRLLocator delegate;
    public static boolean flag;
    
    public CachingCRLLocator(final CRLLocator delegate) {
        // The cache capacity defaults to 100 entries.
        this(100, delegate);
    }
    
    public CachingCRLLocator(final int capacity, final CRLLocator delegate) {
        final boolean flag = CachingCRLLocator.flag;
        // Each get and put is synchronized on its own. The get-then-put in findCRL is not one
        // step, so two threads can both reach the delegate for the same key.
        this.entries = Collections.synchronizedMap(new BoundedCacheMap(this, capacity, 1.0f, true, capacity));
        this.delegate = delegate;
        if (ValidationError.counter != 0) {
            CachingCRLLocator.flag = !flag;
        }
    }
    
    @Override
	public X509CRL findCRL(final X509Certificate certificate, final X509Certificate issuer) throws IOException {
        final boolean flag = CachingCRLLocator.flag;
        final CacheKey key = new CacheKey(this, certificate, issuer);
        X509CRL x509CRL = (X509CRL) this.entries.get(key);
        // fetch again when nothing is cached or the cached CRL is past its next update
        if (x509CRL == null || x509CRL.getNextUpdate().getTime() < System.currentTimeMillis()) {
            x509CRL = this.delegate.findCRL(certificate, issuer);
            // A null result is stored too, and a null entry reads as a miss, so the next call for
            // that key asks the delegate again.
            this.entries.put(key, x509CRL);
        }
        final X509CRL result = x509CRL;
        if (flag) {
            ValidationError.counter++;
        }
        return result;
    }
}
