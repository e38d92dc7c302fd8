/*
 * Drives the RIP list panel. populateCard rewrites each row of the ripsList options map so that
 * the status and USB speed columns show derived display text, and the execute methods send control
 * operations to the unit. At class load, interface types are grouped into one variable-speed set
 * and three fixed-speed sets, and getUsbSpeed checks these sets to pick a speed label.
 * executeUpgrade and the two USB speed setters all go through executeOperation, which runs the
 * named operation once for each selected row index. executeDelete sends a single DeleteOfflineRips
 * request for the whole unit.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.interfaces.ControlFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RipsController
  extends BaseController
{
  /**
   * Short class name used as the tag for every Trace call in this controller.
   */
  private final String TRACE_CONTEXT = getShortClassName(this);
  public static final String FORMID = "rips";
  public static final String RIPS_LIST = "ripsList";
  /**
   * Column positions in each ripsList row.
   */
  public static final int STATUS = 2;
  public static final int INTERFACETYPE = 9;
  /**
   * Connection level is read from column 15 but is not copied into the rebuilt row, so each
   * incoming row needs at least 16 entries or populateCard throws IndexOutOfBoundsException.
   */
  public static final int CONNECTIONLEVEL = 15;
  public static final int USBSPEED = 13;
  public static final int UPGRADESTATUS = 12;
  /**
   * Interface types whose USB speed comes from the device; getUsbSpeed uses the reported speed for
   * these only when the RIP status is online.
   */
  private static Set<String> variableSpeedRips = new HashSet();

  /**
   * Fixed-speed groups, which getUsbSpeed checks in the order high, full, low, so a type placed in
   * more than one set gets the first match.
   */
  private static Set<String> usb11LowSpeedRips;

  private static Set<String> usb20FullSpeedRips;

  private static Set<String> usb20HighSpeedRips;

  static {
      // Add RIPs that can support USB speed settings.
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.usb2"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.ps2m"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.mpvmc3"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.usbhs"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.mpvmchd"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.mpvmcdp"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.mpvmcdv"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.xrvmc"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.xrvmcdp"));
      variableSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.xrvmchd"));

      // Add RIPs that have fixed USB settings.
      usb11LowSpeedRips = new HashSet();
      usb11LowSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.usb"));
      usb11LowSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.cusb"));

      usb20FullSpeedRips = new HashSet();
      usb20FullSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.vmc"));
      usb20FullSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.mpvmc"));
      usb20FullSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.mpvmcps2"));
      usb20FullSpeedRips.add(rh.getResource ("data.symbols.RipInterfaceType.usbfs"));

      usb20HighSpeedRips = new HashSet();

    // Loads the rips panel layout once, when the class is initialised.
    PanelDefinition.loadXmlPanel("rips");
  }



  public void executeDelete()
  {
    Trace.logInfo(this.TRACE_CONTEXT, "Entered method: executeDelete");
    ControllerData cd = getControllerData();
    try
    {
      // The unit is built from the controller entity map, and its Control feature interface
      // carries the delete request.
      Unit unit = new Unit(cd.getControllerEntityMap());
      ControlFeatureInterface controlFeature = (ControlFeatureInterface)unit.getNmm()
        .getFeatureInterface("Control");
      // No parameters are passed, so the request covers the unit's offline RIPs as a whole rather
      // than the selected rows.
      controlFeature.performOperation(unit, "DeleteOfflineRips", null);
    } catch (NmmOperationException ex) {
      handleException(ex);
    }
  }

  public void populateCard()
  {
    // Base population runs first so the ripsList options map is filled before its rows are
    // rewritten.
    super.populateCard();
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();
    String deckID = cd.getDeckId();
    String cardID = cd.getCardId();

    // Rows are rewritten only when both the deck and the card are rips; other cards keep the base
    // population unchanged.
    if ((deckID.equals("rips")) && (cardID.equals("rips")))
    {
      // Rewritten rows go into a separate map and are swapped in after the loop, so the map being
      // iterated is never modified during iteration.
      HashMap newMap = new HashMap();

      Map mapListData = fd.getPropertyOptionsMap("ripsList");
      Iterator iter = mapListData.keySet().iterator();

      ResourceHandler rh = ResourceHandler.getInstance();
      String szInprogress = rh.getResource("data.symbols.RipUpgradeStatus.inProgress");
      String szUpgrading = rh.getResource("data.symbols.RipStatus.upgrading");
      while (iter.hasNext()) {
        // Each key identifies one row, and its value is that row's list of column values.
        String mibIdx = (String)iter.next();
        ArrayList colContents = (ArrayList)mapListData.get(mibIdx);

        // The status column is replaced by the upgrading symbol whenever the upgrade status column
        // equals the in-progress symbol.
        String szStatus = getStatus(szUpgrading, szInprogress, colContents);

        String szUsbSpeed = getUsbSpeed(
          colContents.get(INTERFACETYPE).toString(), //Interface type
          colContents.get(CONNECTIONLEVEL).toString(), //Connection level
          colContents.get(STATUS).toString(), // Status
          colContents.get(USBSPEED).toString());   //USB Speed


        // Every cell is converted with toString so the new row holds only strings; a null cell
        // would throw here.
        List lColumnContentsToString = new ArrayList();
        for (Iterator iterator = colContents.iterator(); iterator.hasNext(); ) { Object colStringData = iterator.next();
          lColumnContentsToString.add(colStringData.toString());
        }
        // The rebuilt row keeps columns 0 to 14 in place, puts the derived status at 2 and the
        // derived speed at 13, and leaves out column 15, so a 16-entry row becomes 15 entries.
        ArrayList newList = new ArrayList();
        newList.add(lColumnContentsToString.get(0));

        newList.add(lColumnContentsToString.get(1));

        newList.add(szStatus);

        newList.add(lColumnContentsToString.get(3));

        newList.add(lColumnContentsToString.get(4));

        newList.add(lColumnContentsToString.get(5));

        newList.add(lColumnContentsToString.get(6));

        newList.add(lColumnContentsToString.get(7));

        newList.add(lColumnContentsToString.get(8));

        newList.add(lColumnContentsToString.get(9));//Interface type

        newList.add(lColumnContentsToString.get(10));

        newList.add(lColumnContentsToString.get(11));

        newList.add(lColumnContentsToString.get(12));//Upgrade Status

        newList.add(szUsbSpeed);//USB Speed

        newList.add(lColumnContentsToString.get(14));

        newMap.put(mibIdx, newList);
      }
      // The existing options map is cleared and refilled in place, so the form keeps the same map
      // object holding the new rows.
      fd.getPropertyOptionsMap("ripsList").clear();
      fd.getPropertyOptionsMap("ripsList").putAll(newMap);
    }
  }

  /**
   * Returns the status cell unchanged unless the upgrade status cell equals szInprogress; for
   * example, an online row with an in-progress upgrade shows szUpgrading.
   */
  private String getStatus(String szUpgrading, String szInprogress, ArrayList colContents) {
    String szStatus = colContents.get(STATUS).toString();
    String szUpgradeStatus = colContents.get(UPGRADESTATUS).toString();

    if (szInprogress.equals(szUpgradeStatus)) {
      szStatus = szUpgrading;
    }

    return szStatus;
  }

  /**
   * For a variable-speed type that is online at connection level one and reports usb20, the result
   * is the USB 2.0 high-speed label. The same type while offline falls through to the fixed-speed
   * checks and, unless it is also listed there, gets the not-applicable label.
   */
  private String getUsbSpeed(String szRipType, String szConnLvl, String szStatus, String szReportedSpeed)
  {
    String szUsbSpeed = new String();

    if ((variableSpeedRips.contains(szRipType)) && (szStatus.equals(rh.getResource("data.symbols.RipStatus.online"))))
    {
      // An online variable-speed RIP at any connection level other than level one gets the unknown
      // label, whatever speed it reports.
      if (szConnLvl.equals(rh.getResource("data.symbols.RipConnLvl.levelOne")))
      {
        // A reported speed that matches neither the usb20 nor the usb11 symbol yields the literal
        // text Data Error, which is not a resource value.
        if (szReportedSpeed.equals(rh.getResource("data.symbols.RipUsbSpeed.usb20")))
          szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb20HighSpeed");
        else if (szReportedSpeed.equals(rh.getResource("data.symbols.RipUsbSpeed.usb11")))
          szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb11FullSpeed");
        else
          szUsbSpeed = "Data Error";
      }
      else {
        szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.unknown"); }
    }
    else {
      // Reached for types outside the variable-speed set, or for variable-speed types that are not
      // online.
      if (usb20HighSpeedRips.contains(szRipType)) {
        szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb20HighSpeed");
      } else if (usb20FullSpeedRips.contains(szRipType)) {
        szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb20FullSpeed");
      } else if (usb11LowSpeedRips.contains(szRipType)) {
        szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb11LowSpeed");
      } else {
        szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.notapplicable");
      }
    }
    return szUsbSpeed;
  }

  /**
   * Requests a firmware upgrade for every selected RIP.
   */
  public void executeUpgrade()
  {
    Trace.logInfo(this.TRACE_CONTEXT, "Entered method: executeUpgrade");
    executeOperation("UpgradeRip");
  }

  /**
   * Asks each selected RIP to switch to full USB speed.
   */
  public void executeSetUSBspeedFull()
  {
    Trace.logInfo(this.TRACE_CONTEXT, "Entered method: executeSetUSBspeedFull");
    executeOperation("SetUsbSpeedToFull");
  }

  /**
   * Asks each selected RIP to switch to high USB speed.
   */
  public void executeSetUSBspeedHigh()
  {
    Trace.logInfo(this.TRACE_CONTEXT, "Entered method: executeSetUSBspeedHigh");
    executeOperation("SetUsbSpeedToHi");
  }

  /**
   * Shared path for the per-row operations: it reads the selected ripsList values and runs the
   * operation once for each, passing the row index as the RipIndex parameter.
   */
  private void executeOperation(String operation)
  {
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();

    // The selected values are cast to String and used directly as RIP indexes.
    Collection selectedIQmodules = fd.getPropertyValues("ripsList");
    try
    {
      Unit unit = new Unit(cd.getControllerEntityMap());
      ControlFeatureInterface controlFeature = (ControlFeatureInterface)unit.getNmm()
        .getFeatureInterface("Control");
      // If the unit does not support the operation, the method returns without running anything
      // and without reporting an error.
      if (!controlFeature.isOperationSupported(operation, unit)) {
        return;
      }
      // An NmmOperationException stops the loop, so rows after the failing one are not processed;
      // the exception goes to handleException.
      for (Iterator iter = selectedIQmodules.iterator(); iter.hasNext(); ) {
        String ripIdx = (String)iter.next();
        // A fresh parameter map is built for each call, so every request carries only its own
        // RipIndex.
        HashMap parms = new HashMap();
        parms.put("RipIndex", ripIdx);
        controlFeature.performOperation(unit, operation, parms);
      }
    } catch (NmmOperationException ex) {
      handleException(ex);
    }
  }
}
