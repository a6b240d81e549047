/*
 * Keeps one SOFileState per key as a JSON string in the "fileDatabase" preferences, through one
 * static instance. getDatabase returns null until init has run. init also picks the private
 * "thumbnails" folder where uniqueThumbFilePath names new image files.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * The states of the documents the program has opened, kept by path across restarts.
 */
public class SOFileDatabase
{
    public static class StateAndKey
    {
        public String key;
        public SOFileState state;
    }

    private static SOFileDatabase database;
    private static File thumbDir;

    private final SharedPreferences prefs;

    private SOFileDatabase(Context context)
    {
        prefs = Utilities.getPreferencesObject(context, "fileDatabase");
    }

    public static void init(Context context)
    {
        database = new SOFileDatabase(context);
        thumbDir = context.getDir("thumbnails", Context.MODE_PRIVATE);
    }

    public static SOFileDatabase getDatabase()
    {
        return database;
    }

    public SOFileState getValue(String key)
    {
        // A null key, a missing entry or an entry that fails to parse all give null.
        return key == null ? null : SOFileState.fromString(prefs.getString(key, null));
    }

    public void setValue(String key, SOFileState state)
    {
        // A null state becomes a null string, and putting null removes the key from
        // SharedPreferences.
        Utilities.setStringPreference(prefs, key, SOFileState.toString(state));
    }

    public void deleteEntry(String key)
    {
        prefs.edit().remove(key).apply();
    }

    public ArrayList<StateAndKey> getStatesAndKeys()
    {
        ArrayList<StateAndKey> list = new ArrayList<StateAndKey>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
        {
            StateAndKey sak = new StateAndKey();
            sak.key = e.getKey();
            // The cast assumes every value in this preferences file is a string, as setValue
            // writes them.
            sak.state = SOFileState.fromString((String) e.getValue());
            list.add(sak);
        }
        return list;
    }

    public static String uniqueThumbFilePath()
    {
        // A random UUID in the name keeps each new thumbnail path distinct from earlier ones.
        return new File(thumbDir, "thumb" + UUID.randomUUID() + ".png").getAbsolutePath();
    }
}
