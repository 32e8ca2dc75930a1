/*
 * Stores transaction-flow rows in PostgreSQL, opening one connection per call with the name and
 * credentials from db.Constants.
 */
package db.psql;

import db.Constants;
import db.schema.TxnFlow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class ExecuteQuery
{
	/**
	 * Inserts each TxnFlow as a row of table txnflow; an SQLException is printed.
	 */
	public static void writeTxnGraph(ArrayList<TxnFlow> txnFlows)
	{
		// The connection and statement are closed when the block ends, even on failure.
		try(Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + Constants.dbName, Constants.userName, Constants.password);
			PreparedStatement insert = connection.prepareStatement("INSERT INTO txnflow (tier, txn, edges, tiermap) VALUES (?, ?, ?, ?)"))
		{
			// New JDBC connections auto-commit, so rows inserted before a failing one stay stored,
			// while the rows after it are not written. The failure is only printed.
			for(TxnFlow txnFlow : txnFlows)
			{
				// Values are bound as parameters, so quotes in tier or txn names can't change the
				// SQL.
				insert.setString(1, txnFlow.tier);
				insert.setString(2, txnFlow.txn);
				insert.setString(3, txnFlow.edges);
				insert.setString(4, txnFlow.tierMap);
				insert.executeUpdate();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
