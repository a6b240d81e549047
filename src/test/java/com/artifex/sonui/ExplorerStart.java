/*
 * Runs the explorer once on its own, printing and rendering rather than asserting. It builds the
 * activity, then grants write access and delivers a granted result for request code 1. It idles
 * the main looper so the storage list fills, and then reads each row's location name from the
 * adapter. Native graphics mode lets the decor view draw real pixels into the bitmap at the tablet
 * size the configuration sets.
 */
package com.artifex.sonui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.app.resource.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=ExplorerStart`. Starts the explorer as on a device with its
 * storage mounted, answers the storage permission prompt "allow", prints the storage locations
 * the list shows and saves a screenshot to target/explorer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
public class ExplorerStart
{
    @Test
    public void start() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();

        // the user answers the permission prompt with "allow"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        explorer.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) explorer.findViewById(Res.getIntid("fileListView"));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("Storage location: " + ((FileItem) list.getAdapter().getItem(i)).file.getName());

        View root = explorer.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the test runs in.
        File png = new File("target/explorer.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
