/* Stand-in for the host's API (not shipped with this project): the state of one deck (a sequence of cards, each showing a form) as its controller sees it. */
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerData
{
    private final String m_deckId;
    private final Map m_controllerEntityMap;
    private final Map m_targetEntityMap;
    private final List m_targetResourceList;
    private final Map m_auxDataMap = new HashMap();
    private final FormData m_deckForm = new FormData();
    private final List m_cardIds = new ArrayList();
    private final Map m_cardForms = new HashMap();
    private final Map m_formIds = new HashMap();
    /** card id -> (property -> message) */
    private final Map m_errors = new HashMap();
    private String m_cardId;
    private String m_action;

    /**
     * @param controllerEntityMap the appliance managing the target
     * @param targetEntityMap the entity the deck was opened on
     * @param targetResourceList resource indexes within the target, most specific last
     */
    public ControllerData(String deckId, Map controllerEntityMap, Map targetEntityMap, List targetResourceList)
    {
        m_deckId = deckId;
        m_controllerEntityMap = controllerEntityMap;
        m_targetEntityMap = targetEntityMap;
        m_targetResourceList = targetResourceList;
    }

    /**
     * Appends a card to the deck (host side); the first card is the current one. Its properties must
     * be declared on the deck form.
     */
    public void addCard(String cardId, String formId, List propertyNames)
    {
        m_cardIds.add(cardId);
        m_formIds.put(cardId, formId);
        m_cardForms.put(cardId, m_deckForm.subForm(propertyNames));
        if (m_cardId == null)
        {
            m_cardId = cardId;
        }
    }

    public String getDeckId()
    {
        return m_deckId;
    }

    public String getCardId()
    {
        return m_cardId;
    }

    public void setCardId(String cardId)
    {
        m_cardId = cardId;
    }

    public String getFormId()
    {
        return (String) m_formIds.get(m_cardId);
    }

    public FormData getDeckForm()
    {
        return m_deckForm;
    }

    /** @return the form of the current card (an empty one for a card the deck does not define) */
    public FormData getCardForm()
    {
        FormData form = (FormData) m_cardForms.get(m_cardId);
        if (form == null)
        {
            form = m_deckForm.subForm(new ArrayList());
            m_cardForms.put(m_cardId, form);
        }
        return form;
    }

    public Map getControllerEntityMap()
    {
        return m_controllerEntityMap;
    }

    public Map getTargetEntityMap()
    {
        return m_targetEntityMap;
    }

    public List getTargetResourceList()
    {
        return m_targetResourceList;
    }

    public Map getAuxDataMap()
    {
        return m_auxDataMap;
    }

    public void addError(String property, String message)
    {
        errors().put(property, message);
    }

    /** @return the errors of the current card */
    public int getErrorCount()
    {
        return errors().size();
    }

    /** Adds an error for each property of the current card's form whose value is not valid. */
    public void performDefaultCardValidation()
    {
        errors().putAll(getCardForm().validate());
    }

    /** Moves to the next card of the deck, or to the previous one while the action is "Back". */
    public void performDefaultCardTransition()
    {
        int index = m_cardIds.indexOf(m_cardId) + ("Back".equals(m_action) ? -1 : 1);
        if (index >= 0 && index < m_cardIds.size())
        {
            m_cardId = (String) m_cardIds.get(index);
        }
    }

    /** Starts a user action on the current card: its earlier errors are dropped. */
    void startAction(String action)
    {
        m_action = action;
        errors().clear();
    }

    private Map errors()
    {
        Map errors = (Map) m_errors.get(m_cardId);
        if (errors == null)
        {
            errors = new HashMap();
            m_errors.put(m_cardId, errors);
        }
        return errors;
    }
}
