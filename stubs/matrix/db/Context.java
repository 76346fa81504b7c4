// Stands in for the PLM server's Java API.
package matrix.db;

public class Context
{
	public Context(String name)
	{
	}

	public void shutdown()
	{
	}
}
