import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one image cut into a grid of equal tiles, columns by rows, all the same size.
 */
public final class Sprite // wrapper for sprite image
{
  // Sprite & Tile width & height
  int frameWidth;
  int frameHeight;
  int halfWidth;
  int halfHeight;
  // Tile columns & rows
  int columns = 1;
  int rows = 1;
  // sprite image
  Image image;
  String path;
  // new sprite constructor – get (.png) sprite image & set tile columns and rows
  public Sprite(String s, int cols, int rows)
  {
    path = s;
    columns = cols;
    this.rows = rows;
    loadImage();
  }

  // create sprite image from file (.png)
  final void loadImage()
  {
    try
    {
      // If loading fails, the exception is swallowed, so image stays null and every frame size
      // stays 0.
      image = Image.createImage(path);
      // Integer division drops leftover pixels, e.g. a 100 px wide image with 3 columns gives 33
      // px frames.
      frameWidth = image.getWidth()/columns;
      frameHeight = image.getHeight()/rows;
      halfWidth = frameWidth/2;
      halfHeight = frameHeight/2;
    }
    catch (Exception e)
    {
    }
  }

  // draw the sprite image - single sprite tile
  // same args as additional draw frame call
  public final void drawAnchored(Graphics g, int x, int y, int anchor)
  {
    // Bit 32 moves the image up by a full frame height and bit 8 moves it left by a full width;
    // bits 1 and 2 move it by half instead.
    if ((anchor & 32) != 0)
    {
      y -= frameHeight;
    } else
    {
      if ((anchor & 1) != 0)
        y -= halfHeight;
    }
    if ((anchor & 8) != 0)
    {
      x -= frameWidth;
    } else
    {
      if ((anchor & 2) != 0)
        x -= halfWidth;
    }
    // Sets the clip to a fixed 176 by 208 area, so a narrow clip left over from drawFrame does not
    // cut this image.
    g.setClip(0, 0, 176, 208);
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // draw the sprite image
  // Tile image file (.png)
  // x & y pos
  // frame – which tile (if multiple tiles)
  // anchor – positioning – BOTTOM | RIGHT = 32 | 8 = 40
  final void drawFrame(Graphics g, int x, int y, int frame, int anchor)
  {
    if ((anchor & 32) != 0)
    {
      y -= frameHeight;
    } else
    {
      if ((anchor & 1) != 0)
        y -= halfHeight;
    }
    if ((anchor & 8) != 0)
    {
      x -= frameWidth;
    } else
    {
      if ((anchor & 2) != 0)
        x -= halfWidth;
    }
    // The clip shows one tile only; the whole sheet is then shifted so the chosen tile lands
    // inside it.
    g.setClip(x, y, frameWidth, frameHeight);
    int i;
    // Example: with 4 columns, frame 6 is column 2, row 1, so the sheet moves 2 frame widths left
    // and 1 frame height up.
    if ((i = frame % columns) < 0)
    {
      i = -i;
    }
    x -= i * frameWidth;
    y -= (frame /= columns) * frameHeight;
    g.drawImage(image, x, y, 0);
  }
}
