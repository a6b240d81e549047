/*
 * Editor-action callback typed to SOEditText, as used by SOEditText.setOnEditorActionListener.
 */
package com.artifex.sonui.editor;

import android.view.KeyEvent;

public interface SOEditTextOnEditorActionListener
{
    boolean onEditorAction(SOEditText v, int actionId, KeyEvent event);
}
