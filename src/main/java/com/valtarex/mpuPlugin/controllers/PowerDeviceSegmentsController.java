/*
 * Builds the segment table card for one power device, picking a standard or an RPC panel from the
 * device part of the dotted target index. populateCard reads MIB data for every row of the chosen
 * panel, takes the device status from the "...SegmentsListIndex" entry and copies all values into
 * the form. Devices with fewer than two list rows get the not-supported card, offline devices the
 * offline card. Otherwise rows whose key starts with this device index are reformatted, with
 * current scaled for the standard card and "---" cells blanked for both, and replace the form's
 * list options.
 */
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

public class PowerDeviceSegmentsController extends BaseController {
	private final String TRACE_CONTEXT = getShortClassName(this);

	public static final String FORMID = "powerDeviceSegments";
	
	/**
	 * Column positions in a raw standard segment row, valid until the index column is removed;
	 * only the index and current positions are used.
	 */
	private static final int COL_IDX_INDEX = 0;
	private static final int COL_IDX_NAME_IN_APPLIANCE = 1;
	private static final int COL_IDX_CURRENT = 2;
	private static final int COL_IDX_VOLTAGE = 3;
	private static final int COL_IDX_POWER = 4;
	private static final int COL_IDX_ALARM_THRESHOLD = 5;        
        
        /**
         * Column positions in a raw RPC segment row; only the index position is used, to drop that
         * column.
         */
        private static final int RPC_COL_IDX_INDEX = 0;
        private static final int RPC_COL_IDX_LABEL = 1;
        private static final int RPC_COL_IDX_NAME = 2;
        private static final int RPC_COL_IDX_LINE = 3;
        private static final int RPC_COL_IDX_CURR_USED = 4;
        private static final int RPC_COL_IDX_CURR_AVAIL = 5;
        private static final int RPC_COL_IDX_CURR_UTILIZATION = 6;
        private static final int RPC_COL_IDX_VOLTAGE = 7;
        private static final int RPC_COL_IDX_POWER_REAL = 8;
        private static final int RPC_COL_IDX_POWER_APPARENT = 9;
        private static final int RPC_COL_IDX_POWER_FACTOR = 10;
        private static final int RPC_COL_IDX_ENERGY = 11;        

	static {
		PanelDefinition.loadXmlPanel(FORMID);
                PanelDefinition.loadXmlPanel("rpcPowerDeviceSegments");
	}

	/**
	 * We always work with device indices
	 */
	@Override
	public void populateCard() {
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");

		ControllerData cd = getControllerData();
		List indices = cd.getTargetResourceList();
		String idx = (String) indices.get(indices.size() - 1);
                
                String[] index = idx.split("\\.");
                
                // Only the part before the first dot is the device index, e.g. "14.2" gives 14,
                // which falls in the RPC range 11 to 29.
                Integer deviceIndex = new Integer(index[0]);
                String szDeviceTypePrefix = null;
                if((deviceIndex >= 11) && (deviceIndex <= 29))
                {
                    cd.setCardId("rpcPowerDeviceSegments");
                    szDeviceTypePrefix = "rpcPowerDevice";
                } else
                {
                    cd.setCardId("powerDeviceSegments");
                    szDeviceTypePrefix = "powerDevice";
                }
                
		Trace.logInfo(TRACE_CONTEXT, "IDX="+idx+", using " + cd.getCardId());		
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getCardId());
		
                // szStatus starts as an empty string rather than null, so the equalsIgnoreCase
                // call below has a receiver when no status row exists.
                String szStatus = new String();
                Map mibValues = null;
		try {
                        Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");
			// An empty index string requests every row; the rows for this device are picked out
			// later by key prefix.
			mibValues = PluginAsmpHelper.getMibData(cd
					.getTargetEntityMap(), panel, "");
                        if (mibValues != null)
                        {
                            //get device status
                            if (mibValues.containsKey(szDeviceTypePrefix+"SegmentsListIndex"))
                            {
                                Map mibValuesStatus = (Map)mibValues.get(szDeviceTypePrefix+"SegmentsListIndex");
                                ArrayList lStatus = (ArrayList)mibValuesStatus.get(idx);
                                // The first element of the status row stored under idx is the
                                // status text compared with "offline" below.
                                szStatus = (String)lStatus.get(0);
                            }                        
                            mibDataToForm(mibValues, fd);
                        }

		} catch (Exception ex) {
                    // A NullPointerException, for instance a missing status row for idx, selects
                    // the not-supported card; other exceptions go to handleException.
                    if (ex instanceof NullPointerException) {
                            cd.setCardId("powerDeviceSegmentsNotSupported");
                    } else {
                            handleException(ex);
                    }
		}

                Map mapListData = fd.getPropertyOptionsMap(szDeviceTypePrefix+"SegmentsList");
                    // Fewer than two rows in the whole list means not supported, and this test
                    // runs before the offline test, unlike the input-feeds card.
                    if (mapListData.size() < 2) {
                            cd.setCardId("powerDeviceSegmentsNotSupported");
                    }
                else if (szStatus.equalsIgnoreCase("offline"))
                    {
                        cd.setCardId("powerDeviceOffline");
                    }
                else {
                                // cardID decides the column handling below; any id other than
                                // FORMID, the RPC card included, takes the else branch.
                                String cardID = cd.getCardId();

                                // Declare a new Map designed to remove -- fields from the data that
                                //    will be shown.
                                HashMap newMap = new HashMap();
                                Iterator iter = mapListData.keySet().iterator();
                                
                                while (iter.hasNext()) {
                                        String mibIdx = (String) iter.next();
                                        String[] mibIndex = mibIdx.split("\\.");
                                        // Only the first dotted part is compared, e.g. idx "3"
                                        // keeps "3.1" but drops "13.1".
                                        if (mibIndex[0].equalsIgnoreCase(idx)) {
                                        ArrayList lColumnContents = (ArrayList) mapListData.get(mibIdx);
                                        /***** Begin: Remove columns that should not be shown.  *****/
			                if(cardID.equals(FORMID)){
					        // Convert the current column value (raw value / 100).
						try {

							// The current column holds hundredths, e.g. "1234" becomes 12.34f and
							// then "12.34"; a non-numeric cell is logged and left unchanged.
							Integer nCurrent = Integer.parseInt(lColumnContents.get(COL_IDX_CURRENT).toString());
							float nAmps = nCurrent;
							nAmps = nAmps / 100;
							String szCurrent = "" + nAmps;

							lColumnContents.set(COL_IDX_CURRENT, szCurrent);
						}
						catch (java.lang.NumberFormatException e) {
							Trace.logInfo(cardID, "'Current' property unavailable");
						}
                                                // Removing the index shifts all later columns left,
                                                // so the current conversion must come before this
                                                // line.
                                                lColumnContents.remove(COL_IDX_INDEX);	 //Remove the Index
                                        } else {
                                            lColumnContents.remove(RPC_COL_IDX_INDEX); //Remove the Index
                                        }
                                        Iterator itr = lColumnContents.iterator();
                                        while (itr.hasNext()) {
                                                String szColumnContent = itr.next().toString();
				                // Any cell containing "---" is blanked on both cards; set does not
				                // change the list size, so the iterator stays valid.
				                if (szColumnContent.contains("---")) {
                                                        lColumnContents.set(lColumnContents.indexOf(szColumnContent), "");
				                }
			                }

		                        /***** End: Remove columns that should not be shown.  *****/
		                        List lColumnContentsToString = new ArrayList();
		                        Iterator iterator = lColumnContents.iterator();
		                        while(iterator.hasNext())
			                {
				                // Each cell is turned into a String before the row is stored under
				                // its original MIB key.
				                lColumnContentsToString.add(iterator.next().toString());
			                }

		                        newMap.put(mibIdx, lColumnContentsToString);
                                    }
                                }
				
                                // clear followed by putAll replaces the contents of the form's own
                                // options map, leaving only this device's reformatted rows.
                                fd.getPropertyOptionsMap(szDeviceTypePrefix+"SegmentsList").clear();
                                fd.getPropertyOptionsMap(szDeviceTypePrefix+"SegmentsList").putAll(newMap);
                    }
	}	
}
