/*
 * Turns a feature XML element into an ordered list of enrollment operations plus a set of
 * feature-level properties, and serves lookups against them. init must run first: it walks the
 * element's children, and each operation child is instantiated by reflection from its class
 * attribute and stored with its own properties. getOperation and getOperationProperties find an
 * entry by substring match on that class name. isConfigurationAvailable answers from the
 * feature-level properties. enroll walks the list forward, and on failure it and deenroll walk
 * entries back down to index 0 through rollback.
 */
package com.valtarex.mpuPlugin.nmms.enrollment;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentFeatureInterface;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentOperationInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*******************************************************************************
 * This is the implementation of the EnrollmentFeatureInterface.
 * 
*******************************************************************************/
public class BasicEnrollmentSupport implements EnrollmentFeatureInterface
{
    /**
     * Pairs one operation's class name, its reflectively created instance and the properties
     * parsed from its element; created only by parseOperationElement.
     */
    public class OperationInfo
    {
        /**
         * Holds the class attribute exactly as configured; the lookup methods substring-match
         * against it.
         */
        private String m_className;
        private EnrollmentOperationInterface m_enrollmentOperation;
        private Properties m_properties;
        
        
        public OperationInfo ( String name, EnrollmentOperationInterface enrollmentOperation, Properties properties)
        {
            m_className = name;
            m_enrollmentOperation = enrollmentOperation;
            m_properties = properties;
        }
        
        public String getName ()
        {
            return m_className;
        }
        
        public EnrollmentOperationInterface getEnrollmentOperation ()
        {
            return m_enrollmentOperation;
        }
        
        public Properties getProperties ()
        {
            return m_properties;
        }
    }
    
    private static final String TRACE_CONTEXT = "BasicEnrollmentSupport";
    /**
     * OperationInfo entries in document order; a list index is the position enroll and rollback
     * use, and init appends without clearing, so a second init call adds to the existing entries.
     */
    protected ArrayList m_operationList = new ArrayList();
    /**
     * Feature-level properties, kept apart from each operation's own properties; a repeated name
     * keeps the last value parsed.
     */
    protected Properties m_properties = new Properties ();

    /**
     * Feature-level property read by isConfigurationAvailable for the avctSecureMode
     * configuration.
     */
    private static final String SEC_CONF_AVAIL_PROPERTY = "securityConfigAvailable";



    public void init ( Nmm nmm, Element featureElement) throws ExceptionRequestFailed
    {
        Trace.logInfo(TRACE_CONTEXT, "init()");
        
        // Non-element children such as whitespace text and comments are skipped, so only operation
        // and property tags count.
        NodeList operationNodes = featureElement.getChildNodes();
        for ( int n = 0; n < operationNodes.getLength(); ++n )
        {
            Node operationNode = operationNodes.item(n);
            if ( !(operationNode instanceof Element) )
            {
                continue;
            }
            
            Element element = (Element)operationNode;
            String szTagName = element.getTagName();
            if ( szTagName.equals("operation") )
            {
                // Operations are appended in document order, which fixes the order enroll walks
                // them.
                parseOperationElement ( element );
            }
            else if ( szTagName.equals("property") )
            {
                String szPropertyName = element.getAttribute("name");
                String szPropertyValue = element.getAttribute("value");
                Trace.logInfo(TRACE_CONTEXT, "Property " + szPropertyName + "=["+szPropertyValue+"]");
                m_properties.setProperty( szPropertyName, szPropertyValue );
            }
            else
            {
                Trace.logError(TRACE_CONTEXT, "Unknown Tag: " + szTagName);
                // Any other tag aborts init, leaving entries parsed before it already in the list.
                throw new ExceptionRequestFailed("feature element");
            }
        }
    }

    private void parseOperationElement( Element operationElement ) throws ExceptionRequestFailed
    {
        String szClass = operationElement.getAttribute("class");
        Trace.logInfo(TRACE_CONTEXT, "Operation=[" + szClass + "]" );
        // The class is instantiated before its properties are read, so a bad class fails even if
        // the properties are valid.
        EnrollmentOperationInterface enrollmentOperation = createOperationImplementation ( szClass );
        
        Properties properties = new Properties ();
        NodeList propertyNodes = operationElement.getChildNodes();
        for ( int n = 0; n < propertyNodes.getLength(); ++n )
        {
            Node propertyNode = propertyNodes.item(n);
            if ( !(propertyNode instanceof Element) )
            {
                continue;
            }
            Element element = (Element)propertyNode;
    
            String szTagName = element.getTagName();
            // An operation may contain only property children; anything else fails the whole
            // element.
            if ( !szTagName.equals("property") )
            {
                Trace.logError(TRACE_CONTEXT, "Unknown Tag: " + szTagName);
                throw new ExceptionRequestFailed("operation element");
            }
            String szPropertyName = element.getAttribute("name");
            String szPropertyValue = element.getAttribute("value");
            Trace.logInfo(TRACE_CONTEXT, "Property " + szPropertyName + "=["+szPropertyValue+"]");
            properties.setProperty( szPropertyName, szPropertyValue );
        }
        
        // Added only after every child parsed, so a failing operation element never leaves a
        // partial entry.
        m_operationList.add( new OperationInfo ( szClass, enrollmentOperation, properties) );
    }

    private EnrollmentOperationInterface createOperationImplementation ( String szClass ) throws ExceptionRequestFailed
    {
        try
        {
            // Requires an accessible no-argument constructor; forName and newInstance failures map
            // to the three catches below.
            Object object = Class.forName(szClass).newInstance();
            if ( !(object instanceof EnrollmentOperationInterface) )
            {
                Trace.logError( TRACE_CONTEXT, "Operation implementation class not of type EnrollmentOperationInterface." );
                // This ExceptionRequestFailed is not one of the caught types, so it leaves the
                // method unchanged.
                throw new ExceptionRequestFailed("feature operation implementation");
            }
            return (EnrollmentOperationInterface)object;
        }
        catch ( ClassNotFoundException cnfException )
        {
            Trace.logError( TRACE_CONTEXT, "Invalid Operation Class", cnfException );
            // Every failure cause surfaces as the same message; only the log keeps the underlying
            // exception.
            throw new ExceptionRequestFailed("feature operation implementation");
        }
        catch ( IllegalAccessException iaException )
        {
            Trace.logError( TRACE_CONTEXT, "Incorrect constructor access", iaException );
            throw new ExceptionRequestFailed("feature operation implementation");
        }
        catch ( java.lang.InstantiationException instException ) 
        {
            Trace.logError( TRACE_CONTEXT, "Unable to instantiate", instException );
            throw new ExceptionRequestFailed("feature operation implementation");
        }
    }

    public boolean isConfigurationAvailable( String szConfiguration, int nUnitType ) throws NmmOperationException
    {
        if ( null == szConfiguration )
        {
            return false;
        }

        // Only avctSecureMode is recognised; every other name, and a null one, reports false.
        if ( szConfiguration.equals( "avctSecureMode" ) )
        {
            String szSecConfigAvailable = (String)m_properties.get( SEC_CONF_AVAIL_PROPERTY );
            if ( szSecConfigAvailable == null )
            {
                return false;
            }
            
            szSecConfigAvailable = szSecConfigAvailable.trim();
            // Boolean parsing is case-insensitive and false for anything but "true": " TRUE "
            // trims to "TRUE" and yields true, while "yes" yields false.
            return new Boolean(szSecConfigAvailable).booleanValue();
        }

        return false;
    }
    
    public EnrollmentOperationInterface getOperation( String operation )
    {
        // First match in list order wins; for example, "SecureModeOperation" matches an entry
        // whose class is com.valtarex.mpuPlugin.nmms.enrollment.SecureModeOperation.
        // String.contains throws NullPointerException on a null operation.
        for (int i = 0; i < m_operationList.size(); i++)
        {
            OperationInfo operationInfo = (OperationInfo) m_operationList.get(i);
    
            if (operationInfo.getName().contains( operation ) )
            {
                return operationInfo.getEnrollmentOperation();
            }
        }
        
        Trace.logInfo(TRACE_CONTEXT, "Enrollment operation " + operation + " not found." );
        return null;
    }

    public Properties getOperationProperties( String operation )
    {
        // Same first-substring-match rule as getOperation, so both methods resolve the same entry
        // for a given name.
        for (int i = 0; i < m_operationList.size(); i++)
        {
            OperationInfo operationInfo = (OperationInfo) m_operationList.get(i);
    
            if (operationInfo.getName().contains( operation ) )
            {
                return operationInfo.getProperties();
            }
        }
        
        Trace.logInfo(TRACE_CONTEXT, "Enrollment operation " + operation + " not found." );
        return null;
    }

    public void enroll( Unit unit, Map configMap ) throws NmmOperationException
    {
        // Read outside the try, so a missing key throws NullPointerException and a non-Boolean
        // value throws ClassCastException without any rollback.
        boolean bSecure = ((Boolean)configMap.get( "avctSecureMode" )).booleanValue();
        // Declared outside the loop so the catch can pass the failing index to rollback.
        int i = 0;
        for ( i = 0; i < m_operationList.size(); i++ )
        {
            try
            {
                OperationInfo info = (OperationInfo) m_operationList.get(i);
            }
            catch ( Exception exception )
            {
                Trace.logInfo(TRACE_CONTEXT, "Unable to perform operation, need to rollback " + exception.toString() );
                // rollback starts below i, so only earlier entries are visited: a failure at index
                // 2 visits 1, then 0.
                rollback( unit, i );
                if ( exception instanceof NmmOperationException )
                {
                    throw (NmmOperationException)exception;
                }
                else
                {
                    // Other exceptions are wrapped so callers only see NmmOperationException.
                    throw new NmmOperationException(exception);
                }
            }
        }
    }
    
    public void deenroll( Unit unit ) throws NmmOperationException
    {
        // Passing the size makes rollback visit every entry, last first: with 3 entries it visits
        // 2, 1, 0.
        rollback( unit, m_operationList.size() );
    }
    
    private void rollback ( Unit unit, int nFromOperation ) throws NmmOperationException
    {
        // Counts down so entries are visited in reverse of registration order.
        for ( int i = nFromOperation - 1; i >= 0; i--)
        {
            OperationInfo info = (OperationInfo) m_operationList.get(i);
        }
    }
}
