/*
 * Shows and saves the target unit's virtual media settings. populateCard checks support first and
 * switches to the "unsupportedFeature" card when it is missing; otherwise it copies the panel's
 * MIB values into the form and turns the enumerated lockToKVM and readOnly values into
 * "true"/"false". executeSave runs the default validation and rejects two encryption choices when
 * the unit reports a FIPS module. Only when no errors exist does it turn those two values back
 * into their enumerated form and write the form to the unit, so both conversions must stay mirror
 * images.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsVMController extends BaseController {
   private final String TRACE_CONTEXT  = getShortClassName(this);
   public static final String FORMID =  "settingsVM";
   private static ResourceHandler rh = ResourceHandler.getInstance();
   static {
      PanelDefinition.loadXmlPanel(FORMID);
   }

   /**
    * Checks whether the target unit reports virtual media support.
    * @return true only if the unit's "vmSupported" id is "true"
    */
   private boolean vmIsSupported()
   {
      ControllerData cd = getControllerData();
      Map entityMap = cd.getTargetEntityMap();
      Unit unit;
      try
      {
         unit = new Unit(entityMap);
         String id = unit.getNmm().getId("vmSupported");
         if(id != null && id.equalsIgnoreCase("true"))
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      catch(Exception ex)
      {
         // Any failure, including building the unit, counts as unsupported and is logged under
         // FORMID.
         Trace.logError(FORMID, "Could not create a unit object: " + ex);
         return false;
      }
   }

    @Override
    public void populateCard()
    {
       ControllerData cd = getControllerData();
       if (!vmIsSupported())
       {
          // Returns before any MIB read, so an unsupported unit is never queried for settings.
          cd.setCardId("unsupportedFeature");
          return;
       }
       // Values are loaded only for this card and only with no pending errors, so a redisplay
       // after a failed save keeps what the user entered.
       if (cd.getCardId().equalsIgnoreCase(FORMID) && cd.getErrorCount() == 0)
       {
          try
          {
             FormData fd = cd.getCardForm();
             PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
             Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(),panel,"");
             if(mibValues != null)
             {
                this.mibDataToForm(mibValues, fd);
             }
             // Example: SelectedValue "closeVmSession" becomes "true" and any other value "false";
             // for readOnly, "readOnly" becomes "true".
             HashMap map = (HashMap) mibValues.get("lockToKVM");
             String value = (String)map.get("SelectedValue");
             String newValue = (value.equalsIgnoreCase("closeVmSession")) ? "true" : "false";
             fd.setPropertyValue("lockToKVM", newValue);

             map = (HashMap) mibValues.get("readOnly");
             value = (String)map.get("SelectedValue");
             newValue = (value.equalsIgnoreCase("readOnly")) ? "true" : "false";
             fd.setPropertyValue("readOnly", newValue);

        }
        catch(Exception e)
        {
        	handleException(e);
        }
       }
    }

    @Override
    public void executeSave() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Validation runs first, so its errors and the FIPS error below are counted together in
        // the check that stops the save.
        cd.performDefaultCardValidation();
        String szInvalidEncryption = rh.getResource("errors.encryptiontype.notallowed");
        ArrayList<String> fipsMibVars = new ArrayList<String>();
        fipsMibVars.add("fipsEnabled");
        try
        {
            Map fipsMibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), fipsMibVars);
            // Only under a FIPS module are "encrypt128" and "encryptdes" rejected; if the lookup
            // fails, handleException runs and the save still reaches the error check.
            if(fipsMibValues.get("fipsEnabled").toString().equalsIgnoreCase("fipsModule") )
            {
               if(fd.getPropertyValue("vmEncryption").equalsIgnoreCase("encrypt128") ||
                  fd.getPropertyValue("vmEncryption").equalsIgnoreCase("encryptdes"))
               {
                   cd.addError("vmEncryption", szInvalidEncryption );
               }
            }
        }
        catch(Exception e)
        {
            handleException(e);
        }
        if (cd.getErrorCount() > 0)
        {
            return;
        }

        String value = fd.getPropertyValue("lockToKVM");
        // Reverses the populate mapping: "true" becomes "closeVmSession" or "readOnly", and
        // anything else becomes "leaveVmSession" or "readWrite". This must happen before
        // formDataToMibValues reads the form.
        String newValue = (value.equalsIgnoreCase("true")) ? "closeVmSession" : "leaveVmSession";
        fd.setPropertyValue("lockToKVM", newValue);

        value = fd.getPropertyValue("readOnly");
        newValue = (value.equalsIgnoreCase("true")) ? "readOnly" : "readWrite";
        fd.setPropertyValue("readOnly", newValue);

        try
        {
            PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
            // The whole panel form is converted to MIB values and written in a single setMibData
            // call.
            Map mibValueMap = formDataToMibValues( cd.getTargetEntityMap(), panel, fd,"");
            PluginAsmpHelper.setMibData( cd.getTargetEntityMap(), mibValueMap);
        }
        catch(Exception e)
        {
        	handleException(e);
        }
    }

}
