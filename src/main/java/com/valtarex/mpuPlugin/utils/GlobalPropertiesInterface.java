package com.valtarex.mpuPlugin.utils;

/**
 * 
 * This interface support storing global properties keys. 
 */

public interface GlobalPropertiesInterface {
	
	/**
	 * These are only key names; the values come from the loaded properties.
	 */
	public static final String DBG_USERNAME_PASSWORD = "UseUserNamePassword";
	public static final String DBG_USERNAME          = "UserName";
	public static final String DBG_PASSWORD          = "Password";
	
}
