/* Stand-in for the host's API (not shipped with this project): base of the controllers behind the host's decks. */
package com.valtarex.dsview.external.nmmapi.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeckController
{
    private ControllerData m_controllerData;

    public DeckController()
    {
    }

    public ControllerData getControllerData()
    {
        return m_controllerData;
    }

    /** Host side: gives the controller its deck before initialize() is called. */
    public void setControllerData(ControllerData controllerData)
    {
        m_controllerData = controllerData;
    }

    /** Called once before the first card is populated; may choose the card. */
    public void initialize()
    {
    }

    /** Fills the current card's form. */
    public void populateCard()
    {
    }

    public void executeSave()
    {
    }

    /**
     * Host side: runs the user's action (e.g. "Save", "Next", "Back") on the current card by calling
     * execute<Action>On<CardId>() if the controller has it, else execute<Action>(), else the default
     * card transition.
     */
    public void invokeAction(String action) throws Exception
    {
        ControllerData cd = getControllerData();
        cd.startAction(action);
        String cardId = cd.getCardId();
        Method handler;
        try
        {
            handler = getClass().getMethod("execute" + action + "On"
                    + Character.toUpperCase(cardId.charAt(0)) + cardId.substring(1));
        }
        catch (NoSuchMethodException e)
        {
            try
            {
                handler = getClass().getMethod("execute" + action);
            }
            catch (NoSuchMethodException e2)
            {
                cd.performDefaultCardTransition();
                return;
            }
        }
        try
        {
            handler.invoke(this);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
