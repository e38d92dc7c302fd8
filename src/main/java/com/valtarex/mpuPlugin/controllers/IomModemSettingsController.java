/*
 * Loads the iomModemSettings panel once at class load; declares no methods of its own.
 */
package com.valtarex.mpuPlugin.controllers;

/**
 * Controls the <em>iomModemSettings</em> card. 
 */
public class IomModemSettingsController extends BaseController
{
    public static final String FORMID = "iomModemSettings";

    static   
    {
        PanelDefinition.loadXmlPanel(FORMID);
    }
}
