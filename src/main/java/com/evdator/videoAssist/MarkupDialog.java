/*
 * Edits a block of markup text in a dialog and returns the final text through a callback each time
 * the dialog stops. The constructor takes the title, the subtitle, the starting text and the
 * helpers that are later passed on to CommandDialog. onCreateView builds the view and fills the
 * text field. Its add button opens a popup in which each entry launches a CommandDialog, and each
 * CommandDialog appends its result as a new line. A second popup runs cut, copy, paste,
 * select-line and select-all on the field. setOnContentAccepted must be called before the dialog
 * first stops, and a dialog restored from saved state closes itself in onCreate.
 */
package com.evdator.videoAssist;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class MarkupDialog extends DialogFragment {
    /**
     * Shown as the dialog's title.
     */
    private final String show;
    /**
     * Shown as the subtitle under the title.
     */
    private final String item;
    /**
     * Starting text placed in the edit field when the view is built.
     */
    private final String markup;
    /**
     * Stays null until setOnContentAccepted runs, and onStop calls it without a null check.
     */
    private AcceptedCallback acceptedCallback = null;
    /**
     * Assigned in onCreateView; the popup handlers and the CommandDialog callbacks read and write
     * the text through it.
     */
    private EditText markupEdit;
    /**
     * Passed only to the mp1 and mp2 command dialogs; the other command types receive null.
     */
    private final NsdHelper nsdHelper;
    /**
     * Passed to every command dialog except the cam one, which receives null.
     */
    private final BitmapLruCache cache;

    /**
     * Only stores the values; nothing is read until onCreateView builds the view.
     */
    public MarkupDialog(String show, String item, String markup, NsdHelper nsdHelper, BitmapLruCache cache) {
        this.show = show;
        this.item = item;
        this.markup = markup;
        this.nsdHelper = nsdHelper;
        this.cache = cache;
    }

    /**
     * The system re-creates a shown dialog through this constructor (screen turned, process
     * restored); onCreate then closes it.
     */
    public MarkupDialog() {
        this(null, null, null, null, null);
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels with the current
     * display metrics. If the theme does not define the attribute, it returns a fixed 96 pixels.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        else
            return 96;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog has no callback; its text was handed back when the old one stopped.
        if (savedInstanceState != null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_edit_markup, container);

        ((RelativeLayout)dialogView.findViewById(R.id.actionBar)).getLayoutParams().height = getActionBarHeight();

        ((TextView)dialogView.findViewById(R.id.title)).setText(show);
        ((TextView)dialogView.findViewById(R.id.subTitle)).setText(item);

        markupEdit = (EditText)dialogView.findViewById(R.id.markup);
        markupEdit.setText(markup);
        // Gives the markup field focus when the dialog opens; this is the same view that
        // markupEdit holds.
        dialogView.findViewById(R.id.markup).requestFocus();

        ((ImageButton)dialogView.findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through the back button removes the fragment, so onStop still runs and
                // the edited text is still handed back.
                getDialog().dismiss();
            }
        });

        final ImageButton addButton = (ImageButton)dialogView.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is anchored to the add button; it is rebuilt on every click, so no
                // menu state carries over between clicks.
                PopupMenu popup = new PopupMenu(getContext(), addButton);
                popup.inflate(R.menu.add_command);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_add_rec:
                                // The first argument is the title. rec, cg and tts dialogs get the
                                // bitmap cache but no NsdHelper.
                                CommandDialog recDialog = new CommandDialog("Add rec command", null, cache, Msg.RECORD);
                                recDialog.setCallback(new CommandDialog.Callback() {
                                    @Override
                                    public void callback(String data) {
                                        // Adds the platform line separator and then the returned
                                        // data. For example, text "a" and data "b" give "a\nb"
                                        // where the separator is "\n". If the field is empty, the
                                        // result starts with a separator.
                                        markupEdit.setText(markupEdit.getText() + System.getProperty("line.separator") + data);
                                        // Moves the cursor to the end of the text, right after the
                                        // line just added.
                                        markupEdit.setSelection(markupEdit.getText().length());
                                    }
                                });
                                // Each type is shown through the activity's fragment manager under
                                // its own tag.
                                recDialog.show(getActivity().getSupportFragmentManager(), "recDialog");
                                return true;
                            case R.id.action_add_mp1:
                                // Only mp1 and mp2 receive the NsdHelper from the constructor.
                                CommandDialog mp1Dialog = new CommandDialog("Add mp1 command", nsdHelper, cache, Msg.MP1);
                                mp1Dialog.setCallback(new CommandDialog.Callback() {
                                    @Override
                                    public void callback(String data) {
                                        markupEdit.setText(markupEdit.getText() + System.getProperty("line.separator") + data);
                                        markupEdit.setSelection(markupEdit.getText().length());
                                    }
                                });
                                mp1Dialog.show(getActivity().getSupportFragmentManager(), "mp1Dialog");
                                return true;
                            case R.id.action_add_mp2:
                                CommandDialog mp2Dialog = new CommandDialog("Add mp2 command", nsdHelper, cache, Msg.MP2);
                                mp2Dialog.setCallback(new CommandDialog.Callback() {
                                    @Override
                                    public void callback(String data) {
                                        markupEdit.setText(markupEdit.getText() + System.getProperty("line.separator") + data);
                                        markupEdit.setSelection(markupEdit.getText().length());
                                    }
                                });
                                mp2Dialog.show(getActivity().getSupportFragmentManager(), "mp2Dialog");
                                return true;
                            case R.id.action_add_cg:
                                CommandDialog cgDialog = new CommandDialog("Add cg command", null, cache, Msg.CG);
                                cgDialog.setCallback(new CommandDialog.Callback() {
                                    @Override
                                    public void callback(String data) {
                                        markupEdit.setText(markupEdit.getText() + System.getProperty("line.separator") + data);
                                        markupEdit.setSelection(markupEdit.getText().length());
                                    }
                                });
                                cgDialog.show(getActivity().getSupportFragmentManager(), "cgDialog");
                                return true;
                            case R.id.action_add_cam:
                                // The cam dialog gets neither the helper nor the cache.
                                CommandDialog camDialog = new CommandDialog("Add cam command", null, null, Msg.CAM);
                                camDialog.setCallback(new CommandDialog.Callback() {
                                    @Override
                                    public void callback(String data) {
                                        markupEdit.setText(markupEdit.getText() + System.getProperty("line.separator") + data);
                                        markupEdit.setSelection(markupEdit.getText().length());
                                    }
                                });
                                camDialog.show(getActivity().getSupportFragmentManager(), "camDialog");
                                return true;
                            case R.id.action_add_tts:
                                CommandDialog ttsDialog = new CommandDialog("Add tts command", null, cache, Msg.TTS);
                                ttsDialog.setCallback(new CommandDialog.Callback() {
                                    @Override
                                    public void callback(String data) {
                                        markupEdit.setText(markupEdit.getText() + System.getProperty("line.separator") + data);
                                        markupEdit.setSelection(markupEdit.getText().length());
                                    }
                                });
                                ttsDialog.show(getActivity().getSupportFragmentManager(), "ttsDialog");
                                return true;
                            default:
                                // Returning false for an unknown id leaves the click unhandled.
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });

        final ImageButton moreButton = (ImageButton)dialogView.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchored to the more button, with the edit actions from the edit_markup menu.
                PopupMenu popup = new PopupMenu(getContext(), moreButton);
                popup.inflate(R.menu.edit_markup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_cut:
                                // Cut, copy, paste and select-all go to the EditText's own
                                // context-menu handler, so the clipboard behaves as it does in the
                                // system text menu.
                                markupEdit.onTextContextMenuItem(android.R.id.cut);
                                return true;
                            case R.id.action_copy:
                                markupEdit.onTextContextMenuItem(android.R.id.copy);
                                return true;
                            case R.id.action_paste:
                                markupEdit.onTextContextMenuItem(android.R.id.paste);
                                return true;
                            // Line selection needs the markup view in the layout to be a
                            // CustomEditText; the cast fails for any other EditText.
                            case R.id.action_selectLine:
                                ((CustomEditText)markupEdit).selectLine();
                                return true;
                            case R.id.action_selectAll:
                                markupEdit.onTextContextMenuItem(android.R.id.selectAll);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.show();
            }
        });

        return dialogView;
    }

    @Override
    public void onStart() {
        // Adds nothing to the default start behaviour.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Reads the text from the dialog's view by id; this is the same field that markupEdit
        // holds.
        EditText editText = (EditText)getDialog().findViewById(R.id.markup);
        // Runs on every stop, for example when the app goes to the background as well as when the
        // dialog closes, so the callback can receive the text more than once.
        acceptedCallback.accepted(editText.getText().toString());
        super.onStop();
    }

    /**
     * Replaces any earlier callback; only the last one set receives the text.
     */
    public void setOnContentAccepted(AcceptedCallback callback) {
        acceptedCallback = callback;
    }

    @Override
    public int getTheme() { return R.style.DlgTheme; }

    /**
     * Receives the full text of the field, including any command lines appended through the add
     * popup.
     */
    public interface AcceptedCallback {
        void accepted(String markup);
    }
}
