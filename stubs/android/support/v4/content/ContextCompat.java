// A small replacement of the support library's ContextCompat: only the members this program calls.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
    public static int getColor(Context context, int id)
    {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }
}
