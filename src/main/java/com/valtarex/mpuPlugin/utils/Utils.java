package com.valtarex.mpuPlugin.utils;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * Static address and text helpers. Addresses are checked as literals only (no name look-up).
 */
public class Utils
{
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)" );

    private static final Pattern IPV6_GROUP = Pattern.compile( "[0-9A-Fa-f]{1,4}" );

    private Utils()
    {
    }

    public static boolean isValidIPv4( String szAddress )
    {
        return szAddress != null && IPV4.matcher( szAddress ).matches();
    }

    /**
     * Accepts the full and the "::" shortened forms, with an optional dotted IPv4 tail
     * (e.g. "::ffff:10.0.0.1").
     */
    public static boolean isValidIPv6( String szAddress )
    {
        if ( szAddress == null || szAddress.indexOf( ':' ) < 0 )
        {
            return false;
        }
        int nLastColon = szAddress.lastIndexOf( ':' );
        if ( szAddress.indexOf( '.', nLastColon ) >= 0 )
        {
            // a dotted IPv4 tail stands for the last two groups
            if ( !isValidIPv4( szAddress.substring( nLastColon + 1 ) ) )
            {
                return false;
            }
            szAddress = szAddress.substring( 0, nLastColon + 1 ) + "0:0";
        }
        int nDoubleColon = szAddress.indexOf( "::" );
        if ( nDoubleColon < 0 )
        {
            return countGroups( szAddress ) == 8;
        }
        if ( nDoubleColon != szAddress.lastIndexOf( "::" ) )
        {
            return false;
        }
        int nHead = countGroups( szAddress.substring( 0, nDoubleColon ) );
        int nTail = countGroups( szAddress.substring( nDoubleColon + 2 ) );
        return nHead >= 0 && nTail >= 0 && nHead + nTail < 8;
    }

    /**
     * @return the number of colon-separated hex groups, 0 for "", -1 if one is not valid.
     */
    private static int countGroups( String szGroups )
    {
        if ( szGroups.length() == 0 )
        {
            return 0;
        }
        String[] aszGroups = szGroups.split( ":", -1 );
        for ( int n = 0; n < aszGroups.length; n++ )
        {
            if ( !IPV6_GROUP.matcher( aszGroups[n] ).matches() )
            {
                return -1;
            }
        }
        return aszGroups.length;
    }

    public static boolean isValidIPv4v6( String szAddress )
    {
        return isValidIPv4( szAddress ) || isValidIPv6( szAddress );
    }

    /**
     * @param byFirstOctet first byte of an IPv6 address.
     * @return whether the address is organisation-local (unique local, fc00::/7).
     */
    public static boolean isOrgLocalAddress( byte byFirstOctet )
    {
        return ( byFirstOctet & 0xFE ) == 0xFC;
    }

    public static String getIPv4LoopBackAddress()
    {
        return "127.0.0.1";
    }

    public static String getIPv6LoopBackAddress()
    {
        return "::1";
    }

    /**
     * @return the two texts as a comma-separated list, e.g. "3" and "5" give "3,5".
     */
    public static String appendString( String szFirst, String szSecond )
    {
        return szFirst + "," + szSecond;
    }

    /**
     * @param lSeconds a duration in seconds.
     * @param szPattern a MessageFormat pattern taking hours {0}, minutes {1} and seconds {2}.
     */
    public static String generateDuration( long lSeconds, String szPattern )
    {
        return MessageFormat.format( szPattern, new Object[] { new Long( lSeconds / 3600 ),
                new Long( ( lSeconds / 60 ) % 60 ), new Long( lSeconds % 60 ) } );
    }
}
