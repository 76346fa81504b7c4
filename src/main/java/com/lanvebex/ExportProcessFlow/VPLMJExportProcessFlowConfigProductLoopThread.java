/*
 * Runs one worker thread that gathers configuration info for the product list of a shared
 * VPLMJExportProcessFlow and puts it in that object's _configInfosProduct field. setSession must
 * be called before start. It takes either a ready session or a key from which a session is built
 * and opened, then resolves the core access and the product modeler. Any setup error goes into _e
 * instead of being thrown. run calls PCSStart, logs a start, and stops there if setup failed.
 * Otherwise it fetches, closes a key-built session, logs the end and calls PCSStop. Afterwards
 * getException reports success or failure.
 */
package com.lanvebex.ExportProcessFlow;

import com.lanvebex.ExportPPRServices.LogService;
import com.lanvebex.ExportPPRServices.VPLMJExportServices;
import com.lanvebex.vplm.interfaces.access.IPLMxCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.lanvebex.vplm.modeler.service.PLMKeyServices;
import com.lanvebex.vplm.productNav.interfaces.IVPLMProductNav;

import java.util.Hashtable;

import matrix.db.Context;

public class VPLMJExportProcessFlowConfigProductLoopThread extends Thread
{
	//Attributs
	private static final String _file_version = "2013/06/24" ;
	private VPLMJExportProcessFlow _exportProcessFlow;
	private PLMCoreModelerSession _session;
	private IPLMxCoreAccess _coreAccess;
	private IVPLMProductNav _productModeler;
	private String _PLMKeyAccess;
	private String _logFilePathAndName;
	private Context _context;
	/**
	 * First error from setup or from the fetch; it stays null while everything succeeds.
	 */
	private Exception _e;
	
	//Constructeur	
	public VPLMJExportProcessFlowConfigProductLoopThread(String logFilePathAndName, Context context, VPLMJExportProcessFlow exportProcessFlow)
	{
		_exportProcessFlow = exportProcessFlow;
		_logFilePathAndName = logFilePathAndName;
		_context = context;
	}
	
	public void setSession(PLMCoreModelerSession session)
	{
		_session=session;
		// An empty key means the caller owns the session: it is not looked up, opened or closed by
		// this thread.
		setSession("");
	}
	
	public void setSession(String PLMKeyAccess)
	{
		_PLMKeyAccess=PLMKeyAccess;
		try
		{
			// A non-empty key supplies user, password and context for a new session owned by this
			// thread.
			if(!PLMKeyAccess.equals(""))
			{
				Hashtable sessionInfos = PLMKeyServices.getPLMKeyInfos(PLMKeyAccess);
				_session = PLMCoreModelerSession.getPLMCoreModelerSession((String)sessionInfos.get("user"), (String)sessionInfos.get("passwd"), (String)sessionInfos.get("context"));
			}
	
			// With an empty key this is reached only if the caller handed in a null session.
			if (_session == null)
			{
				throw new Exception("EXPORT ERP error: Cannot retreive PLMCoreModelerSession for key " + PLMKeyAccess);
			}
			
			if (!PLMKeyAccess.equals(""))
			{
				_session.openSession();
			}
			
			_coreAccess = _session.getVPLMAccess();
			if(_coreAccess == null)
			{
				throw new Exception("EXPORT ERP error: VPLM access modeler is null");
			}
			
			//Recuperation des modelers
			
			_productModeler = (IVPLMProductNav)_session.getModeler("com.lanvebex.vplm.productNav.implementation.VPLMProductNav");
		    if (_productModeler == null)
			{
				throw new Exception("EXPORT ERP error: cannot retreive Product modeler");
			}
		}
		catch (Exception e)
		{
			// Setup errors are kept rather than thrown, so callers must ask getException.
			_e = e;
			// run is not started after a setup error: a session opened from the key is closed here
			try { if (!PLMKeyAccess.equals("") && _session != null) _session.closeSession(true); } catch(PLMxModelerException ex) {}
		}
	}
	
	public void run()
	{		
		_exportProcessFlow.PCSStart("VPLMJExportProcessFlowConfigProductLoopThread (version=" + _file_version + ")" );
		long startLog = LogService.logStart("VPLMJExportProcessFlowConfigProductLoopThread (version=" + _file_version + ")");

		// When setup has failed, run returns after PCSStart and logStart without fetching.
		if (_e != null)
		{
			System.out.println("Config product loop thread initialization failed");
			return;
		}
		
		try
		{
			getConfigInfos();
		}
		catch (Exception e)
		{
			// The fetch error is saved for getException, and the finally block still handles the
			// session.
			_e = e;
		}
		finally
		{
			try
			{
				// Only a key-built session is closed; a caller's session is left open. Errors on
				// close are dropped.
				if(!_PLMKeyAccess.equals(""))
				{
					_session.closeSession(true);
				}
			}
			catch(PLMxModelerException ex) {}
		}

		
		LogService.logEnd(startLog, "VPLMJExportProcessFlowConfigProductLoopThread (version=" + _file_version + ")");
		_exportProcessFlow.PCSStop("VPLMJExportProcessFlowConfigProductLoopThread (version=" + _file_version + ")" );
	}
	
	/**
	 * Expands the input product list through the product modeler, limited to type PRODUCTCFG, in
	 * "Occurrences" mode with the unit lists, design filters and expand flags. The elapsed time is
	 * logged under GetProductConfigInfos, and exceptions go back to run.
	 */
	void getConfigInfos () throws Exception
	{
		long startTime = System.currentTimeMillis();

		IPLMCoreExpand iPLMCoreModelerExpand = (IPLMCoreExpand) _productModeler;

		String types[] = {"PRODUCTCFG"};

		// The result goes straight into the shared object. Other threads are sure to see it only
		// after joining this one.
		_exportProcessFlow._configInfosProduct = VPLMJExportServices.getConfigInfos(_session, _context, _PLMKeyAccess, _exportProcessFlow._InputProductList, iPLMCoreModelerExpand, types,
			_exportProcessFlow._UnitNameList, _exportProcessFlow._allUnitInfos, _exportProcessFlow._DesignFilterNameList,
			"Occurrences", _exportProcessFlow._bNoFastenMode, _exportProcessFlow._bExpandPLMIDOnly, _exportProcessFlow._bExpandFilterRemoveMaterial,
			_exportProcessFlow._bExpandFilterFasten, _exportProcessFlow._bExpandSimplifiedDataset);

		LogService.writeDuration(_logFilePathAndName, "GetProductConfigInfos", startTime);
	}
	
	public Exception getException()
	{
		return _e;
	}
}
