package unnamed;

/**
 * Length attribute of an SVG element (position or size).
 */
public final class SvgLength {
}
