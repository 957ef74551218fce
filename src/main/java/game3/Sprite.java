package game3;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite sheet: modules (rectangles of the sheet image), frames built of modules,
// animations of timed frames, and colour palettes. A sheet resource (big-endian) holds
//   u8 module count, per module s16 x, s16 y, u8 w, u8 h;
//   u16 frame count, per frame u8 part count, per part u8 module, s8 dx, s8 dy, u8 flags;
//   u16 animation count, per animation u8 length and 5 bytes per step: frame id (low 8 bits),
//     ticks shown, s8 dx, s8 dy, flags (bits 6-7 frame id bits 8-9, bits 0-1 flips);
//   u8 palette count, u8 colour count, the palettes as s32 ARGB (palette 0 is the image's
//     own colours);
//   u8 kit row count, 5 s32 ARGB shades per row (the kit colour table, only in kit sheets);
//   the sheet image as PNG up to the end.
// Part and step flags: bit 0 mirrors horizontally, bit 1 flips vertically. Fonts have one
// frame per glyph, frame i showing module i.
public class Sprite {
   // The loaded sheets by number; the canvas allocates the table.
   public static Sprite[] sprites;
   // The kit colour table (rows of 5 shades), from the kit sheet last loaded.
   public static int[][] palettes;
   // Palettes built for the kit sheets (0 and 1) by build(), by palette number.
   private static int[][] kits = new int[50][];
   // Images kept for the canvas by number.
   public static Image[] frameLookup;
   /**
    * Sheets 0 and 1 are the kit sheets; only they use kit palettes.
    */
   public int id;
   /**
    * Four shorts per module: x, y, w, h in the sheet image.
    */
   public short[] modules;
   /**
    * Four bytes per part: module, dx, dy, flags.
    */
   private byte[] parts;
   /**
    * Frame f's parts run from partStart[f] to partStart[f + 1]; the extra entry closes the last
    * frame.
    */
   private short[] partStart;
   /**
    * Largest dx + w over the frame's parts, never below 0; kept in a byte.
    */
   public byte[] frameWidths;
   public byte[] frameHeights;
   /**
    * First step of each animation, counted in 5-byte steps.
    */
   public short[] frameStart;
   public byte[] frameCount;
   public byte[] frameData;
   private int[][] colours;
   private byte[] png;
   // The sheet image in its own colours.
   public Image image;
   // The sheet image per palette, built at load (kit palettes on first use).
   public Image[][] frames;
   private int palette;

   // Read the sheet resource at path.
   public void load(String path) {
      try {
         DataInputStream in = new DataInputStream(ResourceLoader.open(path));
         int count = in.readUnsignedByte();
         this.modules = new short[count << 2];
         for(int i = 0; i < count; ++i) {
            this.modules[i << 2] = in.readShort();
            this.modules[(i << 2) + 1] = in.readShort();
            this.modules[(i << 2) + 2] = (short)in.readUnsignedByte();
            this.modules[(i << 2) + 3] = (short)in.readUnsignedByte();
         }

         count = in.readUnsignedShort();
         this.partStart = new short[count + 1];
         this.frameWidths = new byte[count];
         this.frameHeights = new byte[count];
         byte[] buffer = new byte[1024];
         int used = 0;
         for(int f = 0; f < count; ++f) {
            this.partStart[f] = (short)(used >> 2);
            int n = in.readUnsignedByte();
            if(used + (n << 2) > buffer.length) {
               // Grows to twice the need, since << binds looser than +: used 1020, n 3 gives 2064.
               byte[] grown = new byte[used + (n << 2) << 1];
               System.arraycopy(buffer, 0, grown, 0, used);
               buffer = grown;
            }

            in.readFully(buffer, used, n << 2);
            int right = 0;
            int bottom = 0;
            for(int p = 0; p < n; ++p) {
               int module = (buffer[used + (p << 2)] & 255) << 2;
               right = Math.max(right, buffer[used + (p << 2) + 1] + this.modules[module + 2]);
               bottom = Math.max(bottom, buffer[used + (p << 2) + 2] + this.modules[module + 3]);
            }

            this.frameWidths[f] = (byte)right;
            this.frameHeights[f] = (byte)bottom;
            used += n << 2;
         }

         // Sentinel closing the last frame.
         this.partStart[count] = (short)(used >> 2);
         this.parts = new byte[used];
         System.arraycopy(buffer, 0, this.parts, 0, used);
         count = in.readUnsignedShort();
         this.frameStart = new short[count];
         this.frameCount = new byte[count];
         buffer = new byte[256];
         used = 0;
         for(int a = 0; a < count; ++a) {
            int n = in.readUnsignedByte();
            this.frameStart[a] = (short)(used / 5);
            this.frameCount[a] = (byte)n;
            if(used + n * 5 > buffer.length) {
               byte[] grown = new byte[used + n * 5 << 1];
               System.arraycopy(buffer, 0, grown, 0, used);
               buffer = grown;
            }

            in.readFully(buffer, used, n * 5);
            used += n * 5;
         }

         this.frameData = new byte[used];
         System.arraycopy(buffer, 0, this.frameData, 0, used);
         // Dimensions evaluate left to right, so palette count is read before colour count, as
         // stored.
         this.colours = new int[in.readUnsignedByte()][in.readUnsignedByte()];
         for(int p = 0; p < this.colours.length; ++p) {
            for(int c = 0; c < this.colours[p].length; ++c) {
               this.colours[p][c] = in.readInt();
            }
         }

         int rows = in.readUnsignedByte();
         // Zero rows leaves the table from an earlier kit sheet in place.
         if(rows > 0) {
            palettes = new int[rows][5];
            for(int r = 0; r < rows; ++r) {
               for(int s = 0; s < 5; ++s) {
                  palettes[r][s] = in.readInt();
               }
            }
         }

         buffer = new byte[4096];
         used = 0;
         for(int n; (n = in.read(buffer, used, buffer.length - used)) > 0; ) {
            used += n;
            // Growing when full keeps read from ever being asked for 0 bytes, which returns 0 and
            // would end the loop before the end.
            if(used == buffer.length) {
               byte[] grown = new byte[used << 1];
               System.arraycopy(buffer, 0, grown, 0, used);
               buffer = grown;
            }
         }

         in.close();
         this.png = new byte[used];
         System.arraycopy(buffer, 0, this.png, 0, used);
      } catch(IOException e) {
         // Truncated data ends here too, as an EOFException.
         throw new RuntimeException(path);
      }

      this.image = null;
      // At least one slot, even for a sheet with no palettes.
      this.frames = new Image[Math.max(this.colours.length, 1)][];
      if(frameLookup == null) {
         frameLookup = new Image[128];
      }

      for(int p = 0; p < this.frames.length; ++p) {
         this.buildPalette(p, 0, -1, 0);
      }
   }

   // Drop the images and the data.
   public void release() {
      this.image = null;
      this.frames = null;
      this.png = null;
      this.modules = null;
      this.parts = null;
      this.frameData = null;
   }

   // Drop the images built for palettes, so they are built again with the current kits.
   public void reset() {
      if(this.frames != null) {
         // Slot 0, the sheet's own colours, stays.
         for(int p = 1; p < this.frames.length; ++p) {
            this.frames[p] = null;
         }
      }
   }

   // Build the sheet image in palette p (0: the image's own colours). The frames first to last
   // (last -1: to the end) take the palette; pixels elsewhere keep their colours.
   public void buildPalette(int p, int first, int last, int unused) {
      if(this.frames == null) {
         this.frames = new Image[this.colours.length][];
      }

      if(this.image == null) {
         this.image = Image.createImage(this.png, 0, this.png.length);
      }

      if(p == 0) {
         this.frames[0] = new Image[]{this.image};
         return;
      }

      int[] target = this.paletteColours(p);
      int[] source = this.colours[0];
      int w = this.image.getWidth();
      int h = this.image.getHeight();
      int[] argb = new int[w * h];
      this.image.getRGB(argb, 0, w, 0, 0, w, h);
      int[] original = new int[w * h];
      // Matching reads untouched pixels, so a pixel under two modules is not recoloured twice.
      System.arraycopy(argb, 0, original, 0, argb.length);
      int end = last < 0 ? this.frameWidths.length - 1 : last;
      for(int f = first; f <= end; ++f) {
         for(int part = this.partStart[f]; part < this.partStart[f + 1]; ++part) {
            int module = (this.parts[part << 2] & 255) << 2;
            for(int y = this.modules[module + 1]; y < this.modules[module + 1] + this.modules[module + 3]; ++y) {
               for(int x = this.modules[module]; x < this.modules[module] + this.modules[module + 2]; ++x) {
                  int pixel = original[y * w + x];
                  for(int c = 0; c < source.length && c < target.length; ++c) {
                     // Matched on RGB only; the first matching colour wins and the pixel keeps its
                     // alpha.
                     if((pixel & 16777215) == (source[c] & 16777215)) {
                        argb[y * w + x] = pixel & -16777216 | target[c] & 16777215;
                        break;
                     }
                  }
               }
            }
         }
      }

      // Kit slots can exceed the sheet's palette count.
      if(p >= this.frames.length) {
         Image[][] grown = new Image[p + 1][];
         System.arraycopy(this.frames, 0, grown, 0, this.frames.length);
         this.frames = grown;
      }

      this.frames[p] = new Image[]{Image.createRGBImage(argb, w, h, true)};
   }

   // Colours of palette p: a kit palette for the kit sheets, else the sheet's own palette p.
   private int[] paletteColours(int p) {
      if(this.id < 2 && p < kits.length && kits[p] != null) {
         int[] kit = kits[p];
         int[] result = new int[this.colours[0].length];
         for(int c = 0; c < result.length; ++c) {
            // Colour c is shade c % 5 of group c / 5; groups past the eighth keep the sheet's
            // colours. c = 7: group 1, shade 2.
            int row = c / 5 < kit.length - 2 ? kit[c / 5] : -1;
            // The flags shift the shade one step, clamped to 0..4: shade 4 made darker stays 4.
            int shade = c % 5 + kit[kit.length - 2] - kit[kit.length - 1];
            shade = shade < 0 ? 0 : (shade > 4 ? 4 : shade);
            result[c] = row >= 0 && palettes != null && row < palettes.length ? palettes[row][shade] : this.colours[0][c];
         }

         return result;
      }

      return this.colours[p < this.colours.length ? p : 0];
   }

   // Build kit palette "slot" for the kit sheets: colour group g (5 shades each) takes kit row
   // g of the arguments (a negative row keeps the sheet's colours). "darker" and "lighter"
   // move every shade one step.
   public static void build(int slot, int row0, int row1, int row2, int row3, int row4, int row5,
         boolean darker, boolean lighter, int row6, int row7) {
      // slot must be below 50; the two flags follow the eight rows.
      kits[slot] = new int[]{row0, row1, row2, row3, row4, row5, row6, row7, darker ? 1 : 0, lighter ? 1 : 0};
      for(int s = 0; s < 2; ++s) {
         if(sprites != null && sprites[s] != null && sprites[s].frames != null && slot < sprites[s].frames.length) {
            // The next draw rebuilds this slot with the new kit.
            sprites[s].frames[slot] = null;
         }
      }
   }

   // The palette text is drawn in.
   public void setPalette(int p) {
      this.palette = p;
   }

   // Number of steps of animation anim.
   public int getFrameCount(int anim) {
      return this.frameCount[anim];
   }

   // The drawRegion transform for the two flips.
   public static int transform(boolean flipX, boolean flipY) {
      // The MIDP transform values: 0 none, 1 TRANS_MIRROR_ROT180, 2 TRANS_MIRROR, 3 TRANS_ROT180.
      return flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
   }

   // Draw frame f at (x, y) in the palette set by setPalette.
   public void drawFrame(Graphics graphics, int f, int x, int y, int flags) {
      this.paintFrame(graphics, f, x, y, flags, this.palette);
   }

   // Draw frame f at (x, y) with the flips in palette p.
   public void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int f, int p) {
      this.paintFrame(graphics, f, x, y, (flipX ? 1 : 0) | (flipY ? 2 : 0), p);
   }

   // Draw step "step" of animation anim at (x, y) in palette p; the step's offset follows the
   // flips and its own flips add to them.
   public void drawAnim(Graphics graphics, int anim, int step, int x, int y, int flags, int p) {
      int at = (this.frameStart[anim] + step) * 5;
      // Frame id of 10 bits: low byte 5 with flags 0x40 gives 261.
      int f = this.frameData[at] & 255 | (this.frameData[at + 4] & 192) << 2;
      int dx = this.frameData[at + 2];
      int dy = this.frameData[at + 3];
      // & binds tighter than ^, so only the step's flip bits toggle the caller's.
      this.paintFrame(graphics, f, (flags & 1) != 0 ? x - dx : x + dx, (flags & 2) != 0 ? y - dy : y + dy, flags ^ this.frameData[at + 4] & 3, p);
   }

   private void paintFrame(Graphics graphics, int f, int x, int y, int flags, int p) {
      // Only 7 bits select the palette; 128 draws in palette 0.
      p &= 127;
      if(this.frames == null || p >= this.frames.length || this.frames[p] == null) {
         this.buildPalette(p, 0, -1, 0);
      }

      Image sheet = p < this.frames.length && this.frames[p] != null ? this.frames[p][0] : this.image;
      for(int part = this.partStart[f]; part < this.partStart[f + 1]; ++part) {
         int module = (this.parts[part << 2] & 255) << 2;
         int w = this.modules[module + 2];
         int h = this.modules[module + 3];
         int mx = this.parts[(part << 2) + 1];
         int my = this.parts[(part << 2) + 2];
         // A part's own flips toggle the frame's.
         int all = flags ^ this.parts[(part << 2) + 3] & 3;
         // Mirroring reflects each module about (x, y), as in TextRenderer.
         graphics.drawRegion(sheet, this.modules[module], this.modules[module + 1], w, h, transform((all & 1) != 0, (all & 2) != 0),
            (flags & 1) != 0 ? x - mx - w : x + mx, (flags & 2) != 0 ? y - my - h : y + my, Graphics.TOP | Graphics.LEFT);
      }
   }
}
