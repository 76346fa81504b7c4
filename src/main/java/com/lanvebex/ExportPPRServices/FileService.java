/*
 * Builds a job's output paths as the jobID followed by a fixed suffix. The directory is
 * EPF_OUTPUT_DIR, or java.io.tmpdir when that variable is unset or empty. For example, job "JOB"
 * gives <dir>/JOB_LOG.xml and <dir>/JOB_EXPAND.xml. deleteFile does nothing when the file is
 * absent.
 */
package com.lanvebex.ExportPPRServices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Names of the files of an export job, in EPF_OUTPUT_DIR or else the temporary directory.
 */
public class FileService
{
	public static String getLogFileName(String jobID)
	{
		return getFileName(jobID, "_LOG.xml");
	}

	public static String getProcessFlowFileName(String jobID)
	{
		return getFileName(jobID, "_PROCESSFLOW.xml");
	}

	public static String getArticlesFileName(String jobID)
	{
		return getFileName(jobID, "_ARTICLES.xml");
	}

	public static String getExpandFileName(String jobID)
	{
		return getFileName(jobID, "_EXPAND.xml");
	}

	public static void deleteFile(String name) throws IOException
	{
		Files.deleteIfExists(Paths.get(name));
	}

	private static String getFileName(String jobID, String suffix)
	{
		String dir = System.getenv("EPF_OUTPUT_DIR");
		// An empty variable counts as unset.
		if (dir == null || dir.isEmpty())
			dir = System.getProperty("java.io.tmpdir");
		return new File(dir, jobID + suffix).getPath();
	}
}
