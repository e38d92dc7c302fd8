/*
 * Rebuilds the KVM target device list on the form and pushes or pulls target names between the
 * selected rows and the unit. populateCard reads each row of the "kvmTargetDevicesList" options
 * map, looks up the matching target unit and connection path, and replaces the map with rows keyed
 * by an IndexHelperPRCI string. executePushNames and executePullNames parse the selected values
 * back with IndexHelperPRCI, so they depend on the key format populateCard builds. Each action
 * opens one NmmAsmpConnection, handles every selected row, and closes the connection in finally.
 */
package com.valtarex.mpuPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.mpuPlugin.helpers.IndexHelperPRCI;
import com.valtarex.mpuPlugin.helpers.PushPullHelper;
import com.valtarex.mpuPlugin.nmms.model.Unit;
import com.valtarex.mpuPlugin.nmms.network.NmmAsmpConnection;
import com.valtarex.mpuPlugin.pushpull.PushPullKvmTargetObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KVMTargetDevicesController extends BaseController
{

	public final static String FORMID = "kvmTargetDevices";
	/**
	 * Positions of values in each incoming row list; for example PORT = 5 means the sixth element
	 * holds the port number.
	 */
	public static final int APP_NAME = 0;
	public static final int DB_NAME = 1;
	public static final int CONNECTION = 2;
	public static final int CHANNEL = 3;
	public static final int RIP = 4;
	public static final int PORT = 5;

	static
	{
		PanelDefinition.loadXmlPanel(KVMTargetDevicesController.FORMID);
	}

	@Override
	public void populateCard()
	{
		super.populateCard();

		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();
		String deckID = cd.getDeckId();
		String cardID = cd.getCardId();
		String ipAddress = (String) cd.getControllerEntityMap().get("AvctAddress");
		String szApplianceName = (String) cd.getControllerEntityMap().get("AvctName");

		// Rows are only rebuilt when both the deck and the card are this form.
		if (deckID.equals(FORMID) && cardID.equals(FORMID))
		{
			// get list and store as name and details
			HashMap newMap = new HashMap();
			Map mapListData = fd.getPropertyOptionsMap("kvmTargetDevicesList");
			Iterator iter = mapListData.keySet().iterator();
			while (iter.hasNext())
			{
				String mibIdx = (String) iter.next();
				ArrayList colContents = (ArrayList) mapListData.get(mibIdx);
				ArrayList newColumns = new ArrayList();

				String portNum = colContents.get(PORT).toString();
				String channel = colContents.get(CHANNEL).toString();
				String rip = colContents.get(RIP).toString();
				String appName = colContents.get(APP_NAME).toString();
				
				// for 0th column put the name of the kvm
				newColumns.add(colContents.get(APP_NAME).toString());
				{
					// If building the Unit or looking up the target fails, two empty columns are
					// added instead, so every new row keeps six columns: app name, target name,
					// connection path, channel, rip, port.
					try
					{
						Unit unit = new Unit(cd.getControllerEntityMap());
						Unit tu = PushPullHelper.getKvmTargetUnit(unit, rip, channel);
						// for 1st column put dsr name
						if (tu != null && tu.getName() != null)
							newColumns.add(tu.getName());
						else
							{
							newColumns.add("");
							}
						
						// get connection path and add as column
						try
						{
							Map connPathMap = PushPullHelper.getConnectionPath(getDsViewInstance(), unit, colContents
									.get(RIP).toString(), "avctKvm",appName, portNum, rip, channel);
							String szConnPath = (String) connPathMap.get("ConnectionPath");
							// No KVM connection path falls back to a serial lookup; if that also
							// yields null, the null is stored as the column value.
							if (szConnPath == null)
							{
								connPathMap = PushPullHelper.getConnectionPath(getDsViewInstance(), unit, colContents
										.get(RIP).toString(), "avctSerial",appName, portNum, rip, channel);
								szConnPath = (String) connPathMap.get("ConnectionPath");

							}
							// for 2nd column put connpath
							newColumns.add(szConnPath);
						}
						catch (Exception ex)
						{
							newColumns.add(""); // no conn path
							int i = 1;
						}
					}
					catch (Exception ex)
					{
						newColumns.add(""); //for 1st column put dsr name
						newColumns.add(""); // error
					}
				}
				newColumns.add(colContents.get(CHANNEL).toString());
				newColumns.add(colContents.get(RIP).toString());
				newColumns.add(portNum.toString());

				String delim = IndexHelperPRCI.getDelimiter();
				// Key parts are joined in the order port, rip, channel, MIB index; for example
				// port "3", rip "2", channel "1" and index "7" give "3", delimiter, "2",
				// delimiter, "1", delimiter, "7".
				IndexHelperPRCI newIndex = new IndexHelperPRCI(portNum + delim + colContents.get(RIP).toString() + delim
						+ colContents.get(CHANNEL).toString() + delim + mibIdx);
				newMap.put(newIndex.toString(), newColumns);
			}
			
			// Clearing before putAll drops the old MIB-index keys so only the rebuilt rows remain.
			fd.getPropertyOptionsMap("kvmTargetDevicesList").clear();
			fd.getPropertyOptionsMap("kvmTargetDevicesList").putAll(newMap);

		}
	}

	/**
	 * Pushes the names of the selected targets to the unit.
	 */
	public void executePushNames()
	{
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();

		Collection selectedItems = fd.getPropertyValues("kvmTargetDevicesList");

		NmmAsmpConnection conn = new NmmAsmpConnection();
		// The do-while(false) runs its body exactly once.
		do
		{
			try
			{
				Unit unit = new Unit(cd.getControllerEntityMap());
				conn.openConnection(unit);
				String name;
				Iterator iter = selectedItems.iterator();

				while (iter.hasNext())
				{
					IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());
					try
					{
						Unit tu = PushPullHelper.getKvmTargetUnit(unit, idx.getRip(), idx.getChannel());
						name = tu.getName();
						// A channel that is non-null, not "0" and not empty selects the
						// constructor that includes the channel; otherwise the name is pushed by
						// port and rip only, and a null or empty name is never pushed.
						if (idx.getChannel() != null && !(idx.getChannel().equalsIgnoreCase("0")) && !(idx.getChannel().equalsIgnoreCase("")))
						{
							if (name !=null && !name.equals(""))
							{
								PushPullKvmTargetObject po = new PushPullKvmTargetObject(name, idx.getPort(),
										idx.getRip(), idx.getChannel());
								po.pushName(conn);
							}
						}
						else
						{
							if (name !=null && !name.equals(""))
							{
								PushPullKvmTargetObject po = new PushPullKvmTargetObject(name, idx.getPort(),
										idx.getRip());
								po.pushName(conn);
							}
						}
					}
					catch (Exception ignore)
					{
						// IGNORE--ALLOW SELECTING ALL ITEMS AND ONLY PROCESS
						// VALID ENTRIES
					}
				}

				// Waits two seconds after the last push before finally closes the connection.
				Thread.sleep(2000);
			}
			catch (Exception e)
			{
				handleException(e);
			}
			finally
			{
				try
				{
					conn.closeConnection();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}
		while (false);

	}

	public void executePullNames()
	{
		ControllerData cd = this.getControllerData();
		FormData fd = cd.getCardForm();

		Collection selectedItems = fd.getPropertyValues("kvmTargetDevicesList");

		NmmAsmpConnection conn = new NmmAsmpConnection();
		do
		{
			try
			{
				Unit unit = new Unit(cd.getControllerEntityMap());
				conn.openConnection(unit);

				Iterator iter = selectedItems.iterator();

				while (iter.hasNext())
				{
					IndexHelperPRCI idx = new IndexHelperPRCI((String) iter.next());
					try
					{
						// The pull is addressed by the index part of the key alone, while rip and
						// channel are used only to find the local target.
						PushPullKvmTargetObject po = new PushPullKvmTargetObject(idx.getIndex());
						String name = po.pullName(conn);
						Unit cu = PushPullHelper.getKvmTargetUnit(unit, idx.getRip(), idx.getChannel());
						// The pulled name is stored on the local target unit object; nothing is
						// set when no target matches the rip and channel.
						if (cu != null) // the rip and index are in the current
										// connections list
							cu.setName(name); // update dsr or cim
					}
					catch (Exception ignore)
					{
						// IGNORE--ALLOW SELECTING ALL ITEMS AND ONLY PROCESS
						// VALID ENTRIES
					}

				}

				Thread.sleep(2000);
			}
			catch (Exception e)
			{
				handleException(e);
			}
			finally
			{
				try
				{
					conn.closeConnection();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}
		while (false);

	}
}
