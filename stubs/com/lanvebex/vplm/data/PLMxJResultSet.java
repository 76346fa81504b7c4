// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.data;

import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.List;

public class PLMxJResultSet
{
	private final List<PLMxEntityDef> rows;
	private int row = -1;

	public PLMxJResultSet(List<PLMxEntityDef> rows)
	{
		this.rows = rows;
	}

	public int getTotalRows()
	{
		return rows.size();
	}

	public boolean next() throws PLMxModelerException
	{
		if (row < rows.size())
			row++;
		return row < rows.size();
	}

	public PLMxEntityDef extractEntityFromRow() throws PLMxModelerException
	{
		if (row < 0 || row >= rows.size())
			throw new PLMxModelerException("No current row");
		return rows.get(row);
	}
}
