package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Input feeds list card. It picks the offline or not-supported card when needed and reduces the
 * table to the selected feed's rows.
 */
public class PowerDeviceInputFeedsController extends BaseController 
{
	//===================================================================
	//|   Constants                                                 
	//===================================================================	
	private final String TRACE_CONTEXT = getShortClassName(this);
	public static final String FORMID = "powerDeviceInputFeeds";
	
    /**
     * Positions in each raw row list. They apply only before the index column is removed.
     */
    private static final int COL_IDX_INDEX          = 0; // Column in Status List for Feed Index (1, 2...etc)
    private static final int COL_IDX_NAME_IN_APPLIANCE  = 1; // Column fields in Power Feeds List
    private static final int COL_IDX_STATUS                 = 2;
    private static final int COL_IDX_LOAD                   = 3;
    private static final int COL_IDX_LOAD_MIN               = 4;
    private static final int COL_IDX_LOAD_MAX               = 5;
    
	//===================================================================
	//|   Class Entry                                                 
	//===================================================================	
    static
    {
    	PanelDefinition.loadXmlPanel(FORMID);
    }
    
	//===================================================================
	//|   Card Population                                                 
	//===================================================================	
    @Override
    public void populateCard()
    {
    	Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
		
	    // Get the panel definition for this deck and the index of the selected feed.
	    PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
	    List indices = cd.getTargetResourceList();
		// The selected feed index is the last target resource entry. A null entry becomes an empty
		// index.
		String idx = (String)indices.get(indices.size()-1);	

		if (idx == null)
			idx  = "";
		
		// Used to determine if the power device is offline.
		String szStatus = null;
		
		// Vendor name reported for this feed.
		String szVendor = null;
		Map mibValues = null;
        try
        {
        	Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");
        	// The whole table is read with an empty index, and the filtering is done below.
        	mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), panel, "");        	
			if (mibValues != null)
			{
				if (mibValues.containsKey("powerDeviceInputFeedsListIndex"))
				{
					// Status rows are keyed by feed index. Element 0 is the status and element 1
					// is the vendor.
					Map mibValuesStatus = (Map)mibValues.get("powerDeviceInputFeedsListIndex");
					ArrayList lStatus = (ArrayList)mibValuesStatus.get(idx);
					szStatus = (String) lStatus.get(0);
					szVendor =  (String) lStatus.get(1);
				}
			    mibDataToForm(mibValues, fd);
			}
        } 
        catch(Exception ex)
        {
        	// A null pointer exception from the MIB getter means the data is not there, so the Not Supported
        	// card is displayed instead.
        	if (ex instanceof NullPointerException)
        	{
        		cd.setCardId("powerDeviceInputFeedsNotSupported");
        	}
        	else
        	{
            	handleException(ex);
        	}
        }

        Map mapListData = fd.getPropertyOptionsMap("powerDeviceInputFeedsList");
	    // Offline is checked first, so an offline device never shows the not-supported card, even
	    // with an empty list.
	    if ("offline".equalsIgnoreCase(szStatus))
	    {
	    	cd.setCardId("powerDeviceOffline");
	    }
	    else if (mapListData.isEmpty())
	    {
	    	cd.setCardId("powerDeviceInputFeedsNotSupported");
	    }
	    else
	    {
	        String deckID = cd.getDeckId();
	        String cardID = cd.getCardId();
	        
	        //Go through the table and keep only the rows of this feed
	        if(deckID.equals("powerDeviceInputFeeds") && cardID.equals("powerDeviceInputFeeds"))
	        {
	        	HashMap newMap = new HashMap();
	        	
	        	// Remove entries from table if they do not correspond to this device
	        	Iterator iter = mapListData.keySet().iterator();
	        	while(iter.hasNext()) 
	        	{	        		
	        		String mibIdx = (String)iter.next();
	        		
	        		// Row keys look like "2.1". The first part is the feed index, so with idx "2"
	        		// the rows "2.1" and "2.3" are kept.
	        		String[] index = mibIdx.split("\\.");      		
	        		
	        		if(index[0].equalsIgnoreCase(idx))
	        		{
	            		//Update each row's "Current" column value to decimal format.
	        			ArrayList lColumnContents = (ArrayList) mapListData.get(mibIdx);
	        			String szCurrent = "";
	        			try
	                    {
	        				// The raw load is in hundredths of an amp, so 1250 is shown as "12.5".
	        				Integer nCurrent = Integer.parseInt(lColumnContents.get(COL_IDX_LOAD).toString());
	        			
	        				float nAmps = nCurrent/100f;
	        				szCurrent = nAmps + "";
	        				lColumnContents.set(COL_IDX_LOAD, szCurrent);
	                    }
	        			catch (NumberFormatException e)
	                    {
	        				// A non-numeric load is left as reported.
	        				Trace.logInfo(cardID, "'Current' property unavailable");
	                    }

	        			//Remove index column
	        			lColumnContents.remove(COL_IDX_INDEX);
	        			
	        			//If any fields are invalid, set them to empty strings
	        			Iterator itr = lColumnContents.iterator();
	        			while (itr.hasNext()) 
	        			{
	        				String szColumnContent = itr.next().toString();
	        				// Any value containing "---" is blanked. Using set is not a structural
	        				// change, so the iteration can continue.
	        				if (szColumnContent.contains("---"))
	        				{
	        					lColumnContents.set(lColumnContents.indexOf(szColumnContent), "");
	        				}
	        			}
	        			
	        			//Convert values to string for the newmap
	        			List lColumnContentsToString = new ArrayList();
	        			Iterator iterator = lColumnContents.iterator();
	        			while(iterator.hasNext())
	        			{
	        				// Every column is stored as a string in the new row.
	        				lColumnContentsToString.add(iterator.next().toString());
	        			}
	        			
	        			//Add the updated values to the new map
	        			newMap.put(mibIdx, lColumnContentsToString);
	        		}
	        	}        	
	            
	        	//Overwrite the input feed map with the feed data for this index only
	        	fd.getPropertyOptionsMap("powerDeviceInputFeedsList").clear();
	        	fd.getPropertyOptionsMap("powerDeviceInputFeedsList").putAll(newMap);
	        }
	    }
    }
}
