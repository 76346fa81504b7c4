package com.lanvebex.ExportPPRServices;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Reads the units of a model effectivity from its compiled form, e.g. "M1/1/1-3;M1/2/5":
 * ranks 1 to 3 of version 1 and rank 5 of version 2 of model M1.
 */
public class EffectivityManager
{
	/**
	 * Model names an entry must start with; entries of any other model add no unit.
	 */
	private List _models;

	public EffectivityManager(Context context, List models, String logFile)
	{
		_models = models;
	}

	// Entries of other models are ignored.
	public List<VPLMJExportUnitInfos> getConfigInfos(String compiledForm) throws Exception
	{
		List<VPLMJExportUnitInfos> ret = new ArrayList<VPLMJExportUnitInfos>();
		for (String entry : compiledForm.split(";"))
		{
			String[] parts = entry.trim().split("/");
			if (!_models.contains(parts[0]) || parts.length != 3)
				continue;
			// A rank field is a range or one rank: "1-3" gives ranks 1, 2 and 3, "5" gives 5
			// alone. A rank that is not a number throws NumberFormatException.
			int dash = parts[2].indexOf('-');
			int first = Integer.parseInt(dash < 0 ? parts[2] : parts[2].substring(0, dash));
			int last = Integer.parseInt(dash < 0 ? parts[2] : parts[2].substring(dash + 1));
			// When the last rank is below the first, the entry adds nothing.
			for (int rank = first; rank <= last; rank++)
				ret.add(new VPLMJExportUnitInfos(parts[0], parts[1], String.valueOf(rank)));
		}
		return ret;
	}
}
