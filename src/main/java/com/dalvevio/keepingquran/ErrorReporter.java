/*
 * Collects diagnostic details into Parse objects and formats HTTP connection state as text.
 * addErrorDetails writes the failure location, the app version, the exception's stack frames and a
 * fixed set of Build device fields into the given object, then returns that same object so callers
 * can chain a save. It reads the version through the static context, so setContext must run before
 * the first report.
 */
package com.dalvevio.keepingquran;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.parse.ParseObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ErrorReporter {
	private  static Context appContext;
	public static ParseObject addErrorDetails(Exception e, String erorrPlace, ParseObject erorrLog){
		erorrLog.put("Erorr_place",erorrPlace);
		String version;
		try {
			// Throws NullPointerException if setContext has not been called yet.
			version = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			version="aaa";
		}
		erorrLog.put("App_verstion",version);
		// Stores only the stack frames, joined by Arrays.toString; the exception's message is not
		// included.
		erorrLog.put("erorr_megess",Arrays.toString(e.getStackTrace()));
		erorrLog.put("BRAND",Build.BRAND);
		erorrLog.put("DEVICE",Build.DEVICE);
		erorrLog.put("DISPLAY",Build.DISPLAY);
		erorrLog.put("FINGERPRINT",Build.FINGERPRINT);
		erorrLog.put("HARDWARE",Build.HARDWARE);
		erorrLog.put("HOST",Build.HOST);
		erorrLog.put("ID",Build.ID);
		erorrLog.put("MANUFACTURER",Build.MANUFACTURER);
		erorrLog.put("MODEL",Build.MODEL);
		erorrLog.put("PRODUCT",Build.PRODUCT);
		erorrLog.put("SERIAL",Build.SERIAL);
		erorrLog.put("TYPE",Build.TYPE);
		erorrLog.put("USER",Build.USER);

		erorrLog.put("android_verstion",Build.VERSION.RELEASE);

		return erorrLog;
	}

	public static void setContext(Context context) {
		appContext = context;
	}

	public static StringBuilder describeConnection(HttpURLConnection urlConnection) {
		StringBuilder sb = new StringBuilder();
		if (urlConnection!=null) {
			try {
				// If reading the status fails, the exception is printed and the headers are still
				// appended.
				sb.append(urlConnection.getResponseCode()).append(" ").append(urlConnection.getResponseMessage()).append("\n").append(urlConnection.getURL()).append("\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields()
					.entrySet()) {
				// The null key holds the HTTP status line, which is already covered by the line
				// above.
				if (entry.getKey() == null)
					continue;

				sb.append(entry.getKey()).append(": ");

				Iterator<String> it = entry.getValue().iterator();
				if (it.hasNext()) {
					sb.append(it.next());

					// Values are joined with commas, so a header with values a and b becomes Key:
					// a, b.
					while (it.hasNext())
					sb.append(", ").append(it.next());
				}
				sb.append("\n");
			}
		}

        return sb;
    }
}
