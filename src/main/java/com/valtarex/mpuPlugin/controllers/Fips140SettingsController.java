/*
 * Selects and fills a card for the fipsEnabled MIB setting. initialize reads the MIB major and
 * minor version and sets the card id to either the security settings card or the
 * unsupported-feature card. populateCard acts only on the "fips140" card with no errors: it maps
 * the MIB value to "true" or "false" for the form, and switches to the unsupported card for any
 * other value. executeSave validates the card, then maps the form value back and writes it to the
 * target entity.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Fips140SettingsController extends BaseController {
    private final String TRACE_CONTEXT = getShortClassName(this);
    
    private static ResourceHandler rh = ResourceHandler.getInstance();
    
    /**
     * Filled once at class load and shared by all instances; populateCard requests exactly this
     * one variable.
     */
    private static ArrayList<String> mibVars = new ArrayList<String>();
    static {
       mibVars.add("fipsEnabled");
    }

    /**
     * Checks the mib version of the Unit and selects the card to show:
     * the security settings card if supported, otherwise the unsupported
     * feature card.
     */
    public void initialize() {

        ControllerData cd = getControllerData();

        // Check the mib version to determine whether this Unit provides FIPS mib support
        ArrayList<String> mibVersionVars = new ArrayList<String>();
        mibVersionVars.add("MibMajorVersion");
        mibVersionVars.add("MibMinorVersion");

        try {
            Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), mibVersionVars);
            // If the version read returns null, the card id is left unchanged; a missing version
            // value fails to unbox, and that exception goes to handleException.
            if (null != mibVersionValues) {
                Integer mibVersionMajor = (Integer) mibVersionValues.get("MibMajorVersion");
                Integer mibVersionMinor = (Integer) mibVersionValues.get("MibMinorVersion");

                // Version 1.0 gives the unsupported card, while 1.1 and 2.0 give the security
                // settings card.
                if ((mibVersionMajor == 1 && mibVersionMinor >= 1) || mibVersionMajor > 1){
                    // set the card name. 
                    cd.setCardId("securitySettings");
                } else {
                    cd.setCardId("unsupportedFeature");
                }
            }
        } catch(Exception e) {
            handleException(e);
        }
    }

    @Override
    public void populateCard() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Skipped when earlier errors are recorded, so a failed read does not overwrite the form.
        if (cd.getCardId().equalsIgnoreCase("fips140") && cd.getErrorCount()==0){         
            try {
                Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                if (mibValues != null){  
                    if (mibValues.get("fipsEnabled").toString().equalsIgnoreCase("fipsDisabled")){
                        fd.setPropertyValue("fipsEnabled", "false");
                    }else if(mibValues.get("fipsEnabled").toString().equalsIgnoreCase("fipsModule")){
                        fd.setPropertyValue("fipsEnabled", "true");
                    }else{
                        // Any value other than the two known ones switches to the unsupported card
                        // instead of showing a checkbox state.
                        cd.setCardId("unsupportedFeature");
                    }
                }
            }
            catch (Exception e){
                handleException(e);
            }
        }
    }       

    /**
     * Handles the save events for the Fips140SettingsController.
     */
    @Override
    public void executeSave (){

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();    

        cd.performDefaultCardValidation();

        // validate data items
        if (cd.getErrorCount() == 0){
            Map mibValueMap = new HashMap();   
            // Anything other than "true", ignoring case, writes fipsDisabled.
            if (fd.getPropertyValue("fipsEnabled").toString().equalsIgnoreCase("true")){
                mibValueMap.put("fipsEnabled", "fipsModule");
            }else{
                mibValueMap.put("fipsEnabled", "fipsDisabled");
            }
            Trace.logInfo(TRACE_CONTEXT, "Setting " + mibValueMap.toString());
            try{
                PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
            }catch (Exception e){
                handleException(e);
            }
        }
    }

}
