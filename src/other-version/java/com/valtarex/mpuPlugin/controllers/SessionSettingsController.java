/*
 * Formats the active session settings card for display. After the base population, and only on the
 * main activeSessionSettings card, it rewrites three properties in place: duration as a
 * zero-padded time string, lockStatus as localized locked or unlocked text, and owner as a user
 * name. The owner name is this session's own user when the owner index equals the first target
 * resource index. Otherwise it comes from findUser, which scans the session user name MIB table.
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

public class SessionSettingsController extends BaseController
{
    public static final String FORMID = "activeSessionSettings";
    
    public static final int TARGET_DEVICE = 0;
    public static final int DURATION      = 1;
    public static final int USER          = 2;
    public static final int TYPE          = 3;
    public static final int CHANNEL       = 4;
    public static final int CLIENT        = 5;
    public static final int RIP           = 6;
    public static final int LOCKSTATUS    = 7;
    public static final int MODE          = 8;
    public static final int OWNER         = 9;
    
    
    public static final int PORT          = 10;    
    
    private static String m_szIndex = "0";

    static
    {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    @Override
    public void populateCard()
    {
        super.populateCard();

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        
        List indices = cd.getTargetResourceList();
        // The first target resource is this session's index; it is read before the deck and card
        // check, so the list must be non-empty for every card.
        String szIndex = (String) indices.get(0);
        
        if (deckID.equals(FORMID) && cardID.equals(FORMID))
        {
            // Format the duration
            String strTemp = fd.getPropertyValue("duration");
    
            // The raw duration must be a whole number; parseLong throws on anything else.
            long durationValue = Long.parseLong(strTemp);
    
            // In MessageFormat pattern syntax each of the three number fields is padded to at
            // least two digits, so the arguments 1, 5 and 7 would format as 01:05:07.
            String szPattern = "{0,number,#00}:{1,number,00}:{2,number,00}";
    
            String szDuration = Utils.generateDuration(durationValue, szPattern);
    
            fd.setPropertyValue("duration", szDuration);

         // Lock status 
            Integer lockIndex = 0;
            String szLockStatus = fd.getPropertyValue("lockStatus");

            ResourceHandler rh = ResourceHandler.getInstance();
            
            String szLocked   = rh.getResource("data.symbols.ActiveSessions.locked");
            String szUnLocked = rh.getResource("data.symbols.ActiveSessions.unLocked");
            
            // Missing or --- values display as a blank. Otherwise the value is parsed as an
            // integer and any value but -1 counts as locked, so 3 gives the locked text and -1
            // gives the unlocked text.
            if (szLockStatus == null || szLockStatus.equalsIgnoreCase("---"))
            {
                szLockStatus = " ";
            }
            else
            {
                lockIndex = Integer.parseInt(szLockStatus);
                if (lockIndex != -1)
                {
                    szLockStatus = szLocked;
                }
                else 
                {
                    szLockStatus = szUnLocked;
                }
            }
            
            fd.setPropertyValue("lockStatus",szLockStatus);
            
            String szOwn = fd.getPropertyValue("owner");
            long nOwner = Long.parseLong(szOwn);
            String szUser = fd.getPropertyValue("user");
            String szOwner = " ";

            // A negative owner leaves the owner blank. Example: with session index 2, owner 2
            // shows this session's user, while owner 5 looks up user 5 and stays blank if none is
            // found.
            if (nOwner >= 0)
            {
                if (Long.parseLong(szIndex) == nOwner)
                    szOwner = szUser;
                else
                {
                    String tempOwner = findUser(cd.getControllerEntityMap(), szOwn);
                    if (tempOwner != null)
                        szOwner = tempOwner;
                }    
            }
            fd.setPropertyValue("owner", szOwner);
    
        }
    }
    
    private String findUser (Map entityMap, String userIndex)
    {
        // This is parsed before the try, so a non-numeric index throws NumberFormatException to
        // the caller instead of returning null.
        Integer idx = Integer.parseInt(userIndex);
        try
        {
            ArrayList<String> alMibVars = new ArrayList<String>();
            alMibVars.add("SessionUserName[]");
            // The table is keyed by row index string, and each value is a list whose first cell is
            // the user name.
            TreeMap<String,ArrayList> tmUsers = (TreeMap<String, ArrayList>) PluginAsmpHelper.getMibTableData(entityMap, alMibVars);
            
            Iterator iter = tmUsers.keySet().iterator();
            String keyTarget;
            ArrayList alValues;
            while (iter.hasNext())
            {
                keyTarget = (String) iter.next();
                alValues = tmUsers.get(keyTarget);
                List<String> pair = new ArrayList<String>();
                pair.add(alValues.get(0).toString());
                pair.add(keyTarget);
                String szUser = pair.get(0);
                Integer index = Integer.parseInt(pair.get(1));
                // Keys are compared numerically, so keys such as 05 and 5 match; the first
                // matching row's name is returned.
                if (Integer.parseInt(userIndex) == index)
                    return szUser;
            }

        }
        catch (Exception e)
        {
            // Any failure while fetching or reading the table is treated as not found.
            return null;
        }
        return null;
        
    }
}
