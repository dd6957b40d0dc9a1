package in.qualelix.assessmate.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import in.qualelix.assessmate.Utilities.FontCache;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        setAppFont();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAppFont();
    }

    static final String FONT = "fonts/app_font.ttf";

    private void setAppFont() {
        Typeface typeface = isInEditMode() ? null : FontCache.getTypeface(FONT, getContext());
        // The style is passed on so a layout's textStyle (bold, italic) still applies.
        if (typeface != null)
            setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
