/*
 * Extends the app-compat text field with live highlighting of script command lines and some
 * keyboard shortcuts. A text watcher reruns highlight after every edit, colouring lines whose
 * first word is one of the star commands. onKeyDown adds Ctrl-N to open a new line above the
 * caret, Ctrl-X with no selection to cut the whole line to the system clipboard, and Escape to
 * collapse the selection; a long press sends Escape through the same method. selectLine selects
 * the layout line under the caret.
 */
package com.evdator.videoAssist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Objects;

public class CustomEditText extends AppCompatEditText {

    private final Context context;
    /**
     * Created and attached once by init, which each constructor calls.
     */
    private TextWatcher watcher;
    private void createWatcher() {
        watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable theText) {
                // Passes the text as a String so substring offsets match the span offsets in the
                // Editable.
                CustomEditText.this.highlight(theText, Objects.requireNonNull(CustomEditText.this.getText()).toString());
            }
        };
    }

    public CustomEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed, so the view's own long-press
                // handling still runs after the selection is collapsed.
                onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
                return false;
            }
        });

        createWatcher();
        addTextChangedListener(watcher);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // Marks lines starting with a '*' command word; a trailing backslash continues the line.
    private void highlight(Editable theText, String rawText) {
        // Removes every foreground and background colour span first, including any not added here,
        // so a stale highlight vanishes when a line stops being a command.
        ForegroundColorSpan[] foreSpans = theText.getSpans(0, theText.length(), ForegroundColorSpan.class);
        for (ForegroundColorSpan span : foreSpans) theText.removeSpan(span);

        BackgroundColorSpan[] backSpans = theText.getSpans(0, theText.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : backSpans) theText.removeSpan(span);

        int starIdx = -1;
        boolean fBackslash = false;
        for (int idx = 0; idx < theText.length(); idx++) {
            char theChar = theText.charAt(idx);
            // Only the last star before the line end counts as the start of the span.
            if (theChar == '*') starIdx = idx;
            else if (theChar == '\\') fBackslash = rawText.substring(idx + 1).split("\n", 2)[0].trim().isEmpty();
            else if (theChar == '\n' || (idx == theText.length() - 1)) {
                // At a newline after a trailing backslash the line continues: starIdx is kept and
                // the span grows to the end of the next line. The backslash counts only when
                // nothing but whitespace follows it on its line.
                if (!(theChar == '\n' && fBackslash)) {
                    // A newline is left out of the span, while the last character of the text is
                    // included. Example: for *cam 1 followed by a newline, the star is at 0 and
                    // the newline at 6, so endIdx is 5, then 6 after the increment, and characters
                    // 0 to 5 are coloured.
                    int endIdx = (theChar == '\n') ? idx - 1 : idx;
                    // A newline at index 0 gives endIdx -1 and is skipped.
                    if (starIdx >= 0 && endIdx > 0) {
                        endIdx++;
                        String subStr = rawText.substring(starIdx, endIdx);
                        String firstWord = Utils.getFirstWord(subStr);
                        // Only these six command words are highlighted; a star line with any other
                        // first word is left plain.
                        if (firstWord.equals("*cam") || firstWord.equals("*mp1") || firstWord.equals("*mp2") || firstWord.equals("*cg") || firstWord.equals("*tts") || firstWord.equals("*rec")) {
                            theText.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), starIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            theText.setSpan(new BackgroundColorSpan(Color.argb(80, 220, 220, 220)), starIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // Reset so that a line without its own star is not highlighted from an earlier
                    // one.
                    starIdx = -1;
                }
                fBackslash = false;
            }
        }
    }

    /**
     * Selects the display line holding the selection start, including its trailing newline, since
     * getLineEnd points past it. With wrapping this is one visual row rather than a whole
     * paragraph.
     */
    public void selectLine() {
        int startSelection = this.getSelectionStart();
        Layout layout = this.getLayout();
        int line = layout.getLineForOffset(startSelection);
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);
        this.setSelection(lineStart);
        this.extendSelection(lineEnd);
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Line bounds are computed from the layout for every key, before dispatching on the key
        // code.
        int startSelection = this.getSelectionStart();
        int endSelection = this.getSelectionEnd();
        Layout layout = this.getLayout();
        int line = layout.getLineForOffset(startSelection);
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);

        if (event.isCtrlPressed()) {
            // capture CTRL-N / CTRL-X
            if (code == KeyEvent.KEYCODE_N) {
                // insert a new line above the current one
                this.setSelection(lineStart);
                // The synthetic Enter has no Ctrl flag, so this recursive call reaches the default
                // handling and inserts the newline at the line start.
                return (this.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
            } else if (code == KeyEvent.KEYCODE_X) {
                if (startSelection == endSelection) {
                    this.setSelection(lineStart);
                    this.extendSelection(lineEnd);

                    // put the selected line into the clipboard
                    ClipboardManager clipboard = (ClipboardManager) (context.getSystemService(Context.CLIPBOARD_SERVICE));
                    // Copies the same range that was just selected, so the clipboard gets the line
                    // together with its newline if it has one.
                    ClipData clip = ClipData.newPlainText(null, Objects.requireNonNull(this.getText()).toString().substring(lineStart, lineEnd));
                    clipboard.setPrimaryClip(clip);

                    // A synthetic Delete removes the selected line through the default handling.
                    // When a selection already exists, Ctrl-X is left to the default editor.
                    return (this.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
                } else return super.onKeyDown(code, event);
            } else {
                return super.onKeyDown(code, event);
            }
        } else if (code == KeyEvent.KEYCODE_ESCAPE) {
            // collapse the selection to its start
            this.setSelection(startSelection);
            return super.onKeyDown(code, event);
        } else {
            return super.onKeyDown(code, event);
        }
    }
}
