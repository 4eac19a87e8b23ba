package unnamed;

/**
 * Model created with one flag that it keeps.
 */
public final class ConfiguredModel extends ModelBase {
    public final boolean flag;

    public ConfiguredModel(boolean flag) {
        this.flag = flag;
    }
}
