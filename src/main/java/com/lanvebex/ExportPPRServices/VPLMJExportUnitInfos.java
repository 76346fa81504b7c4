package com.lanvebex.ExportPPRServices;

/**
 * One unit of a configuration: a rank of a family version, e.g. family A, version 1, rank 3.
 */
public class VPLMJExportUnitInfos implements Comparable<VPLMJExportUnitInfos>
{
	/**
	 * unitFamilly is the family name.
	 */
	public String unitFamilly;
	public String unitVersion;
	public String unitRank;

	public VPLMJExportUnitInfos(String family, String version, String rank)
	{
		unitFamilly = family;
		unitVersion = version;
		unitRank = rank;
	}

	// Ranks compare as numbers so that the writer can group consecutive ranks into intervals.
	public int compareTo(VPLMJExportUnitInfos other)
	{
		// Family and version compare as text, so version "10" sorts before "9".
		int ret = unitFamilly.compareTo(other.unitFamilly);
		if (ret == 0)
			ret = unitVersion.compareTo(other.unitVersion);
		if (ret == 0)
			ret = Integer.compare(Integer.parseInt(unitRank), Integer.parseInt(other.unitRank));
		return ret;
	}
}
