// Stand-in for the valvadex agent's API: marks a class as a weaving template.
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Weaving {
}
