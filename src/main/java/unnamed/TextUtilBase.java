package unnamed;

/**
 * Base of the text helpers; holds no members of its own.
 */
public abstract class TextUtilBase {
}
