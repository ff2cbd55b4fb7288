package unnamed;

public final class LayoutScreen
  extends Tile
{
  public LayoutScreen(String name)
  {
    super(name);
    // Compute the tile size from the image: 8 columns by 10 rows.
    tileHeight = image.getHeight()/10;
    tileWidth  = image.getWidth()/8;
  }
}
