/*
 * Non-instantiable holder of shared Style and ColorPair constants; the private constructor keeps
 * it static-only.
 */
package obrilia;

import java.awt.Color;

@SuppressWarnings({"ConstantConditions"})
public class PaintStyles
{
	private PaintStyles() {
	}

	// Each Style takes two colors and two flags; boldStyle and italicStyle differ from plainStyle
	// only in the first and second flag respectively.
	public static final Style plainStyle = new Style(Color.BLACK, null, false, false);
	public static final Style greenStyle = new Style(Color.GREEN, null, false, false);
	public static final Style boldStyle = new Style(Color.BLACK, null, true, false);
	public static final Style italicStyle = new Style(Color.BLACK, null, false, true);
	public static final Style redItalicStyle = new Style(Color.BLACK, Color.RED, false, true);
	public static final Style grayStyle = new Style(Color.GRAY, null, false, false);
	public static final Style blackStyle = new Style(Color.BLACK, null, false, false);
	public static final Style blackStyle2 = new Style(Color.BLACK, null, false, false);
	public static final Style redBlueStyle = new Style(Color.RED, Color.BLUE, false, false);
	// dup
	public static final Style grayStyle2 = new Style(Color.GRAY, null, false, false);
	// The three hue styles share saturation 0.4 and brightness 0.9 and vary only the HSB hue: 0,
	// 1/6 and 2/6 of the color wheel, which give red, yellow and green tints.
	public static final Style warmHueStyle = new Style(Color.BLACK, Color.getHSBColor(0f, .4f, .9f), false, false);
	public static final Style yellowHueStyle = new Style(Color.BLACK, Color.getHSBColor(1f / 6f, .4f, .9f), false, false);
	public static final Style greenHueStyle = new Style(Color.BLACK, Color.getHSBColor(2f / 6f, .4f, .9f), false, false);

	// A ColorPair is built either from one color or from two.
	public static final ColorPair coralBadge = new ColorPair(new Color(240, 105, 105));
	public static final ColorPair whiteBadge = new ColorPair(Color.decode("0x526da5"), Color.WHITE);
	public static final ColorPair yellowBadge = new ColorPair(Color.decode("0xffff00"));
	public static final ColorPair greenBadge = new ColorPair(Color.getHSBColor(2f / 3f, .4f, .9f));
}
