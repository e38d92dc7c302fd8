/*
 * Rewrites the options of the exit macro list so that each row's first column gets a localized
 * text prefix, and only when both the deck and the card are this form. Rows keep their MIB index
 * keys, and the remaining columns are unchanged.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExitMacrosController extends BaseController {

    private final String TRACE_CONTEXT = getShortClassName(this);
    public static final String FORMID = "exitMacros";
    public final static String EXIT_MACROS_LIST = "exitMacrosList";
    static {
        PanelDefinition.loadXmlPanel(FORMID);
    }

    /**
     * Constructor.
     */
    public ExitMacrosController() {
    }

    @Override
    public void populateCard() {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");
        super.populateCard();

        // Retrieve the controller data and the card form
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        // For other deck and card combinations, the options are left as the superclass populated
        // them.
        if (deckID.equals(FORMID) && cardID.equals(FORMID)) 
        {
            Map newMap = new HashMap();
            // prefix the macro number with the localized macro text
        	Map mapListData = fd.getPropertyOptionsMap(EXIT_MACROS_LIST);
        	 for (Iterator iter = mapListData.keySet().iterator(); iter.hasNext();) 
             {
	        	String mibIdx = (String) iter.next();
	        	ArrayList colContents = (ArrayList)(mapListData.get(mibIdx));
	        	String newIndex = mibIdx;
	        	ResourceHandler rh = ResourceHandler.getInstance();
	        	String macroText = rh.getResource("form.exitMacros.list.macroText");
	        	
	            String macroNumber = macroText + colContents.get(0).toString();
	            // The column list is changed in place and stored under its unchanged key. If the
	            // resource text were "Macro " and the column held 3, the row would show "Macro 3".
	            colContents.set(0, macroNumber);                
                newMap.put(newIndex, colContents);
             }
        	 // The options map is cleared and refilled from newMap, which holds the same keys with
        	 // the prefixed rows.
        	 fd.getPropertyOptionsMap(EXIT_MACROS_LIST).clear();
        	 fd.getPropertyOptionsMap(EXIT_MACROS_LIST).putAll(newMap);
        }
        
    }

}
