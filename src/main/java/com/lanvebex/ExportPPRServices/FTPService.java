/*
 * Uploads one local file to an FTP server with Apache Commons Net. Every refused step becomes an
 * IOException that carries the server's reply. The steps run in a fixed order: connect, check the
 * greeting, log in, set binary mode, enter passive mode, optionally change directory, then store.
 * The finally block logs out and disconnects whenever the connection is still open.
 */
package com.lanvebex.ExportPPRServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Delivery of the result files to the ERP's FTP server.
 */
public class FTPService
{
	// Returns the number of bytes sent.
	public static int uploadFile(String host, Integer port, String user, String pwd, String subDirectory, String localFile, String remoteName) throws IOException
	{
		File file = new File(localFile);
		FTPClient ftp = new FTPClient();
		try
		{
			// A null port leaves the client on its default FTP port.
			if (port == null)
				ftp.connect(host);
			else
				ftp.connect(host, port);
			// connect returning normally does not mean the server accepted, so the reply code is
			// checked.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				throw new IOException("FTP server " + host + " refused the connection: " + ftp.getReplyString());
			if (!ftp.login(user, pwd))
				throw new IOException("FTP login refused for user " + user + " on " + host);
			// Binary mode sends the bytes unchanged, with no conversion of line endings.
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE))
				throw new IOException("FTP binary mode refused by " + host + ": " + ftp.getReplyString());
			ftp.enterLocalPassiveMode();
			// A null or empty subDirectory stores the file in the login directory.
			if (subDirectory != null && !subDirectory.isEmpty() && !ftp.changeWorkingDirectory(subDirectory))
				throw new IOException("FTP directory " + subDirectory + " not available on " + host + ": " + ftp.getReplyString());
			try (InputStream in = new FileInputStream(file))
			{
				if (!ftp.storeFile(remoteName, in))
					throw new IOException("FTP upload of " + localFile + " as " + remoteName + " failed: " + ftp.getReplyString());
			}
			// The count comes from the local file's length, not from the server.
			return (int) file.length();
		}
		finally
		{
			if (ftp.isConnected())
			{
				// a failure here must not hide the upload's own result
				try
				{
					ftp.logout();
				}
				catch (IOException e) {}
				try
				{
					ftp.disconnect();
				}
				catch (IOException e) {}
			}
		}
	}
}
