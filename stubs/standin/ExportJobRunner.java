// Stands in for the PLM server's part: its web service runs VPLMJExportProcessFlowThreadForWeb and
// its batch runner builds VPLMJExportProcessFlow from an input XML. The data file is the first argument.
package standin;

import com.lanvebex.ExportProcessFlow.VPLMJExportProcessFlow;
import com.lanvebex.ExportProcessFlow.VPLMJExportProcessFlowThreadForWeb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ExportJobRunner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 5 || !(args[1].equals("web") || (args[1].equals("batch") && args.length == 7)))
		{
			System.err.println("usage: <data.xml> web <key> <jobID> <processPLMIDs> [name=value ...]");
			System.err.println("       <data.xml> batch <user> <pwd> <context> <input.xml> <output.xml>");
			System.exit(2);
		}
		System.setProperty("plm.data", args[0]);
		if (args[1].equals("batch"))
		{
			new VPLMJExportProcessFlow(args[2], args[3], args[4], args[5], args[6]).GenerateProcessResultsStream();
			return;
		}
		HashMap<String, String> p = new HashMap<String, String>();
		for (int i = 5; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			p.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		String port = p.get("ftpPort");
		new VPLMJExportProcessFlowThreadForWeb(args[2], list(args[4]), list(p.get("units")), list(p.get("mfgFilters")), list(p.get("designFilters")),
			list(p.get("maturities")), Long.parseLong(p.getOrDefault("lastExportDate", "0")), list(p.get("models")), Boolean.parseBoolean(p.get("delta")),
			p.get("ftpHost"), port == null ? null : Integer.valueOf(port), p.get("ftpUser"), p.get("ftpPassword"), p.get("ftpDirectory"), args[3]).run();
	}

	// comma-separated list, null when the parameter is not given
	private static List list(String value)
	{
		return value == null ? null : new ArrayList<String>(Arrays.asList(value.split(",")));
	}
}
