/*
 * Reads an HTML file from the app's assets, at a path given by the "url" extra, and renders it in
 * a TextView rather than a WebView. Links inside it are passed to PrivacyUtil.interceptHyperLink.
 * The header back button and the hardware back key both end the screen through goBack, which
 * reports RESULT_OK to the caller.
 */
package cn.com.garrolix.xrm.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.PrivacyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

public class PrivacyWebViewActivity extends Activity implements View.OnClickListener {


	private static String ServerUrl = "";
	private TextView mHeaderTitleView;
	private TextView txtView;
	private Stack<String> stack = new Stack<String>();
	public static final String WEB_URL = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity_webview);
		initViews();
	}

	protected void initViews() {
		View headerView = findViewById(R.id.layout_header);

		mHeaderTitleView = (TextView) headerView.findViewById(R.id.txt_header_title);
		View backButton = headerView.findViewById(R.id.btn_goback);
		backButton.setOnClickListener(PrivacyWebViewActivity.this);

		headerView.setVisibility(View.VISIBLE);
		txtView = (TextView) findViewById(R.id.privacy_view);
		String path = getIntent().getStringExtra(WEB_URL);
		if(path.startsWith("auxhome://")){
			path = path.replace("auxhome://","");
		}


		BufferedReader bf = null;
		try {
			InputStream fin = getResources().getAssets().open(path);
			bf = new BufferedReader(new InputStreamReader(fin));
			StringBuffer buffer = new StringBuffer();
			String line;
			while ((line = bf.readLine()) != null) {
				// Lines are joined without newlines, so the layout depends on the HTML tags, not
				// on line breaks in the file.
				buffer.append(line);
			}
			String html = buffer.toString();
			txtView.setText(Html.fromHtml(html));
		} catch (IOException e) {
			// A missing or unreadable asset is rethrown unchecked, which ends initViews at this
			// point.
			throw new RuntimeException(e);
		}finally{
			 if(bf != null){
			 	try{
			 		bf.close();
				}catch (IOException e){
			 		ToastUtils.shortToast(this,"打开隐私协议失败"+e.getMessage());
				}
			 }
		}
		// Runs after setText, because it works on the text that has just been rendered.
		PrivacyUtil.interceptHyperLink(this, txtView);

	}

	private void   Load(String url) {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events of the back key are consumed, but goBack runs only on the
		// down event, so the activity finishes once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				goBack();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	public void onClick(View v) {
		goBack();
	}

	private void goBack() {
		// The result is RESULT_OK whichever way the user leaves the screen.
		setResult(RESULT_OK);
		finish();
	}
}
