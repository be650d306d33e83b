/*
 * Stand-in for the emojicon library: a PopupWindow at the bottom of the screen, in the soft
 * keyboard's place, with a backspace button over a grid of the Unicode emoticons (U+1F600 to
 * U+1F64F). It watches the root view's layout to tell whether the soft keyboard is open.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private final View rootView;
    private boolean keyBoardOpen;
    private boolean pendingOpen;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private EmojiconGridView.OnEmojiconClickedListener clickedListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;

        ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null)
                    backspaceListener.onEmojiconBackspaceClicked(v);
            }
        });

        // Only the 80 code points U+1F600 to U+1F64F are offered, on a single page, since the
        // library's category tabs and recent emoji are not imitated here.
        Emojicon[] emojicons = new Emojicon[0x50];
        for (int i = 0; i < emojicons.length; i++)
            emojicons[i] = new Emojicon(0x1F600 + i);
        EmojiconGridView grid = new EmojiconGridView(context, emojicons, new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (clickedListener != null)
                    clickedListener.onEmojiconClicked(emojicon);
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams backspaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.END;
        layout.addView(backspace, backspaceParams);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Follows the root view's layout: when the visible frame leaves more than a fifth of the
     * screen below it, the keyboard is open and its height becomes the popup's height.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                rootView.getWindowVisibleDisplayFrame(frame);
                int screenHeight = rootView.getRootView().getHeight();
                int keyboardHeight = screenHeight - frame.bottom;
                boolean wasOpen = keyBoardOpen;
                keyBoardOpen = keyboardHeight > screenHeight / 5;
                if (keyBoardOpen) {
                    setHeight(keyboardHeight);
                    if (!wasOpen && keyboardListener != null)
                        keyboardListener.onKeyboardOpen(keyboardHeight);
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (wasOpen && keyboardListener != null) {
                    keyboardListener.onKeyboardClose();
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup now if the keyboard is open, else as soon as it opens. */
    public void showAtBottomPending() {
        if (isKeyBoardOpen())
            showAtBottom();
        else
            pendingOpen = true;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        clickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }
}
