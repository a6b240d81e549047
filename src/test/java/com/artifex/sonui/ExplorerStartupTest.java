/*
 * Starts the explorer with no extra files and checks that it opens on the storage section, with
 * that tab selected and four locations listed; App Files is absent because the app's files folder
 * holds no document here.
 */
package com.artifex.sonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.resource.Res;

import org.junit.Test;

import java.util.Arrays;

public class ExplorerStartupTest extends ExplorerTest
{
    @Test
    public void storageSectionListsTheLocations()
    {
        start();
        assertEquals(View.VISIBLE, explorer.findViewById(Res.getIntid("storage_panel")).getVisibility());
        assertEquals(Arrays.asList("My Documents", "Download", "All", "Dropbox"), names());
        assertTrue(explorer.findViewById(Res.getIntid("storage")).isSelected());
    }
}
