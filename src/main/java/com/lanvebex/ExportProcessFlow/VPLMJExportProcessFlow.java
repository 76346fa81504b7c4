/*
 * Exports process structures from a PLM modeler session into three XML outputs: a process-flow
 * file, an articles file and an expand file. A constructor opens the session, validates the inputs
 * (from web-service arguments or from a batch XML file) and opens the output streams.
 * GenerateProcessResultsStream then runs its steps in a fixed order: config threads,
 * implement-loop threads, the expand file, process outputs, and finally the main-loop threads. All
 * of these share this object's maps, sets and timing counters. The process-flow and articles files
 * are assembled by concatenating temporary files, one per thread index, between a header and a
 * footer. The cursor, processed set and split list that threads share are only touched through
 * synchronized methods.
 */
package com.lanvebex.ExportProcessFlow;

import com.lanvebex.ExportPPRServices.ExpandAndNavigateMultiRoot;
import com.lanvebex.ExportPPRServices.FileService;
import com.lanvebex.ExportPPRServices.LogService;
import com.lanvebex.ExportPPRServices.VPLMJExportConfigInfos;
import com.lanvebex.ExportPPRServices.VPLMJExportServices;
import com.lanvebex.ExportPPRServices.VPLMJExportUnitInfos;
import com.lanvebex.vplm.ProductionSystemNav.interfaces.IVPLMProductionSystemNav;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.fctProcessAdvNav.interfaces.IVPLMFctProcessAdvNav;
import com.lanvebex.vplm.fctProcessNav.interfaces.IVPLMFctProcessNav;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMKeyServices;
import com.lanvebex.vplm.productNav.interfaces.IVPLMProductNav;
import com.matrixone.jsystem.xml.XMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VPLMJExportProcessFlow {
	/**
	 * Version tag written into the start log lines and the profiling marker labels.
	 */
	private static final String _file_version = "2014/07/25";

	/**
	 * Each slot holds an offset relative to getIndexOfFirstProcessToExport, not an absolute array
	 * index, so every slot starts counting at 0 even when the first input process is skipped.
	 */
	private int[] _inputProcessIndex = new int[3];	// one per loop, shared by its threads: 0 implement loop, 1 main loop
	/**
	 * 64 KiB copy buffer for appendFile; in the shown code it is only used by the sequential merge
	 * loop in GenerateProcessResultsStream, one file at a time.
	 */
	private byte[] _buffer = new byte[64 * 1024];	// shared between threads

	private String _jobID;

	/**
	 * Base names of the process-flow and articles outputs also serve as prefixes for the
	 * per-thread temporary files built by getTempOutputFileName and getTempArticleOutputFileName.
	 */
	private String _oOutputFileName;
	private String _oArticleOutputFileName;
	private String _oExpandOutputFileName;
	private FileOutputStream _oFOS;
	private FileOutputStream _oArticleFOS;
	private FileOutputStream _oExpandFOS;
	private PrintStream _oStream;
	private PrintStream _oArticlesStream;
	private PrintStream _oExpandStream;

	/**
	 * Session, core access and modelers are obtained by the constructors; _processModeler is only
	 * fetched later, in GenerateProcessResultsStream or getProductsFromProcesses.
	 */
	private PLMCoreModelerSession _session;
	private IPLMxCoreAccess _coreAccess;
	private IVPLMFctProcessNav _processModeler;
	private IVPLMProductNav _productModeler;
	private IVPLMFctProcessAdvNav _fctProcessAdv;
	/**
	 * Becomes true when a model is given or when unit names are given (web) or UnitData/Model
	 * elements exist (batch); it decides whether getConfigInformation runs and whether input index
	 * 0 is skipped.
	 */
	private boolean _WithConfig;
	/**
	 * Created lazily by isSplitAlreadyTreatedInArticles, so that method must run before
	 * setSplitAlreadyTreatedInArticles adds to it.
	 */
	private List _SplitAlreadyTreatInArticles; // list of split already process

	// Result of Config information
	public VPLMJExportConfigInfos _configInfosProcess;
	public VPLMJExportConfigInfos _configInfosProduct;

	// Result of Implement information
	Hashtable _ProductOccImplementedProvideInstList; // key: product occurrence path -> value: list of Provide instance PLMIDs
	Hashtable _ProvideInstImplementingProductRef; // key: process PLMID -> value: implemented product reference PLMID
	Hashtable _ProvideInstImplementingProductOcc; // key: process PLMID -> value: implemented product occurrence PLMID
	Hashtable _InstProvideInstSplits;  // key: Provide instance PLMID -> value: list of splits
	Hashtable _InstSplitRefSplit; // key: split PLMID -> value: split reference PLMID
	/**
	 * Filled during the implement loop; used as the expansion set for the expand file and outputs
	 * unless config is on without a model, in which case _configInfosProcess.refPLMIDList is used
	 * instead.
	 */
	HashSet<String> _expandedProcessRefPLMIDList;
	Hashtable _ProcessRefProcessChildrenInst; // key: process reference PLMID -> value: list of process children instances

	// Result map of Process Outputs (aka FAV/FAM)
	public HashMap<String, List<String>> _familyOutputsPLMIDListMap;
	public HashMap<String, PLMxEntityDef> _outputEntitiesMap;
	public HashMap<String, List<String> > _outputRepPLMIDMap;
	public HashMap<String, PLMxEntityDef> _outputRepEntitiesMap;

	/**
	 * Created fresh at the start of GenerateProcessResultsStream; until then isAlreadyProcessed
	 * answers false and addToProcessedSet does nothing.
	 */
	private HashSet<String> _processedSet;
	private HashSet<List<String>> _SubstituteIDSet;
	/**
	 * Input process entities and their disciplines keyed by PLMID; writeExpandFile adds
	 * disciplines it has to fetch on the fly.
	 */
	public HashMap<String, PLMxEntityDef> _mapReferences = new HashMap<String, PLMxEntityDef>();
	public HashMap<String, String> _mapDisciplines = new HashMap<String, String>();	// PLMID to discipline
	/**
	 * One-level children of the input roots, filled only on the web-service path by
	 * InitInfoForExportProcessFlowToERPFromWeb.
	 */
	public HashMap<String, PLMxRefInstanceEntity[] > _rootChildren;

	/**
	 * These switches are set from EPF_* environment variables by readEnvVariables; unset variables
	 * give false or null.
	 */
	public boolean _bSimplifiedModeForFasten;
	public String  _strSimplifiedModeForFastenAttributeName;
	public String  _strSimplifiedFastenAttributeForProvide;
	public String  _strTraverseInstanceAttribute;
	public boolean _bNoFastenMode;
	public boolean _bExpandPLMIDOnly;
	public boolean _bExpandFilterRemoveMaterial;
	public boolean _bExpandFilterFasten;
	public boolean _bExpandSimplifiedDataset;
	public boolean _bWriteWSI;
	public boolean _bNoPID;

	/**
	 * Static start/stop methods of a profiler marker class, found by reflection; they stay null
	 * unless PCSPROFILERLIBPATH is set and the lookup succeeds, which makes PCSStart and PCSStop
	 * no-ops.
	 */
	private Method _ProfilingStart;
	private Method _ProfilingStop;

	/**
	 * Root processes in input order; index 0 is excluded from export when config is on without a
	 * model, and indexes 0 and 1 feed getProductsFromProcesses.
	 */
	public PLMxEntityDef[] _InputProcessList;
	public PLMxEntityDef[] _InputProductList;	

	public List  _UnitNameList = new ArrayList();
	public List<VPLMJExportUnitInfos> _allUnitInfos = new ArrayList<VPLMJExportUnitInfos>();

	public List  _MfgFilterNameList = new ArrayList();
	public List  _DesignFilterNameList = new ArrayList();
	public List  _modelsList;
	public boolean _bDelta;

	private List _maturityList = new ArrayList();
	private long _afterDate;
	private String _URL;

	/**
	 * _nbRootProcess is the length of _InputProcessList; _nThread is the per-loop worker count,
	 * clamped so no thread is started without a root to take.
	 */
	int _nbRootProcess;
	int _nThread;

	/**
	 * Optional child-reference attribute names split from EXPORT_PROCESS_FLOW_CHILD_REF_ATTR;
	 * stays null when the variable is unset or empty.
	 */
	ArrayList _processReferenceOptionalAttributeList;
	
	private String			_userID;
	private String			_userPWD;
	private	String			_PLMKeyAccess;
	
	private String			_logFilePathAndName;
	
	public int   _countExpandArticle;

	/**
	 * Both sets start empty here and are public; nothing in this class reads or fills them.
	 */
	public HashSet<String> _notExported = new HashSet<String>(); // all process not exported
	public HashSet<String> _notExportedButGetChildren = new HashSet<String>(); // process not exported, but whose children are wanted

	/**
	 * Durations are summed milliseconds and counts are numbers of calls or entities, accumulated
	 * as plain ints by the wrappers below and by code holding this object.
	 */
	public int _durationOpenEntitiesPredecessors;
	public int _durationDataReqNext;
	public int _durationWriteSplit;
	public int _durationWriteOutputRefs;

	public int _countOpenEntitiesPredecessors;
	public int _countDataReqNext;
	public int _countWriteSplit;
	public int _countWriteOutputRefs;

	public int _durationGetChildrenInstances;
	public int _durationOpenEntitiesWithAllExtensionsImplementLoop;
	public int _durationGetDisciplinesImplementLoop;
	public int _durationSplit;

	public int _countGetChildrenInstances;
	public int _countOpenEntitiesWithAllExtensionsImplementLoop;
	public int _countGetDisciplinesImplementLoop;
	public int _countSplit;

	public int _durationDataReqPrev;
	public int _durationOpenEntities;
	public int _durationOpenEntitiesWithAllExtensions;
	public int _durationGetDisciplines;

	public int _countOpenEntities;
	public int _countOpenEntitiesWithAllExtensions;
	public int _countGetDisciplines;

	public int _countNumberOpenEntities;
	public int _countNumberOpenEntitiesWithAllExtensions;
	public int _countNumberGetDisciplines;

	//
	// Variables for getAttributeMulti (main loop)
	//
	public int _durationGetAttribMultiMainLoop;
	public int _countGetAttribMultiMainLoop;

	//
	// Variables for getRelatedObjectsRepNullEffectivity (main loop)
	//
	public int _durationGetRelatedNullEffectivityMainLoop;
	public int _countGetRelatedNullEffectivityMainLoop;

	//
	// Variables for getRelatedObjectsRepEffectivity (main loop)
	//
	public int _durationGetRelatedEffectivityMainLoop;
	public int _countGetRelatedEffectivityMainLoop;

	public Context _context;

	/**
	 * Web-service entry without a model: delegates with a null model list and bDelta false, which
	 * selects the plain "ExportProcessFlow" label and the unit-based config rules.
	 */
	public VPLMJExportProcessFlow(
		String	PLMKeyAccess
	,	String jobID
	,	String userID
	,	String userPWD
	,	List InputProcessIDList
	,	List UnitNameList
	,	List MfgFilterNameList
	,	List DesignFilterNameList
	,	List maturityList
	,	long afterDate
	)
	throws Exception
	{
		this( PLMKeyAccess, jobID, userID, userPWD, InputProcessIDList, UnitNameList, MfgFilterNameList, DesignFilterNameList, maturityList, afterDate, null, false );
	}

	/**
	 * Order matters: the log file is created first so every later step can write to it, the
	 * session and modelers come next, and the inputs are validated before any output file is
	 * created, so bad inputs throw without leaving empty output files.
	 */
	public VPLMJExportProcessFlow(
		String	PLMKeyAccess
	,	String jobID
	,	String userID
	,	String userPWD
	,	List InputProcessIDList
	,	List UnitNameList
	,	List MfgFilterNameList
	,	List DesignFilterNameList
	,	List maturityList
	,	long afterDate
	,	List modelsList
	,	boolean bDelta
	)
	throws Exception
	{
		String processFlowFileName;
		File processFlowFile;

		_userID = userID;
		_userPWD = userPWD;
		_PLMKeyAccess = PLMKeyAccess;
		_jobID = jobID;
		_logFilePathAndName = FileService.getLogFileName(_jobID);
		
		// create Log File
		LogService.createLogFile(_logFilePathAndName);
		
		String exportProcessFlowVersion;
		// The label only changes the first log line: model plus delta, model only, or neither.
		if (modelsList != null) {
			if (bDelta) {
				exportProcessFlowVersion = "ExportProcessFlowByDeltaForModel";
			} else {
				exportProcessFlowVersion = "ExportProcessFlowForModel";
			}
		} else {
			exportProcessFlowVersion = "ExportProcessFlow";
		}
		LogService.writeLine(_logFilePathAndName, exportProcessFlowVersion + " " + _file_version + " start");	
		
		// Logon values come from the PLM key; every entry is logged, with the "passwd" value
		// masked, before the same entries open the session.
		Hashtable plmKeyInfo = PLMKeyServices.getPLMKeyInfos(PLMKeyAccess);
		String key, value;
		LogService.log("Logon Credentials:");
		Enumeration plmkeys = plmKeyInfo.keys();
		while (plmkeys.hasMoreElements()) {
			key = (String) plmkeys.nextElement();
			value = (String) plmKeyInfo.get(key);
			// never write the password into the log
			if ("passwd".equals(key)) {
				value = "********";
			}
			LogService.log(key + "=" + value);
		}
		
		_session = PLMCoreModelerSession.getPLMCoreModelerSession(
			(String)plmKeyInfo.get("user"), 
			(String)plmKeyInfo.get("passwd"), 
			(String)plmKeyInfo.get("context"));

		// Get Session
		// throw exception if Session is not Correctly initialized
		if (_session == null) {
			throw new Exception("EXPORT ERP error: Cannot retreive PLMCoreModelerSession for key " + PLMKeyAccess);
		}
		// The session is opened before getVPLMAccess and getModeler are called on it; the two null
		// checks stop the export when the session gives no access or no advanced process modeler.
		_session.openSession(); // open session in order to init it
		// try to get the available VPLM Access
		_coreAccess = _session.getVPLMAccess();
		if (_coreAccess == null) {
			throw new Exception("EXPORT ERP error: core access is null");
		}
		
		// Get Implement Modeler
		_fctProcessAdv = (IVPLMFctProcessAdvNav) _session.getModeler("com.lanvebex.vplm.fctProcessAdvNav.implementation.VPLMFctProcessAdvNav");
		if (_fctProcessAdv == null) {
			throw new Exception("EXPORT ERP error: Process Adv modeler is null");
		}

		// Retrieve the INPUTS from WEBSERVICES
		// - check if they are correct
		InitInfoForExportProcessFlowToERPFromWeb(InputProcessIDList, UnitNameList, MfgFilterNameList, DesignFilterNameList, maturityList, afterDate, modelsList, bDelta);
		
		// try to open the file for output results
		processFlowFileName = FileService.getProcessFlowFileName(_jobID);
		// The output name is derived from the job ID by FileService, and it becomes the prefix of
		// the per-thread temporary files.
		processFlowFile = new File(processFlowFileName);
		if (processFlowFile != null) {
			_oFOS = new FileOutputStream(processFlowFile);
		}
		_oStream = new PrintStream(_oFOS,false);
		if (_oStream == null) {
			throw new Exception("EXPORT ERP error: impossible to create output Process Flow file"); 
		}
		_oOutputFileName = processFlowFileName;
		
		// try to open the file for output articles
		_oArticleOutputFileName = FileService.getArticlesFileName(_jobID);
		File articlesFile = new File(_oArticleOutputFileName);
		if (articlesFile != null) {
			_oArticleFOS = new FileOutputStream(articlesFile);
		}
		_oArticlesStream = new PrintStream(_oArticleFOS,false);
		if (_oArticlesStream == null) {
			throw new Exception("EXPORT ERP error: impossible to create output Articles file"); 
		}
		
		// try to open the file for output expand
		_oExpandOutputFileName = FileService.getExpandFileName(_jobID);
		File expandFile = new File(_oExpandOutputFileName);
		if (expandFile != null) {
			_oExpandFOS = new FileOutputStream(expandFile);
		}
		_oExpandStream = new PrintStream(_oExpandFOS,false);
		if (_oExpandStream == null) {
			throw new Exception("EXPORT ERP error: impossible to create output Expand file"); 
		}
	}
	
	/**
	 * Batch entry: the outputs are named from outputfilePathAndName, and the inputs are read from
	 * an XML file. Unlike the web constructor, the log file is created only after the output
	 * streams are open, and the PLM key stays unset, so GenerateProcessResultsStream leaves
	 * _context null.
	 */
	public VPLMJExportProcessFlow(
		String	userID
	,	String	userPWD
	,	String	contextName
	,	String	inputfilePathAndName
	,	String	outputfilePathAndName
	)
	throws Exception
	{
		// create session
		_session = PLMCoreModelerSession.getPLMCoreModelerSession(userID, userPWD, contextName);
		_userID = userID;
		_userPWD = userPWD;
		// Get Session
		// throw exception if Session is not Correctly initialized
		if (_session == null) {
			throw new Exception("EXPORT ERP error: Cannot retreive VPLMSession"); 
		}
		_session.openSession(); // open session in order to init it
		// try to get the available VPLM Access
		_coreAccess = _session.getVPLMAccess();
		if (_coreAccess == null) {
			throw new Exception("EXPORT ERP error: core access is null"); 
		}
		
		// Get Implement Modeler
		_fctProcessAdv = (IVPLMFctProcessAdvNav) _session.getModeler("com.lanvebex.vplm.fctProcessAdvNav.implementation.VPLMFctProcessAdvNav");
		if (_fctProcessAdv == null) {
			throw new Exception("EXPORT ERP error: Process Adv modeler is null");
		}
		
		// try to open the file for output results
		if (outputfilePathAndName != null) {
			_oFOS = new FileOutputStream(outputfilePathAndName);
		}
		_oStream = new PrintStream(_oFOS,false);
		if (_oStream == null) {
			throw new Exception("EXPORT ERP error: impossible to create output Process Flow file"); 
		}
		_oOutputFileName = outputfilePathAndName;
		
		if(outputfilePathAndName != null){
			// try to open the file for output articles
			int dir = outputfilePathAndName.lastIndexOf("\\");
			// A backslash separator is looked for first, and "/" only when none is found; the
			// second case also picks "/" as the separator for the derived names.
			boolean onlyForUnix = false;
			if (dir == -1) {
				onlyForUnix = true;
				dir = outputfilePathAndName.lastIndexOf("/");
			}
			if (dir <= 0) { // the output file must be inside a directory other than the root
				throw new Exception("EXPORT ERP error: path of output XML not correct");
			}
			// The derived outputs sit next to the main one with a prefix. For example,
			// "/data/out/flow.xml" gives "/data/out/Articles-flow.xml" and
			// "/data/out/Expand-flow.xml"; with backslashes, "C:\out\flow.xml" gives
			// "C:\out\Articles-flow.xml".
			String pathTmp = outputfilePathAndName.substring(0,dir);
			String pathArticles = "";
			String pathExpand = "";
			if (onlyForUnix == true) {
				pathArticles = pathTmp + "/Articles-" + outputfilePathAndName.substring(dir + 1);
				pathExpand = pathTmp + "/Expand-" + outputfilePathAndName.substring(dir + 1);
			}
			else {
				pathArticles = pathTmp + "\\" + "Articles-" + outputfilePathAndName.substring(dir + 1);
				pathExpand = pathTmp + "\\" + "Expand-" + outputfilePathAndName.substring(dir + 1);
			}
			
			_oArticleFOS = new FileOutputStream(pathArticles);
			_oArticlesStream = new PrintStream(_oArticleFOS,false);
			
			// try to open the file for output expand
			_oExpandFOS = new FileOutputStream(pathExpand);
			_oExpandStream = new PrintStream(_oExpandFOS,false);
		}
		
		if (_oArticlesStream == null) {
			throw new Exception("EXPORT ERP error: impossible to create output Articles file"); 
		}
		
		// Get JobID
		if (_jobID == null) {
			// _jobID is never assigned earlier in this constructor, so it always comes from the
			// ADL_ODT_UUID environment variable here, and the log file name follows from it.
			_jobID = System.getenv("ADL_ODT_UUID");
		}
		_logFilePathAndName = FileService.getLogFileName(_jobID);

		// create Log File
		LogService.createLogFile(_logFilePathAndName);
		// The log file must exist before readEnvVariables runs, since that method writes each
		// setting to it.
		LogService.writeLine(_logFilePathAndName, "ExportProcessFlow " + _file_version + " start");
		
		// read environment variables
		readEnvVariables();

		// Retrieve the INPUTS from XML file
		// - check if they are correct
		ExtractInfoFromInputFileForBatch(inputfilePathAndName);
	}
	
	// Add all root process into list of process already traverse
	private void addAllRootProcessToProcessedSet()
	{
		// Marks each exportable root with an empty substitute ID, so isAlreadyProcessed(rootID,
		// "") returns true for every root before the main loop starts; with config and no model,
		// index 0 is left out.
		int index = getIndexOfFirstProcessToExport();
		PLMxEntityDef process;

		while (index < _nbRootProcess) {
			process = _InputProcessList[index];
			if (process != null) {
				addToProcessedSet(process.getPLMIdentifier(), "");
			}
			index++;
		}
	}

	// return next process of input process list for the given loop slot
	public synchronized PLMxEntityDef getNextInputProcess(int slot)
	{
		// Synchronized so that threads sharing a slot never receive the same process. Example:
		// four roots with config and no model give start = 1, so successive calls return entries
		// 1, 2 and 3, then null once the slot offset reaches 3.
		int start = getIndexOfFirstProcessToExport();
		PLMxEntityDef process = null;
		if (start+_inputProcessIndex[slot] < _nbRootProcess) {
			process = _InputProcessList[start+_inputProcessIndex[slot]++];
		}
		return process; 
	}
	
	private int getIndexOfFirstProcessToExport() {
		// The first input is reserved only when config is driven by units; with a model, or
		// without config, every input is exported.
		return _WithConfig && (_modelsList == null) ? 1 : 0;
	}

	// General function to Generate Result stream for Process Flow from Inputs
	// - Get Related result through optimized requests
	// - Write Result on output file
	public void GenerateProcessResultsStream()
	throws Exception
	{
		// Profiling markers bracket the whole run, and the finally block stops them even when a
		// step throws.
		PCSStart("GenerateProcessResultsStream (version="+_file_version+")");

		long profTime = LogService.logStart("GenerateProcessResultsStream (version=" + _file_version + ")");

		_nbRootProcess = _InputProcessList.length;

		try {
			// EPF_NTHREAD sets the thread count. When it is unset or not a number, parseInt throws
			// NumberFormatException and one thread is used; values of 0 or less also become 1. The
			// count is clamped to the exportable roots, e.g. 8 requested with 3 roots under unit
			// config gives 2.
			_nThread = Integer.parseInt(System.getenv("EPF_NTHREAD"));
			if (_nThread <= 0) {
				_nThread = 1;
			}
			if (_WithConfig) {
				if (_nThread > (_nbRootProcess - getIndexOfFirstProcessToExport())) {
					// the first input process is not exported with config, unless a model is given
					_nThread = (_nbRootProcess - getIndexOfFirstProcessToExport());
				}
			} else {
				if (_nThread > _nbRootProcess) {
					_nThread = _nbRootProcess;
				}
			}
		} catch (java.lang.NumberFormatException e) {
			_nThread = 1;
		}
		LogService.log("NTHREAD=" + _nThread);
		LogService.writeLine(_logFilePathAndName, "ExportProcessFlow " + _file_version + " start");	
		// monitor memory
		printmem("Start");

		// Resetting both sets here means a second call starts with an empty traversal history.
		_processedSet = new HashSet<String>(); // list of process already traversed
		_SubstituteIDSet = new HashSet<List<String>>(); // list of (process, substitute ID) pairs already traversed
		try {
			// Get Process Modeler
			_processModeler = (IVPLMFctProcessNav) _session.getModeler("com.lanvebex.vplm.fctProcessNav.implementation.VPLMFctProcessNav");
			if (_processModeler == null) {
				throw new Exception("EXPORT ERP error: cannot retreive Process Modeler");
			}
			if (_InputProcessList == null) {
				throw new Exception("EXPORT ERP error: no Process Root to treat");
			}
			// An M1 context is obtained only when a PLM key was given, which is the web path; it
			// is passed to the expand writer and the main loop, and it is shut down after the main
			// loop.
			if ( (_PLMKeyAccess != null) && !(_PLMKeyAccess.equals(""))) {
				IVPLMProductionSystemNav productionSystemNavModeler = (IVPLMProductionSystemNav) _session.getModeler("com.lanvebex.vplm.ProductionSystemNav.implementation.VPLMProductionSystemNav");
				_context = productionSystemNavModeler.getM1ContextFromVPLMSession(_PLMKeyAccess);
			}
			// Compute Config information
			if (_WithConfig) {
				getConfigInformation();
			}
			getImplementInformation();
			HashSet refPLMIDList;
			// Unit-driven config takes its expansion set from the config process result; otherwise
			// the implement loop's expanded references are used.
			if (_WithConfig && (_modelsList == null)) {
				refPLMIDList = _configInfosProcess.refPLMIDList;
			} else {
				refPLMIDList = _expandedProcessRefPLMIDList;
			}
			// The expand file and the output maps are produced before the roots are marked
			// processed and before mainLoop starts, so the public output maps are already filled
			// when the main-loop threads run.
			writeExpandFile(_context, refPLMIDList);
			getAllProcessOutputs(refPLMIDList);
			addAllRootProcessToProcessedSet();
			mainLoop(_context);	
			if (_context != null) {
				_context.shutdown();
			}
			
			// write Header (<Exchange...>)
			writeHeader(_oStream);	
			// Flushed so the header bytes are in the file before appendFile writes raw bytes
			// straight to the underlying FileOutputStream; without the flush, the header could
			// land after thread content.
			_oStream.flush();
			
			// write Header for Articles
			writeHeader(_oArticlesStream);
			_oArticlesStream.flush();

			// read and write result of each thread into the final output
			for (int index=0; index<_nThread; index++) {
				// Thread results are appended in thread index order, not finishing order. A
				// missing temporary file makes FileInputStream throw, which is reported and
				// rethrown; each file is deleted after its content is copied.
				FileInputStream tmpInputStream = null;
				FileInputStream tmpInputArticleStream = null;
				File tmpFile;
				File tmpFileArticle;
				
				// try to open File for each thread
				try {
					tmpFile = new File(getTempOutputFileName(index));
					if (tmpFile != null) {
						tmpInputStream = new FileInputStream(tmpFile);
					}
				}
				catch (IOException ioe) {
					System.out.println("Unable to open " + getTempOutputFileName(index) + " for reading");
					throw ioe;
				}
				try {
					tmpFileArticle = new File(getTempArticleOutputFileName(index));
					if (tmpFileArticle != null) {
						tmpInputArticleStream = new FileInputStream(tmpFileArticle);
					}
				}
				catch (IOException ioe) {
					System.out.println("Unable to open " + getTempArticleOutputFileName(index) + " for reading");
					throw ioe;
				}
				if (tmpInputStream != null) {
					// append content to final file (file processflow)
					appendFile(tmpInputStream, _oFOS);	
					// close stream and delete file
					tmpInputStream.close();	
					tmpFile.delete();
				}
				if (tmpInputArticleStream != null) {
					// append content to final file (file articles)
					appendFile(tmpInputArticleStream, _oArticleFOS);	
					// close stream and delete file
					tmpInputArticleStream.close();	
					tmpFileArticle.delete();
				}
			}

			// write footer
			writeFooter(_oStream);	
			// Footers match the headers: </Exchange> for the process-flow stream and </Articles>
			// for the articles stream.
			writeFooter(_oArticlesStream);

			// flush and close stream
			_oStream.flush();
			_oStream.close();
			_oArticlesStream.flush();
			_oArticlesStream.close();
		 }
		 catch (Exception e) {
			 throw e;
		 }
		 finally {
			// Runs on success and on failure. The session is closed and its modeler error ignored;
			// the streams are closed again, which has no effect on a PrintStream that is already
			// closed, including the expand stream closed by writeExpandFile.
			try {
				// finish all PLM connections and data
				_session.closeSession(true);
			} catch (PLMxModelerException e1) {
				// ignore
			}
			// close the output files, also after a failure
			_oStream.close();
			_oArticlesStream.close();
			_oExpandStream.close();

			LogService.writeDuration(_logFilePathAndName, "ExportProcessFlow", profTime);	
			LogService.writeLine(_logFilePathAndName, "ExportProcessFlow end");	
			LogService.logEnd(profTime, "GenerateProcessResultsStream (version=" + _file_version + ")");
			PCSStop("GenerateProcessResultsStream (version="+_file_version+")");
		}
	}

	// true if process is already processed, with the given substitute ID (optional)
	public synchronized boolean isAlreadyProcessed(String ProcessOrRefPLMID, String SubstituteID)
	{
		// An empty SubstituteID only checks that the ID was seen; otherwise the exact (ID,
		// substitute) pair must have been added. Example: after adding (P1,"") and (P1,"S1"), the
		// check (P1,"S1") is true and (P1,"S2") is false.
		boolean result = false;
		if (_processedSet != null) {
			if (_processedSet.contains(ProcessOrRefPLMID)) {
				if (SubstituteID.equals("")) { // jump substitute ID check
					result = true;
				}
				else {
					if ( (_SubstituteIDSet != null) && _SubstituteIDSet.contains(Arrays.asList(ProcessOrRefPLMID, SubstituteID))) {
						result = true;
					}	
				}
			}
		}
		return result;
	}

	// Add a process(ref) and his Substitute (rep) into a list if it is not exists
	public synchronized void addToProcessedSet(String ProcessOrRefPLMID, String SubstituteID)
	{
		// Arrays.asList pairs compare element by element, so the HashSet keeps one entry per
		// distinct (ID, substitute) pair, and re-adding the same pair changes neither set.
		if ((_processedSet != null) && (_SubstituteIDSet != null)) {	
			_processedSet.add(ProcessOrRefPLMID);
			_SubstituteIDSet.add(Arrays.asList(ProcessOrRefPLMID, SubstituteID));
		}
	}

	/**
	 * Synchronized like the mutators, so the size is read consistently while threads are adding
	 * entries.
	 */
	public synchronized int getProcessedSetSize()
	{
		if (_processedSet != null) {
			return _processedSet.size();
		}
		else {
			return 0;
		}
	}

	public synchronized int getSubstituteIDSetSize()
	{
		if (_SubstituteIDSet != null) {
			return _SubstituteIDSet.size();
		}
		else {
			return 0;
		}
	}

	public void InitInfoForExportProcessFlowToERPFromWeb(List InputProcessList, List UnitNameList, List MfgFilterNameList, List DesignFilterNameList, List maturityList, long afterDate,
		List modelsList, boolean bDelta)
	throws Exception
	{
		int i;

		// Features for profilings
		String profilingPath = System.getenv("PCSPROFILERLIBPATH");
		// Profiling is attempted only when PCSPROFILERLIBPATH is non-empty. Any exception here,
		// such as the marker class not being on the classpath, is printed and logged as a warning,
		// leaving the hooks null so the export goes on without markers.
		if ( (profilingPath != null) && !profilingPath.isEmpty()) {

			try {
				String className = "com.lanvebex.enoperformanceprobes.pcsprofilermarker.PCSProfilerMarker";
				Class clazz = Class.forName(className);
				if (clazz != null) {
					Class partypes[] = new Class[1];
					partypes[0] = String.class;
					String methodNameStart = "start";
					_ProfilingStart = clazz.getMethod(methodNameStart, partypes);
					if (_ProfilingStart == null) {
						throw new Exception("Method "+methodNameStart+"(...) not found in class:["+className+"]");
					}
					String methodNameStop = "stop";
					_ProfilingStop = clazz.getMethod(methodNameStop, partypes);
					if (_ProfilingStop == null) {
						throw new Exception("Method " + methodNameStop + "(...) not found in class:[" + className + "]");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogService.writeLine(_logFilePathAndName, "WARNING: Profiling mode could not be enabled because a jar is missing");
			}
		}
	
		// read environment variables
		readEnvVariables();

		// print last export date if any
		LogService.writeLine(_logFilePathAndName, "Last export date: " + afterDate);
		// Any afterDate below 1000000000, for example 12345, is logged and replaced by 0 before
		// being stored.
		if (afterDate < 1000000000) {
			LogService.writeLine(_logFilePathAndName, "Last export date set to 0");
			afterDate = 0;
		}

		// print maturity list
		i = 0;
		if (maturityList != null) {
			for (String maturity : (List<String>) maturityList) {
				LogService.writeLine(_logFilePathAndName, "Maturity " + ++i + ": " + maturity);
			}
			// A maturity list holding one empty string is turned into null, so _maturityList ends
			// up null rather than empty.
			if ((maturityList.size()==1) && ((String)maturityList.get(0)).isEmpty()) {
				maturityList = null;
				LogService.writeLine(_logFilePathAndName, "Empty maturity list");
			}
		}
		if (modelsList != null) {
			// A model list must hold exactly one non-empty name: an empty name, an empty list or
			// two or more names all throw.
			if (modelsList.size() == 1) {
				if (((String) modelsList.get(0)).isEmpty()) {
					throw new Exception("EXPORT ERP error: Bad Inputs. Model name is empty");
				}
				for (String model : (List<String>) modelsList) {
					LogService.writeLine(_logFilePathAndName, "Model : " + model);
				}
			} else if ((modelsList.size() == 0) || (modelsList.size() > 1)) {
				throw new Exception("EXPORT ERP error: Bad Inputs. Only one model can be passed in parameters");
			}
		}

		// print unit list
		i = 0;
		if (UnitNameList != null) {
			for (String unit : (List<String>) UnitNameList) {
				LogService.writeLine(_logFilePathAndName, "Unit " + ++i + ": " + unit);
			}
		}

		// print manufacturing filter list
		i = 0;
		if (MfgFilterNameList != null) {
			for (String mfgFilter : (List<String>) MfgFilterNameList) {
				LogService.writeLine(_logFilePathAndName, "Mfg Filter " + ++i + ": " + mfgFilter);
			}
		}

		// print design filter list
		i = 0;
		if (DesignFilterNameList != null) {
			for (String designFilter : (List<String>) DesignFilterNameList) {
				LogService.writeLine(_logFilePathAndName, "Design Filter " + ++i + ": " + designFilter);
			}
		}

		if (null == InputProcessList || InputProcessList.size() == 0) {
			throw new Exception("EXPORT ERP error: Bad Inputs. You should have at least one Process in input"); 
		}

		//WithConfig is true with a model, or with unit names + MfgFilterNames + DesignFilterNames
		if (modelsList != null) {
			_WithConfig = true;
		} else if (null != UnitNameList && UnitNameList.size() != 0) {
			// A single empty unit name is ignored and config stays off. Otherwise the three lists
			// must be equally long, so units [U1, U2] with mfg filters [M1] throws.
			if (UnitNameList.size() == 1 && ((String)UnitNameList.get(0)).equals("")) {
				System.out.println("*** EMPTY UNIT NAME IGNORED!");
			} else {
				_WithConfig = true;
				if(null == MfgFilterNameList || null == DesignFilterNameList) {
					throw new Exception("EXPORT ERP error: Bad Inputs. You should have same amount of unit names as mfg Filter names as Design Filter names"); 
				}
				if ((UnitNameList.size() != MfgFilterNameList.size()) || (UnitNameList.size() != DesignFilterNameList.size())) {
					throw new Exception("EXPORT ERP error: Bad Inputs. You should have same amount of unit names as mfg Filter names as Design Filter names"); 
				}
			}
		}
		// Lists are stored as given, so in web mode they may be null, replacing the empty
		// ArrayLists set at declaration.
		_UnitNameList = UnitNameList;
		_MfgFilterNameList = MfgFilterNameList;
		_DesignFilterNameList = DesignFilterNameList;
		_maturityList = maturityList;
		_afterDate = afterDate;
		_modelsList = modelsList;
		_bDelta = bDelta;

		// All inputs are opened in one call, then each is kept or dropped by discipline. A removal
		// steps the index back so the next entry is not skipped: for [A(Provide), B(Other),
		// C(CreateKit)], B is removed and C is examined next. The caller's list is changed in
		// place.
		HashMap map = openEntitiesWithAllExtensions(InputProcessList);
		int indexProcess = 0;
		while (indexProcess < InputProcessList.size()) {
			String PLMID = (String) InputProcessList.get(indexProcess);
			PLMxEntityDef process = (PLMxEntityDef) map.get(PLMID);
			if( process == null) {
				throw new Exception("EXPORT ERP error: Bad Inputs. We are not able to get the process described in input"); 
			}
			Hashtable props = process.getAttributes();
			String discipline = props.get("V_discipline").toString();
			String motif = "";
			if (isAllowedDiscipline(discipline)) {
				_mapReferences.put(PLMID, process);
				_mapDisciplines.put(PLMID, discipline);
			}
			else { 
				motif = " is not allowed";
				InputProcessList.remove(indexProcess);
				indexProcess--;
			}
			LogService.writeLine(_logFilePathAndName, "Process: "+props.get("PLM_ExternalID") + "("+discipline+")"+motif);

			indexProcess++;
		}

		// Throws when every input was rejected by isAllowedDiscipline.
		if (InputProcessList.size() == 0) {
			throw new Exception("EXPORT ERP error: Bad Inputs. You should have at least one Process in input"); 
		}

		// Expands only the roots that survived the discipline filter.
		_rootChildren = ExpandAndNavigateMultiRoot.expandProcessOneLevel(_coreAccess, _fctProcessAdv, InputProcessList);
	
		//convert Input List into  PLMxEntityDef Array
		_InputProcessList = new PLMxEntityDef[InputProcessList.size()];
		for (int j = 0; j < InputProcessList.size(); j++) {
			String PLMID = (String) InputProcessList.get(j);
			PLMxEntityDef process = (PLMxEntityDef) map.get(PLMID);
			_InputProcessList[j] = process;
		}
	}

	//
	// Read the input processes, units, maturities, models and export type
	// from the input XML file (batch mode)
	//
	public void ExtractInfoFromInputFileForBatch(String inputfilePathAndName)
	throws Exception
	{
		PLMxEntityDef [] tmpInputProcessList = null;
		String pathTmp;
		String fileNameTmp;
		FileInputStream xmlInputStream; 

		int processIndex; 
		int dir;

		// The path must hold a separator after its first character. ".xml" is appended when
		// missing, so "C:\in\job" opens "job.xml" in "C:\in".
		dir = inputfilePathAndName.lastIndexOf("\\");
		if (dir == -1) {
			dir = inputfilePathAndName.lastIndexOf("/");
		}
		if (dir<=0) { // the input file must be inside a directory other than the root
			throw new Exception("EXPORT ERP error: path of input XML not correct");
		}
		pathTmp = inputfilePathAndName.substring(0,dir); 
		fileNameTmp = inputfilePathAndName.substring(dir+1);
		String extensionFile = ".xml";
		if(!fileNameTmp.endsWith(extensionFile))	{
			fileNameTmp = fileNameTmp.concat(extensionFile);
		}

		File xmlFile = new File(pathTmp,fileNameTmp);

		//
		// load XML file
		//
		Document doc;
		// The input stream is closed in finally, even when parsing fails.
		xmlInputStream = new FileInputStream(xmlFile);
		XMLReader coreReader = new XMLReader();		
		// get Document from XML Reader
		try {
			doc = coreReader.parseDocument(xmlInputStream);
		} finally {
			xmlInputStream.close();
		}

		//
		// Get PLM Entity of each Process ("DELFmiFunctionalModel...")
		//
		NodeList aProcessNodeList = doc.getElementsByTagName("Process");
		Element processElt;
		int numberProcess = aProcessNodeList.getLength();

		// At least one Process element is required; each one must resolve to exactly one process,
		// or a missing match throws.
		if (numberProcess< 1) {
			throw new Exception("EXPORT ERP error: Bad Inputs. You should have at least one Process in the input XML");
		}

		// For each Process element, the Name/Value pairs of all its nested Attribute elements are
		// collected and searched together, and the result is appended to the input array.
		for (processIndex = 0; processIndex < numberProcess; processIndex++) {
			PLMxEntityDef processFlowOwner = null;
			List listAttributeName = new ArrayList();
			List listAttributeValue = new ArrayList();
			List listProcessIndex = new ArrayList();
			processElt = (Element)aProcessNodeList.item(processIndex);
			// Get the list of Attribute
			NodeList aAttributeNodeList = processElt.getElementsByTagName("Attribute");
			Element attributeElt;
			int nbAttribute = aAttributeNodeList.getLength();

			String attrName;
			String attrValue;
			for  (int attributeIndex = 0; attributeIndex < nbAttribute; attributeIndex++) {
				attributeElt = (Element)aAttributeNodeList.item(attributeIndex);
				attrName = attributeElt.getAttribute("Name");
				listAttributeName.add(attrName);
				attrValue = attributeElt.getAttribute("Value");

				String jobID = System.getenv("ADL_ODT_UUID");
				// When ADL_ODT_UUID is set and non-empty, the external ID gets "_" plus that
				// value, e.g. "Line1" with "abc" becomes "Line1_abc"; other attributes stay
				// unchanged.
				if ((jobID != null) && (jobID.length() != 0) && attrName.equals("PLM_ExternalID")) {
					attrValue = attrValue + "_" + jobID;
				}

				listAttributeValue.add(attrValue);
				listProcessIndex.add(Integer.toString(processIndex));
			}
			// Find the process matching the attributes
			processFlowOwner = SearchProcessEntityFromIDSet(listAttributeName, listAttributeValue, listProcessIndex);

			// Raise exception if the process is not found
			if (processFlowOwner == null) {
				throw new Exception("EXPORT ERP error: Bad Inputs. We are not able to get the process described in input file");
			}
			else {
				// append the process to the array
				int newLength = (tmpInputProcessList == null) ? 1 : tmpInputProcessList.length + 1;
				PLMxEntityDef [] newInputProcessList = new PLMxEntityDef[newLength];
				for (int j = 0; j < newLength - 1; j++) {
					newInputProcessList[j] = tmpInputProcessList[j];
				}
				newInputProcessList[newLength - 1] = processFlowOwner;
				tmpInputProcessList = newInputProcessList;
			}
		} // end process node
		_InputProcessList = new PLMxEntityDef[tmpInputProcessList.length];

		for (int j = 0; j < tmpInputProcessList.length; j++) {
			_InputProcessList[j] = tmpInputProcessList[j];
		}

		// Initialize process Entities Mapping
		List<String> listId = new ArrayList<String>();
		// _mapReferences and _mapDisciplines are replaced wholesale with freshly opened entities
		// and disciplines for the batch inputs.
		for (PLMxEntityDef entity : tmpInputProcessList) {
			listId.add(entity.getPLMIdentifier());
		}
		_mapReferences = openEntitiesWithAllExtensions(listId);
		_mapDisciplines = getDisciplines(listId);

		//
		// look for all UnitData ("Configuration")
		//
		NodeList aUnitDataNodeList = doc.getElementsByTagName("UnitData");
		Element unitDataElt;
		int numberUnit = aUnitDataNodeList.getLength();
		String unitName, mfgFilter, designFilter;
		// Each UnitData element adds one entry to each of the three lists, so the lists stay the
		// same length; a missing attribute reads as an empty string per DOM getAttribute.
		for (int i = 0; i < numberUnit; i++) {
			unitDataElt = (Element) aUnitDataNodeList.item(i);
			unitName = unitDataElt.getAttribute("UnitName");
			mfgFilter = unitDataElt.getAttribute("MfgFilter");
			designFilter = unitDataElt.getAttribute("DesignFilter");
			_UnitNameList.add(unitName);
			_MfgFilterNameList.add(mfgFilter);
			_DesignFilterNameList.add(designFilter);
			_WithConfig = true;
		}

		//
		// Maturity list
		//
		NodeList aMaturityNodeList = doc.getElementsByTagName("Maturity");
		Element maturityElt;
		int numberMaturity = aMaturityNodeList.getLength();
		String maturityName;
		// Maturity names are appended to the list created at declaration.
		for (int i = 0; i < numberMaturity; i++) {
			maturityElt = (Element) aMaturityNodeList.item(i);
			maturityName = maturityElt.getAttribute("MaturityName");
			_maturityList.add(maturityName);
		}

		//
		// Inputs node
		//
		NodeList aInputNodeList = doc.getElementsByTagName("Inputs");
		Element inputElt;
		int numberInput = aInputNodeList.getLength();
		String tmp;
		// When several Inputs elements exist, the last one wins; a non-numeric DateLastExport
		// makes Long.parseLong throw NumberFormatException.
		for (int i = 0; i < numberInput; i++) {
			inputElt = (Element) aInputNodeList.item(i);
			tmp = inputElt.getAttribute("DateLastExport");
			if (!tmp.equals(""))	_afterDate = Long.parseLong(tmp);
			_URL = inputElt.getAttribute("URL");
		}

		//
		// Check Size
		//
		int sizeUnitNameList = _UnitNameList.size();
		int sizeMfgFilterNameList = _MfgFilterNameList.size();
		int sizeDesignFilterNameList = _DesignFilterNameList.size();
		if( sizeUnitNameList != sizeMfgFilterNameList || sizeUnitNameList != sizeDesignFilterNameList ) {
			throw new Exception("EXPORT ERP error: Bad Inputs. You should have same numbers of Unit, MfgFilter and DesignFilter in the input XML"); 
		}

		//
		// look for all Models ("ALLOWED_MODELS")
		//
		NodeList aModelsNodeList = doc.getElementsByTagName("Model");
		Element modelsElt;
		int numberModels = aModelsNodeList.getLength();
		// Model names get the same job-ID suffix as external IDs. Any Model element turns config
		// on and creates the model list, which also stops index 0 from being skipped.
		for (int i = 0; i < numberModels; i++) {
			modelsElt = (Element) aModelsNodeList.item(i);
			String modelName = modelsElt.getAttribute("Name");
			String jobID = System.getenv("ADL_ODT_UUID");
			if ((jobID != null) && !jobID.equals("")) {
				modelName += "_" + jobID; // append job uuid to logical id
			}
		    if (_modelsList == null) {
		    	_modelsList = new ArrayList();
		    }
			_modelsList.add(modelName);
			_WithConfig = true;
		}
		
		NodeList aExportNodeList = doc.getElementsByTagName("Export");
		// The export type is read only when exactly one Export element exists; "Delta" in any
		// letter case sets _bDelta, and any other type clears it.
		if (aExportNodeList.getLength()==1) {
			Element exportElt = (Element) aExportNodeList.item(0);
			String exportType = exportElt.getAttribute("Type");
			if (exportType != null) {
				_bDelta = exportType.equalsIgnoreCase("Delta");
			}
		}
	}

	// search the process reference matching all attributes given in input
	private PLMxEntityDef SearchProcessEntityFromIDSet(List listAttributeName, List listAttributeValue, List attributeProcessIndex)
	throws Exception
	{
		// Builds one query on functional references. With ExportPPRToERP_ODT unset, the first
		// condition is an exact match, e.g. ((T0.PLM_ExternalID='L1')); with it set, the first
		// condition becomes T0.PLM_ExternalID LIKE '*L1*', while later conditions always use '='.
		PLMxEntityDef processFlowOwner = null;
		
		if ( (listAttributeName != null) && (listAttributeValue != null) ) {
			Iterator name = listAttributeName.iterator();
			Iterator val = listAttributeValue.iterator();
			Iterator processIndex = attributeProcessIndex.iterator();
			
			String mode = System.getenv("ExportPPRToERP_ODT");
			if (name != null && val != null && processIndex != null && name.hasNext() && val.hasNext() && processIndex.hasNext()) {
				String cattribute, value, oldValue, index;
				StringBuffer sb = new StringBuffer("SELECT T0.PLMID, T0.V_discipline FROM DELFmiFunctionalModel/DELFmiFunctionReference T0 WHERE ((");
				cattribute = name.next().toString();
				value = val.next().toString();
				processIndex.next();
				oldValue = processIndex.toString();

				sb.append("T0.");
				sb.append(cattribute);
				if (mode == null) {
					sb.append("='");
				}
				else {
					sb.append(" LIKE '*");
				}
				sb.append(value);
				if (mode == null) {
					sb.append("'");
				}
				else {
					sb.append("*'");
				}

				while ( (name.hasNext() == true) && (val.hasNext() == true) && (processIndex.hasNext() == true) ) {
					cattribute = name.next().toString();
					value = val.next().toString();
					processIndex.next();
					index = processIndex.toString();
					if (oldValue.equals(index)) {
						sb.append(" AND ");
					}
					else {
						sb.append(")OR(");
					}

					sb.append("T0.");
					sb.append(cattribute);
					sb.append("='");
					sb.append(value);
					sb.append("'");

					oldValue = index;
				}
				sb.append("));");

				PLMxJResultSet processXJResultSet = _coreAccess.searchRefOrRep(sb.toString(), true, 0, -1);

				if (processXJResultSet != null) {
					int numberProcess = processXJResultSet.getTotalRows();

					// Without the ODT variable, exactly one row is required, and zero or several
					// rows return null; with it set, the first of any matching rows is taken.
					if (processXJResultSet != null && (numberProcess == 1 || (numberProcess >= 1 && mode != null) ) ) {
						processXJResultSet.next();
						processFlowOwner = processXJResultSet.extractEntityFromRow();
					}
				}
			}
		}

		return processFlowOwner;
	}
	
	/**
	 * Needs at least two inputs; the first two processes must each implement a product, and those
	 * products become _InputProductList for the config product thread.
	 */
	private void getProductsFromProcesses() throws Exception
	{
		long profTime = LogService.logStart("getProductsFromProcesses");
		
		// Find the Product implemented by each of the two first input processes
		if (_InputProcessList.length < 2) {
			throw new Exception("EXPORT ERP error: two input processes are needed at least");
		}
		if (_processModeler == null) {
			// Get Process Modeler
			_processModeler = (IVPLMFctProcessNav) _session.getModeler("com.lanvebex.vplm.fctProcessNav.implementation.VPLMFctProcessNav");
		}
		if (_processModeler == null) {
			throw new Exception("EXPORT ERP error: can not get Process modeler");
		}
		_InputProductList = new PLMxEntityDef[2];
		for(int i = 0; i<2 ; i++) {
			PLMxReferenceEntity process = (PLMxReferenceEntity) _InputProcessList[i];
			// get the Product associated to this process
			PLMxReferenceEntity product = _processModeler.getImplementedObject(process);
			if(product ==  null) {
				throw new Exception("EXPORT ERP error: Input Processes has no product scope");
			}
			else {
				_InputProductList[i] = product;
			}
		}
		LogService.logEnd(profTime, "getProductsFromProcesses");	
	}

	private void getConfigInformation()
	throws Exception
	{
		// With a model list no config threads run; an empty process config object is enough for
		// later lookups.
		if (_modelsList != null) {
			_configInfosProcess = new VPLMJExportConfigInfos();
		} else {
			PCSStart("getConfigInformation");
			long profTime = LogService.logStart("getConfigInformation");

			String mode = System.getenv("ExportPPRToERP_ODT");

			VPLMJExportProcessFlowConfigProductLoopThread configProductThread = null;

			// The product config thread only runs when simplified fasten mode is off, and
			// _InputProductList is filled before that thread is created.
			if (!_bSimplifiedModeForFasten) {
				getProductsFromProcesses();
				Thread.sleep(1000);
				configProductThread = new VPLMJExportProcessFlowConfigProductLoopThread(_logFilePathAndName, _context, this);
				// With ExportPPRToERP_ODT unset, each worker gets its own session from the PLM key
				// and runs as a real thread, joined below. With it set, run() executes on the
				// caller's thread with the shared session, one worker after another.
				if (mode == null) {
					// In standard mode, we start Threads	
					configProductThread.setSession(_PLMKeyAccess);
					// A worker whose setSession recorded an exception is never started; that
					// exception surfaces after the joins. The process thread's error is checked
					// before the product thread's.
					if (configProductThread.getException() == null) {
						configProductThread.start();
					}
				} else {
					configProductThread.setSession(_session);
					if (configProductThread.getException() == null) {
						configProductThread.run();
					}
				}
			}
	
			Thread.sleep(1000);
			VPLMJExportProcessFlowConfigProcessLoopThread configProcessThread = new VPLMJExportProcessFlowConfigProcessLoopThread(_logFilePathAndName, _context, this);
			if (mode == null) {
				// In standard mode, we start Threads	
				configProcessThread.setSession(_PLMKeyAccess);
				if (configProcessThread.getException() == null) {
					configProcessThread.start();
				}
			} else {
				configProcessThread.setSession(_session);
				if (configProcessThread.getException() == null) {
					configProcessThread.run();
				}
			}
			if (mode == null) {
				// In standard mode, we wait for the results
				configProcessThread.join();
				
				if (configProductThread != null) {
					configProductThread.join();
				}
			}
			Exception ex = configProcessThread.getException();
			if (ex != null) {
				throw ex;
			}
			// A thread that ends without an exception and without publishing its result is still
			// treated as a failure.
			if (_configInfosProcess == null) {
				throw new Exception("Config process loop thread failed without exception");
			}
			
			if (configProductThread != null) {
				ex = configProductThread.getException();
				if (ex != null) {
					throw ex;
				}
				if (_configInfosProduct == null) {
					throw new Exception("Config product loop thread failed without exception");
				}
			}
			
			LogService.logEnd(profTime, "getConfigInformation");	
			PCSStop("getConfigInformation");
		}
	}

	// Get all information about Implement links from the process roots,
	// computed by the implement loop threads
	private void getImplementInformation()
	throws Exception
	{
		// Clears all implement maps, then runs _nThread implement workers over this shared object;
		// each worker takes roots through getNextInputProcess, and all of them are joined before
		// any error is checked.
		PCSStart("getImplementInformation");
		long profTime = LogService.logStart("getImplementInformation");
	
		int index;
		
		_InstProvideInstSplits = new Hashtable();
		_InstSplitRefSplit = new Hashtable();
		_ProductOccImplementedProvideInstList = new Hashtable();
		_ProvideInstImplementingProductRef = new Hashtable();
		_ProvideInstImplementingProductOcc = new Hashtable();
		_ProcessRefProcessChildrenInst = new Hashtable();
		_expandedProcessRefPLMIDList = new HashSet<String>();
	
		String mode = System.getenv("ExportPPRToERP_ODT");

		// Thread index i is also the loop slot and the temporary file suffix i+1.
		VPLMJExportProcessFlowImplementLoopThread implementLoopThreads[] = new VPLMJExportProcessFlowImplementLoopThread[_nThread];	
		for (index = 0; index < _nThread; index++) {
			Thread.sleep(1000);
			implementLoopThreads[index] = new VPLMJExportProcessFlowImplementLoopThread(index, _logFilePathAndName, this);
			if (mode == null) {
				// In standard mode, we start Threads	
				implementLoopThreads[index].setSession(_PLMKeyAccess);
				if (implementLoopThreads[index].getException() == null) {
					implementLoopThreads[index].start();
				}
			} else {
				implementLoopThreads[index].setSession(_session);
				if (implementLoopThreads[index].getException() == null) {
					implementLoopThreads[index].run();
				}
			}
		}
		if (mode == null) {
			// In standard mode, we wait for the results
			for (index = 0; index < _nThread; index++) {
				implementLoopThreads[index].join();
			}
		}
		// Exceptions are checked in thread index order, so only the first failing thread's
		// exception is rethrown, and later failures go unreported.
		for (index = 0; index < _nThread; index++) {
			Exception exception = implementLoopThreads[index].getException();
			if (exception != null) {
				System.out.println("Implement loop thread " + (index+1) + " failed");
				throw exception;
			}
		}
		printmem("After getImplementInformation");
		LogService.logEnd(profTime, "getImplementInformation");	
		PCSStop("getImplementInformation");
	}

	//
	// Main Loop Process Flow
	// run the main loop threads over the root processes
	//
	private void mainLoop(Context context)
	throws Exception
	{
		// Runs _nThread main-loop workers with the same start, join and error rules as the
		// implement loop; each worker also receives _WithConfig.
		PCSStart("mainLoop");
		long profTime = LogService.logStart("mainLoop");
	
		//
		// Start the main Loop
		//
		String mode = System.getenv("ExportPPRToERP_ODT");

		VPLMJExportProcessFlowMainLoopThread mainLoopThread[] = new VPLMJExportProcessFlowMainLoopThread[_nThread];	
		for (int index = 0; index < _nThread; index++) {
			Thread.sleep(1000);
			mainLoopThread[index] = new VPLMJExportProcessFlowMainLoopThread(index, _WithConfig, _logFilePathAndName, this);
			if (mode == null) {
				// In standard mode, we start Threads	
				mainLoopThread[index].setSession(_PLMKeyAccess);
				if (mainLoopThread[index].getException() == null) {
					mainLoopThread[index].start();
				}
			} else {
				mainLoopThread[index].setSession(_session);
				if (mainLoopThread[index].getException() == null) {
					mainLoopThread[index].run();
				}
			}
		}

		if (mode == null) {
			// In standard mode, we wait for the results
			for (int index = 0; index < _nThread; index++) {
				mainLoopThread[index].join();
			}
		}
		for (int index = 0; index < _nThread; index++) {
			Exception ex = mainLoopThread[index].getException();
			if (ex != null) {
				System.out.println("Main loop thread " + (index+1) + " failed");
				throw ex;
			}
		}
		LogService.logEnd(profTime, "mainLoop");	
		PCSStop("mainLoop");
	}

	// Get Configuration per InstList according to ConfigInfoProduct and ProductOccImplementProvideInstList
	// Return a Config structure where Inst are link with Unit
	public VPLMJExportConfigInfos getConfigInfosForFasten(List ProductOccList)
	throws Exception
	{
		// For each product occurrence, collects its units from the product config and the Provide
		// instances implementing that occurrence, then keeps only units that none of those
		// instances carry in the process config. Example: occurrence units {U1, U2} with a provide
		// carrying U1 returns U2 only; with no provide instances, all units are kept.
		long profTime = LogService.logStart("getConfigInfosForFasten");

		VPLMJExportConfigInfos ret = new VPLMJExportConfigInfos();
		int Occtaille = 0;	// Look Occ of product
		if (ProductOccList != null) {
			Occtaille = ProductOccList.size();
		}

		for (int i=0; i<Occtaille; i++) {
			String OccPath = (String) ProductOccList.get(i);
			List VUList = getValidFAVRforOccurrence(OccPath);
			if (null != VUList) {
				List AllProvideInstForOcc = new  ArrayList();
				// The key scan keeps only the entry equal to OccPath, and the linear search below
				// drops duplicate provide IDs while keeping first-seen order.
				for (Object ObjOcc : _ProductOccImplementedProvideInstList.keySet()) {
					String Occ = (String) ObjOcc;
					if (OccPath.equals(Occ)) {
						List provideInstList = (List) _ProductOccImplementedProvideInstList.get(ObjOcc);
						if (null != provideInstList) {
							int tailleProvideInst = provideInstList.size();
							for (int j = 0; j < tailleProvideInst; j++) {
								String ProvideTmp = (String)provideInstList.get(j);
								//Add value in final unique List
								{// add if not already here
									int taille = AllProvideInstForOcc.size();
									boolean trouve = false;
									for (int k = 0; trouve == false && k < taille; k++) {
										if (((String)AllProvideInstForOcc.get(k)).equals(ProvideTmp)) {
											trouve = true;
										}
									}
									if (trouve == false) {
										AllProvideInstForOcc.add(ProvideTmp);
									}
								}
								// end Add
							}
						}
					}
				}// end For about product
				if (null != AllProvideInstForOcc && AllProvideInstForOcc.size() > 0) {
					//VU List  for fasten Occurrence is VU List - SUM of SUM VUList
					Object[] VUArray = VUList.toArray();
					int taille = VUArray.length;
					for (int x = 0; x < taille; x++) {
						boolean trouve = false; 
						VPLMJExportUnitInfos ElementVUList = (VPLMJExportUnitInfos)  VUArray[x];
						String ElementVUList_VUName = ElementVUList.unitFamilly;
						String ElementVUList_VUVersion = ElementVUList.unitVersion;
						String ElementVUList_VURank = ElementVUList.unitRank;
						int tailleALLProvide= AllProvideInstForOcc.size();
						for (int w = 0; w < tailleALLProvide; w++) {
							String providePLMID = (String) AllProvideInstForOcc.get(w);
							List ElementSumVUList = (List) _configInfosProcess.InstListMap.get(providePLMID);
							if (null != ElementSumVUList) {
								Object[] SumVUArray = ElementSumVUList.toArray();
								for (int d = 0; d < SumVUArray.length; d++) {
									VPLMJExportUnitInfos ElementSumVU =  (VPLMJExportUnitInfos)  SumVUArray[d];
									String ElementSumVU_VUName = ElementSumVU.unitFamilly;
									String ElementSumVU_VUVersion= ElementSumVU.unitVersion;
									String ElementSumVU_VURank= ElementSumVU.unitRank;
									// Two units match only when family, version and rank are all
									// equal; a match on any provide stops both inner loops.
									if (ElementSumVU_VUName.equals(ElementVUList_VUName) && ElementSumVU_VUVersion.equals(ElementVUList_VUVersion) && ElementSumVU_VURank.equals(ElementVUList_VURank)) {
										trouve = true;
										break; // break for (int d = 0; d < SumVUArray.length; d++) {
									}
								}// For d for SumVUArray
							}
							if (trouve == true) {
								break; // break for (int w = 0; w < tailleALLProvide; w++)
							}
						}// for w tailleALLProvide
						// Add VUFamilyName ElementVUList_VUName to the returned list
						if (trouve == false) {
							ret.addUnitConfigInfos(OccPath, ElementVUList);
						}
					}// For Sum VUList
				}
				else {
					ret.addUnitConfigInfosList(OccPath, VUList);
				}
			}
		}// For ProductOccList

		LogService.logEnd(profTime, "getConfigInfosForFasten");	
		return ret;
	}

	public List getValidFAVRforOccurrence(String OccPath)
	throws Exception
	{
		// Requires _configInfosProduct to be set, which only the config product thread does; each
		// config path that isContained accepts adds its whole unit list, so units may repeat.
		VPLMJExportConfigInfos configInfoProduct = _configInfosProduct;
		//
		// Get all Unit Information from Product Occurrence
		//
		List ret = new ArrayList();
		HashMap InstListMap = configInfoProduct.InstListMap;
		for (Object PathObj : InstListMap.keySet()){
			String PathConfig = (String) PathObj;
			boolean isthis = isContained(OccPath, PathConfig);
			if (isthis) {
				List UnitConfigInfoList = (List) InstListMap.get(PathObj);
				if (null != UnitConfigInfoList) 	{
					int tailleUList = UnitConfigInfoList.size();							
					for (int k=0; k < tailleUList; k++) {				
						ret.add(UnitConfigInfoList.get(k));
					}// For k: tailleUList
				}
			}
		}
		return ret;
	}

	// check if OccPath is contain in PathConfig
	// Example 1 : P1\P1 contain in P1\P2\P2\P1\P1\P1
	// Example 2 : P2\P1\P1\P1 contain in P2\P1\P2\P1\P1\P1
	private boolean isContained(String OccPath, String PathConfig)
	throws Exception
	{
		// Compares backslash-separated segments from the end and succeeds when OccPath's segments
		// are the trailing segments of PathConfig. "B\P1" against "A\P1" fails at "B" versus "A";
		// "X\P1" against "P1" fails because the config path runs out first.
		boolean ret = false;
		boolean fini = false;
		String tmpPathConfig = PathConfig;
		String tmpOccPath = OccPath;
		while (!fini) {
			int lastIndexPathConfig = tmpPathConfig.lastIndexOf("\\");
			int lastIndexOccPath = tmpOccPath.lastIndexOf("\\");
			if (-1 == lastIndexPathConfig || -1 == lastIndexOccPath) {
				fini = true;
				if (-1 == lastIndexOccPath && -1 != lastIndexPathConfig) {
					String firstPartConfig = tmpPathConfig.substring(lastIndexPathConfig+1);
					if (firstPartConfig.equals(tmpOccPath)) {
						ret = true;
					}
				}
				else if (-1 == lastIndexOccPath && -1 == lastIndexPathConfig) {
					if (tmpPathConfig.equals(tmpOccPath)) {
						ret = true;
					}
				}
			}
			else {
				// construct new string PathOcc, PathConfig.
				String partPathConfig = tmpPathConfig.substring(lastIndexPathConfig+1);
				String partPathOcc = tmpOccPath.substring(lastIndexOccPath+1);
				if (partPathConfig.equals(partPathOcc)) {
					// pass to the next level
					tmpPathConfig = tmpPathConfig.substring(0, lastIndexPathConfig);
					tmpOccPath = tmpOccPath.substring(0, lastIndexOccPath);
				}
				else {
					fini = true;
				}
			}
		}
		return ret;
	}

	public List<VPLMJExportUnitInfos> getValidConfigforProcesses(PLMxRefInstanceEntity[] listPredecessors)
	throws Exception
	{
		// A null array gives an empty list and null entries are logged and skipped. The result is
		// the union of all predecessors' units, deduplicated on family, version and rank, keeping
		// the first occurrence.
		List ret = new ArrayList<VPLMJExportUnitInfos>();

		if (null == listPredecessors) return ret;

		HashMap instListMap = _configInfosProcess.InstListMap;
		int taille = listPredecessors.length;
		for (int i=0; i < taille; i++) {
			PLMxEntityDef predec = listPredecessors[i];
			if (predec == null) {
				LogService.writeLine(_logFilePathAndName, "Warning: null element in predecessor list");
				continue;
			}
			String processPLMIDPred = predec.getPLMIdentifier();
			List outputs  = (List) instListMap.get(processPLMIDPred);
			if (null != outputs) {
				int taillePred = outputs.size();							
				for (int k=0; k < taillePred; k++) {	
					VPLMJExportUnitInfos ElementListUnitPred = (VPLMJExportUnitInfos)outputs.get(k);
					String ElementListUnitPred_VUName = ElementListUnitPred.unitFamilly;
					String ElementListUnitPred_VUVersion = ElementListUnitPred.unitVersion;
					String ElementListUnitPred_VURank = ElementListUnitPred.unitRank;
					// Test if already contains in ret
					boolean trouve = false;
					int tailleRet = ret.size();
					for (int w = 0; w < tailleRet; w++) {
						VPLMJExportUnitInfos  ElementRetUnitPred = (VPLMJExportUnitInfos)ret.get(w);
						String ElementRetUnitPred_VUName = ElementRetUnitPred.unitFamilly;
						String ElementRetUnitPred_VUVersion= ElementRetUnitPred.unitVersion;
						String ElementRetUnitPred_VURank= ElementRetUnitPred.unitRank;
						if (ElementRetUnitPred_VUName.equals(ElementListUnitPred_VUName) && ElementRetUnitPred_VUVersion.equals(ElementListUnitPred_VUVersion) && ElementRetUnitPred_VURank.equals(ElementListUnitPred_VURank)) {
							trouve = true;
							break;
						}
					}
					if (trouve == false) {
						// Add ElementListUnitPred
						ret.add(outputs.get(k));
					}
				}// For k: taillePred
			}
		}// For i: taille
		return ret;
	}		

	private void writeHeader(PrintStream aStream)
	throws Exception
	{
		// The declared encoding comes from the file.encoding system property. The root element is
		// chosen by stream identity: only _oStream gets <Exchange>, and every other stream, the
		// expand stream included, gets <Articles>.
		if (aStream == null) {
			throw new Exception("EXPORT ERP error: output file is null"); 
		}

		aStream.println("<?xml version=\"1.0\" encoding=\"" + System.getProperty("file.encoding") + "\" ?>");
		if (aStream == _oStream) {
			aStream.println("<Exchange");
		} else {
			aStream.println("<Articles");
		}
		aStream.println("xmlns=\"urn:com:lanvebex:webservice:process\"");
		aStream.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		aStream.println("xsi:schemaLocation=\"urn:com:lanvebex:webservice:process file:PPR-To-ERP.xsd\">");
	}

	private void writeFooter(PrintStream aStream)
	{
		if (aStream == _oStream) {
			aStream.println("</Exchange>");
		} else {
			aStream.println("</Articles>");
		}
	}
	
	public List getProcessChildren(String ProcessRef)
	{
		// These lookups return null when the key is absent, e.g. a process with no recorded
		// children or a provide without splits.
		return (List) _ProcessRefProcessChildrenInst.get(ProcessRef);
	}
	
	public List getInstProvideInstSplits(String provideID)
	{
		return (List) _InstProvideInstSplits.get(provideID);
	}
	
	public String getImplementedProductRef(String ProcessRef)
	{
		return (String) _ProvideInstImplementingProductRef.get(ProcessRef);
	}
	
	public String getImplementedProductOcc(String ProcessRef)
	{
		return (String) _ProvideInstImplementingProductOcc.get(ProcessRef);
	}
	
	public String getTempOutputFileName(int index)
	{
		// Thread index 0 maps to suffix 1, e.g. "flow.xml" becomes "flow.xml_1".
		return (_oOutputFileName + "_" + (index+1));
	}
	
	public String getTempArticleOutputFileName(int index)
	{
		return (_oArticleOutputFileName + "_" + (index+1));
	}
	
	public boolean isProductOccNotImplementedByProvide(String occID)
	{
		// False while the implement map is null, i.e. before getImplementInformation; after it,
		// true only for occurrences no provide instance implements.
		return (_ProductOccImplementedProvideInstList != null) && !_ProductOccImplementedProvideInstList.containsKey(occID);
	}
	
	public HashMap getProcessConfigInfoInstListMap()
	{
		return _configInfosProcess.InstListMap;
	}
	
	public String getSplitRefPLMID(String splitPLMID)
	{
		return (String) _InstSplitRefSplit.get(splitPLMID);
	}

	public synchronized boolean isSplitAlreadyTreatedInArticles(String splitPLMID)
	{
		// Creating the list here is what makes setSplitAlreadyTreatedInArticles usable; the two
		// checks are separate synchronized calls, so check and mark are not one atomic step.
		if (_SplitAlreadyTreatInArticles == null) {
			_SplitAlreadyTreatInArticles = new ArrayList();
		}
		return _SplitAlreadyTreatInArticles.contains(splitPLMID);
	}

	public synchronized void setSplitAlreadyTreatedInArticles(String splitPLMID)
	{// mark the split as already treated in articles
		_SplitAlreadyTreatInArticles.add(splitPLMID);
	}
	
	public List getMaturityList()
	{
		return _maturityList;
	}

	public long getAfterDate()
	{
		return _afterDate;
	}

	private void appendFile(FileInputStream inStream, FileOutputStream outStream)
	throws IOException
	{
		// Copies in chunks of up to 64 KiB until read returns -1. A write failure stops the loop;
		// failures are turned into IOExceptions after the loop, and a write error is reported
		// ahead of a read error.
		int size = 0;
		int readError = 0;
		int writeError = 0;
		
		// read file and write it into destination file
		try {
			int readBytes;			
			while ((readBytes = inStream.read(_buffer, 0, _buffer.length)) >= 0) {
				try {
					outStream.write(_buffer, 0, readBytes);
					size += readBytes;
				}
				catch (IOException ioe) {
					writeError = 1;
					break;
				}
			}
		}
		catch (IOException ioe) {
			readError = 1;
		}
		if (writeError != 0) {
			System.out.println("e Error while writing file");
			throw new IOException("EXPORT ERP error: Error while writing file");
		} else if (readError != 0) {
			System.out.println("e Error while reading file");
			throw new IOException("EXPORT ERP error: Error while reading file");
		}
	}

	/**
	 * Requests a garbage collection before sampling, so the free figure reflects collected memory;
	 * both numbers are in bytes.
	 */
	public synchronized static void printmem(String message)
	{
		Runtime rt = Runtime.getRuntime();
		rt.gc();

		long tt = rt.totalMemory();
		long ft = Runtime.getRuntime().freeMemory();
		System.out.println("****************************************");
		System.out.println("* " + message);
		System.out.println("* Memory total = " + tt);
		System.out.println("* Memory free  = " + ft);
		System.out.println("****************************************");
	}
	
	private void writeExpandFile(Context context, HashSet<String> listOfExpansion)
	throws Exception
	{
		// Writes one article per expanded reference whose discipline is Provide, CreateAssembly,
		// DELAsmElementaryEndItem or CreateKit, so Fasten is never written here. Missing
		// disciplines are fetched and cached, references without an opened entity are logged and
		// skipped, and the stream is closed at the end.
		PCSStart("writeExpandFile");
		long profTime = LogService.logStart("writeExpandFile");
		
		writeHeader(_oExpandStream);	
		_oExpandStream.flush();
		
		// dump expand file according to discipline
		for (String plmid : listOfExpansion) {
			String discipline = _mapDisciplines.get(plmid);
			if (discipline == null) {
				LogService.log("WARNING: writeExpandFile: Discipline not yet read: "+plmid);
				discipline = _fctProcessAdv.getDiscipline(plmid);
				_mapDisciplines.put(plmid, discipline);
			}
			if ( discipline.equals("Provide") || 
				discipline.equals("CreateAssembly") || 
				discipline.equals("DELAsmElementaryEndItem") ||
				discipline.equals("CreateKit") ) {
				PLMxEntityDef process = _mapReferences.get(plmid);
				if (process == null) {
					LogService.log("WARNING: writeExpandFile: Unable to get process entity "+plmid);
					continue;
				}
				writeExpandArticle(context, _oExpandStream, process);
			}
		}

		writeFooter(_oExpandStream);	
		_oExpandStream.flush();
		
		_oExpandStream.close();
		LogService.writeDuration(_logFilePathAndName, "writeExpandFile", profTime);	
		LogService.logEnd(profTime, "writeExpandFile");
		PCSStop("writeExpandFile");
	}

	private void writeExpandArticle(Context context, PrintStream o, PLMxEntityDef process)
	throws Exception
	{
		// Counts expand articles. The physicalid attribute is left out when EPF_NO_PID is true.
		_countExpandArticle++;

		if (_bNoPID) {
			o.println(" <Process>");
		} else {
			o.println(" <Process physicalid=\"" + VPLMJExportServices.getPhysicalID(process.getPLMIdentifier()) + "\">");
		}
		writeExpandIDSetAttr(context, o, process, "  ");
		o.println(" </Process>");
	}

	// write the identifier set attributes of the process
	private void writeExpandIDSetAttr(Context context, PrintStream o, PLMxEntityDef process, String strspace)
	throws Exception
	{
		String attrValue, attrName;
		// Attribute values are passed through escapeXml while names are written as returned; a
		// null map writes no attributes.
		HashMap hashPreFiltered = VPLMJExportServices.getIdentifierSet(context, process);
		if (hashPreFiltered != null) {
			for (Object objPreFiltered : hashPreFiltered.keySet()) {
				attrName = objPreFiltered.toString();
				attrValue = (String) hashPreFiltered.get(objPreFiltered);
				o.println(strspace + "<Attribute Name=\"" + attrName + "\" Value=\"" + VPLMJExportServices.escapeXml(attrValue) + "\"/>");
			}// End For Over KEY
		}
	}

	public void PCSStart(String message)
	{
		// invoke with a null receiver calls the static marker method. Any failure is printed and
		// swallowed, so profiling never stops the export.
		if (_ProfilingStart != null) {
			try {
				_ProfilingStart.invoke(null, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void PCSStop(String message)
	{
		if (_ProfilingStop != null) {
			try {
				_ProfilingStop.invoke(null, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//
	// overloaded open entities method with three next LOGGING counters
	//
	public HashMap<String, PLMxEntityDef> openEntitiesWithAllExtensions(List<String> listPLMID)
	throws Exception
	{		
		// Adds elapsed milliseconds and the number of returned entities; the call counter only
		// rises when something was returned.
		long beg = System.currentTimeMillis();
		HashMap<String, PLMxEntityDef> ret = _fctProcessAdv.openEntitiesWithAllExtensions(listPLMID);
		long end = System.currentTimeMillis();
		_durationOpenEntitiesWithAllExtensions += end - beg;
		_countNumberOpenEntitiesWithAllExtensions += ret.size();
		if (ret.size() != 0) _countOpenEntitiesWithAllExtensions++;

		return ret;		
	}

	//
	// overloaded open entities method with three next LOGGING counters
	//
	public HashMap<String, PLMxEntityDef> openEntities(HashSet<String> listPLMID)
	throws Exception
	{		
		// Copies the set into a list so the list overload updates the same counters.
		List<String> list = new ArrayList<String>();
		for (String plmid : listPLMID) {
			list.add(plmid);
		}
		return openEntities(list);
	}

	//
	// overloaded open entities method with three next LOGGING counters
	//
	public HashMap<String, PLMxEntityDef> openEntities(List<String> listPLMID)
	throws Exception
	{		
		long beg = System.currentTimeMillis();
		HashMap<String, PLMxEntityDef> ret = _fctProcessAdv.openEntities(listPLMID);
		long end = System.currentTimeMillis();
		_durationOpenEntities += end - beg;
		_countNumberOpenEntities += ret.size();
		if (ret.size() != 0) _countOpenEntities++;

		return ret;		
	}

	//
	// overloaded getDisciplines method with three next LOGGING counters
	//
	public HashMap<String, String> getDisciplines(List<String> listPLMID)
	throws Exception
	{
		// Disciplines are requested for the core reference type.
		String type = "PLMCORE/PLMCoreReference";
		long beg = System.currentTimeMillis();
		HashMap<String, String> ret = _fctProcessAdv.getDisciplines(listPLMID, type);
		long end = System.currentTimeMillis();
		_durationGetDisciplines += end - beg;
		_countNumberGetDisciplines += ret.size();
		if (ret.size() != 0) _countGetDisciplines++;

		return ret;
	}
	
	//=====================================================================

	private void readEnvVariables()
	throws Exception
	{
		// Reads every switch and then logs each one; in web mode this runs before discipline
		// filtering, so _bNoFastenMode is known when isAllowedDiscipline is called.
		_bSimplifiedModeForFasten = getBooleanEnv("EPF_ENABLE_FASTEN_COMPO_ON_ATTR");
		_strSimplifiedModeForFastenAttributeName = System.getenv("EPF_FASTEN_COMPO_ATTR");
		_strSimplifiedFastenAttributeForProvide = System.getenv("EPF_FASTEN_PROVIDE");
		_bNoFastenMode = getBooleanEnv("EPF_NO_FASTEN");
		_bExpandPLMIDOnly = getBooleanEnv("EPF_EXPAND_PLMID_ONLY");
		_bExpandFilterRemoveMaterial = getBooleanEnv("EPF_EXPAND_FILTER_REMOVEMATERIAL");
		_bExpandFilterFasten = getBooleanEnv("EPF_EXPAND_FILTER_FASTEN");
		_bExpandSimplifiedDataset = getBooleanEnv("EPF_EXPAND_SIMPLIFIED_DATASET");
		_bWriteWSI = getBooleanEnv("EPF_WRITE_WSI");
		_bNoPID = getBooleanEnv("EPF_NO_PID");
		_strTraverseInstanceAttribute = System.getenv("EPF_TRAVERSE");

		// optional attributes of child process references
		String strProcessReferenceOptionalAttributeNameList = System.getenv("EXPORT_PROCESS_FLOW_CHILD_REF_ATTR");
		if ((strProcessReferenceOptionalAttributeNameList != null) && !strProcessReferenceOptionalAttributeNameList.isEmpty()) {
			// The optional attribute list is split on ';', e.g. "A;B" gives two names.
			_processReferenceOptionalAttributeList = VPLMJExportServices.split(strProcessReferenceOptionalAttributeNameList, ';', 1000);
		}

		// logging
		LogService.writeLine(_logFilePathAndName, "EPF_ENABLE_FASTEN_COMPO_ON_ATTR: " + _bSimplifiedModeForFasten);
		LogService.writeLine(_logFilePathAndName, "EPF_FASTEN_COMPO_ATTR: " + _strSimplifiedModeForFastenAttributeName);
		LogService.writeLine(_logFilePathAndName, "EPF_FASTEN_PROVIDE: " + _strSimplifiedFastenAttributeForProvide);
		LogService.writeLine(_logFilePathAndName, "EPF_NO_FASTEN: " + _bNoFastenMode);
		LogService.writeLine(_logFilePathAndName, "EPF_EXPAND_PLMID_ONLY: " + _bExpandPLMIDOnly);
		LogService.writeLine(_logFilePathAndName, "EPF_EXPAND_FILTER_REMOVEMATERIAL: " + _bExpandFilterRemoveMaterial);
		LogService.writeLine(_logFilePathAndName, "EPF_EXPAND_FILTER_FASTEN: " + _bExpandFilterFasten);
		LogService.writeLine(_logFilePathAndName, "EPF_EXPAND_SIMPLIFIED_DATASET: " + _bExpandSimplifiedDataset);
		LogService.writeLine(_logFilePathAndName, "EPF_WRITE_WSI: " + _bWriteWSI);
		LogService.writeLine(_logFilePathAndName, "EPF_NO_PID: " + _bNoPID);
		LogService.writeLine(_logFilePathAndName, "EPF_TRAVERSE: " + _strTraverseInstanceAttribute);
		LogService.writeLine(_logFilePathAndName, "EXPORT_PROCESS_FLOW_CHILD_REF_ATTR: " + strProcessReferenceOptionalAttributeNameList);
	}

	private boolean getBooleanEnv(String key)
	{
		// An unset variable is false; "0", "false" and "no" (the last two in any case) are false;
		// any other value is true, e.g. "YES" is true and "No" is false.
		boolean ret = false;
		String value = System.getenv(key);
		if (value != null) {
			if (!value.equals("0") &&
				!value.equalsIgnoreCase("false") &&
				!value.equalsIgnoreCase("no")) {
				ret = true;
			}
		}
		return ret;
	}

	private void getAllProcessOutputs(HashSet<String> listOfExpansion)
	throws Exception
	{
		// Resolves minor versions of the expansion set, fetches outputs per minor version and
		// groups them by major ID. It then opens the output references and their one-level
		// representations. When no outputs exist, the three output entity maps stay null.
		PCSStart("getAllProcessOutputs");
		long profTime = LogService.logStart("getAllProcessOutputs");
		long reference = profTime;

		HashMap<String, String> minorMapByRef = new HashMap<String, String>();

		VPLMJExportServices.getMinorVersions(_coreAccess, listOfExpansion, minorMapByRef, _context);

		// count and time the minor versions
		reference = LogService.writeDuration(_logFilePathAndName, "getMinorVersions", reference);
		LogService.writeLine(_logFilePathAndName, "Number of minor versions = " + minorMapByRef.size());

		_familyOutputsPLMIDListMap = new HashMap<String, List<String>>();
		HashMap<String, List<String>> processFavsFamsPLMIDListMap;
		processFavsFamsPLMIDListMap = ExpandAndNavigateMultiRoot.getProductOutputs(_coreAccess, minorMapByRef.keySet());

		// time refs connections
		reference = LogService.writeDuration(_logFilePathAndName, "getProductOutputs", reference);
		// Add all FAMs and FAVs for "process based" minor revisions
		List<String> listPLMID, fams;
		String majorID;
		HashSet<String> setPLMIDOutputRef = new HashSet<String>();
		// Outputs of every minor version accumulate under their major ID, e.g. two minors of one
		// reference with outputs [F1] and [F2] give [F1, F2]; the set collects distinct IDs to
		// open once.
		for (String processRef : minorMapByRef.keySet()) {
			listPLMID = processFavsFamsPLMIDListMap.get(processRef);
			if (listPLMID != null) { // add FAV + FAM into ret
				majorID = VPLMJExportServices.getMajorID(processRef);
				fams = _familyOutputsPLMIDListMap.get(majorID);
				if (fams == null) {
					fams = new ArrayList<String>();
					_familyOutputsPLMIDListMap.put(majorID, fams);
				}
				fams.addAll(listPLMID); // add a list into another one
				setPLMIDOutputRef.addAll(listPLMID); // add a list into another one
			}
		}
		
		reference = LogService.writeDuration(_logFilePathAndName, "outputRefsLoop", reference);

		// Opening is skipped entirely when there are no outputs, so readers of these maps must
		// handle null.
		if (setPLMIDOutputRef.size() > 0) {
			_outputEntitiesMap = openEntities(setPLMIDOutputRef);
			
			reference = LogService.writeDuration(_logFilePathAndName, "openEntitiesAllOutputRefs", reference);
			LogService.log("Number of output Refs = " + _outputEntitiesMap.size());
	
			HashSet<String> setPLMIDOutputRep = new HashSet<String>();
			_outputRepPLMIDMap = ExpandAndNavigateMultiRoot.expandProductsRepOneLevel(_coreAccess, setPLMIDOutputRef);
			for (List<String> listRep : _outputRepPLMIDMap.values()) {
				setPLMIDOutputRep.addAll(listRep);
			}
			
			reference = LogService.writeDuration(_logFilePathAndName, "expandProductsRepOneLevel", reference);			
			_outputRepEntitiesMap = openEntities(setPLMIDOutputRep);
			LogService.writeDuration(_logFilePathAndName, "openEntitiesAllOutputReps", reference);
			LogService.log("Number of output Reps = " + _outputRepEntitiesMap.size());			
		}
		LogService.logEnd(profTime, "getAllProcessOutputs");	
		PCSStop("getAllProcessOutputs");
	}

	public boolean isAllowedDiscipline(String lDiscipline)
	{
		// Provide, CreateAssembly, DELAsmElementaryEndItem and CreateKit are always allowed;
		// Fasten is allowed only while EPF_NO_FASTEN is off; every other discipline is rejected.
		boolean allowed = true;
		if (!(lDiscipline.equals("Provide")) 
			&& !(lDiscipline.equals("CreateAssembly")) 
			&& !(lDiscipline.equals("DELAsmElementaryEndItem"))
			&& !((lDiscipline.equals("Fasten")) && !_bNoFastenMode) 
			&& !(lDiscipline.equals("CreateKit"))) {
			allowed = false;
		}
		return allowed;
	}
}
