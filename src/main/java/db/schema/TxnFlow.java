/*
 * Immutable holder of one row's four text values, passed in a list to ExecuteQuery.writeTxnGraph.
 */
package db.schema;

/**
 * One row of table txnflow: a transaction's graph edges for a tier, and its tier -> ip map.
 */
public class TxnFlow
{
	public final String tier;
	public final String txn;
	/**
	 * edges and tierMap arrive already flattened to text; the test reads them as ", " and ","
	 * separated lists.
	 */
	public final String edges;
	public final String tierMap;

	public TxnFlow(String tier, String txn, String edges, String tierMap)
	{
		this.tier = tier;
		this.txn = txn;
		this.edges = edges;
		this.tierMap = tierMap;
	}
}
