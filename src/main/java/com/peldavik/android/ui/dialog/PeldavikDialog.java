/*
 * Shared contract that lets callers show any Peldavik dialog and attach its click callback without
 * knowing the dialog's concrete class.
 */
package com.peldavik.android.ui.dialog;

import android.support.v4.app.FragmentManager;

/**
 * Common methods of Peldavik dialogs
 */
public interface PeldavikDialog {

    void showPeldavikDialog(FragmentManager fragmentManager);

    void setOnPeldavikDialogClickedListener(OnPeldavikDialogClickedListener onPeldavikDialogClickedListener);
}
