/*
 * Prepares and saves the KVM settings card. populateCard runs only when the settings card is shown
 * with no pending errors, and it chooses which video resolution prompt and options appear from the
 * nmm.domain resource. executeSave fills a default inactivity timeout and runs default validation.
 * It then rejects encryption choices that are not allowed while the unit's fipsEnabled value reads
 * fipsModule. It writes the form to MIB values only if no error was recorded.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.Map;

public class SettingsKVMController
  extends BaseController
{
  private final String TRACE_CONTEXT = getShortClassName(this);
  public static final String FORMID = "settingsKVM";
  private static ResourceHandler rh = ResourceHandler.getInstance();
  static {
    PanelDefinition.loadXmlPanel("settingsKVM");
  }

  public void populateCard() {
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();

    // The card id is compared ignoring case. When errors are present, the base population and the
    // prompt adjustments are both skipped.
    if ((cd.getCardId().equalsIgnoreCase("settingsKVM")) &&
      (cd.getErrorCount() == 0)) {
      super.populateCard();
      // One domain value hides the default resolution prompt, and every other domain hides the
      // maximum selectable resolution prompt instead.
      if (rh.getResource("nmm.domain").equals("kvm.vendor.example"))
      {
        hidePrompt(fd, "defaultVidRes");
      }
      else
        hidePrompt(fd, "maxSelectableVidRes");
      // The widescreen1920 option stays only for the two listed domain values and is removed for
      // all others.
      if ((!rh.getResource("nmm.domain").equals("vendor.example")) && (!rh.getResource("nmm.domain").equals("dmp.vendor.example")))
      {
        fd.getPropertyOptionsMap("defaultVidRes").remove("widescreen1920");
      }
    }
  }

  public void executeSave()
  {
    String szInvalidEncryption;
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();

    String szEnabledInactivity = fd.getPropertyValue("enabledInactivity");

    String szInactivityTimeout = fd.getPropertyValue("inactivityTimeout");
    // An enabled inactivity setting with an empty timeout is stored as -1 before
    // performDefaultCardValidation runs, so validation sees -1 instead of an empty field.
    if ((szEnabledInactivity.equalsIgnoreCase("true")) && (szInactivityTimeout.equals("")))
    {
      fd.setPropertyValue("inactivityTimeout", "-1");
    }
    cd.performDefaultCardValidation();
    szInvalidEncryption = rh.getResource("errors.encryptiontype.notallowed");

    ArrayList fipsMibVars = new ArrayList();
    fipsMibVars.add("fipsEnabled");
    try
    {
      Map fipsMibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), fipsMibVars);
      // If fipsEnabled is missing from the result, this throws and goes to handleException, and
      // the save continues past the FIPS check.
      if (fipsMibValues.get("fipsEnabled").toString().equalsIgnoreCase("fipsModule")) {
        if ((fd.getPropertyValue("keybdMouseEncryption").equalsIgnoreCase("encrypt128")) || 
          (fd.getPropertyValue("keybdMouseEncryption").equalsIgnoreCase("encryptdes")))
        {
          // Both encrypt128 and encryptdes are refused for either encryption field, and each
          // refused field gets its own error.
          cd.addError("keybdMouseEncryption", szInvalidEncryption);
        }

        if ((fd.getPropertyValue("videoEncryption").equalsIgnoreCase("encrypt128")) || 
          (fd.getPropertyValue("videoEncryption").equalsIgnoreCase("encryptdes")))
        {
          cd.addError("videoEncryption", szInvalidEncryption);
        }
      }
    } catch (Exception e) {
      handleException(e);
    }

    // Any error, whether from default validation or the FIPS check, stops the save before anything
    // is written.
    if (cd.getErrorCount() > 0)
      return;
    try
    {
      PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
      // The panel definition for the current deck maps form fields to MIB variables, and the
      // values are written to the target entity in one setMibData call.
      Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), panel, fd, "");
      PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
    }
    catch (Exception e) {
      handleException(e);
    }
  }
}
