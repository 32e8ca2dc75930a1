/*
 * Loads simple key/value config files into a map, as TxnflowMain does for txnflow.conf,
 * tierzone.conf and tiers.conf.
 */
package Cav.ML.Utility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class Utils
{
	/**
	 * Reads key/value lines split at the first separator, both sides trimmed; blank lines and
	 * lines starting with # are skipped. A missing file throws.
	 */
	public static HashMap<String, String> extractProperties(String path, String separator) throws IOException
	{
		HashMap<String, String> properties = new HashMap<String, String>();
		for(String line : Files.readAllLines(Paths.get(path)))
		{
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#"))
				continue;
			// If a kept line has no separator, indexOf gives -1 and the substring below throws
			// StringIndexOutOfBoundsException.
			int at = line.indexOf(separator);
			// Splitting only at the first separator lets values contain it, so "a = b=c" gives a
			// -> "b=c"; a repeated key keeps the last line's value.
			properties.put(line.substring(0, at).trim(), line.substring(at + separator.length()).trim());
		}
		return properties;
	}
}
