// Stand-in for the valvadex agent's API: where an HTTP call goes.
package valvadex.agent.api.trace;

public class HttpCallSpec {

	public final String host;
	public final int port;
	public final String path;

	public HttpCallSpec(String host, int port, String path) {
		this.host = host;
		this.port = port;
		this.path = path;
	}
}
