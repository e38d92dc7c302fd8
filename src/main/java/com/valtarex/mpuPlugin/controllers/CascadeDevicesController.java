package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullKvmCascadeObject;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Card controller for the cascade device table, with push/pull of names between the ASMP table and
 * the management database.
 */
public class CascadeDevicesController extends BaseController {
    public static final String FORMID = "cascadeDevices";

    // column positons in the table
    public static final int DB_NAME = 2;
    public static final int PORT = 0;
    public static final int CASCADE_NAME = 3;
    public static final int RIP = 5;

    // resource key prefix for the display names of cascade types
    public static final String CASCADE_RES = "controller.unit.cascade.type.";
    // entity map key holding the cascade type
    public static final String AVCT_TYPE = "AvctType";
    public static final String UNKNOWN = "Unknown";

    // Load the xml that defines the panel containing this controller
    static {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    /**
     * Rows are only rewritten when both deck and card are this form; other decks leave the table
     * as loaded.
     */
    public void populateCard() {
        super.populateCard();

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();

        if (deckID.equals(FORMID) && cardID.equals(FORMID)) {
            HashMap newMap = new HashMap();

            // get the current data table
            Map mapListData = fd.getPropertyOptionsMap("cascadeDevicesList");
            // iterate through the data
            Iterator iter = mapListData.keySet().iterator();
            while (iter.hasNext()) {
                String mibIdx = (String) iter.next();
                // get the data into an arraylist where we can change it
                ArrayList colContents = (ArrayList) mapListData.get(mibIdx);
                // ripID is read before a blank RIP is padded below, so the unit lookup uses the
                // original value while the row index uses the padded one.
                String ripID = (String)colContents.get(RIP);
                // The PORT cell is written back as a String.
                String portNum = colContents.get(PORT).toString();
                String cascadeName = ((String)colContents.get(CASCADE_NAME)).toString();

                colContents.set(PORT, portNum);

                // put a field in here so that we have a target to select for
                // external name pull/push actions
                if (((String)colContents.get(DB_NAME)).equals("")
                        || ((String)colContents.get(DB_NAME)).equals("---")) {
                    colContents.set(DB_NAME, "  ");
                }

                // put a field in here so that we have a target to select for
                // external name pull/push actions
                if (colContents.get(RIP).equals("")) {
                    colContents.set(RIP, "   ");
                }

                Unit unit = null;
                Unit cu = null;
                try {
                    unit = new Unit(cd.getControllerEntityMap());
                    cu = PushPullHelper.getKvmCascadeUnit(unit, portNum, ripID);
                    if (cu == null) {
                        // No matching unit gives a single space, so the cell is never empty.
                        colContents.set(DB_NAME, " ");
                    } else {
                        colContents.set(DB_NAME, cu.getName());
                    }
                } catch (Exception ex) {
                    // could be a network exception or can't find unit path
                    colContents.set(DB_NAME, " ");
                }

                // ASMP names don't look good to user, display more meaningful
                // name here
                try {
                    // When the lookup failed or found no unit, cu is null and this throws; the
                    // catch then keeps the name reported by the device.
                    Map entityMap = cu.getEntityMap();
                    String szCascadeType = (String) entityMap.get(AVCT_TYPE);
                    if (szCascadeType != null) {
                        // only change cascade name if it's "Unknown"
                        if (cascadeName != null && cascadeName.equalsIgnoreCase(UNKNOWN)) {
                            ResourceHandler rh = ResourceHandler.getInstance();
                            // Key is prefix plus type, e.g. type "X" gives
                            // "controller.unit.cascade.type.X"; an unknown type yields no resource
                            // and the name stays "Unknown".
                            String szType = rh.getResource(CASCADE_RES + szCascadeType);
                            if (szType != null) {
                                colContents.set(CASCADE_NAME, szType);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // don't care
                }

                // convert new row contents into strings and built map back up
                // with new data
                String delim = IndexHelperPRCI.getDelimiter();
                // Index layout is port, RIP, "0", original MIB index. KVMTargetDevicesController
                // puts the channel in the third field; here it is always 0.
                IndexHelperPRCI newIndex = new IndexHelperPRCI(portNum + delim + (String)colContents.get(RIP)
                        + delim + "0" + delim + mibIdx);
                List lColumnContentsToString = new ArrayList();
                Iterator iterator = colContents.iterator();
                while (iterator.hasNext()) {
                    // Every cell is converted with toString, so a null cell throws and aborts the
                    // rebuild.
                    lColumnContentsToString.add(iterator.next().toString());
                }

                newMap.put(newIndex.toString(), lColumnContentsToString);
            }

            // populate the data map and send it back to the gui
            fd.getPropertyOptionsMap("cascadeDevicesList").clear();
            fd.getPropertyOptionsMap("cascadeDevicesList").putAll(newMap);
        }
    }

    /**
     * Pushes database names to the appliance over one connection for all selected rows. Rows with
     * no unit or an empty name are skipped, and a failing row does not stop the rest.
     */
    public void executePushNames() {

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        Collection selectedItems = fd.getPropertyValues("cascadeDevicesList");
        NmmAsmpConnection conn = new NmmAsmpConnection();

        try {

            Unit unit = new Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);

            Iterator iter = selectedItems.iterator();
            while (iter.hasNext()) {
                IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());
                try {
                    // An RIP of "---" or blank (the padding of populateCard) in the index means
                    // none and is looked up as an empty string.
                    String ripID = (idx.getRip().equals("---") || idx.getRip().trim().equals("")?"":idx.getRip());
                    Unit cu = PushPullHelper.getKvmCascadeUnit(unit, idx.getPort(),ripID);
                    if ((cu != null) && (cu.getName() != null) && !(cu.getName().equals(""))) {
                        PushPullKvmCascadeObject po = new PushPullKvmCascadeObject(cu.getName(),
                                idx.getPort(),ripID);
                        po.pushName(conn);
                    }
                } catch (NmmOperationException ex) {
                    handleException(ex);
                } catch (Exception ex) {
                    // skip this item and go on with the next one
                }
            }

            // sleep to let items update in ASMP
            Thread.sleep(2000);
        } catch (Exception ex) {
            handleException(ex);
        } finally {
            try {
                // Runs even when opening the connection failed.
                conn.closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads each selected row's name from the appliance and stores it on the matching unit. Row
     * errors are printed and the loop continues.
     */
    public void executePullNames() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // get array of items selected in the table
        Collection selectedItems = fd.getPropertyValues("cascadeDevicesList");

        NmmAsmpConnection conn = new NmmAsmpConnection();
        try {
            Unit unit = new Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);

            Iterator iter = selectedItems.iterator();
            while (iter.hasNext()) {
                // new IndexHelperPRCI from index string
                IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());
                try {
                    // The object is built from the full index string rather than from its parsed
                    // fields.
                    PushPullKvmCascadeObject po = new PushPullKvmCascadeObject(idx.getIndex());
                    String name = po.pullName(conn);
                    String ripID = (idx.getRip().equals("---") || idx.getRip().trim().equals("")?"":idx.getRip());
                    Unit cu = PushPullHelper.getKvmCascadeUnit(unit, idx.getPort(), ripID);
                    if (cu != null) {
                        cu.setName(name);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // sleep to let items update in ASMP
            Thread.sleep(2000);

        } catch (Exception ex) {
            handleException(ex);
        } finally {
            try {
                conn.closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
