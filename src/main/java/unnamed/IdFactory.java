package unnamed;

/**
 * Makes the ids of configs that came without one, such as "config-0".
 */
public abstract class IdFactory {

    public static String make(String prefix, int index) {
        return prefix + index;
    }
}
