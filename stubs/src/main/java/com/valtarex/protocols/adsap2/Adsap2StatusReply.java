/* Stand-in for the maker's ADSAP2 library (not shipped with this project): a status answer (0 = done). */
package com.valtarex.protocols.adsap2;

public class Adsap2StatusReply
{
    private final int m_status;

    Adsap2StatusReply(int status)
    {
        m_status = status;
    }

    public int getStatus()
    {
        return m_status;
    }
}
