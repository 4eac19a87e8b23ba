package unnamed;

/**
 * Base of the models that a factory creates.
 */
public abstract class ModelBase {
}
