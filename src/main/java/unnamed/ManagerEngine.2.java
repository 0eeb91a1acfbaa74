package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet {

  public static int scratchInts[];
  public static int auxInts[];

  public static int selectedIndex;
  public static int cursorIndex;
  public static int currentSlot;

  public static boolean[] flagSlots = new boolean[10];
  public static int resultId;
  public static int[][] slotTable = new int[6][30];

  public static long bitmaskRows[] = new long[25];
  public static String hintText = null;

  public static short[] glyphMetrics;

  public static int[] commandBuffer;
  public static int frameId = 0;
  public static Vector pendingEvents;
  public static int deadline;
  public static int[] cooldowns2 = new int[8];
  public static int cursorPos = 0;
  public static int frameData[] = new int[120];
  public static int itemCounts[] = new int[40];

  public static int dayCount;
  public static int fontGap;

  public static int cursorX;
  public static int cursorY;

  public static int clipLeft;
  public static int clipTop;
  public static int clipRight;
  public static int clipBottom;

  public static int itemCounter;
  public static int blockIndex;

  public static int foreColor;
  public static int backColor;

  private static int[][] roundData;

  public static int gameState;
  public static int lastHeight;

  public static byte langData[];

  public static byte difficulty = 0;
  public static String defaultLang = "";
  public static String[][] cardNames = (String[][]) null;

  private static char[] punctuation = {
      '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '\"', '!'};

  public static final Font fonts[] = new Font[3];

  public static byte[] spriteFrames = new byte[66];
  public static short[] spriteX = new short[66];
  public static short[] spriteY = new short[66];

  public static boolean IsIdle = false;
  public static int nextAction;

  /**
   * Splits text into lines that fit into the given width, optionally
   * indenting every line by a number of spaces.
   */
  public static String[] wrapIfRequired(String text, Font font, int maxWidth,
                                        int indent) {
    text.length();
    int lineWidth = 0;
    int lineCount = 0;
    String line = "";
    String result = "";
    if (indent > 0) {
      // The indent reduces the usable width by that many space widths, and the same spaces are
      // prefixed to each row at the end.
      maxWidth -= indent * font.charWidth(' ');
    }
    while (text.length() > 0) {
      // find the nearest break character
      int breakPos = text.length();
      for (int p = 0; p < punctuation.length; p++) {
        int indexOf = text.indexOf(punctuation[p]);
        if (indexOf < breakPos && indexOf != -1) {
          breakPos = indexOf;
        }
      }
      String word;
      if (breakPos == text.length()) {
        word = text.substring(0, breakPos);
        text = "";
      } else {
        word = text.substring(0, breakPos + 1);
        text = text.substring(breakPos + 1, text.length());
      }
      int wordWidth;
      if (word.length() <= 1) {
        wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
      } else {
        wordWidth = font.charsWidth(word.trim().toCharArray(), 0,
                                    word.trim().length());
      }
      int spaceWidth = 0;
      if (word.trim().length() != word.length()) {
        spaceWidth = font.charWidth(' ');
      }
      // A word is added only while the line stays strictly under the width and the line holds no
      // newline; a line ending in a newline always forces a break.
      if (lineWidth + wordWidth < maxWidth && line.indexOf('\n') == -1) {
        line = line + word;
        lineWidth += wordWidth + spaceWidth;
      } else {
        int charIndex = 0;
        // Only words wider than the whole line are split by character; others start a new line.
        if (wordWidth > maxWidth) {
          // the word itself is too wide: split it by characters
          while (charIndex < word.length()) {
            if (lineWidth + font.charWidth(word.charAt(charIndex)) < maxWidth) {
              lineWidth += font.charWidth(word.charAt(charIndex));
              charIndex++;
              continue;
            }
            // The character that overflowed is also moved to the next line, so at least one
            // character of slack is kept.
            if (charIndex > 1) {
              line = line + word.substring(0, charIndex - 1);
              word = word.substring(charIndex - 1, word.length());
              wordWidth = font.charsWidth(word.trim().toCharArray(), 0,
                                          word.trim().length());
            }
            if (wordWidth < maxWidth) {
              if (line.indexOf('\n') == 0) {
                lineCount++;
              }
              result = result + line;
              if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                result = result + '\n';
              }
              line = word;
              lineWidth = wordWidth + spaceWidth;
              lineCount++;
              break;
            }
            if (line.indexOf('\n') == 0) {
              lineCount++;
            }
            result = result + line;
            if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
              result = result + '\n';
            }
            line = "";
            lineCount++;
            lineWidth = 0;
            charIndex = 0;
          }
        } else {
          if (line.length() > 0) {
            result = result + line;
            if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
              result = result + '\n';
            }
            if (word.indexOf('\n') != 0 ||
                text.indexOf('\n') == 0 && word.indexOf('\n') == 0 ||
                line.indexOf('\n') != -1) {
              lineCount++;
            }
          }
          line = word;
          lineWidth = wordWidth + spaceWidth;
        }
      }
      if (text.length() == 0 && word.length() > 0) {
        result = result + line;
      }
    }
    // Rows are filled until the newline-separated text runs out; unused trailing entries stay
    // null.
    String[] lines = new String[lineCount + 1];
    String prefix = "";
    if (indent > 0) {
      for (int i = 0; i < indent; i++) {
        prefix = prefix + ' ';
      }
    }
    int newlinePos = 0;
    int row;
    for (row = 0; newlinePos != -1 && lineCount + 1 != row; row++) {
      newlinePos = result.indexOf("\n");
      String rowText;
      if (newlinePos == -1) {
        rowText = result.substring(0, result.length());
      } else {
        rowText = result.substring(0, newlinePos);
      }
      lines[row] = rowText.trim();
      if (indent > 0) {
        lines[row] = prefix + lines[row];
      }
      if (newlinePos >= result.length() || newlinePos == -1) {
        result = "";
        break;
      }
      result = result.substring(newlinePos + 1, result.length());
    }
    if (lineCount > 0 && result.length() > 0) {
      if (indent > 0) {
        lines[row] = prefix + result;
      } else {
        lines[row] = result;
      }
    }
    return lines;
  }

  public static int textWidth(String text, Font font) {
    int width = 0;
    if (text == null) {
      return 0;
    }
    for (int i = 0; i < text.length(); i++) {
      width += font.charWidth(text.charAt(i));
    }
    return width;
  }

  /**
   * Reads the language descriptor resource: mode, default language and,
   * for mode 3, the list of language aliases.
   */
  public int loadLanguageList() {
    InputStream in;
    try {
      in = getClass().getResourceAsStream("/ldf");
    } catch (Exception e) {
      return -1;
    }
    if (in == null) {
      return -1;
    }
    try {
      in.read();
      // The first byte is skipped; the second selects how loadLanguage picks a file: 0 none, 1 the
      // default name, 2 the code itself, 3 a lookup in the alias table read below.
      difficulty = (byte) in.read();
      // Lengths are read as signed bytes, so a length byte of 128 or more becomes negative and the
      // array allocation throws, which is reported as -1.
      byte[] nameBytes = new byte[(byte) in.read()];
      in.read(nameBytes);
      defaultLang = new String(nameBytes);
      if (difficulty == 3) {
        byte count = (byte) in.read();
        cardNames = new String[count][2];
        for (int i = 0; i < count; i++) {
          byte[] keyBytes = new byte[(byte) in.read()];
          in.read(keyBytes);
          cardNames[i][0] = new String(keyBytes);
          byte[] valueBytes = new byte[(byte) in.read()];
          in.read(valueBytes);
          cardNames[i][1] = new String(valueBytes);
        }
      }
    } catch (Exception e) {
      return -1;
    }
    try {
      in.close();
    } catch (Exception e) {
      return -1;
    }
    System.gc();
    return 0;
  }

  private int loadLanguage(String code) {
    int status = 0;
    try {
      String name = null;
      switch (difficulty) {
        case 0:
          status = -1;
          break;
        case 1:
          name = defaultLang;
          break;
        case 2:
          name = code;
          break;
        case 3: {
          boolean searching = true;
          for (int i = 0; i < cardNames.length && searching; i++) {
            if (cardNames[i][0].compareTo(code) == 0) {
              name = cardNames[i][1];
              searching = false;
            }
          }
          break;
        }
        default:
          break;
      }
      if (status == -1) {
        return status;
      }
      if (name == null) {
        name = defaultLang;
      }
      InputStream in = getClass().getResourceAsStream(
          "/lang/" + name + "." + "lng");
      // If the chosen file is absent, fall back once to the default language file; a missing
      // default file ends with -1.
      if (in == null && name.compareTo(defaultLang) != 0) {
        in = getClass().getResourceAsStream(
            "/lang/" + defaultLang + "." + "lng");
      }
      if (in == null) {
        return -1;
      }
      byte[] header = new byte[2];
      in.read(header, 0, 2);
      // The two header bytes are a little-endian unsigned 16-bit total length that counts the
      // header itself, hence the minus 2; bytes 0x10,0x00 give 16 - 2 = 14 bytes of data.
      int size = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
      if (size < 0) {
        return -1;
      }
      byte[] data = new byte[size];
      readFully(in, data, size);
      langData = data;
      try {
        in.close();
        return status;
      } catch (Exception e) {}
      return -1;
    } catch (Exception e) {
      return status;
    }
  }

  public void checkResult(int result) {
    if (result < 0) {
      destroyApp(true);
    }
  }

  /**
   * Reads entry i of the loaded language table
   */
  public static String readLangString(int i) {
    String value = null;
    // In mode 0 no language file is loaded and langData may be null, so a fixed marker string is
    // returned instead of reading the table.
    if (difficulty == 0) {
      return "BAADFOOD";
    }
    // Offsets begin at byte 1 because byte 0 holds the encoding mode, so entry 0 reads offsets at
    // bytes 3..6 after this shift.
    i++;
    int bv = i * 2;
    // Only bv is range-checked; the reads at bv+1 through bv+4 still need the table to hold one
    // more offset past the requested entry.
    if (bv >= 0 && bv < langData.length) {
      // Entry i (after the increment) reads two little-endian 16-bit offsets at bv+1 and bv+3: the
      // start of this string and the start of the next, so the string spans [sv, ov).
      int ov = (langData[bv + 4] + 256) % 256 << 8 | (langData[bv + 3] + 256) %
          256;
      int sv = (langData[bv + 2] + 256) % 256 << 8 | (langData[bv + 1] + 256) % 256;
      byte rawbytes[] = new byte[ov - sv];
      System.arraycopy(langData, sv, rawbytes, 0, rawbytes.length);
      // Byte 0 of the table selects the encoding: 0 uses the platform default charset, 1 is UTF-16
      // little-endian pairs, 2 is modified UTF-8 decoded through readUTF; any other value yields
      // null.
      switch (langData[0]) {
        case 0:
          value = (new String(rawbytes, 0, rawbytes.length)).replace('\r',
              '\n');
          break;
        case 1: {
          StringBuffer s8 = new StringBuffer(rawbytes.length / 2);
          // Stopping at length - 1 drops a trailing odd byte instead of reading past the array.
          for (int bi = 0; bi < rawbytes.length - 1; bi += 2) {
            s8.append((char) ( (rawbytes[bi + 1] + 256) % 256 << 8 | (
                rawbytes[bi] + 256) % 256));
          }
          value = s8.toString().replace('\r', '\n');
          break;
        }
        case 2: {
          // prefix with the length so that readUTF can decode it
          byte[] utfBytes = new byte[rawbytes.length + 2];
          // readUTF expects a big-endian unsigned 16-bit length before the bytes, so strings of
          // 65536 bytes or more would have the length truncated.
          utfBytes[0] = (byte) (rawbytes.length >>> 8);
          utfBytes[1] = (byte) rawbytes.length;
          System.arraycopy(rawbytes, 0, utfBytes, 2, rawbytes.length);
          try {
            value = new DataInputStream(new ByteArrayInputStream(utfBytes))
                .readUTF().replace('\r', '\n');
          } catch (Exception e) {
          }
          break;
        }
        default:
          break;
      }
      return value;
    }
    return "";
  }

  /**
   * sets to appropiate defaults for the current page
   */
  public static final void resetFrameSlots() {
    for (int i = 0; i < 6; i++) {
      frameData[ 6 * cursorPos + i ] = 0;

    }
    for (int i = 0; i < 40; i++) {
      itemCounts[ i ] = 0;
    }
  }

  public static final void drawMenuItem(Graphics g, String label, int img,
                                        int imgFrame, boolean isInFocus,
                                        int type) {
    int color;
    if (type == 1) {
      if (isInFocus) {
        color = blendColor(50, backColor, foreColor);
      } else {
        color = blendColor(30, backColor, foreColor);
      }
    } else {
      // Type 0 and negative types draw nothing and do not advance cursorY.
      if (type < 2) {
        return;
      }
      if (isInFocus) {
        color = foreColor;
      } else {
        color = blendColor(50, backColor, foreColor);
      }
    }
    int cy = cursorY + clipTop - frameData[6 * cursorPos + 4];
    if ( (cy > clipTop - (dayCount + fontGap)) &&
        (cy < clipBottom)) {
      int x = 0;
      // Only icon indices 0..65 are drawn; each has 10 metric shorts, where +2 is width, +3 height
      // and +4/+5 drawing offsets, and icons narrower than 24 px are right-aligned in a 24 px
      // cell.
      if ( (img >= 0) && (img < 66)) {
        short iconWidth = glyphMetrics[ img * 10 + 2 ] > 24 ?
            glyphMetrics[ img * 10 + 2 ] : (short) 24;
        spriteFrames[ img ] = (byte) imgFrame;
        spriteX[ img ] = (short) (cursorX + clipLeft -
                                  glyphMetrics[ img * 10 + 4 ] + iconWidth -
                                  glyphMetrics[ img * 10 + 2 ]);
        spriteY[ img ] = (short) (cy - (glyphMetrics[ img * 10 + 3 ] -
                                        dayCount - fontGap) / 2 -
                                  glyphMetrics[ img * 10 + 5 ]);
        drawUnitAt(g, img, 0, 0, 1, 1);

        x = iconWidth + (fontGap + 2);

        g.setClip(clipLeft, clipTop, clipRight - clipLeft,
                  clipBottom - clipTop);
      }
      int textX = cursorX + clipLeft + x;
      int textY = cy + (fontGap + dayCount - g.getFont().getHeight()) / 2 + 2;
      drawMenuText(g, label, textX, clipRight, textY, textY + dayCount,
                   color, isInFocus, 4);
    }
    // The cursor advances even when the item is outside the clip, so later items keep their
    // position while scrolling.
    cursorY += dayCount + fontGap;
  }

  public static final void addTextBlock(String text, Font font) {
    if (pendingEvents == null) {
      pendingEvents = new Vector();
    }

    String[] nGross = wrapIfRequired(text, font, (clipRight - clipLeft), 0);
    pendingEvents.addElement(nGross);
  }

  public static final void drawTextBlocks(Graphics g,
                                          boolean isPaged) {
    if (pendingEvents != null) {
      if (blockIndex < pendingEvents.size()) {
        Object o = pendingEvents.elementAt(blockIndex);
        if (o != null) {
          String[] nGross = (String[])o;
          for (int iRow = 0; iRow < nGross.length; iRow++) {
            cursorY += fontGap / 2;

            // cursor position in buffered viewport
            int cy = cursorY - frameData[6 * cursorPos + 4];

            if ( (cy > -g.getFont().getHeight()) &&
                (cy < clipBottom - clipTop)) {
              drawTextLine(g,
                           nGross[iRow],
                           clipLeft, cy + clipTop,
                           Graphics.TOP | Graphics.LEFT, backColor,
                           foreColor);
            }
            cursorY += fontGap / 2 + g.getFont().getHeight();
          }
        }
      }
    }
    // The block index advances even when there is no block to draw, keeping it in step with the
    // script's text commands.
    blockIndex++;
    if (isPaged) {
      itemCounter++;
    }

  }

  public static final void applyPendingCommands() {
    if (commandBuffer != null) {
      int[] currentScript = commandBuffer;
      // The buffer is cleared first so that processEvent cannot see or re-enter the script being
      // executed.
      commandBuffer = null;
      int length = currentScript.length;
      // Commands are pairs of ints starting after the two header words; a type-1 event may carry
      // extra pairs, skipped using eventSize.
      for (int pc = 2; pc < length; pc += 2) {
        if ( (currentScript[ pc ] & 0xF) == 1) {
          int eventType =
              (currentScript[ pc ] >> 4) & 0x000000FF; // command subtype
          int slotIndex =
              currentScript[ pc + 1 ] & 0x0000FFFF;
          int slotOffset =
              (currentScript[ pc + 1 ] >> 16) & 0x0000FFFF;
          int eventParam = // additional arguments
              (currentScript[ pc ] >> 16) & 0x0000FFFF;
          processEvent(eventType, slotIndex, slotOffset, eventParam,
                       currentScript, pc);
          pc += 2 * eventSize(eventType, slotIndex, slotOffset,
                              eventParam, currentScript, pc);
        }
      }
    }

    for (int iSlot = 0; iSlot < 8; iSlot++) {
      cooldowns2[ iSlot ] = 0;
    }
    pendingEvents = null;
  }

  public static final int[] insertSpace(int[] src, int len, int pos) {
    int[] nBlocks = new int[src.length + (len << 1)];
    // The first pos + 2 ints (the header pair plus everything before pos) stay in place; the rest
    // shift right by len pairs, leaving a gap of 2 * len ints.
    for (int nPos = 0; nPos < pos + 2; nPos++) {
      nBlocks[ nPos ] = src[ nPos ];
    }
    for (int nPos = pos + 2; nPos < src.length; nPos++) {
      nBlocks[ nPos + (len << 1) ] = src[ nPos ];
    }
    return nBlocks;
  }

  public static final int[] insertCommands(int[] vcurrentScript,
                                           int[] part, int pos) {
    int[] replacement = insertSpace(vcurrentScript, part.length >> 1, pos);
    for (int nPos = 0; nPos < part.length; nPos++) {
      // Inserted commands land right after the first pos + 2 ints, matching the gap left by
      // insertSpace; part should hold whole pairs, since an odd length loses its last int to the
      // gap.
      replacement[ pos + nPos + 2 ] = part[ nPos ];
    }
    return replacement;
  }

  public static final void layoutPage() {
    deadline = Integer.MAX_VALUE;
    nextAction = 0;
    if (commandBuffer != null) {

      // Header word 0 bits 23..30 give the menu type; word 1 holds two 10-bit sizes used for the
      // grid column width.
      int hint_MenuType = (commandBuffer[ 0 ] >> 23) & 0x000000FF;
      int unitVisibility = commandBuffer[ 1 ] & 0x000003FF;
      int hint_StepWidth = (commandBuffer[ 1 ] >> 10) & 0x000003FF;

      switch (hint_MenuType) {
        case 1:
          cooldowns2[ 6 ] = 502;
          cooldowns2[ 7 ] = 503;
          cooldowns2[ 3 ] = 500;
          break;
        case 2:
          cooldowns2[ 6 ] = 502;
          cooldowns2[ 7 ] = 503;
          cooldowns2[ 4 ] = 504;
          cooldowns2[ 5 ] = 505;
          cooldowns2[ 3 ] = 500;
          break;
        default:
          break;
      }
      clipLeft = 0;
      clipTop = 0;
      // The default clip is the full 176 x 208 screen until a type-6 command sets margins.
      clipRight = 176;
      clipBottom = 208;
      itemCounter = 0;

      int itemCount = 0;
      int skipTo = -1;

      for (int i = 2; i < commandBuffer.length; i += 2) {
        switch (commandBuffer[ i ] & 0xF) {
          case 1: {
            int eventType =
                (commandBuffer[ i ] >> 4) & 0x000000FF;
            int slotIndex =
                commandBuffer[ i + 1 ] & 0x0000FFFF;
            int slotOffset =
                (commandBuffer[ i + 1 ] >> 16) & 0x0000FFFF;
            int eventParam =
                (commandBuffer[ i ] >> 16) & 0x0000FFFF;
            layoutEvent(eventType, slotIndex, slotOffset, eventParam,
                        commandBuffer, i);
            i += 2 * eventSize(eventType, slotIndex, slotOffset,
                               eventParam, commandBuffer, i);

            if (i >= commandBuffer.length - 1) {

            }
            break; //end case
          }
          case 11:
            commandBuffer[ i ] &= ~0xFF0;
            // A type-11 command records the index of the last type-10 command in bits 4..11, and
            // that type-10 command gets the current item count in bits 14..21, linking the pair.
            commandBuffer[ i ] |= (skipTo << 4);

            commandBuffer[ skipTo ] &= ~0x3FC000;
            commandBuffer[ skipTo ] |= itemCounter << 14;

            if (hint_MenuType == 2) {
              break;
            }
            // fall through
          case 2:
          case 3:
            itemCounter++;

            if (
                ( (commandBuffer[ i ] >> 21) & 0x00000003) == 3) {
              frameData[6 * cursorPos + 0] = itemCounter;
            }
            itemCount++;
            break;

          case 4:
            if (
                ( (commandBuffer[ i + 1 ] >> 12) & 0x00000003) >= 2) {
              int value = commandBuffer[ i + 1 ] & 0x000007FF;

              cooldowns2[ (commandBuffer[ i ] >> 4) & 0x000000FF ] =
                  value |
                  ( (commandBuffer[ i ] >> 12) & 0x000003FF) << 16;
            }
            break;
          case 5:
            if (
                ( (commandBuffer[ i + 1 ] >> 12) & 0x00000003) >= 2) {
              int value = (commandBuffer[ i + 1 ] & 0x000007FF) - 1;
              int marker = 0;
              if (
                  ( (commandBuffer[ i + 1 ] >> 11) & 0x00000001) == 1) {
                marker = (1 << 11);
              }

              cooldowns2[ (commandBuffer[ i ] >> 4) & 0x000000FF ] =
                  ( (value | 0x400) | marker) |
                  (( (commandBuffer[ i ] >> 12) & 0x000003FF) << 12) |
                  ( (commandBuffer[ i ] >> 22) & 0x000003FF) << 22;
            }
            break;
          case 6:
            clipLeft = (commandBuffer[ i ] >> 14) & 0x000003FF;
            clipRight = 176 -
                ( (commandBuffer[ i + 1 ] >> 10) & 0x000003FF);

            clipTop = (commandBuffer[ i ] >> 4) & 0x000003FF;
            clipBottom = 208 - (commandBuffer[ i + 1 ] & 0x000003FF);

            break;
          case 9:
            addTextBlock(lookupStringId(commandBuffer[ i + 1 ] & 0x0000FFFF),
                         fonts[(commandBuffer[ i ] >> 4) & 0x0000003F]);

            break;
          case 10:
            // Type 10 remembers its position and saves the item count so far in its top byte; a
            // type 11 before any type 10 would use -1 as the index.
            skipTo = i;
            commandBuffer[ i ] &= 0x00FFFFFF;
            commandBuffer[ i ] |= itemCounter << 24;
            break;
          default:

            break;

        }
      } // end for

      if (hint_MenuType == 2) {
        // Grid mode packs columns into bits 20..23 and rows into 24..27 of header word 1; for
        // example 176 px over 20 + 24 px columns gives 4 columns, so 10 items need 3 rows. A zero
        // width sum divides by zero.
        int cols = (clipRight - clipLeft) / (hint_StepWidth + unitVisibility);
        int rows = (itemCount + (cols - 1)) / cols;
        commandBuffer[ 1 ] &= ~0xF00000;
        commandBuffer[ 1 ] |= (cols << 20);

        commandBuffer[ 1 ] &= 0xF0FFFFFF;
        commandBuffer[ 1 ] |= (rows << 24);
      } else {
        commandBuffer[ 1 ] &= 0xF0FFFFFF;
        // Outside grid mode only the item count is stored, limited to 4 bits.
        commandBuffer[ 1 ] |= (itemCount << 24);
      }
    } // if vscript
  }

  public static final void setCommands(int[] vscript) {
    IsIdle = false;
    // Pending commands of the previous script run and its text blocks are dropped before the new
    // script is laid out, so blocks never mix between pages.
    applyPendingCommands();

    // When the state differs from the stored one, move to a fresh slot
    if ( (frameData[6 * cursorPos + 1] != gameState ||
          frameData[6 * cursorPos + 2] != lastHeight ||
          frameData[6 * cursorPos + 3] != frameId)) {
      if ( (frameData[6 * cursorPos + 1] != 0) ||
          (frameData[6 * cursorPos + 2] != 0) ||
          (frameData[6 * cursorPos + 3] != 0)) {
        // Frame records form a ring of 20 entries of 6 ints each; a record still all zero is
        // reused rather than advancing, so the first page does not skip slot 0.
        cursorPos = (cursorPos + 1 + 20) % 20;
      }
      resetFrameSlots();

      frameData[6 * cursorPos + 1] = gameState;
      frameData[6 * cursorPos + 2] = lastHeight;
      frameData[6 * cursorPos + 3] = frameId;
    }

    commandBuffer = vscript;
    layoutPage();
  }

  public static final boolean dispatchToSaved(int state, int current,
                                              int maxHeight) {
    if (roundData == null) {
      return false;
    }
    // The first stored script whose state, current value and height each match, or hold the
    // wildcard value, wins; -1, 200 and 0 act as wildcards.
    for (int[] stateBuffer : roundData) {
      if (stateBuffer != null) {
        if ( ( (stateBuffer[ 0 ] >> 7) & 0x000000FF) - 1 ==
            state || (
            (stateBuffer[ 0 ] >> 7) & 0x000000FF) - 1
            == -1) {
          if ( ( (stateBuffer[ 0 ] & 0x0000007F) + 200) == current ||
              (
              (stateBuffer[ 0 ] & 0x0000007F) + 200) == 200) {
            if ( ( (stateBuffer[ 0 ] >> 15) & 0x000000FF) == maxHeight ||
                ( (stateBuffer[ 0 ] >> 15) & 0x000000FF) == 0) {
              // Matching the script already active returns false so the page is not laid out
              // again.
              if (stateBuffer != commandBuffer) {
                setCommands(stateBuffer);
                return true;
              }
              return false;
            }
          }
        }
      }
    }
    // With no match the active script is cleared, which still counts as a change.
    if (commandBuffer != null) {
      setCommands( (int[]) null);
      return true;
    }
    return false;
  }
}
