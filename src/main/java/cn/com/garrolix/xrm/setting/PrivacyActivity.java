package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.xrm.R;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void initViews() {
        TextView privacy = (TextView)findViewById(R.id.content);
        // Without a movement method, link spans in the text are displayed but do not respond to
        // taps.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The back action only closes this screen.
     */
    @Override
    public void goBack(View v){
        finish();
    }
}
