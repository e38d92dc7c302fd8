/*
 * Formats a single active session's detail card for display. After the base class fills the form,
 * populateCard turns the raw duration, lock status and owner fields into readable text. The owner
 * field holds a session index. When it matches this card's own target index, the card's user name
 * is shown. Otherwise findUser looks the name up in the SessionUserName table through
 * PluginAsmpHelper. populateCard reads fields by property name rather than through the position
 * constants.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The controller for the active session settings panels.
 */
public class SessionSettingsController extends BaseController
{

    public static final String FORMID = "activeSessionSettings";

    public static final int TARGET_DEVICE = 0;

    public static final int DURATION = 1;

    public static final int USER = 2;

    public static final int TYPE = 3;

    public static final int CHANNEL = 4;

    public static final int CLIENT = 5;

    public static final int RIP = 6;

    public static final int LOCKSTATUS = 7;

    public static final int MODE = 8;

    public static final int OWNER = 9;

    public static final int PORT = 10;

    static
    {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    private static String m_szIndex = "0";

    public void populateCard()
    {
        super.populateCard();
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        // The target list is read before the deck check, so it must contain at least one entry
        // even for other cards; its first entry is taken as this session's index.
        List indices = cd.getTargetResourceList();
        String szIndex = (String) indices.get(0);
        if ((deckID.equals(FORMID)) && (cardID.equals(FORMID)))
        {
            // The duration must be numeric or Long.parseLong throws. It is formatted with an hours
            // field of at least two digits and two-digit minutes and seconds fields.
            long durationValue = Long.parseLong(fd.getPropertyValue("duration"));
            String szPattern = "{0,number,#00}:{1,number,00}:{2,number,00}";
            String szDuration = Utils.generateDuration(durationValue, szPattern);
            fd.setPropertyValue("duration", szDuration);

            Integer nIdx = 0;
            String szLockStatus = fd.getPropertyValue("lockStatus");

            ResourceHandler rh = ResourceHandler.getInstance();
            String szLocked = rh.getResource("data.symbols.ActiveSessions.locked");
            String szUnLocked = rh.getResource("data.symbols.ActiveSessions.unLocked");
            // Null or "---" becomes a single space. Any other value must parse as an int: -1 means
            // unlocked and every other value means locked, so "3" shows the locked text.
            if ((szLockStatus != null) && !szLockStatus.equalsIgnoreCase("---"))
            {
                if (Integer.parseInt(szLockStatus) != -1)
                {
                    szLockStatus = szLocked;
                }
                else
                {
                    szLockStatus = szUnLocked;
                }
            }
            else
            {
                szLockStatus = " ";
            }

            fd.setPropertyValue("lockStatus", szLockStatus);

            String szOwn = fd.getPropertyValue("owner");
            // A negative owner means there is no owner and leaves the field blank; a non-numeric
            // value throws NumberFormatException.
            long nOwner = Long.parseLong(szOwn);
            String szUser = fd.getPropertyValue("user");

            String szOwner = " ";
            if (nOwner >= 0)
            {

                // For example, a card whose target index is "4" with owner 4 shows its own user
                // field without looking anything up.
                if (Long.parseLong(szIndex) == nOwner)
                {
                    szOwner = szUser;
                }
                else
                {
                    String tempOwner = findUser(cd.getControllerEntityMap(), szOwn);
                    // If the lookup fails or finds no row, the owner stays a single space.
                    if (tempOwner != null)
                    {
                        szOwner = tempOwner;
                    }
                }
            }

            fd.setPropertyValue("owner", szOwner);
        }

    }

    /**
     * Returns the SessionUserName value of the row whose index equals userIndex, or null when no
     * row matches or reading the table fails.
     */
    private String findUser(Map entityMap, String userIndex)
    {

        // This parse happens outside the try, so a value that is not a valid int throws to the
        // caller instead of returning null.
        Integer nIdx = Integer.parseInt(userIndex);

        try
        {
            ArrayList<String> alMibVars = new ArrayList<String>();
            alMibVars.add("SessionUserName[]");

            // The table is keyed by row index string, and the first value in each row is the user
            // name requested here.
            TreeMap<String, ArrayList<?>> tmUsers = (TreeMap<String, ArrayList<?>>) PluginAsmpHelper.getMibTableData(entityMap,
                    alMibVars);
            String keyTarget;

            Iterator iterator = tmUsers.keySet().iterator();
            while (iterator.hasNext())
            {
                keyTarget = (String) iterator.next();

                ArrayList<?> alValues = tmUsers.get(keyTarget);
                ArrayList<String> userEntry = new ArrayList<String>();

                userEntry.add(alValues.get(0).toString());
                userEntry.add(keyTarget);

                String szUser = userEntry.get(0);
                // Keys are compared as numbers, so a key of "07" matches a userIndex of "7".
                Integer index = Integer.parseInt(userEntry.get(1));

                if (Integer.parseInt(userIndex) == index)
                {
                    return szUser;
                }

            }
        }
        catch (Exception e)
        {
            // there was an error in searching for the user.
            return null;
        }

        // Reached when the table has no row whose index matches.
        return null;
    }
}
