/*
 * Turns an HTML string into styled text for a TextView, replacing every URLSpan with a LinkSpan
 * over the same range and with the same flags, so a tapped link opens inside the app instead of
 * through the plain URLSpan behaviour.
 */
package app.recorder.support;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

public class HtmlLinkHelper {

    public void setHtmlWithLinks(TextView tv, String html) {
        // Without this movement method, taps on the text would never reach the spans' onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder builder =
                new SpannableStringBuilder(Html.fromHtml(html));
        //必须通过Html.fromHtml()将源码里的html标签都提前转换为相应的格式
        URLSpan[] urls = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan u : urls) {
            Context ctx = tv.getContext();
            int spanStart = builder.getSpanStart(u);
            int spanEnd = builder.getSpanEnd(u);
            int spanFlags = builder.getSpanFlags(u); // 得到span flag 以便设置到新的span上
            LinkSpan span = new LinkSpan(this, u.getURL(), ctx);
            builder.removeSpan(u);
            builder.setSpan(span, spanStart, spanEnd, spanFlags);
        }
        tv.setText(builder);
    }

}
