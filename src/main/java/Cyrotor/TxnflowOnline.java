/*
 * Runs the online graph collection for a single tier and IP as a Runnable, so several instances
 * can work in parallel threads named after their tiers. Each run works on its own copy of
 * constants with Ip, optional TestRun and Tier set, and builds its master server settings through
 * masterconfig. It then walks every transaction's S_Date..E_Date range in hittimeinterval windows,
 * as TxnGraph.startonline does, storing graphs through TxnGraph.addToDB and writing raw responses
 * with DataCollect. Unlike startonline it handles one tier, catches interruptions and date errors
 * itself, and uses its own master settings instead of the shared Constants.masterConfig.
 */
package Cyrotor;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.DataProcessor.DataParcer;
import Cyrotor.DataProcessor.Logger;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

public class TxnflowOnline implements Runnable
{

	/**
	 * The caller's map; run reads it only through a copy.
	 */
	HashMap<String, String> constants;
	/**
	 * Not copied, so every instance reads the same map.
	 */
	HashMap<String, String> tierZoneconstants;
	String tier;
	String ip;
	String ConfigPath;
	String testrun;

	public TxnflowOnline(HashMap<String, String> constants,HashMap<String, String> tierZoneconstants,String tier,String ip,String ConfigPath,String testrun) 
	{
		this.constants =constants;
		this.tierZoneconstants =tierZoneconstants;
		this.tier =tier;
		this.ip = ip;
		this.ConfigPath= ConfigPath ;
		this.testrun= testrun;
	}

	@Override
	public void run() 
	{
		// Puts the tier into the started and ended log lines.
		Thread.currentThread().setName(tier);
		// Each thread writes Ip, TestRun and Tier, so it works on the copy from deepCopyv1 rather
		// than the map passed to every instance.
		HashMap<String, String> con =  (HashMap<String, String>) Constants.deepCopyv1(constants);
		// Ip becomes host plus port, for example ip h1 and port 80 give h1:80.
		con.put("Ip", ip+":"+con.get("port"));
		// Any DebugMode starting with t or T, such as true, replaces TestRun with the
		// constructor's testrun; otherwise the TestRun from constants is kept.
		if(con.get("DebugMode").toLowerCase().startsWith("t"))
		{
			con.put("TestRun", testrun);
		}
		System.out.println("constant object copied for ip "+con.get("Ip")+"\n"+con.toString());
		// Must come after the Ip put above, because masterconfig falls back to the host part of Ip
		// when its file cannot be read.
		HashMap<String, String> mConfig = masterconfig(ConfigPath,con);
		DataCollect dc = new DataCollect();
		HashSet<String> transactions = new HashSet<String>();
		long timeintervalms = Integer.parseInt(con.get("hittimeinterval"))*60*1000;
		long apisleeptimemillis = Long.parseLong(con.get("apisleeptimemillis"));
		long txnsleeptimemillis = Long.parseLong(con.get("txnsleeptimemillis"));
		long tiersleeptimemillis = Long.parseLong(con.get("tiersleeptimemillis"));
		long startCurrMillis = System.currentTimeMillis();
		System.out.println("started\t"+Thread.currentThread().getName()+"\tat: "+startCurrMillis);
			// Set once, since this run handles only its own tier.
			con.put("Tier", this.tier);
			
			if(con.get("transactionfile").equalsIgnoreCase("NA"))
				// get transaction from api
				transactions = dc.getTransactions(con,mConfig);
			else
				// get the transactions from the file 
				transactions = dc.gettransactionsfromfile(con.get("transactionfile"));
			for(String txn: transactions)
			{
				System.out.println("getting data for Transaction: "+txn);
				long startmillis=0;
				// A bad S_Date ends this thread, as it ends startonline. A bad E_Date leaves the
				// value at 0 and triggers the exit below.
				try {
					startmillis = TimeMorpher.dateToMillis(con.get("S_Date"), con.get("Timeformat"));
				} catch (ParseException e) {
					e.printStackTrace();
					return;
				}
				long endmillis=0;
				try {
					endmillis = TimeMorpher.dateToMillis(con.get("E_Date"), con.get("Timeformat"));
				} catch (ParseException e) {
					e.printStackTrace();
				}	
				long temptime = 0;
				// System.exit ends the whole JVM, including every other TxnflowOnline thread.
				if(startmillis > endmillis)
				{
					System.out.println("Check start and end time");
					System.exit(1);
				}
				int count = 1;
				// Same windowing as startonline: with interval 900000, start 0 and end 2000000 the
				// requests cover 0-900000, 900000-1800000 and 1800000-2000000.
				while(temptime != endmillis)
				{
					String jsonoutput ="";
					if(startmillis+timeintervalms<endmillis)
					{	
						temptime = startmillis+timeintervalms;
						String txnurl=con.get("Rootflowpathurl");
						txnurl=txnurl.replace("<IP>",mConfig.get("masterProtocol")+"://" +mConfig.get("masterName")+":"+mConfig.get("masterTomcatPort"));
						txnurl=txnurl.replace("<RangeStartTime>",String.valueOf(startmillis) );
						txnurl=txnurl.replace("<RangeEndTime>",String.valueOf(temptime) );
						txnurl=txnurl.replace("<btName>", txn);
						txnurl=txnurl.replace("<TestRun>", con.get("TestRun"));
						txnurl=txnurl.replace("<Ip>", con.get("Ip"));
						txnurl=txnurl.replace(" ", "%20").replace("\"", "");
						System.out.println("going to hit:"+txnurl+" count: "+count);
						long start = System.currentTimeMillis();
						try {
							jsonoutput = Connection.sendhttpGetrequest(txnurl);
						} catch (Exception e) {
							e.printStackTrace();
						}
						long end = System.currentTimeMillis();
						System.out.println("Time taken(min) for response by api:"+(end-start)/(1000*60));
						startmillis = temptime;
					}
					else
					{
						String txnurl=con.get("Rootflowpathurl");
						txnurl=txnurl.replace("<IP>",mConfig.get("masterProtocol")+"://" +mConfig.get("masterName")+":"+mConfig.get("masterTomcatPort"));
						txnurl=txnurl.replace("<RangeStartTime>",String.valueOf(startmillis) );
						txnurl=txnurl.replace("<RangeEndTime>",String.valueOf(endmillis) );
						txnurl=txnurl.replace("<btName>", txn);
						txnurl=txnurl.replace("<TestRun>", con.get("TestRun"));
						txnurl=txnurl.replace("<Ip>", con.get("Ip"));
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
				    // count rises only when parsing, the database write and dataWriter all
				    // succeed, so a failed window reuses its number for the next one.
				    try {
				    	DataParcer dPreProc = new DataParcer();
						HashMap<String, HashSet<String>> FlowMap = dPreProc.parsing(jsonoutput,con,tierZoneconstants,txn,con.get("Tier"));
						HashMap<String, String> tierIpmap = dPreProc.getTierIpmap();
						Logger.Log(con.get("Logfile")+con.get("Tier")+"#Txnflowlogs.log", " Txn = " + txn + " Graph Size = " + FlowMap.size());
						// This local shadows the field, so the done message after the loop prints
						// the unfiltered field value.
						String tier = dPreProc.getFilteredTier(con.get("Tier").trim(),con,tierZoneconstants);
						if(FlowMap.size()>0)
							TxnGraph.addToDB(FlowMap,tierIpmap,con,txn,tier,String.valueOf(count));
						dc.dataWriter(jsonoutput,con.get("Tier") , txn,con.get("outputDir")+System.getProperty("file.separator"),count);
						count++;
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("taking api lvl sleep time(ms):"+apisleeptimemillis);
			    	// An interrupt is printed and otherwise ignored; it only cuts this sleep short
			    	// and the loop continues.
			    	try {
						Thread.sleep(apisleeptimemillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("done data for Tier & Transaction: "+tier+" | "+txn);
				System.out.println("taking txn lvl sleep time(ms):"+txnsleeptimemillis);
				try {
					Thread.sleep(txnsleeptimemillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}// transaction loop end
			
			System.out.println("taking tier lvl sleep time(ms):"+tiersleeptimemillis);
			try {
				Thread.sleep(tiersleeptimemillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		System.out.println("Ended\t"+Thread.currentThread().getName()+"\tat: "+System.currentTimeMillis());
	
	}
	/**
	 * Returns a copy of Constants.masterConfig overlaid with key=value pairs from
	 * fpgConfig/masterdcinf.conf under ConfigPath, so the shared map is left unchanged. ConfigPath
	 * is joined without a separator and needs its own trailing one. The fallback requires an Ip
	 * entry in constants.
	 */
	public static HashMap<String, String> masterconfig(String ConfigPath,HashMap<String, String> constants)
	{
		HashMap<String, String> masterConfig = (HashMap<String, String>) Constants.deepCopyv1(Constants.masterConfig);
		try 
		{
			// Any exception while reading the file leads to the fallback, and entries copied from
			// Constants.masterConfig stay unless the fallback overwrites them.
			masterConfig.putAll(Utils.extractProperties(ConfigPath+"fpgConfig"+File.separator+"masterdcinf.conf","="));
		}catch(Exception e)
		{
			// no master config file: fall back to the values of this instance
			masterConfig.put("masterName", constants.get("Ip").split(":")[0]);

			
			// masterName above is the part of Ip before its first colon, so h1:80 gives h1; port,
			// test run and protocol come straight from constants.
			masterConfig.put("masterTomcatPort", constants.get("port"));
			
			masterConfig.put("masterTestRun",constants.get("testRun") );
			masterConfig.put("masterProtocol",constants.get("protocol") );
			
		}
		return masterConfig;

	}
}
