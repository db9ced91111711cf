/*
 * Shared utilities for the reactor-netty 0.8 tracing glue: logging gated by WeaveConf, a lenient
 * integer parse, the channel attribute key that holds a stashed TraceContext, and startError.
 * startError records a failed connect as an HTTP call inside the captured trace.
 */
package valvadex.reactornetty08;

import io.netty.util.AttributeKey;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public class ReactorNetty08Helper {

	public final static AttributeKey<Object> VALVADEX_TRACECONTEXT = AttributeKey.valueOf("VALVADEX_TRACECONTEXT_NETTY");

	public static void debug(String msg) {
		if (WeaveConf.debug_netty_http_enabled) {
			Logger.println(WeaveConf.TAG, msg);
		}
	}

	private static final int ERROR_INTERVAL_SEC = 10;
	public static void error(String msg, Throwable t) {
		Logger.println(WeaveConf.TAG, ERROR_INTERVAL_SEC, msg, t);
	}

	/**
	 * Any parse failure, null included, yields dflt; for example "8080" gives 8080, while "80x" or
	 * null gives dflt.
	 */
	public static int parseIntSafe(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (Throwable t) {
			return dflt;
		}
	}

	public static void startError(String host, int port, TraceContext ctx, Throwable thr) {
		if (WeaveConf.trace_netty_http_enabled == false) {
			return;
		}
		if (ctx == null || thr == null) {
			return;
		}
		// An empty host, for example when neither the error message nor the bootstrap supplied
		// one, is recorded as "unknown".
		if (host == null || host.length() == 0) {
			host = "unknown";
		}

		boolean attached = false;
		try {
			TraceContext localCtx = TraceContextManager.getLocalContext();
			// The error callback can run on a thread whose local context is not ctx. Attaching ctx
			// makes the call land in the captured trace, and the attached flag makes sure finally
			// detaches only what was attached here.
			if (localCtx != ctx) {
				TraceContextManager.attach(ctx);
				attached = true;
			}

			HttpCallSpec spec = new HttpCallSpec(host, port, "/");

			HttpcContext httpcCtx = TxHttpC.startHttpCall(spec, true);
			// A null context means no call was started, so nothing is ended; finally still
			// detaches ctx if it was attached.
			if (httpcCtx == null) {
				debug("mapConnect startError: skip-closed-or-nested " + host + ":" + port + " thr=" + thr);
				return;
			}
			((HttpcStepX) httpcCtx.step).driver = "ReactorNetty";

			// Ends the call immediately, with status argument 0 and thr as the error, because no
			// response exists after a failed connect.
			TxHttpC.endHttpc(httpcCtx, 0, null, thr);
			debug("mapConnect startError: emitted " + host + ":" + port + " thr=" + thr);
		} catch (Throwable t) {
			error("mapConnect startError", t);
		} finally {
			if (attached) {
				TraceContextManager.detach();
			}
		}

	}


}
