/*
 * Runs one worker thread of a process-flow export. It takes root process instances from a shared
 * VPLMJExportProcessFlow object, walks their child processes level by level, and writes Record
 * elements to a per-thread output file and Process article elements to a per-thread articles file.
 * setSession must be called before start; a setup failure is kept in _e and makes run return at
 * once. Two pairs of parallel lists hold the current and next level of (process id, substitute id)
 * pairs. A queued child moves on only if a Child element was written for its reference (tracked in
 * _childRefList). Counters are logged at the end, and any exception is exposed through
 * getException.
 */
package com.lanvebex.ExportProcessFlow;

import com.lanvebex.ExportPPRServices.EffectivityManager;
import com.lanvebex.ExportPPRServices.LogService;
import com.lanvebex.ExportPPRServices.VPLMJExportConfigInfos;
import com.lanvebex.ExportPPRServices.VPLMJExportServices;
import com.lanvebex.ExportPPRServices.VPLMJExportUnitInfos;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;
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
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryType;
import com.lanvebex.vplmcoredictionaryinterfaces.VPLMCoreDictionaryFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import matrix.db.Context;

/**
 * Each instance owns its session, modelers, output streams and traversal lists. Maps,
 * processed-set bookkeeping and the timing counters it updates all live on the export object it is
 * given.
 */
public class VPLMJExportProcessFlowMainLoopThread extends Thread
{

   // ======================================================================
   // Private Member Data
   // ======================================================================
   // -----------------
   // File Version
   // -----------------
   private static final String  _file_version = "2017/04/07";
   // -----------------
   // Common data
   // -----------------
   private int                  _iThread;
   /**
    * When true, children are filtered by unit ranges and written with Range/Interval blocks and
    * Made="of"/"from" splitting. When false, every opened child is written once, with no unit
    * data.
    */
   private boolean              _WithConfig;
   /**
    * Supplies input roots, reference, discipline and output maps, and the processed set, and
    * receives the timing counters this thread adds to.
    */
   private VPLMJExportProcessFlow _exportProcessFlow;
   /**
    * Either passed in through setSession(PLMCoreModelerSession) or built from a PLM key in
    * setSession(String).
    */
   private PLMCoreModelerSession _session;
   /**
    * Core access used for shell queries, property lookups and children of substitute references;
    * setSession rejects a null value.
    */
   private IPLMxCoreAccess        _coreAccess;
   /**
    * Process navigation modeler; writeRecord uses it to find a child's next processes, which
    * decides Made="from".
    */
   private IVPLMFctProcessNav     _processModeler;
   /**
    * Advanced navigation modeler, used for bulk effectivity reads and for expanding Fasten
    * processes into fixation occurrences.
    */
   private IVPLMFctProcessAdvNav  _fctProcessAdv = null;
   /**
    * Temporary Record output, opened in run and flushed and closed in run's finally block.
    */
   private PrintStream           _oStream;
   /**
    * Temporary articles output; writeArticle writes here, never to _oStream.
    */
   private PrintStream           _oArticlesStream;
   // _idsToProcess, _SubstituteIDToTreat, _newIdsToProcess and _newSubstituteIDToTreat
   // always contain a list of ids and substitute ids which are ready to be processed
   private List<String>			 _idsToProcess = new ArrayList<String>();
   /**
    * Index i of this list is the substitute id for index i of _idsToProcess. The helper methods
    * below always add and clear both lists together, so the two stay aligned.
    */
   private List<String>			 _SubstituteIDToTreat = new ArrayList<String>();
   /**
    * Next level, filled while the current level is written and promoted into the current lists
    * once the level is finished.
    */
   private List<String>			 _newIdsToProcess = new ArrayList<String>();
   private List<String>			 _newSubstituteIDToTreat = new ArrayList<String>();
   /**
    * Reference ids of every Child written by writeChildProcessOrProduct. It is never cleared, so
    * it covers all roots of this thread. It decides which queued ids reach the next level and
    * which collected references get their own Record in writeRecord.
    */
   private HashSet _childRefList = new HashSet();
   // Fasten performance measurements counters
   private int                   NbFixCompo;
   private int                   NbFasten;
   //
   private String                    _PLMKeyAccess;
   /**
    * Log file that every warning and statistic of this thread is written to.
    */
   private String          _logFilePathAndName;
   /**
    * Last exception from setup or from run. A non-null value before run starts makes run return
    * without exporting.
    */
   private Exception                 _e;
   // statistics counters
   private int                       _countRecords = 0;
   private int                       _countArticles = 0;
   private int                       _countChildren = 0;
   private int                       _countSubstitutes = 0;
   private int                       _countOutputRefs = 0;
   private int                       _countOutputReps = 0;
   private int                       _countSplits = 0;
   //effectivity manager
   public EffectivityManager        _effectivityManager;	
   /**
    * Dictionary attribute names resolved once in the constructor; matchAttributes reads them to
    * filter by modification date and maturity.
    */
   private String                    _modifiedAttributeName;
   private String                    _maturityAttributeName;
   public Context                  _context;

   // ======================================================================
   // Constructor
   // ======================================================================
   public VPLMJExportProcessFlowMainLoopThread(int iThread, boolean bWithConfig, String logFilePathAndName, VPLMJExportProcessFlow exportProcessFlow)
   {
      // The constructor only stores arguments and resolves attribute names; the session and
      // modelers come later from setSession.
      _WithConfig = bWithConfig;
      _logFilePathAndName =  logFilePathAndName;
      _iThread = iThread;
      _exportProcessFlow = exportProcessFlow;
      _context = _exportProcessFlow._context;
      // Both attribute names come from the PLMCoreReference type in the core dictionary, looked up
      // with the shared context.
      IVPLMCoreDictionaryType type = VPLMCoreDictionaryFactory.createInstance().getDictionary().getType(_context, "PLMCoreReference");
      _modifiedAttributeName = type.getModificationAttributeName(_context);
      _maturityAttributeName = type.getMaturityAttributeName(_context);
      }

   /**
    * Stores the caller's session, then reuses the key variant with an empty key. That variant then
    * skips building and opening a session and only fetches the access object and modelers from
    * this one.
    */
   public void setSession(PLMCoreModelerSession iSession) {
       _session = iSession;
       setSession("");
       }

   /**
    * With a non-empty key, the user, password and context are read from the key's info table to
    * build a session, which is then opened. With an empty key, whatever is already in _session is
    * used. Any failure is printed, stored in _e and not rethrown, so the caller learns of it only
    * through getException or through run returning early.
    */
   public void setSession(String iPLMKeyAccess) {
       try {
           _PLMKeyAccess = iPLMKeyAccess;
           // Build a new session thanks to PLMAccess key or Login password and Context
           if (!iPLMKeyAccess.equals(""))
           {
               // PLMKeyServices turns the key into a table whose "user", "passwd" and "context"
               // entries build the session.
               Hashtable htInfos = PLMKeyServices.getPLMKeyInfos(iPLMKeyAccess);
               _session = PLMCoreModelerSession.getPLMCoreModelerSession((String)htInfos.get("user"), (String)htInfos.get("passwd"),(String)htInfos.get("context"));
           }
           // Covers both a failed build from the key and a session never supplied when the key is
           // empty.
           if (_session == null)
           {
               throw new Exception("EXPORT ERP error: Cannot retreive PLMCoreModelerSession for key " + iPLMKeyAccess);
           }
           // Only a session built here from the key is opened here; a caller's session is used as
           // it stands.
           if (!iPLMKeyAccess.equals(""))
           {
               _session.openSession();
           }
           // Every later query in this class goes through this access object, so a null value
           // stops setup.
           _coreAccess = _session.getVPLMAccess();
           if (_coreAccess == null)
           {
               throw new Exception("EXPORT ERP error: VPLM access modeler is null");
           }
           // Modelers are looked up by implementation class name; a null result fails setup with
           // its own message.
           _processModeler = (IVPLMFctProcessNav) _session.getModeler("com.lanvebex.vplm.fctProcessNav.implementation.VPLMFctProcessNav");
           if (_processModeler == null) {
               throw new Exception("EXPORT ERP error: Process modeler is null");
           }
           _fctProcessAdv = (IVPLMFctProcessAdvNav) _session.getModeler("com.lanvebex.vplm.fctProcessAdvNav.implementation.VPLMFctProcessAdvNav");
           if (_fctProcessAdv == null) {
               throw new Exception("EXPORT ERP error: Process Adv modeler is null");
           }
           // Without a models list no EffectivityManager exists, and run then takes the per-child
           // configuration branch.
           if(_exportProcessFlow._modelsList!=null)
               _effectivityManager = new EffectivityManager(_context,_exportProcessFlow._modelsList, _logFilePathAndName);
       }
       catch (Exception e)
       {
           e.printStackTrace();
           _e = e;
           // run is not started after a setup error: a session opened from the key is closed here
           try { if (!iPLMKeyAccess.equals("") && _session != null) _session.closeSession(true); } catch (PLMxModelerException ex) {}
       }
   }

   //Main loop
   public void run()
   {
      // Declare current pcs
      String sPCSName = "VPLMJExportProcessFlowMainLoopThread " + (_iThread+1) + " (version=" + _file_version + ")";
      // PCSStart here pairs with PCSStop at the end of run, under the same thread-numbered name.
      _exportProcessFlow.PCSStart(sPCSName);
      long tTimePCS = LogService.logStart(sPCSName);
      // _e can only be set here by setSession, so a failed setup skips the whole export.
      if (_e != null) // exception during initialization
      {
         System.out.println("Main loop thread initialization failed");
         return;
      }
      try
      {
         //
         if (_exportProcessFlow._bSimplifiedModeForFasten && _exportProcessFlow._strSimplifiedModeForFastenAttributeName == null)
         {
            throw new Exception("EXPORT ERP error: the EPF_FASTEN_COMPO_ATTR environment variable needs to be defined when EPF_ENABLE_FASTEN_COMPO_ON_ATTR is defined");
         }
         // Start time for the final MainLoop duration line.
         long tSTART = System.currentTimeMillis();
         // Each thread index gets its own temporary files, named by the export object, so threads
         // never write to the same file.
         File tmpFile = new File(_exportProcessFlow.getTempOutputFileName(_iThread));
         FileOutputStream fostream = null;
         if (tmpFile != null)
            fostream = new FileOutputStream(tmpFile);
         // Autoflush is off; output is flushed only when the stream is closed in the finally
         // block.
         _oStream = new PrintStream(fostream, false);
         if (_oStream == null)
         {
            _e = new Exception("EXPORT ERP error: impossible to create output Process Flow file for thread " + (_iThread+1));
            return;
            }
         File tmpArticFile = new File(_exportProcessFlow.getTempArticleOutputFileName(_iThread));
         FileOutputStream fostreamart = null;
         if (tmpArticFile != null)
            fostreamart = new FileOutputStream(tmpArticFile);
         // Articles go to a separate stream so Process elements never mix with Record elements.
         _oArticlesStream = new PrintStream(fostreamart, false);
         if (_oArticlesStream == null)
         {
            throw new Exception("EXPORT ERP error: impossible to create output Articles file for thread " + (_iThread+1));
            }
         //
         PLMxEntityDef processInst;
         // Ids of the children kept for the current process, rebuilt for each process taken from
         // the level lists.
         List lstChildren;
         String sPLMID;
         // Main loop to export
         //
         PLMxRefInstanceEntity[] tabInstances = new PLMxRefInstanceEntity[1];
         // loop on root processes
         while ((processInst = _exportProcessFlow.getNextInputProcess(1)) != null) {
            // getNextInputProcess(1) hands out the next root from the shared source; the loop ends
            // when it returns null.
            sPLMID = processInst.getPLMIdentifier();
            LogService.log("getNextInputProcess: " + sPLMID);
            // initialize the substitue to an empty string
            addToProcessToTreatLists(sPLMID,"");

            // Loop on all children
            HashMap mapOpenEntities;
            // Each pass writes one whole level, then replaces it with the children written during
            // that pass. The loop ends when a pass promotes nothing.
            while (_idsToProcess != null && _idsToProcess.size() > 0) {
               // Substitute entities of the whole level are opened in one batch, keyed by
               // substitute id, before any record of the level is written.
               mapOpenEntities = _exportProcessFlow.openEntities(_SubstituteIDToTreat);
               for (int ichildref = 0;ichildref < _idsToProcess.size();ichildref++) {
                  String child = _idsToProcess.get(ichildref);
                  String SubstituteID = _SubstituteIDToTreat.get(ichildref);
				  // get the process Reference object
				  PLMxReferenceEntity processRefRecord = (PLMxReferenceEntity)_exportProcessFlow._mapReferences.get(child);
				  // Without its reference in the shared map a process gets no Record, and none of
				  // its children are queued from it.
				  if (processRefRecord == null) {
				     LogService.writeLine(_logFilePathAndName,"Warning: referenceRecord is null: " + child);
				     continue;
				  }
                 //  Fasten component are not exported in articles in simplified mode for fasten
                 boolean exportProcessRef=true;
                 // In simplified Fasten mode, references whose V_discipline is "Fasten" get no
                 // Process article, though their Record is still written.
                 if (_exportProcessFlow._bSimplifiedModeForFasten && processRefRecord.getAttributes().get("V_discipline").toString().equals("Fasten"))
                    exportProcessRef = false;
                  if (exportProcessRef)
                     writeArticle(processRefRecord, _exportProcessFlow._bWriteWSI);
    
                  // The shared export object returns this reference's child instances; a null or
                  // empty result leaves lstChildren empty.
                  List allChildren = _exportProcessFlow.getProcessChildren(child);
                  //
                  lstChildren = new ArrayList();
                  if (null != allChildren && allChildren.size() > 0) {
                     // With a models list, effectivity is read for all children in one call and
                     // evaluated by the EffectivityManager. Otherwise each child is checked one by
                     // one below.
                     if(_exportProcessFlow._modelsList != null)
                     {
                         List allUUID = new ArrayList();
                         for(int iChild = 0, nbElements = allChildren.size(); iChild < nbElements; ++iChild)                         {
                             PLMxRefInstanceEntity rootInstance = (PLMxRefInstanceEntity)allChildren.get(iChild);
                             if(rootInstance != null)
                                 allUUID.add(rootInstance.getPLMIdentifier());
                          }
                          long tTimePCS1 = System.currentTimeMillis();
                          // Returns each instance's V_EffectivityCompiledForm value keyed by
                          // instance id; one call covers all children of this process.
                          HashMap attribMaps = _fctProcessAdv.getAttribMulti(allUUID, "V_EffectivityCompiledForm", "PLMCORE/PLMCoreInstance");
                          long tTimePCS2 = System.currentTimeMillis();
                          _exportProcessFlow._durationGetAttribMultiMainLoop += tTimePCS2 - tTimePCS1;
                          _exportProcessFlow._countGetAttribMultiMainLoop +=1;
                          for(Iterator itInstances = allUUID.iterator(); itInstances.hasNext();)
                          {
                             String sInstance = (String)itInstances.next();
                             String statuses = (String)attribMaps.get(sInstance);
                      		 tTimePCS1 = System.currentTimeMillis();
                             // Turns the compiled effectivity into unit ranges; timing is split
                             // below between empty and non-empty effectivity strings.
                             List unitRangeList = _effectivityManager.getConfigInfos(statuses);
                      		 tTimePCS2 = System.currentTimeMillis();
                      		if(statuses.isEmpty())
                      		{
                        		 _exportProcessFlow._durationGetRelatedNullEffectivityMainLoop += tTimePCS2 - tTimePCS1;
                        		 _exportProcessFlow._countGetRelatedNullEffectivityMainLoop +=1;
                      		}
                      		else
                      		{
                           		_exportProcessFlow._durationGetRelatedEffectivityMainLoop += tTimePCS2 - tTimePCS1;
                           		_exportProcessFlow._countGetRelatedEffectivityMainLoop +=1;
                      		}
                             // build _configInfosProcess
                              for(Iterator itUnitRange = unitRangeList.iterator(); itUnitRange.hasNext();)
                              {
                                 VPLMJExportUnitInfos unitRange = (VPLMJExportUnitInfos)itUnitRange.next();
                                 // Every unit range is recorded in the shared _configInfosProcess
                                 // under the instance id, which later unit lookups for this child
                                 // read.
                                 _exportProcessFlow._configInfosProcess.addUnitConfigInfos(sInstance, unitRange);
                              }
                             // A child with no unit range in effect is left out of the record and
                             // of the traversal.
                             if(unitRangeList.size() > 0)
                                 lstChildren.add(sInstance);
                          }
                     }
                     else
                     {
                        for(int iChild = 0, nbElements = allChildren.size(); iChild < nbElements; ++iChild)
                        {
                             PLMxRefInstanceEntity rootInstance = (PLMxRefInstanceEntity)allChildren.get(iChild);
                             if(rootInstance != null)
                             {
                                // In this branch the models list is null, so the test reduces to
                                // !_WithConfig. Without configuration every non-null child is
                                // kept; with configuration a child is kept only if
                                // getValidConfigforProcesses returns a non-empty list for it.
                                if(!_WithConfig  || _exportProcessFlow._modelsList != null)
                                    lstChildren.add(rootInstance.getPLMIdentifier());
                                else
                                {
                                   // The one-element array is reused for each child because the
                                   // config query takes an array of instances.
                                   tabInstances[0] = rootInstance;
                                   List unitRangeList = _exportProcessFlow.getValidConfigforProcesses(tabInstances);
                                   int is = 0;
                                   if(null != unitRangeList)
                                   is = unitRangeList.size();
                                   if(is != 0)
                                       lstChildren.add(rootInstance.getPLMIdentifier());
                                }
                             }
                         }
                     }
                  }
                  int isize = 0;
                  boolean bWriteArticle;
                  ArrayList listOuputRefs;
                  bWriteArticle = true;
                  // Delta exports skip the maturity and date filter. A record that fails it is
                  // still written, but without its children or outputs, and no Child element means
                  // none of its children enter _childRefList through it.
                  if (!_exportProcessFlow._bDelta)
                     bWriteArticle = matchAttributes(processRefRecord.getAttributes());
                  listOuputRefs = new ArrayList();
                  if (bWriteArticle)
                  {
                     // get the outputs of the process family
                     List lstOutputsTmp = _exportProcessFlow._familyOutputsPLMIDListMap.get(VPLMJExportServices.getMajorID(child));
                     if (lstOutputsTmp != null)
                     {
                        isize = lstOutputsTmp.size();
                        
                        for (int i=0; i<isize; i++)
                        {
                           String sPLMIDtmp = (String)lstOutputsTmp.get(i);
                           // A missing output entity adds null here; writeOutputRefs skips null
                           // entries.
                           listOuputRefs.add(_exportProcessFlow._outputEntitiesMap.get(sPLMIDtmp));
                        }
                     }
                  }
                  // open references thank to PLMxKeySet
                  long timeOpenEntitiesChildren = System.currentTimeMillis();
                  // Child instances are opened in one batch keyed by id. lstIn keeps lstChildren's
                  // order and holds null for any id that did not open; writeRecord skips those.
                  HashMap mapEntities = _exportProcessFlow.openEntities(lstChildren);
                  long timeOpenEntitiesChildrenAfter = System.currentTimeMillis();
                  _exportProcessFlow._durationOpenEntitiesPredecessors += timeOpenEntitiesChildrenAfter - timeOpenEntitiesChildren;
                  _exportProcessFlow._countOpenEntitiesPredecessors+=1;
                  List lstIn = new ArrayList();
                  for (int ind=0;ind<lstChildren.size();ind++) {
                     String sAux = (String)lstChildren.get(ind);
                     lstIn.add((PLMxRefInstanceEntity)mapEntities.get(sAux));
                  }
                  //write current process in file
                  writeRecord(processRefRecord,(PLMxEntityDef)mapOpenEntities.get(SubstituteID),lstIn,listOuputRefs,bWriteArticle);
    
                  // This pass queues the next level. Only opened instances are considered, and the
                  // processed set keeps a (reference, substitute) pair from being queued twice.
                  for (int i=0;i<lstChildren.size();i++)
                  {
                     String sKey = (String)lstChildren.get(i);
                     PLMxRefInstanceEntity instTmp = (PLMxRefInstanceEntity)mapEntities.get(sKey);
                     if (instTmp != null)
                     {
                        // In delta mode a child is traversed only if the traverse attribute is
                        // configured and the instance's value is "T" or absent. Otherwise the
                        // child is neither queued nor marked processed.
                        if(_exportProcessFlow._bDelta)
                        {
                           if(_exportProcessFlow._strTraverseInstanceAttribute == null)
                              continue;
                           Object o = instTmp.getAttributes().get(_exportProcessFlow._strTraverseInstanceAttribute);
                           if (o != null && (!o.toString().equals("T")))
                              continue;
                        }
                        String sRefPLMID = instTmp.getRefPLMIdentifier();
                        // Discipline of the child's reference, from the shared discipline map.
                        String discipline = _exportProcessFlow._mapDisciplines.get(sRefPLMID);
                         // if the substitute is a shell occurrence then self is the right substitute(otherwise the distribution set does not work)
                        // except if we are in the simplified mode for fasten where the substitute does not matter
                         String shellSubstituteId = "";
                        // For a Provide child outside simplified Fasten mode, the product it
                        // implements decides the substitute. GetSubstituteID returns a non-empty
                        // id only when that product is a shell.
                        if (!_exportProcessFlow._bSimplifiedModeForFasten && discipline != null && discipline.equals("Provide"))
                        { //this child is a shell occurrence, the shell reference becomes the substitute
                            String ProductImplemented = _exportProcessFlow.getImplementedProductRef(sKey);
                            String ProductImplementedOccurrence = _exportProcessFlow.getImplementedProductOcc(sKey);
                            if (ProductImplemented != null && ProductImplementedOccurrence != null)
                               shellSubstituteId = GetSubstituteID(ProductImplemented,ProductImplementedOccurrence);
                         } 
                        // The processed check is keyed on the pair, so one reference reached with
                        // two different substitutes is traversed twice.
                        if (!_exportProcessFlow.isAlreadyProcessed(sRefPLMID, shellSubstituteId))
                        {
                           boolean childProcesstoAdd = false;

                           // we don't traverse the branch of the children of the Fasten processes when:
                           // ENABLE_FASTEN_COMPO not defined + ENABLE_FASTEN_COMPO_ON_ATTR is defined
                           if (!discipline.equals("Fasten"))
                              childProcesstoAdd=true;
                           else
                           {
                              //General Fasten process ( fasten operation) must be treated unless ENABLE_FASTEN_COMPO is defined
                              if (!_exportProcessFlow._bNoFastenMode)
                              {
                                 if (!_exportProcessFlow._bSimplifiedModeForFasten)
                                    childProcesstoAdd=true;
                                 else
                                 {
                                    //if ENABLE_FASTEN_COMPO_ON_ATTR is defined, we export them only if the corresponding attribute(defined by EPF_FASTEN_COMPO_ATTR_FOR_PROVIDE) at reference level is TRUE
                                    if (_exportProcessFlow._strSimplifiedFastenAttributeForProvide != null && (!_exportProcessFlow._strSimplifiedFastenAttributeForProvide.isEmpty()))
                                    {
                                       //we get only Fasten subprocesses which have the reference attribute with value TRUE
                                       String fastenCompoOnAttrValue = (String)processRefRecord.getAttributes().get(_exportProcessFlow._strSimplifiedFastenAttributeForProvide);
                                       if (fastenCompoOnAttrValue.equals("TRUE"))
                                       {
                                          childProcesstoAdd=true;
                                       }
                                    }
                                 }
                              }
                           }
                           // Fasten children are queued only when Fasten mode is on. In simplified
                           // mode they are also queued only when the parent reference's provide
                           // attribute is "TRUE".
                           if (childProcesstoAdd)
                           {
                              // here we deal withthe subproces to add to a map
                              addToNewProcessToTreatLists(sRefPLMID, shellSubstituteId);
                           }
                        }
                        // add
                        _exportProcessFlow.addToProcessedSet(sRefPLMID, shellSubstituteId);
                     }
                  }
               }
               // The current level is finished, so its lists are emptied before the next level is
               // moved in.
               ClearProcessToTreatLists();
               // now that we have parsed all the children, we consider every new process as a new optput to evaluate
               for (int i=0;i<_newIdsToProcess.size();i++)
               {
                  String child = _newIdsToProcess.get(i);
                  String SubstituteID = _newSubstituteIDToTreat.get(i);
                  // Only references that actually got a Child element somewhere in this thread
                  // move on. A queued child filtered out by configuration or Fasten rules ends
                  // here.
                  if (_childRefList.contains(child)) {
                     addToProcessToTreatLists(child, SubstituteID);
                  } 
               }
               // clear lists
               ClearNewProcessToTreatLists();
            } // end of while loop (children)
         }
         //
         // log statistics for the thread local loop
         //
         LogService.writeLine(_logFilePathAndName,"Number of process references (unfiltered) = " + (_exportProcessFlow._expandedProcessRefPLMIDList.size()+_exportProcessFlow._notExported.size()));
         // With configuration, the filtered count is the number of references in the shared
         // configuration info rather than the expanded list.
         if (_WithConfig)
            LogService.writeLine(_logFilePathAndName,"Number of process references (filtered) = " + _exportProcessFlow._configInfosProcess.refPLMIDList.size());
         else
            LogService.writeLine(_logFilePathAndName,"Number of process references (filtered) = " + _exportProcessFlow._expandedProcessRefPLMIDList.size());
         // From here on the logged values are counters kept on the export object, not on this
         // thread.
         LogService.writeLine(_logFilePathAndName,"Number of process references in expand file (filtered by type) = " + _exportProcessFlow._countExpandArticle);
         LogService.writeLine(_logFilePathAndName,"Number of Records = " + _countRecords);
         LogService.writeLine(_logFilePathAndName,"Number of Articles = " + _countArticles);
         LogService.writeLine(_logFilePathAndName,"Number of Children = " + _countChildren);
         LogService.writeLine(_logFilePathAndName,"Number of Substitutes = " + _countSubstitutes);
         LogService.writeLine(_logFilePathAndName,"Number of OutputRefs = " + _countOutputRefs);
         LogService.writeLine(_logFilePathAndName,"Number of OutputReps = " + _countOutputReps);
         LogService.writeLine(_logFilePathAndName,"Number of Splits = " + _countSplits);
         // Each line pairs a call count with the total milliseconds spent in that call.
         LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countOpenEntitiesPredecessors + " x OpenEntitiesPredecessors = " + _exportProcessFlow._durationOpenEntitiesPredecessors + " ms");
         LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countDataReqNext + " x DataReqNext = " + _exportProcessFlow._durationDataReqNext + " ms");
         LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countWriteSplit + " x WriteSplit = " + _exportProcessFlow._durationWriteSplit + " ms");
         LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countWriteOutputRefs + " x WriteOutputRefs = " + _exportProcessFlow._durationWriteOutputRefs + " ms");
         // Effectivity timings exist only when the models list drove the effectivity branch.
         if(_exportProcessFlow._modelsList!=null) {
        	 LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countGetAttribMultiMainLoop + " x GetAttribMulti = " + _exportProcessFlow._durationGetAttribMultiMainLoop + " ms"); 
        	 LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countGetRelatedNullEffectivityMainLoop + " x GetRelatedNullEffectivity = " + _exportProcessFlow._durationGetRelatedNullEffectivityMainLoop + " ms");  
        	 LogService.writeLine(_logFilePathAndName,"MainLoop: " + _exportProcessFlow._countGetRelatedEffectivityMainLoop + " x GetRelatedEffectivity = " + _exportProcessFlow._durationGetRelatedEffectivityMainLoop + " ms"); 
         }

         //
         // log statistics for the implement thread
         //
         LogService.writeLine(_logFilePathAndName,"ImplementLoop: " + _exportProcessFlow._countGetChildrenInstances + " x GetChildrenInstances = " + _exportProcessFlow._durationGetChildrenInstances + " ms");
         LogService.writeLine(_logFilePathAndName,"ImplementLoop: " + _exportProcessFlow._countOpenEntitiesWithAllExtensionsImplementLoop + " x OpenEntitiesWithAllExtensions = " + _exportProcessFlow._durationOpenEntitiesWithAllExtensionsImplementLoop + " ms");
         LogService.writeLine(_logFilePathAndName,"ImplementLoop: " + _exportProcessFlow._countGetDisciplinesImplementLoop + " x GetDisciplines = " + _exportProcessFlow._durationGetDisciplinesImplementLoop + " ms");
         LogService.writeLine(_logFilePathAndName,"ImplementLoop: " + _exportProcessFlow._countSplit + " x Split = " + _exportProcessFlow._durationSplit + " ms");
         LogService.writeLine(_logFilePathAndName,"ImplementLoop: " + "Split: DataReqPrev = " + _exportProcessFlow._durationDataReqPrev + " ms");

         //
         // we log some system statistics
         //
         // We log the sum of global statistics
         LogService.writeLine(_logFilePathAndName,"Duration of OpenEntities = " + _exportProcessFlow._durationOpenEntities + " ms");
         LogService.writeLine(_logFilePathAndName,"Duration of OpenEntitiesWithAllExtensions = " + _exportProcessFlow._durationOpenEntitiesWithAllExtensions + " ms");
         LogService.writeLine(_logFilePathAndName,"Duration of GetDisciplines = " + _exportProcessFlow._durationGetDisciplines + " ms");
         LogService.writeLine(_logFilePathAndName,"Count OpenEntities = " + _exportProcessFlow._countOpenEntities);
         LogService.writeLine(_logFilePathAndName,"Count OpenEntitiesWithAllExtensions = " + _exportProcessFlow._countOpenEntitiesWithAllExtensions);
         LogService.writeLine(_logFilePathAndName,"Count GetDisciplines = " + _exportProcessFlow._countGetDisciplines);
         //We log the sum of real calls to system services
         LogService.writeLine(_logFilePathAndName,"Number of OpenEntities = " + _exportProcessFlow._countNumberOpenEntities);
         LogService.writeLine(_logFilePathAndName,"Number of OpenEntitiesWithAllExtensions = " + _exportProcessFlow._countNumberOpenEntitiesWithAllExtensions);
         LogService.writeLine(_logFilePathAndName,"Number of GetDisciplines = " + _exportProcessFlow._countNumberGetDisciplines);
        
         LogService.writeLine(_logFilePathAndName,"Number of not exported process references = " + _exportProcessFlow._notExported.size());
         LogService.writeLine(_logFilePathAndName,"Number of not exported process references but get children = " + _exportProcessFlow._notExportedButGetChildren.size());
         // Logs this thread's total time since tSTART, together with its Fasten counters.
         LogService.writeDuration(_logFilePathAndName, "MainLoop"+(_iThread+1)+" (NbFixCompo="+NbFixCompo+", NbFasten="+NbFasten+")", tSTART);
      }
      catch(Exception e)
      {
         // Run failures are printed and stored, not rethrown; the owner reads them through
         // getException.
         e.printStackTrace();
         _e = e;
      }
      finally
      {
         // Streams are flushed and closed on success and on failure alike, so partial output
         // reaches the temporary files.
         if (_oStream != null)
         {
            _oStream.flush();
            _oStream.close(); 
         }
         if (_oArticlesStream != null)
         {
            _oArticlesStream.flush();
            _oArticlesStream.close(); 
         }
         try
         {
            // Only a session built from a key is closed here; a session from the caller stays
            // open. A close error is ignored.
            if (!_PLMKeyAccess.equals(""))
               _session.closeSession(true);
         }
         catch(PLMxModelerException e) 
         {
        }
      }
      // Logs the process end under the same name used at start.
      LogService.logEnd(tTimePCS, sPCSName);
      _exportProcessFlow.PCSStop(sPCSName);
   }

   /**
    * Adds a current-level pair to both lists at once so index i stays matched.
    */
   private void addToProcessToTreatLists(String sID, String sSubstituteID) throws Exception {
      _idsToProcess.add(sID);
      _SubstituteIDToTreat.add(sSubstituteID);
   }
   /**
    * Empties both current-level lists together.
    */
   private void ClearProcessToTreatLists() throws Exception {
      _idsToProcess.clear();
      _SubstituteIDToTreat.clear();
   }
   /**
    * Next-level counterpart of addToProcessToTreatLists.
    */
   private void addToNewProcessToTreatLists(String sID, String sSubstituteID) throws Exception {
      _newIdsToProcess.add(sID);
      _newSubstituteIDToTreat.add(sSubstituteID);
   }
   /**
    * Empties the next-level lists after promotion.
    */
   private void ClearNewProcessToTreatLists() throws Exception {
      _newIdsToProcess.clear();
      _newSubstituteIDToTreat.clear();
   }

   private String GetSubstituteID(String id, String Occurrenceid) throws Exception {
	   // Empty by default, so a non-shell product, or a shell whose instance cannot be opened,
	   // yields "".
	   String SubstituteID = "";
	   // The occurrence path is separated by backslashes, and only its last segment is opened. For
	   // "A\B\C" the instance "C" is opened; for a path with no backslash, lastIndexOf gives -1
	   // and the whole string is used. The substitute is that instance's owner reference.
	   if ( IsAShellProduct(id)) {
          //Open Occurrence
          PLMxRefInstanceEntity refInstance = (PLMxRefInstanceEntity)getEntityFromPLMID(Occurrenceid.substring(Occurrenceid.lastIndexOf("\\")+1));
          if (refInstance != null) {
             SubstituteID = refInstance.getOwnerPLMIdentifier();
          } else {
             LogService.writeLine(_logFilePathAndName,"Warning: unable to get substitute reference from product instance");
          }
       }
	   return SubstituteID;
   }
   /**
    * Builds a query on the product reference type that selects V_IsAShell from its shell extension
    * for this one PLMID.
    */
   public boolean IsAShellProduct( String reference) throws Exception {
       // query the V_IsAShell attribute of the given product reference
       boolean bShell = false;
       StringBuffer sbSelect = new StringBuffer("SELECT T0.PLMID,");
       sbSelect.append(" T0.Ext(PLMPrdShellExtension/PLMPrdShellExt).V_IsAShell");
       sbSelect.append(" FROM PRODUCTCFG/VPMReference T0");
       sbSelect.append(" WHERE T0.PLMID IN [");
       sbSelect.append(reference);
       sbSelect.append("];");
       // Only a result with exactly one row is read; zero or several rows count as not a shell.
       PLMxJResultSet rs = _coreAccess.searchRefOrRep(sbSelect.toString(), false, 0, -1);
       if ((rs.getTotalRows()==1)) {
          // extract the existing entity members
          if ((rs.next())) {
             PLMxEntityDef entity = rs.extractEntityFromRow();
             String attrValue = (String)entity.getAttributes().get("Ext(PLMPrdShellExtension/PLMPrdShellExt).V_IsAShell");
             // Three spellings count as true; "FALSE", a null value or any other spelling such as
             // "tRUE" leave bShell false.
             if (attrValue != null && (attrValue.equals("TRUE") || attrValue.equals("true") || attrValue.equals("True")))
             {
                bShell = true;
             }
          }
       } 
       return bShell;
    }
   /*
   * write IDSet element associated to given entity PLM def 
   */
   private void writeIDSetAttr(PLMxEntityDef parent, PrintStream oStream, String sSpaces) throws Exception
   {
      // One Attribute line per identifier entry. Values are XML-escaped and names are not, and the
      // order follows HashMap iteration, not a fixed sequence.
      HashMap mapIDs = VPLMJExportServices.getIdentifierSet(_context, parent);
      if (mapIDs != null)
      {
         for (Object oKey : mapIDs.keySet()) {
            String attr = oKey.toString();
            String value = (String) mapIDs.get(oKey);
            oStream.println(sSpaces + "<Attribute Name=\"" + attr + "\" Value=\"" + VPLMJExportServices.escapeXml(value) + "\"/>");
         }
      }
   }

   /*
   * write IDSet element associated to given entity PLM def 
   */
   private void writeIDSet(PLMxEntityDef parent, String shift) throws Exception 
   {
      String oldShift;

      // Attributes are indented one space more than the IdentifierSet tags, which stay at the
      // caller's shift.
      _oStream.println(shift + "<IdentifierSet>");
      // store old value of shift
      oldShift = shift;
      shift = shift + " ";
      // write each attribute
      writeIDSetAttr(parent, _oStream, shift);
      // write end tag
      _oStream.println(oldShift + "</IdentifierSet>");
   }
   /*
   * write substitute element associated to given entity PLM def
   */
   private void writeSubstitute(PLMxEntityDef substitute) throws Exception 
   {
      // Indentation is fixed, because SubstituteOf only ever appears directly inside a Record.
      _countSubstitutes += 1;
      _oStream.println("  <SubstituteOf>");
      writeIDSetAttr(substitute,_oStream, "   ");
      _oStream.println("  </SubstituteOf>");
   }
   
   private void writeConfigInfos(String parentID, VPLMJExportConfigInfos configInfos) throws Exception 
   {
      HashMap mapUnitRange;
      String rangeFamily ="", rangeVersion ="";
      // intervalStart holds the opening text of the current Interval up to LastRank=". lastRank is
      // the last rank added to it. An empty lastRank means no Range has been opened yet.
      String intervalStart ="", lastRank ="";//opening of the current Interval element and last rank of the current Interval
        
      // A null config writes nothing, and a config without a map returns. A map without this
      // parent id is an error, because callers only pass ids they registered.
      if(null != configInfos)
      {
         mapUnitRange = configInfos.InstListMap;
         if (null == mapUnitRange)
            return;
         List unitRangeList = (List)mapUnitRange.get(parentID);
         if (null == unitRangeList)
         {
            throw new Exception("EXPORT ERP error: invalid child");
         }
         Object[] unitRangeArray = unitRangeList.toArray();
         // Sorting uses the unit objects' own ordering, which puts units of one family and version
         // next to each other so ranks can be merged. If the sorted units are F/1/3, F/1/4, F/1/6,
         // the output is one Range for family F, version 1, holding Interval 3..4 and Interval
         // 6..6.
         Arrays.sort(unitRangeArray);
         for(int iuta = 0; iuta < unitRangeArray.length; ++iuta)
         {
            VPLMJExportUnitInfos unitRange = (VPLMJExportUnitInfos)unitRangeArray[iuta];
            String unitfamilly = unitRange.unitFamilly;
            String unitversion = unitRange.unitVersion;
            String unitrank = unitRange.unitRank;
            // set new units
            if(rangeFamily.equals(unitfamilly))
            {             
               // Set units
               if(rangeVersion.equals(unitversion))
               {
                  // Ranks are compared as integers, so they must be numeric strings. Rank 4 after
                  // lastRank 3 extends the current Interval; rank 6 after 4 closes it and opens a
                  // new one.
                  if(Integer.parseInt(unitrank) == Integer.parseInt(lastRank) + 1)
                  {// within the same Interval
                     lastRank = unitrank;
                  }
                  else
                  {// new Interval
                     _oStream.println(intervalStart + lastRank +"\"/>");
                     lastRank = unitrank;
                     intervalStart = "     <Interval FirstRank=\"" + unitrank + "\" LastRank=\"";
                  }
               }
               else
               {
                  // new range
                  // Same family but a new version closes both the Interval and the Range before a
                  // new Range is opened.
                  _oStream.println(intervalStart + lastRank +"\"/>");
                  _oStream.println("    </Range>");                 
                  rangeFamily = unitfamilly;
                  rangeVersion = unitversion;
                  _oStream.println("    <Range Family=\"" + rangeFamily + "\" Version=\"" + rangeVersion + "\">");
                  intervalStart = "     <Interval FirstRank=\"" + unitrank + "\" LastRank=\"";
                  lastRank = unitrank;
               }               
            }
            else
            {
               // close the previous Range element, if it exists
               if(!lastRank.isEmpty())
               {
                  _oStream.println(intervalStart + lastRank +"\"/>");
                  // write end tag Range
                  _oStream.println("    </Range>");
               }
               // Declare a new configRange
               rangeFamily = unitfamilly;
               rangeVersion = unitversion;
               _oStream.println("    <Range Family=\"" + rangeFamily + "\" Version=\"" + rangeVersion + "\">");
               lastRank = unitrank;
               intervalStart = "     <Interval FirstRank=\"" + unitrank + "\" LastRank=\"";
            }
         }
         //close the Interval element and write the last Rank 
         // After the loop the last Interval and Range are still open and are closed here.
         _oStream.println(intervalStart + lastRank +"\"/>");
         //write end tag Range
         _oStream.println("    </Range>");
      } 
   }
   
   /*
   * write Article element associated to given entity PLM def 
   */
   private void writeArticle(PLMxEntityDef article, boolean bWSI) throws Exception 
   {
      String id;
      // Counts every article written, including split articles written from writeSplits.
      _countArticles += 1;

      if (bWSI)
      {
         // The wsi value is the Base64 of the PLM identifier's bytes in the platform default
         // charset.
         id = CATBase64Utils.encode(article.getPLMIdentifier().getBytes());
         if (_exportProcessFlow._bNoPID)
            _oArticlesStream.println(" <Process wsi=\"" + id + "\">");
         else
            _oArticlesStream.println(" <Process wsi=\"" + id + "\" physicalid=\""+ VPLMJExportServices.getPhysicalID(article.getPLMIdentifier()) + "\">");
      }
      else
         if (_exportProcessFlow._bNoPID)
            _oArticlesStream.println(" <Process>");
         else
            _oArticlesStream.println(" <Process physicalid=\""+ VPLMJExportServices.getPhysicalID(article.getPLMIdentifier()) + "\">");
      // Articles carry the identifier set at a fixed two-space indent inside Process.
      writeIDSetAttr(article, _oArticlesStream, "  ");
      _oArticlesStream.println(" </Process>");
   }

   /*
   * write Record element associated to given entity PLM def and children
   */
   private void writeRecord(PLMxEntityDef record, PLMxEntityDef substitute, List lstChildren, ArrayList listOutputs, boolean bIncludeChildren) throws Exception 
   {
      String disc;
      String depth;
      String physicalid = "";
      String makes = "of";
      String shift = "  ";
      // Counts only the main Record; the extra Records written for collected product references at
      // the end are not counted.
      _countRecords += 1;
      List listChildrenRef = new ArrayList();

      // V_discipline decides whether a substitute section is written.
      disc = (record.getAttributes().get("V_discipline")).toString();
      depth = "  ";
      // Without physical ids a record is identified by its IdentifierSet; otherwise by a
      // physicalid attribute.
      if (_exportProcessFlow._bNoPID)
      {
         _oStream.println(" <Record>");
         writeIDSet(record,depth);
      }
      else
      {
         physicalid = VPLMJExportServices.getPhysicalID(record.getPLMIdentifier());
         _oStream.println(" <Record physicalid=\"" + physicalid +"\">");
      }
      // to preserve import compatibility: only export substitute for Provide Process
      if (!_exportProcessFlow._bSimplifiedModeForFasten && disc!=null && disc.equals("Provide") && substitute!= null)
      {
         // Only Provide records outside simplified Fasten mode with a substitute get SubstituteOf.
         // With configuration, the substitute's product children are also listed below.
         writeSubstitute(substitute);
         // write children
         if (_WithConfig)
         {
            if (substitute!= null)
            {
               PLMxReferenceEntity substitutereference = (PLMxReferenceEntity)substitute;
               // open the children paired with their plmid
               PLMxReferenceEntity children = _coreAccess.getChildrenInstances(substitutereference,false);
               PLMxRefInstanceEntity[] instchildren = null;
               if (children != null)
                  instchildren = children.getRefInstances();
               int is = 0;
               if (instchildren != null)
               is = instchildren.length;
               if(is > 0)
                   _oStream.println("  <ChildrenList>");

               for (int ichildren = 0;ichildren < is;ichildren++)
               {
                  PLMxRefInstanceEntity currChild = instchildren[ichildren];
                  if (currChild != null)
                  {
                     String refChild = currChild.getRefPLMIdentifier();
                     // shell occurrences are not written as substitute children
                     if (IsAShellProduct(refChild)) {
                        continue;
                     } 

                     // get child ref
                     PLMxReferenceEntity instReference = (PLMxReferenceEntity)_exportProcessFlow._mapReferences.get(refChild);
                     // makes is still "of" here, because it is reassigned only inside the loop
                     // over process children further down.
                     writeSubstituteChild(currChild,instReference, disc, makes);
                     if (listChildrenRef != null)
                        listChildrenRef.add(refChild);
                  }
                  else
                  {
                     LogService.writeLine(_logFilePathAndName,"Warning: unable to get product children instance");
                  }
               }
               if(is > 0)
                   _oStream.println("  </ChildrenList>");
            }
            else
            {
               LogService.writeLine(_logFilePathAndName,"Warning: unable to get substitute reference from product instance");
            }
         }
      }
      // write attributes
      writeAttributes(record.getAttributes(),null,0);
      //
      // work on children
      //
      if (null != lstChildren && bIncludeChildren)
      {
         int is = lstChildren.size();
         if (is > 0)
         {
			// With the provide attribute configured, Fasten children are included only when this
			// record's reference has that attribute equal to "TRUE"; writeChild applies the flag.
			boolean includeFastenChildren = true;
			// if the record is provide, we have to check the Fasten Children attribute at the level of the reference to include their Fasten children or not
			if (_exportProcessFlow._strSimplifiedFastenAttributeForProvide != null && (!_exportProcessFlow._strSimplifiedFastenAttributeForProvide.isEmpty()))
            {
               if (!((String)record.getAttributes().get(_exportProcessFlow._strSimplifiedFastenAttributeForProvide)).equals("TRUE"))
                  includeFastenChildren = false;
            }

            _oStream.println("  <ChildrenList>");
            for (int i = 0; i < is; ++i)
            {
               PLMxRefInstanceEntity currChild = (PLMxRefInstanceEntity)lstChildren.get(i);
               if (currChild != null)
               {
                  String sCurrPLMID = currChild.getPLMIdentifier();
                  // default
                  makes = "of";
                  // if child has some children then set made from
                  long t1 = System.currentTimeMillis();
                  // A child whose next-process query returns anything is written as Made="from";
                  // otherwise Made="of".
                  PLMxRefInstanceEntity[] currChildChildren = _processModeler.getDataReqNextProcessForExport(currChild,true);
                  long t2 = System.currentTimeMillis();
                  _exportProcessFlow._durationDataReqNext += t2-t1;
                  _exportProcessFlow._countDataReqNext+=1;
                  if (null != currChildChildren && currChildChildren.length > 0)
                     makes = "from";
                  //if configuration, this is used for fasten splits (not for provide)
                  PLMxRefInstanceEntity[] tabInstances = new PLMxRefInstanceEntity[1];
                  // A one-element array lets the child be checked with the same config query used
                  // for lists of instances.
                  tabInstances[0] = currChild;
                  if(_WithConfig)
                  {
                      // List 1 holds the units valid for the child itself; list 2 holds the units
                      // valid for its next processes.
                      List unitRangeList1 = _exportProcessFlow.getValidConfigforProcesses(tabInstances);
                      List unitRangeList2 = _exportProcessFlow.getValidConfigforProcesses(currChildChildren);
                      int iu1 = 0;
                      int iu2 = 0;
                      if(null != unitRangeList1)
                          iu1 = unitRangeList1.size();
                      if(null != unitRangeList2)
                          iu2 = unitRangeList2.size();
                      
                      // the getNextForExport condition does not work from TR. 
                      //We have to add a specific call to TR in this case.
                      if(_exportProcessFlow._modelsList != null && iu2 == 0)
                      {
                          // With a models list and no units on the next processes, a child that
                          // has splits takes list 1 as list 2, so its units are treated as shared
                          // with the next processes.
                          List hsplits = _exportProcessFlow.getInstProvideInstSplits(sCurrPLMID);
                          if(hsplits != null)
                              unitRangeList2 = unitRangeList1;
                          if(null != unitRangeList2)
                              iu2 = unitRangeList2.size();
                      }
                      // A child with no units on either side is left out of ChildrenList.
                      if(iu1 == 0 && iu2 == 0)
                          continue;
                      VPLMJExportConfigInfos configInfosParent = null;
                      if(iu2 != 0)
                      {
                          configInfosParent = new VPLMJExportConfigInfos();
                          if (null != configInfosParent)
                          {
                              // Units present in both lists are written as a Made="from" child.
                              // With list 1 {F/1/1, F/1/2} and list 2 {F/1/2}, this holds F/1/2.
                              List unitRangeListReelle = intersect(unitRangeList1, unitRangeList2);
                              configInfosParent.addUnitConfigInfosList(sCurrPLMID, unitRangeListReelle);
                         }
                      }
                      VPLMJExportConfigInfos configInfosCurrentProcessOnly = null;
                      if(iu1 != 0 && iu2 != 0)
                      {
                          // Units of list 1 missing from list 2, matched by family, version and
                          // rank, are written as a Made="of" child. In the same example this holds
                          // F/1/1, so one child can produce both an "of" and a "from" element.
                          int iret = unitRangeList2.size();
                          int iu = unitRangeList1.size();
                          List unitRangeListProvide = new ArrayList();
                          boolean bFinded;
                          for(int iupi = 0; iupi < iu; ++iupi)
                          {
                              bFinded = false;
                              Object unitRangeParent = unitRangeList1.get(iupi);
                              if(null != unitRangeParent)
                              {
                                  String unitFamilly = ((VPLMJExportUnitInfos)unitRangeParent).unitFamilly;
                                  String unitVersion = ((VPLMJExportUnitInfos)unitRangeParent).unitVersion;
                                  String unitRank = ((VPLMJExportUnitInfos)unitRangeParent).unitRank;

                                  for(int iupj = 0; iupj < iret; ++iupj)
                                  {
                                         Object unitRangeChild = unitRangeList2.get(iupj);
                                         if(null != unitRangeChild)
                                         {
                                             String unitFamilly2 = ((VPLMJExportUnitInfos)unitRangeChild).unitFamilly;
                                             String unitVersion2 = ((VPLMJExportUnitInfos)unitRangeChild).unitVersion;
                                             String unitRank2 = ((VPLMJExportUnitInfos)unitRangeChild).unitRank;
                                             if(unitFamilly2.equals(unitFamilly) && unitVersion2.equals(unitVersion) && unitRank2.equals(unitRank))
                                             {
                                                bFinded = true;
                                                break;
                                             }
                                         }
                                  }
                          
                              }
                              if(!bFinded && null != unitRangeListProvide)
                                  unitRangeListProvide.add(unitRangeParent);
                         }
                          if(null != unitRangeListProvide && unitRangeListProvide.size() > 0)
                          {
                              configInfosCurrentProcessOnly = new VPLMJExportConfigInfos();
                              if (null != configInfosCurrentProcessOnly)
                   		  {
                                  configInfosCurrentProcessOnly.addUnitConfigInfosList(sCurrPLMID, unitRangeListProvide);
                   		   }
                          }
                      }
                      else if(iu1 != 0 && iu2 == 0)
                      {
                          // With no units on the next processes, every unit of the child goes to
                          // the Made="of" element.
                          configInfosCurrentProcessOnly = new VPLMJExportConfigInfos();
                          if (null != configInfosCurrentProcessOnly)
               		  {
                              configInfosCurrentProcessOnly.addUnitConfigInfosList(sCurrPLMID, unitRangeList1);
               		   }
                      }
                      // The reference comes from the shared map by the child's reference id;
                      // writeChild logs and skips when it is missing.
                      if(configInfosParent != null || configInfosCurrentProcessOnly != null)
                          writeChild(currChild,(PLMxReferenceEntity)_exportProcessFlow._mapReferences.get(currChild.getRefPLMIdentifier()),listChildrenRef,configInfosCurrentProcessOnly,configInfosParent,makes, includeFastenChildren);
                  }
                  else
                  {
                     // Without configuration no unit info is passed, and
                     // writeChildProcessOrProduct writes a single Child using makes.
                     writeChild(currChild,(PLMxReferenceEntity)_exportProcessFlow._mapReferences.get(currChild.getRefPLMIdentifier()),listChildrenRef,null,null,makes, includeFastenChildren);
                  }
               }
            }
            _oStream.println("  </ChildrenList>");
         }
      }
      // write OutputRefs
      long t1 = System.currentTimeMillis();
      // Outputs sit at record level, after ChildrenList; the list is empty when the record failed
      // the attribute filter.
      writeOutputRefs(listOutputs,0);
      long t2 = System.currentTimeMillis();
      _exportProcessFlow._durationWriteOutputRefs += t2 -t1;
      _exportProcessFlow._countWriteOutputRefs+=1;

      _oStream.println(" </Record>");

      // Collected product references get a Record of their own only if a Child was written for
      // them and they are not yet processed. Marking them first stops a later record in this
      // thread from writing them again.
      if (null != listChildrenRef)
      {
         int is = listChildrenRef.size();
         for (int i = 0; i < is; ++i)
         {
            String currChildRef = listChildrenRef.get(i).toString();
            if(!_exportProcessFlow.isAlreadyProcessed(currChildRef, "")) {
               if ( _childRefList.contains(currChildRef) ) {
                 _exportProcessFlow.addToProcessedSet(currChildRef,"");
                 // Open Reference: return PLMID
                 PLMxEntityDef entityInst = getEntityFromPLMID(currChildRef);
                 if(entityInst != null) {
                    if (_exportProcessFlow._bNoPID)
                    {
                       _oStream.println(" <Record>");
                       // IdentifierSet here uses the two-space shift set at the start of the
                       // method.
                       writeIDSet(entityInst,shift);
                    }
                    else
                    {
                       physicalid = VPLMJExportServices.getPhysicalID(currChildRef);
                       _oStream.println(" <Record physicalid=\"" + physicalid +"\">");
                    }
                    // write attributes
                    writeAttributes(entityInst.getAttributes(),null,0);
                    _oStream.println(" </Record>");
                 } else {
                    LogService.writeLine(_logFilePathAndName,"Warning: unable to get product reference from product instance");
                 } 
               }
            }
         }
      }
   }

   /*
   * write substitute child
   */
   private void writeSubstituteChild(PLMxRefInstanceEntity substituteChild, PLMxReferenceEntity reference, String disc, String sMake) throws Exception
   {
      if (substituteChild != null)
      {
         // Units of a substitute child come from the FAVR units valid for its occurrence id, not
         // from the process configuration.
         String occPLMID = substituteChild.getPLMIdentifier();
         // collect the valid FAVR units of the occurrence
         List favrlist = _exportProcessFlow.getValidFAVRforOccurrence(occPLMID);
         VPLMJExportConfigInfos conf = new VPLMJExportConfigInfos();
         // When the FAVR list is null nothing is added. Under configuration,
         // writeChildProcessOrProduct then writes the child only if the map still contains the
         // occurrence id.
         if(null != conf && null != favrlist)
         {
             for(int ifavr = 0; ifavr < favrlist.size(); ++ifavr){
                 conf.addUnitConfigInfos(occPLMID, (VPLMJExportUnitInfos)favrlist.get(ifavr));
             }
         }
         // write child
         writeChildProcessOrProduct(substituteChild, reference, disc, conf, null, "", sMake);
      }
   }

   /*
   * write child
   */
   private void writeChild(PLMxRefInstanceEntity refInstance,
                           PLMxReferenceEntity reference,
                           List listChildrenRef,
                           VPLMJExportConfigInfos configInfosCurrentProcessOnly,
                           VPLMJExportConfigInfos configInfosParent,
                           String sMake, boolean includeFastenChildren) throws Exception
   {
      String disc;

      // get reference & discipline
      if (reference == null)
      {
         // A child without its reference is logged and skipped, not treated as an error.
         LogService.writeLine(_logFilePathAndName,"Warning: child cannot be written because process reference is null");
         return;
      }
      disc = reference.getAttributes().get("V_discipline").toString();
      if (disc == null)
         return;
      // Non-Fasten children are written directly. Fasten children either are skipped, written as a
      // single child, or expanded into their fixation components.
      if (!disc.equals("Fasten"))
      {
         writeChildProcessOrProduct(refInstance, reference, disc, configInfosCurrentProcessOnly, configInfosParent, "", sMake);
      }
      else
      {
         if ( _exportProcessFlow._bNoFastenMode) {
            // ENABLE_FASTEN_COMPO is defined, we don't traverse the branch of the children of the Fasten processes
         } else {
			 // In simplified mode a Fasten process is written once as a child, and its components
			 // come later from the instance attribute. This happens only when
			 // includeFastenChildren is true and the provide attribute is configured.
			 if (_exportProcessFlow._bSimplifiedModeForFasten && _exportProcessFlow._strSimplifiedModeForFastenAttributeName != null)
			 {
			    // ENABLE_FASTEN_COMPO is not defined and the attribute simplified mode is define.
                // We don't traverse the branch of the children of the Fasten processes which are not part of the list  
				// derived from the reference attribute.
                if (includeFastenChildren == false)
                   return;
				else
				{
                   //if ENABLE_FASTEN_COMPO_ON_ATTR is defined and we have to check the attribute defined by EPF_FASTEN_COMPO_ATTR_FOR_PROVIDE at reference level, the corresponding FASTEN process in TR will be taken into account only if we find it among the list of all FASTEN process. 
				   if (_exportProcessFlow._strSimplifiedFastenAttributeForProvide != null && (!_exportProcessFlow._strSimplifiedFastenAttributeForProvide.isEmpty()))
                   {
                      NbFasten++;				   
                      writeChildProcessOrProduct(refInstance, reference, disc, configInfosCurrentProcessOnly, configInfosParent, "", sMake);
                   }
                }				
		     } else {
                NbFasten++;
                //get the components occurrences from fasten process
                PLMxRefInstanceEntity[][] listRefOfInstancesOfFixationsTmp = _fctProcessAdv.getFixationsOccFromFastenProcess(refInstance);
                List listPLMIDsOfRefOfInstancesOfFixationsTmp = new ArrayList();
                String sRefPLMIDTmp, sInstancePLMIDTmp;
                int i1 = 0, j1 = 0;
                if (null != listRefOfInstancesOfFixationsTmp)
                {
                   j1 = listRefOfInstancesOfFixationsTmp.length;
                }
                // Counts one component per returned path.
                NbFixCompo += j1;
                PLMxRefInstanceEntity[] listRefOfInstancesOfFixations = new PLMxRefInstanceEntity[j1];
                for (i1 = 0; i1 < j1; i1++)
                {
                   PLMxRefInstanceEntity[] pathInstances = null;
                   int k1 = 0;
                   sRefPLMIDTmp="";
                   pathInstances = listRefOfInstancesOfFixationsTmp[i1];
                   if(pathInstances != null)
                   {
                      k1 = pathInstances.length; 
                   }
                   for (int l1 = 0 ;l1 < k1;l1 ++)
                   {
                      PLMxRefInstanceEntity currInst = pathInstances[l1];
                      sInstancePLMIDTmp = null;
                      if (null != currInst)
                      {
                         sInstancePLMIDTmp = currInst.getPLMIdentifier();
                      }
                      if (sRefPLMIDTmp != null && sRefPLMIDTmp.equals(""))
                      {
                         sRefPLMIDTmp = sInstancePLMIDTmp;
                      }
                      else {
                         // here we can have a system path (fasten process is below other fasten processes)
                         sRefPLMIDTmp = sRefPLMIDTmp + "\\" + sInstancePLMIDTmp;
                      }
                      //keep only the occurrence as listOfInstOfFix is used only on the occurrence to get conf or to check for the split
                      if (l1 == k1 - 1)
                         listRefOfInstancesOfFixations[i1] = currInst;
                   }
                   // The joined path ids stay index-aligned with the occurrence array, and the
                   // config and provide checks below look them up by that index.
                   if (listPLMIDsOfRefOfInstancesOfFixationsTmp != null)
                      listPLMIDsOfRefOfInstancesOfFixationsTmp.add(sRefPLMIDTmp);
                }
                //Open entities
                List aggregatedListRefPLMIDTmp = new ArrayList();
                HashMap mapEntitiesTmp;
                // Reference ids of all component occurrences are collected so their references
                // open in one batch.
                for (PLMxRefInstanceEntity currInstTmp : listRefOfInstancesOfFixations)
                {
                   sRefPLMIDTmp = currInstTmp.getRefPLMIdentifier();
                   aggregatedListRefPLMIDTmp.add(sRefPLMIDTmp);
                }
                mapEntitiesTmp = _exportProcessFlow.openEntities(aggregatedListRefPLMIDTmp);
                if (_WithConfig)
                {
                   //get conf of components
                   VPLMJExportConfigInfos configInfosFasten = _exportProcessFlow.getConfigInfosForFasten(listPLMIDsOfRefOfInstancesOfFixationsTmp);
                   j1 = listRefOfInstancesOfFixations.length;
                   for (i1 = 0; i1 < j1; i1++)
                   {
                      PLMxRefInstanceEntity currInst = listRefOfInstancesOfFixations[i1];
                      String occPLMIDFasten = null;
                      if (listPLMIDsOfRefOfInstancesOfFixationsTmp != null)
                         occPLMIDFasten = (String)listPLMIDsOfRefOfInstancesOfFixationsTmp.get(i1);
                      // The path id overrides the occurrence id, so units are found under the same
                      // key getConfigInfosForFasten used.
                      writeChildProcessOrProduct(currInst, (PLMxReferenceEntity)mapEntitiesTmp.get(currInst.getRefPLMIdentifier()), disc, configInfosFasten, null, occPLMIDFasten, sMake);
                      // get list of split instances because we don't want to export them
                      HashMap fastenInstListMap = null;
                      if (configInfosFasten != null)
                         fastenInstListMap = configInfosFasten.InstListMap;
                      // Only components that have units are added to listChildrenRef, so only they
                      // can get their own Record in writeRecord.
                      if (fastenInstListMap != null && fastenInstListMap.containsKey(occPLMIDFasten))
                      {
                         PLMxRefInstanceEntity currInstTmp = listRefOfInstancesOfFixations[i1];
                         sRefPLMIDTmp = null;
                         if (null != currInstTmp)
                         {
                            sRefPLMIDTmp = currInstTmp.getRefPLMIdentifier();
                         }
                         if (listChildrenRef != null)
                            listChildrenRef.add(sRefPLMIDTmp);
                      }
                   }
                }
                else
                {
                   j1 = listRefOfInstancesOfFixations.length;
                   for (i1 = 0; i1 < j1; i1++)
                   {
                      PLMxRefInstanceEntity currInst = listRefOfInstancesOfFixations[i1];
                      String occPLMIDFasten = null;
                      if (listPLMIDsOfRefOfInstancesOfFixationsTmp != null)
                         occPLMIDFasten = (String)listPLMIDsOfRefOfInstancesOfFixationsTmp.get(i1);
                      // only components not implemented by a provide instance are written
                      if (_exportProcessFlow.isProductOccNotImplementedByProvide(occPLMIDFasten))
                      {
                         // Without configuration, only components whose occurrence path is
                         // not implemented by a Provide instance are written and collected.
                         writeChildProcessOrProduct(currInst, (PLMxReferenceEntity)mapEntitiesTmp.get(currInst.getRefPLMIdentifier()), disc, null, null, occPLMIDFasten, sMake);
                         PLMxRefInstanceEntity currInstTmp = listRefOfInstancesOfFixations[i1];
                         sRefPLMIDTmp = null;
                         if (null != currInstTmp)
                         {
                            sRefPLMIDTmp = currInstTmp.getRefPLMIdentifier();
                         }
                         if (listChildrenRef != null)
                            listChildrenRef.add(sRefPLMIDTmp);
                      }
                   }
                }
            }
         }
      }
   }

   private void writeChildProcessOrProduct(PLMxRefInstanceEntity refInstance, PLMxReferenceEntity reference, String disc, VPLMJExportConfigInfos configInfosCurrentProcessOnly, VPLMJExportConfigInfos configInfosParent, String sOverriddenOccurrencePLMID, String sMake) throws Exception
   {
      String refPLMID;
      String instPLMID;
      String physicalid, referenceid;
      boolean bNoConfig = false;
      boolean bUnits = false;
      boolean bUnitsParent = false;
      // open current instance
      if (refInstance != null)
      {
         // Instance attributes are written under the Child; the reference's optional attributes
         // are added only in delta mode by writeAttributes.
         Hashtable htAttribute = refInstance.getAttributes(); 
         refPLMID = refInstance.getRefPLMIdentifier();
         instPLMID = refInstance.getPLMIdentifier();
         // occurrence used to look up the units
         String sOccurrencePLMID = "";
         // Fasten components pass their path id here so units are looked up by path; other callers
         // pass "" and the instance id is used.
         if (sOverriddenOccurrencePLMID != null && !sOverriddenOccurrencePLMID.equals(""))
            sOccurrencePLMID = sOverriddenOccurrencePLMID;
         else
            sOccurrencePLMID = instPLMID;
         // Without configuration, unit lookups are skipped and one Child is written below.
         if (!_WithConfig)
         {
            bNoConfig = true;
         }
         else
         {
            // bUnits is set when the current-only config has the occurrence, and bUnitsParent when
            // the parent config has it. When both are set, two Child elements are written, one
            // "of" and one "from".
            if (null != configInfosCurrentProcessOnly)
            {
               HashMap mapUnitRangeCurrentProcess = configInfosCurrentProcessOnly.InstListMap;
               if (mapUnitRangeCurrentProcess != null && mapUnitRangeCurrentProcess.containsKey(sOccurrencePLMID))
               {
                  bUnits = true;
               }
            }
            if (null != configInfosParent)
            {
               HashMap mapUnitRangeParentProcess = configInfosParent.InstListMap;
               if (mapUnitRangeParentProcess != null && mapUnitRangeParentProcess.containsKey(sOccurrencePLMID))
               {
                  bUnitsParent = true;
               }
            }
         }
         if (bNoConfig)
         {
            if (reference == null)
            {
               LogService.writeLine(_logFilePathAndName,"Warning: child cannot be written because process reference is null: " + refPLMID);
               return;
            }
            _countChildren += 1;
            // Recording the reference here is what lets it reach the next level and get an extra
            // Record.
            _childRefList.add(refPLMID);
            if (_exportProcessFlow._bNoPID)
            {
               _oStream.println("   <Child Made=\"" + sMake + "\">");
               writeIDSet(reference, "    ");              
            }
            else
            {
               physicalid = VPLMJExportServices.getPhysicalID(instPLMID);
               referenceid = VPLMJExportServices.getPhysicalID(refPLMID);
               _oStream.println("   <Child Made=\"" + sMake + "\" physicalid=\""+ physicalid +"\" referenceid=\""+ referenceid +"\">");
            }
            writeAttributes(htAttribute, reference, 2);
            List hash;
            // Provide children list their splits; Fasten children list their components from the
            // instance attribute.
            if (disc.equals("Provide"))
            {
               hash = _exportProcessFlow.getInstProvideInstSplits(instPLMID);
               writeSplits(instPLMID,hash,false);
            }
            if (disc.equals("Fasten"))
            {
               writeFastenComponentsFromInstanceAttribute(refInstance,htAttribute);
            }
            _oStream.println("   </Child>");
         }
         else
         {
            if (bUnits)
            {
               if (reference == null)
               {
                  LogService.writeLine(_logFilePathAndName,"Warning: child cannot be written because process reference is null: " + refPLMID);
                  return;
               }
               _countChildren += 1;
               _childRefList.add(refPLMID);
               if (_exportProcessFlow._bNoPID)
               {
                  // Units held only by this process are always written with Made="of", whatever
                  // sMake says.
                  _oStream.println("   <Child Made=\"of\">");
                  writeIDSet(reference, "    ");
               }
               else
               {
                  physicalid = VPLMJExportServices.getPhysicalID(instPLMID);
                  referenceid = VPLMJExportServices.getPhysicalID(refPLMID);
                  _oStream.println("   <Child Made=\"of\" physicalid=\""+ physicalid +"\" referenceid=\""+ referenceid +"\">");
               }
               if (_WithConfig)
                  writeConfigInfos(sOccurrencePLMID,configInfosCurrentProcessOnly);
               writeAttributes(htAttribute, reference, 2);
               if (disc.equals("Fasten"))
               {
                  //this is a fasten subprocess
                  writeFastenComponentsFromInstanceAttribute(refInstance,htAttribute);
               }
               _oStream.println("   </Child>");
            }
            if (bUnitsParent)
            {
               if (reference == null)
               {
                  LogService.writeLine(_logFilePathAndName,"Warning: child cannot be written because process reference is null: "+refPLMID);
                  return;
               }
               _countChildren += 1;
               _childRefList.add(refPLMID);
               if (_exportProcessFlow._bNoPID)
               {
                  // Units shared with the next processes are always written with Made="from".
                  _oStream.println("   <Child Made=\"from\">");
                  writeIDSet(reference, "    ");
               }
               else
               {
                  physicalid = VPLMJExportServices.getPhysicalID(instPLMID);
                  referenceid = VPLMJExportServices.getPhysicalID(refPLMID);
                  _oStream.println("   <Child Made=\"from\" physicalid=\""+ physicalid +"\" referenceid=\""+ referenceid +"\">");
               }
               if (_WithConfig)
                  writeConfigInfos(sOccurrencePLMID, configInfosParent);
               writeAttributes(htAttribute, reference, 2);
               // As in the unconfigured path, splits are listed only for Provide children; the
               // Made="of" element above never lists splits.
               if (disc.equals("Provide"))
               {
                  List hash = _exportProcessFlow.getInstProvideInstSplits(instPLMID);
                  writeSplits(instPLMID,hash,false);
               }
               if (disc.equals("Fasten"))
               {
                  writeFastenComponentsFromInstanceAttribute(refInstance,htAttribute);
               }
               _oStream.println("   </Child>");
            }
         }
      }
   }
   
   /*
   * write children elements associated to a fastens process
   */
   private void writeFastenComponentsFromInstanceAttribute(PLMxRefInstanceEntity refInstance, Hashtable htAttribute) throws Exception
   {
      // Acts only in simplified Fasten mode with the components attribute configured; otherwise
      // the method writes nothing.
      if (_exportProcessFlow._bSimplifiedModeForFasten && _exportProcessFlow._strSimplifiedModeForFastenAttributeName != null)
      {
         String[] tabValues = null;
         // check that the attribute exist on the instance
         Object val = htAttribute.get(_exportProcessFlow._strSimplifiedModeForFastenAttributeName);
         // When this environment variable is non-empty and the attribute is not an array, a single
         // fixed entry is used instead of the attribute's values.
         String serverName = System.getenv("ADL_ODT_UUID");
         if (val instanceof String[] || (serverName != null && !serverName.isEmpty()) ) // multi valued
         {
             if(val instanceof String[]) 
             tabValues =(String[]) val;
            else {
            		tabValues =new String[1] ;
                    tabValues[0] = "ODTAttrName=\"ODTAttrValue\"";
            }

            // An empty array writes no ChildrenList at all.
            if (tabValues.length > 0)
            {
               _oStream.println("    <ChildrenList>");
               for (int itab = 0; itab < tabValues.length; itab++)
               {
                  NbFixCompo ++;
                  // Each value is one component: a comma-separated list of name="value" pairs. A
                  // null result from the split means an unmatched quote and stops the export.
                  List<String> l = VPLMJExportServices.split(tabValues[itab], ',', 1000);
                  if (l == null)
                     throw new Exception("EXPORT ERP error: unmatched quote in ID set " + tabValues[itab]);
                  _countChildren += 1;
                  _oStream.println("     <Child Made=\"of\">");
                  _oStream.println("      <IdentifierSet>");
                  for (int i = 0; i < l.size(); i++)
                  {
                     String str = l.get(i);
                     List<String> l1 = VPLMJExportServices.split(str, '=', 3);
                     if (l1 == null)
                        throw new Exception("EXPORT ERP error: unmatched quote in component ID set " + str);
                     // Each pair must split into exactly a name and a value. The value must be
                     // quoted and is written as-is, quotes included and not escaped, so Name="P1"
                     // becomes <Attribute Name="Name" Value="P1"/>.
                     if (l1.size() != 2)
                        throw new Exception("EXPORT ERP error: wrong syntax for component ID set: " + str);
                     String attr = l1.get(0).trim();
                     if (attr.length() == 0)
                        throw new Exception("EXPORT ERP error: wrong syntax for component ID set attribute name: " + str);
                     String value = l1.get(1).trim();
                     if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\""))
                        throw new Exception("EXPORT ERP error: wrong syntax for component ID set attribute value: " + str);
                     _oStream.println("       <Attribute Name=\"" + attr + "\" Value=" + value + "/>");
                  }
                  _oStream.println("      </IdentifierSet>");
                  // get units if any
                  if(_WithConfig)
                  {
                        // write the units of the fasten process
                        String parentInstance = refInstance.getPLMIdentifier();
                        PLMxRefInstanceEntity[] tabInstances = new PLMxRefInstanceEntity[1];
                        tabInstances[0] = refInstance;
                        // Every component gets the units valid for the Fasten process instance
                        // itself, so all components of one process carry the same Range blocks.
                        List unitRangeList = _exportProcessFlow.getValidConfigforProcesses(tabInstances);
                        VPLMJExportConfigInfos configInfos = new VPLMJExportConfigInfos();
                       if(null != configInfos && null != unitRangeList)
                       {
                          
                           for(int irForFasten = 0; irForFasten < unitRangeList.size(); ++irForFasten){
                               configInfos.addUnitConfigInfos(parentInstance, (VPLMJExportUnitInfos)unitRangeList.get(irForFasten));
                           }
                       }
                       writeConfigInfos(parentInstance,configInfos); 
                  }
                 _oStream.println("     </Child>");
               }
               _oStream.println("    </ChildrenList>");
            }
         }
         else
         {
            // Outside the environment-variable case, a missing or single-valued components
            // attribute stops the export.
            throw new Exception("EXPORT ERP error: the " + _exportProcessFlow._strSimplifiedModeForFastenAttributeName + " attribute must exist and be multi-valued");
         }
      }
   }
   
   /*
   * write splits
   */
   private void writeSplits(String parent , List hash, boolean bUnits) throws Exception
   {
      // Timing covers the whole call and is recorded even when there are no splits.
      long t1 = System.currentTimeMillis();
      if (null != hash)
      {
          List unitRangParentList = null;
          int iusizePar = 0;
          if(bUnits)
          {
              // Parent units come from the shared process config map; bUnits is false in every
              // call shown here.
              unitRangParentList = (List)_exportProcessFlow.getProcessConfigInfoInstListMap().get(parent);
              iusizePar = unitRangParentList.size();
          }
          int is = hash.size();
          List splitRefInstancePLMIDListTmp = new ArrayList();
          for (int l = 0; l < is; l++)
          {
             String splitPLMID = (String)hash.get(l);
             // Each split instance id is mapped to its reference id, index-aligned with hash, so
             // both sets can be opened in two batches.
             splitRefInstancePLMIDListTmp.add(_exportProcessFlow.getSplitRefPLMID(splitPLMID));          
          }
          HashMap mapSplitRefEntitiesTmp = _exportProcessFlow.openEntities(splitRefInstancePLMIDListTmp);
          HashMap mapSplitEntitiesTmp = _exportProcessFlow.openEntities(hash);
         
		  // loop
          for (int l = 0; l < is; l++)
          {
             String splitPLMID = (String)hash.get(l);
             PLMxEntityDef splitInstance= (PLMxEntityDef)mapSplitEntitiesTmp.get(splitPLMID);
             // A split is written only when both its instance and its reference opened; otherwise
             // a warning is logged.
             if (splitInstance != null)
             {
                String splitRefInstancePLMID = (String)splitRefInstancePLMIDListTmp.get(l);
                PLMxEntityDef splitRefInstance = (PLMxEntityDef)mapSplitRefEntitiesTmp.get(splitRefInstancePLMID);
                if (splitRefInstance != null)
                {
                   _countSplits += 1;
                   String physicalid = "";
                   String referenceid = "";
                   if (_exportProcessFlow._bNoPID)
                   {
                      _oStream.println("    <Split>");
                      writeIDSet(splitRefInstance,"     ");
                   }
                   else
                   {
                      physicalid = VPLMJExportServices.getPhysicalID(splitPLMID);
                      referenceid = VPLMJExportServices.getPhysicalID(splitRefInstancePLMID);
                      _oStream.println("    <Split physicalid=\"" + physicalid +"\" referenceid=\""+ referenceid +"\">");
                   }
                   // first, if Split Instance was not yet in an Article, put it into the Article !
                   if(!_exportProcessFlow.isSplitAlreadyTreatedInArticles(splitRefInstancePLMID))
                   {
                      _exportProcessFlow.setSplitAlreadyTreatedInArticles(splitRefInstancePLMID);
                      writeArticle(splitRefInstance, _exportProcessFlow._bWriteWSI);
                   }
                    
                   // Split units are written only without a models list, and only those units
                   // matching one of the parent's by family, version and rank are kept. With
                   // parent {F/1/1} and split {F/1/1, F/1/2}, only F/1/1 is written.
                   if(bUnits && _exportProcessFlow._modelsList == null && iusizePar != 0)
                   {                  
                       VPLMJExportConfigInfos configInfos = new VPLMJExportConfigInfos();
                       List splitUnitRangeList = (List)_exportProcessFlow.getProcessConfigInfoInstListMap().get(splitPLMID);
                       int ius = splitUnitRangeList.size();                      
                       for(int iup = 0; iup < iusizePar; ++iup)
                       {
                           Object currentUnitRangeOcc = unitRangParentList.get(iup);
                           String currentfamilly = null, currentversion = null, currentrang = null;
                           if(null != currentUnitRangeOcc)
                           {
                               currentfamilly = ((VPLMJExportUnitInfos)currentUnitRangeOcc).unitFamilly;
                               currentversion = ((VPLMJExportUnitInfos)currentUnitRangeOcc).unitVersion;
                               currentrang = ((VPLMJExportUnitInfos)currentUnitRangeOcc).unitRank;
                           }
                           boolean bFinded = false;
                           for(int iFound = 0; bFinded == false &&  iFound < ius ; ++iFound)
                           {
                               Object unitRangeSplit = splitUnitRangeList.get(iFound);
                               String splitfamilly = null, splitversion = null, splitrank = null;
                               if(null != unitRangeSplit)
                               {
                                   splitfamilly = ((VPLMJExportUnitInfos)unitRangeSplit).unitFamilly;
                                   splitversion = ((VPLMJExportUnitInfos)unitRangeSplit).unitVersion;
                                   splitrank = ((VPLMJExportUnitInfos)unitRangeSplit).unitRank;
                               }
                               if(null != currentfamilly && null != currentversion && null != currentrang && null != splitfamilly && null != splitversion && null != splitrank) {
                                   if(currentfamilly.equals(splitfamilly) && currentversion.equals(splitversion) && currentrang.equals(splitrank))
                                   {
                                       bFinded = true;
                                       configInfos.addUnitConfigInfos(splitPLMID, (VPLMJExportUnitInfos)unitRangeSplit);
                                   }
                               }
                           }
                       }                               
                       writeConfigInfos(splitPLMID,configInfos); 
                   }
                   // write attributes
                   writeAttributes(splitRefInstance.getAttributes(),null,3);
                   writeAttributes(splitInstance.getAttributes(),null,3);

                   // write output references contained in the Split
                   ArrayList listSplitOutputs = new ArrayList();
                   String splitRefInstanceMajorIDTmp = VPLMJExportServices.getMajorID(splitRefInstancePLMID);
                   // Split outputs are found the same way as record outputs, by the major id of
                   // the split reference.
                   List lstOutputsTmp =_exportProcessFlow._familyOutputsPLMIDListMap.get(splitRefInstanceMajorIDTmp);
                   if (lstOutputsTmp != null)
                   {
                      int isize = lstOutputsTmp.size();
                      for (int i=0; i<isize; i++)
                      {
                         String sPLMIDtmp = (String)lstOutputsTmp.get(i);
                         listSplitOutputs.add(_exportProcessFlow._outputEntitiesMap.get(sPLMIDtmp));
                      }
                   }
                   // write output references
                   writeOutputRefs(listSplitOutputs,3);
                   _oStream.println("    </Split>");
                }
                else {
                   LogService.writeLine(_logFilePathAndName,"Warning: unable to get split reference "+splitRefInstancePLMID);
                }
             }
             else {
                LogService.writeLine(_logFilePathAndName,"Warning: unable to get split instance "+splitPLMID);
             }
          }
      }
      long t2 = System.currentTimeMillis();
      _exportProcessFlow._durationWriteSplit += t2 - t1;
      _exportProcessFlow._countWriteSplit +=1;
   }

   /*
   * write OutputRef elements associated to given entity PLM def 
   */
   private void writeOutputRefs(ArrayList listOuputRefs, int num) throws Exception 
   {
      String spaces = "";
      int ino;
      // Materialized is written for any non-empty list, even when every entry is null. Indentation
      // is num spaces plus the literal ones; num=3 puts Materialized five spaces in.
      if (null != listOuputRefs && listOuputRefs.size() > 0)
      {
         int im = listOuputRefs.size();
         spaces = "";
         for (ino = 0;ino < num;ino ++)
         {
            spaces += " ";
         }
         _oStream.println(spaces + "  <Materialized>");
         for (int io = 0;io<im;io ++)
         {
            PLMxEntityDef outputParent = (PLMxEntityDef)listOuputRefs.get(io);
            if (outputParent != null)
            {
               // Null entries, from outputs missing in the entity map, are skipped without a
               // warning.
               _countOutputRefs += 1;
               if(_exportProcessFlow._bNoPID)
               {
                  _oStream.println(spaces + "   <OutputRef>");
                  String shift = "    " + spaces;
                  writeIDSet(outputParent,shift);
               }
               else
               {
                  _oStream.println(spaces + "   <OutputRef physicalid=\"" + VPLMJExportServices.getPhysicalID(outputParent.getPLMIdentifier()) + "\">");
               }
               // write attributes
               writeAttributes(outputParent.getAttributes(),null,2+num);
               // write outputs rep associated to this outputref
               writeOutputReps(outputParent);
               _oStream.println(spaces + "   </OutputRef>");
            }
         }
         // write end tag
         _oStream.println(spaces + "  </Materialized>");
      }
   }

   /*
   * write outputRep elements associated to given entity PLM def 
   */
   private void writeOutputReps(PLMxEntityDef outputref) throws Exception 
   {
      // get outputref PLMID
      String sPLMID = outputref.getPLMIdentifier();
      // Rep ids are listed per output reference id; an output without an entry writes no
      // OutputRep.
      List listTmp =_exportProcessFlow._outputRepPLMIDMap.get(sPLMID);
      if (listTmp == null)
         return;
      for (int io = 0; io<listTmp.size(); io ++)
      {
         String sOutRepPLMID = (String)listTmp.get(io);
         if(sOutRepPLMID == null) 
            continue;
         // Rep entities come from a map prepared by the export object; a missing one is logged and
         // skipped.
         PLMxEntityDef outrepEntity = _exportProcessFlow._outputRepEntitiesMap.get(sOutRepPLMID);
         if (outrepEntity != null)
         {
            _countOutputReps += 1;
            if(_exportProcessFlow._bNoPID)
            {
               _oStream.println("    <OutputRep>");
               writeIDSet(outrepEntity,"     ");
            }
            else
            {
               _oStream.println("    <OutputRep physicalid=\"" + VPLMJExportServices.getPhysicalID(outrepEntity.getPLMIdentifier()) + "\">");
            }
            // write attributes
            writeAttributes(outrepEntity.getAttributes(),null,4);
            _oStream.println("    </OutputRep>");
         }
         else
         {
            LogService.writeLine(_logFilePathAndName,"Warning: unable to get rep reference " + sOutRepPLMID);
         }
      }
   }
   
   /*
   * write attributes
   */
   private void writeAttributes(Hashtable hash,PLMxReferenceEntity reference, int num) throws Exception
   {
      String spaces = "";
      String sName;
      Object sValue;
      // num adds leading spaces on top of the fixed indentation of the list tags.
      for (int i = 0; i < num;i ++) 
         spaces = spaces + " ";
      // attributes list
      if (hash != null)
      {
         _oStream.println(spaces + "  <AttributesList>");
         // Attribute order follows the Hashtable's key enumeration, so it is not fixed between
         // runs.
         Enumeration enumNames = hash.keys();
         while (enumNames != null && enumNames.hasMoreElements())
         {
            sName = (String)enumNames.nextElement();
            sValue = hash.get(sName);
            writeAttribute(spaces,sName,sValue);
         }
         _oStream.println(spaces + "  </AttributesList>");
      }
      // Delta exports also write the configured optional attributes of the reference, but only
      // when a reference is passed and the list is configured.
      if (_exportProcessFlow._bDelta)
      {
         // reference attributes list
         if (reference == null || _exportProcessFlow._processReferenceOptionalAttributeList == null)
            return;
         Hashtable hRefAttr = reference.getAttributes();
         if (hRefAttr != null)
         {
            _oStream.println(spaces + "  <ReferenceAttributesList>");
            for (int i=0;i<_exportProcessFlow._processReferenceOptionalAttributeList.size();i++)
            {
               sName = (String)_exportProcessFlow._processReferenceOptionalAttributeList.get(i);
               // Names follow the configured list order. A name missing on the reference gives
               // null, which writeAttribute writes with an empty value.
               sValue = hRefAttr.get(_exportProcessFlow._processReferenceOptionalAttributeList.get(i));
               writeAttribute(spaces,sName,sValue);
            }
            _oStream.println(spaces + "  </ReferenceAttributesList>");
         }
      }
   }
   void writeAttribute(String spaces,String sName,Object oValue) {
      String[] sValues;
      // The Fasten components attribute is skipped everywhere, because
      // writeFastenComponentsFromInstanceAttribute writes its content as Child elements.
      if (_exportProcessFlow._strSimplifiedModeForFastenAttributeName != null) {
         if (sName.equals(_exportProcessFlow._strSimplifiedModeForFastenAttributeName))
            // we do not want to write the attribute which contains the components of the Fasten operation because
            // we want to write them as children of the provide instances
            return;
      }   
      if (oValue instanceof String)
      {
         _oStream.println(spaces + "   <Attribute Name=\"" + sName +"\" Value=\"" + VPLMJExportServices.escapeXml((String)oValue) + "\"/>");
      }
      else  if (oValue instanceof String[]) 
      {
         // Multi-valued attributes are joined with ';' after escaping each value, so {"a","b"}
         // becomes Value="a;b".
         sValues = (String[]) oValue;
         _oStream.print(spaces + "   <Attribute Name=\"" + sName +"\" Value=\"");
         for (int j=0;j<sValues.length;j++)
         {
            if (j != 0)
               _oStream.print(";");
            _oStream.print(VPLMJExportServices.escapeXml(sValues[j]));
         }
         _oStream.println("\"/>");
      }
      else
      {// Empty multivalued array not returned as String[], simply returned as null at this stage
         // Null, and any value that is neither a String nor a String[], is written with an empty
         // value.
         _oStream.println(spaces + "   <Attribute Name=\"" + sName +"\" Value=\"\"/>");
      }
   }
   // filter functions
   private boolean matchAttributes(Hashtable htAttr) throws Exception
   {
      // A record without attributes passes the filter.
      if (htAttr == null)
         return true;
      // check maturities
      List lstMaturities = _exportProcessFlow.getMaturityList();
      String modifiedatestr;
      // With a maturity list configured, the record's maturity must equal one entry; a missing
      // maturity fails.
      if (lstMaturities != null && lstMaturities.size() != 0)
      {
         String sCurrentValueTmpAttr = (String)htAttr.get(_maturityAttributeName);
         ListIterator itMaturities = lstMaturities.listIterator();
         String sCurrentValue;
         boolean bfound = false;
         while (itMaturities.hasNext())
         {
            sCurrentValue = (String)itMaturities.next();
            if (sCurrentValueTmpAttr != null && sCurrentValueTmpAttr.equals(sCurrentValue))
            {
               bfound = true;
               break;
            }
         }
         if (!bfound)
         {
            return false;
         }
      }             
      // check date
      if (_exportProcessFlow.getAfterDate() != 0L)
      {
         long tlastmodified = 0L;
         modifiedatestr = (String)htAttr.get(_modifiedAttributeName);
         tlastmodified = Long.parseLong(modifiedatestr);
         if (tlastmodified < _exportProcessFlow.getAfterDate()) {
            return false;
         }
      }
      return true;
   }
   // open entity
   private PLMxEntityDef getEntityFromPLMID(String sPLMID) throws PLMxModelerException
   {
      // open entity
      PLMxJResultSet rs = _coreAccess.getProperties(sPLMID);
      // extract the existing entity members
      PLMxEntityDef entity = null;
      // Returns the first row's entity, or null when nothing is found.
      if (rs != null && rs.next())
         entity = rs.extractEntityFromRow();
      return entity;
   }

   public Exception getException()
   {
      // Set by a failed setSession or a failed run; null when neither failed.
      return _e;
   }
   private List<VPLMJExportUnitInfos> intersect(List<VPLMJExportUnitInfos> list1, List<VPLMJExportUnitInfos> list2) {
         // For each unit of list1, adds the first unit of list2 that compares equal. The result
         // keeps list1's order but holds list2's objects. With list1 {A, B} and list2 {B}, the
         // result is {B}; a unit repeated in list1 appears twice.
         List<VPLMJExportUnitInfos> list = new ArrayList<VPLMJExportUnitInfos>();
         for (VPLMJExportUnitInfos l1 : list1) {
             for (VPLMJExportUnitInfos l2 : list2) {
                 if(l1.compareTo(l2)==0) {
                     list.add(l2);
                     break;
                 }
             }
         }
         return list;
     }
}
