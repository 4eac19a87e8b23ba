package unnamed;

/**
 * The lifecycle events that observers are told about; @OnEvent names the one a method handles.
 */
public enum LifecycleEvent {
    ON_PAUSE,
    ON_STOP
}
