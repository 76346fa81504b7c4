// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler.entity;

import java.util.Hashtable;

public class PLMxRefInstanceEntity extends PLMxEntityDef
{
	private final String refPLMID;
	private final String ownerPLMID;

	public PLMxRefInstanceEntity(String plmid, Hashtable attributes, String refPLMID, String ownerPLMID)
	{
		super(plmid, attributes);
		this.refPLMID = refPLMID;
		this.ownerPLMID = ownerPLMID;
	}

	public String getRefPLMIdentifier()
	{
		return refPLMID;
	}

	public String getOwnerPLMIdentifier()
	{
		return ownerPLMID;
	}
}
