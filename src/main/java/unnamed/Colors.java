/*
 * Holds one color value, named gray, in a static int set at class load.
 */
package unnamed;

public final class Colors {

public static int gray;

public Colors() {
}

static {
	gray = 8421504;
}
}
