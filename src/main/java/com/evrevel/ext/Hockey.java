/*
 * Finds native crash dump files in the crash library's files directory and uploads each one to
 * HockeyApp's crash endpoint, together with a generated text log and a description of the current
 * user and logger output. Each upload runs on its own background thread as a multipart request,
 * and the thread deletes the log and description afterwards and the dump once the upload
 * completes. A version file records the app version of the previous run; a dump is uploaded only
 * when that stored version equals the current one, otherwise it is deleted. handleDumpFiles reads
 * the stored version before rewriting it, so every thread compares against the version in force
 * when the dumps were written.
 */
package com.evrevel.ext;

import android.os.Build;

import com.evrevel.igl.Activity;
import com.evrevel.igl.Helper;
import com.evrevel.igl.MultipartUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;

public class Hockey {

	/**
	 * LOG_FILE_LIMIT is not read by any method shown.
	 */
	static final int LOG_FILE_LIMIT = 16384;
	static final String TAG = "HOCKEYAPP_LOG";
	final static String version_filename = "hockey.version";

	public static AbstractMap.SimpleEntry<String, Integer> handleDumpFiles(Activity activity, String crashIdentifier) {
		String firstTraceFilename = null;

		boolean dumpFilenamesFound = false;

		// Keys are iterated in HashMap order, so which dump counts as first is not determined by
		// name or time.
		HashMap<String, Integer> dumpFilenames = searchForDumpFiles();

		String versionInfo = getVersionFromFile();
		for (String dumpFilename : dumpFilenames.keySet()) {
			if (firstTraceFilename == null) {
				// Recorded before the log is created, so the returned name may belong to a dump
				// whose own log could not be written.
				firstTraceFilename = dumpFilename;
			}

			String logFilename = createLogFile();

			if (logFilename != null) {
				dumpFilenamesFound = true;
				// Starts a thread and returns at once; uploads for several dumps run concurrently.
				uploadDumpAndLog(activity, crashIdentifier, dumpFilename, logFilename, versionInfo);
			}
		}

		// create the version file, since we already uploaded all the information we have and writing a new version file would destroy the old information we need to correctly blame an application.
		createVersionFile();

		if (dumpFilenamesFound) {
			if (firstTraceFilename != null && firstTraceFilename.length() > 0) {
				return new AbstractMap.SimpleEntry<>(firstTraceFilename, dumpFilenames.get(firstTraceFilename));
			}
		}

		// Returned when no dump was found or no log file could be created for any of them.
		return new AbstractMap.SimpleEntry<>("", 0);
	}

	private static String convertStreamLineToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		// Only the first line is read; an empty file yields an empty string.
		String line = reader.readLine();
		if (line != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}

	public static String getVersionFromFile() {
		// Stays empty when the file is missing or unreadable, so the upload thread sees a version
		// different from the current one.
		String ret = "";
		try {
			String path = Constants.FILES_PATH + "/" + version_filename;
			File fl = new File(path);
			FileInputStream fin = new FileInputStream(fl);
			ret = convertStreamLineToString(fin);
			fin.close();
		} catch (Exception e) {
			Helper.Log(TAG, "Could not get version file: " + e.toString());
		}

		return ret;
	}

	public static void createVersionFile() {
		try {
			String path = Constants.FILES_PATH + "/" + version_filename;
			BufferedWriter write = new BufferedWriter(new FileWriter(path));
			// Written without a trailing newline, matching the single-line read in
			// getVersionFromFile.
			write.write(Constants.APP_VERSION);
			write.flush();
			write.close();
		} catch (Exception e) {
			Helper.Log(TAG, "Could not create version file: " + e.toString());
		}
	}

	public static String createLogFile() {
		Date now = new Date();
		Date startDate = new Date(CrashManager.getInitializeTimestamp());
		String ret = null;

		try {
			String errorName = UUID.randomUUID().toString();

			// A random UUID name keeps logs for several dumps from overwriting each other.
			String path = Constants.FILES_PATH + "/" + errorName + ".faketrace";
			Helper.Log(TAG, "Writing unhandled exception to: " + path);
			BufferedWriter write = new BufferedWriter(new FileWriter(path));

			write.write("Package: " + Constants.APP_PACKAGE + "\n");
			write.write("Version Code: " + Constants.APP_VERSION + "\n");
			write.write("Version Name: " + Constants.APP_VERSION_NAME + "\n");
			write.write("Android: " + Constants.ANDROID_VERSION + "\n");
			write.write("Android Build: " + Constants.ANDROID_BUILD + "\n");
			write.write("Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n");
			write.write("Model: " + Constants.PHONE_MODEL + "\n");
			write.write("Device: " + Build.DEVICE + "\n");
			// The crash key line is written only when the identifier is set.
			if (Constants.CRASH_IDENTIFIER != null) {
				write.write("CrashReporter Key: " + Constants.CRASH_IDENTIFIER + "\n");
			}
			write.write("Start Date: " + startDate + "\n");
			write.write("Date: " + now + "\n");
			write.write("\n");

			// Marker written after the blank line that ends the header block.
			write.write("MinidumpContainer");
			write.flush();
			write.close();

			// Returns the bare file name, not the full path; callers resolve it against the files
			// directory.
			ret = errorName + ".faketrace";
		} catch (Exception e) {
			Helper.Log(TAG, "Could not create log file: " + e.toString());
		}

		return ret;
	}

	/**
	 * The UUID name gives each upload a description file of its own, so concurrent uploads don't
	 * delete each other's. Returns null if the file cannot be written, and the upload then goes
	 * without a description part.
	 */
	public static File getDescription() {
		long userId = Helper.getCrashUserId();
		long realmId = Helper.getCrashRealmId();
		String currentMessage = Helper.getCrashMessage();
		String loggerData = Helper.getLoggerString();

		// With userId 7, realmId 2 and message "boot", the file holds "UserId: 7", "RealmId: 2"
		// and "Message: boot" on separate lines, a blank line, then the logger text.
		String identifier = "UserId: " + userId + "\n"
				+ "RealmId: " + realmId + "\n"
				+ "Message: " + currentMessage + "\n\n"
				+ loggerData;

		File description = new File(Constants.FILES_PATH + "/" + UUID.randomUUID().toString() + ".description");
		try {
			FileWriter descriptionWriter = new FileWriter(description);
			try {
				descriptionWriter.write(identifier);
			} finally {
				descriptionWriter.close();
			}
		} catch (Exception e) {
			description = null;
		}
		return description;
	}

	/**
	 * Parameters are final so the anonymous thread can read them.
	 */
	public static void uploadDumpAndLog(final Activity activity, final String identifier, final String dumpFilename, final String logFilename, final String versionInfo) {
		Thread uploadThread = new Thread(TAG + ".uploadDumpAndLog") {
			@Override
			public void run() {
				File attachmentDump = new File(Constants.FILES_PATH, dumpFilename);
				File attachmentLog = new File(Constants.FILES_PATH, logFilename);
				// Dumps from another version are deleted with their log, not uploaded.
				if (versionInfo.equals(Constants.APP_VERSION)) {
					File description = getDescription();

					try {
						Helper.Log(TAG, "Uploading crash report to HockeyApp");
						String charset = "UTF-8";
						// The identifier is placed into the URL path, so each app id has its own
						// upload endpoint.
						String requestURL = "https://rink.hockeyapp.net/api/2/apps/" + identifier + "/crashes/upload";
						MultipartUtility multipart = new MultipartUtility(requestURL, charset);
						
						multipart.addHeaderField("User-Agent", "IUGO Agent");

						// Sends the user and realm ids joined by a colon, for example "7:2".
						multipart.addFormField("userID", Helper.getCrashUserId() + ":" + Helper.getCrashRealmId());
						multipart.addFormField("contact", Helper.getCrashMessage());

						if (attachmentDump != null) {
							multipart.addFilePart("attachment" + 0, attachmentDump);
						}

						if (description != null) {
							multipart.addFilePart("description", description);
						}

						if (attachmentLog != null) {
							multipart.addFilePart("log", attachmentLog);
						}

						// Sends the request and returns the server's reply lines, which are only
						// logged.
						List<String> response = multipart.finish();

						Helper.Log(TAG, "SERVER REPLIED:");

						for (String line : response) {
							Helper.Log(TAG, line);
						}

						Helper.Log(TAG, "Sent crash info.");
						Helper.Log(TAG, requestURL);
						Helper.Log(TAG, attachmentLog.toString());
						Helper.Log(TAG, "Finished uploading crash report to HockeyApp");

						// The dump is deleted only after finish() returns. On any exception it stays,
						// and the next scan finds it again and writes a new log and description.
						if (attachmentDump != null) {
							attachmentDump.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The description and log are deleted whether the upload succeeded or
						// failed; a retried dump gets fresh copies on the next scan.
						if (description != null) {
							description.delete();
						}

						if (attachmentLog != null) {
							attachmentLog.delete();
						}
					}
				} else {
					Helper.Log(TAG, "Device had a crash from a past version " + versionInfo + ". Crash ignored.");
					attachmentDump.delete();
					attachmentLog.delete();
				}
			}
		};
		uploadThread.start();
	}


	/**
	 * Search for .dmp files.
	 *
	 * @return map of .dmp filenames to their last-modified time in seconds
	 */
	private static HashMap<String, Integer> searchForDumpFiles() {
		if (Constants.FILES_PATH != null) {
			File dir = new File(Constants.FILES_PATH + "/");
			// mkdir returns false when the directory already exists, so the exists check separates
			// that case from a real failure.
			boolean dirOk = dir.mkdir();

			if (!dirOk && !dir.exists()) {
				return new HashMap<String, Integer>();
			}

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".dmp");
				}
			};

			String[] files = dir.list(filter);

			HashMap<String, Integer> result = new HashMap<>();

			for (String file : files) {
				final File dmpFile = new File(Constants.FILES_PATH + "/" + file);
				if (dmpFile != null && dmpFile.exists()) {
					// Milliseconds divided by 1000 give seconds: a lastModified of 1500000000000
					// is stored as 1500000000.
					result.put(file, (int) (dmpFile.lastModified() / 1000));
				}
			}

			return result;
		} else {
			Helper.Log(TAG, "Can't search for exception as file path is null.");
			return new HashMap<>();
		}
	}
}
