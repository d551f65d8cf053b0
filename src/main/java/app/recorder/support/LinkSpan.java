/*
 * URL span that, when tapped, opens its URL through WebActivity.start with the context it was
 * built with, and draws in the paint's link colour with no underline; HtmlLinkHelper creates one
 * per link.
 */
package app.recorder.support;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.solvavan.superrecorder.activity.WebActivity;

public class LinkSpan extends URLSpan {
    public final Context context;

    public LinkSpan(HtmlLinkHelper helper, String url, Context ctx) {
        super(url);
        this.context = ctx;
    }

    @Override
    public void onClick(View widget) {
        // URL 打开装好的 WebActivity
        WebActivity.start(context, null, getURL(), null);
    }

    //设置TextView字体和颜色
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        //去除超链接的下划线
        ds.setUnderlineText(false);
    }
}
