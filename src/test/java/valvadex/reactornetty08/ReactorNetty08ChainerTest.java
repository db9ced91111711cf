/*
 * Tests the chained client against a live loopback server and against refused connects. They check
 * that the calling thread's trace is stashed in the Netty channel, that failed calls become steps
 * on that trace, and that a settings change takes effect once the settings observers run. Each
 * test attaches its own trace to the JUnit thread, and the after-each hook undoes that.
 */
package valvadex.reactornetty08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.HttpcStepX;

public class ReactorNetty08ChainerTest {

	// as the woven HttpClient.create() makes it
	private final HttpClient client = ReactorNetty08Chainer.chain(HttpClient.create());

	/**
	 * Clearing the property and then rerunning the observers makes them reread the default, so a
	 * test that turned tracing off cannot leak that into the next test.
	 */
	@AfterEach
	public void detach() {
		TraceContextManager.detach();
		System.clearProperty("trace_netty_http_enabled");
		ConfObserver.run();
	}

	private static TraceContext attachNewTrace() {
		TraceContext ctx = new TraceContext();
		TraceContextManager.attach(ctx);
		return ctx;
	}

	/**
	 * Binds an ephemeral loopback port, then closes it when the try block ends, so connects to the
	 * returned port are expected to be refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/**
	 * block() rethrows the failure; a checked ConnectException reaches the caller wrapped in a
	 * RuntimeException.
	 */
	private static void getFails(HttpClient httpClient, String uri) {
		assertThrows(RuntimeException.class, () -> httpClient.get().uri(uri).response().block());
	}

	@Test
	public void requestStashesTheTraceInTheChannel() {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
				.handle((req, res) -> res.sendString(Mono.just("ok"))).bindNow();
		try {
			AtomicReference<Object> stashed = new AtomicReference<Object>();
			// The callback reads the channel attribute after the response arrives, so what it sees
			// comes from the channel, not from this thread's ThreadLocal.
			HttpClient seen = client.doOnResponse((res, conn) ->
					stashed.set(conn.channel().attr(ReactorNetty08Helper.VALVADEX_TRACECONTEXT).get()));
			String uri = "http://127.0.0.1:" + server.port() + "/";

			// No trace is attached yet, so nothing is stashed.
			seen.get().uri(uri).responseContent().aggregate().asString().block();
			assertNull(stashed.get());

			TraceContext ctx = attachNewTrace();
			seen.get().uri(uri).responseContent().aggregate().asString().block();
			assertSame(ctx, stashed.get());
		} finally {
			server.disposeNow();
		}
	}

	@Test
	public void connectErrorIsRecordedOnTheTrace() throws Exception {
		TraceContext ctx = attachNewTrace();
		int port = closedPort();
		getFails(client, "http://127.0.0.1:" + port + "/");
		assertEquals(1, ctx.httpcSteps.size());
		HttpcStepX step = ctx.httpcSteps.get(0);
		assertEquals("127.0.0.1", step.host);
		assertEquals(port, step.port);
		assertEquals("ReactorNetty", step.driver);
		assertTrue(step.error instanceof ConnectException);

		// no "/host:port" in the error's message: from the Bootstrap
		getFails(client.tcpConfiguration(tcp -> tcp.host("[::zz]").port(port)), "/");
		assertEquals(2, ctx.httpcSteps.size());
		step = ctx.httpcSteps.get(1);
		assertEquals("[::zz]", step.host);
		assertEquals(port, step.port);
	}

	@Test
	public void settingsChangeIsReadAgain() throws Exception {
		TraceContext ctx = attachNewTrace();
		String uri = "http://127.0.0.1:" + closedPort() + "/";

		// The new value counts only after ConfObserver.run(); until then the old setting holds.
		System.setProperty("trace_netty_http_enabled", "false");
		ConfObserver.run();
		getFails(client, uri);
		assertEquals(0, ctx.httpcSteps.size());

		System.setProperty("trace_netty_http_enabled", "true");
		ConfObserver.run();
		getFails(client, uri);
		assertEquals(1, ctx.httpcSteps.size());
	}
}
