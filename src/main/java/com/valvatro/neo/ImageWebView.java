package com.valvatro.neo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows a picture that GalleryView decrypted into a temporary file (the extra TEMP_IMAGE_FILE).
 */
public class ImageWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File file = (File) getIntent().getSerializableExtra("TEMP_IMAGE_FILE");
		WebView webView = new WebView(this);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(Uri.fromFile(file).toString());
		setContentView(webView);
	}
}
