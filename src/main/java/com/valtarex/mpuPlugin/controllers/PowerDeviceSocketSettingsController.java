package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for handling the Power Device Socket Settings Card.
 * 
 */
public class PowerDeviceSocketSettingsController extends BaseController
{
    public static final String FORMID = "powerDeviceSocketSettings";
    private final String TRACE_CONTEXT = getShortClassName( this );

    /**
     * Both card variants are loaded once at class load so the getPanelDefinition lookups in
     * populateCard and executeSave can find either card id.
     */
    static
    {
        // Load the panels for both socket card variants
        PanelDefinition.loadXmlPanel( FORMID );
        PanelDefinition.loadXmlPanel( "rpcPowerDeviceSocketSettings" );
    }

    /**
     * Kept per controller instance. populateCard sets it only on the FORMID card, and executeSave
     * reads the value set for this card. It is "Valtarex" until first set.
     */
    private String m_szVendor = "Valtarex";

    /**
     * Populates the Power Device Socket's Settings Card
     */
    @Override
    public void populateCard()
    {
        // Get the Controller Data
        ControllerData cd = getControllerData();

        // Extracting Power Device Socket Index from Controller Data
        List<?> indices = cd.getTargetResourceList();

        // The last target resource is a dotted index whose first part is the device index, e.g.
        // "12.3" gives device 12 and the RPC card. An empty list throws here.
        String idx = (String)indices.get( indices.size() - 1 );

        String[] index = idx.split( "\\." );
        // A non-numeric first part throws NumberFormatException, which is not caught in this
        // method.
        Integer deviceIndex = new Integer( index[0] );

        // Device indices 11 to 29 use the RPC socket card
        if ( deviceIndex >= 11 && deviceIndex <= 29 )
        {
            cd.setCardId( "rpcPowerDeviceSocketSettings" );
        }
        else
        {
            cd.setCardId( FORMID );
        }

        Trace.logInfo( TRACE_CONTEXT, "IDX=" + idx + ", using " + cd.getCardId() );

        // Creating Form Data
        FormData fd = cd.getCardForm();

        Map mibValues;

        // Looked up after setCardId so the panel matches the chosen card variant.
        PanelDefinition panel = PanelDefinition.getPanelDefinition( cd.getCardId() );
        String cardId = cd.getCardId();


        try
        {
            if ( cardId.equals( FORMID ) )
            {
                ArrayList<String> vendorVars = new ArrayList<String>();
                vendorVars.add( "spcVendor[" + index[0] + "]" );

                // Read the 'vendor' first
                mibValues = PluginAsmpHelper.getMibData( cd.getControllerEntityMap(), vendorVars );
                if ( mibValues != null && mibValues.get( "spcVendor[" + index[0] + "]" ) != null )
                {
                    // A missing vendor entry leaves the vendor unset, so it is hidden below as
                    // unknown and the panel MIB read still fills the form.
                    String szVendor = rh.getResource( "data.symbols.spcVendor."
                            + mibValues.get( "spcVendor[" + index[0] + "]" ).toString() );
                    fd.setPropertyValue( "vendor", szVendor );
                }

                // Hide the vendor prompt if it is not available
                if ( hidePromptIfParameterUnavailable( fd, "vendor" ) )
                {
                    // Unknown vendor
                    m_szVendor = "";
                }
                else
                {
                    // A vendor of "" (set above) falls into the final else branch of the vendor
                    // checks below and counts as not "Valtarex PM".
                    m_szVendor = fd.getPropertyValue( "vendor" ).toString();
                }
            }

            // Retrieving Mib Data
            mibValues = PluginAsmpHelper.getMibData( cd.getControllerEntityMap(), panel, idx );
            if ( mibValues != null )
            {
                // populate the Form Data
                mibDataToForm( mibValues, fd );

                // Enforce the minimum power cycle delay
                if ( cardId.equals( "rpcPowerDeviceSocketSettings" ) )
                {
                    // A missing or non-numeric value throws and is only logged. Values below 8 are
                    // shown as 8 (e.g. 5 becomes "8"). Only the form value changes, not the
                    // device.
                    Integer dCycleDelayMibValue =
                            Integer.parseInt( fd.getPropertyValue( "powerCycleDelay" ) );
                    if ( dCycleDelayMibValue < 8 )
                    {
                        fd.setPropertyValue( "powerCycleDelay", "8" );
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            Trace.logError( TRACE_CONTEXT, ex.getMessage() );
        }

        // Only when we're using the MPU PDU Socket Panel
        if ( cardId.equals( FORMID ) )
        {
            // Disabling the current property display if not supported
            displayOrHidePowerDeviceCurrentProperty( fd, "current" );
            displayOrHidePowerDeviceCurrentProperty( fd, "currentMin" );
            displayOrHidePowerDeviceCurrentProperty( fd, "currentMax" );
            displayOrHidePowerDeviceCurrentProperty( fd, "currentAvg" );

            // Here we have to make a proxy to get the name retrieved by cascading SPC
            //
            String szSpcId = fd.getPropertyValue( "nameInDatabase" );
            String szIndex = fd.getPropertyValue( "index" );
            try
            {
                Unit unit = new Unit( cd.getControllerEntityMap() );
                // Any failure along this lookup chain, including a null mapping, lands in the
                // catch and blanks the name rather than leaving the raw id.
                UnitConnection uc = unit.getTargetSideUnitMapping( "3." + szSpcId );
                Unit unit_cascade = uc.getTargetSideUnit();

                Map nameMap = PushPullHelper.getTargetInfo( getDsViewInstance(), unit_cascade,
                        szIndex );
                fd.setPropertyValue( "nameInDatabase", (String)nameMap.get( "AvctName" ) );
            }
            catch ( Exception ex )
            {
                Trace.logInfo( TRACE_CONTEXT,
                        "populateCard(): Unable to get PDU socket name from appliance" );
                fd.setPropertyValue( "nameInDatabase", "" );
            }
            
            // Check for minimum file level supported
            // - if the parameter does not exist in the MIB file, then display the information
            // message

            hidePromptIfParameterUnavailable( fd, "power" );
            // These run before the vendor hides below, so a prompt hidden here for being
            // unavailable stays hidden whatever the vendor.
            hidePromptIfParameterUnavailable( fd, "controlStatus" );
            hidePromptIfParameterUnavailable( fd, "moduleStatus" );
            hidePromptIfParameterUnavailable( fd, "inlets" ); // 3.0 or above
            hidePromptIfParameterUnavailable( fd, "socketLabel" ); // 3.0 or above
            hidePromptIfParameterUnavailable( fd, "minOnTime" );
            hidePromptIfParameterUnavailable( fd, "minOffTime" );
            hidePromptIfParameterUnavailable( fd, "wakeupState" );
            hidePromptIfParameterUnavailable( fd, "postOnDelayTime" ); // 3.0 or above
            hidePromptIfParameterUnavailable( fd, "controlLock" ); // 3.1 or above
            hidePromptIfParameterUnavailable( fd, "postOffDelayTime" );
            hidePromptIfParameterUnavailable( fd, "currentAlarmThreshold" );
            hidePromptIfParameterUnavailable( fd, "voltage" );
            hidePromptIfParameterUnavailable( fd, "voltageMax" );
            hidePromptIfParameterUnavailable( fd, "voltageMin" );
            hidePromptIfParameterUnavailable( fd, "voltageAvg" );
            hidePromptIfParameterUnavailable( fd, "powerUsed" );
            hidePromptIfParameterUnavailable( fd, "powerMax" );
            hidePromptIfParameterUnavailable( fd, "powerMin" );
            hidePromptIfParameterUnavailable( fd, "powerAvg" );
            hidePromptIfParameterUnavailable( fd, "powerFactor" );

            // Hide the prompts the vendor does not support
            if ( "Cyclades".equalsIgnoreCase( m_szVendor ) )
            {
                hidePrompt( fd, "minOffTime" );
                hidePrompt( fd, "wakeupState" );
            }
            else if ( "ServerTech".equalsIgnoreCase( m_szVendor ) )
            {
                hidePrompt( fd, "minOnTime" );
                hidePrompt( fd, "minOffTime" );
                hidePrompt( fd, "controlLock" );
            }
            else
            {
                hidePrompt( fd, "postOnDelayTime" );
                hidePrompt( fd, "controlLock" );
            }

            // Remove Prompts when vendor != Valtarex PM
            if ( !"Valtarex PM".equalsIgnoreCase( m_szVendor ) )
            {
                // This also applies when the vendor is unknown (""), so those cards show none of
                // the measurement prompts.
                hidePrompt( fd, "postOffDelayTime" );
                hidePrompt( fd, "currentAlarmThreshold" );
                hidePrompt( fd, "voltage" );
                hidePrompt( fd, "voltageMax" );
                hidePrompt( fd, "voltageMin" );
                hidePrompt( fd, "voltageAvg" );
                hidePrompt( fd, "current" );
                hidePrompt( fd, "currentMax" );
                hidePrompt( fd, "currentMin" );
                hidePrompt( fd, "currentAvg" );
                hidePrompt( fd, "powerUsed" );
                hidePrompt( fd, "powerMax" );
                hidePrompt( fd, "powerMin" );
                hidePrompt( fd, "powerAvg" );
                hidePrompt( fd, "powerFactor" );
            }
        }
    }

    /**
     * Handles the Save operation
     */
    @Override
    public void executeSave()
    {
        Trace.logInfo( TRACE_CONTEXT, "Entered executeSave()" );

        // Get the Controller Data
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        PanelDefinition panel = PanelDefinition.getPanelDefinition( cd.getCardId() );

        // Creating the ASMP Connection with the MPU
        NmmAsmpConnection conn = new NmmAsmpConnection();

        // Extracting Power Device Socket Index from Controller Data
        List<?> indices = cd.getTargetResourceList();

        // Making sure we have an index
        String idx = (String)indices.get( indices.size() - 1 );
        // A null last entry becomes "", so the keys built below read as "name[]" instead of
        // "name[null]".
        if ( idx == null )
        {
            idx = "";
        }

        // perform card validation and report results before performing save operation
        cd.performDefaultCardValidation();
        // Name must be 1 to 48 characters and not all spaces, e.g. "   " is rejected. It is
        // checked after default validation so both sets of errors are reported together.
        if ( fd.getPropertyValue( "name" ).length() > 48 || fd.getPropertyValue( "name" ).isEmpty()
                || fd.getPropertyValue( "name" ).matches( " +" ) )
        {
            cd.addError( "name", rh.getResource( "rpcsocketsettings.error.nameoutofrange" ) );
        }

        // Nothing is written, and no connection is opened, if any validation error was recorded.
        if ( cd.getErrorCount() == 0 )
        {
            try
            {
                // Form Data to MIB Value data
                Map mibValueMap =
                        formDataToMibValues( cd.getTargetEntityMap(), panel, fd, idx );

                // Determine the MIB Version
                Unit unit = new Unit( cd.getControllerEntityMap() );
                conn.openConnection( unit );

                // The connection is opened only to read the MIB version. A non-numeric version
                // throws, goes to handleException, and nothing is written.
                String szMibVersion = getMibVersion( conn );
                // Below 3.0 the four 3.0 objects are dropped. From 3.0 up to but not including 3.1
                // only the 3.1 control lock is dropped, e.g. "3.0" keeps inlets and label.
                if ( isMibVersionBelow( szMibVersion, 3, 0 ) )
                {
                    mibValueMap.remove( "controlLock[" + idx + "]" );
                    mibValueMap.remove( "postOnDelayTime[" + idx + "]" );
                    mibValueMap.remove( "spcSocketInlets[" + idx + "]" );
                    mibValueMap.remove( "spcSocketLabel[" + idx + "]" );
                }
                else if ( isMibVersionBelow( szMibVersion, 3, 1 ) )
                {
                    mibValueMap.remove( "controlLock[" + idx + "]" );
                }

                // Uses the vendor from this card's populateCard, matching the prompts hidden there
                // for the same vendor.
                if ( "Cyclades".equalsIgnoreCase( m_szVendor ) )
                {
                    mibValueMap.remove( "minOffTime[" + idx + "]" );
                    mibValueMap.remove( "wakeupState[" + idx + "]" );
                }
                else if ( "ServerTech".equalsIgnoreCase( m_szVendor ) )
                {
                    mibValueMap.remove( "minOnTime[" + idx + "]" );
                    mibValueMap.remove( "minOffTime[" + idx + "]" );
                    mibValueMap.remove( "controlLock[" + idx + "]" );
                }
                else
                {
                    mibValueMap.remove( "postOnDelayTime[" + idx + "]" );
                    mibValueMap.remove( "controlLock[" + idx + "]" );
                }

                // Only handle the energy when we're using the RPC Socket Panel
                if ( cd.getCardId().equals( "rpcPowerDeviceSocketSettings" ) )
                {
                    // Reset the energy as a separate procedure
                    if ( fd.getPropertyValue( "resetEnergy" ).equalsIgnoreCase( "true" ) )
                    {
                        // The form flag is cleared so a later save of the same form does not send
                        // the reset again.
                        mibValueMap.put( "rpcSocketEnergyReset[" + idx + "]", "2" );
                        fd.setPropertyValue( "resetEnergy", "false" );
                    }
                }

                Trace.logInfo( TRACE_CONTEXT, mibValueMap.toString() );
                // All values, including the reset, go out in one write after every removal above.
                PluginAsmpHelper.setMibData( cd.getTargetEntityMap(), mibValueMap );
            }
            catch ( Exception ex )
            {
                handleException( ex );
            }
            finally
            {
                // Runs whether the version read or the write failed. A close failure is only
                // logged so it cannot hide the earlier error.
                try
                {
                    conn.closeConnection();
                }
                catch ( Exception ex2 )
                {
                    Trace.logError( TRACE_CONTEXT + ":executeSave()", "Exception closing ASMP connection" );
                }
            }
        }
    }
}
