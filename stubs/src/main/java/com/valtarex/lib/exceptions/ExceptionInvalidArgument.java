/* Stand-in for the maker's utility library (not shipped with this project): an argument was not valid. */
package com.valtarex.lib.exceptions;

public class ExceptionInvalidArgument extends Exception
{
    public ExceptionInvalidArgument(String message)
    {
        super(message);
    }
}
