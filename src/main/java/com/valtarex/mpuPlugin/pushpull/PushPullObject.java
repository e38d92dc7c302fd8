/*
 * Base for objects whose name is pushed to or pulled from a unit. It holds the name, category and
 * index that subclasses use to build MIB keys. At this level the push does nothing and the pull
 * returns an empty string.
 */
package com.valtarex.mpuPlugin.pushpull;

import com.valtarex.mpuPlugin.network.PluginAsmpConnection;
import com.valtarex.mpuPlugin.services.NmmOperationException;

public class PushPullObject
{
    protected String m_catType = null;
    protected String m_name = null;
    /**
     * Set only by the subclasses' index constructors and read by their pullName.
     */
    protected String m_index = null;

    public PushPullObject( )
    {
    }

    public PushPullObject( String name, String category )
    {
        m_name = name;
        m_catType = category;
    }
    
    public String getName(  )
    {
        return m_name;
    }

    public String getCategoryType()
    {
        return m_catType;
    }

    public boolean isSpc()
    {
        return false;
    }

    public boolean isKvmCascadeSwtich()
    {
        return false;
    }
    
    public void pushName( PluginAsmpConnection conn )
    		throws NmmOperationException
    {
    }

    public String pullName( PluginAsmpConnection conn )
			throws NmmOperationException
	{
		return "";
	}
}
