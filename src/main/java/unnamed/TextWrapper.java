package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
  public String titleLines[], bodyLines[];

  public Contact entry;

  public TextWrapper(Contact entry)
  {
      this.entry = entry;
      // Concatenation turns a missing attribute into the text "null". The check below relies on
      // that to fall back to the body lines, as it does for an empty title, which has no lines.
      char t[] = ("" + entry.getAttribute("title")).toCharArray();
      // Leaves 18 + 8 pixels of margin. Body lines get a further 18 pixels less.
      int w = MainCanvas.screenWidth - 18 - 8;
      this.titleLines = wrapText(t, w, Fonts.plainSmall);
      t = ("" + entry.getAttribute("bd")).toCharArray();
      this.bodyLines  = wrapText(t, w - 18, Fonts.plainSmall);
      if (titleLines.length == 0 || titleLines[0].equals("null")) titleLines = bodyLines;
  }

  //------------------------------------ private ----------------------------

  // Breaks down the char[] str into lines no wider than maxWidth and returns
  // the array of lines. It preferrably breaks lines on spaces; a newline
  // always ends a line and is replaced by a space.
  private static String[] wrapText(char str[], int maxWidth, Font f)
  {
    // Line end positions.
    int lines[] = new int[str.length];

    int iStart = 0, lastStop = 0; // lines
    int lastBreak, tmpWidth, k;
    int i; // chars

    while (iStart < str.length)
    {
      tmpWidth = 0;
      lastBreak = 0;
      for (i = iStart; i < str.length; i++)
      {
        if (str[i] == '\n')
        {
          str[i] = ' ';
          // The line ends after the newline, now a space, so that space stays at the end of this
          // line.
          lines[lastStop++] = i+1;
          iStart = i+1;
          break;
        }

        // Width is summed one character at a time. Kerning between characters is ignored.
        if ((tmpWidth += f.stringWidth(""+str[i]))
          <= maxWidth)
        {
          if (str[i] == ' ') lastBreak = i;
          continue;
        }
        // A space at the very start of a line is not used as a break point. Breaking after the
        // space keeps it at the end of the line.
        if (lastBreak > iStart)
        { // Breaks on a space.
          lines[lastStop++] = lastBreak + 1;
          iStart = lastBreak + 1;
        }
        else // Breaks at a char.
        {
          lines[lastStop++] = i;
          iStart = i;
        }
        break;
      }

      if (i == str.length) break; // OK, the rest of the string fits into
      // a single line.
    }

    // Adds the final line unless the text ended exactly at a break.
    if (iStart != str.length)
    {
      lines[lastStop++] = str.length;
    }

    String[] result = new String[lastStop];
    int prevBreak = 0;

    // Each line runs from the previous line end to its own end.
    for (i = 0; i < lastStop; prevBreak = lines[i++])
    {
      k = lines[i];
      result[i] = new String(str, prevBreak, k - prevBreak);
    }

    return result;
  }
}
