// Stand-in for the valvadex agent's API: the step of one HTTP call.
package valvadex.lang.step;

public class HttpcStepX {

	public String host;
	public int port;
	public String path;
	public String driver;
	public int status;
	public Throwable error;
	public long elapsed;
}
