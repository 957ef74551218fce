package game3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static int state;
  private static int[][] intTable;
  private static short[][] shortTable;
  private static int modeCode;
  private static int modeExtra;
  private static int modeFlags;
  public static int screen;
  public static int frameDelay = 101;
  private static Image backgroundImage;
  private static Graphics tileGraphics;
  public static int selectedIndex = -1;
  public static byte[] baseCounts = {3, 3};
  public static byte[] countsB = {3, 3};
  private static String lastString = "";
  private static byte[][][] spriteData;
  static boolean paused = false;
  public static int musicVolume = 0;
  public static int menuIndex = 0;
  public static int level;
  private static long lastTick = 0L;
  public static int minutes;
  private static int seconds;
  private static Image[] tileImages;
  private static int arenaType = 2;
  public static int[] scores = new int[40];
  public static String errorMessage = null;
  private static boolean loaded;
  private static int[] colorIndexB;
  private static boolean ready;
  public static short[][] hitCounts;
  private static int extraRowCount;
  private static byte[] eventBuffer;
  private static byte[] dataBlock;
  private static byte[] iconData;
  private static String[] itemNames2;
  private static String[] labels2;
  static String[] itemNames;
  public static String[][] cardNames;
  public static String[] unitNames;
  public static byte[][] itemData;
  public static byte[] itemTable;
  private static byte[] colorIndexA;
  private static boolean canResume;
  private static Player[] players;
  private static int currentSound;
  private static int loadedSoundSet;
  private static int soundCount;
  private static int[][] soundGroups;
  private static int[] soundIds;
  public static int playerLevel;
  private static short[] cellValues;
  private static int shiftLimit;
  private static int boardSize;
  private static int shiftLevel;

  // True when the two segment endpoints lie on opposite sides of the line through (x, y)
  // that is perpendicular to the segment.
  public static boolean isSegmentCrossingLine(int x, int y, int x1, int y1, int x2, int y2)
  {
    int dx = x1 - x2;
    int dy = y1 - y2;
    int offset = x2 * x - x1 * x + y2 * y - y1 * y;
    // XOR of the two side tests is true only when the endpoints fall strictly on opposite sides;
    // an endpoint exactly on the line counts as "not > 0".
    return dx * x1 + dy * y1 + offset > 0 ^ dx * x2 + dy * y2 + offset > 0;
  }

  public static boolean isNearSegment(int x, int y, int segStartX, int segStartY, int segEndX, int segEndY, int tolerance)
  {
    // Hitting either endpoint exactly counts as near, even though the side test below would treat
    // it as outside the segment's span.
    if (x == segStartX && y == segStartY || x == segEndX && y == segEndY) {
      return true;
    }
    int VP1x = segStartX - segEndX;
    int VP1y = segStartY - segEndY;
    int offset = segEndX * x - segStartX * x + segEndY * y - segStartY * y;

    int startSide = VP1x * segStartX + VP1y * segStartY + offset > 0 ? 1 : 0;
    int endSide = VP1x * segEndX + VP1y * segEndY + offset > 0 ? 1 : 0;

    // Only points whose perpendicular foot lies between the endpoints are checked; beyond either
    // end the result is false whatever the distance.
    if ((startSide ^ endSide) != 0) {
      // This is the magnitude of the cross product, i.e. the perpendicular distance times the
      // segment length, so no division is needed.
      int proj = Math.abs(-VP1y * x + VP1x * y + segEndX * segStartY - segStartX * segEndY);
      // Scaling the tolerance by the approximate length keeps both sides of the comparison in the
      // same units as proj.
      int absLength = tolerance * approxLength(VP1x, VP1y);

      if (proj <= absLength) {
        return true;
      }
      return false;
    }
    return false;
  }

  // Newton iteration on a value scaled by 256.
  public static int sqrt(int value)
  {
    if (value == 0)
      return 0;
    int res = value;
    while (true)
    {
      // Integer division binds before the shift, so this is (res + (value / res) * 256) / 2, whose
      // fixed point is res * res = 256 * value, i.e. 16 * sqrt(value). For value 65536 it settles
      // at 4096.
      int next = res + (value / res << 8) >> 1;
      // Stops once a step moves less than 256, so the result is approximate, not the exact integer
      // root.
      if ((res >= next ? res - next : next - res) < 256)
        return res;
      res = next;
    }
  }

  public static void incrementHitCount(int weaponId, int totalFrames)
  {
    hitCounts[weaponId][totalFrames]++;
  }

  public static void addEvent(int step1)
  {
    extraRowCount++;
    Unit sp;
    if (level == 99)
      sp = GameState.restartTaker;
    else
    if (Unit.current != null)
      sp = Unit.current;
    else
    if (Unit.holder != null && Unit.holder.index == 0 && Unit.previous != null && Unit.previous.team.id == step1)
      sp = Unit.previous;
    else
      sp = Unit.holder;
    int num;
    // One 6-byte record per goal, indexed by the combined score minus one, so the score must
    // already include this goal; events beyond the 100th are dropped.
    if ((num = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) >= 100)
      return;
    // Record layout: 0 = step1, 1 = member id, 2 = team id, 3 = minute, 4 = second, 5 = second
    // member id or -1.
    eventBuffer[num * 6] = (byte)step1;
    eventBuffer[num * 6 + 2] = (byte)sp.team.id;
    if (level == 3 || level == 4)
      eventBuffer[num * 6 + 3] = (byte)(minutes + 90);
    else
    if (level == 99)
    {
      if (paused)
        eventBuffer[num * 6 + 3] = -2;
      else
        eventBuffer[num * 6 + 3] = -1;
    } else
    {
      eventBuffer[num * 6 + 3] = (byte)minutes;
    }
    eventBuffer[num * 6 + 4] = (byte)seconds;
    int totalTimes[] = {
      45, 90, 15, 30
    };
    // Clamps the minute to the period end: level 1 gives 45, 2 gives 90, 3 gives 105, 4 gives 120,
    // with the second zeroed.
    if (level >= 1 && level <= 4 && minutes >= totalTimes[level - 1])
    {
      eventBuffer[num * 6 + 3] = (byte)(totalTimes[level - 1] + (level >= 3 ? 90 : 0));
      eventBuffer[num * 6 + 4] = 0;
    }
    if (sp.team.id == 0)
    {
      eventBuffer[num * 6 + 5] = -1;
      for (int i = 0; i < 21; i++)
      {
        // Reference comparison, so a match needs the same String instance that loadUnit placed in
        // cardNames.
        if (unitNames[sp.index] == cardNames[0][i])
          eventBuffer[num * 6 + 1] = itemTable[0 + i * 14 + 8];
        if (Unit.passer != null && unitNames[Unit.passer.index] == cardNames[0][i] && Unit.passer != sp)
          eventBuffer[num * 6 + 5] = itemTable[0 + i * 14 + 8];
      }

    } else
    {
      eventBuffer[num * 6 + 1] = (byte)sp.index;
    }
  }

  private static void loadTextData()
  {
    dataBlock = new byte[75068];
    loadResource("/d", dataBlock);
    if (itemNames2 == null)
    {
      itemNames2 = new String[208];
    }
    for (int i = 0; i < 208; i++)
    {
      // Each 15-byte record starting at offset 208 carries a 3-character code at byte 3.
      itemNames2[i] = new String(dataBlock, 208 + i * 15 + 3, 3);
    }
    iconData = new byte[4865];
    loadResource("/cb", iconData);
  }

  private static void loadLabels()
  {
    if (labels2 == null)
    {
      // A board of 56 gets two extra label slots; cells holding -1 leave their label null.
      labels2 = new String[boardSize == 56 ? boardSize + 2 : boardSize];
    }
    for (int i = 0; i < (boardSize == 56 ? boardSize + 2 : boardSize); i++)
    {
      if (cellValues[i] != -1)
      {
        int idx = 208 + 15 * cellValues[i];
        short offset = readShort(dataBlock, idx);
        idx += 2;
        byte strlen = dataBlock[idx];
        labels2[i] = readString(offset, strlen);
      }
    }
  }

  private static int getCategoryBonus(int count, int category)
  {
    int bonus = 0;
    if (category == 6) {
        // Category 6 maps 0-3 to 0, 4-6 to 1, 7-10 to 2 and 11 or more to 3.
        if (count < 7) {
            bonus = count > 3 ? 1 : 0;
        } else {
            bonus = count > 10 ? 3 : 2;
        }
    } else if (category == 7) {
        // Category 7 gives one point per five, e.g. 12 gives 2.
        bonus = count / 5;
    }
    return bonus;
  }

  // Reads a 15-byte record (name, colour nibbles, strategy, extra data) and its 21 member records of 9 bytes.
  private static void loadUnit(int unitType, int unitID, int selectedPlayer) {
    // Side record: 2-byte string offset, length, 3 code bytes, four bytes of paired nibbles,
    // strategy byte, then four bytes read into itemData after the member loop.
    int eptr = 208 + unitID * 15;
    short offset = readShort(dataBlock, eptr);
    eptr += 2;
    byte strlen = dataBlock[eptr++];
    itemNames[unitType] = readString(offset, strlen);
    eptr += 3;
    int b;
    // High nibbles feed the selectedPlayer == 0 sprite set and low nibbles the other one.
    int infantryType1 = (b = dataBlock[eptr++] & 0xff) >> 4;
    int cavalryType1 = b & 0xf;
    int infantryType2 = (b = dataBlock[eptr++] & 0xff) >> 4;
    int cavalryType2 = b & 0xf;
    int infantryType3 = (b = dataBlock[eptr++] & 0xff) >> 4;
    int cavalryType3 = b & 0xf;
    int infantryType4 = (b = dataBlock[eptr++] & 0xff) >> 4;
    int cavalryType4 = b & 0xf;
    if (unitType == 0) {
      musicVolume = dataBlock[eptr++];
      GameState.homeTeam.loadFormation(musicVolume);
    } else {
      menuIndex = dataBlock[eptr++];
      GameState.awayTeam.loadFormation(menuIndex);
    }
    int type = 19;
    if (modeCode >> 3 == 2) {
      type = unitID != 64 && unitID != 66 ? 13 : 19;
    } else if (modeCode >> 3 == 3) {
      type = unitID == 53 ? 19 : 13;
    } else if (modeCode >> 3 == 4) {
      type = unitID != 72 && unitID != 76 ? 14 : 13;
    }
    if (selectedPlayer == 0)
    {
      colorIndexA[unitType] = (byte) infantryType1;
      Sprite.build(
        unitType,
        19,
        infantryType1,
        infantryType2,
        infantryType3,
        type,
        19,
        false,
        arenaType == 1,
        infantryType4,
        0);
    } else
    {
      colorIndexA[unitType] = (byte) cavalryType1;
      Sprite.build(
        unitType,
        19,
        cavalryType1,
        cavalryType2,
        cavalryType3,
        type,
        19,
        false,
        arenaType == 1,
        cavalryType4,
        0);
    }

    if (unitType == 1)
    {
      colorIndexB[0] = (byte) infantryType1;
      colorIndexB[1] = (byte) cavalryType1;
    }

    int unitIDTemp = unitID;
    int tempUnitType = unitType;
    for (int i = 0; i < 21; i++) {
        if (i >= 21) {
            cardNames[tempUnitType][i] = cardNames[tempUnitType][i - 4];
        } else {
            // Each side owns 294 bytes of itemTable, 21 members of 14 bytes.
            int ind = tempUnitType * 294 + i * 14;
            // Member records are 9 bytes each, 21 per side record, starting at offset 3328.
            int ptr = 3328 + 9 * (unitIDTemp * 21 + i);

            int nameOffset = readShort(dataBlock, ptr) & 0xffff;
            ptr += 2;
            int info;
            int nameLen = (info = dataBlock[ptr] & 0xff) >> 4;
            ptr++;

            cardNames[tempUnitType][i] = readString(nameOffset, nameLen);

            byte value = dataBlock[ptr];
            // Stats are stored as 7 minus the nibble, giving -8..7; nibble 2 becomes 5.
            itemTable[ind + 2] = (byte) (7 - (value >> 4 & 0xf));
            itemTable[ind + 3] = (byte) (7 - (value & 0xf));
            ptr++;

            value = dataBlock[ptr];
            itemTable[ind + 1] = (byte) (7 - (value >> 4 & 0xf));
            itemTable[ind + 0] = (byte) (7 - (value & 0xf));
            ptr++;

            value = dataBlock[ptr];
            itemTable[ind + 10] = (byte) (7 - (value >> 4 & 0xf));
            itemTable[ind + 11] = (byte) (7 - (value & 0xf));
            ptr++;

            byte flags = dataBlock[ptr];
            itemTable[ind + 12] = (byte) (flags & 0x7);
            // The upper five flag bits are stored offset by 16, so slot 13 holds 16..47.
            itemTable[ind + 13] = (byte) ((flags >> 3 & 0x1f) + 16);

            itemTable[ind + 7] = (byte) (info & 0xf);
            ptr++;
            itemTable[ind + 9] = dataBlock[ptr];
            // Only these screens get a random value in slot 4; otherwise slot 4 keeps whatever it
            // held before.
            if (screen == 103 || screen == 110 || screen == 104 || screen == 135) {
                randomizeFlag(tempUnitType, i);
            }

            itemTable[ind + 5] = (byte) (flags & 0xf);
            ptr++;
            itemTable[ind + 6] = dataBlock[ptr];

            // Slot 8 keeps the member's original position for later lookups.
            itemTable[ind + 8] = (byte) i;
        }
    }
    byte value = dataBlock[eptr++];
    itemData[unitType][0] = (byte) (7 - (value >> 4 & 0xf));
    itemData[unitType][1] = (byte) (7 - (value & 0xf));
    value = dataBlock[eptr++];
    itemData[unitType][2] = (byte) (7 - (value >> 4 & 0xf));
    itemData[unitType][3] = (byte) (7 - (value & 0xf));
    value = dataBlock[eptr++];
    itemData[unitType][4] = (byte) (7 - (value >> 4 & 0xf));
    itemData[unitType][5] = (byte) (7 - (value & 0xf));
    value = dataBlock[eptr];
    // The last byte is kept as raw nibbles, unlike the preceding 7-minus values.
    itemData[unitType][6] = (byte) (value >> 4 & 0xf);
    itemData[unitType][7] = (byte) (value & 0xf);

    int nbRed = 0;
    // Distinct sprite styles already built for this side.
    byte[][] sb_unitList = new byte[22][4];
    for (int i = 0; i < 21; i++) {

            int ly = unitType * 294 + i * 14;
            int packedAttack2;
            // Slot 9 still holds the packed byte read above; it is replaced by a sprite index
            // below, so this loop must run only once per load.
            byte low2 = (byte) ((packedAttack2 = itemTable[ly + 9] & 0xff) >> 2 & 0x03);
            byte attack1 = (byte) ((packedAttack2 >> 6 & 0x03) + 12);
            byte dist2 = (byte) ((packedAttack2 >> 4 & 0x03) + 15);

            // Style 2 uses the attack value for both sprite arguments.
            if (low2 == 2) {
                dist2 = attack1;
            }
            int counterBlue = 0;
            if ((itemTable[ly + 6] & 0x20) != 0) {
                counterBlue = 5;
            } else if ((itemTable[ly + 6] & 0x10) != 0) {
                counterBlue = 4;
            }
            else if ((itemTable[ly + 6] & 0x02) != 0) {
                counterBlue = 3;
            } else if ((itemTable[ly + 6] & 0x04) != 0) {
                counterBlue = 2;
            } else if (itemTable[ly + 0] == 0) {
                counterBlue = 1;
            }
            if (i == 0) {
              Sprite.build(unitType + 2, 6, 6, 6, 6, attack1, dist2, low2 == 1, arenaType == 1,
                      infantryType4, counterBlue);
            }
            int nbf = 0;
            // Members sharing the same four style values reuse one sprite instead of building
            // another.
            for (int j = 1; j < nbRed; j++) {
                if (sb_unitList[j][0] == dist2 && sb_unitList[j][1] == attack1 && sb_unitList[j][2] == counterBlue && sb_unitList[j][3] == low2) {
                    nbf = 1;
                    // Sprite indices for side s run from 6 + s * 22, giving each side 22 slots.
                    itemTable[ly + 9] = (byte) (6 + unitType * 22 + j);
                    break;
                }
            }
            if (nbf == 0) {
                sb_unitList[nbRed][0] = dist2;
                sb_unitList[nbRed][1] = attack1;
                sb_unitList[nbRed][2] = (byte) counterBlue;
                sb_unitList[nbRed][3] = low2;
                boolean should_highLight = arenaType == 1;

                if (selectedPlayer == 0)
                {
                  Sprite.build(
                    6 + unitType * 22 + nbRed,
                    19,
                    infantryType1,
                    infantryType2,
                    infantryType3,
                    attack1,
                    dist2,
                    low2 == 1,
                    should_highLight,
                    infantryType4,
                    counterBlue);
                }
                else
                {
                  Sprite.build(
                    6 + unitType * 22 + nbRed,
                    19,
                    cavalryType1,
                    cavalryType2,
                    cavalryType3,
                    attack1,
                    dist2,
                    low2 == 1,
                    should_highLight,
                    cavalryType4,
                    counterBlue);
                }

                itemTable[ly + 9] = (byte) (6 + unitType * 22 + nbRed);
                nbRed++;
            }
        }
  }

  private static int findFrame(int transitionSpeed)
  {
    if (shiftLimit < 15 && shiftLevel > 5)
    {
      // Adjusts the record index by one eighth of itself minus one, e.g. 15 becomes 16.
      transitionSpeed = transitionSpeed + (transitionSpeed + 1) / 8 - 1;
    }

    // Scans slots 10 down to 0 for the low nibble 4 at byte 4 of the member record; returns 8 when
    // none matches.
    for (int i = 10; i >= 0; i--)
    {
      int idx = 3328 + (transitionSpeed * 21 + i) * 9;
      idx += 2;
      idx += 2;
      if ((byte) (dataBlock[idx] & 0xf) == 4)
      {
        return i;
      }
    }
    return 8;
  }

  private static void randomizeFlag(int type, int itemid) {
    int idx = type * 294 + itemid * 14;
    // Over 1..100: 1-50 gives 1, 51-70 gives 0, 71-100 gives 2.
    int randomPerCent = randomRange(1, 100);
    if (randomPerCent <= 50)
    {
        itemTable[idx + 4] = 1;
    } else if (randomPerCent <= 70)
    {
        itemTable[idx + 4] = 0;
    } else {
        itemTable[idx + 4] = 2;
    }
  }

  private static int loadResource(String resName, byte[] buffer)
  {
    int ret = -1;
    InputStream is = null;
    try
    {
      is = ResourceLoader.open(resName);
      // A single read call, so the count may be less than the buffer size; -1 is returned on any
      // exception.
      int readed = is.read(buffer);
      is.close();
      ret = readed;
    }
    catch (Exception ex)
    {
      ret = -1;
    }
    return ret;
  }

  private static String readString(int offset, int strlen)
  {
    char[] str = new char[strlen];
    int index = 0;
    while (index < strlen)
    {
      // Strings are stored one byte per character from offset 42640 in dataBlock.
      str[index] = (char) (dataBlock[offset + 42640 + index] & 0xff);
      index++;
    }
    return new String(str, 0, index);
  }

  private static void loadSounds()
  {
    int backupSoundSet = loadedSoundSet;

    try
    {
      if (players != null)
      {
        for (int i = 0; i < players.length; i++)
        {
          if (players[i] != null)
          {
            players[i].close();
          }
          players[i] = null;
        }
        players = null;
      }

      loadedSoundSet = -1;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Form f = new Form("free sound()");
      f.append(e.toString());
      Display.getDisplay(AppContext.instance).setCurrent(f);
    }

    // containsSound below reads soundGroups[loadedSoundSet], so the set chosen by the caller must
    // be back in place before loading.
    loadedSoundSet = backupSoundSet;

    try
    {
      DataInputStream dis = new DataInputStream(ResourceLoader.open("/s"));
      byte buffer[] = new byte[4];
      dis.read(buffer);
      // Header is a little-endian count followed by count little-endian offsets; consecutive
      // offsets give each clip's length, hence count - 1 players.
      int count = readIntLE(buffer, 0);
      byte positions[] = new byte[count << 2];
      dis.readFully(positions, 0, count << 2);
      players = new Player[count - 1];
      InputStream is = null;
      for (int i = 0; i < players.length; i++)
      {
        int len = readIntLE(positions, i + 1 << 2) - readIntLE(positions, i << 2);
        byte binary[] = new byte[len];
        // Every clip is read to keep the stream position right, but only clips in the current
        // group get a player.
        dis.read(binary, 0, len);

        // check format
        if (containsSound(soundGroups[loadedSoundSet], i))
        {
          try
          {
            is = new ByteArrayInputStream(binary);
            String format = "audi/midi";
            // Formats are chosen from the file header: MThd for MIDI, RIFF...WAVEfmt for WAV, and
            // AMR at bytes 2-4 as in the "#!AMR" header.
            if (binary[0] == 'M' && binary[1] == 'T' && binary[2] == 'h' && binary[3] == 'd')
            {
              format = "audio/midi";
            } else if (
              binary[0] == 'R' && binary[1] == 'I' && binary[2] == 'F'
              && binary[3] == 'F' && binary[8] == 'W' && binary[9] == 'A'
              && binary[10] == 'V' && binary[11] == 'E' && binary[12] == 'f'
              && binary[13] == 'm' && binary[14] == 't')
            {
              format = "audio/x-wav";
            } else if (
              binary[2] == 'A' && binary[3] == 'M' && binary[4] == 'R')
            {
              format = "audio/amr";
            }

            players[i] = Manager.createPlayer(is, format);
            players[i].realize();
          }
          catch (Throwable e)
          {
            e.printStackTrace();
            Form f = new Form("initSound()");
            f.append("Is not wav. Cretating player: m_sounds[" + i + "]");
            f.append(e.toString());
            Display.getDisplay(AppContext.instance).setCurrent(f);
          }
          if (is != null)
          {
            is.close();
            is = null;
          }
        }
      }
      dis.close();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Form f = new Form("initSound()");
      f.append(e.toString());
      Display.getDisplay(AppContext.instance).setCurrent(f);
    }
  }

  public static void playSound2(int soundId)
  {
    if (!canResume)
    {
      return;
    }
    boolean resetLastSound = false;
    if (loadedSoundSet == -1 || !containsSound(soundGroups[loadedSoundSet], soundId))
    {
      try
      {
        stopSound();
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        Form f = new Form("playSound()");
        f.append("Stop and free sound. Sound to play: " + soundId);
        f.append(e.toString());
        Display.getDisplay(AppContext.instance).setCurrent(f);
      }
      resetLastSound = true;
      // Switching groups closes all players and builds the new group's set.
      loadedSoundSet = soundIds[soundId];
      loadSounds();
    }

    if (soundId >= 0 && soundId < players.length)
    {
      // A playing sound is interrupted by a different one except: 7 does not cut 10, 4-6 do not
      // cut 0-3, and 0 does not cut 1-3. Any sound plays when nothing is running or the group was
      // just reloaded.
      if (players[soundId] != null &&
        (currentSound != soundId &&
          ((soundId != 7 && soundId != 7) || (currentSound != 10)) &&
          ((soundId != 5 && soundId != 4 && soundId != 6) ||
          (currentSound != 0 && currentSound != 0 && currentSound != 1 && currentSound != 3 && currentSound != 2)) &&
          ((soundId != 0 && soundId != 0) || (currentSound != 1 && currentSound != 3 && currentSound != 2))
        || currentSound == -1 || players[currentSound] == null || resetLastSound || players[currentSound].getState() != Player.STARTED))
      {
        try
        {
          // After a reload the old players are already closed, so stopping again is skipped.
          if (!resetLastSound)
          {
            stopSound();
          }
          currentSound = soundId;
          players[soundId].start();
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          Form f = new Form("play()");
          f.append(e.toString());
          Display.getDisplay(AppContext.instance).setCurrent(f);
        }
      }
    }
  }

  private static void stopSound()
  {
    if (!canResume)
    {
      return;
    }
    try
    {
      System.out.println("stop  " + currentSound);
      if (currentSound != -1 && players != null && players[currentSound] != null)
      {
        if (players[currentSound].getState() == Player.STARTED)
        {
          players[currentSound].stop();
        }

        // Deallocating after stop releases the realized player's resources; currentSound becomes
        // -1 so the next play always starts.
        if (players[currentSound].getState() == Player.REALIZED)
        {
          players[currentSound].deallocate();
        }
        currentSound = -1;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Form f = new Form("stop()");
      f.append(e.toString());
      Display.getDisplay(AppContext.instance).setCurrent(f);
    }
  }

  private static boolean containsSound(int values[], int soundId)
  {
    // Only the first soundCount entries of the group are searched.
    for (int i = 0; i < soundCount; i++)
    {
      if (values[i] == soundId)
      {
        return true;
      }
    }
    return false;
  }

  public static int pickByVariant(int normal, int hard, int expert)
  {
    if (playerLevel == 0)
      return normal;
    else if (playerLevel == 1)
      return hard;

    return expert;
  }
}
