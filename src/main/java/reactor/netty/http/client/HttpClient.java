/*
 * Static factory methods take the HttpClient that OriginMethod.call() returns and hand it to
 * ReactorNetty08Chainer.chain, which adds tracing hooks. If chaining throws anything, the caller
 * gets the client back unchanged.
 */
package reactor.netty.http.client;

import io.netty.bootstrap.Bootstrap;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import reactor.core.publisher.Mono;
import reactor.netty.Connection;
import reactor.netty.resources.ConnectionProvider;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.reactornetty08.ReactorNetty08Chainer;

@Weaving
public abstract class HttpClient {

    /**
     * Declared so that chaining code can call mapConnect and doOnRequest on the returned client;
     * ReactorNetty08Chainer applies these two hooks.
     */
    public abstract HttpClient mapConnect(
            BiFunction<? super Mono<? extends Connection>, ? super Bootstrap, ? extends Mono<? extends Connection>> mapper);

    public abstract HttpClient doOnRequest(
            BiConsumer<? super HttpClientRequest, ? super Connection> doOnRequest);

    public static HttpClient create() {
        HttpClient client = (HttpClient) OriginMethod.call();
        return safeChain(client);
    }

    public static HttpClient create(ConnectionProvider provider) {
        HttpClient client = (HttpClient) OriginMethod.call();
        return safeChain(client);
    }

    /**
     * Catching Throwable, linkage errors included, means a tracing failure still lets create
     * return a usable client, just without the hooks.
     */
    private static HttpClient safeChain(HttpClient client) {
        try {
            return ReactorNetty08Chainer.chain(client);
        } catch (Throwable t) {
            return client;
        }
    }
}
