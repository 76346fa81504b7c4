package com.lanvebex.ExportPPRServices;

import com.lanvebex.vplm.fctProcessAdvNav.interfaces.IVPLMFctProcessAdvNav;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 * Helpers of the export: PLMID parts, XML escaping, quoted splitting, and the reads of the
 * PLM server that the export groups in one place.
 */
public class VPLMJExportServices
{
	// A reference PLMID is "physicalid|majorid"; without '|' both parts are the whole PLMID.
	public static String getPhysicalID(String plmid)
	{
		int bar = plmid.indexOf('|');
		// For example, "P1|M1" gives "P1" here and "M1" from getMajorID.
		return (bar < 0) ? plmid : plmid.substring(0, bar);
	}

	public static String getMajorID(String plmid)
	{
		int bar = plmid.indexOf('|');
		return (bar < 0) ? plmid : plmid.substring(bar + 1);
	}

	public static String escapeXml(String s)
	{
		// '&' must be replaced first. Otherwise the '&' of the entities added after it would be
		// escaped again: "<" would become "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// The last of the max pieces keeps the rest of s, separators included.
	public static ArrayList<String> split(String s, char sep, int max)
	{
		ArrayList<String> pieces = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A quote only toggles the quoted state and has no escape, so a doubled quote reopens
			// and closes. Quotes stay in the pieces.
			if (c == '"')
				quoted = !quoted;
			else if (c == sep && !quoted && pieces.size() < max - 1)
			{
				pieces.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// An unmatched quote gives null, not pieces.
		if (quoted)
			return null;
		pieces.add(s.substring(start));
		return pieces;
	}

	// In the dictionary's order, so that the IdentifierSet elements come out the same each time.
	public static HashMap<String, String> getIdentifierSet(Context context, PLMxEntityDef entity)
	{
		String[] names = VPLMCoreDictionaryFactory.createInstance().getDictionary().getType(context, "PLMCoreReference").getIdentifierSetAttributeNames(context);
		Hashtable attributes = entity.getAttributes();
		HashMap<String, String> ret = new LinkedHashMap<String, String>();
		for (String name : names)
		{
			// Only String values and String[] values (joined with ';') are kept. Missing
			// attributes and other types are left out.
			Object value = (attributes == null) ? null : attributes.get(name);
			if (value instanceof String)
				ret.put(name, (String) value);
			else if (value instanceof String[])
				ret.put(name, String.join(";", (String[]) value));
		}
		return ret;
	}

	// Outputs may hang on any revision of a process family, so every revision is looked at.
	public static void getMinorVersions(IPLMxCoreAccess coreAccess, Set<String> refs, HashMap<String, String> minorMap, Context context) throws PLMxModelerException
	{
		for (String ref : refs)
		{
			for (String revision : coreAccess.getRelatedPLMIDs(ref, "Revisions"))
				minorMap.put(revision, getMajorID(revision));
		}
	}

	/**
	 * Units under which each instance ("Instances") or occurrence path ("Occurrences") below the
	 * roots is valid: unitNames[i] ("Family/Version/Rank") holds where filterNames[i] lets the
	 * expansion through. plmidOnly and simplifiedDataset only shape what a server sends back.
	 */
	public static VPLMJExportConfigInfos getConfigInfos(PLMCoreModelerSession session, Context context, String key, PLMxEntityDef[] roots,
		IPLMCoreExpand expander, String[] types, List unitNames, List<VPLMJExportUnitInfos> allUnitInfos, List filterNames,
		String mode, boolean noFasten, boolean plmidOnly, boolean filterRemoveMaterial, boolean filterFasten, boolean simplifiedDataset)
		throws Exception
	{
		VPLMJExportConfigInfos ret = new VPLMJExportConfigInfos();
		// Any mode other than "Instances" keys units by occurrence path.
		boolean byInstance = "Instances".equals(mode);
		// The discipline filters only apply in "Instances" mode. Occurrence paths keep
		// RemoveMaterial and Fasten references.
		boolean skipRemoveMaterial = byInstance && filterRemoveMaterial;
		boolean skipFasten = byInstance && (noFasten || filterFasten);
		IVPLMFctProcessAdvNav advNav = null;
		// The modeler is only fetched when a filter applies. Otherwise disciplines stays empty and
		// no path is skipped.
		if (skipRemoveMaterial || skipFasten)
		{
			advNav = (IVPLMFctProcessAdvNav) session.getModeler("com.lanvebex.vplm.fctProcessAdvNav.implementation.VPLMFctProcessAdvNav");
		}
		// Shared by all units and roots, so each reference's discipline is asked for once per
		// call.
		HashMap<String, String> disciplines = new HashMap<String, String>();

		for (int i = 0; i < unitNames.size(); i++)
		{
			// Each unit name needs at least three '/' parts. Any after the third are ignored.
			String[] parts = ((String) unitNames.get(i)).split("/");
			VPLMJExportUnitInfos unit = new VPLMJExportUnitInfos(parts[0], parts[1], parts[2]);
			// allUnitInfos is shared between threads. Locking the list itself keeps the check and
			// the add together, so other writers must lock the same list.
			synchronized (allUnitInfos)
			{
				boolean known = false;
				for (VPLMJExportUnitInfos other : allUnitInfos)
					known |= other.compareTo(unit) == 0;
				if (!known)
					allUnitInfos.add(unit);
			}

			// filterNames is read at the same index as unitNames, so it must be at least as long.
			String filter = (String) filterNames.get(i);
			for (PLMxEntityDef root : roots)
			{
				// Roots are recorded even when their expansion finds nothing.
				ret.refPLMIDList.add(root.getPLMIdentifier());
				PLMxRefInstanceEntity[][] paths = expander.expand((PLMxReferenceEntity) root, types, filter);
				if (advNav != null)
					readDisciplines(advNav, paths, disciplines);
				for (PLMxRefInstanceEntity[] path : paths)
				{
					boolean skip = false;
					StringBuilder occurrence = new StringBuilder();
					for (PLMxRefInstanceEntity instance : path)
					{
						String discipline = disciplines.get(instance.getRefPLMIdentifier());
						// The whole path is dropped once any reference on it has a filtered
						// discipline, so everything below a RemoveMaterial or Fasten reference
						// goes too.
						skip = skip || (skipRemoveMaterial && "RemoveMaterial".equals(discipline)) || (skipFasten && "Fasten".equals(discipline));
						// The occurrence key joins the instance PLMIDs with '\', e.g. "I1\I2\I3".
						if (occurrence.length() > 0)
							occurrence.append('\\');
						occurrence.append(instance.getPLMIdentifier());
					}
					if (skip)
						continue;
					// Each path must hold at least one instance.
					PLMxRefInstanceEntity last = path[path.length - 1];
					// By instance, an instance reached through several paths gathers the units of
					// all of them under one key.
					ret.addUnitConfigInfos(byInstance ? last.getPLMIdentifier() : occurrence.toString(), unit);
					ret.refPLMIDList.add(last.getRefPLMIdentifier());
				}
			}
		}
		return ret;
	}

	// One call for the references of all paths not read yet; a reference without discipline is not asked twice.
	private static void readDisciplines(IVPLMFctProcessAdvNav advNav, PLMxRefInstanceEntity[][] paths, HashMap<String, String> disciplines) throws PLMxModelerException
	{
		// A LinkedHashSet asks for each reference once per call, in first-seen order.
		LinkedHashSet<String> unread = new LinkedHashSet<String>();
		for (PLMxRefInstanceEntity[] path : paths)
		{
			for (PLMxRefInstanceEntity instance : path)
			{
				if (!disciplines.containsKey(instance.getRefPLMIdentifier()))
					unread.add(instance.getRefPLMIdentifier());
			}
		}
		if (unread.isEmpty())
			return;
		HashMap<String, String> read = advNav.getDisciplines(new ArrayList<String>(unread), "PLMCORE/PLMCoreReference");
		for (String ref : unread)
			disciplines.put(ref, read.get(ref));
	}
}
