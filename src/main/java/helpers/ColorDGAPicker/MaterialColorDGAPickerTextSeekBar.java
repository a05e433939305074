/*
 * Draws a text label above the thumb of a seek bar. Each constructor calls init, which reads an
 * optional text colour, size and fixed label from XML attributes. It then configures the single
 * Paint and measures a sample string to set the top padding. onDraw calls the normal seek bar
 * drawing first, then places the label using that measured Rect and the padding.
 */
package helpers.ColorDGAPicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.galrilix.gps.speedometer.R;

class MaterialColorDGAPickerTextSeekBar extends AppCompatSeekBar {
    private Paint textDGAPaint;
    private Rect textDGARect;
    private float textDGASize;
    private String textDGA;
    private int textDGAColor;

    public MaterialColorDGAPickerTextSeekBar(Context context) {
        super(context);
        init(null);
    }

    public MaterialColorDGAPickerTextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaterialColorDGAPickerTextSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * attrs is null only when the one-argument constructor is used; the attribute block is then
     * skipped, and colour, size and label keep their field defaults.
     */
    private void init(AttributeSet attrs) {
        textDGAPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG |
                        Paint.LINEAR_TEXT_FLAG
        );
        textDGARect = new Rect();
        if (null != attrs) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaterialColorDGAPickerTextSeekBar);
            try {
                textDGAColor = a.getColor(R.styleable.MaterialColorDGAPickerTextSeekBar_textDGAColor, Color.BLACK);
                // When the attribute is absent, the size falls back to 18sp converted to pixels
                // for the current display.
                textDGASize = a.getDimension(R.styleable.MaterialColorDGAPickerTextSeekBar_textDGASize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
                textDGA = a.getString(R.styleable.MaterialColorDGAPickerTextSeekBar_textDGA);
            } finally {
                a.recycle();
            }
        }
        textDGAPaint.setColor(textDGAColor);
        textDGAPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textDGAPaint.setTextSize(textDGASize);
        textDGAPaint.setTextAlign(Paint.Align.CENTER);
        // Measuring a fixed three-digit sample gives one height that does not depend on the
        // current progress, so the padding and baseline stay put while the thumb moves.
        textDGAPaint.getTextBounds("255", 0, 3, textDGARect);
        // Reserve top padding so the label drawn above the thumb fits
        setPadding(getPaddingLeft(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) (textDGARect.height() * 0.6), getResources().getDisplayMetrics()), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Paint.Align.CENTER makes x the label's horizontal centre, so it tracks the thumb's left
        // edge. The baseline is the text height plus a quarter of the top padding: a 20px height
        // with 24px of padding gives y = 20 + 6 = 26. If no label was set, the current progress
        // number is drawn instead.
        c.drawText(null == textDGA ? String.valueOf(getProgress()) : textDGA,
                getThumb().getBounds().left + getPaddingLeft(),
                textDGARect.height() + (getPaddingTop() >> 2),
                textDGAPaint);
    }
}
