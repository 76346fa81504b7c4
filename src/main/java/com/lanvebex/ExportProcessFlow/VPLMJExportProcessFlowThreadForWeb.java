/*
 * Runs a complete process-flow export on its own thread. run builds a VPLMJExportProcessFlow from
 * the constructor's arguments and generates the results. It then either only records the job
 * status or, when an FTP host is given, uploads the generated files first. The status written in
 * each path is COMPLETED, with the export or transfer error attached when one occurred. Errors are
 * printed or logged rather than thrown, so the outcome is reported through the job log.
 */
package com.lanvebex.ExportProcessFlow;

import com.lanvebex.ExportPPRServices.FTPService;
import com.lanvebex.ExportPPRServices.FileService;
import com.lanvebex.ExportPPRServices.LogService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VPLMJExportProcessFlowThreadForWeb implements Runnable
{

	//////////////////////////////////////////////////////////////////////////
	private static final String _file_version="2013/09/30"; 
	//////////////////////////////////////////////////////////////////////////
	
	private String _PLMKeyAccess;
	private String _userID ;
	private String _userPWD;
	
	private String _hostFTP;
	private Integer _portFTP;
	private String _userFTP;
	private String _pwdFTP;
	
	private String _JobID;
	
	private String _subDirectoryFTP;
    
    private List _ProcessPLMIDs;
	
    private List _UnitNames;
    
    private List _MfgFilters;
	
	private List _DesignFliters;
		
	private List _Maturities;
    
	private long _lastExportDate;

    private List _Models;

    private boolean _bDelta;

    /**
     * Only stores the arguments; no export work starts until run.
     */
    public VPLMJExportProcessFlowThreadForWeb( String plmKeyAccess, List ProcessPLMIDs, List UnitNames, List MfgFilters, List DesignFliters, List Maturities, long lastExportDate, List Models, boolean bDelta, String hostFTP, Integer portFTP, String userFTP, String passwordFTP, String subDirectoryFTP , String jobID) throws Exception
	{
		System.out.println("========= VPLMJExportProcessFlowThreadForWeb");
		
        _PLMKeyAccess = plmKeyAccess;
        
        _JobID = jobID;
        
		_ProcessPLMIDs = ProcessPLMIDs;
        _UnitNames = UnitNames;
        
        _MfgFilters = MfgFilters;
        _DesignFliters = DesignFliters;
        _Maturities= Maturities;

        _lastExportDate= lastExportDate;

        _hostFTP=hostFTP;
		_portFTP=portFTP;
		_userFTP=userFTP;
		_pwdFTP=passwordFTP;
		_subDirectoryFTP=subDirectoryFTP;
        
        _Models = Models;
        
        _bDelta = bDelta;
    }
    
	public void run()
	{
		// error raised by the export, if any
    	Exception exc = null;

		long logStart = LogService.logStart("VPLMJExportProcessFlowThreadForWeb (version="+_file_version+")");
		
         try
         {
        	 // Export parameters are forwarded in constructor order, and
        	 // GenerateProcessResultsStream then produces the export output.
        	 VPLMJExportProcessFlow exportProcess = new VPLMJExportProcessFlow(_PLMKeyAccess
                                                                             ,_JobID
                                                                             ,_userID
                                                                             ,_userPWD
                                                                             ,_ProcessPLMIDs
                                                                             ,_UnitNames
                                                                             ,_MfgFilters
                                                                             ,_DesignFliters
                                                                             ,_Maturities
                                                                             ,_lastExportDate
                                                                             ,_Models
                                                                             ,_bDelta);
        	 
        	 exportProcess.GenerateProcessResultsStream();
        	 
         }catch ( Exception e )
         {
             e.printStackTrace();
             // An export error does not stop the run. It is kept in exc so that the status step
             // can report it.
             exc = e;
         }
		// After the export is timed, a null or empty host means only the status is written.
		// Otherwise the files are uploaded first.
		LogService.logEnd(logStart, "VPLMJExportProcessFlowThreadForWeb (version="+_file_version+")");
		
		// If ftp transfer asked, upload and delete files
	    if ((_hostFTP==null) || (_hostFTP.equals("")))
	    {
	    	// FTP transfert of files not asked 
		// write status = Completed
		WriteCompleted(exc);
	    }
	    else
	    {
	    	// FTP transfert asked
	    	UploadAndDeleteFiles(exc);
	    }        	
		
 		// The closing banner marks the end of the job on the console with a year/month/day
 		// hour:minute:second timestamp.
 		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	System.out.println(" _________________________________________________");
    	System.out.println("|                                                 |");
    	System.out.println("|   E X P O R T   P R O C E S S   F L O W         |");
    	System.out.println("|   Finished at "+dateFormat.format(new Date())+"               |");
    	System.out.println("|_________________________________________________|");
    	
	}
	
	/**
	 * Uploads the process-flow, articles and expand files, in that order, each named with the job
	 * ID plus a fixed suffix. Each local file is deleted only after its upload returns. The status
	 * is written before the log is uploaded, so the uploaded log already contains it. The local
	 * log file is kept.
	 */
	private void UploadAndDeleteFiles(Exception exc) 
	{
		long logStart = LogService.logStart("UploadAndDeleteFiles (version="+_file_version+")");
		
	    // Upload files by FTP
	    int nbBytes;
	    String fileName ;
	    
	    try
	    {
	    	// Process Flow
		    fileName = FileService.getProcessFlowFileName(_JobID);
		    // uploadFile returns the byte count that is logged next.
		    nbBytes = FTPService.uploadFile(_hostFTP, _portFTP, _userFTP, _pwdFTP, _subDirectoryFTP , fileName, _JobID+"_PROCESSFLOW.xml");
		    LogService.log(_JobID+"_PROCESSFLOW.xml uploaded on " + _hostFTP + ": " + nbBytes + " bytes");
		    FileService.deleteFile(fileName);
		    
		    // Articles
		    fileName = FileService.getArticlesFileName(_JobID);
		    nbBytes = FTPService.uploadFile(_hostFTP, _portFTP, _userFTP, _pwdFTP, _subDirectoryFTP , fileName, _JobID+"_ARTICLES.xml");
		    LogService.log(_JobID+"_ARTICLES.xml uploaded on " + _hostFTP + ": " + nbBytes + " bytes");
		    FileService.deleteFile(fileName);

		    // Expand
		    fileName = FileService.getExpandFileName(_JobID);
		    nbBytes = FTPService.uploadFile(_hostFTP, _portFTP, _userFTP, _pwdFTP, _subDirectoryFTP , fileName, _JobID+"_EXPAND.xml");
		    LogService.log(_JobID+"_EXPAND.xml uploaded on " + _hostFTP + ": " + nbBytes + " bytes");
		    FileService.deleteFile(fileName);
		    
		    // write status = Completed
			WriteCompleted(exc);
			
			// LOG
		    fileName = FileService.getLogFileName(_JobID);
		    nbBytes = FTPService.uploadFile(_hostFTP, _portFTP, _userFTP, _pwdFTP, _subDirectoryFTP , fileName, _JobID+"_LOG.xml");
		    LogService.log(_JobID+"_LOG.xml uploaded on " + _hostFTP + ": " + nbBytes + " bytes");
		    
	    }
    	catch (Exception e)
    	{
    		// On any failure, the remaining steps are skipped and the status is written with the
    		// transfer error. The export error in exc is not added on this path, and logEnd is not
    		// reached.
    		try
    		{
	 		    // write status = Completed
				LogService.writeStatus(FileService.getLogFileName(_JobID),LogService.Status.COMPLETED, e);
    		}
    		catch ( Exception e1 )
    		{	
    		}
    		return;
    	}
    	
		LogService.logEnd(logStart, "UploadAndDeleteFiles (version="+_file_version+")");
	}
    
	/**
	 * Writes COMPLETED to the job log, adding the exception when one is given. A failure to write
	 * is dropped silently.
	 */
	private void WriteCompleted(Exception e)
	{
		try
		{
	    		if ( e == null )
	    			LogService.writeStatus(FileService.getLogFileName(_JobID),LogService.Status.COMPLETED);
	    		else
	    			LogService.writeStatus(FileService.getLogFileName(_JobID),LogService.Status.COMPLETED, e);
		}
		catch ( Exception e2 )
		{	
			
		}
	}	
	
}
