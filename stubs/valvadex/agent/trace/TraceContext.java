// Stand-in for the valvadex agent's API: one trace (transaction) and the HTTP calls recorded on it.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.lang.step.HttpcStepX;

public class TraceContext {

	private static final AtomicLong lastTxid = new AtomicLong();

	public final long txid = lastTxid.incrementAndGet();
	public final List<HttpcStepX> httpcSteps = new CopyOnWriteArrayList<HttpcStepX>();
	public volatile HttpcContext openHttpc;
}
