// Stand-in for the valvadex agent's API: the agent's log, here standard output.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

	private static final Map<String, Long> lastPrinted = new ConcurrentHashMap<String, Long>();

	public static void println(String tag, String msg) {
		System.out.println("[" + tag + "] " + msg);
	}

	// prints the message and the throwable at most once per interval for the same tag and message
	public static void println(String tag, int intervalSec, String msg, Throwable t) {
		String key = tag + "\n" + msg;
		long now = System.currentTimeMillis();
		Long last = lastPrinted.get(key);
		if (last != null && now - last < intervalSec * 1000L) {
			return;
		}
		lastPrinted.put(key, now);
		println(tag, msg);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
