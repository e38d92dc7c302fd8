/*
 * Drives the settings card for one power device on an appliance port. populateCard takes the row
 * index from the last target resource and picks the RPC or default card from it. It loads MIB
 * values into the form, swaps in an unavailable card when the status is not online, and hides
 * prompts by vendor, input feeds, MIB data and power plugin state. executeSave checks the
 * appliance name, turns the form back into MIB values and drops the keys the card's device does
 * not take. It then writes them and stores voltage and power factor on the cascade unit. The
 * vendor filter in executeSave reads m_szVendor, so populateCard must run on the same instance
 * before a save for that filter to match the shown device.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.MpuPlugAddOn;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PowerMgmtHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.utils.ResourceHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerDeviceSettingsController extends BaseController {
    private final String TRACE_CONTEXT = getShortClassName(this);
    /**
     * Prefix joined to the row index to form the connection id, for example "3.12". It is used
     * both for the name lookup and for finding the power cascade unit.
     */
    public static final String SZ_SPC_PORT = "3.";

    /**
     * Kept per controller instance, so each card keeps its own device; populateCard writes them and
     * executeSave reads m_szVendor.
     */
    private String m_szVendor = "Valtarex";
    /**
     * Set to the row index only when populateCard finds the device online; until then it keeps
     * this default.
     */
    private String m_szIndex = "0";

    static {
        // Both panels are loaded once when the class initializes, so getPanelDefinition can
        // resolve either card id in populateCard and executeSave.
        PanelDefinition.loadXmlPanel("powerDeviceSettings");
        PanelDefinition.loadXmlPanel("rpcPowerDeviceSettings");
    }

    @Override
    public void populateCard() {
        Trace.logInfo(this.TRACE_CONTEXT, "Entered method: populateCard");

        ControllerData cd = getControllerData();
        List indices = cd.getTargetResourceList();
        // The last entry of the target resource list is the device row; an empty list makes this
        // get throw before anything else runs.
        String idx = (String) indices.get(indices.size() - 1);

        // Parsed outside the try block, so a non-numeric index throws out of populateCard rather
        // than reaching handleException.
        Integer rowIndex = (idx == null) ? null : Integer.parseInt(idx);

        // Rows 11 to 29 use the RPC card, all others the default card
        if (idx == null) {
            // With no index the card id is left as it was, and "" is passed on as the MIB index.
            idx = "";

        } else if (rowIndex.intValue() >= 11 && rowIndex.intValue() <= 29) {
            Trace.logInfo("PowerDeviceSettingsController", "Using RPC card");
            cd.setCardId("rpcPowerDeviceSettings");

        } else {
            Trace.logInfo("PowerDeviceSettingsController", "Using default card");
            cd.setCardId("powerDeviceSettings");

        }

        FormData fd = cd.getCardForm();
        PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getCardId());
        try {
            Trace.logInfo(this.TRACE_CONTEXT, "populateCard: Getting MIB data.");
            // Returns per-property maps keyed by form property name for this panel and row. A null
            // result leaves the form unfilled, but the status check below still runs.
            Map mibValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), panel, idx);

            if (mibValues != null) {

                // Only the RPC card gets this buzzer fix-up. An "unknown" selection hides the
                // buzzer prompt and shows "disabled" instead, and the unknown choice is removed
                // from both option lists so it cannot be picked.
                if ((cd.getCardId().equals("rpcPowerDeviceSettings"))
                        && mibValues.containsKey("buzzer")) {
                    Map mibBuzzerValues = (Map) mibValues.get("buzzer");
                    String buzzerSelectValue = (String) mibBuzzerValues.get("SelectedValue");

                    if (buzzerSelectValue.equals("unknown")) {
                        hidePrompt(fd, "buzzer");
                        buzzerSelectValue = "disabled";
                    }

                    List buzzerTransValues = (List) mibBuzzerValues.get("TranslatedValues");
                    List buzzerEnumValues = (List) mibBuzzerValues.get("EnumeratedValues");
                    buzzerTransValues.remove(">>>>> unknown <<<<<");
                    buzzerEnumValues.remove("unknown");
                    // The buzzer map is rebuilt with only the three keys below, so any other key
                    // it held is dropped before mibDataToForm sees it.
                    mibBuzzerValues.clear();
                    mibBuzzerValues.put("TranslatedValues", buzzerTransValues);
                    mibBuzzerValues.put("SelectedValue", buzzerSelectValue);
                    mibBuzzerValues.put("EnumeratedValues", buzzerEnumValues);
                    mibValues.remove("buzzer");
                    mibValues.put("buzzer", mibBuzzerValues);
                }
                mibDataToForm(mibValues, fd);
            }
        } catch (Exception ex) {
            handleException(ex);
        }
        // The status text is compared with the localized online labels of both card kinds. Any
        // other value, including an empty one, turns this into the unavailable card and skips all
        // later setup.
        String szStatus = fd.getPropertyValue("status").toString();
        if ((!(szStatus.equals(PowerDeviceSettingsController.rh.getResource("data.symbols.spcStatus.online"))))
                && (!(szStatus
                        .equals(PowerDeviceSettingsController.rh
                                .getResource("data.symbols.rpcDeviceStatus.online"))))) {

            cd.setCardId("powerDeviceUnavailable");

        } else {
            m_szIndex = idx;
            // For example, index "12" gives "3.12".
            String szConnId = SZ_SPC_PORT + m_szIndex;
            try {
                Unit unit = new Unit(cd.getControllerEntityMap());
                // Any failure of the name lookup is only logged, and the database name is shown
                // empty.
                Map nameMap = PushPullHelper.getTargetInfo(getDsViewInstance(), unit, szConnId);
                fd.setPropertyValue("nameInDatabase", (String) nameMap.get("AvctName"));
            } catch (Exception ex) {
                Trace.logInfo(this.TRACE_CONTEXT,
                        "populateCard(): Unable to get PDU name from appliance");

                fd.setPropertyValue("nameInDatabase", "");
            }

            if (cd.getCardId().equals("powerDeviceSettings")) {
                ResourceHandler rh = ResourceHandler.getInstance();
                String szParamNotAvailable = rh
                        .getResource("unit.amp.ports.powerdevices.settings.label.param.unavailable");

                displayOrHidePowerDeviceCurrentProperty(fd, "current");
                displayOrHidePowerDeviceCurrentProperty(fd, "currentMin");
                displayOrHidePowerDeviceCurrentProperty(fd, "currentMax");
                displayOrHidePowerDeviceCurrentProperty(fd, "currentAvg");
                // Both 'ø' and every lowercase 'o' become a degree sign, for example "25 oC"
                // becomes "25 °C".
                String szTemperature = fd.getPropertyValue("temperature").toString();
                szTemperature = szTemperature.replace('ø', '°');
                szTemperature = szTemperature.replace('o', '°');
                fd.setPropertyValue("temperature", szTemperature);
                // An empty temperature shows the unavailable label as its value. Any other value
                // goes through the usual availability check.
                if (szTemperature != null && szTemperature.length() == 0) {
                    fd.setPropertyValue("temperature", szParamNotAvailable);
                } else {
                    hidePromptIfParameterUnavailable(fd, "temperature");
                }
                hidePromptIfParameterUnavailable(fd, "status");
                hidePromptIfParameterUnavailable(fd, "version");
                hidePromptIfParameterUnavailable(fd, "portsInstalled");
                hidePromptIfParameterUnavailable(fd, "model");
                hidePromptIfParameterUnavailable(fd, "buzzer");
                hidePromptIfParameterUnavailable(fd, "overCurrentProtection");
                hidePromptIfParameterUnavailable(fd, "rebootDelay");
                hidePromptIfParameterUnavailable(fd, "seqInterval");
                hidePromptIfParameterUnavailable(fd, "segments");
                hidePromptIfParameterUnavailable(fd, "portsPerSegment");
                hidePromptIfParameterUnavailable(fd, "voltageMax");
                hidePromptIfParameterUnavailable(fd, "voltageMin");
                hidePromptIfParameterUnavailable(fd, "voltageAvg");
                hidePromptIfParameterUnavailable(fd, "alarmThreshold");
                hidePromptIfParameterUnavailable(fd, "power");
                hidePromptIfParameterUnavailable(fd, "powerMax");
                hidePromptIfParameterUnavailable(fd, "powerMin");
                hidePromptIfParameterUnavailable(fd, "powerAvg");
                hidePromptIfParameterUnavailable(fd, "humidity");

                // When the vendor prompt is hidden, m_szVendor becomes empty, so none of the three
                // vendor flags below match. Every vendor-specific prompt is then hidden, and
                // executeSave drops every vendor-specific key.
                if (hidePromptIfParameterUnavailable(fd, "vendor"))
                    m_szVendor = "";
                else
                    m_szVendor = fd.getPropertyValue("vendor").toString();

                // The constant is the receiver of equalsIgnoreCase, so the check is
                // case-insensitive and would not throw on a null vendor.
                boolean isCycladesPdu = "Cyclades".equalsIgnoreCase(m_szVendor);
                boolean isValtarexPmPdu = "Valtarex PM".equalsIgnoreCase(m_szVendor);
                boolean isServerTechPdu = "ServerTech".equalsIgnoreCase(m_szVendor);

                // Vendor rules: buzzer, over-current protection and temperature are shown only for
                // Cyclades or Valtarex PM. The sequence interval is shown only for ServerTech, and
                // the reboot delay for Cyclades or ServerTech. executeSave drops the matching MIB
                // keys with the same rules, so keep both in step.
                if (!(isCycladesPdu || isValtarexPmPdu)) {
                    hidePrompt(fd, "buzzer");
                    hidePrompt(fd, "overCurrentProtection");
                    hidePrompt(fd, "temperature");
                }

                if (!isServerTechPdu) {
                    hidePrompt(fd, "seqInterval");
                }

                if (!(isCycladesPdu || isServerTechPdu)) {
                    hidePrompt(fd, "rebootDelay");
                }

                // Segment, voltage, current and power readings are shown only for Valtarex PM.
                // This is applied after displayOrHidePowerDeviceCurrentProperty, so it wins over
                // what that call decided for the current prompts.
                if (!isValtarexPmPdu) {
                    hidePrompt(fd, "segments");
                    hidePrompt(fd, "portsPerSegment");
                    hidePrompt(fd, "voltageMax");
                    hidePrompt(fd, "voltageMin");
                    hidePrompt(fd, "voltageAvg");
                    hidePrompt(fd, "current");
                    hidePrompt(fd, "currentMax");
                    hidePrompt(fd, "currentMin");
                    hidePrompt(fd, "currentAvg");
                    hidePrompt(fd, "power");
                    hidePrompt(fd, "powerMax");
                    hidePrompt(fd, "powerMin");
                    hidePrompt(fd, "powerAvg");
                }

                // A three-feed device also loses the voltage and current prompts, even for
                // Valtarex PM; the power prompts stay.
                if (!hidePromptIfParameterUnavailable(fd, "inputFeeds")) {
                    String szInputFeeds = fd.getPropertyValue("inputFeeds").toString();

                    if ("3".equalsIgnoreCase(szInputFeeds)) {
                        hidePrompt(fd, "voltageMax");
                        hidePrompt(fd, "voltageMin");
                        hidePrompt(fd, "voltageAvg");
                        hidePrompt(fd, "current");
                        hidePrompt(fd, "currentMax");
                        hidePrompt(fd, "currentMin");
                        hidePrompt(fd, "currentAvg");
                    }
                }
                // Voltage and power factor are offered only while the power plugin runs and a
                // cascade unit exists for "3.<index>". Voltage starts at "0" and is replaced by a
                // stored extended property when one exists. Any exception here hides both prompts
                // as well.
                boolean hidePowerMgmt = false;
                try {
                    if (MpuPlugAddOn.getDSViewInterface().getSystemInfo()
                            .isPluginRunning("avctPluginIdPower")) {
                        fd.getPropertyOptionsMap("voltage").putAll(
                                PowerMgmtHelper.getVoltageOptions());
                        fd.setPropertyValue("voltage", "0");
                        Unit cu = new Unit(cd.getControllerEntityMap());
                        Unit cascadeUnit = PowerMgmtHelper.getPowerCascadeUnit(cu,
                                SZ_SPC_PORT + idx);
                        if (cascadeUnit != null) {
                            if (cascadeUnit.getEntityMap().get("AvctExtendedProperties") != null) {
                                HashMap extProps = (HashMap) cascadeUnit.getEntityMap().get(
                                        "AvctExtendedProperties");
                                if (extProps.get("PropKeyVoltage") != null) {
                                    fd.setPropertyValue("voltage",
                                            (String) extProps.get("PropKeyVoltage"));
                                }
                                if (extProps.get("PropKeyPowerFactor") != null) {
                                    fd.setPropertyValue("powerFactor",
                                            (String) extProps.get("PropKeyPowerFactor"));
                                }
                            }
                        } else {
                            hidePowerMgmt = true;
                        }
                    } else {
                        hidePowerMgmt = true;
                    }

                    if (hidePowerMgmt) {
                        hidePrompt(fd, "voltage");
                        hidePrompt(fd, "powerFactor");
                    }
                } catch (Exception ex) {
                    hidePrompt(fd, "voltage");
                    hidePrompt(fd, "powerFactor");
                }
            } else if (cd.getCardId().equals("rpcPowerDeviceSettings")) {
                // Parsed outside any try block, so a non-numeric pduId throws out of populateCard.
                // A PDU id above 1 hides the reboot prompt, and ids 0 and 1 keep it.
                Integer dPduId = Integer.parseInt(fd.getPropertyValue("pduId"));
                if (dPduId.intValue() > 1)
                    hidePrompt(fd, "rebootRPC");
            }
        }
    }

    @Override
    public void executeSave() {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        PanelDefinition panel = PanelDefinition.getPanelDefinition(cd.getCardId());
        // Opened only for the default card to read the MIB version; the finally block closes it
        // only when it is connected.
        NmmAsmpConnection conn = new NmmAsmpConnection();
        List indices = cd.getTargetResourceList();
        // Same row index as in populateCard, with null mapped to "". The card id already on cd,
        // set by populateCard, decides which branch runs.
        String idx = (String) indices.get(indices.size() - 1);
        if (idx == null) {
            idx = "";
        }
        cd.performDefaultCardValidation();
        // The appliance name must hold 1 to 48 characters and not be only spaces. For example "
        // " matches " +" and fails. Any error from this check or from the default validation skips
        // the whole save.
        if ((fd.getPropertyValue("nameInAppliance").length() > 48)
                || (fd.getPropertyValue("nameInAppliance").isEmpty() || fd.getPropertyValue("nameInAppliance")
                        .matches(" +"))) {

            cd.addError("nameInAppliance",
                    rh.getResource("rpcdevice.settings.details.error.nameoutofrange"));
        }

        if (cd.getErrorCount() == 0) {
            try {
                // Keys carry the row index in brackets, so with index "12" the current reading is
                // keyed "spcCurrent[12]", as the removals below show.
                Map mibValueMap = formDataToMibValues(cd.getTargetEntityMap(), panel, fd, idx);
                if (cd.getCardId().equals("powerDeviceSettings")) {
                    Unit unit = new Unit(cd.getControllerEntityMap());
                    conn.openConnection(unit);
                    String szMibVersion = getMibVersion(conn);

                    // When isMibVersionBelow reports the device MIB under 4.2, the current,
                    // voltage and power keys are dropped before the write.
                    if (isMibVersionBelow(szMibVersion, 4, 2)) {
                        mibValueMap.remove("spcCurrent[" + idx + "]");
                        mibValueMap.remove("spcCurrentMax[" + idx + "]");
                        mibValueMap.remove("spcCurrentMin[" + idx + "]");
                        mibValueMap.remove("spcCurrentAvg[" + idx + "]");
                        mibValueMap.remove("spcVoltageMax[" + idx + "]");
                        mibValueMap.remove("spcVoltageMin[" + idx + "]");
                        mibValueMap.remove("spcVoltageAvg[" + idx + "]");
                        mibValueMap.remove("spcPower[" + idx + "]");
                        mibValueMap.remove("spcPowerMax[" + idx + "]");
                        mibValueMap.remove("spcPowerMin[" + idx + "]");
                        mibValueMap.remove("spcPowerAvg[" + idx + "]");
                    }

                    // m_szVendor is set by populateCard of this card, so this filter uses the
                    // vendor of the device this card shows.
                    boolean isCycladesPdu = "Cyclades".equalsIgnoreCase(m_szVendor);
                    boolean isValtarexPmPdu = "Valtarex PM".equalsIgnoreCase(m_szVendor);
                    boolean isServerTechPdu = "ServerTech".equalsIgnoreCase(m_szVendor);

                    // Removes the same vendor-specific keys whose prompts populateCard hid for
                    // this vendor.
                    if (!(isCycladesPdu || isValtarexPmPdu)) {
                        mibValueMap.remove("buzzer[" + idx + "]");
                        mibValueMap.remove("overCurrentProtection[" + idx + "]");
                        mibValueMap.remove("temperature[" + idx + "]");
                    }

                    if (!isServerTechPdu) {
                        mibValueMap.remove("seqInterval[" + idx + "]");
                    }

                    if (!(isCycladesPdu || isServerTechPdu))
                        mibValueMap.remove("rebootDelay[" + idx + "]");
                } else {

                    if (cd.getCardId().equals("rpcPowerDeviceSettings")) {
                        // The energy-reset and reboot keys are dropped first, so they are sent
                        // only when their checkbox is "true". They are then sent with the value
                        // "2". Each checkbox is reset to "false" in the form so the action does
                        // not repeat on the next save.
                        mibValueMap.remove("rpcDeviceEnergyReset[" + idx + "]");
                        mibValueMap.remove("rpcDeviceReboot[" + idx + "]");

                        if (fd.getPropertyValue("resetEnergy").equals("true")) {
                            mibValueMap.put("rpcDeviceEnergyReset[" + idx + "]", "2");
                            fd.setPropertyValue("resetEnergy", "false");
                        }
                        if (fd.getPropertyValue("rebootRPC").equals("true")) {
                            mibValueMap.put("rpcDeviceReboot[" + idx + "]", "2");
                            fd.setPropertyValue("rebootRPC", "false");
                        }
                        Trace.logInfo("executeSave: sending to MIB", mibValueMap.toString());
                    }
                }

                // The write also runs for a card id other than the two handled above, with the map
                // unfiltered. Any failure goes to handleException, and the connection is still
                // closed.
                PluginAsmpHelper.setMibData(cd.getTargetEntityMap(), mibValueMap);
            } catch (Exception ex) {
                handleException(ex);
            } finally {
                try {
                    if (conn.isConnected()) {
                        conn.closeConnection();
                    }
                } catch (Exception ex2) {
                    // A failure to close is only printed; it does not reach handleException.
                    ex2.printStackTrace();
                }
            }
            // Extended properties are saved after the MIB write and run even when that write
            // failed. Their own failures are logged and shown on the error card.
            if (cd.getCardId().equals("powerDeviceSettings")) {
                try {
                    if (MpuPlugAddOn.getDSViewInterface().getSystemInfo()
                            .isPluginRunning("avctPluginIdPower")) {
                        Unit cu = new Unit(cd.getControllerEntityMap());
                        Unit cascadeUnit = PowerMgmtHelper.getPowerCascadeUnit(cu, SZ_SPC_PORT
                                + idx);
                        if (cascadeUnit != null) {
                            if (cascadeUnit.getEntityMap().get("AvctExtendedProperties") == null) {
                                // Insert a new empty map to store the extended
                                // props then save.
                                cascadeUnit.getEntityMap().put("AvctExtendedProperties",
                                        new HashMap());
                            }
                            HashMap extProps = (HashMap) cascadeUnit.getEntityMap().get(
                                    "AvctExtendedProperties");

                            // The form's voltage and power factor replace the stored values, and
                            // updateExtendedProperties saves them. If the plugin is not running or
                            // no cascade unit is found, nothing is stored and no error is raised.
                            extProps.put("PropKeyVoltage", fd.getPropertyValue("voltage"));
                            extProps.put("PropKeyPowerFactor", fd.getPropertyValue("powerFactor"));
                            cascadeUnit.updateExtendedProperties();
                        }
                    }

                } catch (Exception ex) {
                    Trace.logInfo(TRACE_CONTEXT, "Unable to save Extended props in executeSave");
                    handleException(ex);
                }
            }
        }
    }
}
