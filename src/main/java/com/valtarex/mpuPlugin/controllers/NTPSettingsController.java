/*
 * Reads and writes a device's NTP configuration through the MIB helper for a settings card.
 * initialize checks the MIB version on the controller entity and picks either the NTP card or the
 * unsupported-feature card. populateCard then fills the form from the target entity's scalar
 * values and its server table, and it only runs when that card was chosen and no error is
 * recorded. executeSave validates the form and writes one map of values back. The form's
 * ntpUpdateEnabled checkbox has no MIB variable of its own: on load it is derived from whether the
 * update interval is zero, and on save a cleared box becomes "0".
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <code>NTPSettingsController</code> provides saving of user settings as well as
 * live data update feedback to the forms on the NTP settings page.
 *
 */
public class NTPSettingsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);
    
    /**
     * Number of server fields on the form, named ntpServer1 and ntpServer2. executeSave checks and
     * writes exactly this many, while populateCard sets whichever indexes the device table
     * returns.
     */
    private static final Integer NUM_NTP_SERVERS = 2;
    
    private static ResourceHandler rh = ResourceHandler.getInstance();
    
    /**
     * Scalar MIB variables read by populateCard, built once in the static block and shared by
     * every instance.
     */
    private static ArrayList<String> mibVars = new ArrayList<String>();
    /**
     * Table column read by populateCard; its values come back per row index, and that index
     * becomes the digit in the ntpServer form field name.
     */
    private static ArrayList<String> mibTableVars;    
    
    static
    {
        mibVars.add("ntpEnabled");
        mibVars.add("ntpUpdateInterval");
        
        mibTableVars = new ArrayList<String>();
        mibTableVars.add("ntpServer[]");        
    }
    
    /* (non-Javadoc)
     * @see com.valtarex.mpuPlugin.controllers.BaseController#initialize()
     */
    public void initialize()
    {
        ControllerData cd = getControllerData();

        ArrayList mibVersionVars = new ArrayList();
        mibVersionVars.add("MibMajorVersion");
        mibVersionVars.add("MibMinorVersion");

        try
        {
            // The version variables are read from the controller entity, not from the target
            // entity that the other methods use.
            Map mibVersionValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(),
                                                               mibVersionVars);

            // If no map comes back, no card id is set here and the card keeps whatever id it
            // already had.
            if (mibVersionValues != null)
            {
                Integer mibVersionMajor = (Integer) mibVersionValues.get("MibMajorVersion");
                Integer mibVersionMinor = (Integer) mibVersionValues.get("MibMinorVersion");

                // Accepts MIB 1.1 and later: 1.0 gives the unsupported card, 1.1 or 1.5 pass on
                // the minor number, and 2.0 passes on the major number alone.
                if (((mibVersionMajor.intValue() == 1) && 
                     (mibVersionMinor.intValue() >= 1))
                     || 
                     (mibVersionMajor.intValue() > 1))
                {
                    cd.setCardId("NTPSettings");
                }
                else 
                {
                    cd.setCardId("unsupportedFeature");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure goes to the base handler and leaves the card id unchanged; this includes
            // a missing version entry, whose intValue call throws.
            handleException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.valtarex.mpuPlugin.controllers.BaseController#populateCard()
     */
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        // Skipped when initialize chose the unsupported card or an error is already recorded, so
        // the form is left as it is.
        if (cd.getCardId().equalsIgnoreCase("NTPSettings") && cd.getErrorCount() == 0)
        {
            try
            {
                Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), mibVars);
                Map mibTableValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(),
                                                                      mibTableVars);
                
                // Both reads must return a map; if either is null, nothing on the form is set.
                if (mibValues != null && mibTableValues != null)
                {
                    // Populate the individual getMibData Values
                    if ( mibValues.get("ntpEnabled").toString().equalsIgnoreCase("disabled") )
                    {
                        // Only the device value "disabled", in any case, clears the box; every
                        // other value ticks it.
                        fd.setPropertyValue("ntpEnabled", "false");
                    }
                    else
                    {
                        fd.setPropertyValue("ntpEnabled", "true");
                    }
                    
                    // An interval of "0" is how the device stores updates being off, so it drives
                    // the separate ntpUpdateEnabled checkbox; executeSave writes "0" back when
                    // that box is cleared.
                    if ( mibValues.get("ntpUpdateInterval").toString().equalsIgnoreCase("0") )
                    {
                        fd.setPropertyValue("ntpUpdateEnabled", "false");
                    }
                    else
                    {
                        fd.setPropertyValue("ntpUpdateEnabled", "true");
                    }
                    
                    // The raw interval is still copied, so a device value of 0 shows as "0" in the
                    // field alongside a cleared checkbox.
                    fd.setPropertyValue("ntpUpdateInterval", mibValues.get("ntpUpdateInterval").toString());
                    
                    // Populate the getMibTableData values
                    Set mibTableValueKeys = mibTableValues.keySet();
                    for (Object mibIdx : mibTableValueKeys)
                    {
                        // Each table value is a row list, and only its first column, the server
                        // address, is used.
                        ArrayList mibTableRow = (ArrayList)mibTableValues.get(mibIdx);
                        String szNtpServerIp = mibTableRow.get(0).toString();
                        
                        // For example, row index 1 fills ntpServer1 and row index 2 fills
                        // ntpServer2.
                        fd.setPropertyValue("ntpServer" + mibIdx.toString(), szNtpServerIp);
                    }
                }
            }
            catch (Exception e)
            {
                handleException(e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.valtarex.mpuPlugin.controllers.BaseController#executeSave()
     */
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        // Do basic form validation
        cd.performDefaultCardValidation();
        
        // Perform additional validation on unit data that must be valid if NTP is enabled
        if ( fd.getPropertyValue("ntpEnabled").toString().equalsIgnoreCase("true"))
        {
            // Validate that we have at least one NTP server
            Integer emptyFields = 0;
            // Counts the blank server fields. With two servers, the error is raised only when both
            // are blank, so one filled field is enough.
            for (Integer i = 1; i <= NUM_NTP_SERVERS; i++)
            {
                if ( fd.getPropertyValue("ntpServer" + i.toString()).isEmpty() )
                {
                    emptyFields++;
                }
            }
            
            if ( emptyFields == NUM_NTP_SERVERS )
            {
                String szErrorMessage = 
                    rh.getResource("errors.ntpsettings.servers.empty" );
                
                // The error is attached to the first server field, even though it concerns both.
                cd.addError("ntpServer1", szErrorMessage );
            }
            
            // The interval is only checked when periodic updates are on. When they are off, the
            // field's content is ignored, because the save writes "0" instead.
            if ( fd.getPropertyValue("ntpUpdateEnabled").toString().equalsIgnoreCase("true") )
            {
                // Verify the update interval is in a valid range (1-99)
                // Accepts 1 to 99 inclusive, read as a decimal number, so "08" is 8.
                Integer updateInterval = 0;
                try
                {
                    // Input that is not a whole decimal number throws and leaves updateInterval at
                    // 0, which the range test then rejects. For example, "abc", "" and " 5" fail
                    // this way, and "100" fails as too large.
                    updateInterval = Integer.valueOf(fd.getPropertyValue("ntpUpdateInterval").toString());
                }
                catch (NumberFormatException e)
                {
                    // reported below as out of range
                }
                if ( (updateInterval < 1 || updateInterval > 99) )
                {
                    String szErrorMessage = 
                        rh.getResource("errors.ntpsettings.interval.outofrange" );
                    
                    cd.addError("ntpUpdateInterval", szErrorMessage );
                }
            }
        }
        
        // If we've already found errors, that's it until they are resolved
        if (cd.getErrorCount() == 0)
        {
            // Set the values
            Map mibValueMap = new HashMap();
            
            // When NTP is on, the map carries the enable flag, the interval and both servers. When
            // it is off, only the flag is sent, and the interval and server values on the form are
            // not written.
            if ( fd.getPropertyValue("ntpEnabled").toString().equalsIgnoreCase("true"))
            {
                mibValueMap.put("ntpEnabled", "enabled");
                
                if ( fd.getPropertyValue("ntpUpdateEnabled").toString().equalsIgnoreCase("true") )
                {
                    // The form text is sent unchanged, so a value accepted above such as "08" goes
                    // to the device as "08", not "8".
                    mibValueMap.put("ntpUpdateInterval", fd.getPropertyValue("ntpUpdateInterval").toString());
                }
                else
                {
                    mibValueMap.put("ntpUpdateInterval", "0");
                }
                
                // Keys use the indexed table form, such as ntpServer[1] and ntpServer[2]; a blank
                // field is sent as the empty text it holds.
                for (Integer i = 1; i <= NUM_NTP_SERVERS; i++)
                {
                    mibValueMap.put("ntpServer[" + i.toString() + "]", fd.getPropertyValue("ntpServer" + i.toString()));
                }
            }
            else
            {
                mibValueMap.put("ntpEnabled", "disabled");
            }
            
            // Save everything
            Trace.logInfo(TRACE_CONTEXT,
                          "Setting " + mibValueMap.toString());
            
            try
            {
                // All values go out in one call, after the trace line above has logged the whole
                // map.
                PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
            }
            catch (Exception e)
            {
                // A failed write is passed to the base handler; nothing here retries the write or
                // resets the form.
                handleException(e);
            }
        }
    }    
}
