// Stand-in for the valvadex agent's API: what runs when the agent's settings change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {

	private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

	public static void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	// called by the agent when its settings change
	public static void run() {
		for (Runnable observer : observers.values()) {
			observer.run();
		}
	}
}
