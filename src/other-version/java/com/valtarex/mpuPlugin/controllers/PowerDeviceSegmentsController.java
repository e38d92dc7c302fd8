/*
 * Builds the segment table card for one power device. populateCard fetches all panel MIB data with
 * an empty index. It reads the device's status row, keyed by the last target resource, and copies
 * the values into the form. It then picks a card: offline, not supported, or the table itself. For
 * the table, it keeps only rows whose index prefix matches the device and rewrites each row for
 * display.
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
	 * Column positions in a raw row; once COL_IDX_INDEX is removed, the other columns shift left
	 * by one.
	 */
	private static final int COL_IDX_INDEX = 0;
	private static final int COL_IDX_NAME_IN_APPLIANCE = 1;
	private static final int COL_IDX_CURRENT = 2;
	private static final int COL_IDX_VOLTAGE = 3;
	private static final int COL_IDX_POWER = 4;
	private static final int COL_IDX_ALARM_THRESHOLD = 5;

	static {
		PanelDefinition.loadXmlPanel(FORMID);
	}

	@Override
	public void populateCard() {
		Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getDeckId());
		List indices = cd.getTargetResourceList();
		Map mibValues;
		// Get the ID of the device
		String idx = (String) indices.get(indices.size() - 1);
		idx = (idx == null ? "" : idx);
		String szStatus = null;
		mibValues = null;

		// Get and populate the MIB data
		try {
			Trace.logInfo(TRACE_CONTEXT, "populateCard: Getting MIB data.");

			mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(),
					panel, "");
			if (mibValues != null) {

				if (mibValues.containsKey("powerDeviceSegmentsListIndex")) {
					Map mibValuesStatus = (Map) mibValues
							.get("powerDeviceSegmentsListIndex");
					// A device with no entry gives null here, and the following get throws a
					// NullPointerException that the catch turns into the not-supported card.
					ArrayList lStatus = (ArrayList) mibValuesStatus.get(idx);
					szStatus = (String) lStatus.get(0);
				}
				mibDataToForm(mibValues, fd);

			}
		} catch (Exception ex) {
			// In that case mibDataToForm never runs, so the option map read below may be empty.
			if (ex instanceof NullPointerException) {
				cd.setCardId("powerDeviceSegmentsNotSupported");
			} else
				handleException(ex);
		}

		Map mapListData = fd.getPropertyOptionsMap("powerDeviceSegmentsList");

		// Offline takes priority over an empty list; a null status never matches.
		if ("offline".equalsIgnoreCase(szStatus))
			cd.setCardId("powerDeviceOffline");

		else if (mapListData.isEmpty()) {
			cd.setCardId("powerDeviceSegmentsNotSupported");

		} else {

			String deckID = cd.getDeckId();
			String cardID = cd.getCardId();

			// Segment table processing
			if (deckID.equals(FORMID) && cardID.equals(FORMID)) {

				HashMap newMap = new HashMap();

				// Get each individual row of the table data
				Iterator iter = mapListData.keySet().iterator();
				while (iter.hasNext()) {
					String mibIdx = (String) iter.next();

					String[] index = mibIdx.split("\\.");
					// Example: mibIdx "2.3" gives prefix "2", which matches device "2"; rows of
					// other devices are dropped from the rebuilt map.
					if (index[0].equalsIgnoreCase(idx)) {
						ArrayList lColumnContents = (ArrayList) mapListData
								.get(mibIdx);

						try {
							// Example: a raw value of 1250 becomes 12.5 and is stored as "12.5"; a
							// non-numeric value throws, and the cell is left as it was.
							Integer nCurrent = Integer.parseInt(lColumnContents
									.get(COL_IDX_CURRENT).toString());
							// Scale the MIB value down by 100
							float nLoad = (float) nCurrent / 100;
							String szCurrent = "" + nLoad;
							lColumnContents.set(COL_IDX_CURRENT, szCurrent);

						} catch (NumberFormatException e) {
							// No problem, will be unavailable on some PDU's
							Trace.logInfo(cardID,
									"'Current' property unavailable");
						}

						// Remove the first value (index)
						lColumnContents.remove(COL_IDX_INDEX);

						// Replace "-------" portions with blank
						Iterator itr = lColumnContents.iterator();
						while (itr.hasNext()) {
							String szColumnContent = itr.next().toString();
							if (szColumnContent.contains("---")) {
								// set is not a structural change, so the iterator stays valid;
								// indexOf finds the first cell still holding that text.
								lColumnContents
										.set(
												lColumnContents
														.indexOf(szColumnContent),
												"");
							}
						}

						// Change each object/list item to a String so it will
						// display properly
						List lColumnContentsToString = new ArrayList();
						Iterator iterator = lColumnContents.iterator();
						while (iterator.hasNext()) {
							// Cells may be non-String objects, so each is copied as its string
							// form.
							lColumnContentsToString.add(iterator.next()
									.toString());
						}

						// Put the 'row' back on the map
						newMap.put(mibIdx, lColumnContentsToString);
					}// end if
				} // end while

				// Clearing before putAll leaves the form holding only this device's rewritten
				// rows.
				fd.getPropertyOptionsMap("powerDeviceSegmentsList").clear();
				fd.getPropertyOptionsMap("powerDeviceSegmentsList").putAll(
						newMap);
			}
		}
	}
}
