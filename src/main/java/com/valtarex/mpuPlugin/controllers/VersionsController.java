/*
 * Reads the unit's version table through the "versionInfo" panel and returns only the application
 * and boot versions, under "AvctVersionApp" and "AvctVersionBoot".
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VersionsController extends BaseController {
    
    public static final String FORMID =  "versionInfo";

    static {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    /**
     * Each row's first cell is a component name, compared without case, and its second cell is the
     * version. If a name repeats, the last row iterated wins. A missing table or any exception
     * gives a map without those keys; exceptions are printed, not thrown.
     */
    public static  Map getVersionMap(Map controllerMap){

        Map versionMap = new HashMap();
        PanelDefinition panel = PanelDefinition.getPanelDefinition(FORMID);

        try {
            Map mibValues = PluginAsmpHelper.getMibData(controllerMap, panel, "");
            Map versionsList = (Map) mibValues.get("versionsList");
            if (versionsList != null)
            {
                for (Iterator iter = versionsList.values().iterator(); iter.hasNext();)
                {
                    ArrayList versions = (ArrayList) iter.next();
                    if (((String) versions.get(0)).equalsIgnoreCase("Application"))
                    {
                        versionMap.put("AvctVersionApp", versions.get(1));
                    }
                    if (((String) versions.get(0)).equalsIgnoreCase("Boot"))
                    {
                        versionMap.put("AvctVersionBoot", versions.get(1));
                    }
                }   
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionMap;
   }
}
