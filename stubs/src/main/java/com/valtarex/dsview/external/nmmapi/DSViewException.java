/* Stand-in for the host's API (not shipped with this project): the host's checked exception. */
package com.valtarex.dsview.external.nmmapi;

public class DSViewException extends Exception
{
    public DSViewException()
    {
        super();
    }

    public DSViewException(String message)
    {
        super(message);
    }

    public DSViewException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DSViewException(Throwable cause)
    {
        super(cause);
    }

    /** @param code host error code, e.g. 1001 (missing or invalid classification) */
    public DSViewException(int code)
    {
        super("error code " + code);
    }
}
