/* Stand-in for the host's API (not shipped with this project): what the host knows about itself. */
package com.valtarex.dsview.external.nmmapi;

public class SystemInfo
{
    /** The in-memory host runs no plug-in but the one set up on it. */
    public boolean isPluginRunning(String pluginId)
    {
        return false;
    }
}
