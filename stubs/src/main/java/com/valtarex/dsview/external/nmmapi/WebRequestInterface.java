/* Stand-in for the host's API (not shipped with this project): web requests to a plug-in (not offered by this plug-in). */
package com.valtarex.dsview.external.nmmapi;

public interface WebRequestInterface
{
}
