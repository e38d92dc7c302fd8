/*
 * Shows a unit's audit event settings and switches selected events on or off. The panel named by
 * FORMID is loaded once in a static block. populateCard reads the MIB values that the deck's panel
 * definition lists and copies them onto the form. executeEnable and executeDisable both go through
 * setTrapEnable, which writes one SnmpTrapConfig entry per selected event with the same value.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.nmms.interfaces.TrapFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuditEventsController extends BaseController
{
  public static final String FORMID = "auditEvents";

  private static final String ENABLE_TRAP_VAL = "enabled";
  private static final String DISABLE_TRAP_VAL = "disabled";

  static {
    // Runs once when the class is initialised, before any populateCard looks the panel up by deck
    // id.
    PanelDefinition.loadXmlPanel(FORMID);
  } 

  public void populateCard()
  {
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();
    PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());

    // Get the trap feature interface of the unit
    TrapFeatureInterface ti = null;

    try 
    {
        // A failure here is only logged; the MIB read below still runs.
        Unit unit = new Unit(cd.getControllerEntityMap());
        ti = (TrapFeatureInterface)unit.getNmm().getFeatureInterface("Trap");
    }
    catch (Exception ex)
    {
        Trace.logError("auditEvents", "Could not create a unit object: " + ex);
    }

    // Read the panel's MIB values from the unit and put them on the form
    try
    {
        // The panel definition for the current deck decides which MIB variables are read.
        Map mibValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), panel, "");
        if (mibValues != null){
            mibDataToForm(mibValues, fd);
        }
    }
    catch (Exception exception )
    {
      handleException(exception);
      return;
    }
  }

  public void executeDisable() throws DSViewException
  {
    setTrapEnable(DISABLE_TRAP_VAL);
  }

  public void executeEnable() throws DSViewException
  {
    setTrapEnable(ENABLE_TRAP_VAL);
  }

  private void setTrapEnable(String value) throws DSViewException
  {
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();

    // Each selected eventList value is used as a trap number. For example, selecting "3" and "7"
    // and then enabling sets both SnmpTrapConfig[3] and SnmpTrapConfig[7] to "enabled". With no
    // selection, an empty map is passed to setMibData.
    Collection selectedTraps = fd.getPropertyValues("eventList");

    HashMap mibValueMap = new HashMap();

    Iterator iter = selectedTraps.iterator();

    while (iter.hasNext())
    {
        String trapNumber = (String)iter.next();
        mibValueMap.put("SnmpTrapConfig[" + trapNumber + "]", value);
    }

    try
    {
        PluginAsmpHelper.setMibData(cd.getControllerEntityMap(), mibValueMap);
    }
    catch (Exception ex)
    {
        handleException(ex);
    }
  }
}
