/*
 * Fills a power device segment card from MIB data and writes edited values back. populateCard
 * takes the last target resource as a dotted index. It loads device-level values for the part
 * before the first dot, then segment-level values for the full index, into the same form. It then
 * hides prompts that are unavailable, and hides every meter prompt unless the vendor is "Valtarex
 * PM". executeSave validates, converts the form to MIB values, checks the MIB version over an open
 * connection, saves, and always closes the connection.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;

import java.util.List;
import java.util.Map;

public class PowerDeviceSegmentSettingsController extends BaseController {

	public static final String FORMID = "powerDeviceSegmentSettings";
	/**
	 * Static, so one value is shared by every instance; populateCard overwrites it with the form's
	 * vendor, or with an empty string when the vendor prompt is hidden.
	 */
	private static String m_szVendor = "Valtarex";

	static {
		// Runs once at class initialization, so the panel XML is loaded before any
		// getPanelDefinition call for this deck.
		PanelDefinition.loadXmlPanel(FORMID);
	}

	@Override
	public void populateCard() {
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getDeckId());

		List indices = cd.getTargetResourceList();

		// Split the composed index to get just its first portion
		String idx = (String) indices.get(indices.size() - 1);
		idx = (idx == null) ? "" : idx;
		// Example: "2.3" splits into ["2", "3"], so index[0] is "2"; an empty idx yields [""], so
		// index[0] is "".
		String[] index = idx.split("\\.");

		try {

			// Get and populate the MIB data
			Map mibValues = PluginAsmpHelper.getMibData(
					cd.getControllerEntityMap(), panel, index[0]);
			if (mibValues != null)
				mibDataToForm(mibValues, fd);

			// A true result means the vendor is unavailable; the empty vendor then fails the
			// "Valtarex PM" check below.
			if (hidePromptIfParameterUnavailable(fd, "vendor") == true)
				m_szVendor = "";
			else
				m_szVendor = fd.getPropertyValue("vendor").toString();

			mibValues = PluginAsmpHelper.getMibData(cd
					.getControllerEntityMap(), panel, idx);
			if (mibValues != null)
				mibDataToForm(mibValues, fd);
		} catch (Exception exception) {
			// An exception skips any remaining fetch, but the hiding steps below still run on
			// whatever the form holds.
			handleException(exception);
		}

		// Handle the case where 'current' is not present and/or just hide it
		displayOrHidePowerDeviceCurrentProperty(fd, "current");
		displayOrHidePowerDeviceCurrentProperty(fd, "currentMin");
		displayOrHidePowerDeviceCurrentProperty(fd, "currentMax");
		displayOrHidePowerDeviceCurrentProperty(fd, "currentAvg");
		hidePromptIfParameterUnavailable(fd, "alarmThreshold");
		hidePromptIfParameterUnavailable(fd, "voltageMax");
		hidePromptIfParameterUnavailable(fd, "voltageMin");
		hidePromptIfParameterUnavailable(fd, "voltageAvg");
		hidePromptIfParameterUnavailable(fd, "power");
		hidePromptIfParameterUnavailable(fd, "powerMax");
		hidePromptIfParameterUnavailable(fd, "powerMin");
		hidePromptIfParameterUnavailable(fd, "powerAvg");

		// The comparison ignores case; any other or empty vendor hides all eleven meter prompts,
		// including ones left visible above.
		if ("Valtarex PM".equalsIgnoreCase(m_szVendor) != true) {
			hidePrompt(fd, "voltageMax");
			hidePrompt(fd, "voltageMin");
			hidePrompt(fd, "voltageAvg");
			hidePrompt(fd, "current");
			hidePrompt(fd, "currentMax");
			hidePrompt(fd, "currentMin");
			hidePrompt(fd, "currentAvg");
			hidePrompt(fd, "power");
			hidePrompt(fd, "powerMax");
			hidePrompt(fd, "powerMin");
			hidePrompt(fd, "powerAvg");
		}

	}

	@Override
	public void executeSave() {
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd
				.getDeckId());
		NmmAsmpConnection conn = new NmmAsmpConnection();

		// Get the device index from the target resource list
		List indices = cd.getTargetResourceList();
		String idx = (String) indices.get(indices.size() - 1);
		idx = (idx == null) ? "" : idx;

		// Perform default form validation
		cd.performDefaultCardValidation();

		if (cd.getErrorCount() == 0) {
			// Any validation error skips this block, so no connection is opened and nothing is
			// saved. A version string that does not parse as a Double throws, so setMibData is
			// skipped.
			try {
				// Get the mib variables from the form data
				Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(),
						panel, fd, idx);

				// Open the connection
				Unit unit = new Unit(cd.getControllerEntityMap());
				conn.openConnection(unit);

				// Check the mib version
				String szMibVersion = getMibVersion(conn);

				// Parse the mib version
				new Double(szMibVersion);

				// Save the data
				PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);

			} catch (Exception ex) {
				this.handleException(ex);
			} finally {
				try {
					// Close failures are only printed, not passed to handleException.
					conn.closeConnection();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
