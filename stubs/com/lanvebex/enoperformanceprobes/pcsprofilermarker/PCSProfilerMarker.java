// Stands in for the PLM server's Java API.
package com.lanvebex.enoperformanceprobes.pcsprofilermarker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PCSProfilerMarker
{
	private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

	public static void start(String marker)
	{
		STARTS.put(marker, System.currentTimeMillis());
		System.out.println("PCSProfilerMarker start: " + marker);
	}

	public static void stop(String marker)
	{
		Long start = STARTS.remove(marker);
		System.out.println("PCSProfilerMarker stop: " + marker + (start == null ? "" : " (" + (System.currentTimeMillis() - start) + " ms)"));
	}
}
