/*
 * Four shared Preset constants, one for each pairing of a null or ResultCode.TWO first argument
 * with false or true.
 */
package unnamed;

public abstract class Presets {
    public static final Preset defaultFalse = new Preset(null, false);
    public static final Preset defaultTrue = new Preset(null, true);
    public static final Preset baseFalse = new Preset(ResultCode.TWO, false);
    public static final Preset baseTrue = new Preset(ResultCode.TWO, true);
}
