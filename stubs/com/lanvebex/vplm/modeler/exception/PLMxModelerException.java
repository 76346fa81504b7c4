// Stands in for the PLM server's Java API.
package com.lanvebex.vplm.modeler.exception;

public class PLMxModelerException extends Exception
{
	public PLMxModelerException(String msg)
	{
		super(msg);
	}

	public PLMxModelerException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
