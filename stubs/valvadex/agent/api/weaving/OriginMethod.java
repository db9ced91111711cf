// Stand-in for the valvadex agent's API: in a weaving template, the call to the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {

	public static Object call() {
		throw new UnsupportedOperationException("OriginMethod.call(): reached unwoven; the agent's weaver replaces it with the original method");
	}
}
