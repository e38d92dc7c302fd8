/* Stand-in for the maker's utility library (not shipped with this project): localized resource bundles. */
package com.valtarex.lib.util;

import java.util.ResourceBundle;

public class ThreadLocalization
{
    public static ResourceBundle getBundle(String bundleName)
    {
        return ResourceBundle.getBundle(bundleName);
    }
}
