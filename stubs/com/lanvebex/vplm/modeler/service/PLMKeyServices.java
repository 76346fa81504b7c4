// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler.service;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.Hashtable;

import org.w3c.dom.Element;

import standin.PLMData;

public class PLMKeyServices
{
	public static Hashtable getPLMKeyInfos(String key) throws PLMxModelerException
	{
		Hashtable infos = new Hashtable();
		Element user = key == null ? null : PLMData.get().findUser("Key", key);
		if (user != null)
		{
			infos.put("user", user.getAttribute("Name"));
			infos.put("passwd", user.getAttribute("Passwd"));
			infos.put("context", user.getAttribute("Context"));
		}
		return infos;
	}
}
