package unnamed;

/**
 * Receives the result code of an install step, with data that may explain it.
 */
public interface ResultListener {
    void onInstallResult(int code, Object data);
}
