/*
 * Represents one Dropbox file or folder and maps the app's file operations onto the Dropbox v2
 * client: listing, existence check, download, chunked upload, delete and rename. Every remote
 * operation first calls authenticate, which either reuses a saved access token or starts OAuth and
 * resumes through the activity's resume handler; the operation then runs in an AsyncTask and
 * reports back to its listener from onPostExecute or onCancelled. The client, the current
 * activity, the pending auth callback and the upload cancel flag are static, so all instances
 * share one sign-in and one upload at a time. Objects round-trip through toString and fromString,
 * which append and read three Dropbox fields after the base fields.
 */
package com.artifex.sonui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.app.resource.Res;
import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.BaseActivity;
import com.artifex.sonui.editor.Utilities;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupError;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

class AppFileDropbox extends AppFile
{
    /**
     * Full Dropbox path of this entry; for folders it ends in "/", so a child path is this value
     * plus the child's name, and "/" alone marks the root.
     */
    private String remotePath;
    /**
     * Path of the folder that holds this entry, with its trailing "/"; upload and rename build the
     * target path as parentPath plus a name.
     */
    String parentPath;
    /**
     * Set to "" for listed entries and only copied, saved and restored by duplicate, toString and
     * fromString.
     */
    private String metadata;

    /**
     * The task currently running a download, upload, delete or rename for this object; the
     * progress dialog's cancel listener cancels whatever task is stored here.
     */
    private AsyncTask<Void, ?, Void> transferTask;

    /**
     * Shared by all instances: set by authenticate and Logout, and used for the preferences that
     * hold the token, for starting OAuth and for the download's local path.
     */
    private static Activity currentActivity;

    public AppFileDropbox()
    {
        super();
        type = 4;
    }

    /**
     * One client for every instance; it stays null until a token is known and is cleared again by
     * Logout.
     */
    static DbxClientV2 dropboxClient;
    /**
     * Read by uploadChunked between chunks; copyToRemote clears it before each upload and the
     * cancel button sets it.
     */
    private static boolean uploadCancelled = false;

    /**
     * Held only while OAuth is in progress and called once from onAuthReturned, after which it is
     * cleared.
     */
    private static AppFile.ConnectListener pendingAuthCallback;
    /**
     * True from the start of OAuth until onAuthReturned handles the return.
     */
    private static boolean authPending = false;

    public AppFileDropbox(String path, String name, boolean directory, boolean enumerated)
    {
        super();
        type = 4;

        // Clears all base and Dropbox fields first, then the caller's name and flags are applied
        // on top.
        resetState(path);

        this.name = name;
        isDir = directory;
        this.enumerated = enumerated;
    }

    /**
     * Sleeps for the retry delay; if interrupted it restores the thread's interrupt flag instead
     * of throwing, so the upload loop carries on.
     */
    private static void sleepBackoff(long backoffMillis) {
        try {
            Thread.sleep(backoffMillis);
        } catch (InterruptedException ex) {
            System.err.println("Error uploading to Dropbox: interrupted during backoff.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calls the callback with 0 once a client is ready; without a saved token the call only starts
     * OAuth and the callback runs later from onAuthReturned.
     */
    private void authenticate(final AppFile.ConnectListener callback)
    {
        // Captured before the token lookup because loadAccessToken reads preferences through this
        // activity.
        currentActivity = BaseActivity.getCurrentActivity();

        // set up our activity to do an auth step for us
        BaseActivity.setResumeHandler(new BaseActivity.ResumeHandler()
        {
            @Override
            public void handle()
            {
                onAuthReturned();
            }
        });

        // see if we have a token stored
        String token = loadAccessToken();

        // A saved token skips OAuth; Logout stores null here, so after logging out the next
        // operation always goes through OAuth again.
        if (token == null)
        {
            Auth.startOAuth2Authentication(currentActivity, "YOUR_DROPBOX_APP_KEY");
            pendingAuthCallback = callback;
            authPending = true;
        }
        else
        {
            // we have a token, so init the client and return.
            initClient(token);
            BaseActivity.setResumeHandler(null);
            // Runs synchronously on the caller's thread, so the operation's AsyncTask starts
            // before authenticate returns.
            callback.onConnect(0);
        }
    }

    /**
     * Lists accumulatedPath plus an optional endPoint and adds one entry per item to results.
     * Errors are printed and give false, so the caller can tell a failed listing from an empty
     * folder.
     */
    private  boolean listFolder(String accumulatedPath, String endPoint, final ArrayList<AppFile> results)
    {
        // With endPoint, the listed path is accumulatedPath plus endPoint, but child paths below
        // still use accumulatedPath alone.
        String pathToList;
        if (endPoint != null)
            pathToList = accumulatedPath + endPoint;
        else
            pathToList = accumulatedPath;

        // The Dropbox API names the root folder with an empty path rather than "/".
        if (pathToList.equals("/"))
            pathToList = "";

        try
        {
            for(Metadata entry : dropboxClient.files().listFolder(pathToList).getEntries())
            {
                AppFileDropbox pn = new AppFileDropbox();
                pn.name = entry.getName();
                // For example accumulatedPath "/docs/" and entry "a.docx" give "/docs/a.docx"; a
                // folder "img" becomes "/docs/img/" after the slash is added below.
                pn.remotePath = accumulatedPath + entry.getName();
                // The parent is the object doing the listing, which in enumerateDir is the folder
                // whose remotePath was listed.
                pn.parentPath = this.remotePath;
                pn.identifier = pn.buildIdentifier();
                pn.metadata = "";
                pn.size = 0;
                pn.lastModified = 0;

                // File entries carry size and modification time; every other entry is treated as a
                // folder.
                if (entry instanceof FileMetadata)
                {
                    FileMetadata fm = (FileMetadata)entry;

                    pn.size = fm.getSize();
                    pn.lastModified = fm.getClientModified().getTime();
                    pn.isDir = false;
                }
                else
                {
                    pn.isDir = true;
                    pn.remotePath +=  "/";
                }

                results.add(pn);
            }
        }
        catch (DbxException ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Receives bytes uploaded so far and the file's total size after each chunk of uploadChunked.
     */
    public interface ProgressListener
    {
        void onProgress(long sizeComplete, long sizeTotal);
    }

    /**
     * Uploads localFile to path in chunks, reporting progress after every chunk. Failures are
     * printed and never thrown; the result is true only when the whole file was uploaded.
     */
    static private boolean uploadChunked(DbxClientV2 dbxClient, File localFile, String path, ProgressListener pl)
    {
        // Counts whole passes over the file, not single chunks; a pass resumes from the last known
        // offset and session.
        int maxRetries = 5;
        DbxException thrown = null;

        long fileSize = localFile.length();
        long offset = 0;
        // Files of 5 MiB or more go in 1 MiB chunks, smaller ones in five parts, and files under 5
        // bytes in one. For 1000 bytes the chunk is 200: start sends 200, appends take the offset
        // to 400, 600 and 800, and finish sends the last 200.
        long chunk = (fileSize < 5242880) ? ((fileSize < 5) ? fileSize : (fileSize / 5)) : 1048576;
        String sessionId = null;

        for (int i = 0; i < maxRetries; i++)
        {
            if (i > 0)
            {
                System.out.printf("Retrying chunked upload (%d / %d attempts)\n", i + 1, maxRetries);
            }

            // A new stream is opened on each pass because a failed call may have consumed part of
            // the previous one.
            try(InputStream in = new FileInputStream(localFile))
            {
                // must seek to correct position in case of retry
                in.skip(offset);
                // The session is started only once; a retry after the start reuses sessionId and
                // goes straight on to the appends.
                if(sessionId == null)
                {
                    sessionId = dbxClient.files().uploadSessionStart().uploadAndFinish(in, chunk).getSessionId();
                    offset += chunk;
                    pl.onProgress(offset, fileSize);
                }

                // Checked after the first chunk and again after every append, so a cancel stops at
                // most one chunk later.
                if (uploadCancelled)
                {
                    System.err.println("uploading to Dropbox was cancelled.");
                    return false;
                }

                UploadSessionCursor key = new UploadSessionCursor(sessionId, offset);
                // The loop leaves between 1 and chunk bytes for the finish call; for files under 5
                // bytes the start sends everything and the finish sends 0.
                while((fileSize - offset) > chunk)
                {
                    dbxClient.files().uploadSessionAppendV2(key).uploadAndFinish(in, chunk);
                    offset += chunk;
                    pl.onProgress(offset, fileSize);

                    key = new UploadSessionCursor(sessionId, offset);
                    if (uploadCancelled)
                    {
                        System.err.println("uploading to Dropbox was cancelled.");
                        return false;
                    }
                }

                // size of last chunk to upload will equal fileSize - offset
                CommitInfo cmi = CommitInfo.newBuilder(path).withMode(WriteMode.OVERWRITE).withClientModified(new Date(localFile.lastModified())).build();
                // OVERWRITE replaces any existing file at path, and the local file's modification
                // time becomes the client-modified time.
                FileMetadata metadata = dbxClient.files().uploadSessionFinish(key, cmi).uploadAndFinish(in, (fileSize-offset));
                System.out.println(metadata.toStringMultiline());
                return true;

            }
            catch(IOException ex)
            {
                System.err.println("Error reading from file \"" + localFile + "\": " + ex.getMessage());
                return false;
            }
            catch (RetryException ex)
            {
                // only can get to here if an API call inside try throws RetryException
                thrown = ex;
                // The backoff delay comes from the exception itself; an interrupted sleep (a
                // cancel) goes on to the next pass, which stops on the cancel flag.
                sleepBackoff(ex.getBackoffMillis());
            }
            catch (NetworkIOException ex)
            {
                thrown = ex;
                // intentionally no delay (try again immediately)
            }
            catch (UploadSessionLookupErrorException ex)
            {
                // Only an offset mismatch is retried; any other lookup error ends the upload.
                if (!ex.errorValue.isIncorrectOffset())
                {
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    return false;
                }
                // The server reports how much it really holds, so the next pass skips to that
                // offset and resends from there.
                offset = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                thrown = ex;
                // intentionally no delay (try again immediately)
            }
            catch (UploadSessionFinishErrorException ex)
            {
                if (!ex.errorValue.isLookupFailed())
                {
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    return false;
                }
                // A finish failure is retried only when the session lookup failed with an
                // incorrect offset.
                if (ex.errorValue.getLookupFailedValue().isIncorrectOffset())
                {
                    UploadSessionLookupError upErrorWrong = ex.errorValue.getLookupFailedValue();
                    offset = upErrorWrong.getIncorrectOffsetValue().getCorrectOffset();
                }
                else
                {
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    return false;
                }
                thrown = ex;
                // intentionally no delay (try again immediately)
            }
            catch (DbxException ex)
            {
                System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                return false;
            }
        }

        // Every catch that continues the loop sets thrown, so after five failed passes it holds
        // the last retryable error.
        System.err.println("Maxed out upload attempts to Dropbox. Most recent error: " + thrown.getMessage());
        return false;
    }

    /**
     * Sets every base and Dropbox field to its empty value and keeps only path as remotePath.
     */
    private void resetState(String path)
    {
        name = null;
        isDir = false;
        localFilePath = null;
        size = 0;
        lastModified = 0;
        identifier = null;

        remotePath = path;
        parentPath = null;
        metadata = null;
    }

    private static void initClient(String accessToken)
    {
        // The client is built once per sign-in; Logout drops it, so a later token gets a new one.
        if (dropboxClient == null)
        {
            // While a client exists, a different token passed here is ignored.
            dropboxClient = new DbxClientV2(DbxRequestConfig.newBuilder("what-name-do-i-put-here").build(), accessToken);
        }
    }

    private static void storeAccessToken(String accessToken)
    {
        // Saves the token under the key "access-token" in the Dropbox preferences; passing null is
        // how Logout forgets the token.
        Utilities.setStringPreference(Utilities.getPreferencesObject(currentActivity , "com.artifex.sonui.dropboxintegration"), "access-token", accessToken);
    }

    /**
     * Called by the activity's resume handler after the OAuth screen returns; it reports 0 with a
     * new token or 2 when none came back.
     */
    static private void onAuthReturned()
    {
        if(authPending)
        {
            String accessToken = Auth.getOAuth2Token();
            // An empty token counts as a failed sign-in, just like null.
            if (accessToken == null || accessToken.isEmpty())
            {
                pendingAuthCallback.onConnect(2);
            }
            else
            {
                storeAccessToken(accessToken);
                initClient(accessToken);
                pendingAuthCallback.onConnect(0);
            }

            // Both outcomes clear the pending flag, the resume handler and the callback, so a
            // later resume does not repeat the report.
            authPending = false;
            BaseActivity.setResumeHandler(null);
            pendingAuthCallback = null;
        }
        else
        {
            // no authentication was pending, so report a failure.
            BaseActivity.setResumeHandler(null);
            pendingAuthCallback.onConnect(2);
            pendingAuthCallback = null;
            authPending = false;
        }
    }

    /**
     * Gives null when no token is stored, which makes authenticate start OAuth.
     */
    private static String loadAccessToken()
    {
        return (Utilities.getStringPreference(Utilities.getPreferencesObject(currentActivity, "com.artifex.sonui.dropboxintegration"), "access-token", null));
    }

    // ----------------------------------------------
    // We have to override the AppFile interface to
    // implement the Dropbox specific stuff.
    // ----------------------------------------------

    @Override
    public void Logout(LogoutListener cb)
    {
        // storeAccessToken needs the current activity to reach the preferences, so it is refreshed
        // first.
        currentActivity = BaseActivity.getCurrentActivity();
        storeAccessToken(null);
        dropboxClient = null;
        cb.onLogout();
    }

    @Override
    protected String getLocalPath(Context context, String filename)
    {
        // Both Dropbox paths are built into the folder name, for example root, then
        // "Dropbox-/docs/-/docs/a.docx", then "a.docx"; since the paths hold "/", this gives
        // nested folders under the local root.
        return getLocalRoot(context) +
                File.separator + "Dropbox" + "-" + parentPath + "-" + remotePath + File.separator + filename;
    }

    @Override
    public void copyFromRemote(final Context context, final AppFileListener listener)
    {
        // Downloads remotePath into the local path for this entry and records that path in
        // localFilePath for a later upload.
        authenticate(new ConnectListener()
        {
            @Override
            public void onConnect(int statusCode)
            {
                if (statusCode == 0)
                {
                    showProgress(context, context.getString(Res.getIntstring("sodk_editor_downloading")), new CancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            transferTask.cancel(true);
                        }
                    }, ProgressDialog.STYLE_HORIZONTAL, true);

                    // Kept in transferTask so the dialog's cancel listener can cancel it; after a
                    // cancel AsyncTask calls onCancelled instead of onPostExecute.
                    transferTask = new AsyncTask<Void, String, Void>()
                    {
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            try
                            {
                                // Built from the static activity, not from the context passed in.
                                String localPath = getLocalPath(currentActivity, name);
                                File file = new File(localPath);
                                File parentDir = file.getParentFile();
                                // The local path holds several folder levels taken from the
                                // Dropbox paths, so all of them are created before the file.
                                parentDir.mkdirs();
                                if (!file.exists())
                                {
                                    if (!file.createNewFile())
                                    {
                                        throw new IOException("copyFromRemote: can't create file");
                                    }
                                }

                                // The first call returns metadata and a body stream; the size from
                                // the metadata sets the progress dialog's maximum.
                                DbxDownloader<FileMetadata> downloadResult = dropboxClient.files().download(remotePath);
                                long filesize = downloadResult.getResult().getSize();
                                File lf = new File(localPath);
                                try (FileOutputStream os = new FileOutputStream(lf))
                                {
                                    // The stream wrapper reports bytes written to the callback,
                                    // which updates the dialog from the worker thread.
                                    downloadResult.download(new ProgressOutputStream(filesize, os, new ProgressCallback()
                                    {
                                        @Override
                                        public void onProgress(long progress, long total)
                                        {
                                            if (progressDialog != null)
                                            {
                                                progressDialog.setMax((int) total);
                                                progressDialog.setProgress((int) progress);
                                            }
                                        }
                                    }));
                                }

                                // Set only after the whole body was written; copyToRemote reads
                                // this path to find the file to upload.
                                localFilePath = localPath;
                                success = true;
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                            catch (DownloadErrorException ex)
                            {
                                ex.printStackTrace();
                            }
                            catch (DbxException ex)
                            {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            super.onPostExecute(result);
                            hideProgress();
                            if (success)
                                listener.onResult(TransferResult.Success);
                            else
                                listener.onResult(TransferResult.Fail);
                        }

                        @Override
                        protected void onProgressUpdate(String... values)
                        {
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onCancelled()
                        {
                            // Reports Cancel instead of Fail; the dialog is not hidden here.
                            listener.onResult(TransferResult.Cancel);
                        }
                    };
                    transferTask.execute();
                }
                else
                {
                    log("copyFromRemote error, code = " + statusCode);
                    hideProgress();
                    listener.onResult(TransferResult.Fail);
                }
            }
        });
    }

    @Override
    public void copyToRemote(final Context context, final AppFileListener listener)
    {
        // upload a file
        authenticate(new ConnectListener()
        {
            @Override
            public void onConnect(int statusCode)
            {
                // Uploads the file at localFilePath to parentPath plus name, replacing any file
                // already there.
                if (statusCode == 0)
                {
                    // reset the cancel flag
                    uploadCancelled = false;
                    // The final argument differs from the download's showProgress call.
                    showProgress(context, context.getString(Res.getIntstring("sodk_editor_uploading")), new CancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            // Flags the running upload loop to stop at once; onCancelled runs
                            // only after the task ends, and cancelling the task alone does not
                            // interrupt the network calls.
                            AppFileDropbox.uploadCancelled = true;
                            transferTask.cancel(true);
                        }
                    }, ProgressDialog.STYLE_HORIZONTAL, false);

                    // success stays false unless uploadChunked returns true, so a missing local
                    // file, a read error, a cancel or exhausted retries all report Fail.
                    transferTask = new AsyncTask<Void, Integer, Void>()
                    {
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            try
                            {
                                // localFilePath must be set beforehand, for example by
                                // copyFromRemote.
                                File localFile = new File(localFilePath);

                                if (!localFile.exists())
                                    throw new IOException();

                                // list the destination folder; the result is not used
                                ArrayList<AppFile> results = new ArrayList<AppFile>();
                                // A listing error here is printed by listFolder and does not stop
                                // the upload.
                                listFolder(parentPath, name, results);
                                // For example parentPath "/docs/" and name "a.docx" give
                                // "/docs/a.docx".
                                String pathWithFileName = parentPath + name;
                                // uploadChunked prints its own failures and gives false for them
                                success = uploadChunked(dropboxClient, new File(localFilePath), pathWithFileName, new ProgressListener()
                                {
                                    @Override
                                    public void onProgress(long current, long max)
                                    {
                                        if (progressDialog != null)
                                        {
                                            progressDialog.setMax((int)max);
                                            progressDialog.setProgress((int)current);
                                        }
                                    }
                                });
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            super.onPostExecute(result);
                            hideProgress();
                            if (success)
                                listener.onResult(TransferResult.Success);
                            else
                                listener.onResult(TransferResult.Fail);
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values)
                        {
                            // Takes the first value as the progress position.
                            int i = values[0];
                            progressDialog.setProgress(i);
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onCancelled()
                        {
                            listener.onResult(TransferResult.Cancel);
                        }
                    };
                    transferTask.execute();
                }
                else
                {
                    log(String.format("AppFileDropbox copyToRemote connection failed %d", statusCode));
                    listener.onResult(TransferResult.Fail);
                }
            }
        });
    }

    @Override
    public void deleteFile(final Context context, final AppFile.AppFileListener listener)
    {
        // Deletes the entry at remotePath; success is reported only when deleteV2 returns without
        // an exception.
        authenticate(new ConnectListener()
        {
            @Override
            public void onConnect(int statusCode)
            {
                if (statusCode == 0)
                {
                    showProgress(context, context.getString(Res.getIntstring("sodk_editor_deleting")), new CancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            transferTask.cancel(true);
                        }
                    });
                    transferTask = new AsyncTask<Void, String, Void>()
                    {
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            try
                            {
                                dropboxClient.files().deleteV2(remotePath);
                                success = true;
                            }
                            catch (DbxException ex)
                            {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            super.onPostExecute(result);
                            hideProgress();
                            if (success)
                                listener.onResult(TransferResult.Success);
                            else
                                listener.onResult(TransferResult.Fail);
                        }

                        @Override
                        protected void onProgressUpdate(String... values)
                        {
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onCancelled()
                        {
                            listener.onResult(TransferResult.Cancel);
                        }
                    };
                    transferTask.execute();
                }
                else
                {
                    log("deleteFile error, code = " + statusCode);
                    hideProgress();
                    listener.onResult(TransferResult.Fail);
                }
            }
        });
    }

    @Override
    public AppFile duplicate()
    {
        // The base copy is cast back to this class before the three Dropbox fields are set on it.
        AppFileDropbox newFile = (AppFileDropbox) duplicateBase(this);
        // add our Dropbox stuff
        newFile.remotePath = this.remotePath;
        newFile.parentPath = this.parentPath;
        newFile.metadata = this.metadata;
        return newFile;
    }

    @Override
    public AppFile enumerateDir(final EnumerateListener listener)
    {
        // Held in the base field so the result, which arrives after this method returns, reaches
        // the listener set last.
        enumerateListener = listener;

        authenticate(new ConnectListener()
        {
            @Override
            public void onConnect(int statusCode)
            {
                final ArrayList<AppFile> results = new ArrayList<AppFile>();
                if (statusCode == 0)
                {
                    // Listing runs off the UI thread and the listener is called from onPostExecute
                    // on the UI thread.
                    new AsyncTask<Void, String, Void>()
                    {
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            // a failed listing reaches the listener as null, not an empty list
                            success = listFolder(remotePath, null, results);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            super.onPostExecute(result);
                            // A failed listing gives null, while an empty folder gives an empty
                            // list.
                            if (!success)
                            {
                                if (enumerateListener != null) enumerateListener.onEnumerated(null);
                            }
                            else
                            {
                                if (enumerateListener != null) enumerateListener.onEnumerated(results);
                            }
                        }

                        @Override
                        protected void onProgressUpdate(String... values)
                        {
                            super.onProgressUpdate(values);
                        }
                    }.execute();
                }
                else
                {
                    // A failed sign-in also reports null.
                    log("enumerateDir error, code = " + statusCode);
                    if (enumerateListener != null) enumerateListener.onEnumerated(null);
                }
            }
        });
        return this;
    }

    @Override
    public void exists(final ExistsListener listener)
    {
        authenticate(new ConnectListener()
        {
            @Override
            public void onConnect(int statusCode)
            {
                if (statusCode == 0)
                {
                    new AsyncTask<Void, String, Void>()
                    {
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            // look for this file among the entries of its parent folder
                            if (parentPath != null)
                            {
                                // Lists the parent folder and looks for an entry with the same
                                // name; with no parentPath, or a failed listing, the answer is
                                // false.
                                ArrayList<AppFile> results = new ArrayList<AppFile>();
                                listFolder(parentPath, null, results);
                                for (AppFile file : results)
                                {
                                    // Names are compared exactly, so case differences count as a
                                    // different file.
                                    if (name != null && name.equals(file.name))
                                    {
                                        success = true;
                                        break;
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            listener.onExists(success);
                        }

                        @Override
                        protected void onProgressUpdate(String... values) {
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onCancelled() {
                            // A cancelled check reports that the file does not exist.
                            listener.onExists(false);
                        }
                    }.execute();
                }
                else
                {
                    listener.onExists(false);
                }
            }
        });
    }

    @Override
    public AppFile fromString(String s)
    {
        // fromString expects the three Dropbox fields at split positions 7, 8 and 9, the order in
        // which toString writes them after the base fields.
        AppFileDropbox newFile = (AppFileDropbox)fromStringBase(s);
        String tokens[] = s.split("\\|");
        // add the Dropbox specific things
        newFile.remotePath = decodeField(tokens[7]);
        newFile.parentPath = decodeField(tokens[8]);
        newFile.metadata = decodeField(tokens[9]);
        return newFile;
    }

    @Override
    String buildIdentifier()
    {
        // For example name "a.docx", remotePath "/docs/a.docx" and parentPath "/docs/" give
        // "Dropbox/a.docx|/docs/a.docx|/docs/|a.docx"; null fields are written as "null".
        String path = "Dropbox/" + name;
        if (remotePath == null)
            path += "|null";
        else
            path += "|" + remotePath;
        if (parentPath == null)
            path += "|null";
        else
            path += "|" + parentPath;
        if (name == null)
            path += "|null";
        else
            path += "|" + name;
        return path;
    }

    @Override
    public String getDisplayPath()
    {
        // The first token is the "Dropbox/" plus name part of the identifier; the name is used
        // only when the split yields no tokens.
        String[] tokens = identifier.split("\\|");
        if (tokens.length >= 1)
            return tokens[0];
        return name;
    }

    @Override
    public int getFolderResourceId()
    {
        // The root folder "/" gets the Dropbox cloud icon and every other folder the plain folder
        // icon.
        return remotePath.equalsIgnoreCase("/") ? Res.getIntdrawable("sodk_icon_cloud_dropbox") : Res.getIntdrawable("sodk_editor_icon_folder");
    }

    @Override
    public boolean isCloud()
    {
        return true;
    }

    @Override
    public boolean isSameAs(AppFile otherAppFile)
    {
        // Objects of another type are never equal; for the same type only remotePath is compared.
        if (otherAppFile == null) return false;

        // types are different.
        if (getType() != otherAppFile.getType()) return false;

        AppFileDropbox other = (AppFileDropbox)otherAppFile;
        // The comparison is exact, so "/docs" and "/docs/" count as different entries.
        return this.remotePath.compareTo(other.remotePath) == 0;
    }

    @Override
    public void rename(String newName, final Context context, final AppFileListener listener)
    {
        // user entered .docx or docx in the text box?
        final String oldType = FileUtils.getExtension(getName());
        // For example renaming "report.docx" to "final" gives "final.docx", while "final.doc" is
        // refused with a message and Fail.
        String newType = FileUtils.getExtension(newName);
        // if they did not type a new extension, use the old extension
        // and add it to the filename
        if (newType == null || newType.isEmpty())
        {
            newName += "." + oldType;
            newType = oldType;
        }
        // refuse to change docx to doc or any of that nonsense
        if (!newType.equalsIgnoreCase(oldType))
        {
            // The message template receives the old extension and then the new one.
            String msg = String.format(context.getString(Res.getIntstring("sodk_editor_cant_change_extension")), oldType, newType);
            Utilities.showMessage((Activity)context, context.getString(Res.getIntstring("sodk_editor_error")), msg);
            if (listener != null) listener.onResult(TransferResult.Fail);
            return;
        }

        // A final copy is needed because the anonymous classes below read the name after this
        // method returns.
        final String finalNewName = newName;
        authenticate(new ConnectListener()
        {
            @Override
            public void onConnect(int statusCode)
            {
                if (statusCode == 0)
                {
                    showProgress(context, context.getString(Res.getIntstring("sodk_editor_renaming")), new CancelListener()
                    {
                        @Override
                        public void onCancel()
                        {
                            transferTask.cancel(true);
                        }
                    });
                    transferTask = new AsyncTask<Void, String, Void>()
                    {
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            try
                            {
                                // The entry stays in its folder, so only the last part of the path
                                // changes.
                                String toPath = parentPath + finalNewName;
                                // Moves the entry on the server; remotePath and name on this
                                // object are not updated here.
                                dropboxClient.files().moveV2(remotePath, toPath);
                                success = true;
                            }
                            catch (RelocationErrorException ex)
                            {
                                ex.printStackTrace();
                            }
                            catch (DbxException ex)
                            {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            super.onPostExecute(result);
                            hideProgress();
                            if (success)
                                listener.onResult(TransferResult.Success);
                            else
                                listener.onResult(TransferResult.Fail);
                        }

                        @Override
                        protected void onProgressUpdate(String... values)
                        {
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onCancelled()
                        {
                            listener.onResult(TransferResult.Cancel);
                        }
                    };
                    transferTask.execute();
                }
                else
                {
                    log("rename error, code = " + statusCode);
                    hideProgress();
                    listener.onResult(TransferResult.Fail);
                }
            }
        });
    }

    @Override
    public boolean serviceAvailable()
    {
        return true;
    }

    @Override
    public AppFile child(String childname)
    {
        // Only folders can have children; for a file the result is null.
        if (!isDir)
        {
            return null;
        }
        // The child is not checked against Dropbox; use exists to find out whether it is there.
        AppFileDropbox child = new AppFileDropbox();
        child.name = childname;
        // The child's path is its folder's path, which ends in "/", followed by its name.
        child.remotePath = this.remotePath + childname;
        // The parent is this folder, whose remotePath ends in "/".
        child.parentPath = this.remotePath;
        // Left null, so getDisplayPath cannot be used on the child until an identifier is set.
        child.identifier = null;
        child.localFilePath = null;

        return child;
    }

    @Override
    public String toString()
    {
        // append the Dropbox information
        String str = toStringBase(this);
        // Each field is encoded and followed by "|", so the three Dropbox fields follow the base
        // fields in the order fromString reads them.
        str += encodeField(remotePath) + "|";
        str += encodeField(parentPath) + "|";
        str += encodeField(metadata) + "|";
        return str;
    }

}
