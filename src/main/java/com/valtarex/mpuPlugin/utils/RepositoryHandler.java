package com.valtarex.mpuPlugin.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;

import java.util.List;
import java.util.Map;

/**
 *Class that provides access to the DSView RepositoryService. The class
 * is treated as a singleton and should be called via the one method createHandler
 * passing in an instance of the RepositoryService that DSView sets up
 * and the call getInstance from the application or the class invoking the saving
 */

public class RepositoryHandler{
	/**
	 * The first createHandler call fixes the service. Later calls return that handler and ignore
	 * their argument.
	 */
	private static  RepositoryHandler m_rHandler = null;
	private RepositoryService m_repoService = null;

	protected RepositoryHandler(RepositoryService service){
		m_repoService  = service;
	}
	
	/**
	 * @return return an instance of RepositoryHandler
	 */
	public static RepositoryHandler createHandler(RepositoryService service){
		if (m_rHandler == null){
			m_rHandler = new RepositoryHandler(service);
		}
		return m_rHandler;
	}

	public static RepositoryHandler getInstance(){

		// This returns null until createHandler has been called.
		return m_rHandler;

	}

	/**Load the elements corresponding to the query attributes
	 * @param queryMap
	 * @return the matching elements
	 * @throws DSViewException
	 */
	public List getElements(Map queryMap) throws DSViewException{
		// A handler built with a null service fails with DSViewException here rather than
		// NullPointerException.
		if (m_repoService == null){ 
			throw new DSViewException("Repository Handler not initizliaed.");
		}
		return m_repoService.getElements(queryMap);
	}

	public void updateElement(Map queryMap) throws DSViewException{
		// This uses the same null-service check as getElements.
		if (m_repoService == null) throw new DSViewException("Repository Handler not initizliaed.");
		m_repoService.updateElement(queryMap);
	}

}
