// Stand-in for the valvadex agent's API: an open HTTP call of a trace.
package valvadex.agent.trace;

public class HttpcContext {

	public final TraceContext trace;
	public final Object step;
	public final long startTime = System.currentTimeMillis();

	public HttpcContext(TraceContext trace, Object step) {
		this.trace = trace;
		this.step = step;
	}
}
