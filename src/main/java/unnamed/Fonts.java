/*
 * Holds the app's shared fonts, created once when the class loads; chatFont, inputFont and
 * headingFont are aliases of the small plain and bold fonts, not separate fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {

	public static final Font	titleFont		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font	plainFont		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font	boldFont		= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static final Font	chatFont		= plainFont;
	public static final Font	inputFont		= plainFont;
	public static final Font	headingFont	= boldFont;

}
