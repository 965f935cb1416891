/*
 * Only the constructor that takes attributes exists, which is the one layout inflation calls.
 */
package work.mintalk.cm.cstm;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for chat text. URLs, mail addresses and phone numbers in the text set on it become
 * links that open on a tap.
 */
public class AutoLinkTextView extends TextView {

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The mask is applied whenever text is set later, so every setText call re-scans the new
        // text for links.
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // Without LinkMovementMethod, the link spans that autolink adds would not react to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
