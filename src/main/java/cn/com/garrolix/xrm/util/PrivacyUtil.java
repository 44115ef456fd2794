/*
 * Gates app start on the user's acceptance of the privacy policy. privacyCheck reads the agreement
 * flag; if it is unset, it shows a dialog that cannot be cancelled, and otherwise it goes straight
 * to the login screen and finishes the current activity. Agreeing stores the flag and continues
 * the same way, while refusing opens DNWActivity unless the user is already there or in the
 * no-privacy settings screen. interceptHyperLink makes selected links in the policy text open
 * inside PrivacyWebViewActivity.
 */
package cn.com.garrolix.xrm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.DNWActivity;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.app.PrivacyWebViewActivity;
import cn.com.garrolix.xrm.setting.SystemSettingActivityNoPrivacy;

/**
 * 隐私政策统一方法
 */
public final class PrivacyUtil {

    public final static String CHECKED_PRIVACY = "CHECKED_Privacy1.0";

    public static void privacyCheck(final Activity activity) {
        boolean agreePrivacy = isAgreePrivacy(activity);
        if(!agreePrivacy) {
            privacyShow(activity);
        } else {
            afterAgreedPolicy(activity);
        }
    }

    private static final String AGREED_PRIVACY = "agree_privacy1.0";
    /**
     * Stays null until the first read, so isAgreePrivacy hits preferences once per process. The
     * positive button keeps it in step with the stored value.
     */
    private static Boolean sAgreePrivacy;

    public static boolean isAgreePrivacy(final Activity activity) {
        if (sAgreePrivacy==null) {
            sAgreePrivacy = PreferenceUtils.getBoolean(activity, AGREED_PRIVACY, false);
        }

        return sAgreePrivacy;
    }

    public static void privacyShow(final Activity activity) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so neither back nor a tap outside can close the dialog without a
            // choice.
            builder.setCancelable(false);
            final View convertView = View.inflate(activity, R.layout.privacy_content, null);
            TextView message = convertView.findViewById(R.id.message);
            String protocol = activity.getResources().getString(R.string.privacy_new);
            // The policy string is HTML, so its anchors become URLSpans that interceptHyperLink
            // can find.
            message.setText(Html.fromHtml(protocol));
            message.setEnabled(true);
            message.setClickable(true);
            interceptHyperLink(activity, message);

            builder.setView(convertView);
            //同意按钮
            builder.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The flag is written before navigating, so the next privacyCheck skips
                        // the dialog.
                        PreferenceUtils.setBoolean(activity, AGREED_PRIVACY, true);
                        sAgreePrivacy = true;
                        afterAgreedPolicy(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            //不同意按钮
            builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Refusing in DNWActivity or SystemSettingActivityNoPrivacy does nothing more.
                    // Elsewhere, DNWActivity is opened without finishing the current activity.
                    if (!(activity instanceof DNWActivity) && !(activity instanceof SystemSettingActivityNoPrivacy)) {
                        Intent in = new Intent(activity, DNWActivity.class);
                        activity.startActivity(in);
                    }

                }
            });

            AlertDialog dialog = builder.show();
            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPositive.setEnabled(true);
        } catch (Exception e) {
            // If building or showing the dialog throws, the flow continues as if the user had
            // agreed, but the flag is not stored.
            afterAgreedPolicy(activity);
        }

    }

    /**
     * Calling finish() after starting login removes the current activity from the back stack, so
     * back does not return to it.
     */
    private static void afterAgreedPolicy(Activity activity) {
        //跳转登录页
        activity.startActivity(new Intent(activity, LoginActivity.class));

        activity.finish();
    }

    public static void interceptHyperLink(final Activity activity, TextView textView)
    {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setEnabled(true);
        textView.setClickable(true);


        CharSequence text = textView.getText();

        if (text instanceof Spannable)
        {
            int end = text.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);

            // Text with no URLSpans is left unchanged.
            if (urls.length == 0)
            {
                return;
            }
            // The builder copies the text together with its spans, so the original URLSpans stay
            // and each custom span is laid over the same range.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan span : urls)
            {
                String url = span.getURL();
                if (url.indexOf("auxhome://") == 0 || url.indexOf("file://") == 0)
                    style.setSpan(new CustomUrlSpan(activity, url), sp.getSpanStart(span), sp.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textView.setText(style);

        }
    }

    /**
     * Click target for matched links: it opens PrivacyWebViewActivity with the link in the WEB_URL
     * extra, and draws the text blue without an underline.
     */
    public static class CustomUrlSpan extends ClickableSpan
    {
        private String url;
        private Context context;

        public CustomUrlSpan(Context context, String url)
        {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View widget)
        {
            Intent intent = new Intent(context, PrivacyWebViewActivity.class);
            intent.putExtra(PrivacyWebViewActivity.WEB_URL, url);
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            ds.setUnderlineText(false);
            ds.setColor(Color.BLUE);
        }
    }
}
