package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AuditDestinationsController extends BaseController
{
  /**
   * Positions of the two addresses inside each row list from getMibTableData; they follow the
   * order of mibTableVars, trap first and syslog second.
   */
  private static final int LIST_IDX_TRAP_HOSTS    = 0;
  private static final int LIST_IDX_SYSLOG_HOSTS = 1;

  /**
   * Fixed table sizes: indexes 1 to 4 are written on save, and syslog indexes 1 to 4 are hidden on
   * display.
   */
  private static final Integer NUM_TRAP_HOSTS = 4;
  private static final Integer NUM_SYSLOG_HOSTS = 4;
  
  /**
   * Stays false when the version read fails, so syslog fields are then hidden, not validated and
   * not written.
   */
  private boolean mibSupportsSyslog = false;

  private static ResourceHandler rh = ResourceHandler.getInstance();
  
  private static ArrayList mibVersionVars = new ArrayList();
  static 
  {
    mibVersionVars.add("MibMajorVersion");
    mibVersionVars.add("MibMinorVersion");
  }

  private static ArrayList<String> mibTableVars;
  static 
  {
    mibTableVars = new ArrayList<String>();
    mibTableVars.add("trapHostIpAddress[]");
    mibTableVars.add("syslogHostIpAddress[]");
  }
  
  public void initialize()
  {
    ControllerData cd = getControllerData();
    
    try {
      Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), mibVersionVars);
      
      Integer mibVersionMajor = (Integer)mibVersionValues.get("MibMajorVersion");
      Integer mibVersionMinor = (Integer)mibVersionValues.get("MibMinorVersion");
      
      // Example: version 1.0 gives false, 1.1 or 1.7 gives true, 2.0 gives true, 0.9 gives false.
      // A missing version value makes intValue throw, and the catch leaves the flag unchanged.
      if (((mibVersionMajor.intValue() == 1) && (mibVersionMinor.intValue() >= 1)) ||
          (mibVersionMajor.intValue() >  1)) 
        mibSupportsSyslog = true;
      else
        mibSupportsSyslog = false;
    } catch (Exception e)  {
      handleException(e);
    }
  }  
  
  public void populateCard()
  {
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();
    
    // The table read is skipped when errors are already recorded, but the hiding and blanking
    // below still run.
    if (cd.getErrorCount() == 0) {
      try  {
        Map mibTableValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), mibTableVars);
        
        if (mibTableValues != null) {
          Set mibTableValueKeys = mibTableValues.keySet();
        
          for (Object mibIdx : mibTableValueKeys) {
            ArrayList mibTableRow  = (ArrayList)mibTableValues.get(mibIdx);
            String szTrapDest    = mibTableRow.get(LIST_IDX_TRAP_HOSTS).toString(); 
            String szSyslogDest  = mibTableRow.get(LIST_IDX_SYSLOG_HOSTS).toString(); 
          
            fd.setPropertyValue("trapDest" + mibIdx.toString(), szTrapDest);
            fd.setPropertyValue("syslogDest" + mibIdx.toString(), szSyslogDest);
          }
        }
      } catch (Exception exception) {
        handleException(exception);
      }
    }
    
    // Hide all of the Syslog prompts and fields if the mib doesn't
    // support them
    if (!mibSupportsSyslog) {
      for (Integer i = 1; i <= NUM_SYSLOG_HOSTS; i++) 
        hidePromptAndSectionLabel(fd, "syslogDest" + i.toString());
    }
    
    // Zero IP Address are displayed as blanks
    for (Object pName : fd.getPropertyNames()) {
      String szPropertyName = pName.toString();
      
      if ((fd.getPropertyValue(szPropertyName) != null) &&
          (fd.getPropertyValue(szPropertyName).equals("0.0.0.0")))
        fd.setPropertyValue(szPropertyName, "");
    }
  }

  public void executeSave() 
  { 
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();
    
    // Errors from default validation and from checkIpAddress below both count toward the error
    // check that guards the write.
    cd.performDefaultCardValidation();
    
    for (Object pName : fd.getPropertyNames()) {
      String szPropertyName = pName.toString();
      // The message joins the property's own label resource with the generic IP-address error
      // text. It is built before the syslog skip, so it is also built for skipped fields.
      String szErrorMessage = rh.getResource("form.auditDestinations." + szPropertyName + ".label") +
                              " " + rh.getResource("errors.ipAddr");
      
      // If the Syslog destination fields are present in the card but 
      // the MIB doesn't support them just skip the IP address check...
      if (szPropertyName.startsWith("syslogDest") && !mibSupportsSyslog)
        continue;

      // Validate any IP Address
      checkIpAddress(cd, szPropertyName, szErrorMessage);
    }
    
    // If some settings are invalid don't try to save off to the unit
    if (cd.getErrorCount() > 0)
      return;
    
    // There are two tables to update here...
    //    Trap Destinations and Syslog Destinations
    Map mibValueMap = new HashMap();
      
    // Builds keys trapHostIpAddress[1] to [4] from trapDest1 to trapDest4, sending whatever each
    // form field holds.
    for (Integer i = 1; i <= NUM_TRAP_HOSTS; i++)
      mibValueMap.put("trapHostIpAddress[" + i.toString() + "]", fd.getPropertyValue("trapDest" + i.toString()));
    
    if (mibSupportsSyslog) {
      for (Integer i = 1; i <= NUM_SYSLOG_HOSTS; i++)
        mibValueMap.put("syslogHostIpAddress[" + i.toString() + "]", fd.getPropertyValue("syslogDest" + i.toString()));
    }
    try {
      // Writes go to the target entity map, while initialize and populateCard read from the
      // controller entity map.
      PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
    } catch (Exception e) {
       handleException(e);
    }
  }
}
