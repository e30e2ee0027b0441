/*
 * Lets the user pick a colour in a dialog whose picker starts at the colour passed in. OK passes
 * the picker's colour to the callback set with setOnColorAccepted, if there is one, and closes the
 * dialog; Cancel closes it without calling back.
 */
package com.evdator.videoAssist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

public class ColorDialog extends DialogFragment {

    private ColorAcceptedCallback colorAcceptedCallback = null;
    private ColorPickerView colorPicker;
    private final int color;

    public ColorDialog(int color) {
        this.color = color;
    }

    /**
     * The system re-creates a shown dialog through this constructor (screen turned, process
     * restored); onCreate then closes it.
     */
    public ColorDialog() {
        this(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog has lost its callback and the properties it was picking for.
        if (savedInstanceState != null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.color_dialog, container, false);

        colorPicker = root.findViewById(R.id.select_color);
        // The picker starts on the constructor's colour; a re-created dialog starts at 0.
        colorPicker.setColor(color);

        Objects.requireNonNull(getDialog()).setTitle("Select Color");
        // Tapping outside does not close the dialog, so only OK or Cancel can end it.
        getDialog().setCanceledOnTouchOutside(false);

        root.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // With no callback set, OK only closes the dialog.
            if (colorAcceptedCallback != null) {
                colorAcceptedCallback.colorAccepted(colorPicker.getColor());
            }
            Objects.requireNonNull(getDialog()).dismiss();
            }
        });

        root.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Objects.requireNonNull(getDialog()).dismiss();
            }
        });

        return root;
    }

    /**
     * Set this before the user presses OK; a callback set later misses the press.
     */
    public void setOnColorAccepted(ColorAcceptedCallback callback){
        colorAcceptedCallback = callback;
    }

    public interface ColorAcceptedCallback{
        void colorAccepted(int color);
    }
}
