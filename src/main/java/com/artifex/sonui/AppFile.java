/*
 * Base type for an entry in a storage location: it holds its name, kind, size and paths, and
 * leaves listing, transfers, delete and rename to subclasses, which report back through the
 * listener interfaces. toString() writes the base fields as "|"-separated tokens. fromString()
 * rebuilds a file of the caller's own class by reflection, and fromForeignData() picks that class
 * from the first token. Each instance owns at most one progress dialog. The static app context
 * must be set by prepareEnumeration() before isNetworkAvailable() is called.
 */
package com.artifex.sonui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.app.resource.Res;
import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.Utilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A file or folder in one of the storage locations the explorer shows. Subclasses do the work for
 * each kind of storage; toString() and fromString() turn a file into text and back.
 */
public abstract class AppFile
{
    public interface ConnectListener
    {
        void onConnect(int statusCode);
    }

    public interface AppFileListener
    {
        void onResult(TransferResult result);
    }

    public interface CancelListener
    {
        void onCancel();
    }

    public interface EnumerateListener
    {
        void onEnumerated(ArrayList<AppFile> files);
    }

    public interface ExistsListener
    {
        void onExists(boolean exists);
    }

    public interface LogoutListener
    {
        void onLogout();
    }

    public interface CloudPermissionChecked
    {
        void onPermissionChecked(boolean ok);
    }

    public enum TransferResult
    {
        Success, Fail, Cancel
    }

    int type;
    String name;
    boolean isDir;
    boolean enumerated;
    /**
     * May be null for files that only have a local copy; getPath() then falls back to
     * localFilePath.
     */
    String path;
    // the local copy that a transfer reads or writes
    String localFilePath;
    long size;
    long lastModified;
    String identifier;
    EnumerateListener enumerateListener;
    ProgressDialog progressDialog;

    static AppFile lastEnumerated;
    private static Context appContext;

    public String getName()
    {
        return name;
    }

    public long getModifiedTime()
    {
        return lastModified;
    }

    public long getSize()
    {
        return size;
    }

    public boolean isDirectory()
    {
        return isDir;
    }

    // a cloud file has no path of its own: its local copy stands for it
    public String getPath()
    {
        // If both path and localFilePath are null, the result is null, and getFile() then throws
        // because File rejects a null path.
        return path != null ? path : localFilePath;
    }

    public File getFile()
    {
        return new File(getPath());
    }

    public int getType()
    {
        return type;
    }

    public String getDisplayPath()
    {
        return getPath();
    }

    public boolean isCloud()
    {
        return false;
    }

    public boolean serviceAvailable()
    {
        return true;
    }

    public int getFolderResourceId()
    {
        return Res.getIntdrawable("sodk_editor_icon_folder");
    }

    // the document kind of a file name: doc, xls, ppt, pdf or txt
    private static String kind(String name)
    {
        // Example mapping: "docx" gives doc, "xlsx" and "csv" give xls, "pptx" gives ppt, "pdf"
        // gives pdf, and anything else, including no extension, gives txt.
        String ext = FileUtils.getExtension(name).toLowerCase();
        if (ext.startsWith("doc"))
            return "doc";
        if (ext.startsWith("xls") || ext.equals("csv"))
            return "xls";
        if (ext.startsWith("ppt"))
            return "ppt";
        return ext.equals("pdf") ? "pdf" : "txt";
    }

    public int getTintColor(Context context)
    {
        // The resource name is built from the kind, such as "sodk_pdf_color" for "a.pdf"; Res
        // throws if no such color exists.
        return context.getColor(Res.getIntcolor("sodk_" + kind(getName()) + "_color"));
    }

    public int getIconRes()
    {
        if (isDirectory())
            return getFolderResourceId();
        // Folders use the subclass's folder icon; documents use a per-kind icon such as
        // "sodk_editor_icon_xls".
        return Res.getIntdrawable("sodk_editor_icon_" + kind(getName()));
    }

    // only folders and supported documents are shown
    public boolean isAccessible(Activity activity)
    {
        // The decision rests only on the file name, with no check here of whether the entry is a
        // folder.
        return Utilities.isDocTypeSupported(activity, getName());
    }

    public abstract AppFile enumerateDir(EnumerateListener listener);

    public abstract void copyFromRemote(Context context, AppFileListener listener);

    public abstract void copyToRemote(Context context, AppFileListener listener);

    public abstract void deleteFile(Context context, AppFileListener listener);

    public abstract void rename(String newName, Context context, AppFileListener listener);

    public abstract void exists(ExistsListener listener);

    public abstract AppFile child(String childname);

    public abstract boolean isSameAs(AppFile otherAppFile);

    public AppFile duplicate()
    {
        return duplicateBase(this);
    }

    // only cloud storage can log out
    public void Logout(LogoutListener cb)
    {
        // Subclasses that support logging out override this; for any other kind the call throws.
        throw new UnsupportedOperationException("no log out for " + getClass().getSimpleName());
    }

    String buildIdentifier()
    {
        return getPath();
    }

    // where the local copy of a file of this storage is kept
    protected String getLocalPath(Context context, String filename)
    {
        // The local copy lives in the shared temp folder, for example <cache>/tmp/report.docx, so
        // cleanupTempFiles removes it.
        return getLocalRoot(context) + File.separator + filename;
    }

    protected static String getLocalRoot(Context context)
    {
        return FileUtils.getTempPath(context);
    }

    void showProgress(Context context, String message, CancelListener cancel)
    {
        // The short form shows a spinner, offering a Cancel button only when cancel is non-null.
        showProgress(context, message, cancel, ProgressDialog.STYLE_SPINNER, true);
    }

    void showProgress(Context context, String message, final CancelListener cancel, int style, boolean cancelable)
    {
        // Dismisses any earlier dialog first, so each file has at most one dialog showing.
        hideProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(style);
        // Back and outside taps never dismiss the dialog; the only way out is the optional Cancel
        // button or hideProgress().
        progressDialog.setCancelable(false);
        if (cancelable && cancel != null)
        {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(Res.getIntstring("sodk_editor_cancel")), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancel.onCancel();
                }
            });
        }
        progressDialog.show();
    }

    void hideProgress()
    {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    static void log(String message)
    {
        Log.d("AppFile", message);
    }

    // A field is written so that it may hold "|" and is never empty; null has its own mark.
    static String encodeField(String s)
    {
        try
        {
            // URL encoding turns "|" into "%7C", so split() never cuts inside a field. The "="
            // prefix keeps an empty string from becoming an empty token: "" becomes "=", "a|b"
            // becomes "=a%7Cb", and null becomes "~".
            return s == null ? "~" : "=" + URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String decodeField(String s)
    {
        try
        {
            // Drops the "=" prefix before decoding; a token of "=" decodes back to "".
            return s.equals("~") ? null : URLDecoder.decode(s.substring(1), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // the base fields, tokens 0 to 6, each ending in "|"
    static String toStringBase(AppFile f)
    {
        // lastModified and enumerated are not written, so a file rebuilt from this text has them
        // at 0 and false.
        return f.type + "|" + encodeField(f.name) + "|" + f.isDir + "|" + encodeField(f.path) + "|" +
                encodeField(f.localFilePath) + "|" + f.size + "|" + encodeField(f.identifier) + "|";
    }

    AppFile fromStringBase(String s)
    {
        // The trailing "|" leaves an empty last piece, which split() drops, so exactly tokens 0 to
        // 6 remain.
        String[] tokens = s.split("\\|");
        // The new object takes this object's class, not the class implied by tokens[0], so the
        // caller must pick the right kind first, as fromForeignData() does.
        AppFile f = newOfSameKind();
        f.type = Integer.parseInt(tokens[0]);
        f.name = decodeField(tokens[1]);
        f.isDir = Boolean.parseBoolean(tokens[2]);
        f.path = decodeField(tokens[3]);
        f.localFilePath = decodeField(tokens[4]);
        f.size = Long.parseLong(tokens[5]);
        f.identifier = decodeField(tokens[6]);
        return f;
    }

    public AppFile fromString(String s)
    {
        return fromStringBase(s);
    }

    @Override
    public String toString()
    {
        return toStringBase(this);
    }

    static AppFile duplicateBase(AppFile from)
    {
        // Copies every base field, but not the listener or progress dialog, so the copy starts
        // with no dialog of its own.
        AppFile f = from.newOfSameKind();
        f.type = from.type;
        f.name = from.name;
        f.isDir = from.isDir;
        f.enumerated = from.enumerated;
        f.path = from.path;
        f.localFilePath = from.localFilePath;
        f.size = from.size;
        f.lastModified = from.lastModified;
        f.identifier = from.identifier;
        return f;
    }

    private AppFile newOfSameKind()
    {
        try
        {
            // Each subclass needs an accessible no-argument constructor; otherwise duplicate() and
            // fromString() throw IllegalStateException.
            return getClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // makes the file that toString() described, of the right kind
    public static AppFile fromForeignData(String data)
    {
        // A first token of 4 gives an AppFileDropbox; any other first token gives a LocalAppFile.
        AppFile kind = data.startsWith("4|") ? new AppFileDropbox() : new LocalAppFile();
        return kind.fromString(data);
    }

    public static void prepareEnumeration(Activity activity)
    {
        // Keeps the application context rather than the activity, so the static field does not
        // hold a screen after it closes.
        appContext = activity.getApplicationContext();
    }

    public static boolean isNetworkAvailable()
    {
        // Needs prepareEnumeration() to have run; appContext is null until then.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // a cloud folder needs the network; a local one is always allowed
    public static void checkCloudPermission(Activity activity, AppFile file, CloudPermissionChecked cb)
    {
        // Sets the context first so that isNetworkAvailable() can run. For a local file, the ||
        // short-circuits and the network is never queried.
        prepareEnumeration(activity);
        cb.onPermissionChecked(!file.isCloud() || isNetworkAvailable());
    }
}
