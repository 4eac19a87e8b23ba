package unnamed;

/**
 * A key taken from a sequence for ordering it, chosen by kind: kind 3 is the sequence's length in
 * chars.
 */
public final class SelectorFunction {
    private final int kind;

    public SelectorFunction(int kind) {
        this.kind = kind;
    }

    public int apply(String value) {
        switch (kind) {
            case 3:
                return value.length();
            default:
                throw new IllegalStateException("Unknown selector kind " + kind);
        }
    }
}
