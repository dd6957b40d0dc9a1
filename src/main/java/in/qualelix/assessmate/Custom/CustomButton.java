package in.qualelix.assessmate.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import in.qualelix.assessmate.Utilities.FontCache;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        setAppFont();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAppFont();
    }

    private void setAppFont() {
        Typeface typeface = isInEditMode() ? null : FontCache.getTypeface(CustomTextView.FONT, getContext());
        if (typeface != null)
            setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
