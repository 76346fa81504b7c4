// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

public class PLMxReferenceEntity extends PLMxEntityDef
{
	public PLMxReferenceEntity(String plmid, Hashtable attributes)
	{
		super(plmid, attributes);
	}

	public PLMxRefInstanceEntity[] getRefInstances()
	{
		return new PLMxRefInstanceEntity[0];
	}
}
