/*
 * Shows and saves the unit's KVM session settings. populateCard lets the base class fill the form
 * only for this card with no pending errors, and hides the default video resolution prompt unless
 * the "nmm.domain" resource contains "KvmSwitch". executeSave fills a placeholder inactivity
 * timeout, validates, rejects two encryption choices for keyboard/mouse and video when the unit
 * reports a FIPS module, and writes the form to the unit only when no errors remain.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.Map;

public class SettingsKVMController extends BaseController {
    private final String TRACE_CONTEXT  = getShortClassName(this);
    public static final String FORMID =  "settingsKVM";
    private static ResourceHandler rh = ResourceHandler.getInstance();

    static {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    @Override
    public void populateCard()
    {
       ControllerData cd = getControllerData();
       FormData fd = cd.getCardForm();
       if (cd.getCardId().equalsIgnoreCase(FORMID) && cd.getErrorCount() == 0)
       {
          // Skipped while errors are pending, so a redisplay after a failed save keeps the entered
          // values.
          super.populateCard();
          if (!rh.getResource("nmm.domain").contains("KvmSwitch"))
          {
             hidePromptAndSectionLabel(fd,"defaultVidRes");
          }

       }
    }

    @Override
    public  void executeSave() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        String szEnabledInactivity = fd.getPropertyValue("enabledInactivity");
        String szInactivityTimeout = fd.getPropertyValue("inactivityTimeout");
        // Example: with inactivity enabled "true" and timeout "", the timeout becomes "-1". This
        // runs before validation, so validation sees "-1" and not an empty field.
        if (szEnabledInactivity.equalsIgnoreCase("true")
            && szInactivityTimeout.equals(""))
        {
            fd.setPropertyValue("inactivityTimeout", "-1");
        }

        // Run the default card validation before the FIPS encryption checks.
        cd.performDefaultCardValidation();
        String szInvalidEncryption = rh.getResource("errors.encryptiontype.notallowed");
        ArrayList<String> fipsMibVars = new ArrayList<String>();
        fipsMibVars.add("fipsEnabled");
        try
        {
            Map fipsMibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), fipsMibVars);
            // The two fields are checked separately, so each can get its own error.
            if(fipsMibValues.get("fipsEnabled").toString().equalsIgnoreCase("fipsModule") )
            {
               if (fd.getPropertyValue("keybdMouseEncryption").equalsIgnoreCase("encrypt128") ||
                  fd.getPropertyValue("keybdMouseEncryption").equalsIgnoreCase("encryptdes"))
               {
                   cd.addError("keybdMouseEncryption", szInvalidEncryption );
               }
               if(fd.getPropertyValue("videoEncryption").equalsIgnoreCase("encrypt128") ||
                  fd.getPropertyValue("videoEncryption").equalsIgnoreCase("encryptdes"))
               {
                   cd.addError("videoEncryption", szInvalidEncryption );
               }
            }
        } catch (Exception e)
        {
            handleException(e);
        }
        // Any validation or FIPS error stops the save before anything is written to the unit.
        if (cd.getErrorCount() > 0)
        {
            return;
        }
        try
        {
            PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
            // The whole panel form is converted to MIB values and written in a single setMibData
            // call.
            Map mibValueMap = formDataToMibValues( cd.getTargetEntityMap(), panel, fd, "");
            PluginAsmpHelper.setMibData( cd.getTargetEntityMap(), mibValueMap);
        } catch(Exception e)
        {
        	handleException(e);
        }
    }

}
