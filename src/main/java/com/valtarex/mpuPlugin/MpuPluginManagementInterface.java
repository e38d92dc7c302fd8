/*
 * Tracks the plugin's lifecycle status and reports it as a one-entry map under
 * "AvctNmmOperationalStatus". start needs the add-on's DSView interface, registers event
 * listeners, marks the plugin active and starts the trace log. stop unregisters those listeners
 * and marks it inactive, and upgrade only marks it inactive. The status string is the state that
 * getOperationalStatus reads back.
 */
package com.valtarex.mpuPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewConstantsInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.events.Notifications;

import java.util.HashMap;
import java.util.Map;

public class MpuPluginManagementInterface implements NmmManagementInterface,
		DSViewConstantsInterface {
	private MpuPlugAddOn m_addOnIface;
	/**
	 * Stays inactive until start succeeds past its DSView interface check.
	 */
	private String m_status = "avctNmmInactive";
	private Notifications notifications = null;

	public MpuPluginManagementInterface(MpuPlugAddOn addOnIface){
		m_addOnIface = addOnIface;
	}
	
	public Map getOperationalStatus() throws DSViewException {
		Map map = new HashMap();		
		map.put("AvctNmmOperationalStatus", m_status);
		return map;
	}

	public Map start() throws DSViewException {
		if(m_addOnIface.getDSViewInterface() == null){
			throw new DSViewException("Unable to start, NMM not properly setup.  No DSView Interface");	
		}
		
		try {
			// Created on the first start and kept, so later start/stop cycles reuse the same
			// object and stop unregisters the listeners it registered.
			if(notifications == null){
				notifications =  new Notifications(m_addOnIface.getDSViewInterface());
			}
			// A registration failure is logged, and the status still becomes active.
			notifications.registerListeners("mpuEvent",  "unitType");
		} catch(DSViewException dve) {
			// don't worry at this point, we're just trying to keep listening
			Trace.logError("mpuPluginManagementInterface", "Unable to listen to traps", dve);
		}
		m_status = "avctNmmActive";

		Map map = new HashMap();
		map.put("AvctNmmOperationalStatus", m_status);
		
		String pluginName =  m_addOnIface.getDSViewInterface().getUtilityService().getResource("nmm.id");
		// With no "nmm.id" resource the log is named "mpuPlugin.log"; otherwise an id such as "x"
		// gives "x.log".
		if(pluginName == null){
			Trace.startLogging("mpuPlugin.log",null);
		} else {
			Trace.startLogging(pluginName+".log",null);
		}
		return map;
	}

	public Map stop() throws DSViewException {
		if(notifications != null){
			notifications.unregisterListeners();
		}
		m_status = "avctNmmInactive";

		Map map = new HashMap();
		map.put("AvctNmmOperationalStatus", m_status);
		
		return map;
	}

	public Map upgrade(Map upgradeDataMap) throws DSViewException {
		m_status = "avctNmmInactive";

		Map map = new HashMap();
		map.put("AvctNmmOperationalStatus", m_status);

		return map;
	}

	public Map consolidate(Map consolidateDataMap) throws DSViewException {
		// Returns an empty map and leaves the status unchanged.
		return new HashMap();
	}

	
}
