/*
 * Rewrites the "sessionsList" table of the active-sessions card into display text after the base
 * class has filled the form, and disconnects the sessions a user selects. populateCard walks each
 * row by its key string, formats the duration, turns the raw lock value into a locked or unlocked
 * symbol, finds the owner's user name from this row or another row, and then replaces the whole
 * option map with the rebuilt rows. The int constants fix column positions, so the incoming row
 * and the rebuilt row share one order. executeDisconnect sends one disconnect request per selected
 * key through the unit's "Session" feature interface and then pauses.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.interfaces.SessionFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SessionsController extends BaseController {
    public static final String TRACE_CONTEXT = "SessionsController";

    public static final String FORMID =  "activeSessions";

    public static final Integer TERMINATE_SESSION_VAL  = new Integer(2);

    /**
     * Column indices into each row list of "sessionsList"; the loop reads cells by these indices
     * and appends rebuilt cells in the same order, so changing a value moves data between columns.
     */
    public static final int TARGET_DEVICE    = 0;
    public static final int DURATION         = 1;
    public static final int USER             = 2;
    public static final int TYPE             = 3;
    public static final int CHANNEL          = 4;
    public static final int CLIENT           = 5;
    public static final int RIP              = 6;
    public static final int LOCKSTATUS       = 7;
    public static final int MODE             = 8;
    public static final int OWNER            = 9;
    public static final int PORT             = 10;
    public static final int PREEMPTION_LEVEL = 11;
    static {
        // Loads the panel definition for FORMID once, when the class is initialised, before any
        // instance fills or saves the card.
        PanelDefinition.loadXmlPanel(FORMID);
    }

    @Override
    public void populateCard()
    {
        // The base class fills the form first; the code below only rewrites the rows it placed in
        // "sessionsList".
        super.populateCard();
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        // Only the active-sessions deck and card are rewritten; any other card keeps the base
        // class output.
        if (deckID.equals("activeSessions") && cardID.equals("activeSessions"))
        {
            // Rebuilt rows collect here so the source map is not changed while its key set is
            // being iterated; they replace its contents after the loop.
            HashMap newMap = new HashMap();
            String szLockStatus = null;
            Map<String, ArrayList> mapListData = fd.getPropertyOptionsMap("sessionsList");
            Iterator iter = mapListData.keySet().iterator();
            while (iter.hasNext()) {
               String mibIdx = (String)iter.next();
               ArrayList colContents = mapListData.get(mibIdx);
               ArrayList newColumns = new ArrayList();
               // DURATION must hold a Long, because the cast throws ClassCastException for any
               // other type.
               Long durationValue = (Long)colContents.get(DURATION);
   
               // Duration as hours:minutes:seconds; hours may exceed 24.
               String szPattern = "{0,number,#00}:{1,number,00}:{2,number,00}";
               String szDuration = Utils.generateDuration(durationValue, szPattern);
  
               Integer lockStatus = Integer.valueOf(0);
               String szLockStatusValue = colContents.get(LOCKSTATUS).toString();
               ResourceHandler rh = ResourceHandler.getInstance();
               String szLocked = rh.getResource("data.symbols.ActiveSessions.locked");
               String szUnLocked = rh.getResource("data.symbols.ActiveSessions.unLocked");
               // Null or "---" gives a single space; any other value must parse as an integer, and
               // every value except -1 shows as locked, so "3" is locked and "-1" is unlocked.
               if ((szLockStatusValue != null) && !szLockStatusValue.equalsIgnoreCase("---"))
               {
                 if (Integer.parseInt(szLockStatusValue) != -1)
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
  
               // A row owns itself when its own key, read as a number, equals its OWNER value, and
               // then its own USER becomes the owner name; a null OWNER leaves a single space.
               Long nOwner = (Long)colContents.get(OWNER);
               String strUser =  colContents.get(USER).toString();
               String strOwner = " ";
               if (nOwner != null)
               {
                  if (Long.parseLong(mibIdx) == nOwner.longValue())
                  {
                     strOwner = strUser;
                  }
                  else
                  {
                     // For a session owned by another row, the name comes from a row whose key
                     // equals its own OWNER value; of several, the one with the shortest duration.
                     Iterator iterOwner = mapListData.keySet().iterator();
                     // Zero stands for "no candidate yet", so a candidate whose duration is 0 is
                     // replaced by the next match: durations 40, 0, 15 pick the row with 15. If no
                     // row matches, strOwner stays a single space.
                     long ownerDuration = 0;
                     while (iterOwner.hasNext()) {
                        String szIndex= (String)iterOwner.next();
                        ArrayList colOwner = mapListData.get(szIndex);
                        String curOwner = colOwner.get(OWNER).toString();
                        Long tempDuration = (Long)colOwner.get(DURATION);
                        // This is a case-insensitive text match, unlike the numeric compare above,
                        // so a key "7" does not match an OWNER that prints as "07".
                        if (szIndex.equalsIgnoreCase(curOwner))
                        {
                           if (ownerDuration == 0)
                           {
                              strOwner = colOwner.get(USER).toString();
                              ownerDuration = tempDuration;
                           }
                           else if (ownerDuration > tempDuration)
                           {
                              strOwner = colOwner.get(USER).toString();
                              ownerDuration = tempDuration;
                           }
                        }
                     }
                  }
               }
               // Every cell is turned into text for the rebuilt row, so each cell must be non-null
               // here.
               List lColumnContentsToString = new ArrayList();
               for(Object columnContent : colContents) {
                  lColumnContentsToString.add(columnContent.toString());
               }
               // The rebuilt row keeps the original column order but puts the formatted duration,
               // the lock symbol and the owner name in place of the raw DURATION, LOCKSTATUS and
               // OWNER cells.
               newColumns.add(lColumnContentsToString.get(TARGET_DEVICE));
               newColumns.add(szDuration);
               newColumns.add(lColumnContentsToString.get(USER));
               newColumns.add(lColumnContentsToString.get(TYPE));
               newColumns.add(lColumnContentsToString.get(CHANNEL));
               newColumns.add(lColumnContentsToString.get(CLIENT));
               newColumns.add(lColumnContentsToString.get(RIP));
               newColumns.add(szLockStatus);
               newColumns.add(lColumnContentsToString.get(MODE));
               newColumns.add(strOwner);
               newColumns.add(lColumnContentsToString.get(PORT));
               newColumns.add(lColumnContentsToString.get(PREEMPTION_LEVEL));
               newMap.put(mibIdx,newColumns);
            }
            if (mapListData != null)
            {
               // The rows are written back through the map returned by getPropertyOptionsMap,
               // which is cleared first, so afterwards its keys are exactly those of the rebuilt
               // rows.
               fd.getPropertyOptionsMap("sessionsList").clear();
               fd.getPropertyOptionsMap("sessionsList").putAll(newMap);
            }
        }
    }

    /**
     * Each selected "sessionsList" entry is a row key, sent as "AvctId" in its own request. An
     * empty selection sends nothing but still waits. The first failure stops the remaining
     * disconnects; it is logged and passed to handleException, with NmmOperationException caught
     * ahead of other exceptions.
     */
    public void executeDisconnect()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Collection selectedSessions = fd.getPropertyValues("sessionsList");
        try
        {
             Unit unit = new Unit(cd.getControllerEntityMap());
             SessionFeatureInterface sfi = (SessionFeatureInterface)unit.getNmm().getFeatureInterface("Session");
             Iterator iter = selectedSessions.iterator();
             while (iter.hasNext()) {
                 String session =  (String)iter.next();
                 HashMap sessionMap = new HashMap();
                 sessionMap.put("AvctId", session);
                 sfi.disconnectSession(unit, null, sessionMap);
             }
             // Blocks the calling thread for 4000 ms once every request has been sent; this wait
             // is skipped if any request threw.
             Thread.sleep(4000);
        }
        catch (NmmOperationException noe)
        {
           Trace.logError(TRACE_CONTEXT, "SessionController - disconnectSession", noe);
           handleException(noe);
        }
        catch(Exception ex)
        {
            Trace.logError(TRACE_CONTEXT, "SessionController - disconnectSession", ex);
            handleException(ex);
        }
     }  
}
