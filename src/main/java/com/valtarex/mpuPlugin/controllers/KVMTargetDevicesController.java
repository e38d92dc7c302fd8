/*
 * Rebuilds the KVM target table shown on this card and pushes or pulls target names over an ASMP
 * connection. populateCard reads each row of the "kvmTargetDevicesList" options map, looks up the
 * matching target unit by RIP and channel, and rewrites the row into a fixed six-column order with
 * the unit name and a connection path, under a new key built from port, RIP, channel and the old
 * key. executePushNames and executePullNames parse each selected value of that list with
 * IndexHelperPRCI into port, RIP and channel. Each of them uses one connection, opened on the
 * controller's unit before the loop and closed in a finally block.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullKvmTargetObject;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KVMTargetDevicesController extends BaseController {
    public static final String FORMID = "kvmTargetDevices";

    // column positons in the table
    public static final int APP_NAME = 0;
    public static final int DB_NAME = 1;
    public static final int CONNECTION = 2;
    public static final int CHANNEL = 3;
    public static final int RIP = 4;
    /**
     * The rows rebuilt in populateCard are added in this same order, 0 through 5, so these
     * constants describe both the rows read and the rows written.
     */
    public static final int PORT = 5;

    // Load the xml that defines the panel containing this controller
    static {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    /**
     * Rows are only rewritten when both the deck id and the card id equal FORMID; for any other
     * card only the base population runs.
     */
    public void populateCard() {
        super.populateCard();
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
        String szApplianceName = (String) cd.getControllerEntityMap()
                .get("AvctName");

        if (deckID.equals(FORMID) && cardID.equals(FORMID)) {
            // Rewritten rows collect here under their new keys, and the table is replaced only
            // after every row is done, so mapListData is not changed while it is being iterated.
            HashMap newMap = new HashMap();

            // get the current data table
            Map mapListData = fd.getPropertyOptionsMap("kvmTargetDevicesList");
            // iterate through the data
            Iterator iter = mapListData.keySet().iterator();
            while (iter.hasNext()) {
                String mibIdx = (String) iter.next();
                // get the data into an arraylist where we can change it
                ArrayList colContents = (ArrayList) mapListData.get(mibIdx);

                ArrayList newColumns = new ArrayList();

                // These reads sit outside any try block, so a null cell in any of these columns
                // throws out of populateCard and stops the whole rebuild.
                String portNum = colContents.get(PORT).toString();
                String channel = colContents.get(CHANNEL).toString();
                String rip = colContents.get(RIP).toString();

                String appName = colContents.get(APP_NAME).toString();

                // put the appliance name first, then the database name,
                // connection path, channel, RIP and port

                newColumns.add(colContents.get(APP_NAME).toString());

                // If building the Unit or finding the target unit throws, the catch below adds two
                // blanks, one for the name and one for the connection path.
                try {
                    Unit unit = new Unit(cd.getControllerEntityMap());
                    Unit tu = PushPullHelper.getKvmTargetUnit(unit, rip, channel);
                    // A missing unit and a unit with no name both leave an empty name cell.
                    if (tu == null || tu.getName() == null) {

                        newColumns.add("");
                    } else {
                        newColumns.add(tu.getName());
                    }

                    // Generate connection path for avctKvm, falling back to
                    // avctSerial device types.
                    try {
                        // The avctKvm device type is tried first; the avctSerial type is asked
                        // only when the first map has no "ConnectionPath" entry.
                        Map connPathMap = PushPullHelper.getConnectionPath(getDsViewInstance(),
                                                                       unit, colContents.get(RIP).toString(),
                                                                       "avctKvm", appName, portNum, rip, channel);
                        String szConnPath = (String) connPathMap.get("ConnectionPath");
                        if (szConnPath == null) {
                            connPathMap = PushPullHelper.getConnectionPath(getDsViewInstance(),
                                                                           unit, colContents.get(RIP).toString(),
                                                                           "avctSerial", appName, portNum, rip, channel);
                            szConnPath = (String) connPathMap.get("ConnectionPath");
                        }
                        // If neither device type gives a path, szConnPath is null here and the
                        // cell holds null rather than "".
                        newColumns.add(szConnPath);
                    } catch (Exception ex) {
                        // do nothing, the connection path is empty
                        newColumns.add("");
                    }
                } catch (Exception ex) {
                    // getting the unit failed and thus this unit does not have
                    // an ASMP name
                    newColumns.add("");
                    // Two blanks keep channel, RIP and port at columns 3, 4 and 5 so the row
                    // always has six entries.
                    newColumns.add("");
                }
                newColumns.add(colContents.get(CHANNEL).toString());
                newColumns.add(colContents.get(RIP).toString());
                newColumns.add(portNum.toString());

                String delim = IndexHelperPRCI.getDelimiter();
                // The new key is port, RIP, channel and the old key joined by the delimiter; for
                // example port "3", RIP "12", channel "1" and old key "7" give "3", "12", "1", "7"
                // with the delimiter between each.
                IndexHelperPRCI newIndex = new IndexHelperPRCI(portNum + delim
                        + colContents.get(RIP).toString() + delim
                        + colContents.get(CHANNEL).toString() + delim + mibIdx);

                newMap.put(newIndex.toString(), newColumns);

            }

            // populate the data map and send it back to the gui
            fd.getPropertyOptionsMap("kvmTargetDevicesList").clear();
            // Old keys are cleared before the rebuilt rows go in, so no row appears under both its
            // old and its new key.
            fd.getPropertyOptionsMap("kvmTargetDevicesList").putAll(newMap);
        }
    }

    /**
     * For each selected row this looks up the target unit by RIP and channel and, if the unit has
     * a non-empty name, pushes that name over the one shared connection.
     */
    public void executePushNames() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        Collection selectedItems = fd.getPropertyValues("kvmTargetDevicesList");
        NmmAsmpConnection conn = new NmmAsmpConnection();

        try {

            Unit unit = new Unit(cd.getControllerEntityMap());
            // If building the unit or opening the connection fails, no item is processed and the
            // error goes to handleException.
            conn.openConnection(unit);

            Iterator iter = selectedItems.iterator();
            while (iter.hasNext()) {
                IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());
                try {
                    Unit tu = PushPullHelper.getKvmTargetUnit(unit, idx.getRip(), idx.getChannel());
                    // A null tu throws a NullPointerException here, which the generic catch below
                    // swallows, so that item is skipped without any report.
                    String name = tu.getName();
                    // A channel of null, "" or "0" (compared ignoring case) selects the
                    // constructor without a channel; for example channel "2" uses the
                    // four-argument form, while "0" uses port and RIP only.
                    if (idx.getChannel() != null && !idx.getChannel().equalsIgnoreCase("0") && !idx.getChannel().equalsIgnoreCase("")) {

                        // handle case where there is a non-null channel and non-zero channel 

                        if ((name != null) && !(name.equals(""))) {
                            PushPullKvmTargetObject po = new PushPullKvmTargetObject(name, idx.getPort(),
                                    idx.getRip(), idx.getChannel());
                            po.pushName(conn);
                        }
                    } else {
                        // handle case where channel is null, zero or empty

                        if ((name != null) && !(name.equals(""))) {
                            PushPullKvmTargetObject po = new PushPullKvmTargetObject(name, idx.getPort(),
                                    idx.getRip());
                            po.pushName(conn);
                        }
                    }
                } catch (NmmOperationException ex) {
                    // An NmmOperationException is reported but the loop goes on; any other
                    // exception skips the item silently.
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
                // Closing happens in finally, so it also runs after a failure in the loop or the
                // sleep; a failure while closing is only printed.
                conn.closeConnection();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * For each selected row this pulls the name from ASMP and stores it on the matching target
     * unit.
     */
    public void executePullNames() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        Collection selectedItems = fd.getPropertyValues("kvmTargetDevicesList");
        NmmAsmpConnection conn = new NmmAsmpConnection();

        try {

            Unit unit = new Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);

            Iterator iter = selectedItems.iterator();
            while (iter.hasNext()) {
                IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());
                try {
                    // The pull object is built from idx.getIndex() rather than from the separate
                    // port, RIP and channel that the push passes.
                    PushPullKvmTargetObject po = new PushPullKvmTargetObject(idx.getIndex());
                    String name = po.pullName(conn);

                    // If no unit matches, the pulled name is discarded; an exception from the pull
                    // or the lookup skips only this item.
                    Unit cu = PushPullHelper.getKvmTargetUnit(unit, idx.getRip(), idx.getChannel());

                    if (cu != null) {
                        cu.setName(name);
                    }
                } catch (Exception ex) {
                    // skip this item and go on with the next one
                }
            }

            // sleep to let items update in ASMP
            Thread.sleep(2000);
        } catch (Exception ex) {
            // Reached when building the unit, opening the connection or the sleep fails; the
            // per-item errors never get here.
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
