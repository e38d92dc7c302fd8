package com.valtarex.mpuPlugin.services;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionConstructorFailed;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.FeatureInterface;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Used to parse the sub-elements of an nmm xml file into an Nmm object.
 */
public class BuiltInNmmParser
{

    /**
     * Appended after "|" to the dsview id to form the built-in unique id.
     */
    public static final String BUILTIN_NMM_DOMAIN_NAME = "builtin.valtarex.com";
    
    private static final String TRACE_CONTEXT = "BuiltInNmmParser";
    /**
     * {0} is replaced by the feature name, e.g. "Power" gives
     * "com.valtarex.mpuPlugin.nmms.interfaces.PowerFeatureInterface".
     */
    private static final String FEATURE_INTERFACE_NAME_FMT = "com.valtarex.mpuPlugin.nmms.interfaces.{0}FeatureInterface";

    private Nmm m_nmm;

    /**
     * Default constructor.  This will parse the provided nmm xml element into 
     * an nmm if its root element is an nmm.
     * 
     * @param eRootElem The root nmm xml DOM element to parse.
     * @throws ExceptionConstructorFailed If the nmm xml root element object is
     * not of type nmm, or if there is a problem in parsing the nmm xml file
     * into an nmm object.
     */
    public BuiltInNmmParser( Element eRootElem )
            throws ExceptionConstructorFailed
    {
        // Only a root tagged exactly "nmm" is accepted. Any other tag fails construction before
        // anything is parsed.
        String szTagName = eRootElem.getTagName();
        if ( !szTagName.equals( "nmm" ) )
        {
            Trace.logError( TRACE_CONTEXT, "Expected Tag: nmm Found Tag: " + 
                    szTagName );
            throw new ExceptionConstructorFailed();
        }
        
        try 
        {
            m_nmm = new Nmm();
            // Parsing must finish before the dsview id is read, since ids come only from the xml.
            parseNmmElement( eRootElem );
            String szId = m_nmm.getId( Nmm.ID_TYPE_DSVIEW );
            // Example: dsview id "X" gives "X|builtin.valtarex.com". Ids keep insertion order, so
            // if the xml already lists uniqueId ids, getId returns the first of those rather than
            // this one.
            m_nmm.addId( Nmm.ID_TYPE_UNIQUE_ID, szId + "|" + BUILTIN_NMM_DOMAIN_NAME );
        }
        catch ( ExceptionRequestFailed erf )
        {
            Trace.logError( TRACE_CONTEXT, "Could not create Nmm object " +
            "due to a parsing error of the nmm root element", erf );
            throw new ExceptionConstructorFailed( erf );
        }
    }
    
    /**
     * Gets the Nmm object constructed from the built-in nmm xml DOM file.
     * 
     * @return The Nmm constructed from the provided nmm xml DOM root element.
     */
    public Nmm getNmm()
    {
        return m_nmm;
    }

    /**
     * Parses the Nmm xml tag element for each of its features and its id
     * types.
     * 
     * @param elem The Element that contains the nmm tag.
     * @throws ExceptionRequestFailed if there is a problem parsing the nmm
     * xml tag from the xml element object.
     */
    private void parseNmmElement( Element elem )
            throws ExceptionRequestFailed
    {
        //For each child element parse its ids or features
        NodeList nodeList = elem.getChildNodes();
        // Only element children count. Text, whitespace and comments between them are skipped.
        // Several ids or features elements are allowed and handled in document order.
        for ( int n = 0; n < nodeList.getLength(); n++ )
        {
            Node node = nodeList.item( n );
            if ( node instanceof Element )
            {
                Element elem2 = (Element) node;
                String szTagName = elem2.getTagName();
                
                if ( szTagName.equals("ids") )
                {
                    parseIdsElement( elem2 );
                }
                else if ( szTagName.equals( "features" ) )
                {
                    parseFeaturesElement( elem2 );
                }
                else
                {
                    // Any other child tag aborts the whole parse.
                    Trace.logError( TRACE_CONTEXT, "Unknown Tag: " + 
                            szTagName );
                    throw new ExceptionRequestFailed( "nmm element" );
                }
            }
        }
    }

    /**
     * Retrieves and parses each <id> child element and adds them to the Nmm.
     * 
     * @param elem The DOM Element that should contain the ids element.
     * @throws ExceptionRequestFailed If there is a problem parsing the ids xml
     * element.
     * @see Nmm
     */
    private void parseIdsElement( Element elem )
            throws ExceptionRequestFailed
    {
        NodeList nodeList = elem.getChildNodes();
        // Every element child is parsed as an id. Its tag name is not checked.
        for ( int n = 0; n < nodeList.getLength(); n++ )
        {
            Node node = nodeList.item( n );
            if ( node instanceof Element )
            {
                Element elem2 = (Element) node;
                parseIdElement( elem2 );
            }
        }
    }

    /**
     * Parses the feature child elements and associates a feature class
     * instance with the Nmm using the feature name.
     * 
     * @param elem A Element object that contains the feature child elements.
     * @throws ExceptionRequestFailed If there is a problem parsing a feature
     * xml element.
     * @see FeatureInterface
     */
    private void parseFeaturesElement( Element elem )
            throws ExceptionRequestFailed
    {
        // For each feature parse its class
        NodeList nodeList = elem.getChildNodes();
        for ( int n = 0; n < nodeList.getLength(); n++ )
        {
            Node node = nodeList.item( n );
            if ( node instanceof Element )
            {
                Element elem2 = (Element) node;

                String szTagName = elem2.getTagName();
                // Only feature tags are allowed. Anything else aborts the parse.
                if ( !szTagName.equals( "feature" ) )
                {
                    Trace.logError( TRACE_CONTEXT, "Unknown Tag: " + 
                            szTagName );
                    throw new ExceptionRequestFailed( "nmm element" );
                }

                parseFeatureElement( elem2 );
            }
        }
    }

    /**
     * Parses a feature DOM element and associates its class with the feature
     * name on the Nmm object.
     * 
     * @param elem The feature DOM Element object to parse.
     * @throws ExceptionRequestFailed If there is a problem parsing the feature
     * element.
     */
    private void parseFeatureElement( Element elem )
            throws ExceptionRequestFailed
    {
        // getAttribute returns "" for a missing attribute, so length 0 covers both missing and
        // empty. Whitespace is rejected because the name is placed into a class name.
        String szFeatureName = elem.getAttribute( "name" );
        if ( szFeatureName.length() == 0 || 
                Pattern.matches( ".*\\s.*", szFeatureName ) )
        {
            Trace.logError( TRACE_CONTEXT, "A feature tag was found but " +
                    "its feature attribute name was not specified or has " +
                    "whitespace." );
            throw new ExceptionRequestFailed( "feature name attribute" );
        }
        // A missing class attribute gives "", which Class.forName rejects with
        // ClassNotFoundException.
        String szFeatImplemClass = elem.getAttribute( "class" );
        try
        {
            Object[] aoArguments = { szFeatureName };
            String szFeatureInterface = MessageFormat.format( 
                new String( FEATURE_INTERFACE_NAME_FMT ), aoArguments );
            
            Class featureInterface = Class.forName( szFeatureInterface );
            // newInstance needs an accessible no-argument constructor. Otherwise
            // IllegalAccessException or InstantiationException follows.
            Object object = Class.forName( szFeatImplemClass ).newInstance();
            // The object must implement both the interface named after the feature and
            // FeatureInterface itself.
            if ( !featureInterface.isInstance( object ) )
            {
                Trace.logError( TRACE_CONTEXT, 
                        "Feature implementation class not of type " + 
                        szFeatureInterface );
                throw new ExceptionRequestFailed( 
                        "feature interface implementation" );
            }
            if ( !( object instanceof FeatureInterface ) )
            {
                Trace.logError( TRACE_CONTEXT, 
                        "Feature implementation class not of type " + 
                        "FeatureInterface." );
                throw new ExceptionRequestFailed( 
                        "feature interface implementation" );
            }
            FeatureInterface featureImplementation = (FeatureInterface) object;
            
            // init runs before registration, so a throwing init leaves the feature unregistered.
            // It sees only the ids and features parsed earlier in document order.
            featureImplementation.init( getNmm(), elem );
            
            getNmm().addFeatureInterface( szFeatureName, featureImplementation );
        }
        catch ( ClassNotFoundException cnfException )
        {
            Trace.logError( TRACE_CONTEXT, "Invalid Feature Class", 
                    cnfException );
            throw new ExceptionRequestFailed( "feature interface implementation" );
        }
        catch ( IllegalAccessException iaException )
        {
            Trace.logError( TRACE_CONTEXT, "Incorrect constructor " +
                    "access", iaException );
            throw new ExceptionRequestFailed( "feature interface implementation" );
        }
        catch ( InstantiationException instException )
        {
            Trace.logError( TRACE_CONTEXT, "Unable to instantiate",
                    instException );
            throw new ExceptionRequestFailed( "feature interface implementation" );
        }
    }

    /**
     * Parses an individual id element and associates the textual value with
     * the id type using the Nmm class.
     * 
     * @param elem The id DOM Element object to parse.
     * @throws ExceptionRequestFailed If their is a problem parsing the id 
     * element.
     */
    private void parseIdElement( Element elem )
            throws ExceptionRequestFailed
    {
        String szIdType = elem.getAttribute( "type" );
        // Same rule as feature names: the type must be present and free of whitespace.
        if ( szIdType.length() == 0 || 
                Pattern.matches( ".*\\s.*", szIdType ) )
        {
            Trace.logError( TRACE_CONTEXT, "An Id element was found " +
                    "but its type attribute name was not specified or has whitespace." );
            throw new ExceptionRequestFailed( "type attribute" );
        }
        NodeList nodeList = elem.getChildNodes();
        for ( int n = 0; n < nodeList.getLength(); n++ )
        {
            Node node = nodeList.item( n );
            // Each Text child, including CDATA sections, becomes a separate id exactly as written,
            // with no trimming. Text split by a comment yields two ids, and whitespace-only text
            // is kept too.
            if ( node instanceof Text )
            {
                String szId = ( (Text) node ).getData();
                m_nmm.addId( szIdType, szId );
            }
        }
    }

}
