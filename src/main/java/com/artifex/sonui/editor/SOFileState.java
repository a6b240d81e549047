/*
 * Holds one document's remembered paths, last-access time, thumbnail path, foreign data and
 * template flag, and turns them into a JSON string and back for storage. Both conversions pass
 * null through. A string that fails to parse gives null rather than an exception. It also reads
 * and clears an auto-open entry kept in a preferences file named autoOpen under the key autoOpen.
 */
package com.artifex.sonui.editor;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * What the program remembers of a document it has opened.
 */
public class SOFileState
{
    private static final String AUTO_OPEN = "autoOpen";

    private String userPath;
    private String openedPath;
    private long lastAccess;
    private String thumbnail;
    private String foreignData;
    private boolean template;

    public SOFileState(String userPath, boolean template)
    {
        this.userPath = userPath;
        // The opened path starts out equal to the user path.
        this.openedPath = userPath;
        this.template = template;
        // The access time is taken at construction; fromString then overwrites it with the stored
        // value.
        lastAccess = System.currentTimeMillis();
    }

    public static String toString(SOFileState state)
    {
        if (state == null)
            return null;
        try
        {
            // JSONObject.put with a null value removes the key, so null paths, thumbnail or
            // foreign data are left out of the string.
            return new JSONObject().put("userPath", state.userPath).put("openedPath", state.openedPath)
                    .put("lastAccess", state.lastAccess).put("thumbnail", state.thumbnail)
                    .put("foreignData", state.foreignData).put("template", state.template).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static SOFileState fromString(String s)
    {
        if (s == null)
            return null;
        try
        {
            JSONObject o = new JSONObject(s);
            // userPath, template and lastAccess are required; if any is missing, the whole state
            // is read as null.
            SOFileState state = new SOFileState(o.getString("userPath"), o.getBoolean("template"));
            // An optional field that was left out reads back as null through the null fallback.
            state.openedPath = o.optString("openedPath", null);
            state.lastAccess = o.getLong("lastAccess");
            state.thumbnail = o.optString("thumbnail", null);
            state.foreignData = o.optString("foreignData", null);
            return state;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    // a document that is to be opened when the explorer starts
    public static SOFileState getAutoOpen(Context context)
    {
        return fromString(Utilities.getStringPreference(Utilities.getPreferencesObject(context, AUTO_OPEN), AUTO_OPEN, null));
    }

    public static void clearAutoOpen(Context context)
    {
        // Storing null removes the auto-open entry.
        Utilities.setStringPreference(Utilities.getPreferencesObject(context, AUTO_OPEN), AUTO_OPEN, null);
    }

    public boolean isTemplate()
    {
        return template;
    }

    public String getUserPath()
    {
        return userPath;
    }

    public void setUserPath(String path)
    {
        userPath = path;
    }

    public String getOpenedPath()
    {
        return openedPath;
    }

    public void setOpenedPath(String path)
    {
        openedPath = path;
    }

    public long getLastAccess()
    {
        return lastAccess;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(String path)
    {
        thumbnail = path;
    }

    public String getForeignData()
    {
        return foreignData;
    }

    public void setForeignData(String data)
    {
        foreignData = data;
    }

    public void deleteThumbnailFile()
    {
        if (thumbnail != null)
            new File(thumbnail).delete();
    }
}
