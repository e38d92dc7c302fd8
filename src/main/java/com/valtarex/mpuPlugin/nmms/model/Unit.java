package com.valtarex.mpuPlugin.nmms.model;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.mpuPlugin.services.Nmm;
import com.valtarex.mpuPlugin.services.NmmOperationException;
import com.valtarex.mpuPlugin.services.NmmService;
import com.valtarex.mpuPlugin.utils.RepositoryHandler;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Unit
{

	public static final long OID_NULL = -1;

	public static final int MAX_LENGTH_NAME = 64;

	public static final int TYPE_APPLIANCE = 1;

	public static final int TYPE_TARGET_DEVICE = 2;

	public static final int TYPE_CASCADE_DEVICE = 3;

	public static final int TYPE_SOFTWARE = 4;

	public static final int TYPE_COMPUTER_CHASSIS = 5;

	public static final int TYPE_COMPUTER_CARD = 6;

	public static final int TYPE_SENSOR = 7;

	/** Unit is not manageable by any NMM. */
	public static final int TYPE_UNMANAGED = 100;

	/** Unit is handled by some NMM. */
	public static final int TYPE_CONTROLLER = 101;

	protected Map m_entityMap = null;

	protected Nmm m_nmm = null;

	/**
	 * Constructor for cascade devices.
	 * 
	 * @param nmm
	 *            The NMM who handles the cascade device.
	 * @param entityMap
	 *            The cascade device as cascade device.
	 */
	public Unit(Nmm nmm, Map entityMap)
	{
		m_nmm = nmm;
		m_entityMap = entityMap;

		// The NMM may be null here, as isPdu passes it; it is only handed on to the connections
		// this unit creates.
		checkExtendedProperties();
	}

	/**
	 * Constructor for non cascade devices.
	 * 
	 * @param entityMap
	 *            The non cascade device.
	 */
	public Unit(Map entityMap) throws NmmOperationException
	{
		String type = (String) entityMap.get("AvctType");
		// With no AvctType in the map, the type passed on is null; any failure of the lookup ends
		// the constructor.
		m_nmm = NmmService.getInstance().findNmmByEntityType(type);
		m_entityMap = entityMap;

		checkExtendedProperties();
	}

	/**
	 * Constructor for non cascade devices. Queries the database to fill the map with available information.
	 * 
	 * @param oid
	 *            Repository oid of the device
	 * @throws NmmOperationException
	 *             When the repository could not be accessed.
	 */
	public Unit(long oid) throws NmmOperationException
	{
		m_entityMap = new HashMap();
		m_entityMap.put("AvctOid", new Long(oid));

		// Query the database for information for given oid
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctUnit");

		Map queryAttributesMap = new HashMap();
		queryAttributesMap.put("AvctOid", new Long(oid));
		queryMap.put("AvctQueryAttributes", queryAttributesMap);

		try
		{
			// Only DSViewException is wrapped. An empty result makes get(0) throw
			// IndexOutOfBoundsException, and the NMM lookup may throw NmmOperationException; both
			// pass to the caller unchanged.
			List resultsList = RepositoryHandler.getInstance().getElements(queryMap);

			// There can only be one element!
			Map thisUnit = (Map) resultsList.get(0);

			// Add all properties of this object
			m_entityMap.putAll(thisUnit);

			// Now, we know what type it is
			String szType = (String) thisUnit.get("AvctType");
			m_nmm = NmmService.getInstance().findNmmByEntityType(szType);

		}
		catch (DSViewException dse)
		{
			throw new NmmOperationException("unable to access the database for oid");
		}

	}

	/**
	 * Constructor with a known controlling NMM.
	 * <p>
	 * 
	 * @param nmm
	 *            The controlling NMM.
	 * @param oid
	 *            The repository oid of the device
	 * @throws NmmOperationException
	 *             When the repository could not be accessed.
	 */
	public Unit(Nmm nmm, long oid) throws NmmOperationException
	{
		// This constructor never calls checkExtendedProperties, so the map holds only what the
		// repository returned for the oid.
		m_entityMap = new HashMap();
		m_entityMap.put("AvctOid", new Long(oid));

		// Query the database for information for given oid
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctUnit");

		Map queryAttributesMap = new HashMap();
		queryAttributesMap.put("AvctOid", new Long(oid));
		queryMap.put("AvctQueryAttributes", queryAttributesMap);

		try
		{
			List resultsList = RepositoryHandler.getInstance().getElements(queryMap);

			// There can only be one element!
			Map thisUnit = (Map) resultsList.get(0);

			// Add all properties of this object
			m_entityMap.putAll(thisUnit);

			String szType = (String) thisUnit.get("AvctType");
			m_nmm = nmm;

		}
		catch (DSViewException dse)
		{
			throw new NmmOperationException("unable to access the database for oid");
		}
	}

	public void checkExtendedProperties()
	{
		// Any failure while loading the extended properties is ignored.
		if (!m_entityMap.containsKey("AvctExtendedProperties") && getOid() != OID_NULL)
		{
			Unit tmpUnit;
			try
			{
				// This constructor is used because it does not call checkExtendedProperties
				// itself, so no lookup repeats here. If the stored unit has no extended
				// properties, putAll receives null and throws, and the catch below leaves the map
				// without the key.
				tmpUnit = new Unit(m_nmm, getOid());
				if (tmpUnit.getEntityMap().containsKey("AvctExtendedProperties"))
				{
					// NOP
				}
				// The properties are copied into a new HashMap rather than shared with the
				// temporary unit's map.
				HashMap extMap = new HashMap();
				extMap.putAll((Map) tmpUnit.getEntityMap().get("AvctExtendedProperties"));
				m_entityMap.put("AvctExtendedProperties", extMap);
			}
			catch (Exception e)
			{
				// No extended properties found
				return;
			}
		}
	}

	public Nmm getNmm()
	{
		return m_nmm;
	}

	public Map getEntityMap()
	{
		return m_entityMap;
	}

	public String getType()
	{
		String value = (String) m_entityMap.get("AvctType");
		if (value == null)
		{
			// A missing type gives an empty string, so the NMM lookup and string comparisons never
			// see null.
			return "";
		}
		return value;
	}

	public String getIpAddress() throws UnknownHostException
	{
		// A missing address is reported as UnknownHostException rather than as null.
		String ipAddress = (String) m_entityMap.get("AvctAddress");

		if (ipAddress == null)
		{
			throw new UnknownHostException();
		}
		return ipAddress;
	}

	public String getName()
	{
		String name = (String) m_entityMap.get("AvctName");

		if (name == null)
		{
			return "no name";
		}
		return name;
	}

	/**
	 * Sets a new name for this unit and updates the repository.
	 * 
	 * @param name
	 *            new entity name
	 */
	public void setName(String name) throws DSViewException
	{
		// Store the name in the repository.
		HashMap updateMap = new HashMap();
		updateMap.put("AvctClassification", "avctUnit");
		updateMap.put("AvctOid", m_entityMap.get("AvctOid"));
		updateMap.put("AvctName", name);
		// The repository is updated before the local map, so if the update throws, the old name is
		// kept.
		RepositoryHandler.getInstance().updateElement(updateMap);

		// Store the name in the internal map.
		m_entityMap.put("AvctName", name);
	}

	/**
	 * Writes the extended properties of this unit to the repository.
	 */
	public void updateExtendedProperties() throws DSViewException
	{

		HashMap updateMap = new HashMap();
		updateMap.put("AvctClassification", "avctUnit");
		updateMap.put("AvctOid", m_entityMap.get("AvctOid"));
		updateMap.put("AvctExtendedProperties", m_entityMap.get("AvctExtendedProperties"));
		RepositoryHandler.getInstance().updateElement(updateMap);

	}

	public void updateCerts(Map certsMap)
	{
		// Entries in certsMap overwrite existing keys of the same name. Nothing is written to the
		// repository.
		m_entityMap.putAll(certsMap);
	}

	public long getOid()
	{
		// This throws if AvctOid is missing or is not a Long.
		return ((Long) m_entityMap.get("AvctOid")).longValue();
	}

	public boolean isAppliance()
	{
		// AvctCategory must be an ArrayList or absent; absent means the category test is false.
		ArrayList al = (ArrayList) m_entityMap.get("AvctCategory");
		if (al != null)
		{
			if (al.contains("avctCategoryAppliance"))
			{
				return true;
			}
		}
		return false;
	}

	public List getCategory()
	{
		// Only a null map yields an empty list; a map without AvctCategory yields null.
		if (m_entityMap == null)
			return Collections.EMPTY_LIST;
		return (List) m_entityMap.get("AvctCategory");
	}

	public boolean isTargetDevice()
	{
		ArrayList al = (ArrayList) m_entityMap.get("AvctCategory");
		if (al != null)
		{
			if (al.contains("avctCategoryTargetDevice"))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isPdu()
	{
		if (isCascadeDevice())
		{
			// Check to determine if this is a PDU
			Unit unit = new Unit(null, m_entityMap);
			List<UnitConnection> conns = unit.getUserSideUnitMappings();
			if (conns == null)
			{
				return false;
			}
			for (Iterator<UnitConnection> iter = conns.iterator(); iter.hasNext();)
			{
				UnitConnection uc = iter.next();
				// Power connection types
				if (uc.getType() == UnitConnection.TYPE_SPC || uc.getType() == UnitConnection.TYPE_PMD)
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public boolean isController()
	{
		return false;
	}

	/** Target has a metered power plug. */
	public static final String HAS_METERED_POWER = "AvctIsMeteredPower";

	public boolean targetHasMeteredPower()
	{
		// Only targets or PDU can have metered power
		if (isTargetDevice() || isPdu())
		{
			if (m_entityMap.containsKey("AvctExtendedProperties"))
			{
				Map extMap = (Map) m_entityMap.get("AvctExtendedProperties");
				if (extMap.containsKey(HAS_METERED_POWER))
				{
					// The value is compared through toString, ignoring case, so both a Boolean and
					// the string "true" count.
					if (extMap.get(HAS_METERED_POWER).toString().equalsIgnoreCase("true"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Target device has a switched power plug and the power can be switched via NMM. */
	public static final String CAN_SWITCH_POWER = "AvctIsSwitchedPower";

	/**
	 * Does this target support NMM power commands? This does not apply to power strips ...
	 */
	public boolean targetCanSwitchPower()
	{
		// Only targets can have switched power
		if (isTargetDevice())
		{

			if (m_entityMap.containsKey("AvctExtendedProperties"))
			{
				Map extMap = (Map) m_entityMap.get("AvctExtendedProperties");
				if (extMap.containsKey(CAN_SWITCH_POWER))
				{
					if (extMap.get(CAN_SWITCH_POWER).toString().equalsIgnoreCase("true"))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
			// A target with no extended properties, or with no CAN_SWITCH_POWER entry, counts as
			// switchable. Only an explicit value other than "true" turns power switching off.
			return true;
		}
		return false;
	}

	/**
	 * Get a list of all <code>UnitConnection</code>'s between this device and it's host.
	 * 
	 * @return List of unit connections or <code>null</code> if the repository could not be queried.
	 */
	public List getUserSideUnitMappings()
	{
		// Query the database for a list of userside connections
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");

		Map queryAttributesMap = new HashMap();

		// User-side connections are those where this unit is the Z end; target-side ones use the A
		// end.
		Map zend = new HashMap();
		zend.put("AvctClassification", "avctUnit");
		zend.put("AvctOid", m_entityMap.get("AvctOid"));
		queryAttributesMap.put("AvctZEnd", zend);
		queryMap.put("AvctQueryAttributes", queryAttributesMap);

		try
		{
			List resultsList = RepositoryHandler.getInstance().getElements(queryMap);
			return createConnections(resultsList);
		}
		catch (DSViewException dse)
		{
			// Null means the query failed, while an empty list means it found no connections;
			// callers test for null.
			return null;
		}
	}

	/**
	 * Get a single UnitConnection.
	 * 
	 * @param connId
	 *            The connection id to use.
	 * @return UnitConnection or <code>null</code> for nothing.
	 */
	public UnitConnection getUserSideUnitMapping(String connId)
	{
		// The cast relies on createConnections always returning an ArrayList.
		ArrayList<UnitConnection> al = (ArrayList<UnitConnection>) getUserSideUnitMappings();

		if (al == null)
		{
			return null;
		}

		ListIterator<UnitConnection> iter = al.listIterator();
		while (iter.hasNext())
		{
			UnitConnection uc = iter.next();
			if (uc.getConnectionId().equals(connId))
			{
				return uc;
			}
		}
		return null;
	}

	/**
	 * Get a list of all UnitConnections between this device and it's targets.
	 * 
	 * @return List of unit connections or <code>null</code> if the repository could not be queried.
	 */
	public List getTargetSideUnitMappings()
	{
		// Query the database for a list of targetside connections
		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctConnection");

		Map queryAttributesMap = new HashMap();

		Map aend = new HashMap();
		aend.put("AvctClassification", "avctUnit");
		aend.put("AvctOid", m_entityMap.get("AvctOid"));
		queryAttributesMap.put("AvctAEnd", aend);
		queryMap.put("AvctQueryAttributes", queryAttributesMap);

		try
		{
			List resultsList = RepositoryHandler.getInstance().getElements(queryMap);
			return createConnections(resultsList);
		}
		catch (DSViewException dse)
		{
			return null;
		}
	}

	/**
	 * Get a UnitConnection between this device and its targets using its connection id.
	 * 
	 * @param connId
	 *            The connection id to use.
	 * @return UnitConnection or <code>null</code> for nothing.
	 */
	public UnitConnection getTargetSideUnitMapping(String connId)
	{
		ArrayList<UnitConnection> al = (ArrayList<UnitConnection>) getTargetSideUnitMappings();
		if (al == null)
		{
			return null;
		}

		ListIterator<UnitConnection> iter = al.listIterator();
		while (iter.hasNext())
		{
			UnitConnection uc = iter.next();
			if (uc.getConnectionId().equals(connId))
			{
				return uc;
			}
		}
		return null;
	}

	/**
	 * Get the appliance or switch that controls this device.
	 * 
	 * @return The appliance or switch who controls this device
	 */
	public Unit getControllingUnit()
	{
		// If the device is an Appliance, then it is
		// the controlling unit.
		if (this.isAppliance())
		{
			return this;
		}

		// If the device is a cascade device, then we need to
		// find its controlling unit. It must have
		// a user side connection via KVM, SPC or PMD.
		if (this.isCascadeDevice())
		{
			ArrayList<UnitConnection> al = (ArrayList<UnitConnection>) getUserSideUnitMappings();
			if (al == null)
			{
				return null;
			}

			ListIterator<UnitConnection> iter = al.listIterator();
			while (iter.hasNext())
			{
				UnitConnection uc = iter.next();
				String connType = uc.getConnectionType();
				if (connType.equals("avctKvm")
						|| connType.equals("avctSpc")
						|| connType.equals("avctPmd"))
				{
					// As long as the NMM can take the entity, we can take it.
					Unit cu = uc.getUserSideUnit();
					try
					{
						// The lookup serves only as a test: if no NMM accepts the entity type, it
						// throws and the connection is skipped.
						NmmService.getInstance().findNmmByEntityType(cu.getType());
						return cu;
					}
					catch (Exception e)
					{
						// Ignore errors, we just skip that connection.
					}
				}
			}
		}

		// If the device is a target device, then we have to find
		// either a userside connection and the device who controls
		// the userside unit. This unit must either be an appliance
		// or it must be a cascade device.
		else if (this.isTargetDevice())
		{
			ArrayList<UnitConnection> al = (ArrayList<UnitConnection>) getUserSideUnitMappings();
			if (al == null)
			{
				return null;
			}

			ListIterator<UnitConnection> iter = al.listIterator();
			while (iter.hasNext())
			{
				UnitConnection uc = iter.next();
				String connType = uc.getConnectionType();
				if (connType.equals("avctKvm")
						|| connType.equals("avctPower"))
				{
					// Determine if the other side is cascadable
					// if yes then use recursion to find the controlling unit.
					Unit un = uc.getUserSideUnit();
					if (un.isCascadeDevice())
					{
						// The first cascade device found on a KVM or power connection decides the
						// result, even when its own controlling unit is null. Later connections
						// are not tried.
						return un.getControllingUnit();
					}
					try
					{
						NmmService.getInstance().findNmmByEntityType(un.getType());
						return un;
					}
					catch (Exception e)
					{
						// Ignore errors, we just skip that connection.
					}
				}
			}
		}

		// If there is no controlling unit, then nobody manages the device.
		return null;
	}

	protected List createConnections(List resultsList)
	{
		ArrayList connList = new ArrayList();
		Iterator iter = resultsList.iterator();
		while (iter.hasNext())
		{
			// Each repository result must be a HashMap. Every connection is given this unit's NMM,
			// which may be null.
			HashMap connMap = (HashMap) iter.next();
			UnitConnection uc = new UnitConnection(m_nmm, connMap);
			connList.add(uc);
		}
		return connList;
	}

	/*
	 * Entity type determination.
	 */

	public boolean isCascadeDevice()
	{
		ArrayList al = (ArrayList) m_entityMap.get("AvctCategory");
		if (al != null)
		{
			if (al.contains("avctCategoryCascadeDevice"))
			{
				return true;
			}
		}
		return false;
	}

	/*
	 * Static query functions.
	 */

	public static Unit findByIpAddress(String address)
	{
		return null;
	}

	public static Unit find(String query)
	{
		return null;
	}

	public static Unit find(Long oid)
	{
		return null;
	}
	
	public static Map getUnitMap(Long oid) throws DSViewException
	{
		RepositoryService repositoryService = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView()
				.getRepositoryService();
		Map filterMap = new HashMap();
		filterMap.put("AvctOid", oid);

		Map queryMap = new HashMap();
		queryMap.put("AvctClassification", "avctQueryFilter");
		queryMap.put("AvctQueryClassification", "avctUnit");
		queryMap.put("AvctQueryAttributes", filterMap);

		// This reads the repository service directly and returns a single element, not a list.
		return repositoryService.getElement(queryMap);
	}

}
