package com.valtarex.mpuPlugin.utils;

import java.io.IOException;

/**
 * 
 * This class support storing global properties data.
 */

public class PluginGlobalProperties extends PluginProperties {
	
    private static PluginGlobalProperties m_props = null;
	/**
	 * Constructor for class
	 */
	private PluginGlobalProperties() {
	}
    /**
     * This method to create only one static instance of this class.
     * <p>
     * 
     * @param path resource path.
     * @param file resource name.
     */
    public static PluginProperties init(String path, String file) throws IOException {
        // Only the first call that loads without error keeps its instance. Later calls return that
        // same instance and ignore their path and file.
        if(m_props == null) {
        	PluginGlobalProperties props = new PluginGlobalProperties();
        	props.load(path, file);
        	m_props = props;
        }
        return m_props;
    }
    /**
     * get the instance.
     * <p>
     * 
     * @return the instance of the class.
     */
    public static PluginProperties getInstance() {
        // Before init, each call returns a fresh, empty PluginProperties. Lookups then give
        // defaults, and anything stored on it is not kept.
        if(m_props == null) return new PluginProperties();
        return m_props;
    }	
	
}
