package com.solrilio.serverextensions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Writes each recorder to per-address log files under WEB-INF/weblog, using two parts per address
 * in turn.
 */
public class LogFilesController {
	// application path
	private static String webAppPath = "";
	// table (String remoteAddress, UserFile)
	private static Hashtable openFiles = new Hashtable();

	public static void setWebAppPath (String path) {
		webAppPath = path;
	}

	// saves log recorder; the file is open only while it is written, so no address holds a file open
	public static synchronized void save (LogRequestResponseRecorder recorder) {
		String remoteAddr = recorder.getRemoteAddress();
		// The UserFile is kept per address so its current part number carries over between saves.
		UserFile file = (UserFile) openFiles.get (remoteAddr);
		if (file == null)
			file = new UserFile (remoteAddr);
		// If the part cannot be opened, the record is dropped.
		if (file.open()) {
			openFiles.put (remoteAddr, file);
			file.save (recorder);
			file.close();
		}
	}

	// closes all files - during web app destruction
	public static synchronized void closeAll() {
		Collection files = openFiles.values();
		// Each stream is already closed after its save; closing it again has no effect.
		for (Iterator i = files.iterator(); i.hasNext();)
			((UserFile) i.next()).close();
		openFiles.clear();
	}

	// user file
	public static class UserFile {
		private String remoteAddressId;
		private String basePath;
		private java.io.FileOutputStream fileWriter;
		private long length;
		private int ordinal;

		// construction
		public UserFile (String remoteAddr) {
			remoteAddressId = getIdentifier (remoteAddr);
		}

		// open the part in use (on the first open, the one the lengths point to); false if it can't be opened
		public boolean open() {
			String logDirPath = LogFilesController.webAppPath + java.io.File.separatorChar + "WEB-INF" + java.io.File.separatorChar + "weblog";
			java.io.File logDir = new java.io.File (logDirPath);
			if (!logDir.isDirectory())
				logDir.mkdir(); 
			basePath = logDirPath + java.io.File.separatorChar + remoteAddressId + '_';
			// get the lengths of both parts
			String logFilePath1 = getLogFileName (basePath, 1);
			String logFilePath2 = getLogFileName (basePath, 2);
			java.io.File logFile = new java.io.File (logFilePath1);
			long length1 = 0;
			if (logFile.exists())
				length1 = logFile.length();
			logFile = new java.io.File (logFilePath2);
			long length2 = 0;
			if (logFile.exists())
				length2 = logFile.length();
			try {
				String currentPath;
				// On the first open, part 2 is resumed only if it is non-empty and smaller than
				// part 1. For example, 2,000,300 and 800 bytes picks part 2; if part 2 is empty,
				// part 1 is used.
				if (ordinal == 2 || (ordinal == 0 && length1 > length2 && length2 != 0)) {
					currentPath = logFilePath2;
					length = length2;
					ordinal = 2;
				} else {
					currentPath = logFilePath1;
					length = length1;
					ordinal = 1;
				}
				// Opened for append, so earlier records in the part are kept.
				fileWriter = new FileOutputStream (currentPath, true);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		// close
		public void close () {
			try {
				fileWriter.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// save
		public void save (LogRequestResponseRecorder recorder) {
			recorder.writeToFile (fileWriter);
			if (recorder.getNeedReview())
				copyToReview();
			// length is the file size found at open plus everything saved since.
			length += recorder.getLength();
			// check length
			if (length > 2000000) {
				try {
					fileWriter.close();
				} catch (IOException ex) {
				}
				// switch to the other file and truncate it
				String newLogFilePath;
				if (ordinal == 1) {
					newLogFilePath = getLogFileName (basePath, 2);
					ordinal = 2;
				} else {
					newLogFilePath = getLogFileName (basePath, 1);
					ordinal = 1;
				}
				java.io.File logFile = new java.io.File (newLogFilePath);
				if (logFile.exists())
					logFile.delete();
				try {
					logFile.createNewFile();
					fileWriter = new FileOutputStream (newLogFilePath, false);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				length = 0;
			}
		}

		// get log file name: <basePath><ordinal>.log
		private String getLogFileName (String fileNamePrototype, int i) {
			return fileNamePrototype + Integer.toString (i) + ".log";
		}

		// get identifier out of remote address: letters, digits and periods stay; everything else is dropped
		private String getIdentifier (String remoteAddr) {
			StringBuffer id = new StringBuffer();
			for (int i = 0; i < remoteAddr.length(); i++) {
				char c = remoteAddr.charAt (i);
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.')
					id.append (c);
			}
			return id.toString();
		}

		// copy log files to to-review directory
		private void copyToReview() {
			// determine the review directory
			String reviewDirectory = LogFilesController.webAppPath + java.io.File.separatorChar + "WEB-INF" + java.io.File.separatorChar + "weblog" + java.io.File.separatorChar + "to-review";
			java.io.File reviewDir = new java.io.File (reviewDirectory);
			if (!reviewDir.isDirectory())
				reviewDir.mkdir(); 
			// list the review directory
			String[] existingFiles = reviewDir.list();
			// find a serial number whose log file does not exist in the to-review directory
			int serialNumber = 1;
			boolean freeNameFound = false;
			// Serial numbers run from 1 to 29 and are checked against <n>_1.log only; if all are
			// taken, nothing is copied.
			while (!freeNameFound && serialNumber < 30) {
				String fileName = Integer.toString (serialNumber) + "_1.log";
				freeNameFound = true;
				for (int i = 0; i < existingFiles.length; i++)
					if (existingFiles[i].equalsIgnoreCase (fileName)) {
						freeNameFound = false;
						break;
					}
				if (!freeNameFound)
					serialNumber++;
			}
			if (freeNameFound) {
				// flush recorder data:
				try {
					fileWriter.flush();
				} catch (IOException ioex) {
				}
				// if the other file exists, copy it to <serialNumber>_1.log and the current file to <serialNumber>_2.log;
				// otherwise copy the current file to <serialNumber>_1.log
				String otherFileName = getLogFileName (basePath, (ordinal == 1) ? 2 : 1);
				java.io.File otherFile = new java.io.File (otherFileName);
				if (otherFile.exists()) {
					copyFile (otherFileName, reviewDirectory + java.io.File.separatorChar + Integer.toString (serialNumber) + "_1.log");
					copyFile (getLogFileName (basePath, ordinal), reviewDirectory + java.io.File.separatorChar + Integer.toString (serialNumber) + "_2.log");
				} else {
					copyFile (getLogFileName (basePath, ordinal), reviewDirectory + java.io.File.separatorChar + Integer.toString (serialNumber) + "_1.log");
				}
			}
		}

		// copy
		private void copyFile (String fileFrom, String fileTo) {
			// Errors are printed and the copy stops, so a partial target file may remain.
			byte [] buffer = new byte [1024];
			int length;
			try (FileInputStream fileReader = new FileInputStream (fileFrom);
					FileOutputStream fileWriter = new FileOutputStream (fileTo)) {
				while ((length = fileReader.read (buffer)) != -1)
					fileWriter.write (buffer, 0, length);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
