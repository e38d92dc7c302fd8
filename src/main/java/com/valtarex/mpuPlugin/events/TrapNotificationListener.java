/*
 * Turns DSView SNMP trap notifications into event records and adds them to the DSView repository.
 * The notification callback reads the trap fields from the incoming map and asks an
 * MpuEventHandler for argument strings. It drops traps whose enterprise id differs from
 * ENTERPRISE_OID, then resolves an event name through one of two static lookup tables filled once
 * at class load. The resulting map goes to the repository service of the DSViewInterface given at
 * construction, and a failure there is logged through Trace.
 */
package com.valtarex.mpuPlugin.events;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DSViewListener;
import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance carries a name prefix that, joined with a trap's specific id, forms the key looked
 * up in mpuEvents.
 */
public class TrapNotificationListener implements DSViewListener
{
	/**
	 * Maps a generic trap id, held as a decimal string, to an event name; it is consulted only
	 * when the generic id is 5 or less.
	 */
	static HashMap genericEvents = new HashMap();
	/**
	 * Maps prefix-plus-specific-id keys to event names, and many keys share a name, e.g.
	 * mpuEvent12 through mpuEvent16 all give avctConfigurationChange. Both tables are static and
	 * written only in the static block below.
	 */
	static HashMap mpuEvents = new HashMap();

	private static final String ENTERPRISE_OID = "1.3.6.1.4.1.10418.18.1";

	private String m_szName;
	/**
	 * Supplies the repository service that receives each built event map.
	 */
	private DSViewInterface m_dsviewInterface;

	static
	{
		genericEvents.put("0","avctColdStart");
		genericEvents.put("4","avctAuthenticationFailure");

		mpuEvents.put("mpuEvent1","avctCommandIssued");
		mpuEvents.put("mpuEvent2","avctUserLoggedIn");
		mpuEvents.put("mpuEvent3","avctUserLoggedOut");
		mpuEvents.put("mpuEvent4","avctApplianceSessionStarted");
		mpuEvents.put("mpuEvent5","avctApplianceSessionStoppedUnit");
		mpuEvents.put("mpuEvent6","avctApplianceSessionTerminated");
		mpuEvents.put("mpuEvent7","avctApplianceSessionStarted");
		mpuEvents.put("mpuEvent8","avctApplianceSessionStoppedUnit");
		mpuEvents.put("mpuEvent9","avctApplianceSessionTerminated");
		mpuEvents.put("mpuEvent10","avctUpgradeStarted");
		mpuEvents.put("mpuEvent11","avctUpgradeResult");
		mpuEvents.put("mpuEvent12","avctConfigurationChange");
		mpuEvents.put("mpuEvent13","avctConfigurationChange");
		mpuEvents.put("mpuEvent14","avctConfigurationChange");
		mpuEvents.put("mpuEvent15","avctConfigurationChange");
		mpuEvents.put("mpuEvent16","avctConfigurationChange");
		mpuEvents.put("mpuEvent17","avctAuthenticationFailure");
		mpuEvents.put("mpuEvent18","avctComponentAdded");
		mpuEvents.put("mpuEvent19","avctComponentRemoved");
		mpuEvents.put("mpuEvent20","avctComponentMoved");
		mpuEvents.put("mpuEvent21","avctConfigurationChange");
		mpuEvents.put("mpuEvent22","avctComponentAdded");
		mpuEvents.put("mpuEvent23","avctComponentRemoved");
		mpuEvents.put("mpuEvent24","avctConfigurationChange");
		mpuEvents.put("mpuEvent25","avctConfigurationChange");
		mpuEvents.put("mpuEvent26","avctConfigurationChange");
		mpuEvents.put("mpuEvent27","avctConfigurationChange");
		mpuEvents.put("mpuEvent28","avctUpgradeStarted");
		mpuEvents.put("mpuEvent29","avctUpgradeResult");
		mpuEvents.put("mpuEvent30","avctComponentRestarted");
		mpuEvents.put("mpuEvent31","avctApplianceSessionStarted");
		mpuEvents.put("mpuEvent32","avctApplianceSessionStoppedUnit");
		mpuEvents.put("mpuEvent33","avctApplianceSessionTerminated");
		mpuEvents.put("mpuEvent34","avctChangeOfState");
		mpuEvents.put("mpuEvent35","avctChangeOfState");
		mpuEvents.put("mpuEvent36","avctChangeOfState");
		mpuEvents.put("mpuEvent37","avctChangeOfState");
		mpuEvents.put("mpuEvent38","avctApplianceSessionStarted");
		mpuEvents.put("mpuEvent39","avctApplianceSessionStoppedUnit");
		mpuEvents.put("mpuEvent40","avctApplianceSessionTerminated");
		mpuEvents.put("mpuEvent41","avctChangeOfState");
		mpuEvents.put("mpuEvent42","avctChangeOfState");
		mpuEvents.put("mpuEvent43","avctChangeOfState");
		mpuEvents.put("mpuEvent44","avctChangeOfState");
		mpuEvents.put("mpuEvent45","avctAlertFromAttachedTD");
		mpuEvents.put("mpuEvent46","avctChangeOfState");
		mpuEvents.put("mpuEvent47","avctConfigurationChange");
		mpuEvents.put("mpuEvent48","mpuPowerSupplyFailure");
		mpuEvents.put("mpuEvent49","mpuPowerSupplyRestored");
		mpuEvents.put("mpuEvent50","avctComponentAdded");
		mpuEvents.put("mpuEvent51","avctComponentRemoved");
		mpuEvents.put("mpuEvent52","avctCommandIssued");
		mpuEvents.put("mpuEvent53","avctCommandIssued");
		mpuEvents.put("mpuEvent54","avctCommandIssued");
		mpuEvents.put("mpuEvent55","avctIncorrectStateDetected");
		mpuEvents.put("mpuEvent57","avctChangeOfState");
		mpuEvents.put("mpuEvent58","avctChangeOfState");
		mpuEvents.put("mpuEvent59","avctConfigurationChange");
		mpuEvents.put("mpuEvent60","avctConfigurationChange");
		mpuEvents.put("mpuEvent61","avctThresholdExceeded");
		mpuEvents.put("mpuEvent62","avctThresholdExceeded");
		mpuEvents.put("mpuEvent63","avctConfigurationChange");
		mpuEvents.put("mpuEvent64","avctConfigurationChange");
		mpuEvents.put("mpuEvent65","avctCommandIssued");
		mpuEvents.put("mpuEvent66","avctCommandIssued");
		mpuEvents.put("mpuEvent67","avctChangeOfState");
		mpuEvents.put("mpuEvent68","avctChangeOfState");
		mpuEvents.put("mpuEvent69","avctUpgradeStarted");
		mpuEvents.put("mpuEvent70","avctUpgradeResult");
		mpuEvents.put("mpuEvent71","avctConfigurationChange");
		mpuEvents.put("mpuEvent72","avctThresholdExceeded");
		mpuEvents.put("mpuEvent73","avctThresholdExceeded");
		mpuEvents.put("mpuEvent74","avctThresholdExceeded");
		mpuEvents.put("mpuEvent75","mpuFanFailure");
		mpuEvents.put("mpuEvent76","avctThresholdExceeded");
		mpuEvents.put("mpuEvent77","avctChangeOfState");
		mpuEvents.put("mpuEvent78","avctChangeOfState");
	}

	public TrapNotificationListener(String name, DSViewInterface dsviewInterface)
	{
		this.m_szName = name;
		this.m_dsviewInterface = dsviewInterface;
	}

	/**
	 * The map must hold non-null AvctEnterpriseId and AvctGenericId values, and the handler must
	 * return a non-null array, because each is dereferenced without a check.
	 */
	public void notification(Map notificationMap)
	{
		Map unitMap = (Map)notificationMap.get("AvctUnit");
		Integer evtId = (Integer)notificationMap.get("AvctSpecificId");
		Map varBindings = (Map)notificationMap.get("AvctSnmpVarBindings");
		Long timeStamp = (Long)notificationMap.get("AvctTimeStamp");
		String enterpriseTrap = (String)notificationMap.get("AvctEnterpriseId");
		Integer genericId = (Integer)notificationMap.get("AvctGenericId");

		// A new handler is created for every notification, so no handler state carries over from
		// one trap to the next.
		EventHandlerInterface ehi = new MpuEventHandler();

		// Arguments are extracted before the enterprise check, so the handler also runs for traps
		// that are then dropped.
		String[] args = ehi.getArgsFromTraps(evtId, varBindings);

		// A trap from any other enterprise is ignored and nothing is added to the repository.
		if( enterpriseTrap.equals(ENTERPRISE_OID) == false )
		{
			return;
		}

		// With the prefix "mpuEvent" and specific id 45, for example, the key is "mpuEvent45",
		// which resolves below to avctAlertFromAttachedTD.
		String szEventName = m_szName + evtId;

		// low generic ids are looked up by generic id, others by the specific event name
		if( genericId.intValue() <= 5 )
		{
			// Only ids 0 and 4 have entries, so a generic trap with id 1, 2, 3 or 5 ends here
			// without an event.
			if( genericEvents.containsKey(genericId.toString()) == false )
			{
				return;
			}

			szEventName = (String)genericEvents.get(genericId.toString());
		}
		else
		{
			// A key with no entry, e.g. prefix "mpuEvent" with id 56, is not dropped; the joined
			// string itself becomes the event name.
			if( mpuEvents.containsKey(szEventName) )
			{
				szEventName = (String)mpuEvents.get(szEventName);
			}
		}

		Map eventMap = new HashMap();
		eventMap.put("AvctClassification", "avctEvent");
		eventMap.put("AvctEventName", szEventName);
		eventMap.put("AvctEventUnit",unitMap);

		// The args key is left out of the event entirely when the handler returns an empty array.
		if(args.length != 0)
			eventMap.put("AvctEventArgs",args);

		// The trap's time stamp and its enterprise, generic and specific ids are copied unchanged
		// into the event, alongside the resolved name.
		eventMap.put("AvctTimeStamp",timeStamp);
		eventMap.put("AvctEnterpriseId",enterpriseTrap);
		eventMap.put("AvctGenericId",genericId);
		eventMap.put("AvctSpecificId",evtId);

		try
		{
			// A repository failure is only logged; the event is not added.
			m_dsviewInterface.getRepositoryService().addElement(eventMap);
		}
		catch (DSViewException e)
		{
			//nothing can be done about it here
			Trace.logError("TrapNotificationListener", "Unable to add the event " + szEventName, e);
		}

	}
}
