/*
 * Drives the virtual media access card. populateCard first checks whether the target unit supports
 * virtual media and, if not, switches to the shared unsupported card. Otherwise the base class
 * fills the form from the MIB, and the vmRipList options are rebuilt: each row is reordered, given
 * the name of the target behind it, and kept only if it is an online virtual-media interface type.
 * executeEnable and executeDisable write one allowed value per selected row over a single
 * connection, then wait before closing it.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccessVMController extends BaseController
{
    public static final String FORMID = "accessVM";
    /**
     * Written to mpRipTableVmAllowed for each selected row by executeEnable; DISABLE_VM holds the
     * value executeDisable writes.
     */
    private static final Integer ENABLE_VM = new Integer(2); 
    private static final Integer DISABLE_VM = new Integer(1); 
    
    static
    {
        // Loaded once when the class initialises, so BaseController.populateCard can find this
        // deck's panel through PanelDefinition.getPanelDefinition.
        PanelDefinition.loadXmlPanel(FORMID);
    }
        
    /**
     * Column positions within each vmRipList row list: RIP is 0, PORT is 3, CHAN is 4.
     */
    public static final int PORT = 3;
    public static final int RIP = 0;
    public static final int CHAN = 4;
    

    
    /**
     * Check whether the target unit supports virtual media.
     * 
     * @return true if the function should be supported
     */
    private boolean isSupported()
    {
        ControllerData cd = getControllerData();
        Map entityMap = cd.getTargetEntityMap();
        
        try
        {
           // Any failure here, whether building the unit or reading its id, is logged and treated
           // as unsupported rather than propagated.
           Unit unit = new Unit(entityMap); 
           String id = unit.getNmm().getId("vmSupported");
           
            // The check ignores case, so "TRUE" counts as supported; a null id or any other text
            // falls through to false.
            if( id != null && id.equalsIgnoreCase("true") )
                return true;                
        }
        catch (Exception ex)
        {
            // don't want to pass on the exception
            Trace.logError(FORMID,"Could not create a unit object: " + ex);            
        }

        return false; 
    }
    
    
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        if(!isSupported()) 
        {
            // Returning here skips the MIB read in super.populateCard entirely.
            cd.setCardId(CARD_ID_UNSUPPORTED_FEATURE);
            return ;
        }
        
        super.populateCard();
        
        
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
                
        // The row rebuild runs only when both the deck and the card are accessVM; other cards keep
        // the base population unchanged.
        if(deckID.equals(FORMID) && cardID.equals(FORMID))
        {
            // Collects the kept rows under their original MIB index keys, so the selected values
            // still match the indexes used in setVMEnable.
            HashMap newMap = new HashMap();

            Map mapListData =  fd.getPropertyOptionsMap("vmRipList");

            Iterator iter = mapListData.keySet().iterator();

            while(iter.hasNext())
            {
                String mibIdx = (String) iter.next();

                // Each row must have at least seven entries, because indexes 0 to 6 are read
                // below.
                ArrayList colContents = (ArrayList) mapListData.get(mibIdx);

                String portNum = colContents.get(PORT).toString(); 
                String channel = colContents.get(CHAN).toString();
                String rip = colContents.get(RIP).toString();
                String name = " ";  // default name is blank

                try
                {
                    // instantiate a new unit object                 
                    Unit unit = new Unit(cd.getControllerEntityMap());
                 
                    // Looks up the unit connected through this rip and channel; a null result or
                    // an exception leaves the name as a single space.
                    Unit tu = PushPullHelper.getKvmTargetUnit(unit, rip, channel);
                 
                    if(tu != null && tu.getName() != null)
                        name = tu.getName();
                }
                catch(Exception e){
                     // keep the blank name if the target cannot be resolved
                }
                
                
    
                // The new row order is name, rip, original column 1, online status, port, type and
                // original column 6.
                ArrayList newList = new ArrayList(); 
                newList.add(name);
                newList.add(rip);
                newList.add(colContents.get(1));
                    
                String online = colContents.get(2).toString();
                String type = colContents.get(5).toString();
                
                newList.add(online);                
                newList.add(portNum);
                newList.add(type);
                newList.add(colContents.get(6).toString());
                
                // only add online vm items to the list 
                if( (type.equals(rh.getResource("data.symbols.RipInterfaceType.usb2"))    ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.ps2m"))    ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.vmc"))     ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.mpvmc"))   ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.mpvmcps2"))||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.mpvmc3"))  ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.usbhs"))   ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.mpvmchd")) ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.mpvmcdp")) ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.mpvmcdv")) ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.xrvmc"))   ||    
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.xrvmcdp")) ||
                     type.equals(rh.getResource("data.symbols.RipInterfaceType.xrvmchd")) 
                    ) && 
                    online.equals(rh.getResource("data.symbols.RipStatus.online"))
                  )
                {
                    // A row is kept only when its type equals one of the thirteen interface-type
                    // resources and its status equals the online resource; all other rows are
                    // dropped.
                    newMap.put(mibIdx, newList);
                }            
       
    
    
            }
    
            // Clearing and refilling the existing options map, instead of replacing it, keeps the
            // form's own map object.
            fd.getPropertyOptionsMap("vmRipList").clear();
            fd.getPropertyOptionsMap("vmRipList").putAll(newMap);
            
        }        
    }
    
        
    public void executeDisable() throws DSViewException
    {
        setVMEnable(DISABLE_VM); 
    }
    public void executeEnable() throws DSViewException
    {
        setVMEnable(ENABLE_VM); 
    }

    private void setVMEnable(Integer value) throws DSViewException
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
                
        // The selected values are vmRipList keys, meaning MIB row indexes.
        Collection selectedItems = fd.getPropertyValues("vmRipList");
        PluginAsmpConnection conn = new PluginAsmpConnection();        
        
        try
        {
            conn.openConnection(cd.getControllerEntityMap());
                            
            Iterator iter = selectedItems.iterator();            
    
            while(iter.hasNext() )
            {
                String index = (String) iter.next(); 
                                   
                HashMap map = new HashMap(); 
                // For example, index "3" with ENABLE_VM produces the key "mpRipTableVmAllowed[3]"
                // with value 2; each row is sent in its own setMibData call.
                map.put("mpRipTableVmAllowed[" + index + "]", value);
                                                           
                PluginAsmpHelper.setMibData(conn, map);
                
            }  
            
           // wait before closing the connection
           Thread.sleep(7000);
            
        }
        catch(Exception ex)
        {
            // A failure switches to the error card, but rows written before the failure stay
            // written.
            handleException(ex);
        }
        finally{
            try{
                // Close is attempted on every path; a close failure is only printed and does not
                // reach the user.
                conn.closeConnection();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }    
}
