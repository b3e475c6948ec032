/*
 * A compound alert view: it inflates its layout into itself, shows text in bold, and colours a
 * left border and a tinted background by style. The text and the style are set independently. Each
 * of the four styles gives the border a main colour and the background a lighter paired colour.
 */
package lorvivik.ideappsolutions.com.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import lorvivik.ideappsolutions.com.R;

public class PickAlertView extends RelativeLayout {
    
    public enum Styles {Success, Info, Warning, Danger}
    
    private View leftBorderView;
    private FrameLayout backgroundFrameLayout;
    private TextView textView;
    
    /**
     * All four constructors finish with init, so the child views are bound however the view is
     * created, in code or from XML.
     */
    public PickAlertView(Context context) {
        super(context);
        init(context);
    }
    
    public PickAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public PickAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public PickAlertView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }
    
    private void init(Context context) {
        // With attachToRoot true the inflated views become children of this RelativeLayout, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.view_pick_alert, this, true);
        
        this.leftBorderView = findViewById(R.id.left_border_view);
        this.backgroundFrameLayout = findViewById(R.id.background_frame_layout);
        this.textView = findViewById(R.id.text);
    }
    
    public void setText(String text) {
        Spannable spannableContent = new SpannableString(text);
        // The span runs from 0 to the text's length, so the whole string is bold.
        spannableContent.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.textView.setText(spannableContent);
    }
    
    public void setStyle(Styles style) {
        Integer mainColor = null;
        Integer backgroundColor = null;
        // Each of the four enum constants sets both colour resources; Warning, for example, gives
        // R.color.warning to the border and R.color.warningBackground as the background tint.
        switch (style) {
            case Success:
                mainColor = R.color.success;
                backgroundColor = R.color.successBackground;
                break;
            case Info:
                mainColor = R.color.info;
                backgroundColor = R.color.infoBackground;
                break;
            case Warning:
                mainColor = R.color.warning;
                backgroundColor = R.color.warningBackground;
                break;
            case Danger:
                mainColor = R.color.danger;
                backgroundColor = R.color.dangerBackground;
                break;
        }
        if (mainColor != null) {
            // Colour resource ids are turned into colour values through ContextCompat.getColor
            // with this view's context before they are applied.
            leftBorderView.setBackgroundColor(ContextCompat.getColor(getContext(), mainColor));
            // The tint is applied to a private copy of the background drawable, so other views
            // using the same drawable keep their own colour.
            Drawable wrappedDrawable = DrawableCompat.wrap(this.backgroundFrameLayout.getBackground().mutate());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), backgroundColor));
        }
    }
}
