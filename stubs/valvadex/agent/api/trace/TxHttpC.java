// Stand-in for the valvadex agent's API: opens and closes the HTTP calls of the calling thread's trace.
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public class TxHttpC {

	// null where the thread has no trace or its trace has a call open already;
	// the flag is the agent's own and is not used here
	public static HttpcContext startHttpCall(HttpCallSpec spec, boolean flag) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.openHttpc != null) {
			return null;
		}
		HttpcStepX step = new HttpcStepX();
		step.host = spec.host;
		step.port = spec.port;
		step.path = spec.path;
		ctx.openHttpc = new HttpcContext(ctx, step);
		return ctx.openHttpc;
	}

	public static void endHttpc(HttpcContext httpcCtx, int status, String msg, Throwable thr) {
		HttpcStepX step = (HttpcStepX) httpcCtx.step;
		step.status = status;
		step.error = thr;
		step.elapsed = System.currentTimeMillis() - httpcCtx.startTime;
		httpcCtx.trace.openHttpc = null;
		httpcCtx.trace.httpcSteps.add(step);
		Logger.println("HTTPC", "txid=" + httpcCtx.trace.txid + " " + step.host + ":" + step.port + step.path
				+ " driver=" + step.driver + " status=" + status + " elapsed=" + step.elapsed + "ms"
				+ " error=" + (thr != null ? thr : msg));
	}
}
