/*
 * Holds one shared ResourceHandler that wraps the UtilityService handed to createHandler and
 * passes resource lookups on to it.
 */
package com.valtarex.mpuPlugin.utils;

import com.valtarex.dsview.external.nmmapi.UtilityService;

import java.util.MissingResourceException;

public class ResourceHandler{
	
	private static  ResourceHandler m_rsHandler = null;
	private UtilityService m_utilService = null;

	protected ResourceHandler(UtilityService service){
		m_utilService = service;
	}
	
	/**
	 * @return return an instance of ResourceHandler
	 */
	public static ResourceHandler createHandler( UtilityService service){
		// Only the first call creates the handler; later calls return that same handler and ignore
		// their service argument.
		if (m_rsHandler == null){
			m_rsHandler = new ResourceHandler(service);
		}
		return m_rsHandler;
	}
	
	/**
	 * @return return an instance of ResourceHandler
	 */
	public static ResourceHandler getInstance()
	{
		return m_rsHandler;
	}
	
	public String getResource(String res) throws MissingResourceException {
		
		// A handler built with a null service reports every lookup as missing, with the key in the
		// message.
		if (m_utilService == null){ 
			throw new MissingResourceException("Handler not initizliaed : " + res, "", "");
		}
		return m_utilService.getResource(res);
	}
}
