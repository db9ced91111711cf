package valvadex.reactornetty08;

import reactor.netty.http.client.HttpClient;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Stands for the valvadex agent's weaving and trace: makes the client as the
 * woven HttpClient.create() does, attaches a new trace to this thread as the
 * agent does for a transaction, then fetches each URL given on the command line.
 */
public class Example {

	/**
	 * The client is built the same way as in the tests, so these requests are traced just as they
	 * are there.
	 */
	public static void main(String[] args) {
		HttpClient client = ReactorNetty08Chainer.chain(HttpClient.create());
		TraceContextManager.attach(new TraceContext());
		for (String url : args) {
			try {
				System.out.println(url + " -> " + client.get().uri(url).response().block().status());
			} catch (Throwable t) {
				System.out.println(url + " -> " + t);
			}
		}
	}
}
