package unnamed;

/**
 * Root of the component types; holds no members of its own.
 */
public abstract class AbstractComponent {
}
