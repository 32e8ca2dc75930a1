/*
 * Stand-in for the monitoring server, whose flow path and transaction list APIs can't be had here.
 * Serves the records of a JSON data file on 127.0.0.1:
 *   /flowpath?testRun=&btName=&RangeStartTime=&RangeEndTime=  the records of that run and bt whose
 *     startTime lies in [RangeStartTime, RangeEndTime)
 *   /transactions?testRun=&tier=  the distinct btName of that run's records recorded by that tier
 * Run: java -cp target/txnflow-jar-with-dependencies.jar stubs/FlowPathServer.java stubs/flowpaths.json 8085
 */
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class FlowPathServer
{
	static class Record
	{
		String testRun;
		String btName;
		long startTime;
		String tier;
		String ip;
		ArrayList<String> calls;
	}

	static Record[] records;

	public static void main(String[] args) throws IOException
	{
		records = new Gson().fromJson(Files.readString(Paths.get(args[0])), Record[].class);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/flowpath", exchange ->
		{
			HashMap<String, String> query = query(exchange);
			ArrayList<Record> flowPaths = new ArrayList<Record>();
			for(Record record : records)
				if(record.testRun.equals(query.get("testRun")) && record.btName.equals(query.get("btName"))
						&& record.startTime >= Long.parseLong(query.get("RangeStartTime")) && record.startTime < Long.parseLong(query.get("RangeEndTime")))
					flowPaths.add(record);
			reply(exchange, new Gson().toJson(flowPaths));
		});
		server.createContext("/transactions", exchange ->
		{
			HashMap<String, String> query = query(exchange);
			LinkedHashSet<String> btNames = new LinkedHashSet<String>();
			for(Record record : records)
				if(record.testRun.equals(query.get("testRun")) && record.tier.equals(query.get("tier")))
					btNames.add(record.btName);
			reply(exchange, new Gson().toJson(btNames));
		});
		server.start();
		System.out.println("Stand-in monitoring server on 127.0.0.1:" + args[1] + " with " + records.length + " records");
	}

	static HashMap<String, String> query(HttpExchange exchange)
	{
		HashMap<String, String> query = new HashMap<String, String>();
		for(String pair : exchange.getRequestURI().getRawQuery().split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
		}
		return query;
	}

	static void reply(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
