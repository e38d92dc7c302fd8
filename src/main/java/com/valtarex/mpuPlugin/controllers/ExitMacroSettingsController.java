/*
 * Edits one exit macro, whose index is the first entry of the target resource list. populateCard
 * builds the target list options from two MIB table reads and marks the targets whose exit macro
 * setting equals that index. It then decodes the stored ExitMacroValue bytes into comma-separated
 * "code:type" text for the editor. executeSave reverses this: it encodes the edited text back into
 * byte pairs, writes the macro name and value, re-reads the setting table, and writes only the
 * rows whose assignment differs from the selection. decodeMacro and encodeMacro share the two-byte
 * pair format defined by the byte and string constants.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ExitMacroSettingsController extends BaseController {

    private final String TRACE_CONTEXT = getShortClassName(this);

    public static final String FORMID = "exitMacroSettings";
    public final static String IO_MACRO_TARGETS_LIST = "targetMembership";
    public final static String IO_MACRO_VALUE = "macroValue";
    static {
        // Runs once when the class loads, so the panel definition is loaded before any instance
        // populates the card.
        PanelDefinition.loadXmlPanel(FORMID);
    }

    /**
     * Constructor.
     */
    public ExitMacroSettingsController() {
    }

    /**
     * Populate the card with this controller.
     * 
     * @see com.valtarex.mpuPlugin.controllers.BaseController#populateCard()
     */
    @Override
    public void populateCard() {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: populateCard");

        super.populateCard();

        // Retrieve the controller data and the card form
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        List indices = cd.getTargetResourceList();
        // An empty target resource list throws here; executeSave reads the same first entry, so
        // both sides work on one macro index.
        String macroIndex = (String) indices.get(0);

        // Each step catches its own exceptions, so a failure while building the target list still
        // lets the macro text load.
        setTargetMembership(cd, fd, macroIndex);
        setMacroEditorPrompt(cd, fd, macroIndex);
    }

    private void setTargetMembership(ControllerData cd, FormData fd, String macroIndex) {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: setTargetMembership");

        Map entityMap = cd.getControllerEntityMap();
        ArrayList<String> alSelected = new ArrayList<String>();
        HashMap<String, String> hmTargetList = new HashMap<String, String>();

        // Parsed outside the try block, so a non-numeric index throws NumberFormatException out of
        // populateCard instead of reaching handleException.
        int nMacroIndex = Integer.parseInt(macroIndex);
        try {
            Unit unit = new Unit(cd.getControllerEntityMap());
            ArrayList<String> alMibVars = new ArrayList<String>();
            alMibVars.add("ServerInputPort[]");
            alMibVars.add("ServerRipId[]");
            alMibVars.add("ServerSwitchChannel[]");
            alMibVars.add("ServerName[]");

            // get port, rip, channel, and target name for each configured
            // target
            TreeMap<String, ArrayList<?>> tmTargets = (TreeMap<String, ArrayList<?>>) PluginAsmpHelper
                    .getMibTableData(entityMap, alMibVars);
            // get the exit macro setting of every target
            alMibVars.clear();
            alMibVars.add("ServerExitMacroSetting[]");
            // Each row's list holds the setting column, and only its first element is compared
            // with the macro index.
            TreeMap<String, ArrayList<Long>> tmMacroMappings = (TreeMap<String, ArrayList<Long>>) PluginAsmpHelper
                    .getMibTableData(entityMap, alMibVars);

            HashSet<String> hsMacroTargets = new HashSet<String>();

            // Extract the targets configured for this macro
            for (String targetKey : tmMacroMappings.keySet()) {
                ArrayList<Long> alMacroMapping = tmMacroMappings.get(targetKey);
                long macroNumber = alMacroMapping.get(0).longValue();
                // For index "2", rows whose setting is 2 join the set, while rows at 0 or at
                // another macro number are left out.
                if (macroNumber == nMacroIndex) {
                    hsMacroTargets.add(targetKey);
                }
            }

            // For each target in the PRCI list, get the target Unit, and if it
            // is a target device, add it to the display list. If it is also
            // configured for this macro, mark it as selected.
            for (String keyTarget : tmTargets.keySet()) {
                ArrayList alValues = tmTargets.get(keyTarget);
                ArrayList<String> indexParts = new ArrayList<String>();
                // The column order follows alMibVars: port and channel (numbers), rip as String,
                // and name at index 3.
                indexParts.add(alValues.get(0).toString());
                indexParts.add(((String) alValues.get(1)));
                indexParts.add(alValues.get(2).toString());
                indexParts.add(keyTarget);
                // The lookup below uses only the rip and channel taken from this helper.
                IndexHelperPRCI indexHelperPRCI = new IndexHelperPRCI(indexParts);
                String portIndexString = indexHelperPRCI.getIndexString();
                String port = indexHelperPRCI.getPort();
                String rip = indexHelperPRCI.getRip();
                String channel = indexHelperPRCI.getChannel();
                String targetName = (String) alValues.get(3);
                // The target unit is found under the controller's unit by rip and channel; null
                // means no unit matched.
                Unit targetUnit = PushPullHelper.getKvmTargetUnit(unit, rip, channel);

                if (targetUnit == null) {
                    Trace.logInfo(TRACE_CONTEXT, "setTargetMembership: Could not find target for unit = " + unit.getName()
                            + "  rip = " + rip + "  channel = " + channel);
                } else {
                    // Units that are not target devices are left out entirely, so they can never
                    // show as selected even when they use this macro. The option key is the table
                    // row key, which executeSave later compares directly against the setting
                    // table's keys.
                    if (targetUnit.isTargetDevice()) {
                        hmTargetList.put(keyTarget, targetUnit.getName());

                        if (hsMacroTargets.contains(keyTarget)) {
                            alSelected.add(keyTarget);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT, "setTargetMembership:  Error encountered retrieving macro target information.", e);
            handleException(e);
        }

        // This runs after the catch, so on failure the rows collected so far are still shown.
        // putAll adds to any existing options rather than replacing them.
        fd.getPropertyOptionsMap(IO_MACRO_TARGETS_LIST).putAll(hmTargetList);
        fd.setPropertyValues(IO_MACRO_TARGETS_LIST, alSelected);

    }

    private void setMacroEditorPrompt(ControllerData cd, FormData fd, String macroIndex) {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: setMacroEditorPrompt");

        try {
            Unit unit = new Unit(cd.getControllerEntityMap());
            ArrayList<String> alMibVars = new ArrayList<String>();
            String mibKey = "ExitMacroValue[" + macroIndex + "]";
            alMibVars.add(mibKey);

            HashMap<String, byte[]> hmMacroValue = (HashMap<String, byte[]>) PluginAsmpHelper.getMibData(cd
                    .getControllerEntityMap(), alMibVars);
            // A missing key gives null, which makes decodeMacro throw; that exception is caught
            // below and the editor value is left unset.
            byte[] macroValue = hmMacroValue.get(mibKey);
            String sMacroValue = decodeMacro(macroValue);
            fd.setPropertyValue(IO_MACRO_VALUE, sMacroValue);
        } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT, "setMacroEditorPrompt:  Error encountered retrieving macro target information.", e);
            handleException(e);
        }
    }

    @Override
    public void executeSave() {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: executeSave");

        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        String macroString = fd.getPropertyValue(IO_MACRO_VALUE);
        String name = fd.getPropertyValue("macroName");
        byte[] macroBuff = encodeMacro(macroString);

        List indices = cd.getTargetResourceList();
        String thisMacro = (String) indices.get(0);

        // The insertion order sends the name before the value. The same map is reused below for
        // the assignment writes.
        LinkedHashMap mibVars = new LinkedHashMap();
        mibVars.put("ExitMacroName[" + thisMacro + "]", name);
        mibVars.put("ExitMacroValue[" + thisMacro + "]", macroBuff);
        try {
            PluginAsmpHelper.setMibData(cd.getControllerEntityMap(), mibVars);
        } catch (Exception ex) {
            // A failure here is reported, but the method still goes on to update the target
            // assignments.
            handleException(ex);
        }

        List selectedTargets = fd.getPropertyValues(IO_MACRO_TARGETS_LIST);
        ArrayList vars = new ArrayList();
        vars.add("ServerExitMacroSetting[]");

        TreeMap mibMap = null;
        try {
            mibMap = (TreeMap) PluginAsmpHelper.getMibTableData(cd.getControllerEntityMap(), vars);
        } catch (Exception ex) {
            handleException(ex);
            // Without the table there is nothing to compare the selection against, so the method
            // stops.
            return;
        }
        // Cleared so that the name and value entries are not sent again with the assignment
        // writes.
        mibVars.clear();

        // Search through the list of servers and update each one whose
        // macro assignment differs from the selection
        Iterator<String> idxIter = mibMap.keySet().iterator();
        while (idxIter.hasNext()) {
            String serverIndex = idxIter.next();
            // parseLong boxes to a Long, matching the column values that setTargetMembership reads
            // as Long; a String would never match.
            boolean serverUsesThisMacro = ((ArrayList) mibMap.get(serverIndex)).contains(Long.parseLong(thisMacro));
            boolean serverIsSelected = selectedTargets.contains(serverIndex);

            // if the server is selected but not using the current macro, then
            // set it.
            // if it is selected and using the current macro already, nothing to
            // do.
            // if it isn't selected and using the current macro, then disable
            // use of the macro
            if (serverIsSelected && !serverUsesThisMacro) {
                // With thisMacro "2", a selected row at 0 gets "2" and an unselected row at 2 gets
                // "0". A selected row already at 2, and unselected rows at other macros, are not
                // written.
                mibVars.put("ServerExitMacroSetting[" + serverIndex + "]", thisMacro);
            } else if (!serverIsSelected && serverUsesThisMacro) {
                mibVars.put("ServerExitMacroSetting[" + serverIndex + "]", "0");
            }
        }

        // Skips the call when no row needs to change.
        if (!mibVars.isEmpty()) {
            try {
                PluginAsmpHelper.setMibData(cd.getControllerEntityMap(), mibVars);
            } catch (Exception ex) {
                handleException(ex);
            }
        }
    }

    /** The key make code. */
    private static final byte KEY_MAKE = (byte) 0x00;

    /**
     * Second byte of a break pair; for "code:2" tokens, encodeMacro writes it after the make pair.
     */
    private static final byte KEY_BREAK = (byte) 0x01;

    private static final byte KEY_MKBK = (byte) 0x02;

    private static final byte LSHIFT = (byte) 0xE1;

    private static final byte RSHIFT = (byte) 0xE5;

    private static final byte LALT = (byte) 0xE2;

    private static final byte RALT = (byte) 0xE6;

    private static final byte LCNTL = (byte) 0xE0;

    private static final byte RCNTL = (byte) 0xE4;

    private static final byte CAPLK = (byte) 0x39;

    private static final byte NUMLK = (byte) 0x53;

    private static final byte DELAY = (byte) 0x03;

    /**
     * Stored delay pairs are [delay, DELAY_SHIFTED]; decodeMacro swaps them to [DELAY, delay]
     * before the switch.
     */
    private static final byte DELAY_SHIFTED = (byte) 0x06;

    private static final byte SCROLLK = (byte) 0x47;

    /**
     * Second field of a text token: "0" make, "1" break, "2" make and break together for an
     * ordinary key; a delay token uses "3" as its first field instead.
     */
    private static final String SZ_MAKE = "0";

    private static final String SZ_BREAK = "1";

    private static final String SZ_MKBK = "2";

    private static final String SZ_USB_DELAY = "3";

    private static final String SZ_CAPLK = "57";

    private static final String SZ_NUMLK = "83";

    private static final String SZ_SCRLK = "71";

    /**
     * Decode macro.
     * 
     * @param macro
     *            byte[] of keystrokes.
     * 
     * @return String list of comma separated key strokes
     */
    private String decodeMacro(byte[] macro) {
        int i;
        String value;
        ArrayList<String> keystrokes = new ArrayList<String>();

        byte nTemp = 0;
        boolean bCapLocked = false;
        boolean bNumLocked = false;

        // Bytes are read as pairs of key code and type byte, so an odd length throws at macro[i +
        // 1] and a null array throws at once.
        for (i = 0; i < macro.length; i += 2) {
            // The swap rewrites the caller's array in place.
            if (macro[i + 1] == DELAY_SHIFTED) {
                nTemp = macro[i]; // delay value
                macro[i] = DELAY; // delay identifier
                macro[i + 1] = nTemp;
            }

            // Java bytes are signed, so negative values get 256 added to show the code as 0–255;
            // for example, byte -56 becomes "200".
            if (macro[i] < 0) {
                value = (new Integer(256 + macro[i])).toString();
            } else {
                value = (new Byte(macro[i])).toString();
            }

            switch (macro[i]) {
            case LCNTL:
            case RCNTL:
            case LALT:
            case RALT:
            case LSHIFT:
            // Modifiers keep make and break as separate tokens: a KEY_MAKE type gives "code:0" and
            // any other type byte gives "code:1".
            case RSHIFT: // modifier keys
                if (macro[i + 1] == KEY_MAKE) {
                    keystrokes.add(value + ":" + SZ_MAKE);
                } else {
                    keystrokes.add(value + ":" + SZ_BREAK);
                }
                break;
            // After the swap the second byte holds the delay, converted unsigned the same way into
            // "3:delay".
            case DELAY:
                String delayValue;
                if (macro[i + 1] < 0) {
                    delayValue = (new Integer(256 + macro[i + 1])).toString();
                } else {
                    delayValue = (new Byte(macro[i + 1])).toString();
                }
                keystrokes.add(SZ_USB_DELAY + ":" + delayValue);
                break;
            // Lock keys follow the same make/break rule as modifiers.
            case CAPLK:
            case NUMLK:
            case SCROLLK:
                if (macro[i + 1] == KEY_MAKE) {
                    keystrokes.add(value + ":" + SZ_MAKE);
                } else {
                    keystrokes.add(value + ":" + SZ_BREAK);
                }
                break;
            default: // ordinary keys
                // Only a make pair emits a token, "code:2"; the break pair that follows, or any
                // other type byte, emits nothing. So encodeMacro's [4,0,4,1] for "4:2" decodes
                // back to "4:2".
                if (macro[i + 1] == KEY_MAKE) {
                    keystrokes.add(value + ":" + SZ_MKBK);
                }
                break;
            }
        }

        // Now build the Macro String
        StringBuffer sbMacroValue = new StringBuffer();

        for (String macroElement : keystrokes) {
            sbMacroValue.append(macroElement);
            sbMacroValue.append(",");
        }

        // strip the trailing comma
        if (sbMacroValue.lastIndexOf(",") >= 0) {
            sbMacroValue.deleteCharAt(sbMacroValue.lastIndexOf(","));
        }

        return (sbMacroValue.toString());
    }

    /**
     * Encode macro.
     * 
     * @param macroText
     *            String list of comma separated key strokes.
     * 
     * @return byte[] of keystrokes
     */
    private byte[] encodeMacro(String macroText) {
        Trace.logInfo(TRACE_CONTEXT, "Entered method: encodeMacro");

        // The buffer is fixed at 512 bytes and each token writes 2 or 4 bytes, so text needing
        // more throws ArrayIndexOutOfBoundsException.
        byte buff[] = new byte[512];
        int nIdx = 0;

        Trace.logInfo(TRACE_CONTEXT, "encodeMacro: macro text = " + macroText);

        // An empty string yields no tokens and a zero-length result.
        StringTokenizer st = new StringTokenizer(macroText, ",");
        String[] keyParts;
        while (st.hasMoreTokens()) {
            // Each token must look like "number:number". A missing ':' throws on keyParts[1], and a
            // non-numeric part throws NumberFormatException.
            keyParts = st.nextToken().split(":");
            if (keyParts[0].compareTo(SZ_USB_DELAY) == 0) {
                // "3:10" becomes [10, DELAY_SHIFTED], which decodeMacro turns back into "3:10".
                // The byte cast keeps the low 8 bits, so 200 is stored as -56.
                buff[nIdx++] = (byte) (new Integer(keyParts[1])).intValue();
                buff[nIdx++] = DELAY_SHIFTED;
            } else if (keyParts[1].compareTo(SZ_MKBK) == 0) {
                // convert key code to byte
                buff[nIdx++] = (byte) ((new Integer(keyParts[0])).intValue());
                buff[nIdx++] = KEY_MAKE;
                buff[nIdx++] = (byte) ((new Integer(keyParts[0])).intValue());
                buff[nIdx++] = KEY_BREAK;
            } else {
                // convert key code to byte
                buff[nIdx++] = (byte) ((new Integer(keyParts[0])).intValue());
                // Tokens with type "0" or "1" are copied as a [code, type] pair, matching the
                // modifier and lock branches of decodeMacro.
                buff[nIdx++] = (byte) ((new Integer(keyParts[1])).intValue());
            }
        }

        // need to cut length of buffer to be equal to the length written to the
        // buff.
        byte[] newbuff = new byte[nIdx];
        for (int i = 0; i < nIdx; i++) {
            newbuff[i] = buff[i];
        }

        return (newbuff);
    }

}
