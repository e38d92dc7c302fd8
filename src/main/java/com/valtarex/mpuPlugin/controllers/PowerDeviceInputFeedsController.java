/*
 * Builds the input-feeds table card for one power device, picking a standard or an RPC panel from
 * the device index. populateCard takes the last target resource as the device index, reads MIB
 * data for every row of the chosen panel, takes the device status from the
 * "...InputFeedsListIndex" entry and copies all values into the form. It then keeps only the list
 * rows belonging to that device, reformats their columns and writes them back into the form's list
 * options. An offline status, an empty list or a null dereference while reading send the user to
 * an offline or not-supported card instead.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.protocols.snmp.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PowerDeviceInputFeedsController extends BaseController {
	
	private final String TRACE_CONTEXT = getShortClassName(this);

	public static final String FORMID = "powerDeviceInputFeeds";
	
	/**
	 * Column positions in a raw row of the standard feed list, valid only until the index column
	 * is removed in populateCard.
	 */
	private static final int COL_IDX_INDEX = 0;
	private static final int COL_IDX_NAME_IN_APPLIANCE = 1;
	private static final int COL_IDX_STATUS = 2;
	private static final int COL_IDX_LOAD = 3;
	private static final int COL_IDX_LOAD_MIN = 4;
	private static final int COL_IDX_LOAD_MAX = 5;
        
        /**
         * Column positions in a raw row of the RPC feed list; populateCard reads only the index
         * and inlet columns.
         */
        private static final int RPC_COL_IDX_INDEX = 0;
        private static final int RPC_COL_IDX_INLET = 1;
        private static final int RPC_COL_IDX_NAME_IN_APPLIANCE = 2;
        private static final int RPC_COL_IDX_CURR_USED = 3;
        private static final int RPC_COL_IDX_CURR_AVAIL = 4;
        private static final int RPC_COL_IDX_CURR_UTILIZATION = 5;



	
	static {
		// Both panels are loaded once at class initialisation, because populateCard chooses
		// between the two card ids on each request.
		PanelDefinition.loadXmlPanel(FORMID);
                PanelDefinition.loadXmlPanel("rpcPowerDeviceInputFeeds");
	}

	/**
	 * We always work with device indices
	 */
	@Override
	public void populateCard() {
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");

		ControllerData cd = getControllerData();
		List indices = cd.getTargetResourceList();
		// The last target resource is the device index; here it is parsed whole, so it must be a
		// plain integer and is not split on dots as in the settings controllers.
		String idx = (String) indices.get(indices.size() - 1);
                
                Integer deviceIndex = Integer.parseInt(idx);
                String szDeviceTypePrefix = null;
                // Indices 11 through 29 inclusive select the RPC card, e.g. 12 gives
                // "rpcPowerDevice" while 10 or 30 give "powerDevice"; the prefix is reused to
                // build the MIB status key and the list property name.
                if((deviceIndex >= 11) && (deviceIndex <= 29))
                {
                    cd.setCardId("rpcPowerDeviceInputFeeds");
                    szDeviceTypePrefix = "rpcPowerDevice";
                } else
                {
                    cd.setCardId("powerDeviceInputFeeds");
                    szDeviceTypePrefix = "powerDevice";
                }
                
		Trace.logInfo(TRACE_CONTEXT, "IDX="+idx+", using " + cd.getCardId());		
		// The form is fetched only after setCardId, so it belongs to the card chosen above.
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getCardId());
		
                
                                
                // szStatus stays null when no status entry exists, which makes the offline test
                // below false.
                String szStatus = null;
                Map mibValues = null;
                Map mibValuesStatus = null;
                ArrayList lStatus = null;
		try {
                        Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");                        
                        
			// An empty index string requests every row of the panel; the rows for this device are
			// picked out later by key prefix.
			mibValues = PluginAsmpHelper.getMibData(cd
					.getTargetEntityMap(), panel, "");
                        if (mibValues.containsKey(szDeviceTypePrefix+"InputFeedsListIndex"))
                        {
                            // The status map is keyed by row index; the first element of the row
                            // stored under this device's index is its status text.
                            mibValuesStatus = (Map)mibValues.get(szDeviceTypePrefix+"InputFeedsListIndex");
                            lStatus = (ArrayList)mibValuesStatus.get(idx);
                            szStatus = (String)lStatus.get(0);
                        }                        
			mibDataToForm(mibValues, fd);

                } catch (Exception ex) {
                        // A NullPointerException, for instance when the status map has no row for
                        // idx, selects the not-supported card instead of reporting an error; any
                        // other exception goes to handleException.
                        if(ex instanceof NullPointerException) {
                                cd.setCardId("powerDeviceInputFeedsNotSupported");
                        } else {
                                handleException(ex);
                        }
                } 

                // Each key of this options map is a dotted MIB row index such as "3.1", and each
                // value is that row's list of column values.
                Map mapListData = fd.getPropertyOptionsMap(szDeviceTypePrefix+"InputFeedsList");
                
                // The offline test comes before the emptiness test, so an offline device shows the
                // offline card even when rows are present.
                if ("offline".equalsIgnoreCase(szStatus))
                {
                    cd.setCardId("powerDeviceOffline");
                }
                else 
                {                        
                    if (mapListData.isEmpty()) {
                            cd.setCardId("powerDeviceInputFeedsNotSupported");
                    }
                    else {	
                            // If the catch above already switched to
                            // "powerDeviceInputFeedsNotSupported", neither branch below matches,
                            // newMap stays empty and the list is emptied.
                            String cardID = cd.getCardId();

                            // Declare a new Map designed to remove -- fields from the data that
                            //    will be shown.
                            HashMap newMap = new HashMap();

                            /***** powerDeviceInputFeeds *****/
                            if (cardID.equals("powerDeviceInputFeeds")) {
                                    Iterator iter = mapListData.keySet().iterator();

                                    while (iter.hasNext()) {
                                            String mibIdx = (String) iter.next();
                                            // Only the first dotted part is compared, e.g. idx "3"
                                            // keeps "3.1" and "3.2" but drops "13.1".
                                            String[] index = mibIdx.split("\\.");

                                            // Remove data not for the active index displayed.
                                            if (index[0].equalsIgnoreCase(idx)) {
                                                    ArrayList lColumnContents = (ArrayList) mapListData.get(mibIdx);

                                                    /***** Begin: Remove columns that should not be shown.  *****/

                                                    // Convert the load column value to amps (raw value / 100).
                                                    try {
                                                            // The load column holds hundredths, e.g. "250"
                                                            // becomes 2.5f and then "2.5"; a non-numeric cell
                                                            // such as "---" throws, is logged and is left
                                                            // unchanged.
                                                            Integer nCurrent = Integer.parseInt(lColumnContents.get(COL_IDX_LOAD).toString());
                                                            Float nAmps = (float) nCurrent / 100;
                                                            String szCurrent = nAmps.toString();

                                                            lColumnContents.set(COL_IDX_LOAD, szCurrent);
                                                    }
                                                    catch (java.lang.NumberFormatException e) {
                                                            Trace.logInfo(cardID, "'Current' property unavailable");
                                                    }
                                                    // Removing the index shifts every later column one
                                                    // place left, so the load conversion above has to
                                                    // run before this line.
                                                    lColumnContents.remove(COL_IDX_INDEX);	 //Remove the Index
                                                    Iterator itr = lColumnContents.iterator();
                                                    while (itr.hasNext()) {
                                                            String szColumnContent = itr.next().toString();
                                                            // Every cell containing "---" is blanked; set
                                                            // replaces an element without changing the list
                                                            // size, so the running iterator stays valid.
                                                            if (szColumnContent.contains("---")) {
                                                                    lColumnContents.set(lColumnContents.indexOf(szColumnContent), "");
                                                            }
                                                    }
                                                    /***** End: Remove columns that should not be shown.  *****/
                                                    List lColumnContentsToString = new ArrayList();
                                                    Iterator iterator = lColumnContents.iterator();

                                                    // Each cell is turned into a String so the list
                                                    // holds strings for the form.
                                                    while(iterator.hasNext()) {
                                                            lColumnContentsToString.add(iterator.next().toString());
                                                    }

                                                    // The row keeps its original MIB index as its key.
                                                    newMap.put(mibIdx, lColumnContentsToString);
                                            }
                                    }
                            }
                            /***** rpcPowerDeviceInputFeeds *****/
                            else if (cardID.equals("rpcPowerDeviceInputFeeds")) {
                                Iterator iter = mapListData.keySet().iterator();

                                    while (iter.hasNext()) {
                                            String mibIdx = (String) iter.next();
                                            String[] index = mibIdx.split("\\.");

                                            // Remove data not for the active index displayed.
                                            if (index[0].equalsIgnoreCase(idx)) {
                                                    // RPC rows get no unit conversion and no "---"
                                                    // blanking; only the index column is dropped and
                                                    // each cell is turned into a string.
                                                    ArrayList lColumnContents = (ArrayList) mapListData.get(mibIdx);
                                                    List lColumnContentsToString = new ArrayList();
                                                    String inlet;

                                                    /***** Begin: Remove columns that should not be shown.  *****/

                                                    inlet = lColumnContents.get(RPC_COL_IDX_INLET).toString();
                                                    /* skip entries whose inlet label is longer than two characters */
                                                    if (inlet.length() > 2)
                                                        continue;

                                                    lColumnContents.remove(RPC_COL_IDX_INDEX);	 //Remove the Index

                                                    for (Object col: lColumnContents) {
                                                        // TypeConversion.asString turns each column value
                                                        // into its string form before it is stored.
                                                        lColumnContentsToString.add(TypeConversion.asString(col));
                                                    }

                                                    newMap.put(mibIdx, lColumnContentsToString);
                                            }
                                    }
                                }

                            // clear followed by putAll replaces the contents of the form's own
                            // options map, removing rows of other devices and skipped RPC rows.
                            fd.getPropertyOptionsMap(szDeviceTypePrefix+"InputFeedsList").clear();
                            fd.getPropertyOptionsMap(szDeviceTypePrefix+"InputFeedsList").putAll(newMap);
                    }
                }
    }

	
}
