// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.fctProcessAdvNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.HashMap;
import java.util.List;

public interface IVPLMFctProcessAdvNav
{
	HashMap<String, PLMxEntityDef> openEntities(List<String> plmids) throws PLMxModelerException;

	HashMap<String, PLMxEntityDef> openEntitiesWithAllExtensions(List<String> plmids) throws PLMxModelerException;

	HashMap<String, String> getDisciplines(List<String> plmids, String type) throws PLMxModelerException;

	String getDiscipline(String plmid) throws PLMxModelerException;

	PLMxEntityDef getEntity(String plmid) throws PLMxModelerException;

	HashMap<String, String> getAttribMulti(List<String> plmids, String attributeName, String type) throws PLMxModelerException;

	PLMxRefInstanceEntity[][] getFixationsOccFromFastenProcess(PLMxRefInstanceEntity fasten) throws PLMxModelerException;
}
