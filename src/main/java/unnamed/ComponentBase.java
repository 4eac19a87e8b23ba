/*
 * Abstract class that adds no members to AbstractComponent.
 */
package unnamed;

public abstract class ComponentBase extends AbstractComponent {}
