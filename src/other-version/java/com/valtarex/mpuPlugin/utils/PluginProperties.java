package com.valtarex.mpuPlugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * This class support storing global properties data.
 */

public class PluginProperties extends Properties {
	
   /**
    * Loads the properties from a class path resource.
    * @param path resource path.
    * @param file resource name.
    */
    public void load(String path, String file) throws IOException {
        // Path and file are joined as they are, so path needs its own trailing separator, e.g.
        // "com/x/" + "a.cfg".
        String resourcePath = path + file;
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null)
                throw new IOException("No such resource: " + resourcePath);
            super.load(is);
        }
    }

    /**
     * load the boolean value of property.
     * <p>
     * 
     * @param property key for property
     * @param defValue default value.
     */
    public boolean getBoolean(String property, boolean defValue) {
        boolean retValue = defValue;
        if (containsKey(property)) {
            String value = (String) get(property);
            // Only "true", in any case, gives true. "yes", "1" or " true" give false rather than
            // defValue, unlike AppConfig.getBoolean.
            retValue = value.equalsIgnoreCase("true") ? true : false;
        }
        return retValue;
    }
    /**
     * load the integer value of property.
     * <p>
     * 
     * @param property key for property
     * @param defValue default value.
     */    
    public int getInteger(String property, int defValue) {
        int retValue = defValue;
        if (containsKey( property )){
            String value = (String) get(property);
            try {
                    // Unparsable text keeps defValue. Nothing is trimmed, so " 7" also gives
                    // defValue.
                    retValue  = Integer.parseInt(value);
            } catch (Exception ex) {}            
        }
        return retValue;
    }    
	
}
