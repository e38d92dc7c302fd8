package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;

import java.util.Map;

/**
 * Populate the <em>nameInDatabase</em> and <em>connection</em> properties
 * of a KVM target device.
 */
public class KVMTargetDeviceSettingsController extends BaseController {
    
    public static final String FORMID = "kvmTargetDeviceSettings";
    
    static {
        PanelDefinition.loadXmlPanel(FORMID);
    }
    
    /**
     * @see com.valtarex.mpuPlugin.controllers.BaseController#populateCard()
     */
    @Override
    public void populateCard() {
        
        super.populateCard();
        
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        // The port, rip, channel and appliance name are read from the form and identify the target
        // for both lookups below.
        String appName = fd.getPropertyValue("nameInAppliance");
        String port = fd.getPropertyValue("port");
        String rip = fd.getPropertyValue("rip");
        String channel = fd.getPropertyValue("channel").toString();
        
        try {

            Unit unit = new Unit(cd.getControllerEntityMap());
            Unit tu = PushPullHelper.getKvmTargetUnit(unit, rip, channel);
            if ((tu != null) && (tu.getName() != null)) {
                fd.setPropertyValue("nameInDatabase", tu.getName());
            } else {
                fd.setPropertyValue("nameInDatabase", "---");
            }
            
            // A separate try block means a failed connection path only blanks "connection", and
            // the database name already set is kept.
            try {
                // Retrieve the connection path for this server resource.
                Map cpMap = PushPullHelper.getConnectionPath(getDsViewInstance(), unit, rip, "avctKvm", appName, port, rip, channel);
                String szCP = (String) cpMap.get("ConnectionPath");
                fd.setPropertyValue("connection", szCP);
            } catch (Exception ex) {
                // any number of reasons why both the connection and connection path cannot be built.
                fd.setPropertyValue("connection", "---");
                int i = 1;
            }
        } catch (Exception ex) {
            // an array of exceptions can be thrown. All result 
            // in the form displaying placeholder fields.
            fd.setPropertyValue("nameInDatabase", "---");
            // Any failure building the Unit or looking up the target leaves both fields showing
            // the "---" placeholder.
            fd.setPropertyValue("connection", "---");
        }
    }
}
