/*
 * Lets the user mix a colour on three bars and reports it only when OK is pressed. The bars are
 * the only colour state: getColor rebuilds an opaque colour from their positions, and both the
 * preview and the OK button read it. The bars exist only after onCreate, so getColor must not be
 * called before the dialog is shown.
 */
package helpers.ColorDGAPicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.galrilix.gps.speedometer.R;

/**
 * Colour picker dialog: red, green and blue bars (0 to 255) with a preview; OK hands the colour to
 * the listener, Cancel drops it.
 */
public class ColorDGAPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorDGAChosenListener {
        void onColorChosen(int color);
    }

    /**
     * Used only to place the bars at the start. Any alpha it holds is lost, because the bars carry
     * only red, green and blue.
     */
    private final int initialColor;
    private final OnColorDGAChosenListener listener;
    private SeekBar sbRed, sbGreen, sbBlue;
    private View vColorPreview;

    public ColorDGAPicker(Activity activity, int color, OnColorDGAChosenListener listener) {
        super(activity);
        this.initialColor = color;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView; the platform rejects the
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);
        vColorPreview = findViewById(R.id.vColorPreview);
        sbRed = findViewById(R.id.sbRed);
        sbGreen = findViewById(R.id.sbGreen);
        sbBlue = findViewById(R.id.sbBlue);
        sbRed.setProgress(Color.red(initialColor));
        sbGreen.setProgress(Color.green(initialColor));
        sbBlue.setProgress(Color.blue(initialColor));
        // The listeners are attached after the bars are placed, so placing them does not reach
        // onProgressChanged. The preview is therefore painted once by hand afterwards.
        sbRed.setOnSeekBarChangeListener(this);
        sbGreen.setOnSeekBarChangeListener(this);
        sbBlue.setOnSeekBarChangeListener(this);
        vColorPreview.setBackgroundColor(getColor());
        findViewById(R.id.btnColorCancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.btnColorOk).setOnClickListener(view -> {
            listener.onColorChosen(getColor());
            dismiss();
        });
    }

    public int getColor() {
        // Always opaque. For example, bars at 255, 0 and 0 give 0xFFFF0000.
        return Color.rgb(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every bar movement, whether from the user or not, repaints the preview. The listener
        // hears nothing until OK is pressed.
        vColorPreview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
