/*
 * Sends name/value pairs as a URL-encoded form POST and parses the reply body as one JSON object,
 * turning every failure into a null result.
 */
package es.lorroto.publibike.helper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Calls to the CPNS push registration server.
 */
public class CPNSConnection {

	/**
	 * Posts the pairs as a form; returns the JSON answer, or null when there is none.
	 */
	public static JSONObject connect2CPNS(String url, List<NameValuePair> nameValuePairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : nameValuePairs) {
				// An ampersand goes before every pair except the first, e.g. a=1&b=2.
				if (form.length() > 0)
					form.append('&');
				// A null value is still sent, as an empty one: the pair ("id", null) becomes
				// "id=".
				String value = pair.getValue() == null ? "" : pair.getValue();
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// The reply is decoded as UTF-8. An error status makes getInputStream throw, and a
			// body that is not a JSON object throws JSONException; both end in the catch and
			// return null.
			return new JSONObject(Helper.read(con.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
