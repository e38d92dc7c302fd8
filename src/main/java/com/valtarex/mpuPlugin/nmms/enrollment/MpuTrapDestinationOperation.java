package com.valtarex.mpuPlugin.nmms.enrollment;

import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.nmms.interfaces.EnrollmentOperationInterface;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmCommunicationException;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.protocols.asmp.AsmpMibAccess;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.protocols.snmp.SnmpOperationException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/*******************************************************************************
 * The MpuTrapDestinationOperation configures the MPUs trap destination.  The feature
 * can specify the address variable and the unused address value used to detect
 * free trap destination entries.  The implemented properties are:
 *    - addressVar      Address object variable (e.g. uopSnmpTrapSendAddr)
 *    - unusedAddressValue     
 *                      The value of the tap destination string object value used 
 *                      to determine availability (e.g. 0.0.0.0)    
 *    - forceAddressIndex
 *                      When available, the value of a specifid index can be forced.
 *                      For example, setting to "1" would attempt to set trap
 *                      destinaiton variable 1.
 *    - addressSetRequired
 *                      Can be true or false (default).  If the flag is true
 *                      and the trap destination cant be set, the operation fails.
 * 
*******************************************************************************/
public class MpuTrapDestinationOperation implements EnrollmentOperationInterface
{
    private static final String TRACE_CONTEXT = "TrapDestinationOperation";
    
    public static final String ADDRESS_VARIABLE = "addressVar";
    public static final String UNUSED_ADDRESS_VALUE = "unusedAddressValue";
    public static final String FORCE_ADDRESS_INDEX = "forceAddressIndex";
    public static final String MUST_SET_ADDRESS = "addressSetRequired";

    /**
     * Adds this side's local address to the unit's trap destination table. The table is left
     * unchanged if the address is already in it.
     */
    public void enroll( Unit unit, boolean bSecure, Properties properties ) throws NmmOperationException 
    {
        Trace.logInfo(TRACE_CONTEXT, "enroll() entered.");
        
        String szAddressVariable = properties.getProperty( ADDRESS_VARIABLE );
        String szUnusedAddressValue = properties.getProperty( UNUSED_ADDRESS_VALUE );
        String szForceAddressIndex = properties.getProperty( FORCE_ADDRESS_INDEX );
        // Defaults to "false". Only "true", in any case, makes setting the address mandatory.
        String szMustSetAddress = properties.getProperty( MUST_SET_ADDRESS, Boolean.FALSE.toString() );
        
        boolean bMustSetAddress = new Boolean( szMustSetAddress ).booleanValue();
        // The all-zero IPv6 address in getHostAddress form is treated as a free slot in addition
        // to the configured unused value.
        String szUnusedIPv6AddressValue = "0:0:0:0:0:0:0:0";
        
        // Checked before any connection is opened, so nothing needs closing on this path.
        if ( (null == szAddressVariable) || 
             (null == szUnusedAddressValue) )
        {
            Trace.logError(TRACE_CONTEXT, "enroll(): Missing required properties.");
            throw new NmmOperationException();
        }

        NmmAsmpConnection conn = new NmmAsmpConnection();            
        try
        {
            conn.openConnection( unit );        
            // The destination is the local address of the ASMP session, meaning this side's
            // address on the connection to the unit.
            String szDestAddress = conn.getAsmpSession().getLocalIpAddress().getHostAddress();
            InetAddress.getByName( szDestAddress );
            AsmpMibAccess ama = new AsmpMibAccess( conn.getAsmpSession() );

            // The "[]" suffix reads the whole table as a map keyed by index. The key is later
            // appended as-is to form the variable to write, e.g. addressVar + "3".
            MibMap mm = (MibMap)ama.get( szAddressVariable + "[]" );
            String szUnused_index = null;

            for (Iterator iter = mm.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry mapEntry = (Map.Entry)iter.next();
                String szKey = (String)mapEntry.getKey();
                String ipAddress = mapEntry.getValue().toString();
                
                Trace.logInfo(TRACE_CONTEXT, "enroll(): TrapDestEntry[" + szKey + "]=["+ipAddress+"]" );
                
                // Each free entry overwrites the previous one, so the last free entry in iteration
                // order is used.
                if ( ipAddress.equals( szUnusedAddressValue ) ||
                     ipAddress.equals( szUnusedIPv6AddressValue ) )
                {
                    szUnused_index = szKey;
                }
                else if ( ipAddress.equals( szDestAddress ) )
                {
                    // the trap destination is already in the table.
                    Trace.logInfo( TRACE_CONTEXT, "enroll(): Trap Destination already in the table " + szDestAddress );
                    // The scan stops here even if a free entry was seen earlier. The finally block
                    // still closes the connection.
                    return;
                }
            }

            // unused index not found and no forced address index specified, then operation failed.
            if ( ( null == szUnused_index ) && ( null == szForceAddressIndex ) )
            {
                Trace.logInfo( TRACE_CONTEXT, "enroll(): Unable to set trap destination address" );
                
                // Without a free or forced slot, the operation fails only when addressSetRequired
                // is true. Otherwise enrollment continues with no trap destination.
                if ( bMustSetAddress )
                {
                    Trace.logInfo( TRACE_CONTEXT, "enroll(): Trap destination must be set" );
                    throw new NmmOperationException();
                }
                
                return; // ok to continue
            }

            // unused index not found, but forced index specified so use that.
            if ( null == szUnused_index )
            {
                // The forced index is used only when no free entry exists, and it overwrites
                // whatever that entry holds.
                szUnused_index = szForceAddressIndex;
            }
            
            Trace.logInfo(TRACE_CONTEXT, "enroll(): Setting Trap Destination at location " + szUnused_index);
            ama.set( szAddressVariable + szUnused_index, szDestAddress );
            return;
        }
        catch ( NmmOperationException noException )
        {
            throw noException;
        }
        catch ( SnmpOperationException soException )
        {
            Trace.logInfo( TRACE_CONTEXT, "enroll(): Unable to configure trap destination - SnmpOperationException." );
            throw new NmmCommunicationException(soException);
        }
        catch ( IOException ioException )
        {
            Trace.logInfo( TRACE_CONTEXT, "enroll(): Unable to configure trap destination - IOException." );
            throw new NmmCommunicationException(ioException);
        }
        catch ( Exception exception )
        {
            Trace.logError( TRACE_CONTEXT, "enroll(): Unable to configure trap destination", exception );
            throw new NmmOperationException(exception);
        }
        finally
        {
            // A close failure is only logged, so it never replaces an exception already thrown
            // from the try block.
            try
            {
                conn.closeConnection();
            }
            catch (Exception exception)
            {
                Trace.logError(TRACE_CONTEXT, "enroll(): Failed to close ASMP connection", exception);
            }
        }
    }
    
    /**
     * The trap destination written by enroll stays in the unit's table.
     */
    public void deenroll( Unit unit, Properties properties ) throws NmmOperationException 
    {
        Trace.logInfo(TRACE_CONTEXT, "No deenroll() operation to perform.");
    }
}
