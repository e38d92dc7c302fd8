/*
 * Extends Properties to load key-value settings from a classpath resource and read them as
 * booleans or ints. Each typed getter falls back to a default given by the caller when the key is
 * absent, and for ints also when the value does not parse.
 */
package com.valtarex.mpuPlugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginProperties extends Properties
{

    // loads the properties from a resource on the context class loader
	public void load(String path, String file) throws IOException
    {
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path + file))
        {
            // getResourceAsStream yields null for a missing resource, so this becomes an
            // IOException that names the path rather than a NullPointerException inside load.
            if (is == null)
                throw new IOException("No such resource: " + path + file);
            load(is);
        }
    }
    
    public boolean getBoolean(String property, boolean defValue)
    {
        if(containsKey(property))
        {
            String value = (String)get(property);
            // Any value other than "true", in any letter case, reads as false rather than the
            // default.
            return value.equalsIgnoreCase("true");
        }
        else
        {
            return defValue;
        }
    }
    
    public int getInteger(String property, int defValue)
    {
        if(containsKey(property))
        {
            String value = (String)get(property);
            try
            {
                return Integer.parseInt(value);
            }
            catch(Exception e)
            {           
                // A non-numeric value such as "12a", or one beyond the int range, falls back to
                // the default.
                return defValue;
            }
        }
        else
        {
            return defValue;
        }
    }
}
