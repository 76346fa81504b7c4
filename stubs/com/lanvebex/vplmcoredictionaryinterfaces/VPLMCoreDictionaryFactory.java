// Stands in for the PLM server's Java API.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public class VPLMCoreDictionaryFactory
{
	private static final IVPLMCoreDictionaryType CORE_REFERENCE = new IVPLMCoreDictionaryType()
	{
		public String getMaturityAttributeName(Context ctx)
		{
			return "V_maturity";
		}

		public String getModificationAttributeName(Context ctx)
		{
			return "V_modified";
		}

		public String[] getIdentifierSetAttributeNames(Context ctx)
		{
			return new String[] { "PLM_ExternalID", "V_revision" };
		}
	};

	public static VPLMCoreDictionaryFactory createInstance()
	{
		return new VPLMCoreDictionaryFactory();
	}

	public IVPLMCoreDictionary getDictionary()
	{
		return (ctx, typeName) -> CORE_REFERENCE;
	}
}
