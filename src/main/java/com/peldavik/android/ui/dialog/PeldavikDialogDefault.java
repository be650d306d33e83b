/*
 * Generic dialog fragment with a title, a message, two buttons and an optional text field,
 * reporting clicks to an OnPeldavikDialogClickedListener. Builder stores every option in the
 * arguments bundle. onCreateView inflates and wires the views, onViewCreated applies the
 * arguments, and onStart sizes the window to 90% of the visible width. Whether the field is shown
 * is kept in withInputMode, which the positive handler reads to decide between passing an empty
 * string and passing the typed text.
 */
package com.peldavik.android.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavik.R;

/**
 * DialogFragment Default for Peldavik. Contain dynamic listener
 */
public class PeldavikDialogDefault extends DialogFragment implements PeldavikDialog {

    private TextView textViewTitle;
    private TextView textViewMessage;
    private Button buttonPositive;
    private Button buttonNegative;
    private EditText editText;
    /**
     * Set only by setDialogUsingInputEditText from the "inputEnabled" argument. When false, the
     * field is hidden and the positive button reports "".
     */
    private boolean withInputMode;
    /**
     * Null until set; every callback site checks for null, so without a listener the buttons only
     * dismiss the dialog.
     */
    private OnPeldavikDialogClickedListener onPeldavikDialogClickedListener;

    /***
     * constructor
     */
    public PeldavikDialogDefault() {

    }

    /***
     * override method @onCreateView()
     *
     * @param inflater inflater xml layout
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // The title feature has to be removed before content is attached, so this is done here
        // rather than in a later callback.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.peldavik_dialog_rounded_shape);

        View view = inflater.inflate(R.layout.dialog_peldavik, container, false);

        //setup
        this.textViewTitle = (TextView) view.findViewById(R.id.peldavik_dialog_tittle);
        this.textViewMessage = (TextView) view.findViewById(R.id.peldavik_dialog_message);
        this.editText = (EditText) view.findViewById(R.id.peldavik_dialog_editText);
        this.buttonNegative = (Button) view.findViewById(R.id.peldavik_dialog_negative_button);
        this.buttonPositive = (Button) view.findViewById(R.id.peldavik_dialog_positive_button);


        this.buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the optional listener is told about the
                // negative press.
                getDialog().dismiss();

                if (onPeldavikDialogClickedListener != null) {
                    onPeldavikDialogClickedListener.onClickedNegativeButton();
                }
            }
        });
        this.buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without input mode the listener always receives this empty string, never the
                // field's contents. An empty field in input mode keeps the dialog open to be corrected.
                String inputText = "";
                if (!withInputMode || !editText.getText().toString().isEmpty()) getDialog().dismiss();
                if (!withInputMode) {
                    if (onPeldavikDialogClickedListener != null) {
                        onPeldavikDialogClickedListener.onClickedPositiveButton(inputText);
                    }
                } else {
                    // In input mode an empty field produces a toast and no callback. Any non-empty
                    // text, including text made only of spaces, is passed on unchanged.
                    if (editText.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "can't be blank", Toast.LENGTH_SHORT).show();
                    } else {
                        if (onPeldavikDialogClickedListener != null) {
                            onPeldavikDialogClickedListener.onClickedPositiveButton(editText.getText().toString());
                        }
                    }
                }
            }
        });
        return view;
    }

    /***
     * Override method after view
     *
     * @param view               view is already initialitation
     * @param savedInstanceState saved instace
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        // Reads every option back from the bundle written by build(), which always stores both
        // booleans. String options left unset arrive as null and leave their views empty.
        setDialogUsingInputEditText(getArguments().getBoolean("inputEnabled"));
        // "editTextEnabled" defaults to true in the Builder, so the field is editable unless
        // withInputEnable(false) was called; a disabled field still shows the text set by
        // setInputText.
        setInputEditTextEnabled(getArguments().getBoolean("editTextEnabled"));
        setTitle(getArguments().getString("title"));
        setHint(getArguments().getString("hint"));
        setMessage(getArguments().getString("message"));
        setPositiveButtonTitle(getArguments().getString("titlePositiveButton"));
        setNegativeButtonTitle(getArguments().getString("titleNegativeButton"));
        // Prefills the field last. When withInputText was never called this is null, which leaves
        // the field empty.
        setInputText(getArguments().getString("inputText"));

    }

    /***
     * set whether the input can be edited
     *
     * @param enabled true if enable
     */
    private void setInputEditTextEnabled(boolean enabled) {
        this.editText.setEnabled(enabled);
    }

    private void setInputText(String text) {
        this.editText.setText(text);
    }

    /***
     * set size start
     */
    @Override
    public void onStart() {
        super.onStart();

        Rect displayRectangle = new Rect();
        Window window = getDialog().getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // 90% of the visible frame width, truncated: a 1000-pixel frame gives a 900-pixel
            // dialog, with height wrapping the content. The transparent drawable replaces the
            // window background set in onCreateView.
            dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9), RelativeLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /***
     * These setters are private.
     * use the { @param Builder } to make custom PeldavikDialog.
     *
     * @param usingInput tag using Edit text, (set view)
     */
    private void setDialogUsingInputEditText(boolean usingInput) {
        // The flag is stored together with the visibility change, so the positive handler's
        // behaviour always matches whether the field is shown. GONE also removes the field from
        // the layout.
        withInputMode = usingInput;
        if (usingInput) {
            this.editText.setVisibility(View.VISIBLE);
        } else {
            this.editText.setVisibility(View.GONE);
        }
    }

    private void setHint(String hint) {
        editText.setHint(hint);
    }

    private void setTitle(CharSequence title) {
        this.textViewTitle.setText(title);
    }

    private void setMessage(String message) {
        this.textViewMessage.setText(message);
    }

    private void setPositiveButtonTitle(String positiveButtonTitle) {
        this.buttonPositive.setText(positiveButtonTitle);
    }

    private void setNegativeButtonTitle(String negativeButtonTitle) {
        this.buttonNegative.setText(negativeButtonTitle);
    }


    @Override
    public void showPeldavikDialog(FragmentManager fragmentManager) {
        // Uses the fixed tag "peldavik_dialog", the same tag PeldavikDialogConfirmPassword uses.
        show(fragmentManager, "peldavik_dialog");
    }

    @Override
    public void setOnPeldavikDialogClickedListener(OnPeldavikDialogClickedListener onPeldavikDialogClickedListener) {
        this.onPeldavikDialogClickedListener = onPeldavikDialogClickedListener;
    }

    public static class Builder {

        private String title;
        private String hint;
        private String message;
        private String titlePositiveButton;
        private String titleNegativeButton;
        private String inputText;
        /**
         * Defaults to false, so the text field stays hidden unless withInput(true) is called.
         */
        private boolean isInputEnabled;
        /**
         * Defaults to true, unlike isInputEnabled, so a shown field is editable unless
         * withInputEnable(false) is called.
         */
        private boolean isEditTextEnabled = true;


        /**
         * Holds the most recently built dialog; each build() call replaces it.
         */
        private PeldavikDialogDefault peldavikDialog;

        /***
         * constructor
         * @param tittle string tittle
         * @param message string message
         */
        public Builder(String tittle, String message) {
            this.title = tittle;
            this.message = message;
        }

        /***
         * method set text when first load
         * @param inputText string message
         * @return this
         */
        public Builder withInputText(String inputText) {
            this.inputText = inputText;
            return this;
        }

        /***
         * method set edittext enabled or not
         * @param enable is enable
         * @return this
         */
        public Builder withInputEnable(boolean enable) {
            // Controls only whether the field accepts edits, not whether it is visible; visibility
            // is chosen by withInput.
            this.isEditTextEnabled = enable;
            return this;
        }

        /**
         * set hint of the edit text
         *
         * @param hintString string of hint
         * @return this
         */
        public Builder withHint(String hintString) {
            this.hint = hintString;
            return this;
        }

        /**
         * set using edit text inside dialog
         *
         * @param isInputEnabled true to show the edit text
         * @return this
         */
        public Builder withInput(boolean isInputEnabled) {
            // Shows the text field and makes the positive button report its text, with empty text
            // rejected by a toast.
            this.isInputEnabled = isInputEnabled;
            return this;
        }

        /**
         * set dialog title button
         *
         * @param titlePositiveButton string of title positive button
         * @return this
         */
        public Builder withPositiveButtonTitle(String titlePositiveButton) {
            this.titlePositiveButton = titlePositiveButton;
            return this;
        }

        /**
         * set dialog title button
         *
         * @param titleNegativeButton string of title negative button
         * @return this
         */
        public Builder withNegativeButtonTitle(String titleNegativeButton) {
            this.titleNegativeButton = titleNegativeButton;
            return this;
        }


        /***
         * build method
         * @return DialogFragment
         */
        public PeldavikDialogDefault build() {
            // Each call creates a new dialog with its own bundle. The keys must match those read
            // in onViewCreated, and both booleans are always written, so neither falls back to a
            // default there.
            peldavikDialog = new PeldavikDialogDefault();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("inputEnabled", isInputEnabled);
            args.putString("titlePositiveButton", titlePositiveButton);
            args.putString("titleNegativeButton", titleNegativeButton);
            args.putString("hint", hint);
            args.putString("inputText", inputText);
            args.putBoolean("editTextEnabled", isEditTextEnabled);
            peldavikDialog.setArguments(args);
            return peldavikDialog;
        }
    }
}
