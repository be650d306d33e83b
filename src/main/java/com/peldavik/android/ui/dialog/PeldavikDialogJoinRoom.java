/*
 * Shows a titled dialog with two buttons and a single-choice list of two rows, Create New Room and
 * Join a Room. Builder stores the title and button labels in the fragment arguments. onCreateView
 * inflates the layout and wires the buttons, onViewCreated reads the arguments into the views and
 * fills the list, and onStart sizes the window. The picked row's position is kept in
 * selectedPosition, and the positive button reports it as a string after dismissing the dialog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavik.R;

public class PeldavikDialogJoinRoom extends DialogFragment implements PeldavikDialog {
    private TextView textViewTitle;
    private Button buttonNegative;
    private Button buttonPositive;
    private ListView listViewOptional;

    private OnPeldavikDialogClickedListener onPeldavikDialogClickedListener;

    /**
     * Index of the last clicked row. It stays 0 when nothing is clicked, so pressing the positive
     * button straight away reports "0", the Create New Room row.
     */
    private int selectedPosition = 0;

    /**
     * Public for the framework, which recreates the dialog through it with the arguments saved;
     * otherwise instances come from Builder.build(), which sets the arguments that onViewCreated reads.
     */
    public PeldavikDialogJoinRoom() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature must run before the window's content is set, so the title bar is removed
        // here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.peldavik_dialog_rounded_shape);

        View view = inflater.inflate(R.layout.dialog_join_room, container, false);

        textViewTitle = (TextView) view.findViewById(R.id.peldavik_dialog_tittle);
        listViewOptional = (ListView) view.findViewById(R.id.listView_optional_join);
        buttonNegative = (Button) view.findViewById(R.id.peldavik_dialog_negative_button);
        buttonPositive = (Button) view.findViewById(R.id.peldavik_dialog_positive_button);

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then notifies. With no listener set, the press only closes the
                // dialog.
                getDialog().dismiss();
                if (onPeldavikDialogClickedListener != null)
                    onPeldavikDialogClickedListener.onClickedNegativeButton();
            }
        });

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The index is sent as text: clicking Join a Room and then the positive button
                // gives "1".
                if (onPeldavikDialogClickedListener != null)
                    onPeldavikDialogClickedListener.onClickedPositiveButton(selectedPosition+"");
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        // The keys must match those written by Builder.build(). The framework restores the same
        // arguments when it recreates the dialog.
        setTitle(getArguments().getString("title"));
        setPositiveButtonTitle(getArguments().getString("titlePositiveButton"));
        setNegativeButtonTitle(getArguments().getString("titleNegativeButton"));

        // Row order fixes the reported index: 0 for Create New Room, 1 for Join a Room.
        String[] option = { "Create New Room", "Join a Room" };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, option);

        listViewOptional.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewOptional.setAdapter(adapter);
        listViewOptional.setSelection(0);
        listViewOptional.setSelected(true);

        listViewOptional.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a click updates the index. The list's own checked state is tracked
                // separately by CHOICE_MODE_SINGLE.
                selectedPosition = position;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets the window width to 90% of the visible display frame, with height following the
        // content. For example, a 1080 px frame gives 972 px, and the int cast drops any fraction.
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
        // The same "peldavik_dialog" tag is used by every Peldavik dialog, so the FragmentManager
        // cannot tell these dialogs apart by tag.
        show(fragmentManager, "peldavik_dialog");
    }

    public interface PeldavikDialogJoinRoomOnClickListener {
        void onClickPositiveButton(int selectedIndext);
        void onClickedNegativeButton();
    }


    /**
     * Collects the title and button labels and stores them as fragment arguments, so they survive
     * the framework recreating the dialog. A label whose setter is never called is stored as null.
     */
    public static class Builder {
        private PeldavikDialogJoinRoom peldavikDialog;
        private String title;

        private String titlePositiveButton;
        private String titleNegativeButton;


        public Builder(String title) {
            this.title = title;
        }


        public Builder withPositiveButtonTitle(String positiveButtonTitle) {
            this.titlePositiveButton = positiveButtonTitle;
            return this;
        }

        public Builder withNegativeButtonTitle(String negativeButtonTitle) {
            this.titleNegativeButton = negativeButtonTitle;
            return this;
        }


        public PeldavikDialogJoinRoom build() {
            // Each build() creates a new fragment, so one Builder can produce several independent
            // dialogs. The peldavikDialog field only holds the latest one.
            peldavikDialog = new PeldavikDialogJoinRoom();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("titlePositiveButton", titlePositiveButton);
            args.putString("titleNegativeButton", titleNegativeButton);
            peldavikDialog.setArguments(args);
            return peldavikDialog;
        }
    }
}
