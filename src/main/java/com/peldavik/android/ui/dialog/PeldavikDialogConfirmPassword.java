/*
 * Dialog fragment that collects a current and a new password and hands both to an
 * OnPeldavikDialogClickedListener as a single string. Builder packs the title, message and button
 * labels into the arguments bundle. onCreateView inflates the layout and wires the buttons and the
 * show-password checkboxes, onViewCreated copies the arguments onto the views, and onStart sizes
 * the window. The listener is optional; when none is set, both buttons only dismiss the dialog.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavik.R;

/**
 * DialogFragment for Peldavik asking the current and new password. Contain dynamic listener
 */
public class PeldavikDialogConfirmPassword extends DialogFragment implements PeldavikDialog {

    private TextView textViewTitle;
    private TextView textViewMessage;
    private Button buttonPositive;
    private Button buttonNegative;
    private EditText editTextPasswordNew;
    private EditText editTextPasswordCurrent;
    private CheckBox checkBoxCurrent;
    private CheckBox checkBoxNew;
    /**
     * Null until setOnPeldavikDialogClickedListener is called. Both button handlers check for null,
     * so an unset listener simply means no callback.
     */
    private OnPeldavikDialogClickedListener listener;

    /***
     * constructor
     */
    public PeldavikDialogConfirmPassword() {

    }

    /***
     * override method @onCreateView()
     *
     * @param inflater inflater xml layout
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // A window feature must be requested before content is added, which is why this happens
        // here, before the layout is inflated and attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.peldavik_dialog_rounded_shape);

        View view = inflater.inflate(R.layout.dialog_peldavik_confirm_password, container, false);

        //setup
        this.textViewTitle = (TextView) view.findViewById(R.id.peldavik_dialog_tittle);
        this.textViewMessage = (TextView) view.findViewById(R.id.peldavik_dialog_message);
        this.editTextPasswordCurrent = (EditText) view.findViewById(R.id.peldavik_dialog_password_current);
        this.editTextPasswordNew = (EditText) view.findViewById(R.id.peldavik_dialog_password_new);
        this.buttonNegative = (Button) view.findViewById(R.id.peldavik_dialog_negative_button);
        this.buttonPositive = (Button) view.findViewById(R.id.peldavik_dialog_positive_button);
        checkBoxCurrent = (CheckBox) view.findViewById(R.id.seeCurrentPassword);
        checkBoxNew = (CheckBox) view.findViewById(R.id.seeNewPassword);

        editTextPasswordCurrent.setHint("Current password");
        editTextPasswordNew.setHint("New password");

        // Toggling a checkbox swaps the field's input type, both with the text class: checked
        // shows the password (visible-password variation), unchecked hides it again.
        checkBoxCurrent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    editTextPasswordCurrent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editTextPasswordCurrent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        checkBoxNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editTextPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        this.buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener is notified, so the callback runs
                // while the dialog is already closing.
                getDialog().dismiss();

                if (listener != null) {
                    listener.onClickedNegativeButton();
                }
            }
        });
        this.buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getDialog().dismiss();
                if (listener != null) {
                    // Gives the current password's length and a semicolon, then both fields, current
                    // first: current "a;c" and new "xyz" reach the listener as "3;a;cxyz", so either
                    // may hold a semicolon. Neither field is checked for content, so an empty
                    // current field with "xyz" gives "0;xyz".
                    listener.onClickedPositiveButton(editTextPasswordCurrent.length()+";"+editTextPasswordCurrent.getText().toString()+editTextPasswordNew.getText().toString());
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
        // Runs after onCreateView, so every view the setters below touch is already bound. It
        // relies on getArguments() being non-null, which build() always ensures.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        // setup action (=for dynamic)
        setTitle(getArguments().getString("title"));
        setMessage(getArguments().getString("message"));
        setPositiveButtonTitle(getArguments().getString("titlePositiveButton"));
        // Builder never sets a "hint" value and none is read here, so the field hints stay the
        // fixed ones set in onCreateView.
        setNegativeButtonTitle(getArguments().getString("titleNegativeButton"));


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
            // Width is 90% of the window's visible display frame, truncated to int: a
            // 1000-pixel-wide frame gives 900. Height wraps the content, and the transparent
            // drawable replaces the window background set in onCreateView.
            dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9), RelativeLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /***
     * These setters are private.
     * use the { @param Builder } to make custom PeldavikDialog.
     *
     * @param title title of dialog
     */
    private void setTitle(CharSequence title) {
        // These setters write straight to views, so they are valid only after onCreateView has
        // assigned the fields; a null text leaves the view showing no text.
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
    public void setOnPeldavikDialogClickedListener(OnPeldavikDialogClickedListener listener) {
        this.listener = listener;
    }


    @Override
    public void showPeldavikDialog(FragmentManager fragmentManager) {
        // Shown under the fixed tag "peldavik_dialog", the same tag PeldavikDialogDefault uses, so a
        // lookup by that tag cannot tell the two dialogs apart.
        show(fragmentManager, "peldavik_dialog");
    }

    public interface OnNegativeButtonClickedListener {
        void onClick();
    }

    public interface OnPositiveButtonClickedListener {
        void onClick(String one, String two);
    }

    /***
     * Peldavik Dialog Builder
     * must be set
     * 1. Tittle
     * 2. Message
     * 3. Positive &  Negative Button
     */

    public static class Builder {

        /**
         * Labels collected by the constructor and the with methods; any left unset is stored as
         * null in the bundle.
         */
        private String title;
        private String hint;
        private String message;
        private String titlePositiveButton;
        private String titleNegativeButton;


        /**
         * Holds the most recently built dialog; each build() call replaces it with a new instance.
         */
        private PeldavikDialogConfirmPassword peldavikDialog;

        /***
         * constructor
         * @param tittle string tittle
         * @param message string message
         */
        public Builder(String tittle, String message) {
            this.title = tittle;
            this.message = message;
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
        public PeldavikDialogConfirmPassword build() {
            // Each call creates a new dialog and a new argument bundle, so one builder can produce
            // several independent dialogs.
            peldavikDialog = new PeldavikDialogConfirmPassword();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("titlePositiveButton", titlePositiveButton);
            args.putString("titleNegativeButton", titleNegativeButton);
            args.putString("hint", hint);
            // The keys written here must match the ones onViewCreated reads; a mismatched key
            // would reach the views as null.
            peldavikDialog.setArguments(args);
            return peldavikDialog;
        }
    }
}
