/*
 * Holds the database name and credentials in static fields that a constructor call sets for the
 * whole process.
 */
package db;

/**
 * The database settings that ExecuteQuery connects with; the server is PostgreSQL on localhost:5432.
 */
public class Constants
{
	public static String dbName;
	public static String userName;
	public static String password;

	/**
	 * Each construction overwrites all three fields for every user; until one runs, they stay
	 * null.
	 */
	public Constants(String dbName, String userName, String password)
	{
		Constants.dbName = dbName;
		Constants.userName = userName;
		Constants.password = password;
	}
}
