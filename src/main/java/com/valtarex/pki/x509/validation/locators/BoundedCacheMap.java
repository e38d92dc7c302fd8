/*
 * LinkedHashMap capped by evicting its eldest entry after each insert.
 */
package com.valtarex.pki.x509.validation.locators;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedCacheMap extends LinkedHashMap
{
    final int maxSize;
    final CachingCRLLocator locator;
    
    BoundedCacheMap(final CachingCRLLocator locator, final int initialCapacity, final float loadFactor, final boolean accessOrder, final int maxSize) {
        super(initialCapacity, loadFactor, accessOrder);
        this.locator = locator;
        this.maxSize = maxSize;
    }
    
    @Override
	public boolean removeEldestEntry(final Map.Entry entry) {
        // With maxSize 3, a put that brings the size to 3 evicts the eldest entry, leaving 2
        // entries.
        return this.size() >= this.maxSize;
    }
}
