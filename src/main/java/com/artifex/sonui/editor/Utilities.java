/*
 * Static helpers for the editor: alert dialogs, soft keyboard control, screen and storage queries,
 * file name and type checks, preference access, open-error messages, and static slots for
 * data-leak handlers and print file state. The dialogs use the sodk_dialog_style style looked up
 * through Res. They can't be cancelled, so only their buttons close them.
 */
package com.artifex.sonui.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.app.resource.Res;
import com.artifex.solib.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Utilities
{
    /**
     * Extensions are lower-cased before lookup, so "PDF" matches "pdf".
     */
    private static final List<String> docTypes = Arrays.asList(
            "doc", "docx", "xls", "xlsx", "csv", "ppt", "pptx", "pdf", "txt");

    private static Object dataLeakHandlers;
    private static String fileStateForPrint;

    public static void showMessage(Activity activity, String title, String body)
    {
        // A null whenDone means the OK button only closes the dialog.
        showMessageAndWait(activity, title, body, null);
    }

    public static void showMessageAndWait(Activity activity, String title, String body, final Runnable whenDone)
    {
        new AlertDialog.Builder(activity, Res.getIntstyle("sodk_dialog_style"))
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (whenDone != null)
                            whenDone.run();
                    }
                })
                .show();
    }

    public static void yesNoMessage(Activity activity, String title, String body, String yes, String no,
                                    final Runnable yesRunnable, final Runnable noRunnable)
    {
        new AlertDialog.Builder(activity, Res.getIntstyle("sodk_dialog_style"))
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Either runnable may be null, and that button then only closes the
                        // dialog.
                        if (yesRunnable != null)
                            yesRunnable.run();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (noRunnable != null)
                            noRunnable.run();
                    }
                })
                .show();
    }

    public static void hideKeyboard(Context context)
    {
        // A context that is not an activity, or an activity with no focused view, does nothing.
        if (context instanceof Activity)
        {
            View focus = ((Activity) context).getCurrentFocus();
            if (focus != null)
                hideKeyboard(context, focus);
        }
    }

    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput hides the keyboard if it is already shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // a phone is a device whose smallest screen side is under 600dp
    public static boolean isPhoneDevice(Context context)
    {
        // For example, a 360dp wide phone counts as a phone and an 800dp tablet does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static int convertDpToPixel(float dp)
    {
        // The result is truncated, so 10dp at density 2.75 gives 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // a name that is not empty and holds no path separator nor a character a file name can't hold
    public static boolean isValidFilename(String name)
    {
        // Whitespace-only names are rejected, but leading or trailing spaces around other
        // characters are allowed.
        if (name == null || name.trim().isEmpty())
            return false;
        for (char c : name.toCharArray())
        {
            // Control characters below space and each listed character are refused, so "a/b" and
            // "a:b" fail.
            if (c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0)
                return false;
        }
        return true;
    }

    public static SharedPreferences getPreferencesObject(Context context, String name)
    {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setStringPreference(SharedPreferences prefs, String key, String value)
    {
        // apply writes in the background, and a null value removes the key.
        prefs.edit().putString(key, value).apply();
    }

    public static String getStringPreference(SharedPreferences prefs, String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public static boolean isDocTypeSupported(Context context, String name)
    {
        return docTypes.contains(FileUtils.getExtension(name).toLowerCase());
    }

    public static boolean isChromebook(Context context)
    {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    // the root of a removable storage volume, or null when there is none
    public static String getSDCardPath(Context context)
    {
        // getExternalFilesDirs can hold null entries for volumes that are not mounted, so those
        // are skipped.
        for (File dir : context.getExternalFilesDirs(null))
        {
            if (dir != null && Environment.isExternalStorageRemovable(dir))
            {
                String p = dir.getAbsolutePath();
                // The app-specific part is cut off, so "/storage/X/Android/data/app/files" gives
                // "/storage/X".
                int i = p.indexOf("/Android/");
                return i > 0 ? p.substring(0, i) : p;
            }
        }
        return null;
    }

    public static File getRootDirectory(Context context)
    {
        // The context is not used; both directories come from Environment.
        return Environment.getExternalStorageDirectory();
    }

    public static File getDownloadDirectory(Context context)
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    // error codes of the document engine: 1 the file can't be read, 2 it holds nothing
    public static String getOpenErrorDescription(Context context, int errorCode)
    {
        String name = errorCode == 1 ? "sodk_editor_doc_open_error_unreadable" :
                errorCode == 2 ? "sodk_editor_doc_open_error_empty" : "sodk_editor_doc_open_error";
        // Codes other than 1 and 2 get the generic message, and String.format puts the code into
        // the message text.
        return String.format(context.getString(Res.getIntstring(name)), errorCode);
    }

    public static String getMimeType(String path)
    {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(path).toLowerCase());
        return mime != null ? mime : "*/*";
    }

    public static Object getDataLeakHandlers()
    {
        return dataLeakHandlers;
    }

    public static void setDataLeakHandlers(Object handlers)
    {
        dataLeakHandlers = handlers;
    }

    public static void setFileStateForPrint(String state)
    {
        fileStateForPrint = state;
    }
}
