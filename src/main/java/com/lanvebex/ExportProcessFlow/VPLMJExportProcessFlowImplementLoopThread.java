/*
 * Runs one worker of a process-flow export. The thread repeatedly takes root process references
 * from a shared VPLMJExportProcessFlow, walks their child instances recursively and filters them
 * by discipline. It writes the results into maps and lists held on that shared object. One of the
 * setSession overloads must be called before start, so that the core access and the two process
 * modelers are ready. Setup and run errors are kept in _e and read back through getException.
 * getAllChildrenProvide drives the walk, and for split processes it calls getProvidePredecessors
 * to collect the Provide instances that feed them.
 */
package com.lanvebex.ExportProcessFlow;

import com.lanvebex.ExportPPRServices.LogService;
import com.lanvebex.vplm.fctProcessAdvNav.interfaces.IVPLMFctProcessAdvNav;
import com.lanvebex.vplm.fctProcessNav.interfaces.IVPLMFctProcessNav;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMKeyServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class VPLMJExportProcessFlowImplementLoopThread extends Thread
{
	//////////////////////////////////////////////////////////////////////////
	private static final String _file_version="2017/04/07"; 
	//////////////////////////////////////////////////////////////////////////
	
	private int _iThread;
	/**
	 * Shared export state: the input queue, the discipline and reference caches, the result maps
	 * and the timing counters are all read and written through this object.
	 */
	private VPLMJExportProcessFlow _exportProcessFlow;
	
	private PLMCoreModelerSession _session;	
	private IPLMxCoreAccess _coreAccess;
	private IVPLMFctProcessNav _processModeler;
	private IVPLMFctProcessAdvNav _fctProcessAdv = null;
	
	/**
	 * Empty when the session was handed in directly. run closes the session only when this key is
	 * non-empty, so a passed-in session is left open.
	 */
	private String _PLMKeyAccess;
	
	private String _logFilePathAndName;
	
	/**
	 * Holds the error from setSession or run. run returns before traversing when setup left it
	 * set.
	 */
	private Exception _e;
	
	public VPLMJExportProcessFlowImplementLoopThread(int iThread, String logFilePathAndName, VPLMJExportProcessFlow exportProcessFlow)
	{
		_iThread = iThread;
		_exportProcessFlow = exportProcessFlow;
		
		_logFilePathAndName = logFilePathAndName;
	}

	/**
	 * Uses an existing session. Delegating with an empty key skips opening a new session but still
	 * resolves the access and the modelers from this one.
	 */
	public void setSession(PLMCoreModelerSession session )
	{
		_session = session;
		setSession("");
	}
	/**
	 * With a non-empty key, reads the user, password and context from the key, then obtains a
	 * session and opens it. With an empty key, it relies on the session already stored. Failures
	 * are printed and stored in _e instead of being thrown.
	 */
	public void setSession(String plmKey )
	{
		_PLMKeyAccess = plmKey;
		
		try
		{
			if ( !plmKey.equals("") )
			{
				Hashtable plmKeyInfos = PLMKeyServices.getPLMKeyInfos(plmKey);
				_session = PLMCoreModelerSession.getPLMCoreModelerSession((String)plmKeyInfos.get("user"),(String)plmKeyInfos.get("passwd"),(String)plmKeyInfos.get("context"));
			}
			
			if ( _session == null )
			{
				throw new Exception("EXPORT ERP error: Cannot retreive PLMCoreModelerSession for key "+plmKey);
			}
			
			// Only a session created from the key is opened here. A session handed in through the
			// other overload is used as it is.
			if ( !plmKey.equals("") )
			{
				_session.openSession();
			}

			_coreAccess = _session.getVPLMAccess();
			if (_coreAccess == null)
			{
				throw new Exception("EXPORT ERP error: VPLM access modeler is null");
			}
			// Modelers are looked up by implementation class name and cast to their interfaces. A
			// null result stops the setup.
			_processModeler = (IVPLMFctProcessNav) _session.getModeler("com.lanvebex.vplm.fctProcessNav.implementation.VPLMFctProcessNav");
			if (_processModeler == null)
			{
				throw new Exception("EXPORT ERP error: Process modeler is null");
			}
			_fctProcessAdv = (IVPLMFctProcessAdvNav) _session.getModeler("com.lanvebex.vplm.fctProcessAdvNav.implementation.VPLMFctProcessAdvNav");
			if (_fctProcessAdv == null)
			{
				throw new Exception("EXPORT ERP error: Process Adv modeler is null");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			_e = e;
			// run is not started after a setup error: a session opened from the key is closed here
			try { if ( !plmKey.equals("") && _session != null ) _session.closeSession(true); } catch (PLMxModelerException ex) {}
		}
	}	

	/**
	 * Pulls roots until getNextInputProcess returns null, so the thread ends when the shared input
	 * is drained. If setup failed, it returns right after PCSStart and logStart, before the try
	 * block, logEnd and PCSStop.
	 */
	public void run()
	{
		String threadName = "VPLMJExportProcessFlowImplementLoopThread "+(_iThread+1)+" (version="+_file_version+")";
		
		_exportProcessFlow.PCSStart(threadName);
		
		long logStart = LogService.logStart(threadName);
		
		if ( _e !=  null )
		{
			System.out.println("Implement loop thread initialization failed");
			return;
		}
		
		try
		{
			long tstartQuery = System.currentTimeMillis();
			
			PLMxEntityDef FirstNode;
			
			while ( (FirstNode = _exportProcessFlow.getNextInputProcess(0)) != null )
			{
				// Skips a root already expanded, by this thread or another, as a descendant of an
				// earlier root.
				if ( !_exportProcessFlow._expandedProcessRefPLMIDList.contains(FirstNode.getPLMIdentifier()))
				{
					PLMxRefInstanceEntity[] children = null;
					
					// Children may be preloaded per root PLMID. A null array makes
					// getAllChildrenProvide fetch them from the core access.
					if (_exportProcessFlow._rootChildren != null)
						children = _exportProcessFlow._rootChildren.get(FirstNode.getPLMIdentifier()); 
					
					getAllChildrenProvide(FirstNode,children);
				}
			}

			LogService.writeDuration(_logFilePathAndName , "ImplementLoop"+(_iThread+1),tstartQuery);
			
		}catch ( Exception e )
		{
			e.printStackTrace();
			_e = e;
		}
		finally
		{
			try
			{
				// Closes only a session this thread opened from the key.
				if ( !_PLMKeyAccess.equals("") )
				{
					_session.closeSession(true);
				}
			}
			catch (PLMxModelerException ex)
			{
			}
		}
		
		LogService.logEnd(logStart, threadName);
		
		_exportProcessFlow.PCSStop(threadName);
	}
			
	/**
	 * Expands one process reference. It marks the reference as expanded, gets its child instances,
	 * classifies each child by discipline and opens the references worth keeping. It then records
	 * split and Provide links and recurses into the children selected for traversal. Finally it
	 * stores the exported child instances under the parent PLMID. Marking before recursing stops
	 * repeated expansion of shared sub-processes and cycles.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getAllChildrenProvide(PLMxEntityDef RefProcess,PLMxRefInstanceEntity[] children) throws Exception
	{
		String StrRefProcessPLMID = RefProcess.getPLMIdentifier();
		_exportProcessFlow._expandedProcessRefPLMIDList.add(StrRefProcessPLMID);
		
		List childrenList = new ArrayList();
		PLMxRefInstanceEntity[] childrens = null;
		
		if ( children != null )
			childrens = children;
		else
		{
			// The time and count of child fetches are summed on the shared object.
			long t0 = System.currentTimeMillis();
			PLMxReferenceEntity temp = _coreAccess.getChildrenInstances((PLMxReferenceEntity)RefProcess, false);
			long t1 = System.currentTimeMillis();
			_exportProcessFlow._durationGetChildrenInstances += (t1-t0);
			_exportProcessFlow._countGetChildrenInstances++;
			childrens = temp.getRefInstances();
		}
		
		if (childrens != null)
		{
			// Reference PLMIDs of all children are gathered first, so that disciplines are fetched
			// in one batch call.
			List processList = new ArrayList();
			for ( int i = 0; i < childrens.length; i++ )
			{
				PLMxRefInstanceEntity currentChild = childrens[i];
	    		processList.add(currentChild.getRefPLMIdentifier());
			}
			
			long t3 = System.currentTimeMillis();
			// Fill hashmap ProcessPLMID,Discipline values
			HashMap mapProcessDisciplines =  _exportProcessFlow.getDisciplines(processList);	
			long t4 = System.currentTimeMillis();
			_exportProcessFlow._durationGetDisciplinesImplementLoop += (t4-t3);
			_exportProcessFlow._countGetDisciplinesImplementLoop++;
			
			// The disciplines are merged into the shared cache, because the classification below
			// reads disciplines from the cache rather than from the returned map.
			_exportProcessFlow._mapDisciplines.putAll(mapProcessDisciplines);

			List	refProcessList = new ArrayList();
			HashSet	refProcessListNotExportButGetChildren = new HashSet();
			for ( int i = 0; i < childrens.length; i++ )
			{
				PLMxRefInstanceEntity currentChild = childrens[i];
				String currentRefProcessPLMID = currentChild.getRefPLMIdentifier();
				String Discipline = _exportProcessFlow._mapDisciplines.get(currentRefProcessPLMID);
				// Allowed children are exported and opened. The others are marked as not exported:
				// SplitProcess is still opened for split handling, RemoveMaterial and Fasten are
				// neither opened nor traversed, and any other discipline is traversed without
				// being exported.
				if(_exportProcessFlow.isAllowedDiscipline(Discipline) == true )
				{
					childrenList.add(currentChild);	 
					refProcessList.add(currentRefProcessPLMID);
				}
				else
				{
					_exportProcessFlow._notExported.add(currentRefProcessPLMID);
					if ( Discipline.equals("SplitProcess"))
						refProcessList.add(currentRefProcessPLMID);
					else if ( Discipline.equals("RemoveMaterial") || Discipline.equals("Fasten"))
					{
						// With the RemoveMaterial expand flag on, the RemoveMaterial instance
						// PLMID is mapped to _allUnitInfos in the process configuration info, when
						// that info exists.
						if ( (_exportProcessFlow._bExpandFilterRemoveMaterial==true)&&(Discipline.equals("RemoveMaterial")==true) )
						{
							if (_exportProcessFlow._configInfosProcess != null )
							{
								_exportProcessFlow._configInfosProcess.InstListMap.put(currentChild.getPLMIdentifier(),_exportProcessFlow._allUnitInfos);
							}
						}
					}
					else
					{
						// Remembered locally so that the second pass can fetch this reference from
						// the advanced modeler for traversal.
						refProcessListNotExportButGetChildren.add(currentRefProcessPLMID);
						_exportProcessFlow._notExportedButGetChildren.add(currentRefProcessPLMID);
					}		
				}
			}

			long t5 = System.currentTimeMillis();
			// Opens the exported and split references in one batch. The results go into the shared
			// reference cache, which is used by the loop below and by getProvidePredecessors.
			HashMap mapRefProcesses = _exportProcessFlow.openEntitiesWithAllExtensions(refProcessList);
			long t6 = System.currentTimeMillis();
			_exportProcessFlow._durationOpenEntitiesWithAllExtensionsImplementLoop += (t6-t5);
			_exportProcessFlow._countOpenEntitiesWithAllExtensionsImplementLoop++;
			_exportProcessFlow._mapReferences.putAll(mapRefProcesses);
			
			HashMap mapRefInstances = null;
			// In delta mode, the instances themselves are opened only when a traverse attribute is
			// configured, since that attribute is read for each instance below.
			if ( _exportProcessFlow._bDelta )
			{
				if ( _exportProcessFlow._strTraverseInstanceAttribute != null )
				{
					List instIDList = new ArrayList();
					
					for ( int i = 0; i < childrens.length; i++ )
					{
						PLMxRefInstanceEntity currentChild = childrens[i];
						instIDList.add(currentChild.getPLMIdentifier());
					}
					
					//on poursuit le parcours seulement si l'instance process a un attribut binaire indiquant que l'on doit continuer à descendre et que la valeur est "T"
					mapRefInstances = _exportProcessFlow.openEntities(instIDList);	
				}
			}
			
        	// Second pass. Each child's reference comes either from the shared cache (exported and
        	// split children) or from the advanced modeler (traverse-only children).
        	// RemoveMaterial and Fasten children keep a null traverse reference and are never
        	// descended into.
        	for ( int i = 0; i < childrens.length; i++ )
        	{       
				PLMxRefInstanceEntity currentChild = childrens[i];
				PLMxEntityDef currentRefProcess = null;
				PLMxEntityDef currentRefProcessTraverse = null;
        		String currentRefProcessPLMID = currentChild.getRefPLMIdentifier();
        		if ( refProcessList.contains(currentRefProcessPLMID) == false )
        		{
        			if ( refProcessListNotExportButGetChildren.contains(currentRefProcessPLMID) )
        			{
        				currentRefProcess = _fctProcessAdv.getEntity(currentRefProcessPLMID);
        				currentRefProcessTraverse = currentRefProcess;
        			}
        		}
        		else
        		{
        			String strCurrentInstancePLMID = currentChild.getPLMIdentifier();
        			
    				currentRefProcess = _exportProcessFlow._mapReferences.get(currentRefProcessPLMID);
    	       					
    				// A reference missing from the cache is logged, and the child is skipped
    				// entirely, including its traversal.
    				if ( currentRefProcess == null )
    				{
    					LogService.writeLine(_logFilePathAndName , "Warning: getAllChildrenProvide: unable to get process reference "+currentRefProcessPLMID);
    					continue;
    				}
    				
    				currentRefProcessTraverse  = currentRefProcess;
    				
    				String strCurrentRefProcessDiscipline = _exportProcessFlow._mapDisciplines.get(currentRefProcessPLMID);
    				
    				// For a split instance, records its reference, then registers this split
    				// instance under each Provide instance that precedes it through data
    				// requirements.
    				if ( strCurrentRefProcessDiscipline.equals("SplitProcess") )
    				{	
						long t7 = System.currentTimeMillis();
    					_exportProcessFlow._InstSplitRefSplit.put(strCurrentInstancePLMID, currentRefProcessPLMID);
						List provideInstList = getProvidePredecessors(currentChild,new ArrayList());
						if ( null != provideInstList )	
						{
							for ( int iProvide = 0; iProvide < provideInstList.size(); iProvide++ )
				        	{
								String currentProvideInstID = (String)provideInstList.get(iProvide);
								
								// the list is shared with the other implement threads
								synchronized (_exportProcessFlow._InstProvideInstSplits)
								{
								List currentProvideInstSplitsList = (List)_exportProcessFlow._InstProvideInstSplits.get(currentProvideInstID);
								if ( currentProvideInstSplitsList == null )
								{
									currentProvideInstSplitsList = new ArrayList();
									_exportProcessFlow._InstProvideInstSplits.put(currentProvideInstID, currentProvideInstSplitsList);
								}
								// The linear search keeps each split instance once per Provide
								// list, even when the same Provide appears twice in the
								// predecessor list.
								int found = 0;
								int cpt = currentProvideInstSplitsList.size();
		    					for ( int index = 0 ; ( found == 0 ) && ( index < cpt ); index++ )
		    					{
		    						String currentInstSplitID = (String)currentProvideInstSplitsList.get(index);
		    						if ( currentInstSplitID.equals(strCurrentInstancePLMID) == true )
		    							found = 1;
		    					}
		    					if ( found == 0 )
		    						currentProvideInstSplitsList.add(strCurrentInstancePLMID);
								}
		    				}
						}
						long t8 = System.currentTimeMillis();
						_exportProcessFlow._durationSplit += (t8-t7);
						_exportProcessFlow._countSplit++;
    				}
    				else if (_exportProcessFlow._bSimplifiedModeForFasten == false)
    				{
	    				if ( strCurrentRefProcessDiscipline.equals("Provide") )
	    				{					
							PLMxRefInstanceEntity[] from = new PLMxRefInstanceEntity[1];
							from[0] = currentChild;

							// For a Provide instance outside simplified mode, the implemented
							// object path becomes an occurrence path of PLMIDs joined by
							// backslashes, skipping null entries. For example, path elements A, B
							// and C give A\B\C.
							PLMxEntityDef[] path = _processModeler.getImplementedObject(from);
							if ( null != path )	
							{
								int cpt = path.length;
								
								if ( cpt >= 1 )
								{
									String strProductPath = "";
									
									for ( int iPath = 0; iPath < cpt; iPath++ )
						        	{
										PLMxEntityDef currentRef = path[iPath];
										
										if ( null != currentRef )	
										{
											String currentProductPLMIDInst = currentRef.getPLMIdentifier();
											
											if ( strProductPath.equals("") )
												strProductPath = currentProductPLMIDInst;
											else
												strProductPath = strProductPath + "\\" + currentProductPLMIDInst;
										}
									}

									// The last path element is taken as the implementing product
									// instance, and its reference PLMID is recorded for this
									// Provide instance.
									PLMxEntityDef currentRefLastInst = path[cpt-1];
									
									if ( null != currentRefLastInst )	
									{
										PLMxRefInstanceEntity currentLastInst = (PLMxRefInstanceEntity)currentRefLastInst;
										
										if ( null != currentLastInst )	
										{
											 String currentProductRef = currentLastInst.getRefPLMIdentifier();
											
											// the list is shared with the other implement threads
											synchronized (_exportProcessFlow._ProductOccImplementedProvideInstList)
											{
											// Each occurrence path maps to the Provide instances
											// implementing it, without duplicates.
											List productOccProvideList = (List)_exportProcessFlow._ProductOccImplementedProvideInstList.get(strProductPath);
											if ( productOccProvideList == null )
											{
												productOccProvideList = new ArrayList();
												_exportProcessFlow._ProductOccImplementedProvideInstList.put(strProductPath, productOccProvideList);
											}
											int found = 0;
											int cpt2 = productOccProvideList.size();
					    					for ( int index = 0 ; ( found == 0 ) && ( index < cpt2 ); index++ )
					    					{
					    						String currentProductOccProvideInstID = (String)productOccProvideList.get(index);
					    						if ( currentProductOccProvideInstID.equals(strCurrentInstancePLMID) == true )
					    							found = 1;
					    					}
					    					if ( found == 0 )
					    						productOccProvideList.add(strCurrentInstancePLMID);
											}
					    					
					    					// For each Provide instance, records the implementing
					    					// product reference and the occurrence path built
					    					// above.
					    					_exportProcessFlow._ProvideInstImplementingProductRef.put(strCurrentInstancePLMID, currentProductRef);
					    					_exportProcessFlow._ProvideInstImplementingProductOcc.put(strCurrentInstancePLMID, strProductPath);
										}
									}
								}
		    				}
    					}
    				}
        		}
        		
        		// Outside delta mode, each child with a traverse reference is traversed. In delta
        		// mode, traversal requires the configured instance attribute to equal "T", and
        		// with no attribute configured nothing is traversed.
        		boolean bTraverseProcess = true;
        		
        		if ( _exportProcessFlow._bDelta )
        		{
	        		bTraverseProcess = false;
	        		
	    			if ( _exportProcessFlow._strTraverseInstanceAttribute != null )
	    			{
	    				PLMxEntityDef refInst = (PLMxEntityDef)mapRefInstances.get(currentChild.getPLMIdentifier());
	    				
	    				Object value = refInst.getAttributes().get(_exportProcessFlow._strTraverseInstanceAttribute);
	    				
	    				// A missing attribute value is logged, and that child is not traversed.
	    				if ( value != null )
	    				{
	    					if ( value.toString().equals("T") )
	    						bTraverseProcess = true;
	    				}
	    				else
	    				{
	    					LogService.writeLine(_logFilePathAndName , "Warning: attribute "+_exportProcessFlow._strTraverseInstanceAttribute+" is undefined on process instance "+currentChild.getPLMIdentifier());
	    				}
	    			}
        		}
    			
    			// Recursion is skipped for references already expanded, which also stops the walk
    			// at cycles.
    			if ( bTraverseProcess && currentRefProcessTraverse != null )
    			{
					if ( _exportProcessFlow._expandedProcessRefPLMIDList.contains(currentRefProcessPLMID) == false )
						getAllChildrenProvide(currentRefProcessTraverse,null);
    			}
        	}
		}

		
		// Only allowed-discipline children are stored. When no children are found, the parent gets
		// an empty list. Deeper levels are stored before their parent, because the recursion runs
		// first.
		_exportProcessFlow._ProcessRefProcessChildrenInst.put(StrRefProcessPLMID,childrenList);
	}

	/**
	 * Walks data-requirement predecessors backwards. A predecessor whose cached reference has the
	 * Provide discipline is collected by instance PLMID. Any other predecessor, including one
	 * missing from the cache, is walked through recursively. The same list is filled and returned
	 * at every level, so a Provide reached by two paths appears twice.
	 */
	private List getProvidePredecessors( PLMxRefInstanceEntity currentChild , List providePredecessorsList ) throws Exception
	{
		// Get previous data requirement related to node
		long t0 = System.currentTimeMillis();
		PLMxRefInstanceEntity[] previousInstTab = _processModeler.getDataReqPreviousProcessForExport( currentChild , true );
		long t1 = System.currentTimeMillis();
		_exportProcessFlow._durationDataReqPrev += (t1-t0);
		
		if ( null != previousInstTab )	
		{
        	for ( int i = 0; i < previousInstTab.length; i++ )
        	{
				PLMxRefInstanceEntity previousInst = previousInstTab[i];
				
				if ( previousInst != null )
				{
					String previousInstRefPLMID = previousInst.getRefPLMIdentifier();
					
					// The discipline comes from the V_discipline attribute of the cached
					// reference, so only references already opened during the export are
					// recognized.
					PLMxReferenceEntity currentPreviousRef = (PLMxReferenceEntity)_exportProcessFlow._mapReferences.get(previousInstRefPLMID);
	    			
    				String previousDiscipline = "";
    				
					if ( currentPreviousRef != null )
						previousDiscipline = currentPreviousRef.getAttributes().get("V_discipline").toString();
					else
						LogService.writeLine(_logFilePathAndName , "Warning: getProvidePredecessors: unable to get process reference "+previousInstRefPLMID);

    				if ( previousDiscipline.equals("Provide") )
    				{
    					PLMxEntityDef previous = previousInst;
    					if ( null != previous )	
    					{
    						String strPLMIdentifier = previous.getPLMIdentifier();
    						providePredecessorsList.add(strPLMIdentifier);
    					}
    				}
    				else
    				{
						providePredecessorsList = getProvidePredecessors(previousInst,providePredecessorsList);
    				}
				}
        	}
		}
		
		return providePredecessorsList;
	}
	
	/**
	 * Lets the caller check, once the thread has ended, whether setup or traversal failed.
	 */
	public Exception getException()
	{
		return _e;
	}
	
}
