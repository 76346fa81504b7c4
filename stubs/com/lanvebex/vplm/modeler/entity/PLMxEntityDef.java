// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

public class PLMxEntityDef
{
	private final String plmid;
	private final Hashtable attributes;

	public PLMxEntityDef(String plmid, Hashtable attributes)
	{
		this.plmid = plmid;
		this.attributes = attributes;
	}

	public String getPLMIdentifier()
	{
		return plmid;
	}

	public Hashtable getAttributes()
	{
		return attributes;
	}
}
