/*
 * Keeps one process-wide string, starting as "2", behind static accessors.
 */
package unnamed;

public final class StringStore 
{
	private static String value = "2";
	
	public static void setValue(String s)
	{
		value = s;
	}
	public static String getValue()
	{
		return value;
	}
}
