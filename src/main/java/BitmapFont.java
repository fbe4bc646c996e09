/*
 * Renders text and numbers from a font sheet image split into a grid of 13 by 6 equal glyph cells,
 * and holds the text lines of one language section read from /level/trad.txt. The constructor
 * loads the sheet, derives the glyph metrics, calls loadLines and then measures each loaded line,
 * so lineWidths only covers lines read at construction. drawLineAligned and drawNumberAligned
 * compute an offset inside a box of boxWidth by boxHeight. All drawing then goes through
 * drawGlyphs, which clips to one cell per character and draws the whole sheet shifted under it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  int glyphWidth;
  int glyphHeight;
  int advance;
  int spacing = 0;
  int gap = 0;
  int lineCount = 0;
  Image fontImage = null;
  int boxWidth;
  int boxHeight;
  static String language = null;
  int spaceWidth = 0;

  /**
   * Pixel width of each entry in lines, filled by the constructor; both arrays hold at most 199
   * lines.
   */
  int[] lineWidths;
  public String[] lines;

  public BitmapFont(int _boxWidth, int _boxHeight, int fontNumber, int fontGap, int defaultLanguageID)
  {
    boxWidth = _boxWidth;
    boxHeight = _boxHeight;
    spacing = fontGap;
    lines = new String[199];
    lineWidths = new int[199];
    language = ("en");
    try
    {
      fontImage = Image.createImage("/gfx/RegularFont" + fontNumber + ".png");
    }
    catch (IOException e)
    {
      System.out.println("Didnt find the font file RegularFont" + fontNumber + ".png)");
    }
    // Cell size is the sheet size divided by its 13 columns and 6 rows, so a 130 by 72 sheet gives
    // 10 by 12 cells.
    glyphWidth = (fontImage.getWidth() / 13);
    glyphHeight = (fontImage.getHeight() / 6);
    advance = (this.glyphWidth + spacing);
    // With an advance of 11, a space is 11 / 2 + 1 = 6 pixels wide.
    spaceWidth = (advance / 2 + 1);
    // Lines must be loaded before the width loop below, which reads lineCount and lines.
    loadLines();
    boolean lastIsGlyph = false;
    for (int l = 0; l < lineCount; l++)
    {
      lineWidths[l] = 0;
      for (int c = 0; c < lines[l].length(); c++)
      {
        lastIsGlyph = false;
        if (lines[l].charAt(c) == ' ')
        {
          lineWidths[l] += spaceWidth;
        }
        else
        {
          lastIsGlyph = true;
          lineWidths[l] += advance;
        }
      }
      // The spacing after a final glyph is dropped, so "Hi" with advance 11 and spacing 1 measures
      // 11 + 11 - 1 = 21.
      if (lastIsGlyph)
      {
        lineWidths[l] -= spacing;
      }
    }
    System.gc();
  }

  final void drawString(Graphics g, int x, int y, String text)
  {
    drawGlyphs(g, x, y, text);
  }

  // reads the lines of the "[language]" section of trad.txt
  final boolean loadLines()
  {
    int LSize = language.length();
    byte[] b1 = new byte[1];
    byte[] b2 = language.getBytes();
    lineCount = 0;
    InputStream s = getClass().getResourceAsStream("/level/trad.txt");
    boolean found = false;
    try
    {
      // Scans byte by byte for '[' (91), then compares the following bytes with the language code.
      // On a mismatch, found is reset. In either case, bytes are skipped up to ']' (93) before the
      // search goes on.
      while (!found)
      {
        s.read(b1);
        if (b1[0] == 91)
        {
          found = true;
          for (int i = 0; i < LSize; i++)
          {
            s.read(b1);
            if (b1[0] != b2[i])
            {
              i = LSize;
              found = false;
            }
          }
          while (b1[0] != 93)
            s.read(b1);
        }
      }
      String l = "";
      // These two reads consume the two bytes after ']', which are expected to be the line break
      // ending the header.
      s.read(b1);
      s.read(b1);
      while (b1[0] != 91)
      {
        s.read(b1);
        // On CR (13), two more bytes are read: the LF and the first character of the next line,
        // which is appended below. So "AB\r\nC" stores "AB" and starts the next line with "C". The
        // loop ends at the next '[', which is not appended.
        if (b1[0] == 13)
        {
          s.read(b1);
          s.read(b1);

          lines[lineCount] = l;
          l = "";
          lineCount += 1;
        }
        if (b1[0] != 91)
        {
          l = l + (char)b1[0];
        }
      }
    }
    catch (IOException e)
    {
      System.out.println("ERROR: chargement trad.txt");
      return false;
    }
    finally
    {
      try
      {
        s.close();
      }
      catch (IOException e)
      {
      }
    }
    return true;
  }

  /**
   * Bit 8 right-aligns and bit 2 centers horizontally; bit 32 bottom-aligns and bit 1 centers
   * vertically, and the later test wins when both are set. Because >> binds looser than -,
   * centering computes (boxWidth - width) / 2, so a box of 176 and a width of 40 give 68.
   */
  public final void drawLineAligned(Graphics g, int x, int y, int lineIndex, int anchor)
  {
    int char_Y_Pos = 0;
    int char_X_Pos = 0;
    if ((anchor & 8) != 0)
      char_X_Pos = boxWidth - lineWidths[lineIndex];
    if ((anchor & 32) != 0)
      char_Y_Pos = boxHeight - glyphHeight;
    if ((anchor & 2) != 0)
      char_X_Pos = boxWidth - lineWidths[lineIndex] >> 1;
    if ((anchor & 1) != 0)
      char_Y_Pos = boxHeight - glyphHeight >> 1;
    drawLine(g, char_X_Pos + x, char_Y_Pos + y, lineIndex);
  }

  public final void drawLine(Graphics g, int x, int y, int linenb)
  {
    drawGlyphs(g, x, y, lines[linenb]);
  }

  final void drawGlyphs(Graphics g, int x, int y, String text)
  {
    int l = text.length();
    for (int c = 0; c < l; c++)
    {
      boolean isSpace;
      if (text.charAt(c) == ' ')
        isSpace = true;
      else
        isSpace = false;
      int descender = 0;
      int shift = 0;
      int charID;
      // Letters A–Z map to sheet indices 0–25, a–z to 26–51 (97 - 71 = 26), digits to 52–61 (48 +
      // 4), and the listed punctuation to 62–77. For example, 'g' becomes 32, which is row 32 / 13
      // = 2, column 6. Lowercase letters and I, J advance one pixel less through shift.
      if (((charID = text.charAt(c)) >= 97) && (charID <= 122))
      {
        // g, p, q and y are drawn 2 pixels lower, and y is restored after the character.
        if ((charID == 103) || (charID == 112) || (charID == 113) || (charID == 121))
        {
          descender = 1;
        }
        charID -= 71;
        shift = 1;
      }
      else if ((charID >= 65) && (charID <= 90))
      {
        if ((charID == 73) || (charID == 74))
        {
          shift = 1;
        }
        charID -= 65;
      }
      else if ((charID >= 48) && (charID <= 57))
      {
        charID += 4;
      }
      else if (charID == 33)
      {
        charID = 62;
      }
      else if (charID == 63)
      {
        charID = 63;
      }
      else if (charID == 47)
      {
        charID = 64;
      }
      else if (charID == 42)
      {
        charID = 65;
      }
      else if (charID == 35)
      {
        charID = 66;
      }
      else if (charID == 58)
      {
        charID = 67;
      }
      else if (charID == 34)
      {
        charID = 68;
      }
      else if (charID == 46)
      {
        charID = 69;
      }
      else if (charID == 44)
      {
        charID = 70;
      }
      else if (charID == 45)
      {
        charID = 71;
      }
      else if (charID == 40)
      {
        charID = 72;
      }
      else if (charID == 41)
      {
        charID = 73;
      }
      else if (charID == 60)
      {
        charID = 74;
      }
      else if (charID == 62)
      {
        charID = 75;
      }
      else if (charID == 59)
      {
        charID = 76;
      }
      else if (charID == 61)
      {
        charID = 77;
      }
      if (descender > 0)
      {
        y += 2;
      }
      int cy = charID / 13 * glyphHeight;
      int cx = charID % 13 * glyphWidth;
      if (!isSpace)
      {
        // The clip limits drawing to one cell, while the whole sheet is placed so that the chosen
        // cell lands at x, y.
        g.setClip(x, y, glyphWidth, glyphHeight);
        g.drawImage(fontImage, x - cx, y - cy, 0);

        x += advance - shift;
      }
      else
      {
        x += spaceWidth;
      }
      if (descender > 0)
      {
        y -= 2;
      }
    }
  }

  /**
   * Width is one glyph plus one advance for each further digit, so 345 gives glyphWidth + 2 *
   * advance; the anchor bits work as in drawLineAligned.
   */
  public final void drawNumberAligned(Graphics g, int x, int y, int number, int anchor)
  {
    int char_X_Pos = 0;
    int char_Y_Pos = 0;
    int displaySize = glyphWidth;
    int tmp_number = number;
    while (tmp_number > 9)
    {
      tmp_number /= 10;
      displaySize += advance;
    }
    if ((anchor & 8) != 0)
      char_X_Pos = boxWidth - displaySize;
    if ((anchor & 32) != 0)
      char_Y_Pos = boxHeight - glyphHeight;
    if ((anchor & 2) != 0)
      char_X_Pos = boxWidth - displaySize >> 1;
    if ((anchor & 1) != 0)
      char_Y_Pos = boxHeight - glyphHeight >> 1;
    drawString(g, char_X_Pos + x, char_Y_Pos + y, "" + number);
  }

  public final void drawNumber(Graphics g, int x, int y, int number)
  {
    drawGlyphs(g, x, y, "" + number);
  }
}
