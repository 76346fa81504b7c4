// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler;

import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.Set;

import standin.PLMData;

public class PLMCoreModelerSession
{
	private static final Set<String> MODELERS = Set.of(
		"com.lanvebex.vplm.fctProcessAdvNav.implementation.VPLMFctProcessAdvNav",
		"com.lanvebex.vplm.fctProcessNav.implementation.VPLMFctProcessNav",
		"com.lanvebex.vplm.productNav.implementation.VPLMProductNav",
		"com.lanvebex.vplm.ProductionSystemNav.implementation.VPLMProductionSystemNav");

	private final PLMData data;

	private PLMCoreModelerSession(PLMData data)
	{
		this.data = data;
	}

	public static PLMCoreModelerSession getPLMCoreModelerSession(String user, String passwd, String context) throws PLMxModelerException
	{
		if (user == null)
			return null;
		PLMData data = PLMData.get();
		return data.findUser("Name", user, "Passwd", passwd) == null ? null : new PLMCoreModelerSession(data);
	}

	public void openSession() throws PLMxModelerException
	{
	}

	public void closeSession(boolean b) throws PLMxModelerException
	{
	}

	public IPLMxCoreAccess getVPLMAccess()
	{
		return data;
	}

	public Object getModeler(String implementationClassName)
	{
		return MODELERS.contains(implementationClassName) ? data : null;
	}
}
