/*
 * Collects one level of PLM navigation for a batch of ids and returns one map per call, keyed by
 * the id or reference that was asked about. expandProcessOneLevel opens every id in a single
 * openEntities call and then asks coreAccess, one reference at a time, for its child instances.
 * getProductOutputs and expandProductsRepOneLevel each read one named relation ("Outputs" or
 * "Representations") for every reference. The methods share no state, so they can be called in any
 * order.
 */
package com.lanvebex.ExportPPRServices;

import com.lanvebex.vplm.fctProcessAdvNav.interfaces.IVPLMFctProcessAdvNav;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * One-level navigations done for many roots at once.
 */
public class ExpandAndNavigateMultiRoot
{
	// Ids that do not open as a reference are left out.
	public static HashMap<String, PLMxRefInstanceEntity[]> expandProcessOneLevel(IPLMxCoreAccess coreAccess, IVPLMFctProcessAdvNav advNav, List<String> ids) throws PLMxModelerException
	{
		HashMap<String, PLMxRefInstanceEntity[]> ret = new HashMap<String, PLMxRefInstanceEntity[]>();
		// The ids are opened in one round trip. An id that did not open gives null from
		// entities.get, and null fails the instanceof test, so that id is skipped.
		HashMap<String, PLMxEntityDef> entities = advNav.openEntities(ids);
		for (String id : ids)
		{
			PLMxEntityDef entity = entities.get(id);
			if (entity instanceof PLMxReferenceEntity)
			{
				// The array of child instances is stored as the call returns it, under the id the
				// caller passed.
				ret.put(id, coreAccess.getChildrenInstances((PLMxReferenceEntity) entity, false).getRefInstances());
			}
		}
		return ret;
	}

	// Process references without outputs are left out.
	public static HashMap<String, List<String>> getProductOutputs(IPLMxCoreAccess coreAccess, Set<String> refs) throws PLMxModelerException
	{
		HashMap<String, List<String>> ret = new HashMap<String, List<String>>();
		for (String ref : refs)
		{
			String[] outputs = coreAccess.getRelatedPLMIDs(ref, "Outputs");
			// An empty array leaves the reference out, so callers test with containsKey rather
			// than looking for an empty list.
			if (outputs.length > 0)
				ret.put(ref, new ArrayList<String>(Arrays.asList(outputs)));
		}
		return ret;
	}

	public static HashMap<String, List<String>> expandProductsRepOneLevel(IPLMxCoreAccess coreAccess, Set<String> refs) throws PLMxModelerException
	{
		HashMap<String, List<String>> ret = new HashMap<String, List<String>>();
		for (String ref : refs)
		{
			// Unlike getProductOutputs, every reference gets an entry, even with no
			// representation. Wrapping in an ArrayList makes the list growable, which the
			// fixed-size list from Arrays.asList is not.
			ret.put(ref, new ArrayList<String>(Arrays.asList(coreAccess.getRelatedPLMIDs(ref, "Representations"))));
		}
		return ret;
	}
}
