/* Stand-in for the maker's utility library (not shipped with this project): a request could not be carried out. */
package com.valtarex.lib.exceptions;

public class ExceptionRequestFailed extends Exception
{
    public ExceptionRequestFailed()
    {
        super();
    }

    public ExceptionRequestFailed(String message)
    {
        super(message);
    }
}
