package kr.co.mirovex.android;

/**
 * The DVR to open: its address and port, and the account to log in with.
 */
final class DvrHost
{
	private final String address;
	private final int port;
	private final String userId;
	private final String password;

	DvrHost(String address, int port, String userId, String password)
	{
		this.address = address;
		this.port = port;
		this.userId = userId;
		this.password = password;
	}

	String getAddress()
	{
		return address;
	}

	int getPort()
	{
		return port;
	}

	String getUserId()
	{
		return userId;
	}

	String getPassword()
	{
		return password;
	}
}
