/*
 * Web exports of the sample plant under the request options (units, filters, models, delta,
 * maturities, dates) and the EPF_ and EXPORT_ environment settings. Each test starts its own child
 * export through ExportRun, except the two unit-configuration tests, which share one cached run.
 * Ranges are read as "first-last" strings, so grouping consecutive ranks into intervals is checked
 * directly.
 */
package com.lanvebex.ExportProcessFlow;

import static com.lanvebex.ExportProcessFlow.ExportRun.intervals;
import static com.lanvebex.ExportProcessFlow.ExportRun.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Exports of the sample plant under the request's options and the EPF_ settings. */
class ExportSettingsTest
{
	static final String LINES = ExportJobsTest.LINES;
	/**
	 * XPath prefix for the children written under PR5's record.
	 */
	static final String PR5_CHILD = "//Record[@physicalid='PR5.A']/ChildrenList/Child";

	/**
	 * Cached result of the unit-configured export, shared by two tests so it runs once.
	 */
	private static Document configured;

	/**
	 * Synchronized so that tests run in parallel still start the export only once.
	 */
	private static synchronized Document configured() throws Exception
	{
		if (configured == null)
		{
			// The three units pair up by index with the manufacturing and design filters: A/1/1
			// with M1 and D1, A/1/2 with M2 and D2, A/1/3 with M3 and D3.
			configured = ExportRun.web(Map.of(), LINES, "units=A/1/1,A/1/2,A/1/3", "mfgFilters=M1,M2,M3", "designFilters=D1,D2,D3").xml("PROCESSFLOW");
		}
		return configured;
	}

	@Test
	void unitConfigurationWritesRangesAndSplitsAChildIntoOfAndFrom() throws Exception
	{
		Document flow = configured();
		// the first input process only gives the product scope
		assertTrue(values(flow, "//Record[@physicalid='PR1.A']").isEmpty());
		// I21 has units 1-3, its next process (the split, filtered by M2) unit 2
		assertEquals(List.of("2-2"), intervals(flow, PR5_CHILD + "[@physicalid='I21'][@Made='from']"));
		// Ranks 1 and 3 are not consecutive, so they stay two intervals.
		assertEquals(List.of("1-1", "3-3"), intervals(flow, PR5_CHILD + "[@physicalid='I21'][@Made='of']"));
		// The Range carries the unit family.
		assertEquals(List.of("A"), values(flow, PR5_CHILD + "[@physicalid='I21'][@Made='of']/Range/@Family"));
	}

	@Test
	void fixationComponentTakesOnlyTheUnitsOfItsOwnOccurrence() throws Exception
	{
		Document flow = configured();
		// PI11 below PI1 (design filter D1, unit 1) and below PI2 (D2, unit 2)
		assertEquals(List.of("1-1"), intervals(flow, "(" + PR5_CHILD + "[@physicalid='PI11'])[1]"));
		assertEquals(List.of("2-2"), intervals(flow, "(" + PR5_CHILD + "[@physicalid='PI11'])[2]"));
		// PI11 appears under two occurrences, yet PD8 is written as a single Record.
		assertEquals(1, values(flow, "//Record[@physicalid='PD8.A']").size());
	}

	@Test
	void modelExportTakesUnitsFromEffectivityWhateverTheThreadCount() throws Exception
	{
		// models=M1 takes the units from effectivity instead of from a units parameter.
		Document flow = ExportRun.web(Map.of("EPF_NO_FASTEN", "1"), "PR5.A|PR5", "models=M1").xml("PROCESSFLOW");
		// Consecutive ranks 1, 2 and 3 are grouped into one interval.
		assertEquals(List.of("1-3"), intervals(flow, PR5_CHILD + "[@physicalid='I21'][@Made='from']"));
		assertEquals(List.of("2-2"), intervals(flow, PR5_CHILD + "[@physicalid='I24'][@Made='of']"));
		// With models, the Range family is the model name.
		assertEquals(List.of("M1"), values(flow, PR5_CHILD + "[@physicalid='I24']/Range/@Family"));

		// The same export again, forced onto one thread.
		Document oneThread = ExportRun.web(Map.of("EPF_NO_FASTEN", "1", "EPF_NTHREAD", "1"), "PR5.A|PR5", "models=M1").xml("PROCESSFLOW");
		// Both runs give the same Record ids in the same order.
		assertEquals(values(flow, "//Record/@physicalid"), values(oneThread, "//Record/@physicalid"));
	}

	@Test
	void deltaTraversesByInstanceAttributeAndWritesReferenceAttributes() throws Exception
	{
		// EPF_TRAVERSE chooses the instance attribute that delta traversal reads, and the EXPORT_
		// variable lists, separated by ';', the reference attributes to write for each child.
		Document flow = ExportRun.web(Map.of("EPF_TRAVERSE", "T", "EXPORT_PROCESS_FLOW_CHILD_REF_ATTR", "V_description;Cost"), LINES, "delta=true").xml("PROCESSFLOW");
		List<String> records = values(flow, "//Record/@physicalid");
		assertTrue(records.contains("PR2.A"));
		assertFalse(records.contains("PR7.A"), "I5 is marked F");
		// V_description carries its value; Cost is written with an empty value.
		assertEquals(List.of("Body & frame", ""), values(flow, "//Record[@physicalid='PR1.A']/ChildrenList/Child[@physicalid='I1']/ReferenceAttributesList/Attribute/@Value"));
	}

	@Test
	void maturityAndLastExportDateLeaveARecordWithoutChildrenOrOutputs() throws Exception
	{
		// Only RELEASED processes are exported in full, and a last export date is given.
		Document flow = ExportRun.web(Map.of(), LINES, "maturities=RELEASED", "lastExportDate=1600000000").xml("PROCESSFLOW");
		// PR5 was modified before the last export, PR2 is IN_WORK
		assertEquals(1, values(flow, "//Record[@physicalid='PR5.A']").size());
		// The Record is kept, but without a ChildrenList.
		assertTrue(values(flow, "//Record[@physicalid='PR5.A']/ChildrenList").isEmpty());
		assertTrue(values(flow, "//Record[@physicalid='PR9.A']").isEmpty());
		assertEquals(1, values(flow, "//Record[@physicalid='PR2.A']").size());
		// PR2 keeps its Record but loses its outputs.
		assertTrue(values(flow, "//Record[@physicalid='PR2.A']/Materialized").isEmpty());
		// PR1 still lists children.
		assertFalse(values(flow, "//Record[@physicalid='PR1.A']/ChildrenList/Child").isEmpty());
	}

	@Test
	void fastenComponentsFromTheInstanceAttributeOrNoFasten() throws Exception
	{
		// The fasten components come from an instance attribute, named by EPF_FASTEN_COMPO_ATTR,
		// and EPF_FASTEN_PROVIDE is also set.
		ExportRun simplified = ExportRun.web(Map.of("EPF_ENABLE_FASTEN_COMPO_ON_ATTR", "1", "EPF_FASTEN_COMPO_ATTR", "Compos", "EPF_FASTEN_PROVIDE", "FastenOK"), LINES);
		Document flow = simplified.xml("PROCESSFLOW");
		String fasten = "//Record[@physicalid='PR1.A']/ChildrenList/Child[@physicalid='I3']";
		// Name and revision pairs of the two components; the comma inside the quoted "Washer,
		// flat" does not split it.
		assertEquals(List.of("Bolt", "A", "Washer, flat", "B"), values(flow, fasten + "/ChildrenList/Child/IdentifierSet/Attribute/@Value"));
		// The attribute that lists the components is not written itself.
		assertTrue(values(flow, "//Attribute[@Name='Compos']").isEmpty());
		// Neither is the fixation child PI3.
		assertTrue(values(flow, "//Child[@physicalid='PI3']").isEmpty());
		// PR4 does not reach the articles file.
		assertFalse(values(simplified.xml("ARTICLES"), "//Process/@physicalid").contains("PR4.A"));

		// EPF_NO_FASTEN drops the fasten child I3 and the fixation PI3, leaving I1 and I5.
		Document noFasten = ExportRun.web(Map.of("EPF_NO_FASTEN", "1"), LINES).xml("PROCESSFLOW");
		assertEquals(List.of("I1", "I5"), values(noFasten, "//Record[@physicalid='PR1.A']/ChildrenList/Child/@physicalid"));
	}

	@Test
	void noPidWritesIdentifierSetsAndWsiEncodesThePlmid() throws Exception
	{
		// EPF_NO_PID replaces physical ids with identifier sets, and EPF_WRITE_WSI adds a wsi
		// attribute.
		ExportRun run = ExportRun.web(Map.of("EPF_NO_PID", "1", "EPF_WRITE_WSI", "1"), LINES);
		Document flow = run.xml("PROCESSFLOW");
		// No element anywhere carries a physicalid.
		assertTrue(values(flow, "//@physicalid").isEmpty());
		assertTrue(values(flow, "//Record/IdentifierSet/Attribute[@Name='PLM_ExternalID']/@Value").containsAll(List.of("Assembly line", "Provide body")));
		// The expected wsi is the Base64 of the UTF-8 bytes of the full PLMID, both parts and the
		// bar included.
		String wsi = Base64.getEncoder().encodeToString("PR1.A|PR1".getBytes(StandardCharsets.UTF_8));
		assertTrue(values(run.xml("ARTICLES"), "//Process/@wsi").contains(wsi));
	}

	@Test
	void twoThreadsWriteTheSameRecordsAsOne() throws Exception
	{
		// Record and Child ids are sorted, because thread scheduling may change the order they are
		// written in.
		List<String> one = sorted(values(ExportRun.web(Map.of(), LINES).xml("PROCESSFLOW"), "//Record/@physicalid | //Child/@physicalid"));
		ExportRun run = ExportRun.web(Map.of("EPF_NTHREAD", "2"), LINES);
		// The "MainLoop2 " entry in the log shows that a second thread ran.
		assertTrue(run.log().contains("MainLoop2 "), run.log());
		assertEquals(one, sorted(values(run.xml("PROCESSFLOW"), "//Record/@physicalid | //Child/@physicalid")));
	}

	private static List<String> sorted(List<String> values)
	{
		List<String> copy = new ArrayList<String>(values);
		Collections.sort(copy);
		return copy;
	}

	@Test
	void profilingMarkersWithPcsProfilerLibPath() throws Exception
	{
		// Setting PCSPROFILERLIBPATH alone makes the export print profiler start and stop markers
		// around its main loop.
		ExportRun run = ExportRun.web(Map.of("PCSPROFILERLIBPATH", "/opt/pcs"), "PR1.A|PR1");
		assertTrue(run.console.contains("PCSProfilerMarker start: mainLoop"), run.console);
		assertTrue(run.console.contains("PCSProfilerMarker stop: mainLoop"), run.console);
	}
}
