/*
 * Full-screen activity that shows one web page. The Intent's "data" extra is parsed as JSON, and
 * its "url" string is loaded into a WebView with JavaScript enabled, a transparent background and
 * the screen kept on.
 */
package cn.tellarel.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.utils.ResourceUtil;

import org.json.JSONObject;

public class WebViewActivity extends Activity {

	private String url;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(ResourceUtil.getLayoutId(this, "webview_activity"));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		webView = (WebView)findViewById(ResourceUtil.getId(this, "webview"));
		// Color 0 is fully transparent, so the layout behind the page shows through.
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClientImpl(this));
		
		final Intent intent = getIntent();
		String intentData = intent.getStringExtra("data");
		// the extra holds a JSON object whose "url" is loaded
		Log.e("boxdebug", "lunbo activity getintent data === " + intentData);
		// finish() does not end onCreate, so after an empty extra or a JSON error execution still
		// reaches the url check below, with url never assigned.
		if (!DeviceUtils.isNotEmpty(intentData)) {
			finish();
		} else {
			try {
				JSONObject jObject = new JSONObject(intentData);
				url = jObject.getString("url");
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
		if (DeviceUtils.isNotEmpty(url)) {
			webView.loadUrl(url);  
		}
	}
}
