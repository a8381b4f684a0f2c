// Stand-in: the base of the components an application registers.
package ln.application;

public abstract class AbstractApplicationComponent {
}
