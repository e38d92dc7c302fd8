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
 * Rebuilds the cascadeDevices list rows keyed by physical location, and pushes or pulls cascade
 * unit names between the database units and the device.
 */
public class CascadeDevicesController extends BaseController {
    public static final String FORMID = "cascadeDevices";
    /**
     * Column positions in each row of cascadeDevicesList. The port column arrives as a Long.
     */
    public static final int DB_NAME = 2;
    public static final int PORT = 0;
    public static final int CASCADE_NAME = 3;
    public static final int RIP = 5;
    public static final String CASCADE_RES = "controller.unit.cascade.type.";
    public static final String AVCT_TYPE = "AvctType";
    public static final String UNKNOWN = "Unknown";

    static
    {
        // load the panels layout defined by the XML file.
        PanelDefinition.loadXmlPanel(FORMID);
    } // end static

    /**
     * Override the default card processing so that we can handle the list of cascade types
     */
    @Override
    @SuppressWarnings("unchecked")
    public void populateCard()
    {
        // Call the base class first
        super.populateCard();

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();

        /*
         * Only process the results when the deck and card Id match this form
         */
        if (deckID.equals(FORMID) && cardID.equals(FORMID))
        {
            // Re-keyed rows are collected here because the source map is still being iterated. It
            // is only replaced after the loop.
            HashMap newMap = new HashMap();

            Map mapListData = fd.getPropertyOptionsMap("cascadeDevicesList");
            Iterator iter = mapListData.keySet().iterator();
            while (iter.hasNext())
            {
                String mibIdx = (String) iter.next();
                ArrayList colContents = (ArrayList) mapListData.get(mibIdx);

                // The rip is read before the blank substitution below, so the database lookup uses
                // the real value, possibly empty.
                String ripID = (String) colContents.get(RIP);
                // The port is turned into a String so it can be used for the lookup and the index,
                // and can be written back into the row.
                String portNum = ((Long) colContents.get(PORT)).toString();
                String cascadeName = ((String) colContents.get(CASCADE_NAME)).toString();
                colContents.set(PORT, portNum);
                if (((String) colContents.get(DB_NAME)).equals("") || ((String) colContents.get(DB_NAME)).equals("---"))
                {
                    colContents.set(DB_NAME, "  ");
                }

                // An empty rip is shown as three spaces. The index built below takes this padded
                // value from the row.
                if (colContents.get(RIP).equals(""))
                {
                    colContents.set(RIP, "   ");
                }

                Unit unit = null;
                Unit cu = null;
                try
                {
                    /*
                     * Get the database cascade unit with the port and rip that matches this list item
                     */
                    unit = new Unit(cd.getControllerEntityMap());
                    cu = PushPullHelper.getKvmCascadeUnit(unit, portNum, ripID);

                    // A single space marks a row with no matching database unit.
                    if (cu == null)
                    {
                        colContents.set(DB_NAME, " ");
                    }
                    else
                    {
                        colContents.set(DB_NAME, cu.getName());
                    }
                }
                catch (Exception ex)
                {
                    // Any lookup failure also leaves the name blank. The cascade lookup below then
                    // sees cu as null or as whatever was assigned.
                    colContents.set(DB_NAME, " ");
                    int i = 1;
                }

                /*
                 * Try to get the AvctType for this cascade item. We will use this to replace the
                 * Unknown string so we can display a valid cascade string
                 */
                try
                {
                    // When cu is null this throws, and the empty catch keeps the cascade name as
                    // the device reported it.
                    Map entityMap = cu.getEntityMap();

                    String szCascadeType = (String) entityMap.get(AVCT_TYPE);
                    // The name is replaced only when the device reports "Unknown" (any case) and
                    // the database unit has an AvctType. A type T looks up
                    // controller.unit.cascade.type.T.
                    if (szCascadeType != null && cascadeName != null && cascadeName.equalsIgnoreCase(UNKNOWN))
                    {
                        ResourceHandler rh = ResourceHandler.getInstance();
                        String szType = rh.getResource(CASCADE_RES + szCascadeType);

                        if (szType != null)
                        {
                            colContents.set(CASCADE_NAME, szType);
                        }
                    }

                }
                catch (Exception ex)
                {
                }

                // Re-set the index column with the physical location info
                String delim = IndexHelperPRCI.getDelimiter();
                // The index is port, rip, "0" and the MIB index joined by the delimiter, for
                // example "4<delim>   <delim>0<delim>7". Push and pull read the port, rip and
                // index back from this string.
                IndexHelperPRCI newIndex = new IndexHelperPRCI(portNum + delim +
                        (String) colContents.get(RIP) + delim +
                        "0" + delim +
                        mibIdx);

                // Put the new table row into the Map which displays the table
                List lColumnContentsToString = new ArrayList();
                // Every cell is converted to a String for display. A null cell throws here.
                for (Iterator iterator = colContents.iterator(); iterator.hasNext();)
                {
                    lColumnContentsToString.add(iterator.next().toString());
                }
                newMap.put(newIndex.toString(), lColumnContentsToString);
            }

            // replace property options list
            fd.getPropertyOptionsMap("cascadeDevicesList").clear();
            // The options map is cleared and refilled in place, so holders of the same map see the
            // re-keyed rows.
            fd.getPropertyOptionsMap("cascadeDevicesList").putAll(newMap);
        }
    }

    /**
     * Pushes the database name of each selected cascade unit to the device over one shared
     * connection.
     */
    public void executePushNames()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Collection selectedItems = null;
        NmmAsmpConnection conn = new NmmAsmpConnection();

        // get the items whose names need to be pushed
        selectedItems = fd.getPropertyValues("cascadeDevicesList");
        try
        {
            Unit unit = new Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);

            // get the selected items to operate on
            Iterator iter = selectedItems.iterator();
            while (iter.hasNext())
            {
                IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());

                // A failed push is reported and the remaining selected items are still pushed.
                try
                {
                    String ripID = idx.getRip();
                    // "---" and the blank padding of populateCard stand for no rip, so they are
                    // matched as an empty rip.
                    if (ripID.equals("---") || ripID.trim().equals(""))
                    {
                        ripID = "";
                    }

                    /*
                     * Get the database cascade unit with the port and rip that matches this list item
                     */
                    Unit cu = PushPullHelper.getKvmCascadeUnit(unit, idx.getPort(), ripID);

                    /*
                     * If we were unable to find a database unit matching this then skip it, otherwise use
                     * its name during the push
                     */
                    if ((cu == null) || (cu.getName() == null) || (cu.getName().equals("")))
                    {
                        /*
                         * If we were unable to obtain a valid database cascade unit for this entry then
                         * skip it
                         */
                    }
                    else
                    {
                        // Units without a database name were skipped above, so a blank name is
                        // never pushed.
                        PushPullKvmCascadeObject po = new PushPullKvmCascadeObject(cu.getName(), idx.getPort(), ripID);
                        po.pushName(conn);
                    }
                }
                catch (NmmOperationException ex)
                {
                    handleException(ex);
                }
                catch (Exception ex)
                {
                }
            }

            // wait before closing the connection
            Thread.sleep(2000);
        }
        catch (Exception ex)
        {
            // Errors opening the connection or while waiting land here. The connection is still
            // closed in finally.
            handleException(ex);
        }
        finally
        {
            try
            {
                // A close failure is only printed so it does not replace an error already handled.
                conn.closeConnection();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads each selected unit's name from the device by its MIB index and stores it on the
     * matching database unit.
     */
    public void executePullNames()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Collection selectedItems = null;
        NmmAsmpConnection conn = new NmmAsmpConnection();

        selectedItems = fd.getPropertyValues("cascadeDevicesList");
        try
        {
            Unit unit = new Unit(cd.getControllerEntityMap());
            conn.openConnection(unit);

            // get the selected items to operate on
            Iterator iter = selectedItems.iterator();
            while (iter.hasNext())
            {
                IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());

                try
                {
                    // pull names and update the database
                    PushPullKvmCascadeObject po = new PushPullKvmCascadeObject(idx.getIndex());
                    // The device is read before the database lookup, so the read happens even when
                    // no unit matches.
                    String name = po.pullName(conn);

                    String ripID = idx.getRip();
                    if (ripID.equals("---") || ripID.trim().equals(""))
                    {
                        ripID = "";
                    }

                    Unit cu = PushPullHelper.getKvmCascadeUnit(unit, idx.getPort(), ripID);
                    // With no matching database unit, the pulled name is dropped.
                    if (cu != null)
                    {
                        cu.setName(name);
                    }
                }
                catch (Exception ex)
                {
                    // A failure is printed, and the loop continues with the next selected item.
                    ex.printStackTrace();
                }
            }

            // wait before closing the connection
            Thread.sleep(2000);
        }
        catch (Exception ex)
        {
            handleException(ex);
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
