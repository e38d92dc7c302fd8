/* Stand-in for the host's API (not shipped with this project): the values of a form: a deck's form holds the properties of all its cards, a card's form shows some of them. */
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormData
{
    // shared by a deck's form and its cards' forms
    private final Map m_prompts;
    private final Map m_values;
    private final Map m_valueLists;
    private final Map m_options;
    // the properties of this form, in order
    private final List m_names;

    public FormData()
    {
        this(new HashMap(), new HashMap(), new HashMap(), new HashMap(), new ArrayList());
    }

    private FormData(Map prompts, Map values, Map valueLists, Map options, List names)
    {
        m_prompts = prompts;
        m_values = values;
        m_valueLists = valueLists;
        m_options = options;
        m_names = names;
    }

    /** A form over the same values showing the given properties (the form of one card). */
    FormData subForm(List names)
    {
        return new FormData(m_prompts, m_values, m_valueLists, m_options, new ArrayList(names));
    }

    /**
     * Declares a property (host side, from the deck definition).
     * @param promptClassification "text", "combo", "checkbox", "list", ...
     * @param options value -> label (combo) or row key -> column values (list), or null
     */
    public void addProperty(String name, String promptClassification, Map options)
    {
        m_prompts.put(name, promptClassification);
        if (options != null)
        {
            m_options.put(name, options);
        }
        if (!m_names.contains(name))
        {
            m_names.add(name);
        }
    }

    public Collection getPropertyNames()
    {
        return new ArrayList(m_names);
    }

    /** @return the prompt classification, "text" for a property not declared */
    public String getPromptClassification(String name)
    {
        String prompt = (String) m_prompts.get(name);
        return prompt == null ? "text" : prompt;
    }

    public String getPropertyValue(String name)
    {
        return (String) m_values.get(name);
    }

    public void setPropertyValue(String name, String value)
    {
        m_values.put(name, value);
    }

    /** @return the selected row keys of a multi-select property (empty if none) */
    public List getPropertyValues(String name)
    {
        List values = (List) m_valueLists.get(name);
        return values == null ? new ArrayList() : values;
    }

    public void setPropertyValues(String name, List values)
    {
        m_valueLists.put(name, values);
    }

    /** @return the live options map of the property, or null if it has none */
    public Map getPropertyOptionsMap(String name)
    {
        return (Map) m_options.get(name);
    }

    /**
     * Checks the values of this form's properties against their declaration: checkboxes hold
     * "true"/"false", combo and list selections are keys of their options.
     * @return property -> message for each value that fails
     */
    Map validate()
    {
        Map errors = new HashMap();
        for (Iterator it = m_names.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            String prompt = getPromptClassification(name);
            String value = getPropertyValue(name);
            Map options = getPropertyOptionsMap(name);
            boolean empty = value == null || value.length() == 0;
            if (prompt.equalsIgnoreCase("checkbox") && !empty && !value.equals("true") && !value.equals("false"))
            {
                errors.put(name, "must be true or false");
            }
            else if ((prompt.equalsIgnoreCase("combo") || prompt.equalsIgnoreCase("list")) && options != null
                    && !options.isEmpty() && (!empty && !options.containsKey(value)
                            || !options.keySet().containsAll(getPropertyValues(name))))
            {
                errors.put(name, "is not one of the choices");
            }
        }
        return errors;
    }
}
