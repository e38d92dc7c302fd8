/*
 * Turns an SNMP trap's variable bindings into an ordered array of argument strings for a numeric
 * event id. A static table, filled once when the class loads, maps each event id (as a decimal
 * string) to the list of OIDs whose values that event needs, in the order the arguments must
 * appear. getArgsFromTraps looks up that list and pulls each OID's value from the supplied
 * bindings map, putting an empty string where a binding is missing. For an id with no table entry
 * it returns one empty string per binding instead, ignoring the binding values.
 */
package com.valtarex.mpuPlugin.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MpuEventHandler implements EventHandlerInterface 
{  
	// reference to mib OID for arguments of all traps
	public static final String TrapMibBase = ".1.3.6.1.4.1.10418.18.2.6.";
	/**
	 * Each argument OID is the base plus a decimal suffix from 1 to 34, so mibUserName ends in
	 * ".6.1" and mibSessionType in ".6.34". Only the resulting string is compared against binding
	 * keys; the constant names are used only to build the table below.
	 */
	private static final String mibUserName				= TrapMibBase + "1";
	private static final String mibTargetUserName		= TrapMibBase + "2";
	private static final String mibImageType			= TrapMibBase + "3";
	private static final String mibImageNewVersion		= TrapMibBase + "4";
	private static final String mibImageCurrentVersion	= TrapMibBase + "5";
	private static final String mibSessionIdentifier	= TrapMibBase + "6";
	private static final String mibRipId				= TrapMibBase + "7";
	private static final String mibCascadeSwitchName	= TrapMibBase + "8";
	private static final String mibOldCascadeSwitchName = TrapMibBase + "9";
	private static final String mibServerName			= TrapMibBase + "10";
	private static final String mibOldServerName		= TrapMibBase + "11";
	private static final String mibFileName				= TrapMibBase + "12";
	private static final String mibLockReason			= TrapMibBase + "13";
	private static final String mibUnlockReason			= TrapMibBase + "14";
	private static final String mibIPAddress			= TrapMibBase + "15";
	private static final String mibRipImageUpgradeResult	= TrapMibBase + "16";
	private static final String mibTypeOfImage				= TrapMibBase + "17";
	private static final String mibVirtualMediaDriveAccessMode = TrapMibBase + "18";
	private static final String mibVirtualMediaDriveType	= TrapMibBase + "19";
	private static final String mibImageFileUpgradeResult	= TrapMibBase + "20";
	private static final String mibPduDevicePort			= TrapMibBase + "21";
	private static final String mibPduSocket				= TrapMibBase + "22";
	private static final String mibOldName					= TrapMibBase + "23";
	private static final String mibItemName					= TrapMibBase + "24";
	private static final String mibPduDeviceInlet			= TrapMibBase + "25";
	private static final String mibPduDeviceNumber			= TrapMibBase + "26";
	private static final String mibInputPort				= TrapMibBase + "27";
	private static final String mibOldInputPort				= TrapMibBase + "28";
	private static final String mibPowerSupply				= TrapMibBase + "29";
	private static final String mibPreviousScreenResolution	= TrapMibBase + "30";
	private static final String mibCurrentScreenResolution	= TrapMibBase + "31";
	private static final String mibAggregatedServerStatusChanged = TrapMibBase + "32";
	private static final String mibPduDeviceCircuit			= TrapMibBase + "33";
	private static final String mibSessionType				= TrapMibBase + "34";
	
	/**
	 * Keys are event ids as decimal strings and values are ArrayLists of OID strings. The map is
	 * raw, static and protected, so entries put here by code in the same package or a subclass are
	 * seen by every later lookup. The casts in getArgsFromTraps hold only while every value stays
	 * an ArrayList of Strings.
	 */
	protected static Map trapLookup = new HashMap();
	
	// add trap id's and the mibs linking the variable to each trap
	static
	{			
		// Keys must be strings because the lookup uses evtId.toString(), so an Integer 1 finds
		// "1". The order within each list is the order of the returned arguments, not the order of
		// the bindings in the trap.
		trapLookup.put("1", new ArrayList<>(Arrays.asList(mibUserName)));
		trapLookup.put("2", new ArrayList<>(Arrays.asList(mibUserName)));
		trapLookup.put("3", new ArrayList<>(Arrays.asList(mibUserName)));
		// For example, id "4" yields four arguments: user name, session identifier, IP address and
		// session type, in that order.
		trapLookup.put("4", new ArrayList<>(Arrays.asList(mibUserName, mibSessionIdentifier, mibIPAddress, mibSessionType)));
		trapLookup.put("5", new ArrayList<>(Arrays.asList(mibUserName, mibSessionIdentifier, mibIPAddress, mibSessionType)));
		trapLookup.put("6", new ArrayList<>(Arrays.asList(mibUserName, mibTargetUserName, mibSessionIdentifier, mibIPAddress, mibSessionType)));
		trapLookup.put("7", new ArrayList<>(Arrays.asList(mibSessionIdentifier)));
		trapLookup.put("8", new ArrayList<>(Arrays.asList(mibSessionIdentifier)));
		trapLookup.put("9", new ArrayList<>(Arrays.asList(mibUserName, mibSessionIdentifier)));
		trapLookup.put("10", new ArrayList<>(Arrays.asList(mibUserName,	mibImageType, mibImageNewVersion, mibImageCurrentVersion )));
		trapLookup.put("11", new ArrayList<>(Arrays.asList(mibImageFileUpgradeResult)));	
		trapLookup.put("12", new ArrayList<>(Arrays.asList(mibUserName, mibTargetUserName)));
	    trapLookup.put("13", new ArrayList<>(Arrays.asList(mibUserName, mibTargetUserName)));
		trapLookup.put("14", new ArrayList<>(Arrays.asList(mibUserName, mibTargetUserName)));				
		// Here the target user name comes first and no acting user name is included, so argument
		// positions differ from the neighbouring ids 14 and 16.
		trapLookup.put("15", new ArrayList<>(Arrays.asList(mibTargetUserName,mibLockReason)));
		trapLookup.put("16", new ArrayList<>(Arrays.asList(mibUserName, mibTargetUserName, mibUnlockReason)));
		trapLookup.put("17", new ArrayList<>(Arrays.asList(mibUserName)));		
		trapLookup.put("18", new ArrayList<>(Arrays.asList(mibRipId)));
		trapLookup.put("19", new ArrayList<>(Arrays.asList(mibRipId)));
		trapLookup.put("20", new ArrayList<>(Arrays.asList(mibRipId, mibServerName, mibInputPort, mibOldInputPort)));
		trapLookup.put("21", new ArrayList<>(Arrays.asList(mibOldServerName, mibServerName, mibRipId)));
		trapLookup.put("22", new ArrayList<>(Arrays.asList(mibCascadeSwitchName, mibRipId)));
		trapLookup.put("23", new ArrayList<>(Arrays.asList(mibCascadeSwitchName, mibRipId)));
		trapLookup.put("24", new ArrayList<>(Arrays.asList(mibOldCascadeSwitchName, mibCascadeSwitchName, mibRipId)));
		trapLookup.put("25", new ArrayList<>(Arrays.asList(mibUserName, mibFileName)));
		trapLookup.put("26", new ArrayList<>(Arrays.asList(mibUserName, mibFileName)));
		trapLookup.put("27", new ArrayList<>(Arrays.asList(mibUserName)));
		trapLookup.put("28", new ArrayList<>(Arrays.asList(mibUserName,	mibTypeOfImage, mibImageNewVersion, mibImageCurrentVersion, mibServerName, mibRipId)));
		// The upgrade result is placed first, ahead of the same six OIDs that id 28 lists, so
		// every later argument sits one position further along than in id 28.
		trapLookup.put("29", new ArrayList<>(Arrays.asList(mibRipImageUpgradeResult, mibUserName, mibTypeOfImage, mibImageNewVersion, mibImageCurrentVersion, mibServerName, mibRipId)));
		trapLookup.put("30", new ArrayList<>(Arrays.asList(mibServerName, mibRipId)));
		trapLookup.put("31", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibRipId, mibIPAddress)));
		trapLookup.put("32", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibIPAddress)));
		trapLookup.put("33", new ArrayList<>(Arrays.asList(mibUserName, mibTargetUserName, mibServerName, mibIPAddress)));
		trapLookup.put("34", new ArrayList<>(Arrays.asList(mibUserName, mibServerName,mibIPAddress)));
		trapLookup.put("35", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibIPAddress)));
		trapLookup.put("36", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibVirtualMediaDriveType, mibVirtualMediaDriveAccessMode, mibIPAddress)));
		trapLookup.put("37", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibVirtualMediaDriveType, mibVirtualMediaDriveAccessMode, mibIPAddress)));
		trapLookup.put("38", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibRipId)));
		trapLookup.put("39", new ArrayList<>(Arrays.asList(mibUserName, mibServerName)));
		trapLookup.put("40", new ArrayList<>(Arrays.asList(mibUserName,	mibServerName)));
		trapLookup.put("41", new ArrayList<>(Arrays.asList(mibSessionIdentifier, mibVirtualMediaDriveType, mibVirtualMediaDriveAccessMode)));
		trapLookup.put("42", new ArrayList<>(Arrays.asList(mibSessionIdentifier, mibVirtualMediaDriveType, mibVirtualMediaDriveAccessMode)));
		trapLookup.put("43", new ArrayList<>(Arrays.asList(mibServerName)));
		trapLookup.put("44", new ArrayList<>(Arrays.asList(mibServerName)));
		trapLookup.put("45", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibPreviousScreenResolution, mibCurrentScreenResolution, mibSessionIdentifier)));
		trapLookup.put("46", new ArrayList<>(Arrays.asList(mibAggregatedServerStatusChanged)));
		// No entries exist for ids 47, 75 and 76, so those ids take the blank-string fallback in
		// getArgsFromTraps.
		trapLookup.put("48", new ArrayList<>(Arrays.asList(mibPowerSupply)));
		trapLookup.put("49", new ArrayList<>(Arrays.asList(mibPowerSupply)));
		trapLookup.put("50", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber)));
		trapLookup.put("51", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber)));
		trapLookup.put("52", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("53", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("54", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("55", new ArrayList<>(Arrays.asList(mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("56", new ArrayList<>(Arrays.asList(mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("57", new ArrayList<>(Arrays.asList(mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("58", new ArrayList<>(Arrays.asList(mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("59", new ArrayList<>(Arrays.asList(mibOldName, mibItemName, mibPduDevicePort, mibPduDeviceNumber)));
		trapLookup.put("60", new ArrayList<>(Arrays.asList(mibOldName, mibItemName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("61", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber, mibPduDeviceInlet)));
		trapLookup.put("62", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber, mibPduDeviceInlet)));
		trapLookup.put("63", new ArrayList<>(Arrays.asList(mibOldName, mibItemName, mibPduDevicePort, mibPduDeviceNumber)));
		trapLookup.put("64", new ArrayList<>(Arrays.asList(mibOldName, mibItemName, mibPduDevicePort, mibPduDeviceNumber, mibPduDeviceInlet)));
		trapLookup.put("65", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("66", new ArrayList<>(Arrays.asList(mibUserName, mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("67", new ArrayList<> (Arrays.asList(mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("68", new ArrayList<> (Arrays.asList(mibServerName, mibPduDevicePort, mibPduDeviceNumber, mibPduSocket )));
		trapLookup.put("69", new ArrayList<>(Arrays.asList(mibUserName, mibTypeOfImage, mibImageNewVersion, mibImageCurrentVersion, mibPduDevicePort, mibPduDeviceNumber)));
		// Same layout as id 69 with the image file upgrade result added at the front.
		trapLookup.put("70", new ArrayList<>(Arrays.asList(mibImageFileUpgradeResult, mibUserName, mibTypeOfImage, mibImageNewVersion, mibImageCurrentVersion, mibPduDevicePort, mibPduDeviceNumber)));
		trapLookup.put("71", new ArrayList<>(Arrays.asList(mibOldName, mibItemName, mibPduDevicePort, mibPduDeviceNumber, mibPduDeviceCircuit)));
		trapLookup.put("72", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber)));
		trapLookup.put("73", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber, mibPduDeviceCircuit)));
		trapLookup.put("74", new ArrayList<>(Arrays.asList(mibPduDevicePort, mibPduDeviceNumber, mibPduSocket)));
		trapLookup.put("77", new ArrayList<>(Arrays.asList(mibUserName, mibSessionIdentifier, mibIPAddress)));
		trapLookup.put("78", new ArrayList<>(Arrays.asList(mibUserName, mibSessionIdentifier, mibIPAddress)));
	}
	
	/**
	 * Calls evtId.toString(), so a null evtId throws NullPointerException. varBindings is expected
	 * to be keyed by OID strings in the same form as the constants above; its values are turned
	 * into text with their own toString.
	 */
	@Override
	public String[] getArgsFromTraps(Integer evtId, Map varBindings)
	{
		// get the list of arg mib oid's from the trap id
		ArrayList list = (ArrayList)MpuEventHandler.trapLookup.get(evtId.toString());
		String[] args;
		// Fallback for an unmapped id: the array length equals varBindings.size(), so a trap with
		// 3 bindings gives ["", "", ""] and an empty bindings map gives a zero-length array.
		if (list == null)
		{
			// no lookup defined, return an array full of blank strings for every varbinding
			args = new String[varBindings.size()];
			for(int i=0; i<args.length; i++) args[i] = "";
			return args;
		}
		
		// make room for recorded args
		args = new String[list.size()];
		
		// get the args from the varbindings in the order specified by the mib table above
		int i=0;
		// Walks the table's OIDs in order and fills args by position. i advances in both branches,
		// so slot n always corresponds to the nth listed OID. Example: id 15 with bindings holding
		// only the lock reason OID gives ["", lockReason].
		Iterator iter = list.iterator();
		// containsKey is checked before get, so an absent OID becomes "". A key that is present
		// but mapped to null would still reach toString and throw NullPointerException.
		while(iter.hasNext())
		{
			// get mib oid enumerator for next arg
			String key = (String)iter.next();
			
			// add varbinding to args array
			if (varBindings.containsKey(key)) args[i++] = varBindings.get(key).toString();
			
			// add empty string if key not found
			else args[i++] = "";
		}
		
		// Returns exactly list.size() strings, each one either a binding's text or an empty
		// string.
		return args;
	}
}
