// Stands in for the PLM server's Java API.
package com.lanvebex.catjsystem.catjsysso;

import java.util.Base64;

public class CATBase64Utils
{
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
}
