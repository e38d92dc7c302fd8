package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

/**
 * Card controller for RIP settings. It switches to the no-parameters card when nothing is
 * settable, and hides the prompts that do not apply.
 */
public class RipSettingsController extends BaseController
{
    private final String TRACE_CONTEXT = getShortClassName(this);
    public static final String FORMID = "ripSettings";
    
    static {
        // This runs once when the class loads, so the panel definition exists before any instance
        // fills a card.
        PanelDefinition.loadXmlPanel(FORMID);
    }
    
    @Override
    public void populateCard()
    {
        super.populateCard();
    
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String deckID = cd.getDeckId();
        String cardID = cd.getCardId();

        if (deckID.equals(FORMID) && cardID.equals(FORMID)) {
            
            // Both checks read form data filled by super.populateCard(), so they must follow that
            // call. The hide steps below still run after the card id is switched.
            if ( ! ripHasConfigurableSerialParameters(fd) && ! ripHasConfigurableUsbSpeed(fd))
            {
                // If no configurable parameters exist, switch to the card for that case.
                cd.setCardId("ripNoSettableParameters");
            }

            // If the RIP has no configurable USB speed, hide the USB speed setting control:
            if ( ! ripHasConfigurableUsbSpeed(fd))
                hidePromptAndSectionLabel(fd, "usbSpeed");
            
            // If the RIP is not a serial RIP, hide all of the serial configuration prompts:
            if ( ! ripHasConfigurableSerialParameters(fd))
                hideRipSerialParameterControls(fd);
        }
    }

    /**
     * Return true if the displayed Interface Type is the one of a
     * multi-platform serial RIP.
     * 
     * @param fd panel data
     */
    private boolean ripHasConfigurableSerialParameters(FormData fd)
    {
        String displayedTextInterfaceType = fd.getPropertyValue("interfaceType");

        // The text displayed to the user for a serial RIP's Interface Type is
        // localized, so compare against the localized resource:
        ResourceHandler rh = ResourceHandler.getInstance();
        String displayedTextMpSerialRip = rh.getResource("data.symbols.RipInterfaceType.mpsrl");

        // The interfaceType property must be non-null, or this call throws NullPointerException.
        return displayedTextInterfaceType.equalsIgnoreCase(displayedTextMpSerialRip);
    }
        
    /**
     * Return true if the panel's USB speed value is anything other than "0".
     * @param fd panel data
     */
    private boolean ripHasConfigurableUsbSpeed(FormData fd)
    {
        String usbSpeed = fd.getPropertyValue("usbSpeed");
        
        // Only the exact text "0" means no settable speed. Any other value, such as "00", counts
        // as configurable.
        return ! usbSpeed.equalsIgnoreCase("0");
    }
    
    /**
     * Only the prompts are hidden here; no section label is hidden, unlike the USB speed case.
     */
    private void hideRipSerialParameterControls(FormData fd)
    {
        hidePrompt(fd, "serialBaudRate");
        hidePrompt(fd, "serialDataBits");
        hidePrompt(fd, "serialParity");
        hidePrompt(fd, "serialStopBits");
        hidePrompt(fd, "serialFlowControl");
        hidePrompt(fd, "serialDTRMode");
        hidePrompt(fd, "serialPinout");
    }
}
