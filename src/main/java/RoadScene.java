/*
 * Simulates and draws a pseudo-3D road race on a MIDP Graphics canvas. A track of packed curve
 * points and obstacle entries is read from a stream, and indexed pixel assets are wrapped as PNG
 * images, many at ten scales. advance steps the player car, the rival and a window of obstacles
 * taken from the track entries. render places the camera on the player, queues sprites per road
 * row through enqueueSprite, and lets drawScene paint strips far to near while draining that
 * queue. Nearly all scene state is static and shared, so configure and then loadStage(1) to
 * loadStage(4) must run in order before advance or render.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadScene {

  /**
   * Takes the next of the 32 particle records in ring order, overwriting the oldest, and advances
   * the shared seed. The start time in slot 3 is elapsed plus 500 times eight random bits shifted
   * right 11, a delay of 0 to 62 ms. updateSprites shows the record only during the 500 ms after
   * that start.
   */
  private void initSprite(int x, int z, int y, int speed, int kind) {
    int[] spr = sprites[spriteIndex];
    spriteIndex = spriteIndex + 1 & 31;
    seed = seed * -1644122275 - 1644122275;
    spr[0] = x;
    spr[1] = z;
    spr[2] = y;
    spr[5] = speed;
    spr[4] = kind;
    spr[3] = elapsed + (500 * (seed >> 10 & 255) >> 11);
  }

  /**
   * Enqueues each particle whose age t = elapsed - start lies strictly between 0 and 500. Its
   * depth moves forward by t*speed>>10 minus a cubic drag ((t>>2)^3)>>10; for example t = 400
   * gives 100^3>>10 = 976 units of drag. Its height shifts by the change in road height between
   * the start depth and the current depth, so it follows the terrain. The age is passed on so
   * renderSprite can pick a frame.
   */
  private void updateSprites() {
    for (int n = sprites.length - 1; n >= 0; n--) {
      int[] sp = sprites[n];
      int t;
      if ((t = elapsed - sp[3]) < 500 && t > 0)
        enqueueSprite(sp[0],
                      sp[1] + (t * sp[5] >> 10) - ((t >> 2) * (t >> 2) * (t >> 2) >> 10),
                      sp[2] - curveHeightAt(sp[1]) + curveHeightAt(sp[1] + (t * sp[5] >> 10) - ((t >> 2) * (t >> 2) * (t >> 2) >> 10)),
                      sp[4], elapsed - sp[3], 0, 0);
    }
  }

  /**
   * Loads one stage of assets and must be called for stages 1 to 4 in order. Stage 1 loads the
   * palette that loadImage and loadScaledImages encode with, and stage 3 loads the car sheet whose
   * width stage 4 reads. Stage 4 drops the palette and CRC table, so every image has to be built
   * before it. Any other number does nothing.
   */
  public final void loadStage(int stage) {
    switch (stage) {
      case 1:
        elapsed = 0;
        viewX = 0;
        // The view sits below a top margin of marginY pixels and fills the rest of the screen.
        viewY = marginY;
        viewWidth = GameMIDlet.screenWidth;
        viewHeight = GameMIDlet.screenHeight - marginY;
        // theme takes the configured level; it selects the colours, the segment flag words and the
        // background used by the drawing code.
        if (theme != level) {
          reset();
          theme = level;
        }

        // Four obstacle slots, each holding x, depth, height, kind and a collision-enabled flag;
        // advance refills freed slots from trackData.
        obstacles = new int[4][5];
        reset();
        // A prop in drawEffectSprites appears only when every bit of its mask is clear in a row
        // hash, so a mask with more set bits makes that prop rarer. alignMask instead limits one
        // prop type to rows whose low bits are clear.
        maskA = 65536;
        maskB = 69632;
        maskC = 143360;
        alignMask = 7;
        // Detail bands for drawScene: every row nearer than nearRows is projected, every second
        // row nearer than midRows, and every fourth row anywhere.
        nearRows = 16;
        midRows = 24;
        // Stream 40 holds all the tracks, and theme picks which one is read.
        loadTrack(AssetLoader.openStream(40), theme);
        byte[] b1;
        if ((b1 = AssetLoader.loadData(42)) != null) {
          // Each three-byte triple becomes one colour, with the first byte in bits 8-15, the
          // second in 16-23 and the third in 24-31. encodePng writes bits 24-31 first, so a triple
          // reaches the PNG palette in reverse order. The low byte stays zero.
          palette = new int[b1.length / 3];
          for (int a2 = 0; a2 < b1.length; a2 += 3)
            palette[a2 / 3] =
                (b1[a2] & 255) << 8 | (b1[a2 + 1] & 255) << 16 | (b1[a2 + 2] & 255) << 24;
        }
        // Each slot starts as a one-element array holding null. Later stages replace some slots
        // with scaled sets or animation frames, and each stage tests a slot's element 0 so it
        // loads only once.
        if (images == null) {
          images = new Image[36][1];
          images[0] = loadScaledImages((byte[]) null, 43);
          images[1] = loadScaledImages((byte[]) null, 44);
          images[2] = loadScaledImages((byte[]) null, 45);
          images[11] = loadScaledImages((byte[]) null, 46);

          byte[] b2;
          // Raw pixel data ends with a 4-byte trailer holding the width and then the height, each
          // big-endian in 16 bits; for example a trailer of 0, 32, 0, 16 means 32 by 16. loadImage
          // and loadScaledImages read the same layout.
          int width = ((b2 = AssetLoader.loadData(47))[b2.length - 4] & 255) << 8 | b2[b2.length - 3] & 255;
          int height = (b2[b2.length - 2] & 255) << 8 | b2[b2.length - 1] & 255;
          // The unmirrored set is built first because the rows are reversed in place right after.
          images[32] = loadScaledImages(b2, 0);
          // mirror every pixel row to get the opposite-facing variant
          int row;
          for (row = height - 1; row >= 0; row--) {
            int i;
            // i runs from the middle column down to the row start and swaps with the column at the
            // same distance from the row end. For width 5 the pairs are 2/2, 1/3 and 0/4, so the
            // centre column stays put.
            for (i = row * width + (width - 1 >> 1); i >= row * width; i--) {
              byte tmp = b2[i];
              b2[i] = b2[row * width + width - 1 - (i - row * width)];
              b2[row * width + width - 1 - (i - row * width)] = tmp;
            }
          }
          images[34] = loadScaledImages(b2, 0);

          byte[] b3;
          // The second side-view image gets the same mirroring, giving slots 33 and 35.
          // renderSprite uses 32/34 or 33/35 when the rival is near and more than 512 units to one
          // side.
          width = ((b3 = AssetLoader.loadData(48))[b3.length - 4] & 255) << 8 | b3[b3.length - 3] & 255;
          height = (b3[b3.length - 2] & 255) << 8 | b3[b3.length - 1] & 255;
          images[33] = loadScaledImages(b3, 0);
          for (row = height - 1; row >= 0; row--) {
            int i;
            for (i = row * width + (width - 1 >> 1); i >= row * width; i--) {
              byte tmp = b3[i];
              b3[i] = b3[row * width + width - 1 - (i - row * width)];
              b3[row * width + width - 1 - (i - row * width)] = tmp;
            }
          }
          images[35] = loadScaledImages(b3, 0);
        }
        break;
      // Loads the animation frames for particle kinds 210, 211 and 212 into slots 3, 4 and 5,
      // matching how renderSprite maps those kinds. An id of -1 would shorten frameCount, and the
      // later arrays are then sized with the shortened count.
      case 2:
        int[] imgIds;
        if (images[3][0] == null) {
          images[3] = new Image[frameCount];
          imgIds = new int[]{49, 50, 51, 52, 53, 54};
          for (int i = 0; i < frameCount; i++) {
            if (imgIds[i] == -1) {
              frameCount = i;
              break;
            }
            images[3][i] = loadImage(imgIds[i]);
          }

          imgIds = new int[]{55, 56, 57, 58, 59, 60};
          images[5] = new Image[frameCount];
          for (int i = 0; i < frameCount; i++)
            images[5][i] = loadImage(imgIds[i]);

          imgIds = new int[]{61, 62, 63, 64, 65, 66};
          images[4] = new Image[frameCount];
          for (int i = 0; i < frameCount; i++)
            images[4][i] = loadImage(imgIds[i]);
        }
        break;
      case 3:
        // Loads the scaled prop sets read by drawEffectSprites, the gate image (19) and the
        // kind-205 image (31). It also loads the car sheets drawCarSprite reads: 7 is the main
        // sheet, 12 holds the cells for leaning the other way, and 13 the spin grid.
        if (images[7][0] == null) {
          images[19] = loadScaledImages((byte[]) null, 67);
          images[31] = loadScaledImages((byte[]) null, 68);
          images[21] = loadScaledImages((byte[]) null, 69);
          images[22] = loadScaledImages((byte[]) null, 70);
          images[23] = loadScaledImages((byte[]) null, 71);
          images[24] = loadScaledImages((byte[]) null, 72);
          images[25] = loadScaledImages((byte[]) null, 73);
          images[26] = loadScaledImages((byte[]) null, 74);
          images[27] = loadScaledImages((byte[]) null, 75);
          images[28] = loadScaledImages((byte[]) null, 76);
          images[15] = loadScaledImages((byte[]) null, 77);
          images[7][0] = loadImage(30);
          images[12][0] = loadImage(31);
          images[13][0] = loadImage(32);
        }
        break;
      case 4:
        // The background is chosen by theme. cellWidth, one seventh of the car sheet width, is the
        // base scale for all projection, so stage 3 must already have loaded images[7][0].
        if (images[9][0] == null) {
          int backgroundId;
          switch (theme) {
            case 0:
              backgroundId = 33;
              break;
            case 1:
              backgroundId = 34;
              break;
            default:
              backgroundId = 35;
          }

          images[9][0] = AssetLoader.loadImage(backgroundId);
          cellWidth = images[7][0].getWidth() / 7;
        }

        // 80 entries of 8 ints. Slots 0 to 43 are per-row heads (row offset plus 4), and slots 44
        // to 79 are overflow nodes handed out by enqueueSprite.
        drawList = new int[80][8];
        crcTable = null;
        palette = null;
        // Each curve point spans 4096 depth units.
        trackLength = curve.length << 12;
        // Without rival mode the rival runs at a fixed 15000; in rival mode configure has already
        // set its speed.
        if (!rivalMode)
          cars[1][4] = 15000;
        // The player starts at depth 10000 on the road centre. Boost timer 17 and slow-down timer
        // 18 start negative, so neither is active, and slot 19, the steering hold time, starts at
        // zero.
        cars[0][1] = 10000;
        cars[0][0] = curveOffsetAt(cars[0][1]);
        cars[0][2] = curveHeightAt(cars[0][1]);
        cars[0][17] = -1;
        cars[0][18] = -1;
        cars[0][19] = 0;
        // The rival starts 13312 ahead in rival mode or 39936 ahead otherwise; 39936 is also the
        // respawn distance updateRival uses. With slot 22 at 1000 its boost is over, and it can be
        // hit once a tick has passed.
        if (rivalMode)
          cars[1][1] = cars[0][1] + 13312;
        else
          cars[1][1] = cars[0][1] + 39936;
        cars[1][0] = curveOffsetAt(cars[1][1]);
        cars[1][2] = curveHeightAt(cars[1][1]);
        cars[1][22] = 1000;
        // Particle ring used by initSprite and updateSprites.
        sprites = new int[32][6];
    }
  }

  /**
   * Returns one image for an asset id, or null if no data loads. Data with the PNG signature
   * letters at bytes 1 to 3 is passed through unchanged. Anything else is treated as raw indexed
   * pixels with the width/height trailer and wrapped by encodePng with the current palette, so
   * palette must be set.
   */
  public static final Image loadImage(int id) {
    byte[] data;
    if ((data = AssetLoader.loadData(id)) == null)
      return null;
    if (data[1] != 'P' || data[2] != 'N' || data[3] != 'G')
      data =
          encodePng(palette,
                    data,
                    (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255,
                    (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Builds ten sizes of one indexed picture: element 9 is full size, and element i below it is 20
   * + 8*i percent, so 20% at 0 and 84% at 8. Each smaller copy uses nearest-neighbour sampling
   * with a 10-bit fixed-point step of 102300/pct; at 84% the step is 1217, so output column x
   * reads source column x*1217>>10. Callers pass pixel data they already hold, ignoring id, or
   * null to load by id. The method returns null when nothing loads.
   */
  public static final Image[] loadScaledImages(byte[] data, int id) {
    if (data == null)
      data = AssetLoader.loadData(id);
    if (data == null)
      return null;
    Image[] result = new Image[10];
    int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
    int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
    byte[] png =
        encodePng(palette,
                  data,
                  (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255,
                  (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255);
    result[9] = Image.createImage(png, 0, png.length);
    for (int i = 8; i >= 0; i--) {
      int pct = 20 + i * 80 / 10;
      int step = 102300 / pct;
      int w2 = width * pct / 100;
      int h2 = height * pct / 100;
      // The buffer is sized for the full image, but only the first w2*h2 bytes, laid out w2 wide,
      // are encoded.
      byte[] scaled = new byte[width * height];
      for (int y = h2 - 1; y >= 0; y--)
        for (int x = w2 - 1; x >= 0; x--)
          scaled[y * w2 + x] = data[(y * step >> 10) * width + (x * step >> 10)];
      png = encodePng(palette, scaled, w2, h2);
      result[i] = Image.createImage(png, 0, png.length);
    }
    return result;
  }

  /**
   * Gives a repeatable roughness value per row from four hashes of z at different coarseness: z>>5
   * changes every 32 rows, z>>2 every 4. The terms range over 0..63, 0..63, 0..31 and 0 or 16, so
   * after subtracting 86 the result lies between -86 and 87. The same z gives the same value each
   * frame, so verge slopes stay in place as the camera moves.
   */
  static final int roadSlope(int z) {
    return
      (-1644122275 * (-1644122275 * (z >> 5) - 1644122275) - 1644122275 >> 11 & 63) +
      (-1644122275 * (-1644122275 * (z >> 4) - 1644122275) - 1644122275 >> 12 & 63) +
      (-1644122275 * (-1644122275 * (z >> 3) - 1644122275) - 1644122275 >> 13 & 31) +
      (-1644122275 * (-1644122275 * (z >> 2) - 1644122275) - 1644122275 >> 14 & 16) -
      86;
  }

  /**
   * Draws viewWidth/2 radial streaks from the view centre. Each streak starts at a random offset
   * of -512..511 on each axis and runs out to twice that offset. A second line, shifted one pixel
   * down or right depending on which axis is larger, thickens it. The shared seed moves on with
   * each streak, so the pattern changes every frame.
   */
  static final void drawStars(Graphics g) {
    int cx = (viewWidth >> 1) + viewX;
    int cy = (viewHeight >> 1) + viewY;
    g.setColor(16449280);
    for (int i = viewWidth >> 1; i > 0; i--) {
      seed = seed * -1644122275 - 1644122275;
      int x = (seed >> 15 & 1023) - 512;
      int y = ((seed * -1644122275 - 1644122275) >> 20 & 1023) - 512;
      g.drawLine(cx + x, cy + y, cx + x * 2, cy + y * 2);
      if (x * x > y * y)
        g.drawLine(cx + x, cy + y, cx + x * 2, cy + y * 2 + 1);
      else
        g.drawLine(cx + x, cy + y, cx + x * 2 + 1, cy + y * 2);
    }
  }

  /**
   * Sets a colour t/256 of the way from a to b in each channel, so t = 0 gives a and t = 128 the
   * midpoint; for example red 0 to 200 at t = 64 gives 50. The callers in this file keep t below
   * 256.
   */
  private static final void setBlendedColor(int a, int b, int t, Graphics g) {
    int red = a >> 16 & 255;
    int green = a >> 8 & 255;
    int blue = a & 255;
    g.setColor(red + (((b >> 16 & 255) - red) * t >> 8),
               green + (((b >> 8 & 255) - green) * t >> 8),
               blue + (((b & 255) - blue) * t >> 8));
  }

  /**
   * Paints the sky and ground. The background strip's top sits h = (2*viewHeight -
   * 3*stripHeight)/4 below the view top, the strip is tiled across the width with a scroll taken
   * from cameraX, and flat theme colours fill the areas above and below it. The mask before the
   * modulo keeps the offset non-negative, so the first tile starts between one tile width left of
   * the view and its left edge.
   */
  private static void drawGround(int y, Graphics g) {
    int c2 = 0;
    int c1 = 0;
    Image ground = images[9][0];
    int h = (viewHeight << 1) - ground.getHeight() * 3 >> 2;
    int viewX2 = viewX;
    int viewY2 = viewY;
    switch (theme) {
      case 1:
        c1 = 3774975;
        c2 = 2602771;
        break;
      case 2:
        c1 = 4617174;
        c2 = 243151;
        break;
      default:
        c1 = 9322469;
        c2 = 16777193;
    }

    int adjX = ((-cameraX + 65535) * cellWidth >> 11 & 268435455) % ground.getWidth();
    for (int i = adjX - ground.getWidth(); i < viewWidth; i += ground.getWidth())
      g.drawImage(ground, viewX + i, viewY + h, 20);

    g.setColor(c1);
    g.fillRect(viewX2, viewY2, viewWidth, h);
    g.setColor(c2);
    g.fillRect(viewX2, viewY2 + h + ground.getHeight(), viewWidth, viewHeight - h - ground.getHeight());
  }

  /**
   * Places at most one roadside prop per side for a row. The hash g2 depends only on row and
   * flags, so a prop keeps its place from frame to frame. Flag tests run in a fixed priority order
   * and are thinned by a hash mask or row alignment. t is subtracted from eight hash bits to give
   * j, the distance from the road edge in 256ths of the verge, floored at 5. The frame follows
   * depth by the same formula renderSprite uses.
   */
  private static void drawEffectSprites(int flags, int row, int depth, int leftVerge, int leftSlope, int rightVerge, int rightSlope, int edgeLeft, int edgeRight, int rowY, Graphics g) {
    // pseudo-random placement seeded by the segment flags and row
    int g2 = ((row * -1644122275 + flags) * -1644122275 - 1644122275 ^ 0xfff3c015) * -1644122275 - 1644122275;
    int mul = 3276800 / depth;
    // low half of the flags is the left roadside, high half the right one
    for (int vMask = 65535; vMask != 0; vMask <<= 16) {
      // Each flag constant below holds one bit in each half, so masking with vMask selects the bit
      // for the current side.
      int side = flags & vMask;
      int t = 50;
      int n = -1;
      if ((side & 0x40000800) != 0 && (g2 & maskC) == 0) {
        n = 28;
      } else if ((side & 0x100010) != 0 && (g2 & maskB) == 0) {
        t = 200;
        n = 25;
      } else if ((side & 0x40004) != 0 && (g2 & maskC) == 0 && (row & 3) == 0) {
        t = 250;
        n = 15;
      } else if ((side & 0x20002) != 0 && (g2 & maskC) == 0) {
        n = 23;
      } else if ((side & 0x80008) != 0 && (g2 & maskC) == 0) {
        n = 24;
      } else if ((side & 0x8000100) != 0 && (g2 & maskA) == 0) {
        t = 100;
        n = 21;
      } else if ((side & 0x10000200) != 0 && (g2 & maskB) == 0) {
        n = 22;
      } else if ((side & 0x20000400) != 0 && (g2 & maskA) == 0) {
        n = 27;
      } else if ((side & 0x80001000) != 0 && (row & alignMask) == 0) {
        t = 255;
        n = 27;
      } else if ((side & 0x10001) != 0 && (g2 & maskA) == 0) {
        t = 150;
        n = 26;
      }
      if (n >= 0) {
        int j;
        // For example, hash bits 120 with t = 50 give j = 70, about 27% of the verge out from the
        // edge. With t = 250 or 255 every value lands on the floor of 5.
        if ((j = (g2 >> 10 & 255) - t) < 5)
          j = 5;
        int x;
        int y;
        if (vMask == 65535) {
          x = edgeLeft - (leftVerge * j >> 8);
          y = rowY + (leftSlope * j >> 8);
        } else {
          x = edgeRight + (rightVerge * j >> 8);
          y = rowY + (rightSlope * j >> 8);
        }
        int frame;
        if ((frame = (10 * mul >> 9) - 1) < 0)
          frame = 0;
        if (frame > 9)
          frame = 9;
        if (images[n] != null) {
          Image img = images[n][frame];
          if (x < viewX + viewWidth && y < viewY + viewHeight && x + img.getWidth() > viewX &&
              y + img.getHeight() > viewY) {
            // Anchor 33 is BOTTOM | HCENTER, so the prop stands on its foot point.
            g.drawImage(img, x, y, 33);
          }
        }
        // The hash moves on after a placed prop, so the right side does not copy the left.
        g2 = g2 * -1644122275 - 1644122275;
      }
    }
  }

  /**
   * Paints road rows from firstRow+40 down to firstRow-3, each row 1024 depth units deep. A
   * projected row becomes the near edge of a strip whose far edge is the last row projected, so
   * road, verges, walls and edge bands are trapezoids between two rows. After each row's strip,
   * that row's draw-list chain is drained farthest first, so sprites overlap correctly with nearer
   * road. When flags & 1 is set, the star streaks are drawn over everything.
   */
  public static final void drawScene(Graphics g, int flags) {
    int roadColor = 0;
    int roadFogColor = 0;
    int edgeColor = 0;
    int edgeFogColor = 0;
    switch (theme) {
      case 1:
        roadColor = 4732683;
        roadFogColor = 12044716;
        edgeColor = 11176716;
        edgeFogColor = 16116606;
        break;
      case 2:
        roadColor = 2503218;
        roadFogColor = 14806252;
        edgeColor = 14659592;
        edgeFogColor = 16776155;
        break;
      default:
        roadColor = 2360112;
        roadFogColor = 12431582;
        edgeColor = 12289057;
        edgeFogColor = 16244851;
    }

    g.setClip(viewX, viewY, viewWidth, viewHeight);
    // Starts one row behind the camera row; s counts rows ahead of it.
    int firstRow = (cameraZ >> 10) - 1;
    int postHeight = 0;
    int centerX = 0;
    int rowY = 0;
    int leftSlope = 0;
    int rightSlope = 0;
    int halfRoad = 0;
    int edgeWidth = 0;
    int leftVerge = 0;
    int rightVerge = 0;
    int prevPostHeight = 0;
    int prevCenterX = 0;
    int prevRowY = 0;
    int prevLeftSlope = 0;
    int prevRightSlope = 0;
    int prevHalfRoad = 0;
    int prevEdgeWidth = 0;
    int prevLeftVerge = 0;
    int prevRightVerge = 0;
    int segFlags = 0;
    // rows are drawn from far to near; each strip spans the previous row to the current one
    for (int s = 40; s > -4; s--) {
      int row = firstRow + s;
      // This is the detail test below as it applied in the previous iteration (s+1, row+1). The
      // prev values therefore move on only when the previous row was actually projected, so strips
      // span the rows that were skipped.
      if (s + 1 < nearRows || s + 1 < midRows && (row + 1 & 1) == 0 || (row + 1 & 3) == 0 || s + 1 > 37) {
        prevPostHeight = postHeight;
        prevCenterX = centerX;
        prevRowY = rowY;
        prevLeftSlope = leftSlope;
        prevRightSlope = rightSlope;
        prevHalfRoad = halfRoad;
        prevEdgeWidth = edgeWidth;
        prevLeftVerge = leftVerge;
        prevRightVerge = rightVerge;
      }
      // nearClip puts the eye 5000 units behind cameraZ. Rows at depth 4 or less, or outside the
      // curve (four rows per curve point), are not drawn.
      int depth = (row << 10) - cameraZ + nearClip;
      if (row >= 0 && row < curve.length << 2 && depth > 4) {
        int prevFlags = segFlags;
        if (s < nearRows || s < midRows && (row & 1) == 0 || (row & 3) == 0 || s > 37) {
          // Perspective scale in 9-bit fixed point. With cellWidth 16 and depth 8192, scale =
          // 16384/2048 = 8, so the 3000-unit road is 3000*8>>9 = 46 pixels wide.
          int scale = (cellWidth << 10) / (depth >> 2);
          int roadWidth = 3000 * scale >> 9;
          // The (short) casts read the height difference as a signed 16-bit value, matching the
          // 16-bit height packed in curve and the masked cameraAngle.
          int rise = (short) (cameraAngle - curveHeightAt(row << 10)) * viewHeight / depth;
          // The curvature shift is the road-centre difference between this row and the camera row,
          // scaled only by cellWidth. To it is added the camera's offset from its own road centre,
          // scaled by depth.
          int screenX = ((short) (curveOffsetAt(row << 10) - curveOffsetAt(cameraZ)) * cellWidth >> 11) +
                        ((short) (curveOffsetAt(cameraZ) - cameraX) * scale >> 9) + viewX;
          centerX = (viewWidth >> 1) + screenX;
          rowY = (viewHeight + rise >> 1) + viewY;
          halfRoad = roadWidth >> 1;
          edgeWidth = 512 * scale >> 9;
          postHeight = 200 * scale >> 9;
          // The flags switch to the next of the theme's four words every 64 rows and wrap every
          // 256 rows.
          segFlags = segmentFlags[theme][row >> 6 & 3];
          leftVerge = roadWidth << 2;
          rightVerge = roadWidth << 2;
          leftSlope = roadWidth * (roadSlope(row) - 32) * 40 >> 11;
          // The right side hashes row+12811 so its slope does not copy the left side's.
          rightSlope = roadWidth * (roadSlope(row + 12811) - 32) * 40 >> 11;
          // Flag 0x80 on the left and 0x1000000 on the right replace the slope with a flat 1/16 of
          // the road width and shorten the verge, for the wall drawn below.
          if ((segFlags & 0x80) != 0) {
            leftVerge = leftVerge - leftSlope * 3 >> 2;
            leftSlope = roadWidth >> 4;
          }
          if ((segFlags & 0x1000000) != 0) {
            rightVerge = rightVerge - rightSlope * 3 >> 3;
            rightSlope = roadWidth >> 4;
          }
        }
        // The farthest row only sets up sky and ground; no strip is drawn for it.
        if (s == 40) {
          drawGround(rowY, g);
        } else {
          int roadLeft = centerX - halfRoad;
          int roadRight = centerX + halfRoad;
          int edgeLeft = roadLeft - edgeWidth;
          int edgeRight = roadRight + edgeWidth;
          // Rows 37 to 39 are projected but draw no strip. Rows with negative s, behind the camera
          // row, draw no strip but still get props and sprites.
          if (s < 37) {
            if (s >= 0 && (s < nearRows || s < midRows && (row & 1) == 0 || (row & 3) == 0)) {
              int prevRoadLeft = prevCenterX - prevHalfRoad;
              int prevEdgeLeft = prevRoadLeft - prevEdgeWidth;
              int prevRoadRight = prevCenterX + prevHalfRoad;
              int prevEdgeRight = prevRoadRight + prevEdgeWidth;
              int fog;
              // Fog grows with distance: s = 20 gives 127, about half way to the fog colour. shade
              // adds a per-row hash of 0 to 15 for faint banding.
              if ((fog = s * 255 / 40) < 0)
                fog = 0;
              int rowFlags = segFlags;
              int shade = (row * row + row) * -1644122275 - 1644122275 >> 10 & 15;
              if ((rowFlags & 0x80 | 0x1000000) != 0) {
                setBlendedColor(13236, 505809, fog, g);
                if ((rowFlags & 0x80) != 0) {
                  int wallRight;
                  if ((wallRight = prevEdgeLeft - prevLeftVerge) < edgeLeft - leftVerge)
                    wallRight = edgeLeft - leftVerge;
                  int wallHeight = rowY + leftSlope - (prevRowY + prevLeftSlope);
                  if (wallRight >= viewX && wallHeight >= 0) {
                    if ((prevFlags & 0x80) != 0) {
                      g.fillRect(viewX, prevRowY + prevLeftSlope, wallRight - viewX, wallHeight);
                    } else {
                      rowFlags = prevFlags;
                      leftVerge = edgeLeft + viewX;
                    }
                  }
                }
                if ((rowFlags & 0x1000000) != 0) {
                  int wallLeft;
                  if ((wallLeft = prevEdgeRight + prevRightVerge) > edgeRight + rightVerge)
                    wallLeft = edgeRight + rightVerge;
                  int wallHeight = rowY + rightSlope - (prevRowY + prevRightSlope);
                  if (wallLeft < viewWidth && wallHeight > 0) {
                    if ((prevFlags & 0x1000000) != 0) {
                      g.fillRect(wallLeft, prevRowY + prevRightSlope, viewWidth + viewX - wallLeft, wallHeight);
                    } else {
                      rowFlags = prevFlags;
                      rightVerge = viewWidth - edgeRight + viewX;
                    }
                  }
                }
              }
              if ((rowFlags & 0x4000000) != 0) {
                setBlendedColor(7798798, 16777193, fog, g);
                if ((prevFlags & 0x4000000) != 0) {
                  int fillWidth;
                  if ((fillWidth = prevEdgeRight - edgeRight) > 0 && edgeRight < viewWidth)
                    g.fillRect(edgeRight, prevRowY, fillWidth, viewY + viewHeight - prevRowY);
                } else {
                  g.fillRect(roadRight, rowY, viewWidth + viewX - roadRight, viewY + viewHeight - rowY);
                  rowFlags = prevFlags;
                  rightVerge = viewWidth - edgeRight + viewX;
                  rightSlope = 0;
                }
              }
              int leftTo = -1;
              int leftFrom;
              if ((rowFlags & 0x2000) != 0) {
                leftFrom = 1202437;
                leftTo = 11662690;
                setBlendedColor(leftFrom, leftTo, fog, g);
                fillPolygon(prevEdgeLeft, prevRowY, prevEdgeLeft - prevLeftVerge, prevRowY + prevLeftSlope, edgeLeft, rowY, 1, g);
                fillPolygon(edgeLeft - leftVerge, rowY + leftSlope, prevEdgeLeft - prevLeftVerge, prevRowY + prevLeftSlope, edgeLeft, rowY, 1, g);
              } else if ((rowFlags & 0x40) != 0) {
                leftFrom = 15376143;
                leftTo = 16184262;
                setBlendedColor(leftFrom, leftTo, fog, g);
                fillPolygon(prevEdgeLeft, prevRowY, prevEdgeLeft - prevLeftVerge, prevRowY + prevLeftSlope, edgeLeft, rowY, 1, g);
                fillPolygon(edgeLeft - leftVerge, rowY + leftSlope, prevEdgeLeft - prevLeftVerge, prevRowY + prevLeftSlope, edgeLeft, rowY, 1, g);
              } else if ((rowFlags & 0x20) != 0) {
                leftFrom = 7798798;
                leftTo = 16759879;
                setBlendedColor(leftFrom, leftTo, fog, g);
                fillPolygon(prevEdgeLeft, prevRowY, prevEdgeLeft - prevLeftVerge, prevRowY + prevLeftSlope, edgeLeft, rowY, 1, g);
                fillPolygon(edgeLeft - leftVerge, rowY + leftSlope, prevEdgeLeft - prevLeftVerge, prevRowY + prevLeftSlope, edgeLeft, rowY, 1, g);
              }
              rightSide: {
                int rightFrom;
                int rightTo;
                if ((rowFlags & 0x200000) != 0) {
                  rightFrom = 1202437;
                  rightTo = 11662690;
                } else if ((rowFlags & 0x800000) != 0) {
                  rightFrom = 15376143;
                  rightTo = 16184262;
                } else {
                  if ((rowFlags & 0x400000) == 0)
                    break rightSide;
                  rightFrom = 7798798;
                  rightTo = 16759879;
                }
                if (leftTo != rightTo)
                  setBlendedColor(rightFrom, rightTo, fog, g);
                fillPolygon(prevEdgeRight, prevRowY, prevEdgeRight + prevRightVerge, prevRowY + prevRightSlope, edgeRight, rowY, 1, g);
                fillPolygon(edgeRight + rightVerge, rowY + rightSlope, prevEdgeRight + prevRightVerge, prevRowY + prevRightSlope, edgeRight, rowY, 1, g);
              }
              setBlendedColor(roadColor, roadFogColor, fog + shade, g);
              int left = prevRoadLeft;
              if (prevRoadLeft > roadLeft)
                left = roadLeft;
              int right = prevRoadRight;
              if (prevRoadRight < roadRight)
                right = roadRight;
              // Far strips taller than one pixel go through fillBand in bands half the strip's
              // height, with edges at the midpoints of the edge bands. Near strips use a single
              // rect spanning the wider of the two rows.
              if (s > nearRows && rowY - prevRowY > 1) {
                fillBand(prevRoadLeft + prevEdgeLeft >> 1, prevRoadRight + prevEdgeRight >> 1, roadLeft + edgeLeft >> 1,
                         roadRight + edgeRight >> 1, prevRowY, rowY, rowY - prevRowY >> 1, g);
              } else if (prevRowY <= rowY) {
                g.fillRect(left, prevRowY, right - left, rowY - prevRowY);
              }
              // Every fourth row draws two lane lines at one third and two thirds of the road
              // width.
              if ((row & 3) == 0) {
                g.setColor(16711422);
                g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft) / 3, prevRowY, roadLeft + (roadRight - roadLeft) / 3, rowY);
                g.drawLine(prevRoadLeft + (prevRoadRight - prevRoadLeft << 1) / 3, prevRowY, roadLeft + (roadRight - roadLeft << 1) / 3, rowY);
              }
              setBlendedColor(edgeColor, edgeFogColor, fog + shade, g);
              // The edge bands overlap the road by one pixel on each side to hide gaps.
              fillBand(prevEdgeLeft - 1, prevRoadLeft + 1, edgeLeft - 1, roadLeft + 1, prevRowY, rowY, 1, g);
              fillBand(prevRoadRight - 1, prevEdgeRight + 1, roadRight - 1, edgeRight + 1, prevRowY, rowY, 1, g);
              // Flag 0x2000000 draws a rail at the right edge: a top line and a
              // three-quarter-height line between the two rows, and an upright post at the near
              // row.
              if ((rowFlags & 0x2000000) != 0) {
                g.setColor(3937285);
                g.drawLine(prevRoadRight + prevEdgeWidth, prevRowY - prevPostHeight, roadRight + edgeWidth, rowY - postHeight);
                g.drawLine(prevRoadRight + prevEdgeWidth, prevRowY - (prevPostHeight * 3 >> 2), roadRight + edgeWidth,
                           rowY - (postHeight * 3 >> 2));
                g.drawLine(roadRight + edgeWidth, rowY - postHeight, roadRight + edgeWidth, rowY);
              }
            }
            // Props are placed on even rows only.
            if ((row & 1) == 0)
              drawEffectSprites(segFlags, row, depth, leftVerge, leftSlope, rightVerge, rightSlope, edgeLeft, edgeRight, rowY, g);
          }
          int[] sp;
          // Row heads are returned last. Clearing slot 3 empties the head, so the next poll
          // returns null and the loop ends.
          while ((sp = pollSprite(s)) != null && sp[3] != 0) {
            renderSprite(sp, g);
            sp[3] = 0;
            sp[5] = 0;
          }
        }
      }
    }

    // Overflow nodes are handed out from index 44 again in the next frame.
    drawCount = 44;
    if ((flags & 1) != 0)
      drawStars(g);
  }

  /**
   * Files a sprite into row slot (z - cameraZ >> 10) + 4, accepting only slots 3 to 40; a sprite
   * 5000 ahead of the camera lands in slot 8. The first sprite of a row goes into the slot itself,
   * later ones into overflow nodes chained by slot 5 in ascending z. Once drawCount reaches 80 the
   * sprite is dropped. kind is stored plus one, so slot 3 holding zero means empty even for kind
   * 0.
   */
  public static final void enqueueSprite(int x, int z, int y, int kind, int age, int steer, int angle) {
    int ab = (z - cameraZ >> 10) + 4;
    int next = 0;
    int slot = ab;
    if (ab > 2 && ab < 41) {
      if (drawList[ab][3] != 0) {
        if (drawCount >= 80)
          return;
        // the row slot is taken: use an overflow slot and link it into the row's chain
        slot = drawCount;
        drawList[slot][5] = 0;
        drawList[slot][3] = 0;
        drawCount++;
        for (;;) {
          // To insert before a farther node, the arrays at the two indices are swapped. The new
          // sprite takes the node's index, so whatever linked to that index now reaches the new
          // sprite, and the old node moves to the overflow index that becomes next.
          if (drawList[ab][1] > z) {
            next = slot;
            int[] tmp = drawList[ab];
            drawList[ab] = drawList[slot];
            drawList[slot] = tmp;
            slot = ab;
            break;
          }

          // Reaching the end of the chain appends the new node after the last one.
          if (drawList[ab][5] == 0)
            break;
          ab = drawList[ab][5];
        }

        // In the swap case slot equals ab here, and entry[5] = next below overwrites this
        // self-link.
        drawList[ab][5] = slot;
      }

      int[] entry = drawList[slot];
      entry[0] = x;
      entry[1] = z;
      entry[2] = y;
      entry[3] = kind + 1;
      entry[4] = age;
      entry[6] = steer;
      entry[7] = angle;
      entry[5] = next;
    }
  }

  /**
   * Returns the last node of row n's chain (slot n+4) and unlinks it from its predecessor, or
   * returns the head when it stands alone. Returns null when the slot is out of range or empty.
   * Index 0 works as the end marker because links point only to overflow nodes, which start at 44.
   */
  static final int[] pollSprite(int n) {
    n += 4;
    if (n >= 0 && n < 80 && drawList[n][3] != 0) {
      if (drawList[n][5] != 0) {
        int c = n;
        for (; drawList[n][5] != 0; n = drawList[n][5])
          c = n;
        drawList[c][5] = 0;
      }

      return drawList[n];
    } else
      return null;
  }

  /**
   * Drops the track, curve, draw list and background image so the next loadStage rebuilds them.
   * loadStage(4) has to run again before render because drawList is null afterwards.
   */
  public static final void reset() {
    if (images != null)
      images[9][0] = null;
    drawList = null;
    trackData = null;
    curve = null;
  }

  /**
   * Draws one cell of a 7-cell-wide car sheet with the cell's bottom at y. The steer value gives a
   * lean column ux = steer*3/123, held to ±4 and at least ±1 when steer is non-zero; steer 50
   * gives 1 and 256 gives 4. The angle plus 42, wrapped to 1024, becomes one of 12 spin steps.
   * Step 0 uses the lean cells, steps 1 and 2 the last two cells of the main sheet, and steps 3 to
   * 11 a 3-by-3 grid in images[13]. The clip is left on the cell for the caller to reset.
   */
  static final void drawCarSprite(int[] car, int x, int y, Graphics g) {
    Image img;
    if ((img = images[7][0]) == null)
      return;
    int cw = img.getWidth() / 7;
    int ch = img.getHeight();
    y -= ch >> 1;
    int steer = car[6];
    int angle = car[7] + 42 & 1023;
    int ux;
    if ((ux = steer * 3 / 123) > 4)
      ux = 4;
    if (ux < -4)
      ux = -4;
    if (ux == 0) {
      if (steer > 0)
        ux = 1;
      if (steer < 0)
        ux = -1;
    }
    int spin = angle * 12 >> 10;
    int cellX = x - (cw >> 1);
    // Two half-height shifts put the cell's bottom at the y that was passed in.
    int cellY = y - (ch >> 1);
    int col;
    int row;
    if (spin == 0) {
      // A negative lean reads column -ux-1 of images[12], so ux = -2 uses its column 1.
      if (ux < 0) {
        img = images[12][0];
        col = -ux - 1;
      } else {
        col = ux;
      }
      row = 0;
    } else if (spin < 3) {
      col = spin + 4;
      row = 0;
    } else {
      img = images[13][0];
      col = (spin - 3) % 3;
      row = (spin - 3) / 3;
    }

    g.setClip(cellX, cellY, cw, ch);
    // Offsetting the sheet by the cell position under a cell-sized clip shows only that cell;
    // anchor 20 is TOP | LEFT.
    g.drawImage(img, cellX - col * cw, cellY - row * ch, 20);
  }

  /**
   * Projects one draw-list entry with the same perspective as drawScene's rows, in 17-bit rather
   * than 9-bit fixed point, and draws it by kind. Kind 1 is a shaded ramp, 2 and 3 are obstacle
   * images, 200 the player's car sheet, 201/202 the rival, 203 a gate frame, 204 a wedge reaching
   * 2048 nearer, 205 image 31, 206 a small triangle, and 210 to 212 particle frames. Entries at
   * depth 4 or less, kind 0 and unknown kinds are skipped.
   */
  private static void renderSprite(int[] sp, Graphics g) {
    int kind = sp[3] - 1;
    sp[3] = 0;
    if (kind == 0)
      return;
    int x = sp[0];
    int z = sp[1];
    int y = sp[2];
    int roadX = curveOffsetAt(z);
    int depth;
    if ((depth = z - cameraZ + nearClip) <= 4)
      return;
    int scale2 = (cellWidth << 18) / (depth >> 2);
    int rise = (short) (cameraAngle - y) * viewHeight / depth;
    int screenX = (viewWidth >> 1) + ((short) (roadX - curveOffsetAt(cameraZ)) * cellWidth >> 11) +
                  ((short) (curveOffsetAt(cameraZ) - cameraX + x - roadX) * scale2 >> 17) + viewX;
    int screenY = (viewHeight + rise >> 1) + viewY;
    int frame;
    // For example, depth 6400 gives 3276800/6400 = 512 and 10*512>>9 - 1 = 9, the full-size image.
    // Depth 12800 gives frame 4, the 52% copy.
    if ((frame = (10 * (3276800 / depth) >> 9) - 1) > 9)
      frame = 9;
    if (frame < 0)
      frame = 0;
    int imageIndex;
    switch (kind) {
      case 1: {
        // ramp: the far end lies one segment further away
        int farDepth;
        if ((farDepth = z - cameraZ + nearClip + 2048) <= 4)
          return;
        int farScale = (cellWidth << 18) / (farDepth >> 2);
        int farRise = (short) (cameraAngle - y) * viewHeight / farDepth;
        int farX = (viewWidth >> 1) + ((short) (roadX - curveOffsetAt(cameraZ)) * cellWidth >> 11) +
                   ((short) (curveOffsetAt(cameraZ) - cameraX + x - roadX) * farScale >> 17) + viewX;
        int farY = (viewHeight + farRise >> 1) + viewY;
        int rampHeight = 200 * farScale >> 17;
        int nearHalf = 500 * scale2 >> 17;
        int farHalf = 500 * farScale >> 17;
        g.setColor(11167232);
        g.drawLine(farX - farHalf, farY - rampHeight, farX - farHalf, farY);
        g.drawLine(farX + farHalf, farY - rampHeight - 1, farX + farHalf, farY + 1);
        // The top edge is the far end raised by rampHeight and the bottom edge is the near end on
        // the road. z+3 seeds the band shading, so each ramp keeps its own pattern.
        fillQuad(farX - farHalf, farX + farHalf, screenX - nearHalf, screenX + nearHalf, farY - rampHeight, screenY, 1,
                 16746496, z + 3, g);
        int farInner = farHalf - (farHalf >> 3);
        int nearInner = nearHalf - (nearHalf >> 3);
        g.setColor(11167232);
        g.drawLine(farX - farInner, farY - rampHeight, screenX - nearInner, screenY);
        g.drawLine(farX + farInner, farY - rampHeight, screenX + nearInner, screenY);
        return;
      }
      case 2:
        imageIndex = 1;
        break;
      case 3:
        imageIndex = 0;
        break;
      case 200:
        drawCarSprite(sp, screenX, screenY, g);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        return;
      case 201:
        imageIndex = 2;
        // Within depth 15000 the rival switches to a side view once the camera is more than 512
        // units to one side of it.
        if (depth < 15000) {
          if (cameraX - x > 512)
            imageIndex = 32;
          if (cameraX - x < -512)
            imageIndex = 34;
        }
        break;
      case 202:
        imageIndex = 11;
        if (depth < 15000) {
          if (cameraX - x > 512)
            imageIndex = 33;
          if (cameraX - x < -512)
            imageIndex = 35;
        }
        break;
      case 203: {
        // The gate is two posts and a crossbar around a 3000-wide opening, and image 19 is then
        // drawn on the crossbar.
        int h = 1024 * scale2 >> 17;
        int width = 3000 * scale2 >> 17;
        int bar = 300 * scale2 >> 17;
        g.setColor(9592111);
        g.fillRect(screenX - (width >> 1) - bar, screenY - h - bar, bar, h + bar);
        g.fillRect(screenX + (width >> 1), screenY - h - bar, bar, h + bar);
        g.fillRect(screenX - (width >> 1), screenY - h - bar, width, bar);
        imageIndex = 19;
        screenY -= h;
        break;
      }
      case 204: {
        int farDepth;
        if ((farDepth = z - cameraZ + nearClip - 2048) <= 4)
          return;
        int farScale = (cellWidth << 18) / (farDepth >> 2);
        int farRise = (short) (cameraAngle - y) * viewHeight / farDepth;
        int farX = (viewWidth >> 1) + ((short) (roadX - curveOffsetAt(cameraZ)) * cellWidth >> 11) +
                   ((short) (curveOffsetAt(cameraZ) - cameraX + x - roadX) * farScale >> 17) + viewX;
        int farY = (viewHeight + farRise >> 1) + viewY;
        int halfWidth = 200 * farScale >> 17;
        g.setColor(16711422);
        fillBand(screenX, screenX, farX - halfWidth, farX + halfWidth, screenY, farY, 1, g);
        return;
      }
      case 205:
        imageIndex = 31;
        break;
      case 206: {
        int size;
        if ((size = 100 * scale2 >> 17) < (cellWidth >> 4) + 1)
          size = (cellWidth >> 4) + 1;
        g.setColor(736675);
        fillBand(screenX - size, screenX + size, screenX, screenX, screenY - (size * 3 >> 1), screenY, 1, g);
        return;
      }
      case 210:
      case 211:
      case 212:
        // Kinds 210, 211 and 212 map to slots 3, 4 and 5. The frame advances every 83 ms of age
        // and is capped at the last frame.
        imageIndex = kind - 210 + 3;
        if ((frame = sp[4] / 83) > frameCount - 1)
          frame = frameCount - 1;
        break;
      default:
        return;
    }

    g.drawImage(images[imageIndex][frame], screenX, screenY, 33);
  }

  /**
   * Interpolates the road centre x at depth z. n = z>>12 picks a curve point, and the high 16 bits
   * of points n and n+1 are blended by (z&4095)/4096; z = 9216 lies a quarter of the way from
   * point 2 to point 3. Depths before the first point, or at or past the last, give 0.
   */
  public static final int curveOffsetAt(int z) {
    int n;
    return (n = z >> 12) >= 0 && n + 1 < curve.length ? ((short) ((curve[n + 1] >> 16) - (curve[n] >> 16)) * (z & 4095) >> 12) + (curve[n] >> 16) : 0;
  }

  /**
   * Applies the same interpolation to the low 16 bits, read as a signed short, giving the road
   * height at z; it returns 0 outside the curve.
   */
  public static final int curveHeightAt(int z) {
    int n;
    return (n = z >> 12) >= 0 && n + 1 < curve.length ? ((short) ((short) curve[n + 1] - (short) curve[n]) * (z & 4095) >> 12) + (short) curve[n] : 0;
  }

  /**
   * Fills a trapezoid in eight horizontal bands, grown by a pixel on each side. Its top edge runs
   * x..x2 at row z and its bottom edge y..y2 at row u. Each band is color scaled to 192..255 parts
   * in 256 by a hash seeded with v, and bands overlap by one row so no gap shows. Nothing is drawn
   * unless u is below z.
   */
  public static final void fillQuad(int x, int x2, int y, int y2, int z, int u, int w, int color, int v, Graphics g) {
    x--;
    x2++;
    y--;
    y2++;
    int height = u - z;
    int lineStep = 1;
    if (1 > u - z)
      lineStep = u - z;
    if (height > 0) {
      int leftStep = (y - x << 16) / height;
      int rightStep = (y2 - x2 << 16) / height;
      int rnd = -1644122275 * v - 1644122275;
      // eight horizontal bands, each with a slightly different shade
      for (int band = 0; band < 8; band++) {
        rnd = rnd * -1644122275 - 1644122275;
        setBlendedColor(0, color, (rnd >> 10 & 63) + 192, g);
        int top = z + (height * band >> 3);
        int bottom = top + (height >> 3) + 1;
        // Band edges are recomputed from the band index in 16-bit fixed point, so rounding does
        // not build up across bands.
        int left = x + ((y - x) * band >> 3) << 16;
        int right = x2 + ((y2 - x2) * band >> 3) << 16;
        for (int line = top; line < bottom && line < viewHeight + viewY; line += lineStep) {
          int lx = left >> 16;
          int rx = right >> 16;
          if (lx < 0)
            lx = 0;
          if (rx > viewX + viewWidth)
            rx = viewX + viewWidth;
          if (lx < viewWidth && rx >= 0)
            g.fillRect(lx, line, rx - lx, lineStep);
          left += leftStep * lineStep;
          right += rightStep * lineStep;
        }
      }
    }
  }

  /**
   * Fills a trapezoid from x..x2 at row z to y..y2 at row u with rects w rows tall, w capped at
   * the height. Edges step in 16-bit fixed point: a top of 10..20 and a bottom of 0..40 over 10
   * rows move the left edge -1 and the right edge +2 per row. Rows at or below the view bottom are
   * skipped.
   */
  public static final void fillBand(int x, int x2, int y, int y2, int z, int u, int w, Graphics g) {
    int height = u - z;
    if (w > u - z)
      w = u - z;
    if (height > 0) {
      int leftStep = (y - x << 16) / height;
      int rightStep = (y2 - x2 << 16) / height;
      int left = x << 16;
      int right = x2 << 16;
      for (int line = z; line < u && line < viewHeight + viewY; line += w) {
        int lx = left >> 16;
        int rx = right >> 16;
        if (lx < 0)
          lx = 0;
        if (rx > viewX + viewWidth)
          rx = viewX + viewWidth;
        if (lx < viewWidth && rx >= 0)
          g.fillRect(lx, line, rx - lx, w);
        left += leftStep * w;
        right += rightStep * w;
      }
    }
  }

  /**
   * Scan-converts a triangle in 20-bit fixed point. After sorting by y, it fills rows y1..y2
   * between the short and long edges, then rows y2..y3 between the third edge and the rest of the
   * long edge. Spans are clamped to the view and widened by a pixel on each side, so adjacent
   * triangles leave no seam. Triangles wholly above or below the view, or with no height, are
   * skipped.
   */
  public static final void fillPolygon(int x1, int y1, int x2, int y2, int x3, int y3, int w, Graphics g) {
    // sort the vertices by y
    if (y3 < y2) {
      int tmp = y2;
      y2 = y3;
      y3 = tmp;
      tmp = x2;
      x2 = x3;
      x3 = tmp;
    }

    if (y2 < y1) {
      int tmp = y2;
      y2 = y1;
      y1 = tmp;
      tmp = x2;
      x2 = x1;
      x1 = tmp;
    }

    if (y3 < y2) {
      int tmp = y2;
      y2 = y3;
      y3 = tmp;
      tmp = x2;
      x2 = x3;
      x3 = tmp;
    }

    if (y1 < viewHeight + viewY && y3 >= viewY && y3 != y1) {
      int leftX;
      int rightX;
      int lowerStepA;
      int lowerXA;
      int lowerXB;
      int lowerStepB;
      int stepA;
      int stepB;
      if (y2 > y1) {
        leftX = rightX = x1 << 20;
        int shortStep = (x2 - x1 << 20) / (y2 - y1);
        int longStep = (x3 - x1 << 20) / (y3 - y1);
        if (y3 - y2 > 0) {
          lowerStepA = (x3 - x2 << 20) / (y3 - y2);
          lowerXA = x2 << 20;
          lowerXB = leftX + (y2 - y1) * longStep;
          lowerStepB = longStep;
        } else {
          lowerStepA = 0;
          lowerStepB = 0;
          lowerXA = 0;
          lowerXB = 0;
        }

        stepA = shortStep;
        stepB = longStep;
        // The smaller step belongs to the left edge; the lower-half starts and steps are swapped
        // with it so the same side stays left.
        if (stepA > stepB) {
          int tmp = stepA;
          stepA = stepB;
          stepB = tmp;
          tmp = lowerStepA;
          lowerStepA = lowerStepB;
          lowerStepB = tmp;
          tmp = lowerXA;
          lowerXA = lowerXB;
          lowerXB = tmp;
        }
      } else {
        // Flat top: the two upper vertices are ordered so x2 is the left one, and both edges run
        // down to the bottom vertex.
        if (x2 > x1) {
          int tmp = x1;
          x1 = x2;
          x2 = tmp;
        }

        leftX = x2 << 20;
        rightX = x1 << 20;
        lowerXA = leftX;
        lowerXB = rightX;
        stepA = 0;
        stepB = 0;
        lowerStepB = (x3 - x1 << 20) / (y3 - y1);
        if (y3 > y2)
          lowerStepA = (x3 - x2 << 20) / (y3 - y2);
        else
          lowerStepA = 0;
      }

      for (int h = y1; h < y2; h++) {
        int j = leftX >> 20;
        int k = rightX >> 20;
        if (j < viewWidth + viewX && k >= viewX) {
          if (j < viewX)
            j = viewX;

          if (k > viewWidth + viewX)
            k = viewWidth + viewX;

          g.fillRect(j - 1, h, k - j + 2, 1);
        }

        leftX += stepA;
        rightX += stepB;
      }

      for (int h = y2; h < y3; h++) {
        int j = lowerXA >> 20;
        int k = lowerXB >> 20;
        if (j < viewWidth + viewX && k >= viewX) {
          if (j < viewX)
            j = viewX;

          if (k > viewWidth + viewX)
            k = viewWidth + viewX;

          g.fillRect(j - 1, h, k - j + 2, 1);
        }

        lowerXA += lowerStepA;
        lowerXB += lowerStepB;
      }
    }
  }

  /**
   * Reads track number track from the stream. One leading byte is skipped, then the 4-byte entry
   * for this track is read from the offset table and that many further bytes are skipped. Next
   * come the curve points, a block of byte-plus-short records that is passed over, and the
   * obstacle entries. A read error keeps whatever was filled so far, and the stream is closed
   * either way.
   */
  public static final void loadTrack(DataInputStream stream, int track) {
    try {
      stream.read();
      stream.skip(track * 4);
      stream.skip(stream.readInt());

      short count;
      curve = new int[count = stream.readShort()];
      int curveX = 0;
      int curveY = 0;
      // each byte packs the horizontal step in its low and the vertical step in its high nibble
      for (int a = 0; a < count; a++) {
        // For example, byte 0x9A has low nibble 10 and high nibble 9, so x grows by (10-8)*16<<2 =
        // 128 and height by (9-8)<<8 = 256. Each point stores the running x in its high 16 bits
        // and the running height in its low 16.
        int packed = stream.read();
        int dx = (packed & 15) - 8;
        int dy = (packed >> 4) - 8;
        int stepX = dx * 16;
        int stepY = dy;
        if (dy > 32)
          stepY = 32;
        if (stepY < -32)
          stepY = -32;
        curveX += stepX << 2;
        curveY += stepY << 8;
        curve[a] = curveX << 16 | curveY & 65535;
      }

      short skipCount = stream.readShort();
      for (int i = 0; i < skipCount; i++) {
        stream.read();
        stream.readShort();
      }

      short entryCount;
      trackData = new int[entryCount = stream.readShort()];
      int position = 0;
      for (int i = 0; i < entryCount; i++) {
        // Positions are one-byte deltas from the previous entry, in curve-point units; advance
        // shifts them left by 12.
        position += stream.read();
        int type = stream.read();
        int tier = 0;
        int lane = 0;
        switch (type) {
          case 1:
          case 2:
          case 3:
            tier = stream.read();
            lane = stream.read();
            break;
          default:
            break;
        }

        // Packs tier into the top 4 bits, type into bits 20 to 27, lane into bits 16 to 19 and
        // position into the low 16 bits; advance unpacks the same fields.
        trackData[i] = tier << 28 | type << 20 | lane << 16 | position;
      }
    } catch (Exception ex) {
    }
    try {
      stream.close();
    } catch (Exception ex) {
    }
  }

  // builds an 8-bit indexed PNG with an uncompressed IDAT
  public static final byte[] encodePng(int[] colors, byte[] pixels, int width, int height) {
    // The buffer holds the signature, header, palette and transparency chunks, then one stored
    // block with a filter byte per row, then the end chunk. The block length is written in 16
    // bits, so width*height+height has to fit in 16 bits.
    byte[] png = new byte[41 + 3 * colors.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
    int pos = 0;
    png[pos++] = -119;
    png[pos++] = 80;
    png[pos++] = 78;
    png[pos++] = 71;
    png[pos++] = 13;
    png[pos++] = 10;
    png[pos++] = 26;
    png[pos++] = 10;
    // Skipped bytes stay zero from the new array and form the high bytes of chunk lengths and the
    // unused header fields.
    pos += 3;
    png[pos++] = 13;
    png[pos++] = 73;
    png[pos++] = 72;
    png[pos++] = 68;
    png[pos++] = 82;
    pos += 2;
    png[pos++] = (byte) (width >> 8);
    png[pos++] = (byte) width;
    pos += 2;
    png[pos++] = (byte) (height >> 8);
    png[pos++] = (byte) height;
    png[pos++] = 8;
    png[pos++] = 3;
    pos += 3;
    // Each chunk CRC covers the chunk type and data, here 4 + 13 bytes starting after the length
    // field.
    int crc = crc32(png, 12, 17);
    png[pos++] = (byte) (crc >> 24);
    png[pos++] = (byte) (crc >> 16);
    png[pos++] = (byte) (crc >> 8);
    png[pos++] = (byte) crc;

    int paletteLength = colors.length * 3;
    pos += 2;
    png[pos++] = (byte) (paletteLength >> 8);
    png[pos++] = (byte) paletteLength;
    png[pos++] = 80;
    png[pos++] = 76;
    png[pos++] = 84;
    png[pos++] = 69;

    for (int i = 0; i < colors.length; i++) {
      // Only the top three bytes of each colour are written, in the order bits 24-31, 16-23, 8-15.
      png[pos++] = (byte) (colors[i] >> 24);
      png[pos++] = (byte) (colors[i] >> 16);
      png[pos++] = (byte) (colors[i] >> 8);
    }

    crc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
    png[pos++] = (byte) (crc >>> 24);
    png[pos++] = (byte) (crc >>> 16);
    png[pos++] = (byte) (crc >>> 8);
    png[pos++] = (byte) crc;

    // tRNS: palette entry 0 is fully transparent
    pos += 3;
    png[pos++] = 1;
    png[pos++] = 116;
    png[pos++] = 82;
    png[pos++] = 78;
    png[pos++] = 83;
    png[pos++] = 0;

    crc = crc32(png, pos - 5, 5);
    png[pos++] = (byte) (crc >>> 24);
    png[pos++] = (byte) (crc >>> 16);
    png[pos++] = (byte) (crc >>> 8);
    png[pos++] = (byte) crc;

    // Each row is preceded by filter byte 0, hence the extra height bytes. After two stream header
    // bytes comes a single stored-block header: a flag byte, then the length and its complement,
    // both little-endian.
    int dataLength = width * height + height;
    int chunkLength = dataLength + 7 + 4;
    pos++;
    png[pos++] = (byte) (chunkLength >> 16);
    png[pos++] = (byte) (chunkLength >> 8);
    png[pos++] = (byte) chunkLength;
    png[pos++] = 73;
    png[pos++] = 68;
    png[pos++] = 65;
    png[pos++] = 84;
    png[pos++] = 120;
    png[pos++] = 1;
    png[pos++] = 1;
    png[pos++] = (byte) dataLength;
    png[pos++] = (byte) (dataLength >> 8);
    int inverted = dataLength ^ 65535;
    png[pos++] = (byte) inverted;
    png[pos++] = (byte) (inverted >> 8);
    int src = 0;
    for (int row = 0; row < height; row++) {
      png[pos++] = 0;

      for (int col = 0; col < width; col++)
        png[pos++] = pixels[src++];
    }

    // The data ends with the Adler-32 of the filtered rows, big-endian.
    int adler = adler32(png, pos - dataLength, dataLength);
    png[pos++] = (byte) (adler >>> 24);
    png[pos++] = (byte) (adler >>> 16);
    png[pos++] = (byte) (adler >>> 8);
    png[pos++] = (byte) adler;

    crc = crc32(png, pos - chunkLength - 4, chunkLength + 4);
    png[pos++] = (byte) (crc >>> 24);
    png[pos++] = (byte) (crc >>> 16);
    png[pos++] = (byte) (crc >>> 8);
    png[pos++] = (byte) crc;
    pos += 4;
    png[pos++] = 73;
    png[pos++] = 69;
    png[pos++] = 78;
    png[pos++] = 68;
    png[pos++] = -82;
    png[pos++] = 66;
    png[pos++] = 96;
    png[pos] = -126;
    return png;
  }

  /**
   * Computes Adler-32 over c bytes from offset b. d sums the bytes plus one and e sums the running
   * d values, both modulo 65521, and the result is e<<16 + d. For bytes 1 and 2, d goes 2 then 4
   * and e goes 2 then 6, giving 6<<16 + 4.
   */
  static final int adler32(byte[] a, int b, int c) {
    int d = 1;
    int e = 0;
    int end = c + b;
    for (int i = b; i < end; i++) {
      d = (d + (a[i] & 255)) % 65521;
      e = (e + d) % 65521;
    }

    return (e << 16) + d;
  }

  /**
   * Computes a CRC over c bytes from offset b with a 256-entry table built on first use, starting
   * from all ones and inverting the result, as PNG chunk checks expect. loadStage(4) drops the
   * table, so it is rebuilt if images are encoded again.
   */
  static final int crc32(byte[] a, int b, int c) {
    if (crcTable == null) {
      crcTable = new int[256];
      for (int i = 0; i < 256; i++) {
        int v = i;
        for (int k = 0; k < 8; k++) {
          if ((v & 1) != 0)
            v = -306674912 ^ v >>> 1;
          else
            v >>>= 1;
          crcTable[i] = v;
        }
      }
    }

    int d = -1;
    int end = c + b;
    for (int i = b; i < end; i++)
      d = crcTable[(d ^ a[i]) & 255] ^ d >>> 8;

    return ~d;
  }

  /**
   * Steps the simulation by dt ms. It saves last positions for the sweep in checkObstacles and
   * queues event 0 on each tick the player is past trackLength - 116303, the end zone. It then
   * refills freed obstacle slots from trackData, moves the player and the rival, and resolves
   * their contact, in that order.
   */
  public final void advance(int dt) {
    elapsed += dt;
    cars[0][15] = cars[0][0];
    cars[0][16] = cars[0][1];
    cars[1][15] = cars[0][0];
    cars[1][16] = cars[0][1];

    if (cars[0][1] > trackLength - 116303) {
      Chase2D.queueEvent(0, 0);
      if (cars[0][18] > 0)
        cars[0][18] = 10;
    }

    for (int a = 0; a < obstacles.length; a++) {
      // An obstacle more than 1024 units behind the player frees its slot.
      if (obstacles[a][1] < cars[0][1] - 1024)
        obstacles[a][3] = 0;

      if (obstacles[a][3] == 0 && trackIndex < trackData.length) {
        boolean found = false;
        int entry = 0;
        int kind = 0;
        // skip entries whose tier is above the unlocked level
        while (!found && trackIndex < trackData.length) {
          entry = trackData[trackIndex];
          trackIndex++;
          kind = entry >> 20 & 255;
          int tier = entry >>> 28;
          switch (kind) {
            case 1:
              if (tier <= unlockA)
                found = true;
              else
                kind = 0;
              break;
            case 2:
              if (tier <= unlockB)
                found = true;
              else
                kind = 0;
              break;
            case 3:
              if (tier <= unlockC)
                found = true;
              else
                kind = 0;
              break;
            default:
              found = true;
          }
        }
        obstacles[a][3] = kind;
        // Position is stored in curve points, so <<12 turns it into depth. Lane 5 is the road
        // centre and each lane step is 1000 sideways, so lane 6 sits 1000 right of the centre
        // line.
        obstacles[a][1] = (entry & 0xFFFF) << 12;
        obstacles[a][0] = ((entry >> 16 & 15) - 5) * 1000 + curveOffsetAt(obstacles[a][1]);
        obstacles[a][2] = curveHeightAt(obstacles[a][1]);
        // Only kinds 1 to 3 collide; other kinds are just drawn.
        if (kind == 1 || kind == 2 || kind == 3)
          obstacles[a][4] = 1;
        else
          obstacles[a][4] = 0;
      }
    }

    updatePlayer(dt);
    updateRival(dt);
    checkRivalHit(dt);
  }

  /**
   * Updates the player, cars[0]: slot 3 is lateral speed, 4 forward speed, and 0 and 1 the
   * position across and along the road. Steering adds turnSpeed*dt>>6, where turnSpeed is
   * 150*speed/25000 held to 37..150 (12500 gives 75), or 300 when reversing direction. Lateral
   * speed stays within ±650 until a key has been held 600 ms and may then reach ±1350. With no key
   * it returns to zero at 300*dt>>6.
   */
  private void updatePlayer(int dt) {
    int[] car = cars[0];
    car[17] -= dt;
    sparkTimer += dt;
    skidTimer += dt;
    int h = 150 * Math.abs(car[4]) / 25000;
    int turnSpeed;
    turnSpeed = h < 37 ? 37 : h > 150 ? 150 : h;

    if (steerLeft) {
      if (car[3] > 0)
        turnSpeed = 300;
      car[3] -= turnSpeed * dt >> 6;
      if (car[3] < -650) {
        car[19] += dt;
        if (car[19] > 600) {
          car[3] -= turnSpeed * dt >> 6;
          if (car[3] < -1350)
            car[3] = -1350;
        } else {
          car[3] = -650;
        }
      }
    } else if (steerRight) {
      if (car[3] < 0)
        turnSpeed = 300;
      car[3] += turnSpeed * dt >> 6;
      if (car[3] > 650) {
        car[19] += dt;
        if (car[19] > 600) {
          car[3] += turnSpeed * dt >> 6;
          if (car[3] > 1350)
            car[3] = 1350;
        } else {
          car[3] = 650;
        }
      }
    } else if (car[3] > 0) {
      car[3] -= 300 * dt >> 6;
      if (car[3] < 0)
        car[3] = 0;
    } else if (car[3] < 0) {
      car[3] += 300 * dt >> 6;
      if (car[3] > 0)
        car[3] = 0;
    }
    // Lateral motion applies only on the ground; slot 10 scales it to ±256 for the sprite lean.
    if (car[7] == 0)
      car[0] += car[3] * dt >> 9;
    car[10] = car[3] * 256 / 1350;
    // Slot 12 drives slot 11, the spin angle drawCarSprite reads. Mode 1 winds the angle up to
    // 170, mode 2 back to 0 and mode 3 through a full 1024 turn; modes 2 and 3 end by clearing
    // slot 12.
    if (car[12] != 0) {
      switch (car[12]) {
        case 1:
          if (car[11] < 170) {
            car[11] += 1 * dt;
            if (car[11] > 170)
              car[11] = 170;
          }

          break;
        case 2:
          car[11] -= 1 * dt;
          if (car[11] < 0) {
            car[11] = 0;
            car[12] = 0;
          }
          break;
        case 3:
          car[11] += 1 * dt;
          if (car[11] > 1024) {
            car[11] = 0;
            car[12] = 0;
          }
      }
    }

    // Acceleration is in speed units per 64 ms: 400 up to 15000, 95 up to 25000, and above that 0,
    // or -100 while the boost timer in slot 17 is negative.
    int accel = 400;
    if (car[4] > 15000)
      accel = 95;
    if (car[4] > 25000) {
      accel = 0;
      if (car[17] < 0)
        accel = -100;
    }

    // Turning costs up to 142 more, in proportion to lateral speed.
    if (car[10] != 0 && accel != -100)
      accel -= 142 * Math.abs(car[3]) / 1350;

    // With a wheel off the road the car brakes at -350 above 5000 and coasts at 0 below it.
    if (car[8] == 0 || car[9] == 0) {
      if (car[4] > 5000)
        accel = -350;
      else
        accel = 0;
    }

    if (car[17] > 0 && car[8] == 1 && car[9] == 1)
      accel += 150;

    // Below 5000 the car does not slow down, except in the end zone, where -700 applies.
    if (car[4] < 5000) {
      if (accel < 0)
        accel = 0;
    }
    if (car[1] > trackLength - 116303)
      accel = -700;
    int oldSpeed = car[4];
    // For example, accel 400 with dt 32 adds 200. Speed is held to 0..33333, may not climb past
    // 25000 without boost, and a drop under 5000 stops at 5000 outside the end zone.
    car[4] += accel * dt >> 6;
    if (car[4] > 33333)
      car[4] = 33333;

    if (car[4] < 0)
      car[4] = 0;

    if (car[4] > 25000 && oldSpeed < car[4] && car[17] < 0)
      car[4] = 25000;

    if (car[4] < 5000 && oldSpeed > 5000 && cars[0][1] <= trackLength - 116303)
      car[4] = 5000;

    // Distance uses the average of the old and new speed: at 20000 throughout, 50 ms moves
    // 40000*50>>11 = 976. The car stops 51200 before the track end.
    car[1] += (car[4] + oldSpeed) * dt >> 11;
    if (car[1] > trackLength - 51200)
      car[1] = trackLength - 51200;

    int lx;
    // The road is 3000 wide around its centre and the car is 512 wide; slots 8 and 9 record
    // whether the car's left and right sides are on the road. Straddling an edge by up to 512
    // clears one flag, and going further clamps x and clears both. With centre 0, x = -1400 is
    // within 256 of the left edge -1500, so slot 8 becomes 0.
    lx = curveOffsetAt(car[1]) - 1500;
    int rx = lx + 3000;
    if (car[0] < lx + 256 && car[0] > lx + 256 - 512) {
      car[8] = 0;
      car[9] = 1;
    } else if (car[0] <= lx + 256 - 512) {
      car[0] = lx + 256 - 512;
      car[8] = 0;
      car[9] = 0;
    } else if (car[0] > rx - 256 && car[0] < rx - 256 + 512) {
      car[9] = 0;
      car[8] = 1;
    } else if (car[0] >= rx - 256 + 512) {
      car[0] = rx - 256 + 512;
      car[8] = 0;
      car[9] = 0;
    } else {
      car[8] = 1;
      car[9] = 1;
    }

    // Leaving the road cuts the slot-18 timer to 10, so the countdown below ends it within 10 ms.
    if (car[8] == 0 && car[9] == 0 && car[18] > 0)
      car[18] = 10;

    checkObstacles(0);
    updateSuspension(0, dt);

    // The slot-18 timer ends early once lateral speed passes ±325; it then queues event 5 and
    // unwinds the spin with mode 2.
    if (car[18] > 0) {
      car[18] -= dt;
      if (car[3] < -325 || car[3] > 325 || car[18] <= 0) {
        car[18] = 0;
        Chase2D.queueEvent(5, 0);
        car[12] = 2;
      }
    }
  }

  /**
   * Moves the rival, cars[1], at (speed + 4500 while slot 22 is under 1000)*dt>>10 and steers it
   * between lane offsets -1000, 0 and 1000 (current lane in slot 20, target in 21). A running
   * rival that falls behind respawns 39936 ahead of the player in a lane picked from the clock. A
   * crashed rival drifts sideways and slows until it leaves the road or falls behind. In rival
   * mode a finished crash parks the rival at depth -1, which hides it and stops its movement.
   */
  private void updateRival(int dt) {
    int[] player = cars[0];
    int[] rival = cars[1];
    rival[22] += dt;
    int oldRivalY = rival[1];
    if (rival[1] > 0) {
      int boost = 0;
      if (rival[22] < 1000)
        boost = 4500;
      rival[1] += (rival[4] + boost) * dt >> 10;

      if (rival[13] != 1) {
        int nearest = 20480;

        for (int i = 0; i < obstacles.length; i++) {
          if (obstacles[i][3] != 0) {
            int dist = obstacles[i][1] - rival[1];
            int laneOffset = obstacles[i][0] - curveOffsetAt(obstacles[i][1]);
            if (dist >= 0 && dist < nearest && laneOffset == rival[20]) {
              nearest = dist;
            }
          }
        }

        // an obstacle ahead in the rival's lane: pick another lane
        if (nearest < 20480) {
          // The lane test needs exact equality, so it only fires while the rival sits on a lane.
          // An outer lane then moves to the centre, and the centre moves to 1000.
          if (rival[20] == -1000 || rival[20] == 1000) {
            rival[21] = 0;
          } else if (rival[20] == 0) {
            rival[21] = 1000;
          }
        }

        if (rival[21] > rival[20]) {
          // Lane changes run at 300*dt>>9, so 1000 units take about 1.7 s.
          rival[20] += 300 * dt >> 9;
          if (rival[20] > rival[21])
            rival[20] = rival[21];
        } else if (rival[21] < rival[20]) {
          rival[20] -= 300 * dt >> 9;
          if (rival[20] < rival[21])
            rival[20] = rival[21];
        }
        rival[0] = curveOffsetAt(rival[1]) + rival[20];
      } else {
        rival[0] += rival[3] * dt >> 9;
        rival[4] -= 800 * dt >> 6;
      }
    }

    if (rival[13] == 0) {
      // A running rival is held to at most 39936 ahead of the player.
      if (rival[1] > player[1] + 39936)
        rival[1] = player[1] + 39936;

      if (oldRivalY <= player[1] + 39936 && rival[1] > player[1] + 39936)
        rival[1] = player[1] + 39936;

      if (rival[1] != -1) {
        if (rivalMode) {
          // In rival mode the rival cannot fall behind the player.
          if (rival[1] < player[1])
            rival[1] = player[1];
        } else if (rival[1] < player[1] - 1024) {
          rival[1] = player[1] + 39936;

          switch ((int) (System.currentTimeMillis() % 3)) {
            case 0:
              rival[20] = -1000;
              break;
            case 1:
              rival[20] = 1000;
              break;
            default:
              rival[20] = 0;
          }

          rival[21] = rival[20];
          rival[0] = curveOffsetAt(rival[1]) + rival[20];
          rival[2] = curveHeightAt(rival[1]);
          rival[7] = 0;
          rival[22] = 1000;
        }
      }
    }

    if (rival[13] == 1) {
      int x = curveOffsetAt(rival[1]);
      // The crash ends once the rival is more than 3000 off the road centre or more than 1024
      // behind the player.
      if (rival[0] < x - 3000 || rival[0] > x + 3000 || rival[1] < player[1] - 1024) {
        rival[13] = 0;
        if (rivalMode) {
          rival[1] = -1;
        } else {
          rival[1] = player[1] + 39936;
          switch ((int) (System.currentTimeMillis() % 3)) {
            case 0:
              rival[20] = -1000;
              break;
            case 1:
              rival[20] = 1000;
              break;
            default:
              rival[20] = 0;
          }

          rival[21] = rival[20];
          rival[0] = curveOffsetAt(rival[1]) + rival[20];
          rival[2] = curveHeightAt(rival[1]);
          rival[4] = 15000;
          rival[7] = 0;
          rival[22] = 1000;
        }
      }
    }
    updateSuspension(1, dt);
  }

  /**
   * Resolves contact when the grounded player's 512x1024 box overlaps the running rival's, and
   * only once slot 22 exceeds 1000. The player loses a quarter of its speed. In rival mode,
   * speed*300/33333 is added to damage slot 14 and the rival crashes at 300; 30000 falls to 22500
   * and adds 202. A hit without a crash zeroes slot 22, giving the rival its 4500 boost and a 1000
   * ms grace before another hit.
   */
  private void checkRivalHit(int dt) {
    int[] youcounter = cars[0];
    int[] imcounter = cars[1];
    if (imcounter[13] == 0 && youcounter[7] == 0 && imcounter[22] > 1000 &&
        overlaps(youcounter[0], youcounter[1], 512, 1024, imcounter[0], imcounter[1], 512, 1024)) {
      youcounter[4] -= youcounter[4] * 25 / 100;

      if (youcounter[18] > 0)
        youcounter[18] = 10;

      boolean crash = false;
      if (rivalMode) {
        int gain = youcounter[4] * 300 / 33333;
        if (cars[0][1] <= trackLength - 116303)
          Chase2D.queueEvent(8, gain);

        imcounter[14] += gain;
        if (imcounter[14] >= 300)
          crash = true;
      } else {
        if (cars[0][1] <= trackLength - 116303)
          Chase2D.queueEvent(6, 0);
        crash = true;
      }

      if (crash) {
        // A crashed rival flies away from the player at full lateral speed, moving a quarter
        // faster than the player.
        imcounter[13] = 1;
        if (imcounter[0] > youcounter[0])
          imcounter[3] = 1350;
        else
          imcounter[3] = -1350;

        imcounter[4] = youcounter[4] +
                       (youcounter[4] >> 2);
      } else {
        imcounter[22] = 0;
      }
    }
  }

  /**
   * Tests each obstacle with slot 4 set against car cn. Kind 1 is 1000 wide and kinds 2 and 3 are
   * 256 wide, all 2048 deep, while the car is 512 by 1024. Kind 1 launches a grounded car upward
   * at 500 and may start a full spin during boost. Kind 2 starts the 3000 ms slot-18 timer and
   * stops lateral motion, and kind 3 gives a 3000 ms boost and removes the obstacle. Each queues
   * an event and disables further hits.
   */
  private void checkObstacles(int cn) {
    for (int i = 0; i < obstacles.length; i++) {
      if (obstacles[i][4] == 1 && obstacles[i][3] != 0) {
        int kind = obstacles[i][3];
        int p = 0;
        int q = 0;
        switch (kind) {
          case 1:
            p = 1000;
            q = 2048;
            break;
          case 2:
            p = 256;
            q = 2048;
            break;
          case 3:
            p = 256;
            q = 2048;
        }

        int x1 = obstacles[i][0] - (p >> 1);
        int y1 = obstacles[i][1] + (q >> 1);
        int x2 = cars[cn][0] - 256;
        int y2 = cars[cn][1] + 512;

        // sweep from last frame's position to the current one so fast cars cannot skip an obstacle
        for (int ry2 = cars[cn][16] + 512; ry2 < y2 && cn == 0; ) {
          // Steps of 3071 are shorter than the 1024 + 2048 depth span in which the two boxes
          // overlap, so no obstacle falls between two steps.
          ry2 = ry2 + 3071;
          if (ry2 > y2)
            ry2 = y2;

          if (x2 < x1 + p && x2 + 512 > x1 && ry2 > y1 - q && ry2 - 1024 < y1) {
            switch (kind) {
              case 1:
                if (cars[cn][7] == 0) {
                  cars[cn][7] = 1;
                  cars[cn][5] = 500;
                  if (cn == 0) {
                    Chase2D.queueEvent(1, 0);
                    obstacles[i][4] = 0;

                    if (cars[0][18] > 0)
                      cars[0][18] = 10;

                    if (cars[0][17] > 0 && cars[0][18] != 10)
                      cars[0][12] = 3;
                  }
                }
                break;
              case 2:
                if (cn == 0) {
                  cars[0][18] = 3000;
                  cars[0][12] = 1;
                  cars[0][3] = 0;
                  Chase2D.queueEvent(4, 0);

                  obstacles[i][4] = 0;
                }
                break;
              case 3:
                if (cn == 0) {
                  cars[0][17] = 3000;
                  Chase2D.queueEvent(2, 3000);
                  obstacles[i][3] = 0;
                  obstacles[i][4] = 0;
                }
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Centred boxes overlap when both axis intervals intersect; edges that only touch do not count.
   */
  private boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    if (x1 - (w1 >> 1) < x2 + (w2 >> 1) &&
        x1 + (w1 >> 1) > x2 - (w2 >> 1) &&
        y1 - (h1 >> 1) < y2 + (h2 >> 1) &&
        y1 + (h1 >> 1) > y2 - (h2 >> 1))
      return true;
    else
      return false;
  }

  /**
   * An airborne car (slot 7 set) loses 50*dt>>6 of upward speed per step and moves by speed*dt>>6.
   * When it drops below the road height it lands and slot 7 clears; a grounded car just follows
   * the road height. For example, upward speed 500 with dt 64 becomes 450 and rises 450.
   */
  private void updateSuspension(int cn, int dt) {
    int n = curveHeightAt(cars[cn][1]);
    if (cars[cn][7] == 1) {
      cars[cn][5] -= 50 * dt >> 6;
      cars[cn][2] += cars[cn][5] * dt >> 6;
      if (cars[cn][2] < n) {
        cars[cn][2] = n;
        cars[cn][7] = 0;
      }

    } else {
      cars[cn][2] = n;
    }
  }

  /**
   * Queues this frame's sprites: the player car (kind 200) and its road-level kind 205, the rival
   * as 201 or 202, and the gate at the end zone. Each live obstacle is queued with a kind 204
   * sprite 20480 nearer at the same lane offset. Kind 206 markers go 4096 above a rival or
   * obstacle whose kind matches a configured special kind. Each particle timer emits at most one
   * burst per 110 ms.
   */
  private void buildDrawList() {
    int[] player = cars[0];
    int[] rival = cars[1];

    // The steer is negated for the sheet, and slot 11's spin is passed as the angle.
    enqueueSprite(player[0], player[1], player[2], 200, 0, -player[10], player[11]);
    enqueueSprite(player[0], player[1], curveHeightAt(player[1]), 205, 0, 0, 0);
    if (rival[1] > 0) {
      int kindR = 201;
      if (rivalMode)
        kindR = 202;
      enqueueSprite(rival[0], rival[1], rival[2], kindR, 0, 0, 0);
      if (kindR == specialKindB || kindR == specialKindA)
        enqueueSprite(rival[0], rival[1], rival[2] + 4096, 206, 0, 0, 0);
    }

    enqueueSprite(curveOffsetAt(trackLength - 116303), trackLength - 116303, curveHeightAt(trackLength - 116303), 203, 0, 0, 0);

    for (int i = 0; i < obstacles.length; i++) {
      if (obstacles[i][3] != 0) {
        enqueueSprite(obstacles[i][0], obstacles[i][1], obstacles[i][2], obstacles[i][3], 0, 0, 0);

        int shadowZ;
        enqueueSprite(curveOffsetAt(shadowZ = obstacles[i][1] - 20480) + obstacles[i][0] - curveOffsetAt(obstacles[i][1]), shadowZ,
                      curveHeightAt(shadowZ), 204, 0, 0, 0);
        if (obstacles[i][3] == specialKindA)
          enqueueSprite(obstacles[i][0], obstacles[i][1], obstacles[i][2] + 4096, 206, 0, 0, 0);
      }
    }

    // Sparks trail the rival while it is crashed or boosting: three particles spread across its
    // width.
    if (sparkTimer > 110 && (rival[13] == 1 || rival[22] < 1000)) {
      initSprite(rival[0] - 150, rival[1], rival[2], rival[4], 211);
      initSprite(rival[0], rival[1], rival[2], rival[4], 212);
      initSprite(rival[0] + 150, rival[1], rival[2], rival[4], 211);
      sparkTimer = 0;
    }

    // Dust comes off whichever side is off the road (210), a centre trail appears while airborne
    // or boosting (211), and tyre marks appear when steering hard on the road (212). The x offsets
    // shift with the lean.
    if (skidTimer > 110) {
      int steer = player[10];
      int offsetXa = -(steer * 3) / 4;
      int offsetXb = -steer / 4;
      if (player[8] == 0 && player[7] == 0) {
        initSprite(player[0] - 150 + offsetXa, player[1], player[2], player[4], 210);
        skidTimer = 0;
      }
      if (player[9] == 0 && player[7] == 0) {
        initSprite(player[0] + 150 + offsetXa, player[1], player[2], player[4], 210);
        skidTimer = 0;
      }
      if (player[7] == 1 || player[17] > 0) {
        initSprite(player[0] + offsetXb, player[1], player[2], player[4], 211);
        skidTimer = 0;
      }
      if ((steer > 123 || steer < -123) && player[8] == 1 && player[9] == 1) {
        initSprite(player[0] - 150 + offsetXa, player[1], player[2], player[4], 212);
        initSprite(player[0] + 150 + offsetXa, player[1], player[2], player[4], 212);
        skidTimer = 0;
      }
    }
  }

  /**
   * The order matters: the camera is set from the player, sprites are queued, particles add
   * theirs, and drawScene then drains the queue while drawing. The eye sits 5150 above the road
   * height, masked to 16 bits for the signed short arithmetic in the projection.
   */
  public final void render(Graphics g) {
    cameraX = cars[0][0];
    cameraZ = cars[0][1] +
              0;
    cameraAngle = curveHeightAt(cars[0][1]) +
                  5150 & 65535;
    nearClip = 5000;

    buildDrawList();

    int flags = 0;
    if (cars[0][17] > 0)
      flags = 1;
    updateSprites();
    drawScene(g, flags);
  }

  /**
   * Key code 3 steers left and 4 steers right. A press cancels the other direction and restarts
   * the hold count that lets lateral speed pass 650 after 600 ms.
   */
  public final void onKeyPressed(int key) {
    switch (key) {
      case 3:
        cars[0][19] = 0;
        steerLeft = true;
        steerRight = false;
        return;

      case 4:
        cars[0][19] = 0;
        steerRight = true;
        steerLeft = false;
        return;
    }
  }

  /**
   * Releasing a key clears only its own direction, so a key still held after the other is released
   * does not steer again until it is pressed anew.
   */
  public final void onKeyReleased(int key) {
    switch (key) {
      case 3:
        steerLeft = false;
        return;

      case 4:
        steerRight = false;
        return;

      default:
        return;
    }
  }

  /**
   * Stores the level, the unlock tiers used when taking entries from trackData, the top margin for
   * loadStage(1) and the special kinds for markers; it must run before loadStage. In rival mode
   * the rival's speed becomes rivalSpeedPct percent of 25000, so 80 gives 20000.
   */
  public final void configure(int level, int unlockA, int unlockB, int unlockC,
                              boolean rivalEnabled, int rivalSpeedPct,
                              int marginY, int specialKindA, int specialKindB) {
    this.unlockA = unlockA;
    this.unlockB = unlockB;
    this.unlockC = unlockC;
    this.level = level;
    this.rivalMode = rivalEnabled;
    this.specialKindA = specialKindA;
    this.specialKindB = specialKindB;
    this.marginY = marginY;

    if (this.rivalMode) {
      cars[1][4] = 25000 * rivalSpeedPct / 100;
    }
  }

  public final int getSpeed() {
    return cars[0][4];
  }

  /**
   * Next record in the 32-entry particle ring; it wraps through & 31.
   */
  private static int spriteIndex = 0;
  private static int[][] sprites;
  /**
   * One point per 4096 depth units, with road centre x in the high 16 bits and signed height in
   * the low 16, filled by loadTrack.
   */
  public static int[] curve;
  /**
   * Shared pseudo-random state for particles and star streaks.
   */
  private static int seed;

  private static int viewWidth;
  private static int viewHeight;
  private static int viewX;
  private static int viewY;
  /**
   * Per-frame sprite queue. Entry slots 0 to 7 hold x, z, y, kind+1 (0 means empty), age, next
   * index, steer and angle.
   */
  public static int[][] drawList;
  /**
   * Distance the eye sits behind cameraZ; it keeps depth positive for sprites just behind the
   * camera row.
   */
  public static int nearClip = 5000;
  private static int cameraZ;
  private static int cameraAngle;
  private static int cameraX;
  /**
   * Frames per particle animation; loadStage(2) lowers it if an id list ends early.
   */
  private static int frameCount = 6;
  static int cellWidth;
  /**
   * Next free overflow node in drawList; indices 0 to 43 are per-row heads.
   */
  static int drawCount = 44;
  /**
   * Asset slots by index: 0 and 1 obstacle sets, 2 and 11 the rival, 32 to 35 its side views, 3 to
   * 5 particle frames, and 7, 12 and 13 car sheets. Slot 9 holds the background, 19 the gate, 31
   * kind 205, and 15 and 21 to 28 roadside props.
   */
  public static Image[][] images;

  static int theme;

  /**
   * Roadside feature flags, four words per theme. drawScene picks a word every 64 rows, and
   * drawEffectSprites reads its paired left and right bits.
   */
  static int[][] segmentFlags = {
    {
    138412322, 272761120, 100663842, 100664096
},

    {
    2170897, 3219457, 2170889, 2695177
},
    {25179136, 1082142720, 25428164, 25440260}};

  /**
   * Obstacle entries packed by loadTrack and consumed in order by advance through trackIndex.
   */
  public static int[] trackData;
  /**
   * Colours from asset 42, each stored in bits 8 to 31; they are needed for encoding and cleared
   * by stage 4.
   */
  private static int[] palette;
  private static int[] crcTable;
  private static int maskA;
  private static int maskB;
  private static int maskC;
  private static int alignMask;
  private static int nearRows;
  private static int midRows;
  private int marginY;
  private boolean steerRight;
  private boolean steerLeft;
  /**
   * Next trackData entry to consider. It only moves forward, so each entry is placed at most once.
   */
  private int trackIndex = 0;
  private int[][] obstacles;
  private int unlockA;
  private int unlockB;
  private int unlockC;
  private boolean rivalMode;
  private int level;
  private int trackLength;
  private int specialKindA;
  private int specialKindB;
  /**
   * Milliseconds since the last spark or skid burst; buildDrawList resets them.
   */
  private int sparkTimer;
  private int skidTimer;
  /**
   * Milliseconds since the stage started; particle start times are taken from it.
   */
  private int elapsed;

  /**
   * Two car records of 23 ints each, player first and rival second; updatePlayer, updateRival and
   * the collision checks give the slots their meanings.
   */
  private int[][] cars = new int[2][23];
}
