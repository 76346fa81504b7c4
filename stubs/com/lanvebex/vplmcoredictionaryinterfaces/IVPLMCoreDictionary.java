// Stands in for the PLM server's Java API.
package com.lanvebex.vplmcoredictionaryinterfaces;

import matrix.db.Context;

public interface IVPLMCoreDictionary
{
	IVPLMCoreDictionaryType getType(Context ctx, String typeName);
}
