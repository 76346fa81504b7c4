// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.interfaces.access;

import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public interface IPLMxCoreAccess
{
	PLMxJResultSet searchRefOrRep(String query, boolean b, int first, int max) throws PLMxModelerException;

	PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity ref, boolean b) throws PLMxModelerException;

	PLMxJResultSet getProperties(String plmid) throws PLMxModelerException;

	String[] getRelatedPLMIDs(String plmid, String relation) throws PLMxModelerException;
}
