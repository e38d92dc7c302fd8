/* Stand-in for the host's API (not shipped with this project): marker for classes using the host's constants (none is read by this code). */
package com.valtarex.dsview.external.nmmapi;

public interface DSViewConstantsInterface
{
}
