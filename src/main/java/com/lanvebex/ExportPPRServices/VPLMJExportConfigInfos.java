package com.lanvebex.ExportPPRServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The units under which each instance (or occurrence path "I1\I2\I3") is valid, and the
 * references met while computing them.
 */
public class VPLMJExportConfigInfos
{
	/**
	 * Key is an instance PLMID or an occurrence path, mapped to its units. No two units of a key
	 * compare equal.
	 */
	public HashMap<String, List<VPLMJExportUnitInfos>> InstListMap = new HashMap<String, List<VPLMJExportUnitInfos>>();
	public HashSet<String> refPLMIDList = new HashSet<String>();

	/**
	 * Synchronized because several threads add to the same object.
	 */
	public synchronized void addUnitConfigInfos(String key, VPLMJExportUnitInfos unit)
	{
		List<VPLMJExportUnitInfos> list = InstListMap.get(key);
		if (list != null)
		{
			for (VPLMJExportUnitInfos known : list)
			{
				// Equality is compareTo, so ranks "09" and "9" count as the same unit.
				if (known.compareTo(unit) == 0)
					return;
			}
		}
		// A new list each time: callers may put a shared list straight into InstListMap
		// (the implement loop puts the list of all units), which must not grow here.
		List<VPLMJExportUnitInfos> newList = (list == null) ? new ArrayList<VPLMJExportUnitInfos>() : new ArrayList<VPLMJExportUnitInfos>(list);
		newList.add(unit);
		InstListMap.put(key, newList);
	}

	public synchronized void addUnitConfigInfosList(String key, List<VPLMJExportUnitInfos> list)
	{
		// A null or empty list adds nothing and creates no key.
		if (list == null)
			return;
		for (VPLMJExportUnitInfos unit : list)
			addUnitConfigInfos(key, unit);
	}
}
