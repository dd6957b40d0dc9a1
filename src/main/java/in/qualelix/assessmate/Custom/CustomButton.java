/*
 * A button that applies the app's font in every constructor through CustomTextView.setAppFont, so
 * buttons built from layouts or from code get the same typeface and keep their text style.
 */
package in.qualelix.assessmate.Custom;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        CustomTextView.setAppFont(this);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomTextView.setAppFont(this);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomTextView.setAppFont(this);
    }
}
