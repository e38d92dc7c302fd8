/*
 * Wraps the base controller's generic load and save of the authServerInfo panel with address
 * checks and conversion. executeSave checks the four server address fields and calls the base save
 * only when no error is recorded. populateCard lets the base fill the form first, then passes each
 * of the four address fields through reverseIpAddress for display.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

public class AuthServersController extends BaseController
{
  public static final String FORMID = "authServerInfo";

  static {
    PanelDefinition.loadXmlPanel(FORMID);
  } 

  public void executeSave()
  {
    ControllerData cd = getControllerData();
    cd.getCardForm();
    ResourceHandler rh = ResourceHandler.getInstance();

    // Validate each of the four Auth Server IP Addresses
    String szErrorMessage = rh.getResource("errors.ipAddr");
    
    // Each failed check records an error whose text is the field's label followed by the generic
    // IP-address error text.
    checkIpAddress(cd, "IPaddress1Prompt",
                   rh.getResource("form.authServerInfo.IPAddress1Prompt.label") + " " + szErrorMessage);
    checkIpAddress(cd, "IPaddress2Prompt",
                   rh.getResource("form.authServerInfo.IPAddress2Prompt.label") + " " + szErrorMessage);
    checkIpAddress(cd, "IPaddress3Prompt",
                   rh.getResource("form.authServerInfo.IPAddress3Prompt.label") + " " + szErrorMessage);
    checkIpAddress(cd, "IPaddress4Prompt",
                   rh.getResource("form.authServerInfo.IPAddress4Prompt.label") + " " + szErrorMessage);
    
    // If some settings are invalid don't try to save off to the unit
    if (cd.getErrorCount() > 0)
      return;

    // Reached only with an error count of zero, so nothing is sent to the unit while any field is
    // invalid.
    super.executeSave();
  }

  public void populateCard()
  {
    // Must run first so the address values exist on the form before they are converted below.
    super.populateCard();

    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();

    // Convert the Auth Server IP Address values for display
    reverseIpAddress(fd, "IPaddress1Prompt");
    reverseIpAddress(fd, "IPaddress2Prompt");
    reverseIpAddress(fd, "IPaddress3Prompt");
    reverseIpAddress(fd, "IPaddress4Prompt");
  }
}
