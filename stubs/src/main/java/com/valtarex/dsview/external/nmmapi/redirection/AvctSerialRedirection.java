/* Stand-in for the host's API (not shipped with this project): a tool entry that makes the host open its serial viewer. */
package com.valtarex.dsview.external.nmmapi.redirection;

public class AvctSerialRedirection
{
}
