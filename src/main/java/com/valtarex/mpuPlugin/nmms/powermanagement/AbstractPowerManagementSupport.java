package com.valtarex.mpuPlugin.nmms.powermanagement;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.mpuPlugin.nmms.interfaces.PowerManagementFeatureInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.asmp.ThreadAsmpSession;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class uses an ASMP session to perform ASMP operations on the MPx systems.
 */
public abstract class AbstractPowerManagementSupport implements PowerManagementFeatureInterface
{
    private static final String TRACE_CONTEXT = "AbstractPowerManagementSupport";
    
    protected Map m_mapChanges = null;
    protected Map m_mapInfo = null;
    /**
     * Filled only by init() from property elements. Every getter below falls back to a default
     * when a key is missing, so reading before init() does not fail on a null value.
     */
    protected Properties m_featureProperties = new Properties();

    /**
     * Constructor
     */
    public AbstractPowerManagementSupport()
    {
    }
    
    /**
     * Reads the feature properties from the interface element.
     * @pre interfaceElement not null
     * @post none
     * @param nmm
     * @param interfaceElement
     */
    public void init( Nmm nmm, Element interfaceElement ) throws ExceptionRequestFailed
    {
        Trace.logInfo( TRACE_CONTEXT, "init()" );
        // Only element children are examined, so text and comment nodes between tags are skipped.
        // An unknown tag aborts init with ExceptionRequestFailed, but properties read before it
        // stay in m_featureProperties.
        NodeList interfaceNodes = interfaceElement.getChildNodes();
        for ( int n = 0; n < interfaceNodes.getLength(); n++ )
        {
            Node interfaceNode = interfaceNodes.item( n );
            if ( interfaceNode instanceof Element )
            {
                Element element = ( Element ) interfaceNode;
                String szTagName = element.getTagName();
                if ( szTagName.equals( "operation" ) )
                {
                    // Operation tags are accepted but ignored
                }
                else if ( szTagName.equals( "property" ) )
                {
                    // DOM getAttribute returns an empty string for a missing attribute, so a
                    // property without a name is stored under the empty key. A repeated name
                    // overwrites the earlier value.
                    String szName = element.getAttribute( "name" );
                    String szValue = element.getAttribute( "value" );
                    m_featureProperties.put( szName, szValue );
                }
                else
                {
                    Trace.logError( TRACE_CONTEXT, "Unknown Tag: " + szTagName );
                    throw new ExceptionRequestFailed( "interface element" );
                }
            }
        }
    }
    
    /**
     * @see com.valtarex.mpuPlugin.nmms.interfaces.BaseFeatureInterface#getChanges(
     *      java.util.Map)
     */
    public Map getChanges( Map propertyValues ) throws NmmOperationException
    {
        // Returns the stored map as is and ignores propertyValues. It is null unless a subclass
        // assigns m_mapChanges.
        return m_mapChanges;
    }
    
    /**
     * @see com.valtarex.mpuPlugin.nmms.interfaces.PowerManagementFeatureInterface#getNumberOfPmdPorts()
     */
    public int getNumberOfPmdPorts() throws NmmOperationException
    {
        Trace.logInfo( TRACE_CONTEXT, "getNumberOfPmdPorts called" );
        // The empty default makes a missing property fail parsing, so a missing, non-numeric or
        // non-positive value all end in NmmOperationException. A returned count is always at least
        // 1.
        String szNumberOfPorts = m_featureProperties.getProperty( "NumberOfPmdPorts", "" );
        try
        {
            int nPmdPorts = Integer.parseInt( szNumberOfPorts );
            if ( nPmdPorts <= 0 )
            {
                Trace.logError( TRACE_CONTEXT, "Number of ports is zero or negative." );
                throw new NmmOperationException();
            }
            
            return nPmdPorts;
        }
        catch( NumberFormatException nfe )
        {
            Trace.logError( TRACE_CONTEXT, "Property value is empty or non-numeric." );
            throw new NmmOperationException();
        }
    }

    /**
     * @see com.valtarex.mpuPlugin.nmms.interfaces.PowerManagementFeatureInterface#getPmdPortLabel()
     */
    public String getPmdPortLabel()
    {
        Trace.logInfo( TRACE_CONTEXT, "getPmdPortLabel" );
        return m_featureProperties.getProperty( "PmdPortLabel", "" );
    }
    
    /**
     * Accepts any map and reports success without doing any work.
     */
    public boolean syncChanges( Map mapInfo ) throws NmmOperationException
    {
        return true;
    }
    
    /**
     * This method determines if the MIB version is at least that required by the plugin.
     * We use the info from the plugin properties to check the MIB version.
     * @pre none
     * @post none
     * @param unit
     * @return true if unit has supported MIB version, false otherwise
     * @throws NmmCommunicationException
     */
    public boolean isSupportedMibVersion( Unit unit ) throws NmmCommunicationException
    {
        // Make sure we have an ASMP connection...
        NmmAsmpConnection conn = new NmmAsmpConnection();
        
        // Any failure is wrapped as NmmCommunicationException, including a failed MIB read or an
        // unparsable version property, even though the log names only the connection.
        try
        {
            // Try to get an Asmp session...
            Trace.logInfo( TRACE_CONTEXT, "Getting an ASMP connection" );
            conn.openConnection( unit );
            return isSupportedMibVersion( conn.getAsmpSession() );
        }
        catch( Exception ex )
        {
            Trace.logError( TRACE_CONTEXT, "Failed to get an ASMP connection" );
            throw new NmmCommunicationException( ex );
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the returned value or an exception
            // already on its way out.
            try
            {
                conn.closeConnection();
            }
            catch( Exception e )
            {
            }
        }
    }    
    
 
    /**
     * This method determines if the MIB version is at least that required by the plugin.
     * We use the info from the plugin properties to check the MIB version.
     * @pre none
     * @post none
     * @param asmpSession
     * @return true if unit has supported MIB version, false otherwise
     * @throws SnmpOperationException
     */
    protected boolean isSupportedMibVersion( ThreadAsmpSession asmpSession ) throws SnmpOperationException
    {
        String szMibVersionOid = m_featureProperties.getProperty( "mibMajorVerOid", "" );
        String szMibMajorVerValue = m_featureProperties.getProperty( "mibMajorVerValue", "" );
        // Without both properties the feature counts as unsupported, and the appliance is not
        // queried.
        if ( ( szMibVersionOid.length() == 0 ) || ( szMibMajorVerValue.length() == 0 ) )
        {
            return false;
        }
        
        AsmpMibAccess ama = new AsmpMibAccess( asmpSession );
        // The OID must answer with an Integer, and only the major version is compared. Example:
        // with mibMajorVerValue "3", an answer of 4 gives true and an answer of 2 gives false. A
        // non-numeric mibMajorVerValue throws NumberFormatException.
        int nApplianceMajorVer = ( ( Integer ) ( ama.get( szMibVersionOid ) ) ).intValue();
        if ( nApplianceMajorVer >= Integer.parseInt( szMibMajorVerValue ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * This method tries to find a power unit connection.
     * It searches the connection list of the appliance for a unit-to-unit connection
     * whose connection ID matches the given Power Device Index, as well as the
     * power unit's port and connection type.  If the connection is found, then
     * the power unit is returned.
     * 
     * Each time through the connection list, the connection's UserPort and connection type
     * are checked against the power unit's port and connection type.
     * If the user port or the connection type does not match, then we continue on
     * to the next connection in the list.
     * Otherwise, the connection ID is checked against the string returned by 
     * buildPowerUnitConnectionId().
     * @pre none
     * @post none
     * @param appliance
     * @param nPort
     * @param nDeviceIndex
     * @param nDeviceNumber
     * @param nPmdType
     * @return the power unit, or null if none is found
     */
    public Unit getPowerUnitbyIndex( Unit appliance, int nPort, int nDeviceIndex, int nDeviceNumber, int nPmdType )
    {
        // Build the correct connection ID...
        int nConnectionType;
        
        // Set the connection type based on the PMD type
        switch ( nPmdType )
        {
            // PMD types 1 and 6 use connection type 4, and types 2 and 3 use type 11. Any other
            // type falls back to 4. The type must equal the one stored on the appliance's
            // target-side mappings, or no unit is found.
            case 1:
            case 6:
                nConnectionType = UnitConnection.TYPE_SPC;
                break;
            case 2:
            case 3:
                nConnectionType = UnitConnection.TYPE_PMD;
                break;
            default:
                nConnectionType = UnitConnection.TYPE_SPC;
        }
        
        // The subclass sets the ID format. A null ID matches no stored connection.
        String szConnectionId = buildPowerUnitConnectionId( nDeviceIndex, nDeviceNumber, nConnectionType );
        
        // Search for the unit's connection object...
        List targetList = appliance.getTargetSideUnitMappings();
        for ( int j = 0; j < targetList.size(); j++ )
        {
            UnitConnection uc = ( UnitConnection ) targetList.get( j );
            int nPortFromDB = uc.getUserPort();
            String szConnectionIdFromDB = uc.getConnectionId();
            int nConnectionTypeFromDB = uc.getType();

            // If the port doesn't match, or the connection type doesn't match,
            // then continue to the next connection object...
            if ( nPortFromDB != nPort ||
                    nConnectionTypeFromDB != nConnectionType )
            {
                continue;
            }
            
            // If the connection ID matches, then return the power unit...
            if ( szConnectionIdFromDB.equals( szConnectionId ) )
            {
                return uc.getTargetSideUnit();
            }
        }
        
        // Nothing found...
        return null;
    }
    
 
    /**
     * This method is used to retrieve the Power Device Number using the
     * power device index taken from the connection ID.
     * @param unit
     * @param szConnId
     * @return the Power Device Number, or 1 if the connection ID is empty
     */
    public int getPowerDeviceNumber( Unit unit, String szConnId ) throws NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "getPowerDeviceNumber called for unit=" + unit.getName() + " :Connection Id=" + szConnId );

        // A null or empty ID returns 1 without contacting the unit.
        if ( szConnId == null || ( szConnId.length() == 0 ) )
        {

            return 1;
        }

        int nIndex = getPowerDeviceIndexFromConnectionId( szConnId );
        return getPowerDeviceNumber( unit, nIndex );
    }
    
    /**
     * This method is used to retrieve the Power Device Number for the
     * given power device index.
     * @param unit
     * @param nIndex
     * @return the Power Device Number
     */
    public int getPowerDeviceNumber( Unit unit, int nIndex ) throws NmmCommunicationException
    {
        Trace.logInfo( TRACE_CONTEXT, "getPowerDeviceNumber called for unit=" + unit.getName() + " :index=" + nIndex );

        // Make sure we have an ASMP connection...
        NmmAsmpConnection conn = new NmmAsmpConnection();
        
        // Opens one connection per call and always closes it in finally. Every failure, including
        // those from the subclass query, surfaces as NmmCommunicationException.
        try
        {
            // Try to get an ASMP connection...
            Trace.logInfo( TRACE_CONTEXT, "Getting an ASMP connection" );
            conn.openConnection( unit );
            return getPowerDeviceNumber( conn.getAsmpSession(), nIndex );
        }
        catch( Exception ex )
        {
            Trace.logError( TRACE_CONTEXT, "Failed to get an ASMP connection" );
            throw new NmmCommunicationException( ex );
        }
        finally
        {
            try
            {
                conn.closeConnection();
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * @param asmpSession
     * @param nIndex
     * @return the Power Device Number
     * @throws SnmpOperationException
     */
    public abstract int getPowerDeviceNumber(ThreadAsmpSession asmpSession, int nIndex) throws SnmpOperationException;
    
}
