package unnamed;

/**
 * Model with no configuration.
 */
public final class PlainModel extends ModelBase {
}
