/*
 * Registers the settingsSerial panel at class load and otherwise relies on BaseController.
 */
package com.valtarex.mpuPlugin.controllers;

public class SerialSettingsController 
	extends BaseController 
{
	public static final String FORMID = "settingsSerial";

	static {
	PanelDefinition.loadXmlPanel(FORMID);	    
	}
	
}
