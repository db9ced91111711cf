package valvadex.reactornetty08;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.publisher.Mono;
import reactor.netty.Connection;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientRequest;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * reactor-netty 0.8.x HTTP client tracing glue. Chains two operations on the
 * {@link HttpClient} returned by {@code HttpClient.create()}:
 *
 * <ol>
 * <li>{@link HttpClient#mapConnect(BiFunction)} - captures the caller thread's
 * TraceContext inside the mapper and puts it into the Reactor {@link Context}.
 * When the connect Mono terminates with an error, a {@code .doOnError(...)}
 * hook records a client-side HTTP call with the error. On success, nothing is
 * done here.</li>
 *
 * <li>{@link HttpClient#doOnRequest(BiConsumer)} - stashes the TraceContext in
 * a Netty channel {@link io.netty.util.Attribute}
 * ({@link ReactorNetty08Helper#VALVADEX_TRACECONTEXT}) once the request is
 * being sent.</li>
 * </ol>
 */
public final class ReactorNetty08Chainer {

    public static final String CTX_KEY = "VALVADEX_TRACE_CONTEXT";

    private ReactorNetty08Chainer() {
    }

    // Once the API turns out to be missing, chaining is skipped for the rest
    // of the process lifetime.
    private static volatile int mode = 0; // 0=untested, 1=works, 2=incompatible/disabled

    /**
     * Apply both mapConnect (error-path span) and doOnRequest (channel-attr stash)
     * onto the given client. Returns the chained client, or the original
     * {@code client} if chaining fails.
     */
    public static HttpClient chain(HttpClient client) {
        // A null client passes through. Mode 2 means an earlier call found the API incompatible,
        // so every later call skips chaining immediately.
        if (client == null || mode == 2)
            return client;
        try {
            // The assignment happens only after both calls succeed, so if doOnRequest throws, the
            // original client is returned rather than a half-chained one.
            client = client.mapConnect(new CaptureOnMapConnect()).doOnRequest(new StashOnRequest());
            // The check and set are not atomic, so concurrent first calls may log this line more
            // than once.
            if (mode == 0) {
                mode = 1;
                ReactorNetty08Helper.debug("HttpClient.create: chained mapConnect+doOnRequest");
            }
        } catch (NoSuchMethodError nsme) {
            if (mode != 2) {
                mode = 2;
                ReactorNetty08Helper.debug("HttpClient.create: skip-incompatible-api: " + nsme.getMessage());
            }
        } catch (NoClassDefFoundError ncdfe) {
            if (mode != 2) {
                mode = 2;
                ReactorNetty08Helper.debug("HttpClient.create: skip-missing-class: " + ncdfe.getMessage());
            }
        } catch (Throwable t) {
            ReactorNetty08Helper.error("HttpClient.create chain", t);
        }
        return client;
    }

    private static final class CaptureOnMapConnect implements BiFunction<Mono<? extends Connection>, Bootstrap, Mono<? extends Connection>> {
        @Override
        public Mono<? extends Connection> apply(Mono<? extends Connection> mono, Bootstrap strap) {
            if (mono == null)
                return mono;
            try {
                TraceContext ctx = TraceContextManager.getLocalContext();
                // With no trace context on the calling thread, the connect Mono is returned
                // untouched.
                if (ctx == null) {
                    ReactorNetty08Helper.debug("HttpClient mapConnect: skip-no-ctx");
                    return mono;
                }
                ReactorNetty08Helper.debug("HttpClient mapConnect: captured txid=" + ctx.txid);
                // The context stored under CTX_KEY is what StashOnRequest reads back. The error
                // handler keeps its own reference captured here.
                return mono.subscriberContext(Context.of(CTX_KEY, ctx))
                        .doOnError(new ConnectErrorHandler(ctx, strap));
            } catch (Throwable t) {
                ReactorNetty08Helper.error("HttpClient mapConnect", t);
                return mono;
            }
        }
    }

    private static final class StashOnRequest implements BiConsumer<HttpClientRequest, Connection> {
        @Override
        public void accept(HttpClientRequest req, Connection conn) {
            try {
                if (req == null || conn == null)
                    return;
                Context rctx = req.currentContext();
                if (rctx == null)
                    return;
                // Only a TraceContext stored under CTX_KEY is stashed; a missing or foreign value
                // leaves the channel attribute untouched.
                Object o = rctx.getOrDefault(CTX_KEY, null);
                if (!(o instanceof TraceContext))
                    return;
                TraceContext ctx = (TraceContext) o;
                Channel ch = conn.channel();
                if (ch == null)
                    return;
                // This overwrites any value already held in this channel's attribute.
                ch.attr(ReactorNetty08Helper.VALVADEX_TRACECONTEXT).set(ctx);
                ReactorNetty08Helper.debug("HttpClient doOnRequest: stashed txid=" + ctx.txid);
            } catch (Throwable t) {
                ReactorNetty08Helper.error("HttpClient doOnRequest", t);
            }
        }
    }

    /**
     * Records a client-side HTTP call with the error when the connect Mono
     * terminates with an error.
     */
    private static final class ConnectErrorHandler implements Consumer<Throwable> {
        /**
         * This is the context captured at mapConnect time, not the context of whatever thread
         * reports the error.
         */
        private final TraceContext ctx;
        private final Bootstrap bootstrap;

        ConnectErrorHandler(TraceContext ctx, Bootstrap bootstrap) {
            this.ctx = ctx;
            this.bootstrap = bootstrap;
        }

        @Override
        public void accept(Throwable thr) {
            try {
                doAccept(thr);
            } catch (Throwable t) {
                ReactorNetty08Helper.error("HttpClient ConnectErrorHandler", t);
            }
        }

        private void doAccept(Throwable thr) {
            String host = "";
            int port = 0;

            // Take host and port from the text between the last '/' and the
            // last ':' of the error message. If that cannot be parsed, fall
            // back to the Bootstrap's remote address.
            String msg = thr.getMessage();
            if (msg != null) {
                // For example, "failed: /example.org:443" yields host "example.org" and port 443.
                // The last ':' is used, so earlier colons stay in the host part.
                int idx = msg.lastIndexOf(':');
                // If there is no ':', idx is -1 and the search from -1 also returns -1, so the
                // check below fails.
                int slashIdx = msg.lastIndexOf('/', idx);

                if (idx > 0 && slashIdx >= 0 && slashIdx < idx) {
                    String h = msg.substring(slashIdx + 1, idx);
                    String p = msg.substring(idx + 1);
                    int pi = ReactorNetty08Helper.parseIntSafe(p, 0);
                    // A port that does not parse, or is not positive, discards the host too and
                    // falls through to the Bootstrap address.
                    if (pi > 0 && h.length() > 0) {
                        host = h;
                        port = pi;
                    }
                }
            }
            if (host.length() == 0 && bootstrap != null) {
                SocketAddress sa = bootstrap.config().remoteAddress();
                if (sa instanceof InetSocketAddress) {
                    InetSocketAddress isa = (InetSocketAddress) sa;
                    // getHostString gives the hostname or literal without a reverse DNS lookup.
                    host = isa.getHostString();
                    port = isa.getPort();
                } else if (sa != null) {
                    // For a non-Inet address the port stays 0.
                    host = sa.toString();
                }
            }
            ReactorNetty08Helper.startError(host, port, this.ctx, thr);
        }
    }
}
