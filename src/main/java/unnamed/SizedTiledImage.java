/*
 * Tiles split the loaded image into 8 columns and 10 rows.
 */
package unnamed;

public final class SizedTiledImage extends TiledImage {
public SizedTiledImage(String path) {
super(path);
this.tileHeight = super.image.getHeight() / 10;
this.tileWidth = super.image.getWidth() / 8;
}
}
