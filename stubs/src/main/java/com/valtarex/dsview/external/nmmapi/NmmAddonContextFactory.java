/* Stand-in for the host's API (not shipped with this project): gives plug-in code the host it runs in. */
package com.valtarex.dsview.external.nmmapi;

public class NmmAddonContextFactory
{
    private static final NmmAddonContextFactory FACTORY = new NmmAddonContextFactory();

    private final Context m_context = new Context();

    public static NmmAddonContextFactory getNmmAddonContextFactory()
    {
        return FACTORY;
    }

    public Context getNmmAddonContext()
    {
        return m_context;
    }

    public static class Context
    {
        /** Set by the host when it is built. */
        DSViewInterface m_dsview;

        public DSViewInterface getDSView()
        {
            return m_dsview;
        }
    }
}
