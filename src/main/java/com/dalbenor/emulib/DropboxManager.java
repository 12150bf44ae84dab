/*
 * Queues Dropbox folder listings, uploads and downloads, and runs them on one QueueWorker thread
 * started by the constructor. Each queue call adds a QueueItem. If authState is 2 it wakes the
 * worker; if it is 0 it starts the authorization activity. completeAuth runs after that activity
 * returns: it saves the access token pair to preferences, sets authState to 2 and wakes the worker
 * so waiting items proceed. The three LinkedLists are filled here and drained by the worker
 * thread. Uploads and downloads can be skipped when the sizes match and the timestamps show the
 * other side is not newer.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dropbox.client2.a_2;
import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

final class DropboxManager {
	private Activity activity;
	private a_2 dropboxApi;
	private com.dropbox.client2.h pendingUpload;
	/**
	 * Each queue holds QueueItem entries that the worker removes in turn.
	 */
	LinkedList listQueue;
	LinkedList downloadQueue;
	/**
	 * The worker also uses this thread object as its monitor, so every notify here is done while
	 * synchronized on it.
	 */
	Thread workerThread;
	/**
	 * 0 before authorization starts, 1 while the authorization activity is pending, 2 once tokens
	 * are stored. Only state 2 lets queue calls wake the worker.
	 */
	private int authState;
	private static final com.dropbox.client2.c.n accessType = com.dropbox.client2.c.n.APP_FOLDER;
	
	public DropboxManager(Activity context) {
		final String ACCOUNT_PREFS_NAME = "prefs";
		final String ACCESS_KEY_NAME = "ACCESS_KEY";
		final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
		SharedPreferences sharedPreferences = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
	    // These are the tokens a previous completeAuth saved; both must be present for the session
	    // to start already linked.
	    String key = sharedPreferences.getString(ACCESS_KEY_NAME, null);
	    String secret = sharedPreferences.getString(ACCESS_SECRET_NAME, null);
	    String DBOX_KEY = "";
	    String DBOX_SECRET = "";
	    
	    // The app key and secret come from the manifest's application metadata.
	    try {
		    PackageManager packageManager = context.getPackageManager();
	        String packageName = context.getPackageName();
	        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
	            packageName, PackageManager.GET_META_DATA);

	        Bundle bundle = applicationInfo.metaData;
	        DBOX_KEY = bundle.getString("DBOX_KEY");
	        DBOX_SECRET = bundle.getString("DBOX_SECRET");
		} catch (Exception ex) {
			// Any failure reading the metadata is swallowed, so the constructor still builds a
			// session and starts the worker.
			DBOX_KEY = "";
		}

	    com.dropbox.client2.c.l appKeyPair = new com.dropbox.client2.c.l(
	    		DBOX_KEY, DBOX_SECRET);
		com.dropbox.client2.android.a session;
		
		// Without stored tokens the session starts unlinked, and the first queue call triggers
		// startAuth.
		if (key != null && secret != null) {
			com.dropbox.client2.c.k accessTokenPair = new com.dropbox.client2.c.k(key, secret);
			session = new com.dropbox.client2.android.a(
					appKeyPair,
					accessType,
					accessTokenPair);
		} else {
			session = new com.dropbox.client2.android.a(appKeyPair, accessType);
		}

		dropboxApi = new a_2(session);
		activity = context;
		authState = 0;
		pendingUpload = null;
		listQueue = new LinkedList<QueueItem>();
		uploadQueue = new LinkedList<QueueItem>();
		downloadQueue = new LinkedList<QueueItem>();
		workerThread = new QueueWorker(this);
		// The worker starts at once and waits, because all three queues are empty.
		workerThread.start();
	}

	private void startAuth() {
		// The state guard means only the first call launches authorization; later queue calls
		// while it is pending just add items.
		if (authState == 0) {
			authState = 1;
			com.dropbox.client2.android.a session = dropboxApi.a();
			Context context = activity;
			com.dropbox.client2.c.l appKeyPair = session.a();
			if (AuthActivity.a(context, appKeyPair.a)) {
				Intent intent = new Intent(context, AuthActivity.class);
				// The authorization activity receives the app key and secret as intent extras.
				intent.putExtra("EXTRA_INTERNAL_APP_KEY", appKeyPair.a);
				intent.putExtra("EXTRA_INTERNAL_APP_SECRET", appKeyPair.b);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
	}

	public final void completeAuth() {
		final String ACCOUNT_PREFS_NAME = "prefs";
		final String ACCESS_KEY_NAME = "ACCESS_KEY";
		final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
		com.dropbox.client2.android.a session =
				dropboxApi.a();
		
		// This only acts while authorization is pending; in any other state the call does nothing.
		if (authState == 1) {
			// The authentication result is only usable when token, secret and uid are all present
			boolean authenticated = false;
			// The activity's result is read from a static intent field on AuthActivity.
			Intent authResult = AuthActivity.a;
			if (authResult != null) {
				String token = authResult.getStringExtra("ACCESS_TOKEN");
				String tokenSecret = authResult.getStringExtra("ACCESS_SECRET");
				String uid = authResult.getStringExtra("UID");
				authenticated = !(token == null || token.equals("") || tokenSecret == null || tokenSecret.equals("")
						|| uid == null || uid.equals(""));
			}
			// The try block checks the same extras again and throws if any is missing or empty, so
			// a bad result is only logged.
			if (authenticated) {
				try {
					Intent result = AuthActivity.a;
					if (result == null) {
						throw new IllegalStateException();
					}
					String token = result.getStringExtra("ACCESS_TOKEN");
					String tokenSecret = result.getStringExtra("ACCESS_SECRET");
					String uid = result.getStringExtra("UID");
					if (token == null || token.equals("") || tokenSecret == null || tokenSecret.equals("")
							|| uid == null || uid.equals("")) {
						throw new IllegalStateException();
					}
					com.dropbox.client2.c.k accessTokenPair = new com.dropbox.client2.c.k(token, tokenSecret);
					session.a(accessTokenPair);

					SharedPreferences sharedPreferences = activity.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The pair saved is the one the session reports after the tokens were set, and
					// the constructor reads it back on the next start.
					com.dropbox.client2.c.p pair = session.b();
					editor.putString(ACCESS_KEY_NAME, pair.a);
					editor.putString(ACCESS_SECRET_NAME, pair.b);
					editor.commit();
					authState = 2;
					// Waking the worker lets it run the items that were queued while authorization
					// was still pending.
					synchronized (workerThread) {
						workerThread.notify();
					}
				} catch (Exception ex) {
					// On failure authState stays 1, so a later completeAuth can still finish,
					// while startAuth will not launch again.
					Log.i("emulib", "DropBox::onResume(): " + ex);
				}
			}
		}
	}
	
	/**
	 * Always returns true; the real outcome arrives later as a handler message.
	 */
	public final boolean queueListing(String path, Handler handler) {
		Log.i("emulib", "DropBox: Queueing GetFolder('" + path + "')");
		listQueue.add(new QueueItem(this, path, false, handler));
		if (authState == 2) {
			synchronized (workerThread) {
				workerThread.notify();
			}
		} else if (authState == 0) {
			startAuth();
		}
		return true;
	}

	public final List listFolder(String path) {
		Log.i("emulib", "DropBox: Listing '" + path + "'...");

		try {
	        // Asks for at most 1000 entries and returns the metadata's n list. Any exception
	        // yields null, which the worker reports with arg1 0.
	        return dropboxApi.a(path, 1000, true).n;
		} catch (Exception ex) {
			Log.i("emulib", "DropBox::GetFolder(): " + ex);
		}
		return null;
	}
	
	LinkedList uploadQueue;
	/**
	 * Here the boolean means "skip when remote is current", not a forced overwrite.
	 */
	public final boolean queueUpload(String filePath, boolean overwrite, Handler handler) {
		Log.i("emulib", "DropBox: Queueing Upload('" + filePath + "')");
		uploadQueue.add(new QueueItem(this, filePath, overwrite, handler));
		if (authState == 2) {
			synchronized (workerThread) {
				workerThread.notify();
			}
		} else if (authState == 0) {
			startAuth();
		}
		return true;
	}

	/**
	 * Upload file to Dropbox.
	 *
	 * @param filePath the full path of the local file
	 * @return true if the file was successfully uploaded
	 */
	public final boolean uploadFile(String filePath, boolean overwrite) {
		Log.i("emulib", "DropBox: Uploading '" + filePath + "'...");
		boolean success = false;
		File file = new File(filePath);

		// A missing file or a directory returns false without any request.
		if (file.exists() && !file.isDirectory()) {
			// When set, the remote metadata is fetched first. If the sizes match and the local
			// file is not newer, the upload is skipped and counts as success; for example, two
			// 1024-byte files with a local time at or before the remote time.
			if (overwrite) {
				try {
					final com.dropbox.client2.e entry =
							dropboxApi.a("/" + file.getName(), 1, false);
					if (entry != null && file.length() == entry.a) {
						Date localDate = new Date(file.lastModified());
						final String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
						final SimpleDateFormat formatter =
								new SimpleDateFormat(pattern, Locale.US);
						// Remote modification times are parsed with an English-locale RFC 1123
						// style pattern. Parse errors, like other errors in this check, fall
						// through to a normal upload.
						final Date remoteDate = formatter.parse(entry.f);

						if (localDate.getTime() <= remoteDate.getTime()) {
							return true;
						}
					}
				} catch (Exception ex) {
				}
			}

			try {
				FileInputStream fileStream = new FileInputStream(file);
				try {
					// The request is kept in pendingUpload, and the stream is closed in finally
					// whether or not the transfer throws.
					pendingUpload = dropboxApi.a("/" + file.getName(), fileStream, file.length());
					pendingUpload.a();
				} finally {
					fileStream.close();
				}
				success = true;
			} catch (Exception ex) {
				success = false;
				Log.i("emulib", "DropBox::Upload(): " + ex);
			}
		}

		return success;
	}
	
	/**
	 * The boolean lets downloadFile skip the transfer when the local copy is already current.
	 */
	public final boolean queueDownload(String filePath, boolean skip, Handler handler) {
		Log.i("emulib", "DropBox: Queueing Download('" + filePath + "')");
		downloadQueue.add(new QueueItem(this, filePath, skip, handler));
		if (authState == 2) {
			synchronized (workerThread) {
				workerThread.notify();
			}
		} else if (authState == 0) {
			startAuth();
		}
		return true;
	}

	/**
	 * The interrupt wakes the worker from its wait, and it waits again for later items; an item
	 * already in progress still finishes.
	 */
	public final void cancelAll() {
		uploadQueue.clear();
		downloadQueue.clear();
		listQueue.clear();
		workerThread.interrupt();
	}
	
	/**
	 * Download file from Dropbox.
	 *
	 * @param filePath the full path of the local file
	 * @return true if the file was successfully downloaded
	 */
	public final boolean downloadFile(String filePath, boolean skip) {
		Log.i("emulib", "DropBox: Downloading '" + filePath + "'...");
		boolean success = true;
		File file = new File(filePath);
		File part = new File(filePath + ".part");

		try {
			// The skip check applies only when the local file exists. Equal times count as
			// current, matching the upload check in the other direction.
			if (skip && file.exists()) {
				try {
					final com.dropbox.client2.e entry =
							dropboxApi.a("/" + file.getName(), 1, false);
					if (entry != null && file.length() == entry.a) {
						final String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
						final SimpleDateFormat formatter =
								new SimpleDateFormat(pattern, Locale.US);
						final Date remoteDate = formatter.parse(entry.f);

						if (file.lastModified() >= remoteDate.getTime()) {
							return true;
						}
					}
				} catch (Exception ex) {
				}
			}

			// The copy goes to a .part file that replaces the local file only once complete, so any
			// failure, such as a file missing on Dropbox, leaves the local file as it was.
			FileOutputStream fileStream = new FileOutputStream(part);
			try {
				dropboxApi.a("/" + file.getName(), fileStream);
			} finally {
				fileStream.close();
			}
			// Success depends on the rename, so a completed transfer whose rename fails still
			// reports false.
			success = part.renameTo(file);
		} catch (Exception ex) {
			Log.i("emulib", "DropBox::Download(): " + ex);
			// An exception deletes the partial .part file so that a later attempt starts fresh.
			part.delete();
			success = false;
		}

		return success;
	}
}
