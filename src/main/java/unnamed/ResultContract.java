package unnamed;

/**
 * What a launcher does: 1 requests a permission (the input is its name), 2 starts an activity for
 * a result (the input is the Intent).
 */
public final class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }
}
