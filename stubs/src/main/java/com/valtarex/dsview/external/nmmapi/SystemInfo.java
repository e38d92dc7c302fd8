/* Stand-in for the host's API (not shipped with this project): what the host knows about itself. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Set;

public class SystemInfo
{
    private final Set m_runningPlugins;

    SystemInfo(Set runningPlugins)
    {
        m_runningPlugins = runningPlugins;
    }

    public boolean isPluginRunning(String pluginId)
    {
        return m_runningPlugins.contains(pluginId);
    }
}
