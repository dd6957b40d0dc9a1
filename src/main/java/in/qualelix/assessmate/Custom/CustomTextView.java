package in.qualelix.assessmate.Custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import in.qualelix.assessmate.Utilities.FontCache;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
        setAppFont(this);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAppFont(this);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAppFont(this);
    }

    // Buttons and edit texts of the app share this.
    static void setAppFont(TextView view) {
        Typeface typeface = view.isInEditMode() ? null : FontCache.getTypeface("fonts/app_font.ttf", view.getContext());
        // The style is passed on so a layout's textStyle (bold, italic) still applies.
        if (typeface != null)
            view.setTypeface(typeface, view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle());
    }
}
