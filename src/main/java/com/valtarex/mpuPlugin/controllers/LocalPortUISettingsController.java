package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalPortUISettingsController extends BaseController
{
	/**
	 * This is the context string for Trace log entries from this controller.
	 */
	private final String TRACE_CONTEXT = getShortClassName(this);
	public final static String FORMID = "localPortUISettings";
	private static ResourceHandler rh = ResourceHandler.getInstance();

	private static ArrayList mibVersionVars = new ArrayList();
	private Integer mibVersionMajor;
	private Integer mibVersionMinor;

	static
	{
		// Unit version
		mibVersionVars.add("MibMajorVersion");
		mibVersionVars.add("MibMinorVersion");
	}

	private static ArrayList mibSetupPortPwVar = new ArrayList();
	static
	{
		mibSetupPortPwVar.add("serialCliPassword");
	}

	private static ArrayList mibLocalPortLgVar = new ArrayList();
	static
	{
		mibLocalPortLgVar.add("LocalPortLanguage[1]");
	}

	static
	{
		PanelDefinition.loadXmlPanel(FORMID);
	}

	/**
	 * LinkedHashMap keeps insertion order, so the options appear as levels 4 down to 1.
	 */
	private static LinkedHashMap preemptLevelOptionMap;
	private static LinkedHashMap languageOptionMap;
	static
	{
		// build preemption level options map
		preemptLevelOptionMap = new LinkedHashMap();
		preemptLevelOptionMap.put("4", rh.getResource("data.symbols.LocalPortPreemptionLvl.4"));
		preemptLevelOptionMap.put("3", rh.getResource("data.symbols.LocalPortPreemptionLvl.3"));
		preemptLevelOptionMap.put("2", rh.getResource("data.symbols.LocalPortPreemptionLvl.2"));
		preemptLevelOptionMap.put("1", rh.getResource("data.symbols.LocalPortPreemptionLvl.1"));

		// This map is static and filled on each populateCard. Repeated fills overwrite the same
		// keys, so entries accumulate across instances but do not duplicate.
		languageOptionMap = new LinkedHashMap();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Function: initialize()
	// Initialize the controller before any cards are populated.
	// ////////////////////////////////////////////////////////////////////////////////////
	public void initialize()
	{
		// get controller data
		ControllerData cd = this.getControllerData();
		try
		{
			// populateCard and executeSave call intValue on both version fields, so without them
			// the error card is shown and both skip their work.
			Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), mibVersionVars);
			mibVersionMajor = ((Integer) mibVersionValues.get("MibMajorVersion"));
			mibVersionMinor = ((Integer) mibVersionValues.get("MibMinorVersion"));
			if (mibVersionMajor == null || mibVersionMinor == null)
				throw new NmmOperationException("No MIB version");
		}
		catch (Exception e)
		{
			handleException(e);
			return;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Function: populateCard()
	// Populate the controller data with the card data.
	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	// TOD: Fill access level list depending on unit version
	public void populateCard()
	{
		// get controller data
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();

		// Get static labels
		String languages = rh.getResource("data.symbols.LocalPortLanguage.list");
		// The list resource holds space-separated codes. For example, "en fr" adds keys en and fr,
		// each labelled from data.symbols.LocalPortLanguage.<code>.
		String[] langArray = languages.split(" ");
		for (int i = 0; i < langArray.length; i++)
		{
			languageOptionMap.put(langArray[i], rh.getResource("data.symbols.LocalPortLanguage." + langArray[i]));
		}

		// get MIB data
		try
		{
			// Get setup port password mib value
			Map mibSetupPortPwValue = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibSetupPortPwVar);
			// The current password readback is kept in a form property. A value of "********"
			// later marks that a password is set.
			fd.setPropertyValue("mibPasswordValue", mibSetupPortPwValue.get("serialCliPassword").toString());

			// Get options data
			fd.getPropertyOptionsMap("localUserAccessLevel").putAll(
					getPropertyEnumValues("LocalPortAccessLvl[]"));
			fd.getPropertyOptionsMap("localUserPreemptionLevel").putAll(preemptLevelOptionMap);
			fd.getPropertyOptionsMap("defaultLanguage").putAll(languageOptionMap);
			fd.getPropertyOptionsMap("kbdLanguage").putAll(
					getPropertyEnumValues("LocalPortKbdLanguage[]"));
		}
		catch (Exception e)
		{
			handleException(e);
		}

		// Get all mib data that local port UI cares about; without a version the error card
		// is already shown
		if (cd.getErrorCount() == 0 && mibVersionMajor != null && mibVersionMinor != null)
		{
			String unitType = (String) cd.getTargetEntityMap().get("AvctType");
			// Switching the card id shows a different card instead of this form.
			if (!unitSupportsLocalPortUI(unitType))
			{
				// Tell the user the unit does not support local port UI
				cd.setCardId("localPortUINotSupported");
				return;
			}

			try
			{
				PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
				// The panel-driven read does not cover the default language. That value comes from
				// its own indexed variable.
				Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), panel, "");
				Map mibLocalPortLgValue = PluginAsmpHelper.getMibData(cd
						.getTargetEntityMap(), mibLocalPortLgVar);

				if (mibValues == null)
				{
					Trace.logError(TRACE_CONTEXT, "populateCard - mibValues = null");
					return;
				}

				// Default language is read from its own MIB variable
				mibValues.put("defaultLanguage", (String) mibLocalPortLgValue
						.get("LocalPortLanguage[1]"));
				mibDataToForm(mibValues, fd);

				// The MIB holds "disabled"/"enabled" inside a map under SelectedValue, while the
				// form shows a "true"/"false" checkbox. executeSave reverses this mapping.
				HashMap map = (HashMap) mibValues.get("disableLocalPortAuthentication");
				String value = (String) map.get("SelectedValue");
				String newValue = value.equalsIgnoreCase("disabled") ? "true" : "false";
				fd.setPropertyValue("disableLocalPortAuthentication", newValue);
			}
			catch (Exception e)
			{
				handleException(e);
			}

			// Local UI revision changes
			if (mibVersionMajor.intValue() == 0
					|| (mibVersionMajor.intValue() == 1 && mibVersionMinor.intValue() == 0))
			{
				hidePromptAndSectionLabel(fd, "kbdLanguage");
				hidePromptAndSectionLabel(fd, "enableSecureSetupPort");
				hidePromptAndSectionLabel(fd, "setupPortPassword");
				hidePromptAndSectionLabel(fd, "setupPortPwConfirm");
				hidePromptAndSectionLabel(fd, "setupPortPwNotice");
			}
			else
			{
				// Setup port password handling
				if (fd.getPropertyValue("mibPasswordValue").equals("********"))
				{
					fd.setPropertyValue("enableSecureSetupPort", "true");
					fd.setPropertyValue("setupPortPassword", "");
					fd.setPropertyValue("setupPortPwConfirm", "");
					fd.setPropertyValue("setupPortPwNotice", rh.getResource("unit.amp.ports.localPortUI.setupPortPwNotice.label"));
				}
				else
				{
					fd.setPropertyValue("enableSecureSetupPort", "false");
					hidePrompt(fd, "setupPortPwNotice");
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Function: executeSave()
	// The save button has been pushed.
	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	// TOD: Do not write out properties that are incompatible with the unit version
	// TOD: Display error messages to go with incompatibility warning
	public void executeSave()
	{
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		boolean savePassword = false;

		PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
		// Errors added below count together with these default validation errors before the save
		// check.
		cd.performDefaultCardValidation();

		// Without a version the error card is already shown
		if (mibVersionMajor == null || mibVersionMinor == null)
			return;

		// Version dependent save actions
		if (mibVersionMajor.intValue() < 1 || mibVersionMajor.intValue() == 1 && mibVersionMinor.intValue() < 1)
		{
			// Don't care anything about password
		}
		else
		{
			// Get setup port password to see if it has changed
			try
			{
				ArrayList mibVars = new ArrayList();
				mibVars.add("serialCliPassword");
				// The stored password is re-read so the decision below reflects the unit's current
				// state, not the state when the card was populated.
				Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
				if (mibValues != null)
					fd.setPropertyValue("mibPasswordValue", mibValues.get("serialCliPassword")
							.toString());
			}
			catch (Exception e)
			{
				handleException(e);
			}

			// Setup port password handling
			if (fd.getPropertyValue("enableSecureSetupPort").equalsIgnoreCase("true"))
			{
				// Make sure password and confirm are the same
				String szPassword = fd.getPropertyValue("setupPortPassword");
				String szPwConfirm = fd.getPropertyValue("setupPortPwConfirm");
				if (!szPassword.equals(szPwConfirm))
				{
					String szErrorMessage = rh.getResource("errors.localportui.password.mismatch");
					cd.addError("setupPortPwConfirm", szErrorMessage);
				}
				// Lets see if the new password will differ from the currently stored one
				if (fd.getPropertyValue("mibPasswordValue").isEmpty())
				{
					if (!szPassword.isEmpty())
					{
						savePassword = true;
					}
					else
					{
						String szErrorMessage = rh.getResource("errors.localportui.password.required");
						cd.addError("setupPortPassword", szErrorMessage);
					}
				}
				else
				{
					if (!szPassword.isEmpty())
						savePassword = true;
				}
			}
			else
			{
				// Turning the secure setup port off writes an empty password to the unit.
				fd.setPropertyValue("setupPortPassword", "");
				savePassword = true;
			}
		}

		// If no validation errors then save the property data
		if (cd.getErrorCount() == 0)
		{
			try
			{
				// Turn the data into a map for setting in the MIB
				String value = fd.getPropertyValue("disableLocalPortAuthentication");
				// After this conversion, "disabled" means the checkbox was checked. In that case
				// the preemption level is not written.
				String newValue = value.equalsIgnoreCase("true") ? "disabled" : "enabled";
				fd.setPropertyValue("disableLocalPortAuthentication", newValue);

				Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), panel, fd, "");
				mibValueMap.put("LocalPortLanguage[1]", fd.getPropertyValue("defaultLanguage"));

				// No sense getting preempted if you don't need to log in
				if (fd.getPropertyValue("disableLocalPortAuthentication").equals("disabled"))
					mibValueMap.remove("LocalPortPreemptionLvl[1]");

				// Set the MIB Values
				if (!savePassword)
					mibValueMap.remove("serialCliPassword");
				else
				    mibValueMap.put("serialCliPassword", fd.getPropertyValue("setupPortPassword"));
				PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
			}
			catch (Exception e)
			{
				handleException(e);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Function: unitSupportsLocalPortUI()
	// This function returns true if the specified unit supports local port UI settings.
	// ////////////////////////////////////////////////////////////////////////////////////
	private boolean unitSupportsLocalPortUI(String unitType)
	{
		return true;
	}
}
