package unnamed;

/**
 * A code (or null) paired with a flag.
 */
public final class Preset {
    public final ResultCode code;
    public final boolean flag;

    public Preset(ResultCode code, boolean flag) {
        this.code = code;
        this.flag = flag;
    }
}
