package com.valtarex.mpuPlugin.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.mpuPlugin.PluginFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Opens a screen the way the host does: a deck of cards over one form, on the stored unit. */
abstract class ScreenTest extends PluginFixture
{
    /** No target resources: the screen is of the unit itself. */
    protected static final String[] UNIT = {};

    protected ControllerData cd;
    protected DeckController ctl;

    /**
     * @param resources the target resources (row index last), none for the unit itself
     * @param props form properties, "name" (text) or "name:combo|checkbox|list"; every card shows all
     */
    protected void open(DeckController controller, String deck, String[] cards, String[] resources, String... props) throws Exception
    {
        cd = new ControllerData(deck, unitMap(), unitMap(), new ArrayList(Arrays.asList(resources)));
        List names = new ArrayList();
        for (String prop : props)
        {
            String[] p = prop.split(":");
            String type = p.length > 1 ? p[1] : "text";
            cd.getDeckForm().addProperty(p[0], type, type.equals("combo") || type.equals("list") ? new TreeMap() : null);
            names.add(p[0]);
        }
        for (String card : cards)
        {
            cd.addCard(card, card, names);
        }
        ctl = controller;
        ctl.setControllerData(cd);
        ctl.initialize();
        ctl.populateCard();
    }

    protected String value(String property)
    {
        return cd.getCardForm().getPropertyValue(property);
    }

    protected void set(String property, String value)
    {
        cd.getCardForm().setPropertyValue(property, value);
    }

    protected Map rows(String property)
    {
        return cd.getCardForm().getPropertyOptionsMap(property);
    }

    /** Renames a unit in the repository, as a user does on the host. */
    protected static void rename(Object oid, String name) throws Exception
    {
        Map update = new HashMap();
        update.put("AvctClassification", "avctUnit");
        update.put("AvctOid", oid);
        update.put("AvctName", name);
        host.getRepositoryService().updateElement(update);
    }

    /** Selects rows of a list and runs the action. */
    protected void act(String action, String list, String... rowKeys) throws Exception
    {
        cd.getCardForm().setPropertyValues(list, new ArrayList(Arrays.asList(rowKeys)));
        ctl.invokeAction(action);
    }

    /** Saves and checks that the card stayed, without errors. */
    protected void save() throws Exception
    {
        String card = cd.getCardId();
        ctl.invokeAction("Save");
        assertEquals(0, cd.getErrorCount());
        assertEquals(card, cd.getCardId());
    }

    /** The appliance stops answering, then the card is saved: the error card is shown. */
    protected void savedWithoutAnswer() throws Exception
    {
        setOnAppliance("mpNetworkIpAddress", "127.0.0.9");
        ctl.invokeAction("Save");
        assertEquals("errorGeneral", cd.getCardId());
    }

    /** Saves and checks that the input is refused on the same card. */
    protected void refused() throws Exception
    {
        String card = cd.getCardId();
        ctl.invokeAction("Save");
        assertEquals(card, cd.getCardId());
        assertTrue(cd.getErrorCount() > 0, "no error shown");
    }
}
