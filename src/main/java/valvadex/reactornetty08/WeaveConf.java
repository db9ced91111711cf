/*
 * Holds the plugin's runtime switches. The static initializer loads them from Configure, logs
 * their values once, and registers a ConfObserver callback under the plugin title that reloads
 * them when configuration changes.
 */
package valvadex.reactornetty08;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static final String TAG = "NettyHttp";

	public final static String weaving_plugin_title = "weaving@reactor-netty-0.8";

	/**
	 * Read on every trace and debug call; these initial values hold only until config() runs in
	 * the static initializer.
	 */
	public static boolean trace_netty_http_enabled = true;
	public static boolean debug_netty_http_enabled = false;

	private static boolean booted = false;

	static {
		config();

		// boot banner: logged once
		if (!booted) {
			booted = true;
			Logger.println(
				TAG,
				"loaded "
				+ weaving_plugin_title
				+ ": trace_netty_http_enabled=" + trace_netty_http_enabled
				+ " debug_netty_http_enabled=" + debug_netty_http_enabled
			);
		}

		ConfObserver.add(weaving_plugin_title, new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	/**
	 * Missing keys fall back to the same defaults as the field initializers, so tracing stays on
	 * and debug stays off.
	 */
	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_netty_http_enabled	= conf.getBoolean("trace_netty_http_enabled", true);
		debug_netty_http_enabled	= conf.getBoolean("debug_netty_http_enabled", false);
	}
}
