/*
 * Holds one shared, publicly writable static int color value.
 */
package unnamed;

public final class ColorPalette
{
	public static int gray = 8421504;
}
