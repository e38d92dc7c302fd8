package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.IndexHelper;
import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.nmms.data.EnumDataFieldInfo;
import com.valtarex.mpuPlugin.nmms.model.DataFieldInfo;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.utils.AppConfig;
import com.valtarex.mpuPlugin.utils.ResourceHandler;
import com.valtarex.mpuPlugin.utils.Utils;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class executes the data retrieval/population for the forms
 * displayed in DSView HTML UI.
 */
public abstract class BaseController extends DeckController
{
    private final String MIBII_UPTIME = "mib-2.system.sysUpTime"; 
    
    // Commonly used card id - - need to define globally for consistency
    public final String CARD_ID_UNSUPPORTED_FEATURE = "unsupportedFeature"; 
        
    /**
     * Obtain reference to ResourceHandler
     */
    protected static ResourceHandler rh = ResourceHandler.getInstance();
    

    private static final String TRACE_CONTEXT = "BaseController";

    public static boolean isAdvancedPassword(String password)
    {
        Pattern pattern;
        Matcher matcher;
        
        // The password must be 5 to 32 characters from the listed set and contain at least one
        // digit, one lowercase letter and one uppercase letter. For example, "Abc12" passes and
        // "abc12" fails.
        pattern = Pattern.compile("^(?=.*\\d)(?=.*\\p{javaLowerCase})(?=.*\\p{javaUpperCase})([a-zA-Z0-9!#%&,@~\\_\\.\\$\\*\\+\\?\\^\\-]){5,32}$");
        matcher = pattern.matcher(password);
        return matcher.find();
    }

    public static boolean isValidIPv4Address(String iPaddress)
    {
        Pattern pattern;
        Matcher matcher;
        
        pattern = Pattern.compile("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
        matcher = pattern.matcher(iPaddress);
        return matcher.matches();
    }

    /**
     * Verify ipv4 or ipv6 address 
     * 
     * If the form property value is null or zero-length, the form value is set to 0.0.0.0.
     * 
     * If the validation fails, add the error message provided in szErrorMessage
     * to the property and redisplay the current card.
     *   
     * @param cd - - Server-side controller entity
     * @param property - - Property field to test
     * @param szErrorMessage - - Error message 
     */
    protected void checkIpAddress(ControllerData cd, String property, String szErrorMessage )
    {
        FormData fd = cd.getCardForm();
        
        String value = fd.getPropertyValue(property);
        String szCardId = cd.getCardId();

        Trace.logInfo("BaseController:checkIpAddress", property + " ip = " + value);

        if (  value == null
            ||value.equals("") )
            fd.setPropertyValue(property, value = "0.0.0.0"); // remove blank status from form value

        if (!com.valtarex.mpuPlugin.utils.Utils.isValidIPv4v6(value))
        {
            // We will reset the card id after adding error in order to trigger redisplay of the current card.
            cd.addError(property, szErrorMessage == null ? "" : szErrorMessage);
            cd.setCardId(szCardId);
        }
    }
    
    /**
     * Convert an ip address value 0.0.0.0 (or null) to a blank string
     * @param fd - form to access
     * @param szProperty - property to access
     */
    protected void reverseIpAddress(FormData fd,  String szProperty)
    {
        String szValue = fd.getPropertyValue( szProperty);
        String szEmptyIp = "0.0.0.0";
        if (  szValue == null
            ||szEmptyIp.equals( szValue))
            szValue = "";  // just use empty string ...
        fd.setPropertyValue( szProperty, szValue);
    }

    /**
     * Return the class name of an object without its package.
     * 
     * @param jobject - an object whose name we want
     * @return the short class name
     */
    public static String getShortClassName( Object jobject)
    {
        String className = jobject.getClass().getName();
        // The class name is cut after the last dot, so "java.lang.String" becomes "String", a
        // nested class keeps its "$" part, and a name with no package is returned unchanged.
        if (className.lastIndexOf( '.' )  > 0)
            className = className.substring( className.lastIndexOf( '.' ) + 1 );
        return className;
    }

    /**
     * Transfer MIB data to the property values for the form
     */
    public void populateCard()
    {
        // obtain the properties for the card
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId()); 
        
        // get the last target resource in the list. 
        List indices = cd.getTargetResourceList(); 
        String idx = ""; 
        
        try
        {
            // The last target resource selects the row. An empty or null list throws here and
            // leaves idx "" for a global MIB call.
            idx = (String) indices.get(indices.size() - 1);
            
            // Here we check for any separators between the string and the index.  
            // If found we obtain the index value so the resource is a pure resource
            if(idx.indexOf(IndexHelper.getDelimiter()) >= 0)
            {
                IndexHelperPRCI idxH = new IndexHelperPRCI(idx); 
                idx = idxH.getIndex();
            }
        }
        catch(Exception e)
        {
            // if we can't find a target resource list then we are a global mib call. 
        }
        
        if(idx == null)
        {
            idx = ""; 
        }
            
        try
        {
            // extract requested mib data values
            Map mibValues = PluginAsmpHelper.getMibData(cd.getControllerEntityMap(), panel, idx);
            if(mibValues != null)
                mibDataToForm(mibValues, fd);
        }
        catch(Exception exception)
        {
            handleException(exception);
        }  
    }
    
    /**
     * Populate the form values from mib values extracted using MibAccess
     * 
     * Each form property whose name is a key in the data map is set from the
     * corresponding value, according to the value's type.
     * 
     * @param data
     * @param fd
     */
    protected void mibDataToForm(Map data, FormData fd)
    {
        Iterator iter = fd.getPropertyNames().iterator();

        while(iter.hasNext())
        {
            String szPropertyName = (String) iter.next();

            if(data.containsKey(szPropertyName))
            {
                
                Object valueObj = data.get(szPropertyName); 

                if(valueObj instanceof String) 
                {        
                    fd.setPropertyValue(szPropertyName, (String)valueObj);                    
                }                    
                else if(valueObj instanceof Long || valueObj instanceof Integer)
                {
                    fd.setPropertyValue(szPropertyName, valueObj.toString()); 
                }
                else if(valueObj instanceof ArrayList)
                {
                    // list values are not copied to the form
                }
                else if(valueObj instanceof HashMap)
                {
                    String promptType = fd.getPromptClassification(szPropertyName);
      
                    // The map holds:
                    //      SelectedValue - the current value
                    //      EnumeratedValues - the list of enumerated values
                    //      TranslatedValues - the list of translated values from resource bundles.
                    
                    String value = (String) ((HashMap) valueObj).get("SelectedValue");
                    ArrayList enumList = (ArrayList) ((HashMap) valueObj).get("EnumeratedValues");
                    ArrayList transList = (ArrayList) ((HashMap) valueObj).get("TranslatedValues");
                                                           
                    // Options go into a TreeMap, so they are ordered by enumerated key. putAll
                    // merges them into the existing options rather than replacing them.
                    if(promptType.equalsIgnoreCase("combo") && 
                                    fd.getPropertyOptionsMap(szPropertyName) != null && 
                                    enumList != null && transList != null)
                    {
                        fd.setPropertyValue(szPropertyName, value);
                        
                        TreeMap newMap = new TreeMap();
                        
                        Iterator enumIter = enumList.iterator();
                        Iterator transIter = transList.iterator();

                        // transList must have at least as many entries as enumList, or
                        // transIter.next throws NoSuchElementException.
                        while(enumIter.hasNext())
                        {
                            String key = (String) enumIter.next();
                            String trans = (String) transIter.next();
      
                            newMap.put(key, trans); 
                        }
                
                        fd.getPropertyOptionsMap(szPropertyName).putAll(newMap);
                              
                    }
                    else if(promptType.equalsIgnoreCase("checkbox") && enumList != null)
                    {              
                       // We only want to set checkbox items if something came back in the enum list. 

                        if(value.equalsIgnoreCase("enabled") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
                        {
                            fd.setPropertyValue(szPropertyName, "true");  
                        }
                        else if(value.equalsIgnoreCase("disabled") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
                        {
                            fd.setPropertyValue(szPropertyName, "false"); 
                        }
                                                            
                    }
                    else
                    {     
                        fd.setPropertyValue(szPropertyName, value);
                    }                   
                }
                else if(valueObj instanceof TreeMap) 
                {

                    Map mapListData =  fd.getPropertyOptionsMap(szPropertyName);
                    mapListData.putAll((Map)valueObj);  
                }
            }
        }
    }   
    

    /**
     * Save current property values from the form to the MP card
     */
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        
        PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getDeckId());
        
        // get the last target resource in the list. 
        List indices = cd.getTargetResourceList(); 
        
        String idx = ""; 
        
        try
        {
            // Same index resolution as populateCard: last target resource, with "" when there is
            // none.
            idx = (String) indices.get(indices.size() - 1);
            
            // Here we check for any separators between the string and the index.  
            // If found we obtain the index value so the resource is a pure resource
            if(idx.indexOf(IndexHelper.getDelimiter()) >= 0)
            {              
                IndexHelperPRCI idxH = new IndexHelperPRCI(idx); 
                idx = idxH.getIndex();
            }
        }
        catch(Exception e)
        {
            // if we can't find a target resource list then we are a global mib call.  
        }
        
        if(idx == null)
        {
            idx = ""; 
        }
        
        // only set the values if the form validates okay. 
        cd.performDefaultCardValidation();
        // Nothing is written to the card unless the default validation found no errors.
        if( cd.getErrorCount() == 0)
        {
           
            try
            {
                Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), panel, fd, idx);
                PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
            }
            catch(Exception exc)
            {
                handleException(exc);
            }
        }
    }
    
    /**
     * Read a long status value through a mibGet on the given connection's AsmpSession.
     * 
     * @return the status value
     */
    private Long getLongStatus( PluginAsmpConnection conn, String statusOid) throws SnmpOperationException
    {
        AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
        Object returnObj = ama.get(statusOid); 
        
        // returnObj must be a Long, otherwise this cast throws ClassCastException.
        Trace.logInfo("BasicControlSupport:getLongStatus", "returning = " + (Long)returnObj);
        
        return (Long)returnObj; 
    }
    
    /**
     * Convert Form data fields into corresponding MIB data names
     * 
     * The MIB data names come from a separate MIB variable source, either a
     * PanelDefinition or ArrayList. Only writeable fields with a value are converted;
     * checkbox values are mapped onto the field's enumerated symbols.
     * 
     * @param entityMap - entity map used to create the unit
     * @param mibVars - PanelDefinition or ArrayList specifying mib values to be forwarded to MP card
     * @param fd - form holding control values specified by user or extracted from MP card
     * @param idx - the device context; needed to pass to the helper class to return the full resource. 
     * @return map of mib values to send to MP card
     * @throws NmmOperationException if the unit or a field description cannot be obtained
     */
    public static Map formDataToMibValues(Map entityMap, Object mibVars, FormData fd, String idx) throws NmmOperationException
    {
        // LinkedHashMap keeps the keys in form property order, so the sets are built in that
        // order.
        HashMap map = new LinkedHashMap();
        if(mibVars == null)
        {
            return map; 
        }
        
        Unit unit = null;
        
        try
        {
            unit = new Unit(entityMap); 
            
            Iterator iter = fd.getPropertyNames().iterator();
            while (iter.hasNext() )
            {
                String szProperty  = (String) iter.next();
                
                // determine whether this property is a checkbox or combo box.
                String promptType = fd.getPromptClassification(szProperty);
                
                String dataValue = fd.getPropertyValue(szProperty);  
                
                String dataName = null; 
              
                // identify the string object
                if(mibVars instanceof PanelDefinition)
                {
                    PanelDefinition panel = (PanelDefinition) mibVars; 
                    dataName = (String) panel.getFields().get(szProperty);
                }
                else if(mibVars instanceof ArrayList)
                {
                    if( ((ArrayList)mibVars).contains(szProperty))
                        dataName = szProperty; 
                }
                else
                {
                    // The type of mibVars never changes, so this exits on the first property with
                    // an empty map.
                    Trace.logError("BaseController",  "formDataToMibValues was passed something not a PanelDefinition or ArrayList");
                    return map;                 
                }
                     
                // resolve the data name and index of the variable to save
                
                if(dataName != null) // only process mibVariables
                {
                    // values[0] is the data name and values[1] the index. For example, when
                    // values[1] is "2" the key becomes values[0] + "[2]", and an empty index gives
                    // the bare name.
                    String values[] = PluginAsmpHelper.getFieldInfo(dataName,idx);
                                           
                    DataFieldInfo dfinfo = PluginAsmpHelper.getDataFieldInfo(unit, values[0]); 
                    
                    // Table fields are registered under the name with a "[]" suffix, so the plain
                    // name is tried first and then the array form.
                    if(dfinfo == null) // try array version instead
                        dfinfo = PluginAsmpHelper.getDataFieldInfo(unit, values[0] + "[]");
                    
                    // The form's "true"/"false" is mapped to the first symbol this field defines,
                    // checked in this order: enabled/disabled, yes/no, true/false. If none is
                    // defined, the value is sent unchanged.
                    if( dfinfo  != null &&
                        promptType.equalsIgnoreCase("checkbox")  && 
                        dfinfo instanceof EnumDataFieldInfo  && 
                        dataValue != null)
                    {
                        if(dataValue.equalsIgnoreCase("true"))
                        {                         
                            Set symSet = ((EnumDataFieldInfo)dfinfo).getValues();
                        
                            if(symSet.contains("enabled"))
                            {
                                dataValue = "enabled";
                            }
                            else if(symSet.contains("yes"))
                            {
                                dataValue = "yes"; 
                            }
                            else if(symSet.contains("true"))
                            {
                                dataValue = "true";
                            }
                        }
                        else if(dataValue.equalsIgnoreCase("false"))
                        {                         
                            Set symSet = ((EnumDataFieldInfo)dfinfo).getValues();

                            if(symSet.contains("disabled"))
                            {
                                dataValue = "disabled";
                            }
                            else if(symSet.contains("no"))
                            {
                                dataValue = "no";
                            }                    
                            else if(symSet.contains("false"))
                            {
                                dataValue = "false";
                            }                 
                        }                    
                    }
                    
                    // An empty combo selection becomes null, so the check below leaves that field
                    // out of the map instead of writing a blank.
                    if(
                      dfinfo != null &&   
                      promptType.equalsIgnoreCase("combo")   && 
                      dfinfo instanceof EnumDataFieldInfo    && 
                      dataValue != null && dataValue.equals(""))
                    {
                        dataValue = null; 
                    }
                    
                    
                    // Only writeable fields with a value are sent, and "---" is treated as "no
                    // value".
                    if( dfinfo != null &&
                        dfinfo.isWriteable()        && 
                        dataValue != null           &&
                        !dataValue.equals("---")
                        ) 
                    {
                        if(values[1].equalsIgnoreCase(""))  
                            map.put(values[0], dataValue);
                        else
                        {
                            map.put(values[0] + "[" + values[1] + "]", dataValue);
                        }
                    } 
                }
            }
      
            return map;
        }
        catch(NmmOperationException e)
        {
            // A partly built map would save only some of the fields, so the failure goes to the caller.
            throw e;
        }
    }
        
    /**
     * Return current DSView interface
     * 
     * @return current DSView interface
     */
    public final DSViewInterface getDsViewInstance()
    {
        return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
    }
    
    /**
     * Process an exception from the deck controller by switching to the error card
     * 
     * The error message is taken from the DSView localization resources and stored
     * in the deck form property errorMessage.
     * 
     * If the exception is an UnknownHostException, IOException or NmmCommunicationException,
     * the message "form.errorGeneral.communications.label" is used, otherwise
     * "form.errorGeneral.generic.label".
     * 
     * @param exception any deck controller failure
     */
    protected void handleException(Exception exception )
    {
        ControllerData cd = getControllerData();
        // The card is switched first, so the error card shows even if the message lookup below
        // fails.
        cd.setCardId("errorGeneral");        

        FormData fd = cd.getDeckForm();
        try
        {
            String errorMessage; 
            
            if (exception instanceof UnknownHostException || exception instanceof IOException || exception instanceof NmmCommunicationException)
            {    
               String junk = getDsViewInstance().getUtilityService().getResource("form.errorGeneral.communicationserror.label");
               errorMessage = getDsViewInstance().getUtilityService().getResource("form.errorGeneral.communications.label");
               fd.setPropertyValue("junk", junk);
            }
            else
            {
                errorMessage = getDsViewInstance().getUtilityService().getResource("form.errorGeneral.generic.label");
            }

            fd.setPropertyValue("errorMessage", errorMessage);
            // This exception is built only to carry the message and cause into the stack trace. It
            // is caught just below and never leaves this method.
            throw new DSViewException( errorMessage, exception);
        }
        catch (DSViewException dsvex)
        {
            dsvex.printStackTrace(); 
        }
    }

    /**
     * Hide a prompt on a DSView form. The prompt will not be displayed.
     * 
     * @param fd - the FormData instance
     * @param szProperty - a key to the property.
     */
    protected void hidePrompt(FormData fd, String szProperty)
    {
        String szHidePrompt = "HIDE_PROMPT";
        Map mapOptions = fd.getPropertyOptionsMap( szProperty);
        // The hide marker goes into the options map when the property has one, and otherwise
        // replaces the property value itself.
        if (mapOptions != null)
            mapOptions.put( szHidePrompt, szHidePrompt);
        else
            fd.setPropertyValue( szProperty, szHidePrompt);
    }

    /**
     * Hide a prompt on a DSView form. The prompt will not be displayed, nor
     * will a section label preceding the prompt.
     * 
     * @param fd - the FormData instance
     * @param szProperty - a key to the property.
     */
    protected void hidePromptAndSectionLabel(FormData fd, String szProperty)
    {
        String szHidePrompt = "HIDE_PROMPT_AND_SECTION_LABEL";
        Map mapOptions = fd.getPropertyOptionsMap( szProperty);
        if (mapOptions != null)
            mapOptions.put( szHidePrompt, szHidePrompt);
        else
            fd.setPropertyValue( szProperty, szHidePrompt);
    }

    /**
     * Test whether a string parameter is available: it must be non-null,
     * non-empty and must not contain "---".
     *  
     * @param fd - the FormData instance
     * @param szPropertyName - a key to the property.
     * @return false if the property is null, zero-length, or contains "---", otherwise true
     */
    protected boolean parameterIsAvailable(FormData fd, String szPropertyName)
    {
        String szValue = fd.getPropertyValue( szPropertyName);
        // "---" anywhere in the value marks it as unavailable.
        return szValue != null && szValue.length() > 0 && !szValue.contains( "---");
    }
    
    /**
     * Hide prompt if a given parameter is not available for us to display it with
     * @param fd - FormData to work with
     * @param szPropertyName - name of parameter
     * @return true if the prompt was hidden, otherwise false
     */
    protected boolean hidePromptIfParameterUnavailable(FormData fd, String szPropertyName)
    {
        if ( !parameterIsAvailable( fd, szPropertyName))
        {
            Trace.logInfo(TRACE_CONTEXT, "Form property '" + szPropertyName + "' unavailable - hiding prompt");
            hidePrompt( fd, szPropertyName);
            return true;
        }
        return false;
    }

    /**
     * Display or hide a Amperage field on a form.
     * If parameter is undefined, just hide its prompt.  Otherwise,
     * reformat amps as a decimal string.
     * 
     * @param fd - the FormData
     * @param szPropertyName - the name of the parameter
     */
    protected void displayOrHidePowerDeviceCurrentProperty( FormData fd, String szPropertyName)
    {
        if ( !hidePromptIfParameterUnavailable( fd, szPropertyName))
        {
            Integer nCurrent = Integer.parseInt( fd.getPropertyValue( szPropertyName).toString());
            // The value is read as hundredths of an amp, so 1250 is shown as "12.5". A non-integer
            // value makes parseInt throw NumberFormatException.
            float nAmps = nCurrent.floatValue() / 100;
            String szCurrent = nAmps + "";
            fd.setPropertyValue( szPropertyName, szCurrent);
        }
    }

    
    /**
     * Get the version of the mib currently loaded in the MP card
     * @param conn - - connection used to contact the card
     * @return mpMibMajorVersion.mpMibMinorVersion as a string
     * @throws NmmOperationException 
     */
    public static String getMibVersion(PluginAsmpConnection conn) throws NmmOperationException
    {
          String szMinor = "mpMibMinorVersion";
          String szMajor = "mpMibMajorVersion";
         
          HashSet mibValueSet = new HashSet();
          mibValueSet.add(szMajor);
          mibValueSet.add(szMinor);
         

          AsmpMibAccess ama = new AsmpMibAccess(conn.getAsmpSession());
          
          try
          {              
            MibMap map = ama.get(mibValueSet);

             // combine into the n.n format available in Mp firmware
             Integer nMinorVersion = (Integer)map.get("mpMibMinorVersion[0]");
             Integer nMajorVersion = (Integer)map.get("mpMibMajorVersion[0]");
               
             return nMajorVersion + "." + nMinorVersion;    
          }
          catch (SnmpOperationException soe)
          {
              Trace.logError("mpuPlugin", "BaseController getMibVersion called", soe);
              throw new NmmOperationException(soe);
          }
    }
    
    /**
     * Tells whether a "major.minor" MIB version is below nMajor.nMinor, each part compared as a
     * number, so "4.10" is not below 4.2. A version that is not two numbers throws.
     */
    public static boolean isMibVersionBelow(String szMibVersion, int nMajor, int nMinor)
    {
        String[] szVersion = szMibVersion.split("\\.");
        int nMibMajor = Integer.parseInt(szVersion[0]);
        return nMibMajor < nMajor || (nMibMajor == nMajor && Integer.parseInt(szVersion[1]) < nMinor);
    }

    public boolean isRpcSupported(Map entityMap)
    {
        boolean retValue = false;        
        NmmAsmpConnection conn = new NmmAsmpConnection();        
        try
        {
            conn.openConnection(entityMap);    
            // The "major.minor" parts are compared as numbers, so "1.24" and "1.100" reach the
            // threshold and "1.5" does not.
            // minimal firmware level for this feature
             if(!isMibVersionBelow(getMibVersion(conn), 1, 24))
             {
                 // Even on new enough firmware, RPC is reported only when this AppConfig flag is
                 // set, and it defaults to false.
                 if(AppConfig.getBoolean("USING_EMERSON_RPC2", false))
                     retValue = true;
             }
             else
             {
                 retValue = false;
             }
         }
         catch (Exception ex)
         {
            handleException(ex);
         }
         finally{
             try
             {
                conn.closeConnection();
             }
             catch (Exception ex)
             {
                 handleException(ex);
             }
         }
        
        return retValue;
    }

    
    /**
     * Return a map of possible values for a string enum data field.  The key is the symbol or persisted value
     * and the value is the translated string. 
     * @param dataName - DLP name of data field
     * @return - an map of persisted value keys for translated string values.
     * @throws NmmOperationException 
     */
    protected Map getPropertyEnumValues(String dataName) throws NmmOperationException
    {
        Map returnMap = new HashMap(); 
        ControllerData cd = getControllerData();
        
        
        try
        {
            Unit unit = new Unit(cd.getControllerEntityMap());

            // get the dataFieldInfo from the Unit
            DataFieldInfo fieldInfo = PluginAsmpHelper.getDataFieldInfo(unit, dataName);
            // The field must be an enum field, or this cast throws ClassCastException.
            Set enums = ((EnumDataFieldInfo)fieldInfo).getValues();
            
            

            Iterator enumIter = enums.iterator();
           
            
            while(enumIter.hasNext())
            {
                String enumValue = (String) enumIter.next();
                
                // Single block for moving dlp name into resource bundle string
                String enumValueResource = rh.getResource("data.symbols." + fieldInfo.getName()+"."+enumValue);

                returnMap.put(enumValue, enumValueResource);
            } 

            return returnMap;

        }
        catch(NmmOperationException noe)
        {
            Trace.logError("BaseController:getPropertyEnumValues","Error creating Unit object "); 
            
            throw new NmmOperationException(noe);  
        }
    }  
    
}
