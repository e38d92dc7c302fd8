package com.valtarex.mpuPlugin.services;

import com.valtarex.mpuPlugin.nmms.interfaces.FeatureInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Describes an nmm: its ids grouped by id type and the feature interfaces
 * it supports.
 */
public class Nmm
{

    private static final String TRACE_CONTEXT = "Nmm";

    /**
     * A set containing the string names of all the features supported.  This
     * set will contain the same feature names as the keys from the feature
     * interfaces HashMap.
     */
    private Set m_setFeatures = new HashSet();
    
    /**
     * A HashMap that associates a feature name to its feature interface.
     * @see FeatureInterface
     */
    private HashMap m_hmFeatureInterfaces = new HashMap();
    
    /**
     * A HashMap that associates the id types to a set of its identifier
     * values.
     */
    private HashMap m_hmIds = new HashMap();
    
    public static final String ID_TYPE_DSVIEW = "dsview";
    public static final String ID_TYPE_AIDP = "aidp";
    public static final String ID_TYPE_SNMP = "snmp";
    public static final String ID_TYPE_MIGRATION_SNMP = "snmpToMigrate";
    public static final String ID_TYPE_PRODUCT_FAMILY = "productFamily";
    public static final String ID_TYPE_DEDICATED_CLI = "dedicatedCLI";
    
    public static final String ID_TYPE_UNIQUE_ID = "uniqueId";
    public static final String ID_TYPE_DSVIEW_API = "nmmApiType";
    public static final String ID_TYPE_FIRMWARE_FILE = "firmwareFile";
    public static final String ID_TYPE_CONFIG_FILE = "configFile";
    public static final String ID_TYPE_USERDB_FILE = "userdbFile";
    public static final String ID_TYPE_CONFIG_TEMPLATE = "configTemplateFile";
    public static final String ID_TYPE_VM_SUPPORT = "vmSupported";
    public static final String ID_TYPE_KM_PORT = "kmPort";
    public static final String ID_TYPE_VIDEO_PORT = "videoPort";
    public static final String ID_TYPE_VM_PORT = "vmPort";
    
    /**
     * Gets whether this Nmm supports the provided feature.
     * 
     * @param szFeature The feature name.
     * @return Whether this Nmm supports the provided feature.
     */
    public boolean isFeatureSupported( String szFeature )
    {
        // Kept in step with m_hmFeatureInterfaces by addFeatureInterface.
        return m_setFeatures.contains( szFeature );
    }
    
    /**
     * Gets the feature interface instance for the provided feature name.
     * 
     * @param szFeature The name of the feature.
     * @return The feature interface implementation or null if it does not
     *  exist for the provided feature name.
     */
    public FeatureInterface getFeatureInterface( String szFeature )
    {
        return (FeatureInterface) m_hmFeatureInterfaces.get( szFeature );
    }
    
    /**
     * Gets the set of nmm ids of the provided id type.
     * 
     * @param szIdType The id type of the Nmm ids.
     * @return A Set containing the String ids or null if the provided
     * id type is not supported.
     */
    public Set getIds( String szIdType )
    {
        // Returns the live set, not a copy, so changes by the caller change this Nmm.
        return (Set) m_hmIds.get( szIdType );
    }
    
    /**
     * Gets all id types supported.
     * 
     * @return The set of id types supported.  Each element is a String object.
     */
    public Set getIdTypes()
    {
        // Read-only view. It still reflects id types added later.
        return Collections.unmodifiableSet( m_hmIds.keySet() );
    }
    
    /**
     * Gets the first id of the provided id type.  Ids are kept
     * in the order they were added.
     * 
     * @param szIdType The id type.
     * @return The first id for the provided id type or null if it does
     * not exist.
     */
    public String getId( String szIdType )
    {
        Set setIds = getIds( szIdType );
        if ( setIds == null )
        {
            return null;
        }
        // Ids are held in a LinkedHashSet, so this is the first one added. addId never leaves an
        // empty set, so null here means the type is unknown.
        Iterator iter = setIds.iterator();
        if ( iter.hasNext() )
        {
            return (String) iter.next();
        }
        return null;
    }
    
    /**
     * Gets the Nmm ids map.
     * 
     * @return An unmodifiable view of the ids map where each key represents
     *  the id type string and the value points to a Set containing each
     *  id String object of the id type.
     */
    public Map getAllIds()
    {
        // Only the outer map is read-only. The id sets inside it can still be modified.
        return Collections.unmodifiableMap( m_hmIds );
    }
    
    /**
     * Adds an id of the provided type.
     * 
     * @param szIdType The id type.
     * @param szId The id to add.
     */
    void addId( String szIdType, String szId )
    {
        // A new type gets a LinkedHashSet so getId can return the first id added. A duplicate id
        // is ignored and keeps its original position.
        Set set = (Set) m_hmIds.get( szIdType );
        if ( set == null )
        {
            set = new LinkedHashSet();
            m_hmIds.put( szIdType, set );
        }
        set.add( szId );
    }
    
    /**
     * Adds a feature name and its interface implementation to the Nmm.
     * 
     * @param szFeatureName The name of the feature.
     * @param feature The feature interface implementation.
     */
    void addFeatureInterface( String szFeatureName, FeatureInterface feature )
    {
        // Re-adding a name replaces its implementation and leaves the feature set unchanged.
        m_hmFeatureInterfaces.put( szFeatureName, feature );
        m_setFeatures.add( szFeatureName );
    }

    @Override
    public String toString() 
    {
        return "Unique ID[" + getId( ID_TYPE_UNIQUE_ID ) + "]";
    }
    
    @Override
    public int hashCode()
    {
        // Needs a uniqueId id. Without one, getId returns null and this throws
        // NullPointerException. BuiltInNmmParser always adds one.
        return getId( ID_TYPE_UNIQUE_ID ).hashCode();
    }
    
    /**
     * Fixed default here; subclasses may override.
     */
    public boolean isNmmDisabled()
    {
        return false;
    }
    
    public boolean isNmmReady()
    {
        return true;
    }
    
}
