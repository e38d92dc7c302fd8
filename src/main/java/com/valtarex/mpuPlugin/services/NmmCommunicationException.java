/*
 * Signals a failure to communicate with a unit and adds no behavior beyond NmmOperationException.
 * The Throwable-only, message-only and no-argument constructors fill in DEFAULT_RESOURCE_KEY. The
 * others pass their arguments on unchanged.
 */
package com.valtarex.mpuPlugin.services;

public class NmmCommunicationException extends NmmOperationException
{
    public static final String DEFAULT_RESOURCE_KEY = 
        "errors.unit.unable.communicate";
    
    public NmmCommunicationException( String szMsgResourceKey, 
            Object[] aoMsgArguments, Throwable tException )
    {
        super( szMsgResourceKey, aoMsgArguments, tException );
    }

    public NmmCommunicationException( String szExceptionMsg, 
            String szMsgResourceKey, Throwable tException )
    {
        super( szExceptionMsg, szMsgResourceKey, tException );
    }

    public NmmCommunicationException( String szExceptionMsg, 
            String szMsgResourceKey, Object[] aoMsgArguments, Throwable tException )
    {
        super( szExceptionMsg, szMsgResourceKey, aoMsgArguments, tException );
    }

    public NmmCommunicationException( Throwable tException )
    {
        // The cast to Object[] selects the key-and-arguments superclass constructor. Without it, a
        // bare null would also match the two-string form.
        super( DEFAULT_RESOURCE_KEY, (Object[]) null, tException );
    }

    public NmmCommunicationException( String szMsgResourceKey, 
            Object[] aoMsgArguments )
    {
        super( szMsgResourceKey, aoMsgArguments );
    }

    public NmmCommunicationException( String szExceptionMsg, 
            String szMsgResourceKey )
    {
        super( szExceptionMsg, szMsgResourceKey );
    }

    public NmmCommunicationException( String szExceptionMsg )
    {
        super( szExceptionMsg, DEFAULT_RESOURCE_KEY );
    }

    public NmmCommunicationException()
    {
        // The same cast selects the key-and-arguments form over the message-and-key form.
        super( DEFAULT_RESOURCE_KEY, (Object[]) null );
    }
    
    /**
     * Unlike the message-only constructor, this one supplies no resource key.
     */
    public NmmCommunicationException( String szExceptionMsg, Throwable tException )
    {
        super( szExceptionMsg, tException );
    }


}
