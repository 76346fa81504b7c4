// Stands in for the PLM server's Java API: the data its session and modelers answer from.
package standin;

import com.lanvebex.vplm.ProductionSystemNav.interfaces.IVPLMProductionSystemNav;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.fctProcessAdvNav.interfaces.IVPLMFctProcessAdvNav;
import com.lanvebex.vplm.fctProcessNav.interfaces.IVPLMFctProcessNav;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.lanvebex.vplm.productNav.interfaces.IVPLMProductNav;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PLMData implements IPLMxCoreAccess, IPLMCoreExpand, IVPLMFctProcessAdvNav, IVPLMFctProcessNav, IVPLMProductNav, IVPLMProductionSystemNav
{
	private static final Map<String, PLMData> CACHE = new HashMap<>();
	private static final Pattern QUERY = Pattern.compile("FROM (\\S+) T0 WHERE (.*)");
	private static final Pattern CONDITION = Pattern.compile("T0\\.(\\S+?)(=| LIKE | IN )(?:'([^']*)'|\\[([^\\]]*)\\])");

	private final List<Element> users;
	private final Map<String, Element> elements = new HashMap<>();
	private final Map<String, Ref> refs = new LinkedHashMap<>();
	private final Map<String, PLMxRefInstanceEntity> insts = new LinkedHashMap<>();

	private static class Ref extends PLMxReferenceEntity
	{
		private final List<PLMxRefInstanceEntity> instances = new ArrayList<>();

		Ref(String plmid, Hashtable attributes)
		{
			super(plmid, attributes);
		}

		public PLMxRefInstanceEntity[] getRefInstances()
		{
			return instances.toArray(new PLMxRefInstanceEntity[0]);
		}
	}

	private PLMData(Element root)
	{
		users = children(root, "User");
		for (Element r : children(root, "Reference"))
		{
			Ref ref = new Ref(r.getAttribute("PLMID"), attributes(r));
			refs.put(ref.getPLMIdentifier(), ref);
			elements.put(ref.getPLMIdentifier(), r);
			for (Element i : children(r, "Instance"))
			{
				PLMxRefInstanceEntity inst = new PLMxRefInstanceEntity(i.getAttribute("PLMID"), attributes(i), i.getAttribute("Ref"), ref.getPLMIdentifier());
				ref.instances.add(inst);
				insts.put(inst.getPLMIdentifier(), inst);
				elements.put(inst.getPLMIdentifier(), i);
			}
		}
	}

	public static synchronized PLMData get() throws PLMxModelerException
	{
		String file = System.getProperty("plm.data");
		if (file == null)
			throw new PLMxModelerException("System property plm.data is not set");
		PLMData data = CACHE.get(file);
		if (data == null)
		{
			try
			{
				data = new PLMData(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement());
			}
			catch (Exception e)
			{
				throw new PLMxModelerException("Cannot read the PLM data " + file + ": " + e.getMessage(), e);
			}
			CACHE.put(file, data);
		}
		return data;
	}

	public Element findUser(String... namesAndValues)
	{
		for (Element user : users)
		{
			boolean found = true;
			for (int i = 0; i < namesAndValues.length; i += 2)
				found &= user.hasAttribute(namesAndValues[i]) && user.getAttribute(namesAndValues[i]).equals(namesAndValues[i + 1]);
			if (found)
				return user;
		}
		return null;
	}

	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				list.add((Element) n);
		return list;
	}

	private static Hashtable attributes(Element e)
	{
		Map<String, List<String>> values = new LinkedHashMap<>();
		for (Element a : children(e, "Attribute"))
			values.computeIfAbsent(a.getAttribute("Name"), k -> new ArrayList<>()).add(a.getAttribute("Value"));
		Hashtable attributes = new Hashtable();
		for (Map.Entry<String, List<String>> v : values.entrySet())
			attributes.put(v.getKey(), v.getValue().size() == 1 ? v.getValue().get(0) : v.getValue().toArray(new String[0]));
		return attributes;
	}

	private String[] list(String plmid, String name)
	{
		Element e = elements.get(plmid);
		String value = e == null ? "" : e.getAttribute(name).trim();
		return value.isEmpty() ? new String[0] : value.split("\\s+");
	}

	private PLMxEntityDef entity(String plmid)
	{
		PLMxEntityDef ref = refs.get(plmid);
		return ref != null ? ref : insts.get(plmid);
	}

	private PLMxRefInstanceEntity[] instances(String[] plmids)
	{
		List<PLMxRefInstanceEntity> list = new ArrayList<>();
		for (String id : plmids)
			if (insts.containsKey(id))
				list.add(insts.get(id));
		return list.toArray(new PLMxRefInstanceEntity[0]);
	}

	private static String text(Object value)
	{
		return value == null ? "" : value instanceof String[] ? String.join(";", (String[]) value) : value.toString();
	}

	private static String majorId(String plmid)
	{
		return plmid.substring(plmid.indexOf('|') + 1);
	}

	private static boolean matches(PLMxEntityDef entity, String where)
	{
		boolean any = false, all = true;
		Matcher m = CONDITION.matcher(where);
		for (int end = 0; m.find(); end = m.end())
		{
			if (where.substring(end, m.start()).contains("OR"))
			{
				any |= all;
				all = true;
			}
			all &= test(entity, m.group(1), m.group(2), m.group(3) != null ? m.group(3) : m.group(4));
		}
		return any || all;
	}

	private static boolean test(PLMxEntityDef entity, String name, String op, String value)
	{
		Object v = name.equals("PLMID") ? entity.getPLMIdentifier() : entity.getAttributes().get(name);
		String[] values = v instanceof String[] ? (String[]) v : v == null ? new String[0] : new String[] { v.toString() };
		for (String s : values)
			if (op.equals("=") ? s.equals(value)
				: op.equals(" LIKE ") ? s.matches(Pattern.quote(value).replace("*", "\\E.*\\Q"))
				: Arrays.asList(value.trim().split("\\s*,\\s*")).contains(s))
				return true;
		return false;
	}

	public PLMxJResultSet searchRefOrRep(String query, boolean b, int first, int max) throws PLMxModelerException
	{
		Matcher q = QUERY.matcher(query);
		if (!q.find())
			throw new PLMxModelerException("Unsupported query: " + query);
		List<PLMxEntityDef> rows = new ArrayList<>();
		for (Ref ref : refs.values())
			if (elements.get(ref.getPLMIdentifier()).getAttribute("Type").equals(q.group(1)) && matches(ref, q.group(2)))
				rows.add(ref);
		return new PLMxJResultSet(rows);
	}

	public PLMxReferenceEntity getChildrenInstances(PLMxReferenceEntity ref, boolean b) throws PLMxModelerException
	{
		Ref stored = refs.get(ref.getPLMIdentifier());
		if (stored == null)
			throw new PLMxModelerException("Unknown reference: " + ref.getPLMIdentifier());
		return stored;
	}

	public PLMxJResultSet getProperties(String plmid)
	{
		PLMxEntityDef e = entity(plmid);
		return new PLMxJResultSet(e == null ? List.<PLMxEntityDef>of() : List.of(e));
	}

	public String[] getRelatedPLMIDs(String plmid, String relation) throws PLMxModelerException
	{
		if (relation.equals("Outputs") || relation.equals("Representations"))
			return list(plmid, relation);
		if (!relation.equals("Revisions"))
			throw new PLMxModelerException("Unknown relation: " + relation);
		List<String> revisions = new ArrayList<>();
		for (String id : refs.keySet())
			if (majorId(id).equals(majorId(plmid)))
				revisions.add(id);
		return revisions.toArray(new String[0]);
	}

	public PLMxRefInstanceEntity[][] expand(PLMxReferenceEntity root, String[] types, String filterName)
	{
		List<PLMxRefInstanceEntity[]> rows = new ArrayList<>();
		expand(root.getPLMIdentifier(), new ArrayList<>(), types, filterName, rows);
		return rows.toArray(new PLMxRefInstanceEntity[0][]);
	}

	private void expand(String refPLMID, List<PLMxRefInstanceEntity> path, String[] types, String filterName, List<PLMxRefInstanceEntity[]> rows)
	{
		Ref ref = refs.get(refPLMID);
		if (ref == null)
			return;
		for (PLMxRefInstanceEntity inst : ref.instances)
		{
			Element child = refs.containsKey(inst.getRefPLMIdentifier()) ? elements.get(inst.getRefPLMIdentifier()) : null;
			Element e = elements.get(inst.getPLMIdentifier());
			if (child != null && Arrays.stream(types).anyMatch(child.getAttribute("Type")::startsWith)
				&& (!e.hasAttribute("Filters") || Arrays.asList(list(inst.getPLMIdentifier(), "Filters")).contains(filterName)))
			{
				path.add(inst);
				rows.add(path.toArray(new PLMxRefInstanceEntity[0]));
				expand(inst.getRefPLMIdentifier(), path, types, filterName, rows);
				path.remove(path.size() - 1);
			}
		}
	}

	public HashMap<String, PLMxEntityDef> openEntities(List<String> plmids)
	{
		HashMap<String, PLMxEntityDef> map = new HashMap<>();
		for (String id : plmids)
			if (entity(id) != null)
				map.put(id, entity(id));
		return map;
	}

	public HashMap<String, PLMxEntityDef> openEntitiesWithAllExtensions(List<String> plmids)
	{
		return openEntities(plmids);
	}

	public HashMap<String, String> getDisciplines(List<String> plmids, String type)
	{
		HashMap<String, String> map = new HashMap<>();
		for (String id : plmids)
			if (entity(id) != null)
				map.put(id, text(entity(id).getAttributes().get("V_discipline")));
		return map;
	}

	public String getDiscipline(String plmid)
	{
		return getDisciplines(List.of(plmid), null).get(plmid);
	}

	public PLMxEntityDef getEntity(String plmid)
	{
		return entity(plmid);
	}

	public HashMap<String, String> getAttribMulti(List<String> plmids, String attributeName, String type)
	{
		HashMap<String, String> map = new HashMap<>();
		for (String id : plmids)
			map.put(id, entity(id) == null ? "" : text(entity(id).getAttributes().get(attributeName)));
		return map;
	}

	public PLMxRefInstanceEntity[][] getFixationsOccFromFastenProcess(PLMxRefInstanceEntity fasten)
	{
		String[] paths = list(fasten.getPLMIdentifier(), "Fixations");
		PLMxRefInstanceEntity[][] fixations = new PLMxRefInstanceEntity[paths.length][];
		for (int i = 0; i < paths.length; i++)
			fixations[i] = instances(paths[i].split("\\\\"));
		return fixations;
	}

	public PLMxReferenceEntity getImplementedObject(PLMxReferenceEntity process)
	{
		String[] ids = list(process.getPLMIdentifier(), "Implements");
		return ids.length == 0 ? null : refs.get(ids[0]);
	}

	public PLMxEntityDef[] getImplementedObject(PLMxRefInstanceEntity[] instancePath)
	{
		String[] ids = instancePath == null || instancePath.length == 0 ? new String[0] : list(instancePath[instancePath.length - 1].getPLMIdentifier(), "Implements");
		return ids.length == 0 ? null : instances(ids);
	}

	public PLMxRefInstanceEntity[] getDataReqPreviousProcessForExport(PLMxRefInstanceEntity inst, boolean b)
	{
		return instances(list(inst.getPLMIdentifier(), "Previous"));
	}

	public PLMxRefInstanceEntity[] getDataReqNextProcessForExport(PLMxRefInstanceEntity inst, boolean b)
	{
		List<PLMxRefInstanceEntity> next = new ArrayList<>();
		for (PLMxRefInstanceEntity other : insts.values())
			if (Arrays.asList(list(other.getPLMIdentifier(), "Previous")).contains(inst.getPLMIdentifier()))
				next.add(other);
		return next.toArray(new PLMxRefInstanceEntity[0]);
	}

	public Context getM1ContextFromVPLMSession(String plmKey) throws PLMxModelerException
	{
		Element user = findUser("Key", plmKey);
		if (user == null)
			throw new PLMxModelerException("Unknown PLM key: " + plmKey);
		return new Context(user.getAttribute("Context"));
	}
}
