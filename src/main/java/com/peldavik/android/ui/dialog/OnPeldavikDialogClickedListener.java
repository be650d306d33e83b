/*
 * Callback through which a dialog reports either its positive-button text or a negative-button
 * press.
 */
package com.peldavik.android.ui.dialog;

/**
 * Method for event click on Peldavik dialogs
 */
public interface OnPeldavikDialogClickedListener {

    void onClickedPositiveButton(String inputText);

    void onClickedNegativeButton();

}
