/*
 * Controls the RIP list panel by rewriting each row of the list for display and by running device
 * operations on the unit or on selected RIPs. When the rips card is populated, each row's cells
 * are turned into strings. The status cell is replaced with an upgrading status while an upgrade
 * is in progress. The USB speed cell is replaced with a speed text that getUsbSpeed chooses from
 * the static RIP type sets. The delete, upgrade and USB speed actions get the unit's Control
 * feature and hand it a named operation; the per-RIP actions do so once for each selected row
 * through executeOperation.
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

public class RipsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);
    public static final String FORMID = "rips";
    public static final String RIPS_LIST = "ripsList";
    //column indexes into rips list table
    public static final int STATUS = 1;
    /**
     * These are positions of cells within each row's ArrayList in the rips list options map;
     * populateCard and getStatus read rows by these indexes.
     */
    public static final int INTERFACETYPE = 8;
    public static final int CONNECTIONLEVEL = 14;    
    public static final int USBSPEED = 12;    
    public static final int UPGRADESTATUS = 11;
    
    //Data for determining which RIPs are variable speed
    private static Set<String> variableSpeedRips = new HashSet<String>();
    
    /**
     * The fixed-speed classes are keyed by localized interface type text, because the rows carry
     * displayed text rather than codes.
     */
    private static Set<String> usb11LowSpeedRips;
    private static Set<String> usb20FullSpeedRips;
    private static Set<String> usb20HighSpeedRips;  
    
    static {
        // The sets are filled once when the class loads, so they hold the resource text available
        // at that time and are shared by every controller instance.
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.usb2"));                 //USB 2.0    
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.ps2m"));                 //PS/2 mouse paired with USB
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.mpvmc3"));               //Multi-platform VMC
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.usbhs"));                //USB 2.0 rip
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.vmchd"));                //HD USB
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.vmcdp"));                //DisplayPort USB
        variableSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.vmcdv"));                //Dual-Video HD USB

        usb11LowSpeedRips = new HashSet<String>();
        usb11LowSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.usb"));                  //USB 1.1 rip
        usb11LowSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.cusb"));                //Compact USB
        
        usb20FullSpeedRips = new HashSet<String>();
        usb20FullSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.vmc"));                //VMC
        usb20FullSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.mpvmc"));              //Multi-platform VMC
        usb20FullSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.mpvmcps2"));           //Multi-platform VMC
        usb20FullSpeedRips.add(rh.getResource("data.symbols.RipInterfaceType.usbfs"));               //USB 2.0 rip

        usb20HighSpeedRips = new HashSet<String>();

        PanelDefinition.loadXmlPanel(FORMID);
    }
    
    public void executeDelete()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeDelete");
        
        ControllerData cd = getControllerData();

        try {
            // Delete acts on the whole unit rather than on selected rows and passes no parameters
            // to DeleteOfflineRips; an NmmOperationException goes to handleException.
            Unit unit = new Unit(cd.getControllerEntityMap());
            
            ControlFeatureInterface controlFeature = (ControlFeatureInterface) unit.getNmm().getFeatureInterface("Control");          
            controlFeature.performOperation(unit, "DeleteOfflineRips", null);
        }
        catch (NmmOperationException ex) {
            
            this.handleException(ex);
        }
    }    

    @Override
    public void populateCard()
    {
        super.populateCard();

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();
        
        // Rows are rewritten only on the main rips card.
        if (deckID.equals(FORMID) && cardID.equals(FORMID))
        {  
            HashMap newMap = new HashMap();
            // Each entry maps a row's MIB index to an ArrayList of that row's cells.
            Map mapListData = fd.getPropertyOptionsMap(RIPS_LIST);
            //the mibIdx is the key and the value in MibIdx is an arraylist of the
            //contents of the row for that key.
            Iterator iter = mapListData.keySet().iterator();
            String mibIdx;
            ArrayList colContents;

            ResourceHandler rh = ResourceHandler.getInstance();
            String szInprogress = rh.getResource("data.symbols.RipUpgradeStatus.inProgress");
            String szUpgrading = rh.getResource("data.symbols.RipStatus.upgrading");
            
            while (iter.hasNext())
            {   
                String szStatus;
                String szUsbSpeed;
        
                mibIdx = (String) iter.next();
                colContents = (ArrayList) mapListData.get(mibIdx);
                szStatus = getStatus(szUpgrading, szInprogress, colContents);
    
                // The cells are passed as their toString text, because the speed rules compare
                // against resource strings.
                szUsbSpeed = getUsbSpeed(colContents.get(INTERFACETYPE).toString(), 
                                            colContents.get(CONNECTIONLEVEL).toString(),
                                            colContents.get(STATUS).toString(), 
                                            colContents.get(USBSPEED).toString());

                // Every cell is converted to its string form before the display row is assembled.
                List lColumnContentsToString = new ArrayList();
                Iterator iterator = colContents.iterator();
                
                while (iterator.hasNext())
                    lColumnContentsToString.add(iterator.next().toString());
                
                // The display row copies cells 0 to 13, with the computed status at index 1 and
                // the computed speed at index 12; cells past 13, including the connection level at
                // index 14, are not copied.
                ArrayList newList = new ArrayList();  
                newList.add(lColumnContentsToString.get(0));
                newList.add(szStatus);
                newList.add(lColumnContentsToString.get(2));
                newList.add(lColumnContentsToString.get(3));
                newList.add(lColumnContentsToString.get(4));
                newList.add(lColumnContentsToString.get(5));
                newList.add(lColumnContentsToString.get(6));
                newList.add(lColumnContentsToString.get(7));
                newList.add(lColumnContentsToString.get(8));
                newList.add(lColumnContentsToString.get(9));
                newList.add(lColumnContentsToString.get(10));
                newList.add(lColumnContentsToString.get(11));
                newList.add(szUsbSpeed);
                newList.add(lColumnContentsToString.get(13));
                newMap.put(mibIdx,newList) ;
             }
            
            // Rows were gathered in newMap rather than changed while mapListData was being
            // iterated; the options map is then cleared and refilled with them.
            fd.getPropertyOptionsMap(RIPS_LIST).clear();
            fd.getPropertyOptionsMap(RIPS_LIST).putAll(newMap);           
        }
    }

    /*
     *   Reports the status as upgrading while the RIP's upgrade is in progress.
     */
    private String getStatus(String szUpgrading, String szInprogress, ArrayList colContents)
    {
        String szStatus = colContents.get(STATUS).toString();
        String szUpgradeStatus = colContents.get(UPGRADESTATUS).toString();
        // Example: a row whose upgrade-status cell equals the inProgress text shows the upgrading
        // text; any other upgrade status leaves the status cell as it is.
        if (szInprogress.equals(szUpgradeStatus))
        {
            szStatus = szUpgrading;
        }               
        return szStatus;
    }
    
    /*
     * Determines the USB speed text to display for a RIP:
     *  - online variable speed RIPs: from the connection level and the reported speed
     *  - other RIPs: from the fixed speed class of the RIP type
     */    
    private String getUsbSpeed(String szRipType, String szConnLvl, String szStatus, String szReportedSpeed)
    {
        String szUsbSpeed = new String();
        
        // For variable speed RIPs, report the actual USB speed of the RIP based on the RIP speed & connection level:
        if ((variableSpeedRips.contains(szRipType)) && (szStatus.equals(rh.getResource("data.symbols.RipStatus.online"))))
        {
            // Speed is read from the device only at connection level one: reported usb20 text
            // becomes USB 2.0 High Speed, usb11 becomes USB 1.1 Full Speed, and anything else
            // becomes Data Error.
            if (szConnLvl.equals(rh.getResource("data.symbols.RipConnLvl.levelOne")))
            {
                if (szReportedSpeed.equals(rh.getResource("data.symbols.RipUsbSpeed.usb20")))
                {
                    szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb20HighSpeed"); //USB 2.0 High Speed
                }
                else if (szReportedSpeed.equals(rh.getResource("data.symbols.RipUsbSpeed.usb11")))
                {
                    szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb11FullSpeed");  //USB 1.1 Full Speed
                }
                else
                {
                    szUsbSpeed = "Data Error";
                }
            }
            else
            {
                // For RIPs that are not at connection level one, the speed is unknown:
                szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.unknown");  //Unknown
            }
        }
        // For RIPs with a fixed speed, the speed follows from the RIP type
        else if (usb20HighSpeedRips.contains(szRipType))
        {
            // An offline variable-speed RIP skips the branch above and is looked up here like any
            // other type, so unless its type is in a fixed set it reads not applicable.
            szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb20HighSpeed"); //USB 2.0 High Speed
        }
        else if (usb20FullSpeedRips.contains(szRipType))
        {
            szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb20FullSpeed"); //USB 2.0 Full Speed
        }
        else if(usb11LowSpeedRips.contains(szRipType))
        {
            szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.usb11LowSpeed");  //USB 1.1 Low Speed
        }
        else
        {

            szUsbSpeed = rh.getResource("unit.amp.ports.rip.usbSpeed.notapplicable");  //Not applicable 
        }        
       
       return szUsbSpeed;
    }

    public void executeUpgrade()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeUpgrade");
   
        // Runs the upgrade once for each RIP selected in the list.
        executeOperation("UpgradeRip");
    }

    public void executeSetUSBspeedFull()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeSetUSBspeedFull");
   
        executeOperation("SetUsbSpeedToFull");
    }
    
    public void executeSetUSBspeedHigh()
    {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeSetUSBspeedHigh");
   
        executeOperation("SetUsbSpeedToHi");
    }
    
    private void executeOperation(String operation)
    {
        ControllerData cd = this.getControllerData();
        FormData fd = cd.getCardForm();
        // The selected values are row keys, and each is sent as the RipIndex parameter.
        Collection selectedIQmodules = fd.getPropertyValues(RIPS_LIST);

        try {
            Unit unit = new Unit(cd.getControllerEntityMap());
            ControlFeatureInterface controlFeature = (ControlFeatureInterface) unit.getNmm().getFeatureInterface("Control");
            
            // If the Control feature does not support the operation, the method returns without
            // acting or reporting an error.
            if ( ! controlFeature.isOperationSupported(operation, unit))
                return;
            
            Iterator iter = selectedIQmodules.iterator();

            while (iter.hasNext()) {
                String ripIdx = (String) iter.next();
                HashMap parms = new HashMap();

                parms.put("RipIndex", ripIdx);

                // There is one call per selected RIP; an NmmOperationException leaves the loop, so
                // RIPs after the failing one are not processed, and an empty selection performs
                // nothing.
                controlFeature.performOperation(unit, operation, parms);
            }
        }
        catch (NmmOperationException ex) {
            this.handleException(ex);
        }
    }
}
