/*
 * Unit tests, needing no PLM server, for the ordering and de-duplication of units, the quote-aware
 * split and the parsing of effectivity strings.
 */
package com.lanvebex.ExportPPRServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the export's unit configuration and fasten components rest on. */
class ServicesRulesTest
{
	/**
	 * Renders each unit as "Family/Version/Rank" so whole lists compare with one assertEquals.
	 */
	private static List<String> names(List<VPLMJExportUnitInfos> units)
	{
		List<String> names = new ArrayList<String>();
		for (VPLMJExportUnitInfos unit : units)
		{
			names.add(unit.unitFamilly + "/" + unit.unitVersion + "/" + unit.unitRank);
		}
		return names;
	}

	@Test
	void unitsSortByFamilyVersionAndNumericRankAndAreListedOncePerKey()
	{
		List<VPLMJExportUnitInfos> units = new ArrayList<VPLMJExportUnitInfos>(List.of(new VPLMJExportUnitInfos("B", "1", "1"),
			new VPLMJExportUnitInfos("A", "2", "1"), new VPLMJExportUnitInfos("A", "1", "10"), new VPLMJExportUnitInfos("A", "1", "9")));
		Collections.sort(units);
		// Rank 9 sorts before 10 because ranks compare as numbers; as strings, "10" would come
		// first.
		assertEquals(List.of("A/1/9", "A/1/10", "A/2/1", "B/1/1"), names(units));

		VPLMJExportConfigInfos config = new VPLMJExportConfigInfos();
		config.addUnitConfigInfosList("I1", units);
		// A/1/9 is already listed under I1, so the count stays 4.
		config.addUnitConfigInfos("I1", new VPLMJExportUnitInfos("A", "1", "9"));
		// An empty list adds nothing, so no key is created.
		config.addUnitConfigInfosList("I2", new ArrayList<VPLMJExportUnitInfos>());
		assertEquals(4, config.InstListMap.get("I1").size());
		assertFalse(config.InstListMap.containsKey("I2"));
	}

	@Test
	void splitKeepsQuotedSeparatorsLimitsPiecesAndRefusesAnUnmatchedQuote()
	{
		assertEquals(List.of("Name=\"Washer, flat\"", "Rev=\"B\""), VPLMJExportServices.split("Name=\"Washer, flat\",Rev=\"B\"", ',', 1000));
		// Only one '=' lies outside the quotes, so max 3 still gives two pieces, and the quotes
		// stay in the piece.
		assertEquals(List.of("Name", "\"a=b\""), VPLMJExportServices.split("Name=\"a=b\"", '=', 3));
		// With max 2, the second piece keeps the rest of the string, "b=c".
		assertEquals(List.of("a", "b=c"), VPLMJExportServices.split("a=b=c", '=', 2));
		// A quote that is never closed makes split return null.
		assertNull(VPLMJExportServices.split("Name=\"Bolt,Rev=B", ',', 1000));
	}

	@Test
	void effectivityGivesOneUnitPerRankOfTheListedModels() throws Exception
	{
		EffectivityManager manager = new EffectivityManager(null, List.of("M1"), null);
		// M2 is not a listed model, so its entry is skipped, and the range 1-3 becomes three
		// units.
		assertEquals(List.of("M1/1/1", "M1/1/2", "M1/1/3", "M1/2/7"), names(manager.getConfigInfos("M1/1/1-3;M2/1/5;M1/2/7")));
		// An empty string splits into one empty part, which is not a listed model, so no unit
		// results.
		assertTrue(manager.getConfigInfos("").isEmpty());
	}
}
