package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.interfaces.ControlFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullSpcCascadeObject;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Controller for the power devices card: merges legacy and RPC PDU MIB data into one row layout of
 * COL_IDX_* columns and pushes or pulls device names.
 */
public class PowerDevicesController extends BaseController

{
	public static final String FORMID = "powerDevices";
	
    /**
     * The panel must be loaded before populateCard calls getPanelDefinition.
     */
    static
    {
        PanelDefinition.loadXmlPanel("powerDevices");
    }
    
	private static final int COL_IDX_NAME_IN_APPLIANCE = 0;
	private static final int COL_IDX_NAME_IN_DATABASE   = 1;
	private static final int COL_IDX_STATUS            = 2;
	private static final int COL_IDX_MODEL    		   = 3;
	private static final int COL_IDX_VERSION    	   = 4;
	
	private static final int COL_IDX_PORTS_INSTALLED    = 5;
	private static final int COL_IDX_VOLTAGE    		= 6;
	private static final int COL_IDX_CURRENT    		= 7;
	private static final int COL_IDX_POWER    		 	= 8;
	
	private static final int COL_IDX_PHASE1CURRENT    	= 9;
	private static final int COL_IDX_PHASE2CURRENT    	= 10;
	private static final int COL_IDX_PHASE3CURRENT    	= 11;
	private static final int COL_IDX_VENDOR    		  	= 12;
	private static final int COL_IDX_INPUT_FEEDS		= 13;
	private static final int COL_IDX_TYPE				= 14;
	
	private static final int COL_IDX_SEQ_INTERVAL 		= 15;
	private static final int COL_IDX_REBOOT_DELAY 		= 16;
	private static final int COL_IDX_TEMPERATURE 	    = 17;
	private static final int COL_IDX_HUMIDITY    		= 18;
	private static final int COL_IDX_BUZZER				= 19;
	private static final int COL_IDX_OVER_CURRENT_PROTECTION = 20;	
	
	/**
	 * Equals COL_IDX_PHASE1CURRENT, so phases 1-3 map to columns 9-11.
	 */
	public static final int PHASE_CURRENTS_OFFSET    = 9;
	public static final int MAX_PHASES    			 = 3;	
	/**
	 * Prefixed to a row index to form the connection id; row "2" becomes "3.2".
	 */
	public static final String SPC_PORT    			 = "3.";
	
	private static final String TRACE_CONTEXT = "PowerDevicesController";
	
	/**
	 * Handles the population of the card.
	 */
	@Override
	public void populateCard()
	{
		Trace.logInfo(TRACE_CONTEXT, "populateCard() entered");

		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		String deckID = cd.getDeckId();
		String cardID = cd.getCardId();

		ArrayList pmdSubParams = new ArrayList();
		Map extMibValues = new HashMap();
		
		ArrayList rpcParams = new ArrayList();
		ArrayList rpcSubParams = new ArrayList();
		Map rpcMibValues = new HashMap();		
		Map rpcExtMibValues = new HashMap();
		
		// Other deck or card ids leave the form untouched.
		if (deckID.equals(FORMID) && cardID.equals(FORMID))
		{
			HashMap newMap = new HashMap();
			PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());			
			
			//Declare the list of parameters that we must collect in addition to panel definition for RPC PDUs		
			rpcParams.add("rpcDeviceName[]");
			rpcParams.add("rpcDeviceStatus[]");
			rpcParams.add("rpcDeviceModel[]");
			rpcParams.add("rpcDevicePduVersion[]");
			rpcParams.add("rpcDeviceSocketCount[]");
			rpcParams.add("rpcDeviceRealPower[]");
			rpcParams.add("rpcDeviceVendor[]");
			rpcParams.add("rpcDeviceInletCount[]");
			rpcParams.add("rpcDeviceBuzzer[]");
			rpcParams.add("rpcDeviceOCProtection[]");
			rpcParams.add("rpcDeviceIndex[]");
						
			//Declare the list of parameters that we must collect in addition to panel definition for PMD PDUs		
			pmdSubParams.add("spcInletLoad[]");
			
			//Inlet currents of the RPC PDUs, one entry per inlet within each unit
			rpcSubParams.add("rpcInletCurrent[]");
			
			// A failure here shows the error card.
			try
			{				
				Trace.logInfo(TRACE_CONTEXT, "populateCard(): about to get PDU MIB data");
				Map mibValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), panel, "");
				Trace.logInfo(TRACE_CONTEXT, "populateCard(): about to get non-panel MIB data");
				extMibValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), pmdSubParams);

				if (mibValues != null)
				{
					mibDataToForm(mibValues, fd);
				}
			} catch (Exception exception)
			{
				handleException(exception);
			}
			
			//A list of all the connected PDUs			
			Map mapListData = fd.getPropertyOptionsMap("powerDevicesList");
						
			//Determine whether the list of PDUs includes RPC and/or legacy PDUs
			//Valid values are "mixed", "rpconly", "pduonly", "none"
			String pduTypesPresent = getConnectedPduTypes(mapListData);
			
			//We must gather the data for RPC PDU's in different ways
			try
			{				
				// RPC tables are fetched only when an RPC vendor is listed; otherwise both maps
				// stay empty.
				if (pduTypesPresent.equals("mixed") || pduTypesPresent.equals("rpconly"))
				{
					Trace.logInfo(TRACE_CONTEXT, "populateCard(): about to get RPC MIB data");					
					rpcMibValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), rpcParams);
					rpcExtMibValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), rpcSubParams);
				}				
			} catch (Exception exception)
			{
				handleException(exception);
			}
			
			//Populate fields for legacy PDUs
			if (pduTypesPresent.equals("pduonly") || pduTypesPresent.equals("mixed"))
			{
				//Append a few other values to the list returned by panelDefinition				
				
				Iterator iter = mapListData.keySet().iterator();
				while(iter.hasNext())
				{
					String mibIdx = (String) iter.next();
					//Create short alias so we can extensively  modify elements within the current row
					ArrayList lColumnContents = (ArrayList)mapListData.get(mibIdx);

					// skip RPC
					if(lColumnContents.get(COL_IDX_VENDOR).toString().equals(rh.getResource("data.symbols.spcVendor.emerson")) || lColumnContents.get(COL_IDX_VENDOR).toString().equals(rh.getResource("data.symbols.spcVendor.vertiv")))
					{
						// RPC rows are rebuilt from RPC MIB data in the next section, so the
						// legacy patching must not touch them.
						continue;
					}

					//Need to find phase amperages
					if ( extMibValues.containsKey(mibIdx + ".1") )
					{
						// Phase values are keyed "<row>.<phase>" with phase 1-3, and the first
						// element is in hundredths of an amp: 1234 becomes "12.34".
						String[] szPhaseCurrents = new String[MAX_PHASES];
						Integer[] nPhaseCurrents = new Integer[MAX_PHASES];
						Float[] flPhaseCurrents = new Float[MAX_PHASES];
						for(int i = 0; i < MAX_PHASES; i++ )
						{
							int listIdx = i+1;
							try
							{
								if(extMibValues.containsKey(mibIdx + "." + listIdx))
								{
									ArrayList valuesList = (ArrayList)extMibValues.get(mibIdx + "." + listIdx);
									nPhaseCurrents[i] = Integer.parseInt(valuesList.get(0).toString());
									flPhaseCurrents[i] = ((float)nPhaseCurrents[i])/100;
									szPhaseCurrents[i] = flPhaseCurrents[i].toString();
									
									lColumnContents.set( i + PHASE_CURRENTS_OFFSET, szPhaseCurrents[i] );
								}
								else
								{
									lColumnContents.set( i + PHASE_CURRENTS_OFFSET, "N/A" );
								}
							}
							catch (NumberFormatException e)
							{
								// The column keeps its panel value when parsing fails.
								Trace.logInfo(cardID, "Phase " + listIdx + " current returned a non-integer");
							}
						}						
					}
	
					// Patch up current value
					try
					{
						// The raw value is in hundredths of an amp: "250" becomes "2.5". A
						// non-numeric value keeps its original text.
						Integer nCurrent = Integer.parseInt(lColumnContents.get(COL_IDX_CURRENT).toString());
						float nAmps = ((float)nCurrent)/100; 
						String szCurrent = "" + nAmps;
						
						lColumnContents.set(COL_IDX_CURRENT, szCurrent);
					}
					catch (NumberFormatException e)
					{
						Trace.logInfo(cardID, "'Current' property unavailable");
					}

					// deal with internationalizing the device temperature
					String szTemperature = lColumnContents.get(COL_IDX_TEMPERATURE).toString();
					if (szTemperature != null)
					{
						// replace degree symbol in Celsius (UTF encoding of 0xf8 - o With stroke)
						szTemperature = szTemperature.replace('\u00F8', '\u00B0');
						// also accept lowercase o as the degree symbol
						szTemperature = szTemperature.replace('o','\u00B0');
						
						lColumnContents.set(COL_IDX_TEMPERATURE, szTemperature);
					}					

					// Patch up the Name In DataBase value using the "3." connection prefix of the PMD
					try
					{
						// Override the name in DB 
						String szConnId = lColumnContents.get(COL_IDX_NAME_IN_DATABASE).toString();
						// The PMD row index becomes the "3." connection id used for the name
						// lookup.
						szConnId = SPC_PORT + szConnId;
						Unit unit = new Unit( cd.getControllerEntityMap() );			
						Map nameMap = PushPullHelper.getTargetInfo(getDsViewInstance(), unit,  szConnId);
						if (nameMap.get("AvctName") == null)
						{
							lColumnContents.set(COL_IDX_NAME_IN_DATABASE,"");
						}
						else
						{
							lColumnContents.set(COL_IDX_NAME_IN_DATABASE, (String)nameMap.get("AvctName"));
						}
					}
					catch (Exception ex) 
					{
						// Any lookup failure leaves the database name blank rather than stale.
						lColumnContents.set(COL_IDX_NAME_IN_DATABASE,"");
					}
					
					// blank out field values containing "---"
					// when the device properties do not provide valid values
					Iterator itr = lColumnContents.iterator();
					while (itr.hasNext())
					{
						String szColumnContent = itr.next().toString();
							
						if (szColumnContent.contains("---"))
						{
							// indexOf finds the first equal entry, so repeated "---" values are
							// blanked one per pass. set is not a structural change, so the
							// iterator stays valid.
							lColumnContents.set(lColumnContents.indexOf(szColumnContent), "");
						}
					}
												
					// Rows are stored as strings only, whatever type the MIB data had.
					List lColumnContentsToString = new ArrayList();
					
					Iterator iterator = lColumnContents.iterator();
					while (iterator.hasNext())
					{
						lColumnContentsToString.add(iterator.next().toString());
					}
								
					newMap.put(mibIdx, lColumnContentsToString);
				}
			}

			// Now we populate the fields for RPC PDUs
			if (pduTypesPresent.equals("rpconly") || pduTypesPresent.equals("mixed"))
			{					
				Trace.logInfo(TRACE_CONTEXT, "populateCard(): processing RPC PDUs");

				Iterator rowIter = rpcMibValues.keySet().iterator();
				while (rowIter.hasNext())
				{
					String rpcMibIdx = rowIter.next().toString();
					ArrayList rpcRowContents = (ArrayList)rpcMibValues.get(rpcMibIdx);

					//Add the data obtained using rpcNames
					List<String> lColumnContents = new ArrayList<String>();
					
					for (Object colValue : rpcRowContents)
					{
						lColumnContents.add(colValue.toString());
					}

					//Insert additional blank fields to align our rows
					lColumnContents.add(COL_IDX_NAME_IN_DATABASE, "");
					lColumnContents.add(COL_IDX_VOLTAGE, "");
					lColumnContents.add(COL_IDX_CURRENT, "");
					lColumnContents.add(COL_IDX_PHASE1CURRENT, "");
					lColumnContents.add(COL_IDX_PHASE2CURRENT, "");
					lColumnContents.add(COL_IDX_PHASE3CURRENT, "");
					lColumnContents.add(COL_IDX_TYPE, "");
					
					//RPC PDUs do not have these fields
					lColumnContents.add(COL_IDX_SEQ_INTERVAL, "N/A");
					lColumnContents.add(COL_IDX_REBOOT_DELAY, "N/A");
					lColumnContents.add(COL_IDX_TEMPERATURE, "N/A");
					lColumnContents.add(COL_IDX_HUMIDITY, "N/A");

					//Obtain the current values
					for (int i = 0; i < MAX_PHASES; i++ )
					{						
						int lineIdx = i + 1; //line idx starts at 1

						try
						{														
							// A missing phase key makes get return null, so toString throws and
							// the catch writes "N/A". The value is a list's text, so "[12]"
							// becomes "12".
							String lineValue = rpcExtMibValues.get( rpcMibIdx + "." + lineIdx ).toString();
							
							//Trim the brackets the value is enclosed in
							lineValue = lineValue.replace("[","");
							lineValue = lineValue.replace("]","");
							
							lColumnContents.set(i + PHASE_CURRENTS_OFFSET, lineValue );	
						}
						catch (NullPointerException npe) 
						{
							lColumnContents.set(i + PHASE_CURRENTS_OFFSET, "N/A" );
						}
					}
					newMap.put(rpcMibIdx, lColumnContents);
				}
			}
			
			// clear the map before adding the revised map to the form property
			fd.getPropertyOptionsMap("powerDevicesList").clear();
			// Rows not rebuilt above are dropped, including unknown-vendor rows; with "none" the
			// list ends up empty.
			fd.getPropertyOptionsMap("powerDevicesList").putAll(newMap);
		}

	}

	private String getConnectedPduTypes(Map poMap)
	{
		boolean rpcsPresent = false;
		boolean legacyPdusPresent = false;
		String retValue = null;
		
		Iterator iter = poMap.keySet().iterator();
		while(iter.hasNext())
		{
			String mibIdx = (String) iter.next();
			
			//Create short alias so we can extensively  modify elements within the current row
			ArrayList lColumnContents = (ArrayList)poMap.get(mibIdx);
			
			// Column 12 is the vendor. Unknown vendors count as neither kind, and an empty map
			// gives "none".
			String vendor = lColumnContents.get(COL_IDX_VENDOR).toString();
			
			if(vendor.equals(rh.getResource("data.symbols.spcVendor.emerson")) || vendor.equals(rh.getResource("data.symbols.spcVendor.vertiv")))
			{
				rpcsPresent = true;
			}
			else if (vendor.equals(rh.getResource("data.symbols.spcVendor.unknown")))
			{
				//Do nothing
			}
			else 
			{
				legacyPdusPresent = true;
			}
		}
		
		if ( rpcsPresent == true && legacyPdusPresent == true)
		{
			retValue = "mixed";
		}
		else if ( rpcsPresent == true && legacyPdusPresent == false)
		{
			retValue = "rpconly";
		}
		else if ( rpcsPresent == false && legacyPdusPresent == true)
		{
			retValue = "pduonly";
		}
		else 
		{
			retValue = "none";
		}
		
		Trace.logInfo("PowerDevicesController", "getConnectedPduTypes = " + retValue);
		return retValue;
	}
	
	/*
	 * Pushes the database names of the selected devices to the appliance.
	 */
	public void executePushNames()
	{
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		Collection selectedItems = fd.getPropertyValues("powerDevicesList");
		NmmAsmpConnection conn = new NmmAsmpConnection();			
		
		try
		{
			Unit unit = new Unit(cd.getControllerEntityMap());
			// All selected devices are pushed over this single root connection.
			conn.openConnection(unit); // opens the connection using the 'root' unit		
			
			for (Iterator iter = selectedItems.iterator(); iter.hasNext();)
		    {
				String szSelectedPMD = (String)iter.next();
				String szConnId      = SPC_PORT + szSelectedPMD;
				
				//Obtain the Name field we're pushing
				Map nameMap = PushPullHelper.getTargetInfo(getDsViewInstance(), unit,  szConnId);
				
		        String name = (String)nameMap.get("AvctName");
		        // Null or empty database names are skipped, so an appliance name is never cleared.
		        if(name != null && !name.equals(""))
		        {		        
			        //Push the name to the device
			        PushPullSpcCascadeObject po = new PushPullSpcCascadeObject(name, szSelectedPMD);
					po.pushName(conn);
		        }
		    }

			// wait two seconds before closing the connection
			Thread.sleep(2000);
																
		}
		catch (Exception ex)
		{
			// An exception stops the remaining selected items; the finally block still closes the
			// connection.
			handleException(ex);

		} finally
		{
			try
			{
				// shut everything down
				conn.closeConnection();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
	}
	
	/*
	 * Pulls the names of the selected devices from the appliance
	 * and assigns them to the cascaded units.
	 */
	public void executePullNames()
	{		
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();
		Collection selectedItems = fd.getPropertyValues("powerDevicesList");
		NmmAsmpConnection conn = new NmmAsmpConnection();			
		
		try
		{
			Unit unit = new Unit(cd.getControllerEntityMap());
			// All selected devices are pulled over this single root connection.
			conn.openConnection(unit); // opens the connection using the 'root' unit		
			for (Iterator iter = selectedItems.iterator(); iter.hasNext();)
		    {
				String szSelectedPMD = (String)iter.next();
				String szConnId      = SPC_PORT + szSelectedPMD;
				
				//Pull the name from the device
		        PushPullSpcCascadeObject po = new PushPullSpcCascadeObject(szSelectedPMD);
				String szPulledName = po.pullName(conn);
				
				//Assign the pulled name to the cascaded unit
				UnitConnection uc = unit.getTargetSideUnitMapping(szConnId);
				Unit               cascade_unit = uc.getTargetSideUnit();
				cascade_unit.setName(szPulledName);
		    }

			// wait two seconds before closing the connection
			Thread.sleep(2000);
																
		}
		catch (Exception ex)
		{
			handleException(ex);

		} finally
		{
			try
			{
				// shut everything down
				conn.closeConnection();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}		
	}
	
	/*
	 * Deletes offline SPC devices
	 */
	public void executeDeleteOffline()
	{
		ControllerData cd = getControllerData();
		try 
		{
			// Uses the target entity map, unlike push and pull, which use the controller entity
			// map.
			Unit unit = new Unit(cd.getTargetEntityMap());
			ControlFeatureInterface cfi = (ControlFeatureInterface) unit.getNmm().getFeatureInterface("Control");
			
			// An unsupported operation returns silently with no message.
			if (!cfi.isOperationSupported("DeleteOfflineSpcDevices", unit))
			{
				return;
			}
			cfi.performOperation(unit, "DeleteOfflineSpcDevices", null);
		}
		catch (NmmOperationException noe)
		{
			handleException(noe);
		}
	}
	
}
