// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.ProductionSystemNav.interfaces;

import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import matrix.db.Context;

public interface IVPLMProductionSystemNav
{
	Context getM1ContextFromVPLMSession(String plmKey) throws PLMxModelerException;
}
