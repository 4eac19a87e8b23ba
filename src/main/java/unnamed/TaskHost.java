package unnamed;

/**
 * The owner of a DelayedTask: type 0 asks it to refresh, every other type to complete.
 */
public interface TaskHost {
    void refresh(boolean animate);

    void complete();
}
