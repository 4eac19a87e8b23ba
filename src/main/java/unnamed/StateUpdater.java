package unnamed;

/**
 * Brings its state up to date; SingleTargetTask kind 4 calls it with true.
 */
public interface StateUpdater {
    void update(boolean force);
}
