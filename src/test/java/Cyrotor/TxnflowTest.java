/*
 * Runs the whole program end to end. Each test starts a local HTTP server on a free port, which
 * records every request's path and query. The sample settings are pointed at that server and a
 * temporary folder, and the test then checks the exact requests and the rows left in table
 * txnflow. setUp empties the table first, so rows() sees only the current test's inserts. ROW
 * shows the expected result of the pipeline: Web-east is mapped to Web, only edges reachable from
 * Web are kept, and the ip map holds every record's tier, including unreachable Batch.
 */
package Cyrotor;

import static org.junit.Assert.assertEquals;

import Cav.ML.Utility.Utils;

import Cyrotor.DataProcessor.DataCollect;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three jobs against PostgreSQL (database, user and password txnflow, as .ci/run makes them)
 * and a flow path API that the test runs on 127.0.0.1, with the sample settings of conf/.
 */
public class TxnflowTest
{
	/**
	 * The start of the sample window in epoch millis; every expected flowpath request is S plus
	 * whole minutes.
	 */
	static final long S = 1767225600000L;
	static final long MINUTE = 60000L;
	// Web-east is the zone's name for Web; Batch is not reachable from Web.
	static final String RECORDS = "[{\"tier\":\"Web-east\",\"ip\":\"10.0.0.7\",\"calls\":[\"App\"]},{\"tier\":\"App\",\"ip\":\"10.0.0.6\",\"calls\":[\"DB\"]},"
			+ "{\"tier\":\"Batch\",\"ip\":\"10.0.0.9\",\"calls\":[\"DB\"]}]";
	/**
	 * rows() sorts the edges and the tier map before comparing, so the order they were stored in
	 * doesn't matter.
	 */
	static final String ROW = "Web|Login|App->DB, Web->App|App:10.0.0.6,Batch:10.0.0.9,Web:10.0.0.7";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	/**
	 * Synchronized because the server's handler thread appends while the test thread reads.
	 */
	List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception
	{
		try(Connection connection = database())
		{
			connection.createStatement().execute("DELETE FROM txnflow");
		}
		// The transaction list holds Login; the flow path API has records only for the window that
		// starts at S, and answers the others with an empty body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String request = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
			requests.add(request);
			// The & after S stops a RangeStartTime that merely begins with S's digits from
			// matching.
			byte[] body = (request.startsWith("/transactions") ? "[\"Login\"]" : request.contains("RangeStartTime=" + S + "&") ? RECORDS : "").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, so an empty reply is sent complete
			// instead of chunked.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void offlineStoresSavedWindowsAndSkipsNamesWithoutHash() throws Exception
	{
		HashMap<String, String> constants = settings();
		String outputDir = constants.get("outputDir") + File.separator;
		new DataCollect().dataWriter(RECORDS, "Web", "Login", outputDir, 1);
		// This copy has no # in its name, so offline must skip it; getting exactly one row proves
		// it was skipped.
		Files.copy(new File(outputDir + "Web#Login#1").toPath(), new File(outputDir + "stray").toPath());
		// writeConf runs after dataWriter, but both use the same outputDir setting, so offline
		// finds the saved file.
		TxnflowMain.main(new String[] {"offline", writeConf(constants)});
		assertEquals(Arrays.asList(ROW), rows());
	}

	@Test
	public void onlineStoresEachWindowAndSavesWhatOfflineReadsBack() throws Exception
	{
		HashMap<String, String> constants = settings();
		File transactions = folder.newFile("transactions");
		Files.write(transactions.toPath(), "Login\n".getBytes(StandardCharsets.UTF_8));
		constants.put("transactionfile", transactions.getPath());
		String ConfigPath = writeConf(constants);
		TxnflowMain.main(new String[] {"online", ConfigPath});
		// The three windows cut the run into 10-minute pieces, with the last one shortened to 25.
		// There is no transactions request because Login came from transactionfile.
		assertEquals(Arrays.asList(flowpath("1001", 0, 10), flowpath("1001", 10, 20), flowpath("1001", 20, 25)), requests);
		assertEquals(Arrays.asList(ROW), rows());
		// Online saves every window, including the two empty ones.
		assertEquals(3, new File(constants.get("outputDir")).list().length);
		TxnflowMain.main(new String[] {"offline", ConfigPath});
		// The offline rerun reads those three files and adds exactly one more row, so empty
		// windows add no row.
		assertEquals(Arrays.asList(ROW, ROW), rows());
	}

	@Test
	public void parallelTakesMasterFromMasterdcinfOrElseFromItsInstance() throws Exception
	{
		HashMap<String, String> constants = settings();
		// Ends the run after one window, as the single flowpath request below shows.
		constants.put("E_Date", "2026-01-01 00:10:00 +0000");
		constants.put("DebugMode", "True");
		HashMap<String, String> tierZoneconstants = Utils.extractProperties("conf/fpgConfig/tierzone.conf", "=");
		new TxnflowOnline(constants, tierZoneconstants, "Web", "127.0.0.1", folder.getRoot() + File.separator, "42").run();
		// In debug mode, the transaction list is asked with testRun 1001 and the flow paths with
		// the passed 42.
		assertEquals(Arrays.asList(transactions("1001"), flowpath("42", 0, 10)), requests);
		assertEquals(Arrays.asList(ROW), rows());

		requests.clear();
		constants.put("DebugMode", "false");
		File masterdcinf = new File(folder.newFolder("fpgConfig"), "masterdcinf.conf");
		// With masterdcinf.conf under ConfigPath's fpgConfig, its masterTestRun 9 goes to the
		// transaction list, while the flow paths use 1001.
		Files.write(masterdcinf.toPath(), ("masterName=127.0.0.1\nmasterTomcatPort=" + server.getAddress().getPort() + "\nmasterProtocol=http\nmasterTestRun=9\n").getBytes(StandardCharsets.UTF_8));
		new TxnflowOnline(constants, tierZoneconstants, "Web", "127.0.0.1", folder.getRoot() + File.separator, "42").run();
		assertEquals(Arrays.asList(transactions("9"), flowpath("1001", 0, 10)), requests);
		assertEquals(Arrays.asList(ROW, ROW), rows());

		// A start date not in Timeformat asks for no window; the end near the epoch keeps the
		// windows few were the start read as the epoch.
		requests.clear();
		constants.put("S_Date", "2026-01-01 00:00:00");
		constants.put("E_Date", "1970-01-01 00:10:00 +0000");
		new TxnflowOnline(constants, tierZoneconstants, "Web", "127.0.0.1", folder.getRoot() + File.separator, "42").run();
		assertEquals(Arrays.asList(transactions("9")), requests);
	}

	/** The sample settings of conf/, pointed at the test's server and folder. */
	HashMap<String, String> settings() throws Exception
	{
		// Both Ip and port point at the test server; outputDir has no trailing separator, so
		// callers append one.
		HashMap<String, String> constants = Utils.extractProperties("conf/fpgConfig/txnflow.conf", "=");
		constants.put("outputDir", folder.getRoot() + "/output");
		constants.put("Logfile", folder.getRoot() + "/logs/");
		constants.put("Ip", "127.0.0.1:" + server.getAddress().getPort());
		constants.put("port", String.valueOf(server.getAddress().getPort()));
		return constants;
	}

	/** Writes the settings, the sample tierzone.conf and a tiers.conf of Web under fpgConfig and returns the ConfigPath. */
	String writeConf(HashMap<String, String> constants) throws Exception
	{
		// Written as "key = value" lines, which extractProperties trims back into the same map.
		// newFolder fails if fpgConfig already exists, so writeConf can run only once per test and
		// not after the parallel test's own fpgConfig.
		StringBuilder conf = new StringBuilder();
		for(String key : constants.keySet())
			conf.append(key).append(" = ").append(constants.get(key)).append('\n');
		File dir = folder.newFolder("fpgConfig");
		Files.write(new File(dir, "txnflow.conf").toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		Files.copy(new File("conf/fpgConfig/tierzone.conf").toPath(), new File(dir, "tierzone.conf").toPath());
		// Only tier Web is listed, with ip 127.0.0.1.
		Files.write(new File(dir, "tiers.conf").toPath(), "Web=127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
		return folder.getRoot() + File.separator;
	}

	String flowpath(String testRun, int fromMinute, int toMinute)
	{
		// Requests are compared as strings, so this must match the program's query, including the
		// parameter order.
		return "/flowpath?testRun=" + testRun + "&btName=Login&RangeStartTime=" + (S + fromMinute * MINUTE) + "&RangeEndTime=" + (S + toMinute * MINUTE) + "&ip=127.0.0.1:" + server.getAddress().getPort();
	}

	String transactions(String testRun)
	{
		return "/transactions?testRun=" + testRun + "&tier=Web&ip=127.0.0.1:" + server.getAddress().getPort();
	}

	static Connection database() throws Exception
	{
		// Fixed credentials; without a reachable server and database, every test fails in setUp.
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/txnflow", "txnflow", "txnflow");
	}

	/** The rows of txnflow as tier|txn|edges|tiermap, the edges and the tier map sorted. */
	static List<String> rows() throws Exception
	{
		ArrayList<String> rows = new ArrayList<String>();
		try(Connection connection = database(); ResultSet result = connection.createStatement().executeQuery("SELECT tier, txn, edges, tiermap FROM txnflow"))
		{
			while(result.next())
				rows.add(result.getString(1) + "|" + result.getString(2) + "|" + sorted(result.getString(3), ", ") + "|" + sorted(result.getString(4), ","));
		}
		return rows;
	}

	static String sorted(String list, String separator)
	{
		// split takes a regex, but ", " and "," contain no special characters, so they split
		// literally.
		String[] parts = list.split(separator);
		Arrays.sort(parts);
		return String.join(separator, parts);
	}
}
