package in.qualelix.assessmate.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import in.qualelix.assessmate.Utilities.FontCache;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        setAppFont();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAppFont();
    }

    private void setAppFont() {
        Typeface typeface = isInEditMode() ? null : FontCache.getTypeface(CustomTextView.FONT, getContext());
        if (typeface != null)
            setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
