package unnamed;

/**
 * The first of the default items; one shared instance.
 */
public final class PrimaryItem {
    public static final PrimaryItem INSTANCE = new PrimaryItem();

    private PrimaryItem() {
    }
}
