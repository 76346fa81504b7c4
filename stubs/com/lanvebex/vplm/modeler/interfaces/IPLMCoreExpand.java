// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler.interfaces;

import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public interface IPLMCoreExpand
{
	PLMxRefInstanceEntity[][] expand(PLMxReferenceEntity root, String[] types, String filterName) throws PLMxModelerException;
}
