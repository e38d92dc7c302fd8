/* Stand-in for the maker's AIDP discovery library (not shipped with this project): the multicast groups by scope. */
package com.valtarex.protocols.aidp;

public class Aidp
{
    public static final String AIDP_MULTICAST_GROUP_GL = "ff0e::a1d9";
    public static final String AIDP_MULTICAST_GROUP_OL = "ff08::a1d9";
    public static final String AIDP_MULTICAST_GROUP_LL = "ff02::a1d9";
}
