/*
 * Shows a dialog with a title, a message, a text view holding a link, and two buttons, and hands
 * back that link text when the positive button is pressed. Builder writes the five strings into
 * the fragment arguments. onCreateView inflates the layout, finds the views and wires the buttons,
 * onViewCreated copies the arguments into the views, and onStart widens the window. Both callbacks
 * run after the dialog is dismissed and are skipped if no listener has been set.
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
import android.widget.TextView;

import com.peldavik.R;

public class PeldavikDialogShareSecretLink extends DialogFragment implements PeldavikDialog {

    private TextView textViewTitle;
    private TextView textViewMessage;
    private TextView textViewSecretLink;
    private Button buttonNegative;
    private Button buttonPositive;

    private OnPeldavikDialogClickedListener onPeldavikDialogClickedListener;

    private boolean withInputMode = false;

    public interface PeldavikDialogSecretLinkOnClickListener {
        void onClick();
    }

    public interface PeldavikDialogWithInputOnClickListener {
        void onClick(String editTextValue);
    }

    /**
     * Public for the framework, which recreates the dialog through it with the arguments saved;
     * otherwise instances come from Builder.build(), which supplies the arguments that
     * onViewCreated needs.
     */
    public PeldavikDialogShareSecretLink() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removing the title bar has to happen before content is added to the window, so it is
        // done in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.peldavik_dialog_rounded_shape);

        View view = inflater.inflate(R.layout.dialog_peldavik_secret_link, container, false);

        textViewTitle = (TextView) view.findViewById(R.id.peldavik_dialog_tittle);
        textViewMessage = (TextView) view.findViewById(R.id.peldavik_dialog_message);
        textViewSecretLink = (TextView) view.findViewById(R.id.peldavik_dialog_secret_link);
        buttonNegative = (Button) view.findViewById(R.id.peldavik_dialog_negative_button);
        buttonPositive = (Button) view.findViewById(R.id.peldavik_dialog_positive_button);


        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative press closes the dialog and reports only that the press happened.
                getDialog().dismiss();
                if (onPeldavikDialogClickedListener != null) {
                    onPeldavikDialogClickedListener.onClickedNegativeButton();
                }
            }
        });

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The value is read from the link view at press time. Nothing in this class
                // changes that view after onViewCreated, so the value equals the secretLink
                // argument.
                if (onPeldavikDialogClickedListener != null) {
                    onPeldavikDialogClickedListener.onClickedPositiveButton(textViewSecretLink.getText().toString());
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the shared dialog_animation style to this dialog's window.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        // Keys match those written by Builder.build(). A null value, such as an unset button
        // label, shows as empty text.
        setTitle(getArguments().getString("title"));
        setSecretLink(getArguments().getString("secretLink"));
        setMessage(getArguments().getString("message"));
        setPositiveButtonTitle(getArguments().getString("titlePositiveButton"));
        setNegativeButtonTitle(getArguments().getString("titleNegativeButton"));

    }


    /**
     * Shows the link as plain text. This text is what the positive button hands back.
     */
    private void setSecretLink(String secret_link) {
            textViewSecretLink.setText(secret_link);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window becomes 90% of the visible frame width, truncated by the int cast: 720 px
        // gives 648, and 1081 px gives 972.
        Rect displayRectangle = new Rect();
        Window window = getDialog().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            // This transparent background replaces the rounded-shape drawable set in onCreateView.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    private void setTitle(CharSequence title) {
        textViewTitle.setText(title);
    }

    private void setMessage(String message) {
        textViewMessage.setText(message);
    }

    private void setPositiveButtonTitle(String str_positiveButton) {
        buttonPositive.setText(str_positiveButton);
    }

    private void setNegativeButtonTitle(String str_negativeButton) {
        buttonNegative.setText(str_negativeButton);
    }

    @Override
    public void setOnPeldavikDialogClickedListener(OnPeldavikDialogClickedListener onPeldavikDialogClickedListener) {
        this.onPeldavikDialogClickedListener = onPeldavikDialogClickedListener;
    }

    @Override
    public void showPeldavikDialog(FragmentManager fragmentManager) {
        show(fragmentManager, "peldavik_dialog");
    }

    /**
     * The title, message and link are taken as constructor arguments. Button labels stay null
     * unless their setters are called; TYPE_JOIN_WITH_ROOM_CODE in the factory sets only the
     * positive label.
     */
    public static class Builder {
        private PeldavikDialogShareSecretLink peldavikDialog;
        private String title;
        private String message;
        private String secretLink;

        private String titlePositiveButton;
        private String titleNegativeButton;


        public Builder(String title, String message, String secretLink) {
            this.title = title;
            this.message = message;
            this.secretLink = secretLink;
        }


        public Builder withPositiveButtonTitle(String positiveButtonTitle) {
            this.titlePositiveButton = positiveButtonTitle;
            return this;
        }

        public Builder withNegativeButtonTitle(String negativeButtonTitle) {
            this.titleNegativeButton = negativeButtonTitle;
            return this;
        }


        public PeldavikDialogShareSecretLink build() {
            // Creates a new fragment on each build(). The arguments are attached here, before
            // show() later adds the fragment, since arguments must be set before the fragment is
            // added.
            peldavikDialog = new PeldavikDialogShareSecretLink();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("secretLink", secretLink);
            args.putString("titlePositiveButton", titlePositiveButton);
            args.putString("titleNegativeButton", titleNegativeButton);
            peldavikDialog.setArguments(args);
            return peldavikDialog;
        }
    }
}
