package unnamed;

/**
 * Receives a LaunchResult for started activities, or a Boolean for a permission request.
 */
public interface ActivityResultListener {
    void onResult(Object result);
}
