package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
  public long musicStartTick;
  public boolean running = false;
  public long elapsed = 0L;

  public int frameCount = 0;

  public Graphics screenGraphics;
  public Graphics backGraphics;
  public int cursorX = 0;
  public int cursorY = 0;
  public int currentScene = 1;
  public byte currentSound;
  public byte format;
  public byte[] buffer;
  public byte entryCount;
  public byte[] bytesE;
  public StringBuffer[] mimeTypes;
  public short[] entryShorts;
  public int subState = 0;
  public Player musicPlayer;
  public ByteArrayInputStream[] streams;

  public static char[][] stringTable;

  public static int clipY = 0;
  public static char[] alphabet = new char[64];
  public int[] colors;
  public int[] releaseQueue;
  public int dataOffset;
  public int[] activeItems;
  public MenuState leftState;
  public MenuState gameScene;
  public MenuState frameCache;

  public boolean paused = false;

  public int[] enemyX;

  public int[] enemyY;

  public int[] enemyState;

  public byte jumpState;

  public byte baseIndex;

  public int gravity = -45;

  public byte fadeLevel = 0;

  public byte actionCode = 0;

  public long lastDrawTime;

  public int currentState = 1;

  public int lastLevel = 0;
  public int nextState = 1;

  public int[] colorIndices = {
    50, 52, 51, 50, 56
  };

  public char[] inputText;
  public Image logo = null;

  public char[] gridB;

  public byte direction;

  public byte animState;

  public char[] codeBuf;

  public byte blinkFlag;

  public int busyFlag = 0;

  public int bannerIndex = -1;

  public int bannerTimer = -1;

  public int pendingAction = 0;

  public int dotIndex;

  public int[] animDelays;

  public int[] animFrames;

  public byte[] animData;

  public short[][] slotX;

  public short[][] slotY;

  public short[][] slotW;

  public short[][] slotH;

  public short[][] slotOffsetX;

  public short[][] slotOffsetY;

  public Image[] imageList;

  public int clipX;

  public int clipBottom;

  public int clipW;

  public int clipH;

  public int imageFlag = 0;

  public byte paletteId;

  public byte[] paletteData;

  public char[][][] charTable;

  public int charIndex2 = 0;

  public byte[] glyphData;

  public byte glyphWidth;

  public byte glyphHeight;

  public int[][] coordTable;

  public GameData app;
  public boolean appStarted = false;
  public int appTick = 0;

  public void idle()
  {
  }

  /**
   * animData is left as it was, so after clearing, advanceLoad reloads each sheet into the slot it
   * held before.
   */
  public void clearSlots()
  {
    imageFlag = 0;
    for (int i = 0; i < 23; i++)
    {
      imageList[i] = null;
      slotX[i] = 
        (this.slotY[i] = 
        this.slotW[i] = 
        this.slotH[i] = 
        this.slotOffsetX[
        i] = 
        this.slotOffsetY[
        i] = null);
    }

    System.gc();
  }

  public int getSlotCount()
  {
    return 23;
  }

  /**
   * One sheet per call, so loading spreads over several frames. Sheets with no slot (-1) are
   * skipped, and the result is true after sheet 22.
   */
  public boolean advanceLoad()
  {
    if (animData[imageFlag] >= 0)
    {
      loadSlot(imageFlag, animData[imageFlag]);
    }

    imageFlag += 1;
    return imageFlag == 23;
  }

  /**
   * Empties the sheet's slot so acquireSlot can hand it out again; a sheet that is not loaded is
   * left alone.
   */
  public void freeSlot(int sheet)
  {
    int slot = animData[sheet];
    if (slot >= 0)
    {
      imageList[slot] = null;
      slotX[slot] = 
        (this.slotY[slot] = 
        this.slotW[slot] = 
        this.slotH[slot] = 
        this.slotOffsetX[
        slot] = 
        this.slotOffsetY[
        slot] = null);
      animData[sheet] = -1;
      System.gc();
    }
  }

  public int acquireSlot(int sheet)
  {
    // A sheet already in slots 1 to 22 is returned as it is.
    if (animData[sheet] > 0)
    {
      return animData[sheet];
    }
    for (int slot = 1; slot < 23; slot++)
    {
      if (imageList[slot] == null)
      {
        return loadSlot(sheet, slot);
      }

    }

    // Every slot from 1 to 22 is taken, so slot 0 is overwritten, evicting whatever sheet it
    // holds.
    return loadSlot(sheet, 0);
  }

  public int loadSlot(int sheet, int slot)
  {
    // Reading is skipped only when the sheet is mapped here and its image is still present; after
    // clearSlots the map survives but the image does not.
    if ((animData[sheet] == (byte)slot) && 
      (imageList[slot] != null))
    {
      return slot;
    }
    // Any other sheet still mapped to this slot is unmapped first, so it cannot keep pointing at
    // the frames about to be replaced.
    for (int k = 0; k < 23; k++)
    {
      if (animData[k] == slot)
      {
        animData[k] = -1;
      }

    }

    imageList[slot] = null;
    slotX[slot] = 
      (this.slotY[slot] = 
      this.slotW[slot] = 
      this.slotH[slot] = 
      this.slotOffsetX[
      slot] = 
      this.slotOffsetY[
      slot] = null);
    System.gc();
    InputStream inputstream = openResource("D3");
    skipBytes(inputstream, 0);
    // The header holds one frame count per sheet; frames before this sheet give its offset
    int offset = 0;
    for (int n = 0; n < sheet; n++)
    {
      offset += readShort(inputstream);
    }

    short count = readShort(inputstream);
    // Skips the rest of the 23-entry header, two bytes per entry. For sheet 5, five shorts are
    // summed, one is read as the count, and 17 * 2 = 34 bytes are skipped.
    for (int n = 0; n < (23 - sheet - 1) * 2; n++)
    {
      readUByte(inputstream);
    }

    // each frame is stored as six shorts
    skipBytes(inputstream, offset * 12);
    slotX[slot] = new short[count];
    this.slotY[slot] = new short[count];
    this.slotW[slot] = new short[count];
    this.slotH[slot] = new short[count];
    this.slotOffsetX[slot] = new short[count];
    this.slotOffsetY[slot] = new short[count];
    for (int frame = 0; frame < count; frame++)
    {
      slotX[slot][frame] = 
        readShort(inputstream);
      this.slotY[slot][frame] = 
        readShort(inputstream);
      this.slotW[slot][frame] = 
        readShort(inputstream);
      this.slotH[slot][frame] = 
        readShort(inputstream);
      this.slotOffsetX[slot][frame] = 
        readShort(inputstream);
      this.slotOffsetY[slot][frame] = 
        readShort(inputstream);
    }

    closeQuietly(inputstream);
    imageList[slot] = loadImage(
      new StringBuffer().append("BS").append(sheet).append(".png").toString());
    animData[sheet] = (byte)slot;
    return slot;
  }

  // Sprite ids hold the sheet in the high 16 bits and the frame in the low 16 bits
  public int getOffsetX(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = animData[sheet];
    // An unloaded sheet is loaded into slot 0, evicting whatever sheet held it.
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotOffsetX[slot][frame];
  }

  public int getOffsetY(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = animData[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotOffsetY[slot][frame];
  }

  public int getWidth(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = animData[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotW[slot][frame] & 0x7FFF;
  }

  public int getHeight(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = animData[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotH[slot][frame] & 0x7FFF;
  }

  public void setClip(int x, int y, int w, int h)
  {
    clipX = x;
    clipBottom = y;
    clipW = w;
    clipH = h;
  }

  public void drawSpriteClipped(int x, int y, int id, Graphics g, Graphics g2, 
    int cropX, int cropY, int maxW, int maxH)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = animData[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    if (cropX < 0)
    {
      cropX = 0;
    }
    if (cropY < 0)
    {
      cropY = 0;
    }
    // Width and height are restored from these copies, while x and y have the crop subtracted back
    // after drawing.
    short savedW = slotW[slot][frame];
    short savedH = this.slotH[slot][frame];
    // Temporarily narrow the frame, keeping its mirror bit, then restore it after drawing
    slotX[slot][frame] = 
      ((short)(slotX[slot][frame] + cropX));
    this.slotY[slot][frame] = 
      ((short)(this.slotY[slot][frame] + cropY));
    this.slotW[slot][frame] = 
      ((short)(this.slotW[slot][frame] & 0x8000 | (this.slotW[slot][frame] & 
      0x7FFF) - 
      cropX));
    this.slotH[slot][frame] = 
      ((short)(this.slotH[slot][frame] & 0x8000 | (this.slotH[slot][frame] & 
      0x7FFF) - 
      cropY));
    if ((this.slotW[slot][frame] & 0x7FFF) > maxW)
    {
      this.slotW[slot][frame] = 
        ((short)(this.slotW[slot][frame] & 0x8000 | maxW));
    }
    if ((this.slotH[slot][frame] & 0x7FFF) > maxH)
    {
      this.slotH[slot][frame] = 
        ((short)(this.slotH[slot][frame] & 0x8000 | maxH));
    }
    drawSprite(x, y, id, g, g2);
    slotX[slot][frame] -= cropX;
    this.slotY[slot][frame] -= cropY;
    this.slotW[slot][frame] = savedW;
    this.slotH[slot][frame] = savedH;
  }

  public void drawSprite(int x, int y, int id, Graphics g, Graphics g2)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = animData[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    int srcX = slotX[slot][frame];
    int srcY = this.slotY[slot][frame];
    int transform = 0;
    // bit 15 of the width marks a mirrored frame
    if ((this.slotW[slot][frame] & 0x8000) != 0)
    {
      // 2 is Sprite.TRANS_MIRROR, a horizontal flip.
      transform = 2;
    }
    int left = x - slotOffsetX[slot][frame];
    int top = y - this.slotOffsetY[slot][frame];
    int destX = left;
    int destY = top;
    int w = slotW[slot][frame] & 0x7FFF;
    int h = this.slotH[slot][frame] & 0x7FFF;
    // clipBottom serves as the top edge of the clip here. The frame is trimmed to the clip
    // rectangle and nothing is drawn when either side ends up empty.
    if (destX + w > clipX + clipW)
    {
      w = clipX + clipW - destX;
    }
    if (destY + h > clipBottom + clipH)
    {
      h = clipBottom + clipH - destY;
    }
    if (destX < clipX)
    {
      w -= clipX - destX;
      destX = clipX;
    }
    if (destY < clipBottom)
    {
      h -= clipBottom - destY;
      destY = clipBottom;
    }
    if ((w <= 0) || (h <= 0))
    {
      return;
    }
    if (transform != 0)
    {
      // For a mirrored frame the clipped-off columns come from the opposite end of the source, so
      // srcX gains the full width minus the left cut minus the drawn width. A 20-wide frame cut by
      // 5 on the left draws 15 columns from srcX + 0; cut by 4 on the right it draws 16 columns
      // from srcX + 4.
      srcX += (slotW[slot][frame] & 0x7FFF) - destX + left - 
        w;
    }
    else
    {
      srcX += destX - left;
    }

    srcY += destY - top;
    g.drawRegion(imageList[slot], srcX, srcY, w, h, transform, destX, destY, 0);
  }

  public void loadHeader()
  {
    // D1 holds a short byte count, the glyph height and width, then five bytes per glyph.
    InputStream inputstream = openResource(new StringBuffer("D").append(1).toString());
    int size = readShort(inputstream);
    glyphHeight = readByte(inputstream);
    glyphWidth = readByte(inputstream);
    glyphData = new byte[size];
    readBytes(inputstream, glyphData, 0, size);
    closeQuietly(inputstream);
  }

  // Maps A-Z, 0-9 and '.' to glyph indices; any other character becomes glyph 0
  public char[] toCharCodes(StringBuffer stringbuffer)
  {
    int length = stringbuffer.length();
    char[] chars = new char[length];
    int glyphCount = glyphData.length / 5;
    stringbuffer.getChars(0, length, chars, 0);
    for (int k = 0; k < length; k++)
    {
      int code = chars[k];
      if ((65 <= code) && (code <= 90))
      {
        // 'A' becomes 16 and 'Z' 41.
        code -= 65;
        code += 16;
      }
      else if ((48 <= code) && (code <= 57))
      {
        // '0' becomes 6 and '9' 15.
        code -= 48;
        code += 6;
      }
      else if (code == 46)
      {
        code = 5;
      }
      else
      {
        code = 0;
      }
      chars[k] = (char)code;
    }

    return chars;
  }

  public int measureText(char[] chars, int count)
  {
    int width = 0;
    for (int k = 0; k < count; k++)
    {
      width++;
      // Must stay in step with drawGlyph's advance: glyphs of width 4 and 2 measure 4 + 1 + 2 + 1
      // = 8.
      width += glyphData[chars[k] * 5 + 2];
      if (chars[k] == 0)
      {
        width += 3;
      }
    }

    return width;
  }

  // Each glyph takes five bytes: source x, source y, width, height and a vertical offset
  public int drawGlyph(int x, int y, int glyph, Graphics graphics)
  {
    int base = glyph * 5;
    int srcX = glyphData[base + 0];
    int srcY = glyphData[base + 1];
    // Java bytes are signed, so source positions above 127 are stored negative and adding 256
    // restores the 0 to 255 range. Width, height and offset stay signed.
    if (srcX < 0)
    {
      srcX += 256;
    }
    if (srcY < 0)
    {
      srcY += 256;
    }
    int width = glyphData[base + 2];
    int height = glyphData[base + 3];
    int yOffset = glyphData[base + 4];
    // Every glyph is cut out of sprite id 0, sheet 0 frame 0, using the glyph's source rectangle
    // as the crop.
    drawSpriteClipped(x, y - yOffset, 0, graphics, backGraphics, srcX, srcY, width, height);
    int advance = width;
    // Glyph 0 is three pixels wider and every glyph gets one pixel of spacing, matching
    // measureText.
    if (glyph == 0)
    {
      advance += 3;
    }
    return advance + 1;
  }

  public void drawText(int x, int y, char[] chars, int count, Graphics graphics)
  {
    int offset = 0;
    for (int k = 0; k < count; k++)
    {
      offset += drawGlyph(x + offset, y, chars[k], graphics);
    }

  }

  public void setStyle(int style)
  {
    // Only a change of style drops and reloads the tables, since each table's file and offset
    // depend on paletteId.
    if (paletteId != style)
    {
      releaseTables();
      paletteId = (byte)style;
      reloadTables();
    }
  }

  public int getPanelCount()
  {
    return 3;
  }

  public boolean stepLoad()
  {
    // One text table per call; returns true once all three entries are done.
    if (paletteData[charIndex2] != -1)
    {
      loadTable(charIndex2, paletteData[charIndex2]);
    }
    if ((charIndex2 == 0) && (paletteData[0] == -2))
    {
      loadFallbackTable();
    }
    charIndex2 += 1;
    return charIndex2 == 3;
  }

  public void releaseTables()
  {
    if (charTable == null)
    {
      return;
    }
    for (int i = 0; i < 3; i++)
    {
      if (charTable[i] != null)
      {
        for (int j = 0; j < charTable[i].length; j++)
        {
          charTable[i][j] = null;
        }
        charTable[i] = null;
      }
    }
    charTable = null;
    System.gc();
  }

  public void reloadTables()
  {
    for (int i = 0; i < 3; i++)
    {
      if (paletteData[i] != -1)
      {
        loadTable(i, paletteData[i]);
      }
    }
    if (paletteData[0] == -2)
    {
      loadFallbackTable();
    }
  }

  public int loadFallbackTable()
  {
    loadTable(-2, 0);
    return 5;
  }

  public char[] getCharRow(int id)
  {
    int table = id >> 16;
    int slot = paletteData[table];
    if (slot < 0)
    {
      slot = loadTable(table, 0);
    }
    return charTable[slot][id & 0xFFFF];
  }

  public String charsToString(char[] chars)
  {
    return new String(chars);
  }

  public int loadTable(int table, int slot)
  {
    if (charTable == null)
    {
      charTable = new char[3][][];
    }
    for (int k = 0; k < 3; k++)
    {
      if (paletteData[k] == slot)
      {
        paletteData[k] = -1;
      }
    }

    if (charTable[slot] != null)
    {
      for (int l = 0; l < charTable[slot].length; l++)
      {
        charTable[slot][l] = null;
      }
      charTable[slot] = null;
      System.gc();
    }
    short offset = 0;
    int file = 0;
    int rows = 5;
    InputStream inputstream = openResource("D2");
    skipBytes(inputstream, 5308);
    if (table != -2)
    {
      readUByte(inputstream);
      // Each table record is a row-count byte followed by five entries of a file byte and an
      // offset short, one per style, 16 bytes in all. Records before the requested table are read
      // and discarded; in the last pass the entry for paletteId is kept and the rest skipped.
      // paletteId must stay within 0 to 4.
      for (int n = 0; n <= table; n++)
      {
        rows = readUByte(inputstream);
        int style;
        for (style = 0; style <= paletteId; style++)
        {
          file = readUByte(inputstream);
          offset = readShort(inputstream);
        }

        for (; style < 5; style++)
        {
          readUByte(inputstream);
          readShort(inputstream);
        }

      }

    }
    else
    {
      // The fallback table takes only a file number; it is read from offset 0 with the default of
      // five rows.
      file = readUByte(inputstream);
    }
    closeQuietly(inputstream);
    inputstream = openResource(
      new StringBuffer().append("D").append(Integer.toString(file)).toString());
    skipBytes(inputstream, offset);
    char[] chars = new char[1024];
    charTable[slot] = new char[rows][];
    for (int row = 0; row < rows; row++)
    {
      // row length: up to three bytes, seven bits each, low bits first
      int value = readUByte(inputstream);
      int length = value & 0x7F;
      if ((value & 0x80) != 0)
      {
        value = readUByte(inputstream);
        length |= (value & 0x7F) << 7;
        if ((value & 0x80) != 0)
        {
          value = readUByte(inputstream);
          // The third byte is used whole, with no continuation bit. Bytes 0x85 0x02 give a length
          // of 5 | 2 << 7 = 261.
          length |= value << 14;
        }
      }
      byte[] bytes = new byte[length];
      charTable[slot][row] = new char[length];
      readBytes(inputstream, bytes, 0, length);
      for (int n = 0; n < length; n++)
      {
        // A signed byte widens with its sign, so bytes 0x80 to 0xFF become chars U+FF80 to U+FFFF.
        charTable[slot][row][n] = (char)bytes[n];
      }

      bytes = null;
    }

    closeQuietly(inputstream);
    // The fallback table (-2) is never recorded in paletteData, so getCharRow cannot find it by
    // table id.
    if (table >= 0)
    {
      paletteData[table] = (byte)slot;
    }
    return slot;
  }

  public int[] getCoords(int i)
  {
    // Read once on first use; all 23 lists come from D2 at byte 5341 and stay cached.
    if (coordTable == null)
    {
      coordTable = new int[23][];
      InputStream inputstream = openResource("D2");
      skipBytes(inputstream, 5341);
      for (int j = 0; j < 23; j++)
      {
        short count = readShort(inputstream);
        coordTable[j] = new int[count];
        for (int k = 0; k < count; k++)
        {
          // The 0xFC00 mask also drops the sign extension of a negative short. Packed 0x0C05
          // becomes 3 << 16 | 5 = 0x30005.
          short packed = readShort(inputstream);
          // moves bits 10-15 up to bits 16-21 and keeps the low ten bits
          coordTable[j][k] = 
            ((packed & 0xFC00) << 6 | packed & 0x3FF);
        }

      }

      closeQuietly(inputstream);
    }
    return coordTable[i];
  }

  public GameScreen(GameData gamedata)
  {
    super(false);
    app = gamedata;
  }

  public void hideNotify()
  {
    // Sprite images and tracks are dropped and their done bits cleared so update reloads them;
    // text tables and bit 4 stay.
    running = true;
    clearSlots();
    cursorX &= ~2;
    stopGroup(true);
    cursorX &= ~1;
    cursorY = 0;
    appStarted = true;
    frameCount = 0;
    // Lets update tell that a hide happened while it was running.
    appTick += 1;
  }

  public void showNotify()
  {
    cursorX &= ~2;
    imageFlag = 0;
    cursorX &= ~1;
    subState = 0;
    cursorY = 0;
    frameCount = 0;
    running = false;
  }

  /**
   * SB layout is a format byte, a short size and that many bytes, an entry count with one byte and
   * two shorts per entry, then a count of zero-terminated type strings. Any read failure is
   * swallowed, leaving the fields set up to that point.
   */
  public void loadResources()
  {
    currentSound = -1;
    try
    {
      InputStream inputstream = getClass().getResourceAsStream("SB");
      format = (byte)inputstream.read();
      short size = readShort(inputstream);
      buffer = new byte[size];
      readBytes(inputstream, buffer, 0, size);
      entryCount = (byte)inputstream.read();
      bytesE = new byte[entryCount];
      readBytes(inputstream, bytesE, 0, entryCount);
      entryShorts = new short[entryCount << 1];
      readShorts(inputstream, entryShorts, 0, entryCount << 1);
      int i;
      mimeTypes = new StringBuffer[i = inputstream.read()];
      for (int j = 0; j < i; j++)
      {
        mimeTypes[j] = new StringBuffer();
        int k;
        for (k = inputstream.read(); k != 0; k = inputstream.read())
        {
          mimeTypes[j].append((char)k);
        }

      }

      inputstream.close();
    }
    catch (Exception exception)
    {
    }
    allocateStreams(2, entryCount);
    colors = new int[16];
    releaseQueue = new int[16];
    resetInput();
    setClip(0, 0, 176, 220);
    animData = new byte[23];
    slotX = new short[23][];
    slotY = new short[23][];
    slotW = new short[23][];
    slotH = new short[23][];
    slotOffsetX = new short[23][];
    slotOffsetY = new short[23][];
    imageList = new Image[23];
    for (int l = 0; l < 23; l++)
    {
      // -1 marks a sheet with no slot.
      animData[l] = -1;
    }

    paletteData = new byte[3];
    paletteId = 0;
    for (int n = 0; n < 3; n++)
    {
      paletteData[n] = -1;
    }

    loadHeader();
    stringTable = new char[20][];
    lastLevel = (currentState - 1);
    leftState = new MenuState();
    gameScene = new MenuState();
    frameCache = new MenuState();
    enemyState = new int[3];
    attach(this);
    animDelays = new int[35];
    animFrames = new int[35];
    InputStream inputstream1 = openResource("D4");
    // D4 from byte 719 holds 35 delay ints followed by 35 frame ints.
    skipBytes(inputstream1, 719);
    readInts(inputstream1, animDelays, 0, 35);
    readInts(inputstream1, animFrames, 0, 35);
    closeQuietly(inputstream1);
    // activeItems and animDelays refer to the same array.
    activeItems = animDelays;
  }

  public void update()
  {
    // bits 1, 2 and 4 of cursorX mark the track, sprite and text loading steps as done
    if (cursorX == 7)
    {
      // appTick changes when hideNotify runs during this step; appStarted is then left set so the
      // next step still sees it.
      int i = appTick;
      try
      {
        if (appStarted)
        {
          if (currentState == 0)
          {
            paused = false;
            activeItems = animDelays;
            currentState = 22;
            nextState = 22;
          }
        }
        if (currentState == 0)
        {
          updateKeyState();
        }
        else
        {
          advanceInputFrame();
        }
      }
      catch (Exception exception)
      {
        System.out.println("************* Exception during run!!! *****************");
        exception.printStackTrace();
        app.state = 0;
      }
      if (i == appTick)
      {
        appStarted = false;
      }
    }
    else
    {
      musicStartTick = 0L;
      // j counts every loading step. cursorY tracks progress across tracks, then sprite sheets,
      // then text tables, and ends at j - 1.
      int j = getSlotCount() + getPanelCount() + getTrackCount();
      if ((cursorX & 1) == 0)
      {
        if (loadNextTrack())
        {
          cursorY = getTrackCount() - 1;
          cursorX |= 1;
        }
      }
      else if ((cursorX & 2) == 0)
      {
        if (cursorY < getTrackCount())
        {
          cursorY = getTrackCount();
        }
        if (advanceLoad())
        {
          cursorY = getSlotCount() - 1;
          cursorY += getTrackCount();
          cursorX |= 2;
        }
      }
      else if ((cursorX & 4) == 0)
      {
        if (cursorY < getTrackCount() + getSlotCount())
        {
          cursorY = getTrackCount() + getSlotCount();
        }
        if (stepLoad())
        {
          cursorX |= 4;
        }
      }
      if (cursorX == 7)
      {
        cursorY = j - 1;
        frameCount = 0;
      }
    }
  }

  public void handlePress()
  {
    if (cursorX == 7)
    {
      int i = appTick;
      if ((currentScene != 1) || (bannerIndex == -1) || (pendingAction == 1) || 
        (busyFlag != 0) || 
        (bannerIndex != bannerTimer))
      {
        if (dotIndex == 400)
        {
          releasePlayer(0);
        }
        // When the play conditions fail, the current banner is recorded, so after a banner change
        // the first press only records it and a later press plays the track.
        bannerTimer = bannerIndex;
      }
      else if (dotIndex != 400)
      {
        playTrack(bannerIndex, 0, currentScene, 1);
      }
    }
  }
}
