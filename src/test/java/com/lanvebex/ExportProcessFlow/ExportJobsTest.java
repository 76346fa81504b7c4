/*
 * End-to-end tests that run the export through ExportRun in a child JVM on the sample plant and
 * check the written XML with XPath. They cover a default web export, requests the export rejects,
 * delivery to an in-process fake FTP server, and a batch export driven by an input XML file.
 */
package com.lanvebex.ExportProcessFlow;

import static com.lanvebex.ExportProcessFlow.ExportRun.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.w3c.dom.Document;

/** The web export, its errors, its FTP delivery and the batch export, on the sample plant. */
class ExportJobsTest
{
	/**
	 * Two input processes, each given as physicalid|majorid and separated by a comma.
	 */
	static final String LINES = "PR1.A|PR1,PR5.A|PR5";

	@Test
	void webExportWritesRecordsArticlesExpandAndCompletedLog() throws Exception
	{
		// No extra environment and no FTP parameters, so the files stay in the run's directory.
		ExportRun run = ExportRun.web(Map.of(), LINES);
		Document flow = run.xml("PROCESSFLOW");

		// the Provide with a next process is made "from" and carries the split it feeds
		assertEquals(List.of("from"), values(flow, "//Record[@physicalid='PR1.A']/ChildrenList/Child[@physicalid='I1']/@Made"));
		// The split that I1 feeds references process PR3.
		assertEquals(List.of("PR3.A"), values(flow, "//Child[@physicalid='I1']/Split[@physicalid='I2']/@referenceid"));
		// I5 has no next process, so it is made "of".
		assertEquals(List.of("of"), values(flow, "//Record[@physicalid='PR1.A']/ChildrenList/Child[@physicalid='I5']/@Made"));
		// the RemoveMaterial child is not exported; of the fixations only the one no Provide implements
		assertEquals(List.of("I1", "PI3", "I5"), values(flow, "//Record[@physicalid='PR1.A']/ChildrenList/Child/@physicalid"));
		// PD3 must appear as exactly one Record.
		assertEquals(1, values(flow, "//Record[@physicalid='PD3.A']").size());
		// outputs of both revisions of the PR2 family, with the representation
		assertEquals(List.of("PD9.A", "PD10.A"), values(flow, "//Record[@physicalid='PR2.A']/Materialized/OutputRef/@physicalid"));
		// The representation is nested under the output it belongs to.
		assertEquals(List.of("REP1.A"), values(flow, "//OutputRef[@physicalid='PD9.A']/OutputRep/@physicalid"));
		// the Provide of a shell product is substituted by the shell's owner
		// I5 and I25 reach PR7 with the same shell substitute: one Record
		assertEquals(List.of("Subassembly"), values(flow, "//Record[@physicalid='PR7.A']/SubstituteOf/Attribute[@Name='PLM_ExternalID']/@Value"));
		// The value holds '&', which the parser rejects when it appears raw, so this passing shows
		// the writer escaped it.
		assertEquals(List.of("Body & frame"), values(flow, "//Record[@physicalid='PR2.A']/AttributesList/Attribute[@Name='V_description']/@Value"));

		// containsAll lets the articles file hold more processes than these four.
		assertTrue(values(run.xml("ARTICLES"), "//Process/@physicalid").containsAll(List.of("PR1.A", "PR2.A", "PR3.A", "PR5.A")));
		Document expand = run.xml("EXPAND");
		// A TreeSet drops order and duplicates, so the processes compare as a set.
		assertEquals(Set.of("PR1.A", "PR2.A", "PR5.A", "PR7.A", "PR9.A"), new TreeSet<String>(values(expand, "//Process/@physicalid")));
		assertEquals(List.of("Provide bracket & nut"), values(expand, "//Process[@physicalid='PR9.A']/Attribute[@Name='PLM_ExternalID']/@Value"));
		// The log is passed as the message so that a failure shows its content.
		assertTrue(run.log().endsWith("Status: COMPLETED\n"), run.log());
	}

	@Test
	void badRequestIsCompletedWithItsError() throws Exception
	{
		// Called through run directly so the session key can be changed; the arguments are mode,
		// key, job and process list.
		ExportRun unknownKey = ExportRun.run(Map.of(), "web", "NOKEY", ExportRun.JOB, "PR1.A|PR1");
		// A rejected request still ends with the COMPLETED status, followed by an Error line, and
		// writes no process flow.
		assertTrue(unknownKey.log().endsWith("Status: COMPLETED\nError: EXPORT ERP error: Cannot retreive PLMCoreModelerSession for key NOKEY\n"), unknownKey.log());
		assertFalse(unknownKey.file("PROCESSFLOW").exists());

		// Only a split process is given, with no process to export.
		ExportRun splitOnly = ExportRun.web(Map.of(), "PR3.A|PR3");
		assertTrue(splitOnly.log().endsWith("Error: EXPORT ERP error: Bad Inputs. You should have at least one Process in input\n"), splitOnly.log());
	}

	@Test
	void ftpDeliveryUploadsTheFilesAndDeletesTheLocalOnes() throws Exception
	{
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the system pick a free port, which is read back when the export is started.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("erp", "erppwd", "/"));
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		// The directory must exist, or the change of working directory fails and the upload
		// throws.
		fileSystem.add(new DirectoryEntry("/erp"));
		server.setFileSystem(fileSystem);
		server.start();
		try
		{
			// The ftp parameters switch on delivery to the fake server; ftpDirectory matches the
			// directory created above.
			ExportRun run = ExportRun.web(Map.of(), LINES, "ftpHost=localhost", "ftpPort=" + server.getServerControlPort(),
				"ftpUser=erp", "ftpPassword=erppwd", "ftpDirectory=erp");
			for (String suffix : List.of("PROCESSFLOW", "ARTICLES", "EXPAND"))
			{
				// After upload, the local result files are deleted.
				assertFalse(run.file(suffix).exists(), suffix);
			}
			assertTrue(read(fileSystem, "/erp/JOB_PROCESSFLOW.xml").contains("<Record physicalid=\"PR2.A\">"));
			assertTrue(read(fileSystem, "/erp/JOB_ARTICLES.xml").contains("<Process physicalid=\"PR3.A\">"));
			assertTrue(read(fileSystem, "/erp/JOB_EXPAND.xml").contains("<Process physicalid=\"PR9.A\">"));
			// The log stays local, and its uploaded copy is the same text.
			assertEquals(run.log(), read(fileSystem, "/erp/JOB_LOG.xml"));
			assertTrue(run.log().endsWith("Status: COMPLETED\n"), run.log());
		}
		finally
		{
			// Stopped in finally so the server also ends when an assertion fails.
			server.stop();
		}
	}

	private static String read(UnixFakeFileSystem fileSystem, String path) throws Exception
	{
		assertTrue(fileSystem.exists(path), path);
		// The fake file system hands out the stored content as a stream of a FileEntry.
		try (InputStream in = ((FileEntry) fileSystem.getEntry(path)).createInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void batchExportFromAnInputXml() throws Exception
	{
		// An absolute path, so the child JVM finds the input whatever directory it resolves from.
		String input = new File("stubs/sample-input.xml").getAbsolutePath();
		// In batch mode the output file is named by the last argument, where "{dir}" is replaced
		// by the run's directory.
		ExportRun run = ExportRun.run(Map.of("ExportPPRToERP_ODT", "1"), "batch", "alice", "secret", "ctx", input, "{dir}/out.xml");

		Document flow = run.parse("out.xml");
		assertTrue(values(flow, "//Record/@physicalid").containsAll(List.of("PR1.A", "PR5.A", "PR2.A", "PR7.A", "PR9.A")), run.console);
		assertEquals(List.of("from"), values(flow, "//Record[@physicalid='PR5.A']/ChildrenList/Child[@physicalid='I21']/@Made"));
		// Batch mode writes the articles and expand results next to the output, with "Articles-"
		// and "Expand-" prefixed to its name.
		assertTrue(values(run.parse("Articles-out.xml"), "//Process/@physicalid").contains("PR3.A"));
		assertEquals(Set.of("PR1.A", "PR2.A", "PR5.A", "PR7.A", "PR9.A"), new TreeSet<String>(values(run.parse("Expand-out.xml"), "//Process/@physicalid")));
	}
}
