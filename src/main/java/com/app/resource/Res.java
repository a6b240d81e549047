/*
 * Maps a resource type and a name to the app's integer resource id by reflection. Each public
 * getInt method fixes the type and passes it to get(), so callers name resources as plain strings.
 */
package com.app.resource;

/**
 * Looks resources up by name: getInt<type>("name") gives the id of R.<type>.name of the app.
 */
public class Res
{
    private static int get(String type, String name)
    {
        try
        {
            // Reads the static int field R$<type>.<name>, which is why getInt takes null rather
            // than an object. For example, get("string", "sodk_editor_cancel") reads
            // R$string.sodk_editor_cancel.
            return Class.forName("com.artifex.sonui.R$" + type).getField(name).getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            // A missing class or field becomes an unchecked IllegalArgumentException, so a
            // misspelled name fails at the call instead of yielding a default id.
            throw new IllegalArgumentException("no resource " + type + "/" + name, e);
        }
    }

    public static int getIntstring(String name) { return get("string", name); }
    public static int getIntid(String name) { return get("id", name); }
    public static int getIntlayout(String name) { return get("layout", name); }
    public static int getIntdrawable(String name) { return get("drawable", name); }
    public static int getIntcolor(String name) { return get("color", name); }
    public static int getIntdimen(String name) { return get("dimen", name); }
    public static int getIntstyle(String name) { return get("style", name); }
    public static int getIntinteger(String name) { return get("integer", name); }
}
