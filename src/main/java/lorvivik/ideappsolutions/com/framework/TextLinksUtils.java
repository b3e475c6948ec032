package lorvivik.ideappsolutions.com.framework;

import android.content.Context;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * A classe TextLinksUtils é uma utilidade que facilita a configuração de links em TextViews ou CheckBoxes.
 */
public class TextLinksUtils {

    /**
     * Configura um TextView para que exiba um texto a ser clicado.
     * @param context O contexto a partir do qual a função é chamada.
     * @param textView O componente TextView onde será atribuído o texto.
     * @param stringResourceId String resource com os spans.
     * @param clickableSpan A ação que será efetuada quando o texto for clicado.
     */
    public static void configurarLinkTextView(Context context, TextView textView, int stringResourceId,
                                              ClickableSpan clickableSpan) {
        textView.setText(configureSpannableString(context, stringResourceId, clickableSpan));
        // Without LinkMovementMethod the ClickableSpan is drawn but does not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Configura um CheckBox para que exiba um texto a ser clicado.
     * @param context O contexto a partir do qual a função é chamada.
     * @param checkBox O componente CheckBox onde será atribuído o texto.
     * @param stringResourceId String resource com os spans.
     * @param clickableSpan A ação que será efetuada quando o texto for clicado.
     */
    public static void configurarLinkCheckBox(Context context, CheckBox checkBox, int stringResourceId,
                                              ClickableSpan clickableSpan) {
        checkBox.setText(configureSpannableString(context, stringResourceId, clickableSpan));
        // CheckBox extends TextView, so the same link behaviour applies. A tap on the link text
        // may also toggle the box.
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static SpannableString configureSpannableString(Context context, int stringResourceId,
                                                            ClickableSpan clickableSpan) {
        // The cast requires the resource to contain markup, for example an <annotation> tag. A
        // plain string with no spans comes back as a String, and the cast then throws
        // ClassCastException.
        SpannedString s = (SpannedString) context.getText(stringResourceId);
        // Annotation spans come from <annotation> tags in the string resource and mark which part
        // of the text becomes clickable.
        Annotation[] annotations = s.getSpans(0, s.length(), Annotation.class);

        SpannableString spannableString = new SpannableString(s);
        // Only the first annotation is used. Without any annotation the text is shown with no
        // link.
        if (annotations.length > 0) {
            Annotation annotation = annotations[0];
            // The positions are taken from the original spanned text. The copy keeps the same
            // character offsets, so they stay valid. EXCLUSIVE_EXCLUSIVE stops text inserted at
            // either edge from joining the link.
            spannableString.setSpan(clickableSpan, s.getSpanStart(annotation),
                    s.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }
}
