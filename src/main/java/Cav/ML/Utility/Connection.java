/*
 * Fetches a URL and gives back its whole response as text, for DataCollect's transaction list
 * request.
 */
package Cav.ML.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Connection
{
	/**
	 * Sends an HTTP GET to the url and returns the response body.
	 */
	public static String sendhttpGetrequest(String url) throws IOException
	{
		try(InputStream in = new URL(url).openStream())
		{
			// readAllBytes holds the full body in memory, and the bytes are decoded as UTF-8
			// whatever charset the server declares.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
