/*
 * Builds and drives a card that lists the power sockets of one selected power device, for two
 * device families read from rpc-prefixed or spc-prefixed MIB tables. populateCard takes the device
 * index from the target resource list and uses it to pick the card id and variable set. It then
 * fetches the socket table and device status over ASMP and fills the socket list options,
 * switching to an offline card when the status is not online. The name actions copy socket names
 * between stored target records and the device over one opened connection, and the power actions
 * write one control value per selected socket. setPower and the name actions read the card id that
 * populateCard set to choose their property names.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.mpuPlugin.helpers.PluginAsmpHelper;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.model.UnitConnection;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullSpcSocketObject;
import com.valtarex.mpuPlugin.utils.PluginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PowerDeviceSocketsController extends BaseController
{

	// PRIVATE FIELDS
	private final String TRACE_CONTEXT = this.getShortClassName(this);

	/**
	 * Columns of the spc socket table in fetch order; each row arrives in this order, so the
	 * COL_IDX constants below index into it.
	 */
	private static final ArrayList<String> spcMibTableVars = new ArrayList<String>();
	static
	{
		spcMibTableVars.add("spcSocketIndex[]");
		spcMibTableVars.add("spcSocketLabel[]");
		spcMibTableVars.add("spcSocketName[]");
		spcMibTableVars.add("spcSocketStatus[]");
		spcMibTableVars.add("spcSocketControlStatus[]");
		spcMibTableVars.add("spcSocketModuleStatus[]");
		spcMibTableVars.add("spcSocketMinOn[]");
		spcMibTableVars.add("spcSocketMinOff[]");
		spcMibTableVars.add("spcSocketWakeupState[]");
		spcMibTableVars.add("spcSocketPostOnDelayTime[]");
		spcMibTableVars.add("spcSocketPostOffDelayTime[]");
		spcMibTableVars.add("spcSocketVoltage[]");
		spcMibTableVars.add("spcSocketCurrent[]");
		spcMibTableVars.add("spcSocketPower[]");
	}

	// UI column identifiers
	private static final int COL_IDX_INDEX = 0;
	/**
	 * Positions refer to the raw row before the index column at 0 is removed; for example current
	 * is read at 12, and after removal it shows at 11.
	 */
	private static final int COL_IDX_SOCKET = 1;
	private static final int COL_IDX_NAME = 2;
	private static final int COL_IDX_POWER = 3;
	private static final int COL_IDX_CONTROL = 4;
	private static final int COL_IDX_MODULE = 5;
	private static final int COL_IDX_MIN_ON = 6;
	private static final int COL_IDX_MIN_OFF = 7;
	private static final int COL_IDX_WAKE = 8;
	private static final int COL_IDX_POST_ON_DELAY_TIME = 9;
	private static final int COL_IDX_POST_OFF_DELAY_TIME = 10;
	private static final int COL_IDX_VOLTAGE = 11;
	private static final int COL_IDX_CURRENT = 12;
	private static final int COL_IDX_POWER_USED = 13;

	/**
	 * Columns of the rpc socket table; capabilities is last, so removing it from a row leaves
	 * every other RPC_COL_IDX position unchanged.
	 */
	private static final ArrayList<String> rpcMibTableVars = new ArrayList<String>();
	static
	{
		rpcMibTableVars.add("rpcSocketLabel[]");
		rpcMibTableVars.add("rpcSocketName[]");
		rpcMibTableVars.add("rpcSocketCircuitNum[]");
		rpcMibTableVars.add("rpcSocketType[]");
		rpcMibTableVars.add("rpcSocketLineSource[]");
		rpcMibTableVars.add("rpcSocketGroupName[]");
		rpcMibTableVars.add("rpcSocketPowerStatus[]");
		rpcMibTableVars.add("rpcSocketControlStatus[]");
		rpcMibTableVars.add("rpcSocketOperatingStatus[]");
		rpcMibTableVars.add("rpcSocketCurrent[]");
		rpcMibTableVars.add("rpcSocketCurrentUntilAlarm[]");
		rpcMibTableVars.add("rpcSocketUtilization[]");
		rpcMibTableVars.add("rpcSocketCurrentCrestFactor[]");
		rpcMibTableVars.add("rpcSocketVoltage[]");
		rpcMibTableVars.add("rpcSocketRealPower[]");
		rpcMibTableVars.add("rpcSocketApparentPower[]");
		rpcMibTableVars.add("rpcSocketPowerFactor[]");
		rpcMibTableVars.add("rpcSocketEnergy[]");
		rpcMibTableVars.add("rpcSocketCapabilities[]");
	}

	private static final int RPC_COL_IDX_SOCKET = 0;
	private static final int RPC_COL_IDX_NAME = 1;
	private static final int RPC_COL_IDX_CIRCUIT_NUM = 2;
	private static final int RPC_COL_IDX_TYPE = 3;
	private static final int RPC_COL_IDX_LINE_SOURCE = 4;
	private static final int RPC_COL_IDX_GROUP_NAME = 5;
	private static final int RPC_COL_IDX_PWR_STATUS = 6;
	private static final int RPC_COL_IDX_CTL_STATUS = 7;
	private static final int RPC_COL_IDX_OP_STATUS = 8;
	private static final int RPC_COL_IDX_CURR_USED = 9;
	private static final int RPC_COL_IDX_CURR_AVAIL = 10;
	private static final int RPC_COL_IDX_CURR_UTILIZATION = 11;
	private static final int RPC_COL_IDX_CREST_FACTOR = 12;
	private static final int RPC_COL_IDX_VOLTAGE = 13;
	private static final int RPC_COL_IDX_POWER_REAL = 14;
	private static final int RPC_COL_IDX_POWER_APPARENT = 15;
	private static final int RPC_COL_IDX_POWER_FACTOR = 16;
	private static final int RPC_COL_IDX_ENERGY = 17;
	private static final int RPC_COL_IDX_CAPABILITIES = 18;

	/** Attach strings to socket number */
	public static final String SPC_PORT = "3.";

	/**
	 * Control values written to spcSocketControl or rpcSocketControl for each selected socket by
	 * setPower.
	 */
	public static final int ON = 2;
	public static final int OFF = 3;
	public static final int REBOOT = 4;
	public static final int LOCK = 5;
	public static final int UNLOCK = 6;

	// MAIN METHODS

	@Override
	public void populateCard()
	{
		// get basic data
		ControllerData cd = getControllerData();
		// The last entry of the target resource list is the selected device index as a string.
		List indices = cd.getTargetResourceList();
		// get index of selected device
		String idx = (String)indices.get(indices.size() - 1);
		// A non-numeric index throws NumberFormatException here, before any MIB access.
		Integer deviceIndex = new Integer(idx);

		String szDeviceTypePrefix = null;
		ArrayList<String> deviceMibVars = new ArrayList<String>();

		// Indices 11 to 29 inclusive are treated as rpc devices; any other, for example 5 or 30,
		// as spc devices.
		if ((deviceIndex.intValue() >= 11) && (deviceIndex.intValue() <= 29))
		{
			cd.setCardId("rpcPowerDeviceSockets");
			szDeviceTypePrefix = "rpcPowerDevice";
			deviceMibVars.add("rpcDeviceStatus[" + idx + "]");
		} else
		{
			cd.setCardId("powerDeviceSockets");
			szDeviceTypePrefix = "powerDevice";
			deviceMibVars.add("spcStatus[" + idx + "]");
			deviceMibVars.add("spcMeterOnly[" + idx + "]");
		}

		FormData fd = cd.getCardForm();

		String szStatus = null;
		String szCapabilities = null;

		Map mibValues = null;
		Map mibDeviceValues = null;

		// get mib data
		String cardID = cd.getCardId();
		// A failed fetch goes to handleException and leaves the maps null, so the method returns
		// below without touching the form.
		try
		{
			Trace.logInfo(TRACE_CONTEXT, "Getting MIB data... IDX=" + idx);

			if (cardID.equals("rpcPowerDeviceSockets"))
			{
				mibValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(), rpcMibTableVars);
				mibDeviceValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), deviceMibVars);
			} else
			{
				mibValues = PluginAsmpHelper.getMibTableData(cd.getTargetEntityMap(), spcMibTableVars);
				mibDeviceValues = PluginAsmpHelper.getMibData(cd.getTargetEntityMap(), deviceMibVars);
			}

			Trace.logInfo(TRACE_CONTEXT, "mibDeviceValues=" + mibDeviceValues.toString());
		} catch (Exception exception)
		{
			this.handleException(exception);
		}

		if ((mibValues == null) || (mibDeviceValues == null))
		{
			return;
		}

		Map tableMap = new HashMap();

		// Which status key is present tells the family; rpc capabilities come from the row of
		// socket 1, under a key such as "12.1" for index 12.
		if (mibDeviceValues.containsKey("rpcDeviceStatus[" + idx + "]"))
		{
			szStatus = mibDeviceValues.get("rpcDeviceStatus[" + idx + "]").toString();

			ArrayList tempRow = (ArrayList)mibValues.get(idx + ".1");

			szCapabilities = tempRow.get(RPC_COL_IDX_CAPABILITIES).toString();
		} else if (mibDeviceValues.containsKey("spcStatus[" + idx + "]"))
		{
			szStatus = mibDeviceValues.get("spcStatus[" + idx + "]").toString();

			szCapabilities = mibDeviceValues.get("spcMeterOnly[" + idx + "]").toString();
		}

		// Either family's online symbol keeps the socket card; any other status switches to the
		// offline card, while cardID still holds the id chosen earlier for shaping the rows below.
		if ((!szStatus.equals(this.rh.getResource("data.symbols.rpcDeviceStatus.online")))
				&& (!szStatus.equals(this.rh.getResource("data.symbols.spcStatus.online"))))
		{
			cd.setCardId("powerDeviceOffline");
		}

		// Table keys have the form "device.socket"; only rows of the selected device are kept, so
		// for idx "12" the key "12.3" passes and "1.3" does not.
		for (Iterator iter = mibValues.keySet().iterator(); iter.hasNext();)
		{
			String mibValuesKey = (String)iter.next();

			String[] splitKey = mibValuesKey.split("\\.");

			if (splitKey[0].equals(idx))
			{
				ArrayList rawTableRow = (ArrayList)mibValues.get(mibValuesKey);
				if (cardID.equals("rpcPowerDeviceSockets"))
				{
					// The int overload removes the capabilities column by position, so it is not
					// displayed.
					rawTableRow.remove(RPC_COL_IDX_CAPABILITIES);
				}

				if (cardID.equals("powerDeviceSockets"))
				{
					try
					{
						// The device reports current in hundredths of an amp, so 125 becomes
						// "1.25"; a non-numeric value leaves the raw entry in place.
						Integer nCurrent = Integer.parseInt(rawTableRow.get(COL_IDX_CURRENT).toString());

						float nAmps = nCurrent.floatValue() / 100.0F;

						String szCurrent = "" + nAmps;

						rawTableRow.set(COL_IDX_CURRENT, szCurrent);
					} catch (NumberFormatException e)
					{
						Trace.logInfo(cardID, "'Current' property unavailable");
					}

					// A blank label or "---" is replaced by a resource keyed on the socket index,
					// for example units.spc.socket.label.4.
					String szSocketName = rawTableRow.get(COL_IDX_SOCKET).toString();
					Integer nSocketIndex = Integer.parseInt(rawTableRow.get(COL_IDX_INDEX).toString());

					if ((szSocketName == null) || (szSocketName.equals("---")) || (szSocketName.length() == 0))
					{
						szSocketName = PluginUtils.getResource("units.spc.socket.label." + nSocketIndex);
					}

					rawTableRow.set(COL_IDX_SOCKET, szSocketName);

					// The index column is removed only after it was read above; every later column
					// shifts left by one.
					rawTableRow.remove(COL_IDX_INDEX);
				}

				// Every column is turned into a string for the form.
				ArrayList<String> stringTableRow = new ArrayList<String>();
				for (Object column : rawTableRow)
				{
					stringTableRow.add(column.toString());
				}
				tableMap.put(mibValuesKey, stringTableRow);
			}
		}
		// The rows are merged into the existing options map of the list property, keyed by their
		// "device.socket" table key.
		fd.getPropertyOptionsMap(szDeviceTypePrefix + "SocketsList").putAll(tableMap);
	}

	@SuppressWarnings("unchecked")
	public void executePushNames()
	{
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();

		// Selected values are table keys of the form "device.socket".
		Collection selectedItems = fd.getPropertyValues(cd.getCardId() + "List");

		NmmAsmpConnection conn = new NmmAsmpConnection();

		try
		{
			Unit unit = new Unit(cd.getControllerEntityMap());
			conn.openConnection(unit);

			for (Iterator iter = selectedItems.iterator(); iter.hasNext();)
			{
				String szSelectedSockets = (String)iter.next();
				String[] socket = szSelectedSockets.split("\\.");
				// The device connection id is "3." followed by the device part, for example
				// "3.12".
				String szPowerDeviceConnId = SPC_PORT + socket[0];

				// Two lookups: the device record's oid, then the socket record under that oid,
				// whose AvctName is the stored name.
				Map cascadeMap = PushPullHelper.getTargetInfo(getDsViewInstance(), unit, szPowerDeviceConnId);
				Long cascade_oid = (Long)cascadeMap.get("AvctOid");
				Map targetMap = PushPullHelper.getTargetInfo(getDsViewInstance(), cascade_oid.longValue(), socket[1]);
				String name = (String)targetMap.get("AvctName");

				// Sockets with no stored name are skipped, so nothing is pushed for them.
				if ((name != null) && (!name.equals("")))
				{
					PushPullSpcSocketObject po = new PushPullSpcSocketObject(name, socket[0], socket[1]);
					po.pushName(conn);
				}
			}

			// Pause two seconds before the connection is closed.
			Thread.sleep(2000L);

		} catch (Exception ex)
		{
			handleException(ex);
		} finally
		{
			try
			{
				// Closing runs in finally even after a failure; close errors are only printed.
				conn.closeConnection();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void executePullNames()
	{
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();

		// Same "device.socket" selection values as executePushNames.
		Collection selectedItems = fd.getPropertyValues(cd.getCardId() + "List");

		NmmAsmpConnection conn = new NmmAsmpConnection();

		try
		{
			Unit unit = new Unit(cd.getControllerEntityMap());
			conn.openConnection(unit);

			for (Iterator iter = selectedItems.iterator(); iter.hasNext();)
			{
				String szSelectedSockets = (String)iter.next();
				String[] socket = szSelectedSockets.split("\\.");
				String szPowerDeviceConnId = SPC_PORT + socket[0];
				String szSocketConnId = socket[1];

				// Unlike the push path, the device and socket are found by walking unit mappings
				// instead of an oid lookup.
				UnitConnection cascade_UnitConnection = unit.getTargetSideUnitMapping(szPowerDeviceConnId);
				Unit cascade_Unit = cascade_UnitConnection.getTargetSideUnit();
				Map targetMap = PushPullHelper.getTargetInfo(getDsViewInstance(), cascade_Unit, szSocketConnId);
				String socket_Name = (String)targetMap.get("AvctName");

				// A pull is attempted only for sockets that already have a stored name.
				if ((socket_Name != null) && (!socket_Name.equals("")))
				{
					PushPullSpcSocketObject po = new PushPullSpcSocketObject(socket_Name, socket[0], socket[1]);
					// The name read from the device is stored on the socket's unit, replacing the
					// stored name.
					String szPulledName = po.pullName(conn);

					UnitConnection uc = cascade_Unit.getTargetSideUnitMapping(szSocketConnId);
					Unit socket_unit = uc.getTargetSideUnit();
					socket_unit.setName(szPulledName);
				}

			}

			// Pause two seconds before the connection is closed.
			Thread.sleep(2000L);

		} catch (Exception ex)
		{
			handleException(ex);
		} finally
		{
			try
			{
				// Close errors are only printed, so they never reach handleException.
				conn.closeConnection();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void executeOn() throws DSViewException
	{
		// Each execute action passes its constant to setPower for all selected sockets.
		this.setPower(Integer.valueOf(ON));
	}

	public void executeOff() throws DSViewException
	{
		this.setPower(Integer.valueOf(OFF));
	}

	public void executeCycle() throws DSViewException
	{
		this.setPower(Integer.valueOf(REBOOT));
	}

	public void executeLock() throws DSViewException
	{
		this.setPower(Integer.valueOf(LOCK));
	}

	public void executeUnlock() throws DSViewException
	{
		this.setPower(Integer.valueOf(UNLOCK));
	}

	@SuppressWarnings("unchecked")
	private void setPower(Integer value) throws DSViewException
	{
		ControllerData cd = getControllerData();
		FormData fd = cd.getCardForm();

		// get device type prefix
		String cardID = cd.getCardId();
		String szDeviceTypePrefix = null;
		// The prefix picks the list property name and must match the prefix populateCard used.
		if (cardID.equals("rpcPowerDeviceSockets"))
		{
			szDeviceTypePrefix = "rpcPowerDevice";
		}
		if (cardID.equals("powerDeviceSockets"))
		{
			szDeviceTypePrefix = "powerDevice";
		}

		// Selected values are table keys, so a control variable becomes, for example,
		// spcSocketControl[12.3].
		Collection cSelectedSockets = fd.getPropertyValues(szDeviceTypePrefix + "SocketsList");

		HashMap mibValueMap = new HashMap();

		for (Iterator iter = cSelectedSockets.iterator(); iter.hasNext();)
		{
			String sSelectedSocket = (String)iter.next();

			if (cd.getCardId().equals("rpcPowerDeviceSockets"))
			{
				mibValueMap.put("rpcSocketControl[" + sSelectedSocket + "]", value);
			} else if (cd.getCardId().equals("powerDeviceSockets"))
			{
				mibValueMap.put("spcSocketControl[" + sSelectedSocket + "]", value);
			}
		}

		try
		{
			// All control values are written in one call, then the method waits five seconds.
			PluginAsmpHelper.setMibData(cd.getControllerEntityMap(), mibValueMap);

			Thread.sleep(5000L); // wait 5 seconds
		} catch (Exception ex)
		{
			handleException(ex);
		}
	}
}
