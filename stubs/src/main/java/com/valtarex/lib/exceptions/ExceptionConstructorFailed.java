/* Stand-in for the maker's utility library (not shipped with this project): an object could not be built. */
package com.valtarex.lib.exceptions;

public class ExceptionConstructorFailed extends Exception
{
    public ExceptionConstructorFailed()
    {
        super();
    }

    public ExceptionConstructorFailed(Throwable cause)
    {
        super(cause);
    }
}
