/*
 * Builds the rows of the powerDevices form's powerDevicesList table and runs name and cleanup
 * actions on the power devices selected there. populateCard fetches the panel MIB data into the
 * form, classifies the rows by vendor with getConnectedPduTypes, fetches RPC tables only when RPC
 * rows exist, then rewrites each row into the COL_IDX column layout and replaces the whole table
 * with the rebuilt rows. executePushNames and executePullNames share one NmmAsmpConnection per
 * call to copy names between the database and the appliance for each selected row.
 * executeDeleteOffline asks the unit's Control feature to remove offline devices.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullSpcCascadeObject;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PowerDevicesController extends BaseController
{
    /**
     * Serves as the panel name loaded below and as the value both the deck ID and the card ID must
     * equal before populateCard does anything.
     */
    public static final String FORMID = "powerDevices";

    /**
     * The COL_IDX constants give each column's position in a powerDevicesList row; both the PMD
     * and the RPC branches of populateCard write by these positions.
     */
    private final static int COL_IDX_NAME_IN_APPLIANCE = 0;

    private final static int COL_IDX_NAME_IN_DATABASE = 1;

    private final static int COL_IDX_STATUS = 2;

    private final static int COL_IDX_MODEL = 3;

    private final static int COL_IDX_VERSION = 4;

    private final static int COL_IDX_PORTS_INSTALLED = 5;

    private final static int COL_IDX_VOLTAGE = 6;

    private final static int COL_IDX_CURRENT = 7;

    private final static int COL_IDX_POWER = 8;

    private final static int COL_IDX_PHASE1CURRENT = 9;

    private final static int COL_IDX_PHASE2CURRENT = 10;

    private final static int COL_IDX_PHASE3CURRENT = 11;

    private final static int COL_IDX_VENDOR = 12;

    private final static int COL_IDX_INPUT_FEEDS = 13;

    private final static int COL_IDX_TYPE = 14;

    private final static int COL_IDX_SEQ_INTERVAL = 15;

    private final static int COL_IDX_REBOOT_DELAY = 16;

    private final static int COL_IDX_TEMPERATURE = 17;

    private final static int COL_IDX_HUMIDITY = 18;

    private final static int COL_IDX_BUZZER = 19;

    private final static int COL_IDX_OVER_CURRENT_PROTECTION = 20;

    /**
     * Equals COL_IDX_PHASE1CURRENT, so offset + i for i = 0, 1, 2 gives columns 9, 10 and 11, the
     * three phase current columns.
     */
    public final static int PHASE_CURRENTS_OFFSET = 9;

    /**
     * Bounds the phase loops in both branches; list keys are tried as index.1 up to index.3.
     */
    public final static int MAX_PHASES = 3;

    /**
     * Prepended to a row's value to form the connection ID passed to PushPullHelper and to
     * getTargetSideUnitMapping.
     */
    public final static String SPC_PORT = "3.";

    private final static String TRACE_CONTEXT = "PowerDevicesController";

    static
    {
        // Runs once at class initialization, so the panel is loaded before populateCard calls
        // PanelDefinition.getPanelDefinition for this deck.
        PanelDefinition.loadXmlPanel(FORMID);
    }

    @Override
    public void populateCard()
    {
        Trace.logInfo(PowerDevicesController.TRACE_CONTEXT, "populateCard() entered");

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        // These start as empty collections so later lookups still work when a fetch is skipped or
        // throws; for example, a failed extra fetch leaves extMibValues empty and no row gets
        // phase data.
        ArrayList pmdSubParams = new ArrayList();
        Map extMibValues = new HashMap();
        ArrayList rpcParams = new ArrayList();
        ArrayList rpcSubParams = new ArrayList();
        Map rpcMibValues = new HashMap();
        Map rpcExtMibValues = new HashMap();

        // Any other deck or card leaves the form untouched.
        if (deckID.equals(PowerDevicesController.FORMID) && cardID.equals(PowerDevicesController.FORMID))
        {
            HashMap newMap = new HashMap();
            PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());

            // parameters that need to be gotten for RPC interfaces, but not for PMDs:
            rpcParams.add("rpcDeviceName[]");
            rpcParams.add("rpcDeviceStatus[]");
            rpcParams.add("rpcDeviceModel[]");
            rpcParams.add("rpcDevicePduVersion[]");
            rpcParams.add("rpcDeviceSocketCount[]");
            rpcParams.add("rpcDeviceRealPower[]");
            rpcParams.add("rpcDeviceVendor[]");
            rpcParams.add("rpcDeviceInletCount[]");
            rpcParams.add("rpcDeviceBuzzer[]");
            rpcParams.add("rpcDeviceOCProtection[]");
            rpcParams.add("rpcDeviceIndex[]");

            pmdSubParams.add("spcInletLoad[]");
            rpcSubParams.add("rpcInletCurrent[]");

            // get the information from the gateway
            try
            {
                Trace.logInfo(PowerDevicesController.TRACE_CONTEXT, "populateCard(): about to get PDU MIB data");
                // The panel data reaches the form only through mibDataToForm. If the fetch fails,
                // the error card is shown.
                Map mibValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), panel, "");

                Trace.logInfo(PowerDevicesController.TRACE_CONTEXT, "populateCard(): about to get non-panel MIB data");
                // Fetches spcInletLoad rows keyed as deviceIndex.inlet, such as 5.1, which supply
                // the PMD phase currents below.
                extMibValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), pmdSubParams);

                if (mibValues != null)
                {
                    // process the basic interface data
                    mibDataToForm(mibValues, fd);
                }
            }
            catch (Exception exception)
            {
                handleException(exception);
            }

            // determine the PDU types present on the gateway to determine the amount of work to do:
            Map mapListData = fd.getPropertyOptionsMap("powerDevicesList");
            // mapListData maps each MIB index to an ArrayList of column values in COL_IDX order;
            // it is read even when the fetch above threw, in which case it holds whatever the form
            // already had.
            String pduTypesPresent = getConnectedPduTypes(mapListData);

            try
            {
                // only get RPC MIB data if RPCs are connected
                if (pduTypesPresent.equals("mixed") || pduTypesPresent.equals("rpconly"))
                {
                    Trace.logInfo(PowerDevicesController.TRACE_CONTEXT, "populateCard(): about to get RPC MIB data");
                    // rpcParams gives one row per RPC device; rpcSubParams gives per-line inlet
                    // currents keyed as rpcIndex.line.
                    rpcMibValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), rpcParams);
                    rpcExtMibValues = PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), rpcSubParams);
                }
            }
            catch (Exception exception)
            {
                handleException(exception);
            }
            // process the PMD values
            if (pduTypesPresent.equals("pduonly") || pduTypesPresent.equals("mixed"))
            {
                // Each row list is the form's own list, so the set calls below edit it in place
                // before it is copied into newMap.
                Iterator iter = mapListData.keySet().iterator();
                while (iter.hasNext())
                {
                    String mibIdx = (String) iter.next();
                    ArrayList lColumnContents = (ArrayList) mapListData.get(mibIdx);

                    // Rows whose vendor matches the RPC vendor resource are skipped here; the RPC
                    // branch rebuilds them from the RPC tables.
                    if (lColumnContents.get(PowerDevicesController.COL_IDX_VENDOR).toString().equals(
                            rh.getResource("data.symbols.spcVendor.emerson")))
                    {
                        continue;
                    }

                    // add phase currents
                    // if there is no entry for the first inlet, there is no phase data
                    if (extMibValues.containsKey(mibIdx + ".1"))
                    {
                        // Each slot i holds phase i + 1 as raw integer, amps as a Float and the
                        // text written to the row.
                        String[] szPhaseCurrents = new String[PowerDevicesController.MAX_PHASES];
                        Integer[] nPhaseCurrents = new Integer[PowerDevicesController.MAX_PHASES];
                        Float[] flPhaseCurrents = new Float[PowerDevicesController.MAX_PHASES];

                        // we assume 3 phases
                        for (int i = 0; i < PowerDevicesController.MAX_PHASES; i++)
                        {
                            int listIdx = i + 1; // the list is indexed starting with 1

                            try
                            {
                                // make sure that we actually have data to interpret
                                if (extMibValues.containsKey(mibIdx + "." + listIdx))
                                {
                                    ArrayList valuesList = (ArrayList) extMibValues.get(mibIdx + "." + listIdx);
                                    // The first value in the inlet entry is the load in hundredths
                                    // of an amp; for example 1234 becomes 12.34.
                                    nPhaseCurrents[i] = Integer.parseInt(valuesList.get(0).toString());
                                    flPhaseCurrents[i] = Float.valueOf((nPhaseCurrents[i].floatValue())) / 100;
                                    szPhaseCurrents[i] = flPhaseCurrents[i].toString();
                                    lColumnContents.set(i + PowerDevicesController.PHASE_CURRENTS_OFFSET,
                                            szPhaseCurrents[i]);
                                }
                                else
                                {
                                    // The current INLET doesn't have more than one phase
                                    lColumnContents.set(i + PowerDevicesController.PHASE_CURRENTS_OFFSET, "N/A");
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // On a non-integer value that phase column keeps whatever the
                                // panel data put there.
                                Trace.logInfo(cardID, "Phase " + listIdx + " current returned a non-integer");
                            }
                        }
                    } // end if phase data is available

                    // convert the current from hundredths of an amp to amps
                    try
                    {
                        // For example a raw value of 250 becomes the text 2.5; a value such as ---
                        // fails to parse, stays as it is and is blanked by the --- loop further
                        // down.
                        Integer nCurrent = Integer.parseInt(lColumnContents.get(PowerDevicesController.COL_IDX_CURRENT).toString());
                        float nAmps = (float) nCurrent / 100;
                        String szCurrent = "" + nAmps;

                        // replace the raw current value
                        lColumnContents.set(PowerDevicesController.COL_IDX_CURRENT, szCurrent);
                    }
                    catch (NumberFormatException e)
                    {
                        Trace.logInfo(cardID, "'Current' property unavailable");
                    }

                    // Convert temperature to use a degree symbol
                    String szTemperature;
                    szTemperature = lColumnContents.get(PowerDevicesController.COL_IDX_TEMPERATURE).toString();
                    if (szTemperature != null)
                    {
                        // The appliance may send ø as the degree symbol
                        szTemperature = szTemperature.replace('ø', '°');
                        // or o
                        szTemperature = szTemperature.replace('o', '°');
                        lColumnContents.set(PowerDevicesController.COL_IDX_TEMPERATURE, szTemperature);
                    }

                    // look up the target name in the database
                    try
                    {
                        // get the connection ID to use as a lookup for the name
                        String szConnId = lColumnContents.get(PowerDevicesController.COL_IDX_NAME_IN_DATABASE).toString();

                        // prefix with the SPC port
                        szConnId = PowerDevicesController.SPC_PORT + szConnId;

                        com.valtarex.mpuPlugin.nmms.model.Unit unit =
                                new com.valtarex.mpuPlugin.nmms.model.Unit(cd.getControllerEntityMap());
                        // Any exception here, including one raised by the lookup itself, falls to
                        // the catch below and blanks the column.
                        Map nameMap = PushPullHelper.getTargetInfo(this.getDsViewInstance(), unit, szConnId);

                        // if there's no name info, provide it an empty value
                        if (nameMap.get("AvctName") == null)
                        {
                            lColumnContents.set(PowerDevicesController.COL_IDX_NAME_IN_DATABASE, "");
                        }
                        else
                        {
                            lColumnContents.set(PowerDevicesController.COL_IDX_NAME_IN_DATABASE,
                                    (String) nameMap.get("AvctName"));
                        }
                    }
                    catch (Exception ex)
                    {
                        // if an error happened during name lookup
                        lColumnContents.set(PowerDevicesController.COL_IDX_NAME_IN_DATABASE, "");
                    }

                    // Cells containing --- are blanked; indexOf finds the first cell equal to the
                    // current text and set replaces it in place without changing the list's size,
                    // so the iteration carries on.
                    Iterator itr = lColumnContents.iterator();
                    while (itr.hasNext())
                    {
                        String szColumnContent = itr.next().toString();
                        if (szColumnContent.contains("---"))
                        {
                            lColumnContents.set(lColumnContents.indexOf(szColumnContent), "");
                        }
                    }

                    // Copies every cell as a String, since the form's list may hold other object
                    // types and newMap rows are compared and shown as text.
                    List lColumnContentsToString = new ArrayList();
                    Iterator iterator = lColumnContents.iterator();
                    while (iterator.hasNext())
                    {
                        lColumnContentsToString.add(iterator.next().toString());
                    }

                    // put values in the map
                    newMap.put(mibIdx, lColumnContentsToString);
                }
            }
            // process the RPC data
            if (pduTypesPresent.equals("rpconly") || pduTypesPresent.equals("mixed"))
            {
                // iterate through the main array
                Trace.logInfo(PowerDevicesController.TRACE_CONTEXT, "populateCard(): processing RPC PDUs");
                // Each key is an RPC device's MIB index, and its row is built fresh rather than
                // taken from the form.
                Iterator rowIter = rpcMibValues.keySet().iterator();
                while (rowIter.hasNext())
                {
                    String rpcMibIdx = rowIter.next().toString();
                    ArrayList rpcRowContents = (ArrayList) rpcMibValues.get(rpcMibIdx);
                    List<String> lColumnContents = new ArrayList<String>();
                    // stringify the list elements
                    for (Object colValue : rpcRowContents)
                    {
                        lColumnContents.add(colValue.toString());
                    }
                    // insert placeholders for the following columns:
                    // Connected PMD name (device name in this case)
                    lColumnContents.add(PowerDevicesController.COL_IDX_NAME_IN_DATABASE, "");
                    // voltage
                    lColumnContents.add(PowerDevicesController.COL_IDX_VOLTAGE, "");
                    // current
                    lColumnContents.add(PowerDevicesController.COL_IDX_CURRENT, "");
                    // phase 1, 2 3 currents
                    lColumnContents.add(PowerDevicesController.COL_IDX_PHASE1CURRENT, "");
                    lColumnContents.add(PowerDevicesController.COL_IDX_PHASE2CURRENT, "");
                    lColumnContents.add(PowerDevicesController.COL_IDX_PHASE3CURRENT, "");
                    // Type
                    lColumnContents.add(PowerDevicesController.COL_IDX_TYPE, "");
                    // Line Sequencing Interval
                    lColumnContents.add(PowerDevicesController.COL_IDX_SEQ_INTERVAL, "N/A");
                    // Reboot delay
                    lColumnContents.add(PowerDevicesController.COL_IDX_REBOOT_DELAY, "N/A");
                    // Temperature
                    lColumnContents.add(PowerDevicesController.COL_IDX_TEMPERATURE, "N/A");
                    // Humidity
                    lColumnContents.add(PowerDevicesController.COL_IDX_HUMIDITY, "N/A");

                    for (int i = 0; i < PowerDevicesController.MAX_PHASES; i++)
                    {
                        // For RPC index 4 this tries the keys 4.1, 4.2 and 4.3.
                        int lineIdx = i + 1; // the list is indexed starting with 1

                        // a missing line value results in "N/A"
                        try
                        {
                            // A missing key makes get return null, so toString throws the
                            // NullPointerException handled below; a one-element list prints as
                            // [123], and removing the brackets leaves 123.
                            String lineValue = rpcExtMibValues.get(rpcMibIdx + "." + lineIdx).toString();
                            lineValue = lineValue.replace("[", "");
                            lineValue = lineValue.replace("]", "");

                            lColumnContents.set(i + PowerDevicesController.PHASE_CURRENTS_OFFSET, lineValue);
                        }
                        catch (NullPointerException npe)
                        {
                            lColumnContents.set(i + PowerDevicesController.PHASE_CURRENTS_OFFSET, "N/A");
                        }
                    }

                    // put values in the map
                    newMap.put(rpcMibIdx, lColumnContents);
                }
            }
            // Clearing before putAll replaces the whole table, so any row not placed in newMap is
            // dropped; with type none newMap is empty and the list ends up empty, and with rpconly
            // the rows of other vendors are dropped.
            fd.getPropertyOptionsMap("powerDevicesList").clear();
            fd.getPropertyOptionsMap("powerDevicesList").putAll(newMap);
        }
    }

    /**
     * Looks at the returned data to determine what types of PDUs are connected
     * 
     * @param poMap Map containing PDU information
     * @return "pduonly", "rpconly", "mixed", or "none" as a String.
     */
    private String getConnectedPduTypes(Map poMap)
    {
        // Rows whose vendor equals the unknown resource set neither flag; for example one RPC row
        // plus one unknown row gives rpconly, and an empty map gives none.
        boolean rpcsPresent = false;
        boolean legacyPdusPresent = false;
        String retValue = null;

        Iterator iter = poMap.keySet().iterator();
        while (iter.hasNext())
        {
            String mibIdx = (String) iter.next();
            ArrayList lColumnContents = (ArrayList) poMap.get(mibIdx);

            String vendor = lColumnContents.get(PowerDevicesController.COL_IDX_VENDOR).toString();

            if (vendor.equals(rh.getResource("data.symbols.spcVendor.emerson")))
            {
                rpcsPresent = true;
            }
            else if (!vendor.equals(rh.getResource("data.symbols.spcVendor.unknown")))
            {
                legacyPdusPresent = true;
            }
        }

        // The two flags map to the four results: both set is mixed, only RPC is rpconly, only
        // other vendors is pduonly, and neither is none.
        if (rpcsPresent == true && legacyPdusPresent == true)
        {
            retValue = "mixed";
        }
        else if (rpcsPresent == true && legacyPdusPresent == false)
        {
            retValue = "rpconly";
        }
        else if (rpcsPresent == false && legacyPdusPresent == true)
        {
            retValue = "pduonly";
        }
        else
        {
            retValue = "none";
        }
        Trace.logInfo(PowerDevicesController.TRACE_CONTEXT, "getConnectedPduTypes = " + retValue);
        return retValue;
    }

    /**
     * This method pushes AvctName to the name field on the appliance for the SPC devices selected
     */
    public void executePushNames()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        // Each selected value is a row identifier that is combined with SPC_PORT to look up the
        // database name of that device.
        Collection selectedItems = fd.getPropertyValues("powerDevicesList");
        // One connection serves every selected item and is closed in the finally block whether or
        // not the pushes succeed.
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            com.valtarex.mpuPlugin.nmms.model.Unit unit =
                    new com.valtarex.mpuPlugin.nmms.model.Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);
            Iterator iter = selectedItems.iterator();

            // Iterate through selected PDUs
            while (iter.hasNext())
            {
                String szSelectedPMD = (String) iter.next();

                // get the connection information to use the cascade unit's name as the source
                String szConnId = PowerDevicesController.SPC_PORT + szSelectedPMD;
                Map nameMap = PushPullHelper.getTargetInfo(this.getDsViewInstance(), unit, szConnId);
                String name = (String) nameMap.get("AvctName");
                // Only a non-empty database name is pushed; selected items without one are passed
                // over and keep their appliance name.
                if (name != null && !name.equals(""))
                {
                    PushPullSpcCascadeObject po = new PushPullSpcCascadeObject(name, szSelectedPMD);
                    po.pushName(conn);
                }
            }
            // sleep about 2 seconds to complete the push
            Thread.sleep(2000);
        }
        catch (Exception ex)
        {
            // Any failure, such as a lookup returning no map, stops the remaining pushes and goes
            // to handleException.
            handleException(ex);
        }
        finally
        {
            try
            {
                // A failure while closing is only printed, so it does not replace the error
                // already passed to handleException.
                conn.closeConnection();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * This method pulls the name from the appliance for the SPC devices selected
     */
    public void executePullNames()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        // The same selected row values as in executePushNames, read from powerDevicesList.
        Collection selectedItems = fd.getPropertyValues("powerDevicesList");
        NmmAsmpConnection conn = new NmmAsmpConnection();
        try
        {
            com.valtarex.mpuPlugin.nmms.model.Unit unit =
                    new com.valtarex.mpuPlugin.nmms.model.Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);
            Iterator iter = selectedItems.iterator();

            // Iterate through selected PDUs
            while (iter.hasNext())
            {
                String szSelectedPMD = (String) iter.next();

                // connection ID of the cascade unit that receives the pulled name
                String szConnId = PowerDevicesController.SPC_PORT + szSelectedPMD;

                // Built with only the row value, this object reads the device's name over the open
                // connection in pullName.
                PushPullSpcCascadeObject po = new PushPullSpcCascadeObject(szSelectedPMD);
                String szPulledName = po.pullName(conn);

                // The connection ID picks the cascade unit mapped on the target side, and that
                // unit's name is set to the pulled name; if no mapping exists the resulting
                // exception ends the loop and goes to handleException.
                UnitConnection uc = unit.getTargetSideUnitMapping(szConnId);
                com.valtarex.mpuPlugin.nmms.model.Unit cascade_unit = uc.getTargetSideUnit();
                cascade_unit.setName(szPulledName);
            }
            // sleep about 2 seconds to complete the pull
            Thread.sleep(2000);
        }

        catch (Exception ex)
        {
            // An error on one item leaves the items after it unprocessed, while names already set
            // stay set.
            handleException(ex);
        }
        finally
        {
            try
            {
                // Runs after both success and failure so the connection opened above is released.
                conn.closeConnection();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Delete offline power devices
     */
    public void executeDeleteOffline()
    {
        ControllerData cd = getControllerData();
        try
        {
            // Unlike the push and pull actions, the unit here is built from the target entity map
            // rather than the controller entity map.
            com.valtarex.mpuPlugin.nmms.model.Unit unit =
                   new com.valtarex.mpuPlugin.nmms.model.Unit(cd.getTargetEntityMap());

            com.valtarex.mpuPlugin.nmms.interfaces.ControlFeatureInterface cfi =
                    (com.valtarex.mpuPlugin.nmms.interfaces.ControlFeatureInterface) unit.getNmm()
                            .getFeatureInterface("Control");
            // When the Control feature does not support the operation the method returns quietly
            // without informing the user.
            if (!cfi.isOperationSupported("DeleteOfflineSpcDevices", unit))
            {
                return;
            }
            // The operation is called with null as its parameter argument; only an
            // NmmOperationException is caught and passed to handleException, and other runtime
            // exceptions reach the caller.
            cfi.performOperation(unit, "DeleteOfflineSpcDevices", null);
        }
        catch (NmmOperationException noe)
        {
            handleException(noe);
        }
    }
}
