/*
 * Reads the three config files and then starts one of three runs. offline rebuilds graphs from
 * saved files. online first loads the master settings into Constants.masterConfig and then
 * fetches. parallel starts one TxnflowOnline thread per tier in tiers.conf.
 */
package Cyrotor;

import Cav.ML.Utility.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The start: <offline|online|parallel> <ConfigPath> [testrun], ConfigPath ending with a separator
 * and holding fpgConfig/txnflow.conf, tierzone.conf and tiers.conf (lines tier=ip).
 */
public class TxnflowMain
{
	public static void main(String[] args) throws Exception
	{
		if(args.length < 2)
		{
			System.out.println("Usage: <offline|online|parallel> <ConfigPath> [testrun]");
			return;
		}
		String ConfigPath = args[1];
		// ConfigPath is joined by plain concatenation, so it must end with a separator: /opt/cfg/
		// gives /opt/cfg/fpgConfig/, but /opt/cfg gives /opt/cfgfpgConfig/.
		String confDir = ConfigPath + "fpgConfig" + File.separator;
		HashMap<String, String> constants = Utils.extractProperties(confDir + "txnflow.conf", "=");
		HashMap<String, String> tierZoneconstants = Utils.extractProperties(confDir + "tierzone.conf", "=");
		HashMap<String, String> tiers = Utils.extractProperties(confDir + "tiers.conf", "=");
		// Only tier names go to offline and online; parallel also looks up each tier's ip in
		// tiers.
		HashSet<String> tierSet = new HashSet<String>(tiers.keySet());
		// Mode names are matched exactly, case included. In parallel mode, main returns right
		// after starting the threads without joining them. Each thread gets the third argument if
		// one was given, otherwise TestRun from txnflow.conf.
		if(args[0].equals("offline"))
			new TxnGraph().startoffline(constants, tierZoneconstants, tierSet);
		else if(args[0].equals("online"))
		{
			// Set before startonline runs; offline and parallel leave Constants.masterConfig empty
			// here.
			Constants.masterConfig = TxnflowOnline.masterconfig(ConfigPath, constants);
			new TxnGraph().startonline(constants, tierZoneconstants, tierSet);
		}
		else if(args[0].equals("parallel"))
			for(String tier : tierSet)
				new Thread(new TxnflowOnline(constants, tierZoneconstants, tier, tiers.get(tier), ConfigPath, args.length > 2 ? args[2] : constants.get("TestRun"))).start();
		else
			System.out.println("Unknown mode " + args[0] + ": use offline, online or parallel");
	}
}
