/*
 * Keeps the menu behind a password stored in the Main.PREFS_NAME preferences under "password",
 * with "email" beside it. The three menu buttons get their listeners from the start, but only
 * enter makes them visible. The first accepted entry saves what was typed, and later entries must
 * match it.
 */
package com.valvatro.neo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The home screen after Main: asks for the password (on first use it saves the password and the e-mail),
 * then leads to the pictures and videos to lock and to the locked files.
 */
public class Welcome extends Activity implements OnClickListener {

	/**
	 * The buttons that enter makes visible and that onClick routes to the picker or the gallery.
	 */
	private static final int[] MENU = { R.id.pictures, R.id.videos, R.id.lockedFiles };

	private SharedPreferences settings;
	private EditText passwordField;
	private EditText emailField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		settings = getSharedPreferences(Main.PREFS_NAME, Context.MODE_PRIVATE);
		passwordField = (EditText) findViewById(R.id.password);
		emailField = (EditText) findViewById(R.id.email);
		// The e-mail is read only on first use, so once a password is stored its field is hidden.
		if (settings.contains("password")) {
			emailField.setVisibility(View.GONE);
		}
		findViewById(R.id.enter).setOnClickListener(this);
		findViewById(R.id.forgotPassword).setOnClickListener(this);
		for (int id : MENU) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.enter:
				enter(passwordField.getText().toString());
				break;
			case R.id.forgotPassword:
				// PasswordSender runs on its own thread with the stored values, or with empty
				// strings when none are stored.
				new Thread(new PasswordSender(this, settings.getString("email", ""),
						settings.getString("password", ""))).start();
				break;
			case R.id.pictures:
			case R.id.videos:
				Intent intent = new Intent(this, MediaGridView.class);
				intent.putExtra(MediaGridView.VIDEOS, v.getId() == R.id.videos);
				startActivity(intent);
				break;
			case R.id.lockedFiles:
				startActivity(new Intent(this, GalleryView.class));
				break;
		}
	}

	private void enter(String password) {
		if (password.length() == 0) {
			Toast.makeText(this, "Please enter your password.", Toast.LENGTH_SHORT).show();
			return;
		}
		// No stored password means first use, so whatever was typed becomes the password, even
		// with an empty e-mail. Otherwise "guess" typed against a stored "secret" gets the toast
		// and leaves the menu hidden.
		if (!settings.contains("password")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("password", password);
			editor.putString("email", emailField.getText().toString());
			editor.commit();
		} else if (!password.equals(settings.getString("password", null))) {
			Toast.makeText(this, "Wrong password.", Toast.LENGTH_SHORT).show();
			return;
		}
		for (int id : MENU) {
			findViewById(id).setVisibility(View.VISIBLE);
		}
	}
}
