/*
 * Test harness that starts the export in a separate JVM with a cleaned environment, waits up to
 * 120 seconds, and keeps the merged console output. It then offers lookup, DOM parsing and XPath
 * reading of the files the export wrote. Each run gets its own temporary directory under target,
 * which is also set as EPF_OUTPUT_DIR, so runs never share files.
 */
package com.lanvebex.ExportProcessFlow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs standin.ExportJobRunner on stubs/sample-plm.xml in a child JVM, because the export reads its
 * settings from the environment, and reads the files it writes. "{dir}" in an argument is the
 * run's output directory (EPF_OUTPUT_DIR).
 */
final class ExportRun
{
	/**
	 * The job id, used both for the web request and for file names such as JOB_PROCESSFLOW.xml.
	 */
	static final String JOB = "JOB";

	final Path dir;
	final String console;

	private ExportRun(Path dir, String console)
	{
		this.dir = dir;
		this.console = console;
	}

	static ExportRun web(Map<String, String> env, String processes, String... params) throws Exception
	{
		// Web arguments in order: mode, session key KEY1, job, process list, then extra name=value
		// parameters.
		List<String> args = new ArrayList<String>(Arrays.asList("web", "KEY1", JOB, processes));
		args.addAll(Arrays.asList(params));
		return run(env, args.toArray(new String[0]));
	}

	static ExportRun run(Map<String, String> env, String... args) throws Exception
	{
		Files.createDirectories(Path.of("target"));
		// A new directory for each run, so earlier outputs cannot satisfy a later test.
		Path dir = Files.createTempDirectory(Path.of("target"), "run").toAbsolutePath();
		// The child uses the same java executable and class path as the test JVM.
		List<String> command = new ArrayList<String>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "standin.ExportJobRunner", "stubs/sample-plm.xml"));
		for (String arg : args)
		{
			// Arguments may refer to the output directory through "{dir}".
			command.add(arg.replace("{dir}", dir.toString()));
		}
		// Standard error is merged into console.txt, so console holds both streams.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile());
		// Inherited variables with these prefixes are removed, so only the settings a test passes
		// reach the export.
		builder.environment().keySet().removeIf(name -> name.startsWith("EPF_") || name.startsWith("ExportPPR") || name.startsWith("ADL_")
			|| name.startsWith("PCS") || name.startsWith("EXPORT_"));
		builder.environment().putAll(env);
		// Put after putAll, so a test's env can never redirect the output directory.
		builder.environment().put("EPF_OUTPUT_DIR", dir.toString());
		Process process = builder.start();
		// waitFor returns false on timeout, which fails the test.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the export did not end");
		// The console file is read only after the process has ended, so it is complete.
		return new ExportRun(dir, Files.readString(dir.resolve("console.txt")));
	}

	File file(String suffix)
	{
		// For example, suffix "LOG" gives <dir>/JOB_LOG.xml.
		return dir.resolve(JOB + "_" + suffix + ".xml").toFile();
	}

	String log() throws Exception
	{
		return Files.readString(file("LOG").toPath());
	}

	Document xml(String suffix) throws Exception
	{
		return parse(file(suffix).getName());
	}

	Document parse(String fileName) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(fileName).toFile());
	}

	/** The text of every node the path selects, in document order. */
	static List<String> values(Document doc, String xpath) throws Exception
	{
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// For an attribute node, getTextContent returns the attribute's value.
			values.add(nodes.item(i).getTextContent());
		}
		return values;
	}

	/** The Interval elements below the selected node as "first-last" strings. */
	static List<String> intervals(Document doc, String xpath) throws Exception
	{
		// The i-th FirstRank is paired with the i-th LastRank; for example, 1 and 3 give "1-3".
		List<String> first = values(doc, xpath + "/Range/Interval/@FirstRank");
		List<String> last = values(doc, xpath + "/Range/Interval/@LastRank");
		List<String> intervals = new ArrayList<String>();
		for (int i = 0; i < first.size(); i++)
		{
			intervals.add(first.get(i) + "-" + last.get(i));
		}
		return intervals;
	}
}
