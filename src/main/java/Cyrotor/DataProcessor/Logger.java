/*
 * Appends log messages as lines to a file whose path the caller chooses.
 */
package Cyrotor.DataProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class Logger
{
	/**
	 * Appends the message as one line to the file, creating its folder when missing.
	 */
	public static void Log(String file, String message) throws IOException
	{
		// Taking the absolute path makes getParentFile non-null even for a bare name like run.log.
		File logFile = new File(file).getAbsoluteFile();
		logFile.getParentFile().mkdirs();
		// CREATE with APPEND makes the file on the first write and appends after that; each call
		// opens and closes the file.
		Files.write(logFile.toPath(), (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
