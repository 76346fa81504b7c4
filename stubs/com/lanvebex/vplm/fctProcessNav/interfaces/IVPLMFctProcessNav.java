// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.fctProcessNav.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public interface IVPLMFctProcessNav
{
	PLMxReferenceEntity getImplementedObject(PLMxReferenceEntity process) throws PLMxModelerException;

	PLMxEntityDef[] getImplementedObject(PLMxRefInstanceEntity[] instancePath) throws PLMxModelerException;

	PLMxRefInstanceEntity[] getDataReqPreviousProcessForExport(PLMxRefInstanceEntity inst, boolean b) throws PLMxModelerException;

	PLMxRefInstanceEntity[] getDataReqNextProcessForExport(PLMxRefInstanceEntity inst, boolean b) throws PLMxModelerException;
}
