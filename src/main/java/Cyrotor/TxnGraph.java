/*
 * Builds transaction flow graphs for tiers and stores them in the database, either from saved
 * response files (startoffline) or by querying a flow-path API window by window (startonline).
 * Both paths pass each JSON response through DataParcer.parsing. They then read the tier-to-IP map
 * from that same parser, filter the tier name, and hand any non-empty flow map to addToDB, which
 * writes one TxnFlow row. The online path also writes each response into the outputDir directory
 * that the offline path reads. startonline stores the current tier in the caller's constants map
 * under "Tier", so that key is changed after it returns.
 */
package Cyrotor;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.DataProcessor.DataParcer;
import Cyrotor.DataProcessor.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.psql.ExecuteQuery;
import db.schema.TxnFlow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TxnGraph
{
	/**
	 * Handles each regular file directly inside outputDir and skips subdirectories; outputDir must
	 * be an existing directory, since listFiles gives null otherwise. Each file must hold a JSON
	 * object of string values with ApiOutput, Txn and Tier keys. Any exception for one file is
	 * printed with its path, and the loop moves on to the next file.
	 */
	public void startoffline(HashMap<String, String> constants,HashMap<String, String> tierZoneconstants,HashSet<String> tierSet )
	{
		DataCollect dc = new DataCollect();
		File[] path = new File(constants.get("outputDir")).listFiles();
		for(final File file : path)
			if(file.isFile()) 
				try
				{
					DataParcer dPreProc = new DataParcer();
					System.out.println(file.getName());
					// For a name like ab#cd#ef, trtxn[1] is cd. A name without '#' makes the log
					// line below throw after parsing, so that file is never stored.
					String[] trtxn = file.getName().split("#");
					HashMap<String, String> dataMap = new Gson().fromJson(dc.readDataFromFile(file),new TypeToken<HashMap<String, String>>(){}.getType());
					HashMap<String, HashSet<String>> FlowMap = dPreProc.parsing(dataMap.get("ApiOutput"),constants,tierZoneconstants,dataMap.get("Txn"),dataMap.get("Tier"));
					HashMap<String, String> tierIpmap = dPreProc.getTierIpmap();
					Logger.Log(constants.get("Logfile")+dataMap.get("Tier")+"#Txnflowlogs.log", " Txn = " + trtxn[1] + " Graph Size = " + FlowMap.size());
					String tier = dPreProc.getFilteredTier(dataMap.get("Tier"),constants,tierZoneconstants);
					if(FlowMap.size()>0)
						addToDB(FlowMap,tierIpmap,constants,dataMap.get("Txn"),tier,file.getName());
					System.out.println("***********************************");
				} catch (Exception e)
				{
					e.printStackTrace();
					System.out.println(file.toString());
				}
		System.out.println("Process Completed");
	}
	/**
	 * For each tier in tierSet and each of its transactions, walks the S_Date..E_Date range in
	 * windows of hittimeinterval minutes. It calls the Rootflowpathurl API once per window, stores
	 * any non-empty graph and writes the raw response to outputDir. apisleeptimemillis,
	 * txnsleeptimemillis and tiersleeptimemillis are slept after each window, transaction and tier
	 * respectively.
	 */
	public void startonline(HashMap<String, String> constants,HashMap<String, String> tierZoneconstants,HashSet<String> tierSet ) throws Exception
	{
		DataCollect dc = new DataCollect();
		HashSet<String> transactions = new HashSet<String>();
		// Minutes to milliseconds: hittimeinterval 15 gives 15*60*1000 = 900000.
		long timeintervalms = Integer.parseInt(constants.get("hittimeinterval"))*60*1000;
		long apisleeptimemillis = Long.parseLong(constants.get("apisleeptimemillis"));
		long txnsleeptimemillis = Long.parseLong(constants.get("txnsleeptimemillis"));
		long tiersleeptimemillis = Long.parseLong(constants.get("tiersleeptimemillis"));
		long startCurrMillis = System.currentTimeMillis();
		System.out.println("started at: "+startCurrMillis);
		for(String tierStr: tierSet) 
		{
			// All later lookups read the current tier from constants under this key, and it keeps
			// the last tier after the loop.
			constants.put("Tier", tierStr);
			
			if(constants.get("transactionfile").equalsIgnoreCase("NA"))
				// get transaction from api
				transactions = dc.getTransactions(constants,Constants.masterConfig);
			else
				// get the transactions from the file 
				transactions = dc.gettransactionsfromfile(constants.get("transactionfile"));
			for(String txn: transactions)
			{
				System.out.println("getting data for Transaction: "+txn);
				// Parsed again for every transaction because the window loop advances startmillis
				// in place.
				long startmillis = TimeMorpher.dateToMillis(constants.get("S_Date"), constants.get("Timeformat"));
				long endmillis = TimeMorpher.dateToMillis(constants.get("E_Date"), constants.get("Timeformat"));	
				long temptime = 0;
				// System.exit ends the whole JVM, not only this method.
				if(startmillis > endmillis)
				{
					System.out.println("Check start and end time");
					System.exit(1);
				}
				int count = 1;
				// Trace with interval 900000, start 0 and end 2000000: requests cover 0-900000,
				// then 900000-1800000. Then 1800000+900000 is not below the end, so the last
				// request covers 1800000-2000000 and sets temptime to the end. Equal start and end
				// give one request over an empty range.
				while(temptime != endmillis)
				{
					String jsonoutput ="";
					if(startmillis+timeintervalms<endmillis)
					{	
						temptime = startmillis+timeintervalms;
						String txnurl=constants.get("Rootflowpathurl");
						txnurl=txnurl.replace("<IP>",Constants.masterConfig.get("masterProtocol")+"://" +Constants.masterConfig.get("masterName")+":"+Constants.masterConfig.get("masterTomcatPort"));
						txnurl=txnurl.replace("<RangeStartTime>",String.valueOf(startmillis) );
						txnurl=txnurl.replace("<RangeEndTime>",String.valueOf(temptime) );
						txnurl=txnurl.replace("<btName>", txn);
						txnurl=txnurl.replace("<TestRun>", constants.get("TestRun"));
						txnurl=txnurl.replace("<Ip>", constants.get("Ip"));
						// Runs after every placeholder is filled, so spaces inside values such as
						// transaction names are sent as %20 and double quotes are dropped.
						txnurl=txnurl.replace(" ", "%20").replace("\"", "");
						System.out.println("going to hit:"+txnurl+" count: "+count);
						long start = System.currentTimeMillis();
						try {
							// A failed request leaves jsonoutput empty; it is still parsed below
							// and the window still advances.
							jsonoutput = Connection.sendhttpGetrequest(txnurl);
						} catch (Exception e) {
							e.printStackTrace();
						}
						long end = System.currentTimeMillis();
						// Integer division, so any response under one minute prints 0.
						System.out.println("Time taken(min) for response by api:"+(end-start)/(1000*60));
						startmillis = temptime;
					}
					else
					{
						String txnurl=constants.get("Rootflowpathurl");
						txnurl=txnurl.replace("<IP>",Constants.masterConfig.get("masterProtocol")+"://" +Constants.masterConfig.get("masterName")+":"+Constants.masterConfig.get("masterTomcatPort"));
						txnurl=txnurl.replace("<RangeStartTime>",String.valueOf(startmillis) );
						txnurl=txnurl.replace("<RangeEndTime>",String.valueOf(endmillis) );
						txnurl=txnurl.replace("<btName>", txn);
						txnurl=txnurl.replace("<TestRun>", constants.get("TestRun"));
						txnurl=txnurl.replace("<Ip>", constants.get("Ip"));
						txnurl=txnurl.replace(" ", "%20").replace("\"", "");
						
						System.out.println("going to hit:"+txnurl+" count: "+count);
						long start = System.currentTimeMillis();

						try
						{
							jsonoutput = Connection.sendhttpGetrequest(txnurl);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						long end = System.currentTimeMillis();
						System.out.println("Time taken(min) for response by api:"+(end-start)/(1000*60));
						temptime = endmillis;
					}
				    // count rises only when parsing, the database write and dataWriter all finish
				    // without an exception, so it numbers stored windows, not requests.
				    try {
				    	DataParcer dPreProc = new DataParcer();
						HashMap<String, HashSet<String>> FlowMap = dPreProc.parsing(jsonoutput,constants,tierZoneconstants,txn,constants.get("Tier"));
						HashMap<String, String> tierIpmap = dPreProc.getTierIpmap();
						Logger.Log(constants.get("Logfile")+constants.get("Tier")+"#Txnflowlogs.log", " Txn = " + txn + " Graph Size = " + FlowMap.size());
						String tier = dPreProc.getFilteredTier(constants.get("Tier").trim(),constants,tierZoneconstants);
						if(FlowMap.size()>0)
							addToDB(FlowMap,tierIpmap,constants,txn,tier,String.valueOf(count));
				    	dc.dataWriter(jsonoutput,constants.get("Tier") , txn,constants.get("outputDir")+System.getProperty("file.separator"),count);
						count++;
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("taking api lvl sleep time(ms):"+apisleeptimemillis);
			    	Thread.sleep(apisleeptimemillis);
				}
				System.out.println("done data for Tier & Transaction: "+tierStr+" | "+txn);
				System.out.println("taking txn lvl sleep time(ms):"+txnsleeptimemillis);
				Thread.sleep(txnsleeptimemillis);
			}// transaction loop end
			
			System.out.println("taking tier lvl sleep time(ms):"+tiersleeptimemillis);
			Thread.sleep(tiersleeptimemillis);
		}//tier loop end
		System.out.println("Ended at: "+System.currentTimeMillis());
	}
	/**
	 * Turns the flow map into edge strings with DataParcer.edgeslist. It writes one TxnFlow row
	 * only when there is at least one edge and both tier and Txn are non-empty.
	 */
	public static void addToDB(		HashMap<String, HashSet<String>> FlowMap,
									HashMap<String, String> tierIpmap,
									HashMap<String,String> constants,
									String Txn,String tier,String count)
	{
		DataParcer dPreProc = new DataParcer();
		HashSet<String> adjacencyList = dPreProc.edgeslist(FlowMap, tier, Txn);
		ArrayList<TxnFlow> txnFlows = new ArrayList<TxnFlow>();
		if(adjacencyList.size()>0)
		{
			// The instance is not kept; its construction with the configured database name and
			// credentials just precedes the write.
			new db.Constants(constants.get("dbName"), constants.get("userName"), constants.get("password"));
			Gson gson = new Gson();
			// Flattens the JSON into plain text: {"t1":"a","t2":"b"} becomes t1:a,t2:b.
			String tierMap = gson.toJson(tierIpmap).replace("{", "").replace("}","").replace("\"", "").trim();
			// The edge set's toString loses its brackets, so [e1, e2] is stored as e1, e2.
			txnFlows.add(new TxnFlow(tier,Txn,adjacencyList.toString().replace("]","").replace("[", "").trim(),tierMap));
			if(!tier.isEmpty() && !Txn.isEmpty())
				ExecuteQuery.writeTxnGraph(txnFlows);
		}
	}
}
