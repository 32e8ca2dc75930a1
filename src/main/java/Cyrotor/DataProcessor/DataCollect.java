/*
 * Gathers the inputs of the transaction-flow graph. It reads saved API outputs back from files,
 * and gets a tier's transaction (bt) names either from a URL template in txnflow.conf or from a
 * plain file. It also writes each fetched window's output as a small JSON file. getTransactions
 * fills the Transactionurl template from the master settings and the tier's own settings.
 * dataWriter's file names (tier#txn#count) and its keys ApiOutput, Txn and Tier form a format that
 * an offline run depends on, so they must stay as they are.
 */
package Cyrotor.DataProcessor;

import Cav.ML.Utility.Connection;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;

public class DataCollect
{
	/**
	 * The file is read as UTF-8 with nothing trimmed, so a trailing newline stays in the text.
	 */
	public String readDataFromFile(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Asks the transaction list URL (Transactionurl) for the bt names of constants' Tier; a failure
	 * gives an empty set.
	 */
	public HashSet<String> getTransactions(HashMap<String, String> constants, HashMap<String, String> masterConfig)
	{
		String url = constants.get("Transactionurl");
		url = url.replace("<IP>", masterConfig.get("masterProtocol") + "://" + masterConfig.get("masterName") + ":" + masterConfig.get("masterTomcatPort"));
		url = url.replace("<TestRun>", masterConfig.get("masterTestRun"));
		url = url.replace("<Tier>", constants.get("Tier"));
		url = url.replace("<Ip>", constants.get("Ip"));
		try
		{
			// An empty body or a literal null makes Gson return null rather than an empty set. A
			// connection error, an HTTP error or JSON that is not a string array falls to the
			// catch.
			return new Gson().fromJson(Connection.sendhttpGetrequest(url), new TypeToken<HashSet<String>>(){}.getType());
		} catch (Exception e)
		{
			e.printStackTrace();
			return new HashSet<String>();
		}
	}

	/**
	 * Reads one bt name a line; a failure gives an empty set.
	 */
	public HashSet<String> gettransactionsfromfile(String path)
	{
		HashSet<String> transactions = new HashSet<String>();
		try
		{
			// Lines are trimmed before being added, so " Login" and "Login" collapse into one
			// entry.
			for(String line : Files.readAllLines(Paths.get(path)))
				if(!line.trim().isEmpty())
					transactions.add(line.trim());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return transactions;
	}

	/**
	 * Saves one window's API output as <dir><tier>#<txn>#<count>, the file that startoffline reads.
	 */
	public void dataWriter(String output, String tier, String txn, String dir, int count) throws IOException
	{
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("ApiOutput", output);
		dataMap.put("Txn", txn);
		dataMap.put("Tier", tier);
		// dir is joined by plain concatenation, so it must end with a separator: out/ plus Web,
		// Login and 1 gives out/Web#Login#1. mkdirs does nothing when the folder already exists.
		new File(dir).mkdirs();
		// Files.write replaces an existing file of the same name, so only count keeps the windows
		// of one tier and txn from overwriting each other.
		Files.write(Paths.get(dir + tier + "#" + txn + "#" + count), new Gson().toJson(dataMap).getBytes(StandardCharsets.UTF_8));
	}
}
