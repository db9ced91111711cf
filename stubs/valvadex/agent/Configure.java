// Stand-in for the valvadex agent's API: the agent's settings, here the JVM's system properties.
package valvadex.agent;

public class Configure {

	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean dflt) {
		String value = System.getProperty(key);
		return value == null ? dflt : Boolean.parseBoolean(value.trim());
	}
}
