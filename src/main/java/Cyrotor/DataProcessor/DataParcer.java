/*
 * Parses the flow path API's JSON array into a graph from each calling tier to the tiers it calls,
 * then walks that graph to list the edges reachable from one tier. Every tier name, caller or
 * callee, first passes through tierzone.conf, so zone-specific names merge into one node. parsing
 * also records each tier's ip in tierIpmap, which getTierIpmap returns; it reflects only the most
 * recent parsing call.
 */
package Cyrotor.DataProcessor;

import com.google.gson.Gson;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DataParcer
{
	/** One flow path record of the API output; its other fields are ignored. */
	static class FlowPath
	{
		/**
		 * Gson fills these fields by name from each JSON object; a missing field stays null.
		 */
		String tier;
		String ip;
		ArrayList<String> calls;
	}

	/**
	 * Each parsing call replaces this map rather than clearing it, so a map returned earlier by
	 * getTierIpmap keeps the previous call's entries.
	 */
	HashMap<String, String> tierIpmap = new HashMap<String, String>();

	/**
	 * Turns the API output into tier -> called tiers, both under their tierzone.conf names, and
	 * fills tierIpmap with tier -> ip.
	 */
	public HashMap<String, HashSet<String>> parsing(String output, HashMap<String, String> constants, HashMap<String, String> tierZoneconstants, String txn, String tier)
	{
		HashMap<String, HashSet<String>> FlowMap = new HashMap<String, HashSet<String>>();
		tierIpmap = new HashMap<String, String>();
		// Gson gives null for an empty body, which the test server sends for windows without
		// records, so such a window yields an empty graph.
		FlowPath[] flowPaths = new Gson().fromJson(output, FlowPath[].class);
		if(flowPaths == null)
			return FlowMap;
		for(FlowPath flowPath : flowPaths)
		{
			String caller = getFilteredTier(flowPath.tier, constants, tierZoneconstants);
			// Keyed by the mapped name, so when two raw tiers map to one name, the later record's
			// ip wins.
			tierIpmap.put(caller, flowPath.ip);
			// Every caller gets a key even if it calls nothing, and records of the same mapped
			// tier merge into one set. Callees become keys only if they also appear as callers.
			HashSet<String> called = FlowMap.computeIfAbsent(caller, k -> new HashSet<String>());
			for(String call : flowPath.calls)
				called.add(getFilteredTier(call, constants, tierZoneconstants));
		}
		return FlowMap;
	}

	public HashMap<String, String> getTierIpmap()
	{
		return tierIpmap;
	}

	/**
	 * The name that tierzone.conf maps the tier to, else the tier itself.
	 */
	public String getFilteredTier(String tier, HashMap<String, String> constants, HashMap<String, String> tierZoneconstants)
	{
		// With Web-east=Web in tierzone.conf, Web-east gives Web, while App, which has no entry,
		// stays App.
		return tierZoneconstants.getOrDefault(tier, tier);
	}

	/**
	 * The edges caller->callee that FlowMap reaches from tier.
	 */
	public HashSet<String> edgeslist(HashMap<String, HashSet<String>> FlowMap, String tier, String txn)
	{
		HashSet<String> edges = new HashSet<String>();
		HashSet<String> visited = new HashSet<String>();
		ArrayDeque<String> pending = new ArrayDeque<String>();
		// This is a breadth-first walk: visited keeps cycles from looping, and every edge leaving
		// a reached tier is still recorded. In the test's records (Web->App, App->DB, Batch->DB),
		// starting at Web gives Web->App and App->DB; Batch is never reached.
		pending.add(tier);
		visited.add(tier);
		while(!pending.isEmpty())
		{
			String caller = pending.poll();
			// A tier with no key, such as the leaf DB, adds nothing, so a start tier absent from
			// FlowMap gives an empty set.
			for(String callee : FlowMap.getOrDefault(caller, new HashSet<String>()))
			{
				edges.add(caller + "->" + callee);
				if(visited.add(callee))
					pending.add(callee);
			}
		}
		return edges;
	}
}
