/*
 * Sends the given email and password as URL-encoded query parameters in an HTTP request on the
 * thread it is run on. It reads the whole response to standard output and shows a toast for
 * success or failure. Looper.prepare lets a Toast be built off the main thread. Looper.loop at the
 * end then blocks, so that thread keeps running its message loop after the request.
 */
package com.valvatro.neo;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PasswordSender implements Runnable {

	private Context context;
	private String email;
	private String password;

	public PasswordSender(Context context, String email, String password) {
		this.context = context;
		this.email = email;
		this.password = password;
	}

	@Override
	public void run() {
		Looper.prepare();
		try {
			String url = "http://apps.vault.example:7080/IlockApp/ForgotPasswordServlet?email=" + URLEncoder.encode(email, "utf-8") + "&password="
					+ URLEncoder.encode(password, "utf-8");

			URL destUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) destUrl.openConnection();
			conn.setDoOutput(true);
			// Only a read timeout of 8 seconds is set; any exception, including that timeout,
			// shows the connection-error toast.
			conn.setReadTimeout(8 * 1000);
			String responseMsg = "";
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			int ch;
			// Reads character by character until end of stream; the response text is only printed.
			while ((ch = br.read()) != -1) {
				responseMsg += (char) ch;
			}
			System.out.println(responseMsg);

			br.close();
			conn.disconnect();
			Toast.makeText(context, "Password sent. Please check email.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(context, "ERR: Check internet connection.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
		Looper.loop();

	}

}
