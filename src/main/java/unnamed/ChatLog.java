/*
 * Keeps one contact's chat history as a list of display lines and a list of images. Text messages
 * are word-wrapped by wrapText to a pixel width and prefixed by sender type. addItem adds one
 * entry to each list, while insertImage adds only to lines and addImageRef only to images. clear
 * empties both vectors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ChatLog {

  public Contact source = new Contact();

//images
  public Vector images = new Vector();

//items
  public Vector lines = new Vector();
  public int imageCount = 0;

  public ChatLog(Contact ct) {
    source = ct;
    if (ct.protocol.equals("IRC")) {
      System.out.println("abc");
      // IRC contacts start with a welcome line; who 3 takes the default branch, so it is added
      // unwrapped and the width is not used.
      addMessage("Welcome to ChatRoom!!!", MainCanvas.screenWidth-20-20-20, Fonts.plainSmall, (byte) 3);
    }
  }

  /**
   * For who 0 and 1, the text is wrapped to width pixels, with "<<" or ">>" on the first line and
   * "<  " or ">  " on continuation lines. Any other value is added as one line without wrapping.
   */
  public final void addMessage(
      String s, int width, Font f, byte who /*0: Other, 1: You, 2: Information, 3:sysInfo*/) {
    //Chat Log Building
    String[] wrapped;
    switch (who) {
      case 0: //<- ^^
        wrapped = wrapText(s.toCharArray(), width, f);
        for (int i = 0; i < wrapped.length; i++) {
          if (i == 0) {
            lines.addElement("<< " + wrapped[i]);
          }
          else {
            lines.addElement("<  " + wrapped[i]);
          }
        }
        break;
      case 1: //^^ ->
        wrapped = wrapText(s.toCharArray(), width, f);
        for (int i = 0; i < wrapped.length; i++) {
          if (i == 0) {
            lines.addElement(">> " + wrapped[i]);
          }
          else {
            lines.addElement(">  " + wrapped[i]);
          }
        }
        break;
      case 2: //^^ #>
        lines.addElement("#> " + s);
        break;
      default: // "-> ^^"
      {
        lines.addElement("-> " + s);
      }
    }

  }

  public final void addItem(Contact entry) {
    lines.addElement(new ItemList(entry));
    // Items with an img attribute get a ChatImage at half the screen width less 10; others get one
    // built from null and 1, so images still gains one entry per item.
    if (entry.getAttribute("img") != null) {
      //Load Startup Image
      String imageString = entry.getAttribute("img");
      images.addElement(new ChatImage(imageString, MainCanvas.screenWidth / 2 - 10));
    }
    else {
      images.addElement(new ChatImage(null, 1));
    }

  }

  public final void insertImage(byte[] byteBuffer, byte which) {
    switch (which) {
      case 1:
        // Only which 1 is handled: the bytes are decoded to an Image and inserted as the first
        // line; other values do nothing.
        Image image = Image.createImage(byteBuffer, 0, byteBuffer.length);
        lines.insertElementAt(image, 0);
        break;
    }
  }

  public final void addImageRef(String url) {
    // Adds a label such as "Image 0@" followed by the url, numbered by imageCount, which then goes
    // up by one.
    images.addElement("Image " + imageCount + "@" + url);
    imageCount = imageCount + 1;
  }

  public final void clear() {
    images.removeAllElements();
    images.trimToSize();
    lines.removeAllElements();
    lines.trimToSize();
  }

  //Text Functions
  public static String[] wrapText(char[] text, int width, Font f) {
    // Each entry is the end index of a line. This method changes text: every newline becomes a
    // space.
    int[] lineEnds = new int[text.length];
    int lastSpace;
    int lineWidth, idx;
    int lineCount = 0;

    int i = 0;
    for (; i < text.length; ) {
      lineWidth = 0;
      lastSpace = 0;

      for (idx = i; idx < text.length; idx++) {

        if (text[idx] == '\n') {

          // a line break becomes a space and starts a new line
          text[idx] = ' ';
          lineEnds[lineCount++] = idx + 1;
          i = idx + 1;
          break;
        }

        // Each character adds its width less one. For example, "ab cd" with 5-pixel characters and
        // width 12 runs 4, 8, 12, then 16 at 'c', so the line ends after the space at 2, giving
        // "ab " and "cd".
        lineWidth += f.stringWidth("" + text[idx]) - 1;
        if (lineWidth <= width) {
          if (text[idx] == ' ') { //' '
            lastSpace = idx;
          }
        }
        else {
          // Requiring lastSpace > i keeps a space at the line's start from producing an empty
          // line; with no such space, a word wider than width is split before the current
          // character.
          if (lastSpace > i) {
            lineEnds[lineCount++] = lastSpace + 1;
            i = lastSpace + 1;
          }
          else {
            lineEnds[lineCount++] = idx;
            i = idx;
          }
          break;
        }
      }

      // Reaching the end of text inside the inner loop ends the scan; the remaining characters
      // become the last line below.
      if (idx == text.length) {

        break;
      }
    }

    // Adds the final line end unless the last break fell exactly at the end of text.
    if (i != text.length) {
      lineEnds[lineCount++] = text.length;
    }

    String[] ret = new String[lineCount];
    int currentIdx = 0;
    int nextIdx;

    for (i = 0; i < lineCount; i++) {
      nextIdx = lineEnds[i];
      ret[i] = new String(text, currentIdx, nextIdx - currentIdx);
      currentIdx = nextIdx;
    }
    return ret;

  }

  public final String toString() {

    return source.toString();
  }
}
