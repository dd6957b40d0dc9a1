/*
 * An edit text that applies the app's font in every constructor through CustomTextView.setAppFont,
 * so fields built from layouts or from code share the app's typeface and keep their text style.
 */
package in.qualelix.assessmate.Custom;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        CustomTextView.setAppFont(this);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.setAppFont(this);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.setAppFont(this);
    }
}
