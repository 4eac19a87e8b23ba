package unnamed;

/**
 * The second of the default items; one shared instance.
 */
public final class SecondaryItem {
    public static final SecondaryItem INSTANCE = new SecondaryItem();

    private SecondaryItem() {
    }
}
