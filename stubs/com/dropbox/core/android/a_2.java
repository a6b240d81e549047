// Sign-in stand-in for the Dropbox client: shows no screen; the token is system property dropbox.token.
package com.dropbox.core.android;

import android.content.Context;

public class a_2
{
    private static boolean asked;

    public static void a(Context context, String appKey)
    {
        asked = true;
    }

    /** null: sign-in failed. */
    public static String a()
    {
        return asked ? System.getProperty("dropbox.token") : null;
    }
}
