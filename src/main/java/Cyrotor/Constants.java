/*
 * Holds process-wide static state: the master server settings that TxnflowMain's online mode fills
 * in, and a deep copy helper built on Java serialization.
 */
package Cyrotor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Constants
{
	/** Settings of the master server: masterName, masterTomcatPort, masterTestRun, masterProtocol. */
	public static HashMap<String, String> masterConfig = new HashMap<String, String>();

	/**
	 * Returns a deep copy of a serializable object.
	 */
	public static Object deepCopyv1(Object object)
	{
		try
		{
			// The copy round-trips through serialization, so the object and everything it reaches
			// must be Serializable, otherwise NotSerializableException is thrown.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(object);
			}
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e)
		{
			// Checked failures such as IOException and ClassNotFoundException are rethrown
			// unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
