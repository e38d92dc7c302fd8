/*
 * Checked exception carrying a message, an optional cause and an integer error code. Constructors
 * that take a resource key use it as the message only when no explicit message is given, and
 * append the argument array in list form when one is passed. The error code is set only by the
 * (String, int) constructor or by setErrorCode.
 */
package com.valtarex.mpuPlugin.services;

/**
 * Checked exception of every NMM operation. The resource key stands in for the message when no
 * message is given; the error code (e.g. 101 unsupported sysObjectId, 107/109 NMM file errors) is
 * set by the thrower.
 */
public class NmmOperationException extends Exception
{
    /**
     * Stays 0 unless the (String, int) constructor or setErrorCode sets it.
     */
    private int m_nErrorCode = 0;

    public NmmOperationException()
    {
        super();
    }

    public NmmOperationException( String szExceptionMsg )
    {
        super( szExceptionMsg );
    }

    public NmmOperationException( Throwable tException )
    {
        super( tException );
    }

    public NmmOperationException( String szExceptionMsg, Throwable tException )
    {
        super( szExceptionMsg, tException );
    }

    public NmmOperationException( String szExceptionMsg, int nErrorCode )
    {
        super( szExceptionMsg );
        m_nErrorCode = nErrorCode;
    }

    public NmmOperationException( String szExceptionMsg, String szMsgResourceKey )
    {
        // An explicit message wins; the key becomes the message only when the message is null.
        super( szExceptionMsg != null ? szExceptionMsg : szMsgResourceKey );
    }

    public NmmOperationException( String szMsgResourceKey, Object[] aoMsgArguments )
    {
        // Delegates with a null cause, so the message is the key plus its argument list.
        this( szMsgResourceKey, aoMsgArguments, null );
    }

    public NmmOperationException( String szExceptionMsg, String szMsgResourceKey, Throwable tException )
    {
        super( szExceptionMsg != null ? szExceptionMsg : szMsgResourceKey, tException );
    }

    public NmmOperationException( String szMsgResourceKey, Object[] aoMsgArguments, Throwable tException )
    {
        this( null, szMsgResourceKey, aoMsgArguments, tException );
    }

    public NmmOperationException( String szExceptionMsg, String szMsgResourceKey,
            Object[] aoMsgArguments, Throwable tException )
    {
        // Key "err.file" with arguments {"a", 1} gives "err.file[a, 1]"; null arguments give just
        // the key.
        super( szExceptionMsg != null ? szExceptionMsg
                : ( aoMsgArguments == null ? szMsgResourceKey
                        : szMsgResourceKey + java.util.Arrays.asList( aoMsgArguments ) ), tException );
    }

    public void setErrorCode( int nErrorCode )
    {
        m_nErrorCode = nErrorCode;
    }

    public int getErrorCode()
    {
        return m_nErrorCode;
    }
}
