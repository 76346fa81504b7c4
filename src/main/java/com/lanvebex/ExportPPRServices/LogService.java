/*
 * Writes lines to a job's log file and prints timing traces to standard output. Every file write
 * goes through writeLine, which is synchronized on the class, so lines from different threads
 * never interleave within one line.
 */
package com.lanvebex.ExportPPRServices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The job's log file, written by several threads, and the console trace.
 */
public class LogService
{
	public enum Status { COMPLETED }

	public static synchronized void createLogFile(String file) throws IOException
	{
		// Default options create the file or truncate it to empty, so a run starts with a fresh
		// log.
		Files.write(Paths.get(file), new byte[0]);
	}

	public static synchronized void writeLine(String file, String line) throws IOException
	{
		Files.writeString(Paths.get(file), line + System.lineSeparator(), StandardCharsets.UTF_8,
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * Returns now so the caller can pass it back as the next start and chain durations. For
	 * example, start 1000 and now 1250 write "label: 250 ms" and return 1250.
	 */
	public static long writeDuration(String file, String label, long start) throws IOException
	{
		long now = System.currentTimeMillis();
		writeLine(file, label + ": " + (now - start) + " ms");
		return now;
	}

	public static void writeStatus(String file, Status status) throws IOException
	{
		writeLine(file, "Status: " + status);
	}

	/**
	 * Synchronized on the class, so the status line and the error line stay next to each other;
	 * the nested writeLine call re-enters the same lock.
	 */
	public static synchronized void writeStatus(String file, Status status, Exception e) throws IOException
	{
		writeStatus(file, status);
		if (e != null)
		{
			// some exceptions carry no message: their class name is better than "null"
			writeLine(file, "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	public static void log(String msg)
	{
		System.out.println(msg);
	}

	/**
	 * The returned time is the start to pass to logEnd.
	 */
	public static long logStart(String msg)
	{
		System.out.println(msg + " start");
		return System.currentTimeMillis();
	}

	public static void logEnd(long start, String msg)
	{
		System.out.println(msg + " end: " + (System.currentTimeMillis() - start) + " ms");
	}
}
