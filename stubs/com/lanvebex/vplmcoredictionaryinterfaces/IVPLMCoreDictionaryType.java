// Stands in for the PLM server's Java API.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionaryType
{
	String getMaturityAttributeName(Context ctx);

	String getModificationAttributeName(Context ctx);

	String[] getIdentifierSetAttributeNames(Context ctx);
}
