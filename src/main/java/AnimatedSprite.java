/*
 * Reads a sprite descriptor from the pak archive, or falls back to a lone .png image, and builds
 * per-frame part lists, bounding boxes, anchor points and timed frame sequences from it. Three
 * static tables are shared by all instances: sprites cached by path, source images cached by id,
 * and for each id the sprites that use it. The constructor loads or copies the data; setSequence
 * and advance then move the animation along by elapsed time; the paint methods draw the current
 * frame with screen culling; collidesWith tests per-frame boxes. releaseSprite and clearCache drop
 * cached entries.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
  /**
   * Maps a path to the first sprite loaded from it; later constructions with that path share its
   * arrays through copyFrom.
   */
  private static Hashtable spriteCache = new Hashtable();

  /**
   * Maps an image id, as a decimal string, to its decoded Glyph; it is filled only when a sprite
   * instance is being loaded, so load() never stores here.
   */
  private static Hashtable imageCache = new Hashtable();

  /**
   * Maps the same id keys to the sprites that use that image; it grows by one each time a loading
   * sprite hits the image cache, and releaseSprite shrinks it.
   */
  private static Hashtable spriteUsers = new Hashtable();

  private String sourcePath;

  private int[] imageIds;

  private Glyph[] images;

  /**
   * Indexed by frame, then by part; each entry picks a Glyph in images, drawn at the matching
   * frameOffsetX/frameOffsetY.
   */
  private short[][] frameImageIndices;

  private short[][] frameOffsetX;

  private short[][] frameOffsetY;

  /**
   * Each sequence lists frame numbers in play order; frameDurations holds the matching step
   * durations.
   */
  public byte[][] sequences;

  private short[][] frameDurations;

  private int sequenceIndex = 0;

  private byte[] currentSequence;

  private int frameIndex;

  public int posX;

  public int posY;

  public int repeatCount = 1;

  private boolean visible = true;

  public boolean finished;

  private int elapsed;

  /**
   * One {x, y, width, height} box per frame; a frame without its own box holds the very same array
   * as bounds.
   */
  private short[][] frameBounds;

  /**
   * Union {x, y, width, height} of every part and every frame box, scaled by Camera.scaleFor when
   * loaded with scaling.
   */
  public short[] bounds;

  /**
   * Used for screen culling in paintAt; it is a separate copy only when scaling was applied,
   * otherwise the same array as bounds.
   */
  private short[] unscaledBounds;

  private short[] anchorX;

  private short[] anchorY;

  /**
   * Reads only up to the part images, since no instance is passed; nothing is added to the caches.
   */
  public static Glyph[] load(String name)
    throws IOException
  {
    return loadSprite(name, null, false);
  }

  // Without a .sg descriptor the sprite falls back to a single .png image.
  private static Glyph[] loadSprite(String name, AnimatedSprite sprite, boolean scaled)
    throws IOException
  {
    InputStream rawInput = null;
    DataInputStream input = null;
    try
    {
      rawInput = PakArchive.openResource(new StringBuffer(String.valueOf(name)).append(".sg").toString());
      input = new DataInputStream(rawInput);
    } catch (Exception e) {
    }
    if (rawInput == null)
    {
      Glyph[] singleImage = { new Glyph(new StringBuffer(String.valueOf(name)).append(".png").toString()) };
      if (sprite != null)
      {
        sprite.images = singleImage;
        sprite.frameImageIndices = new short[][] { new short[1] };
        sprite.frameOffsetX = new short[][] { new short[1] };
        sprite.frameOffsetY = new short[][] { new short[1] };
        sprite.sequences = new byte[][] { new byte[1] };
        sprite.currentSequence = sprite.sequences[0];
        sprite.images = singleImage;
        sprite.bounds = new short[] { 0, 0, singleImage[0].width, singleImage[0].height };
        sprite.unscaledBounds = sprite.bounds;
        sprite.frameDurations = new short[][] { { 100 } };
        sprite.frameBounds = new short[][] { sprite.bounds };
      }
      return singleImage;
    }
    // A format of 1 means the source images are clipped from name.png; any other value means they
    // are pak entries fetched by 32-bit id.
    int format = input.read();
    boolean wideCoords = input.readBoolean();
    int sourceCount = input.readShort();
    Glyph[] sourceImages = new Glyph[sourceCount];
    if (format != 1)
    {
      if (sprite != null)
        sprite.imageIds = new int[sourceCount];
      for (int index = 0; index < sourceCount; index++)
      {
        int imageId = input.readInt();
        if (sprite != null)
          sprite.imageIds[index] = imageId;
        String key = String.valueOf(imageId);
        Glyph cached;
        // The users table gets its entry in the same step as the image, so a cache hit always
        // finds a users array to extend.
        if ((cached = (Glyph)imageCache.get(key)) != null)
        {
          sourceImages[index] = cached;
          if (sprite != null)
          {
            AnimatedSprite[] users = (AnimatedSprite[])spriteUsers.get(key);
            AnimatedSprite[] grownUsers = new AnimatedSprite[users.length + 1];
            System.arraycopy(users, 0, grownUsers, 0, users.length);
            grownUsers[users.length] = sprite;
            spriteUsers.put(key, grownUsers);
          }
        }
        else {
          sourceImages[index] = new Glyph(PakArchive.getEntry(PakArchive.findIndex(imageId)));
          if (sprite != null)
          {
            imageCache.put(key, sourceImages[index]);
            spriteUsers.put(key, new AnimatedSprite[] { sprite });
          }
        }
      }
    }
    else if (sourceCount > 0)
    {
      Glyph atlas = new Glyph(new StringBuffer(String.valueOf(name)).append(".png").toString());
      for (int index = 0; index < sourceCount; index++)
      {
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        // Atlases under 255 pixels on both sides store clip rectangles as unsigned bytes; larger
        // ones use 16-bit values.
        if ((atlas.width >= 255) || (atlas.height >= 255))
        {
          clipX = input.readShort();
          clipY = input.readShort();
          clipWidth = input.readShort();
          clipHeight = input.readShort();
        }
        else
        {
          clipX = input.read();
          clipY = input.read();
          clipWidth = input.read();
          clipHeight = input.read();
        }
        sourceImages[index] = new Glyph(atlas, clipX, clipY, clipWidth, clipHeight);
      }
    }
    Glyph[] parts = new Glyph[input.readShort()];
    for (int index = 0; index < parts.length; index++)
    {
      int source = input.read();
      int transform = input.read();
      // Each part pairs a source image with a transform byte, so one source can appear under
      // several transforms.
      parts[index] = new Glyph(sourceImages[source], transform);
    }
    if (sprite != null)
    {
      sprite.images = parts;
      // DataInputStream adds no buffer, so reading the raw stream takes the next byte just as
      // input.read() would.
      int frameCount = rawInput.read();
      sprite.frameImageIndices = new short[frameCount][];
      sprite.frameOffsetX = new short[frameCount][];
      sprite.frameOffsetY = new short[frameCount][];
      sprite.frameBounds = new short[frameCount][4];
      sprite.bounds = new short[4];
      // Extremes start at the int limits so the first part sets them; e.g. one 16x32 part at (-8,
      // -16) gives bounds {-8, -16, 16, 32}.
      int minX = 2147483647;
      int maxX = -2147483648;
      int minY = 2147483647;
      int maxY = -2147483648;
      for (int frame = 0; frame < frameCount; frame++)
      {
        int partCount = rawInput.read();
        sprite.frameImageIndices[frame] = new short[partCount];
        sprite.frameOffsetX[frame] = new short[partCount];
        sprite.frameOffsetY[frame] = new short[partCount];
        for (int part = 0; part < partCount; part++)
        {
          int imageIndex = rawInput.read();
          int offsetX;
          int offsetY;
          if (wideCoords)
          {
            offsetX = input.readShort();
            offsetY = input.readShort();
          }
          else
          {
            // Narrow offsets are signed: a stored byte of 0xF0 gives -16, while the box sizes read
            // with read() below are unsigned, giving 240.
            offsetX = input.readByte();
            offsetY = input.readByte();
          }
          sprite.frameImageIndices[frame][part] = (short)imageIndex;
          sprite.frameOffsetX[frame][part] = (short)offsetX;
          sprite.frameOffsetY[frame][part] = (short)offsetY;
          if (offsetX < minX)
            minX = offsetX;
          if (offsetX + sprite.images[imageIndex].width > maxX)
            maxX = offsetX + sprite.images[imageIndex].width;
          if (offsetY < minY)
            minY = offsetY;
          if (offsetY + sprite.images[imageIndex].height > maxY)
            maxY = offsetY + sprite.images[imageIndex].height;
        }
        if (input.readBoolean())
        {
          sprite.frameBounds[frame] = new short[4];
          if (wideCoords)
          {
            sprite.frameBounds[frame][0] = input.readShort();
            sprite.frameBounds[frame][1] = input.readShort();
            sprite.frameBounds[frame][2] = input.readShort();
            sprite.frameBounds[frame][3] = input.readShort();
          }
          else
          {
            sprite.frameBounds[frame][0] = input.readByte();
            sprite.frameBounds[frame][1] = input.readByte();
            sprite.frameBounds[frame][2] = (short)input.read();
            sprite.frameBounds[frame][3] = (short)input.read();
          }
          if ((sprite.frameBounds[frame][2] != 1) || (sprite.frameBounds[frame][3] != 1))
          {
            if (sprite.frameBounds[frame][0] < minX)
              minX = sprite.frameBounds[frame][0];
            if (sprite.frameBounds[frame][0] + sprite.frameBounds[frame][2] > maxX)
              maxX = sprite.frameBounds[frame][0] + sprite.frameBounds[frame][2];
            if (sprite.frameBounds[frame][1] < minY)
              minY = sprite.frameBounds[frame][1];
            if (sprite.frameBounds[frame][1] + sprite.frameBounds[frame][3] > maxY)
              maxY = sprite.frameBounds[frame][1] + sprite.frameBounds[frame][3];
          }
          else
          {
            // a 1x1 box marks a frame without a collision area
            sprite.frameBounds[frame][2] = 0;
            sprite.frameBounds[frame][3] = 0;
          }
          if (scaled)
          {
            sprite.frameBounds[frame][0] = ((short)Camera.scaleFor(sprite.frameBounds[frame][0]));
            sprite.frameBounds[frame][1] = ((short)Camera.scaleFor(sprite.frameBounds[frame][1]));
            sprite.frameBounds[frame][2] = ((short)Camera.scaleFor(sprite.frameBounds[frame][2]));
            sprite.frameBounds[frame][3] = ((short)Camera.scaleFor(sprite.frameBounds[frame][3]));
          }
        }
        else
        {
          // Shares the bounds array, so this frame later receives the final union values, scaled
          // too when scaling is on.
          sprite.frameBounds[frame] = sprite.bounds;
        }
      }
      sprite.bounds[0] = ((short)minX);
      sprite.bounds[1] = ((short)minY);
      sprite.bounds[2] = ((short)(maxX - minX));
      sprite.bounds[3] = ((short)(maxY - minY));
      if (scaled)
      {
        // The pre-scale box is copied before bounds is scaled in place, because paintAt culls with
        // the unscaled values.
        sprite.unscaledBounds = new short[4];
        for (int index = 0; index < 4; index++)
          sprite.unscaledBounds[index] = sprite.bounds[index];
        sprite.bounds[0] = ((short)Camera.scaleFor(sprite.bounds[0]));
        sprite.bounds[1] = ((short)Camera.scaleFor(sprite.bounds[1]));
        sprite.bounds[2] = ((short)Camera.scaleFor(sprite.bounds[2]));
        sprite.bounds[3] = ((short)Camera.scaleFor(sprite.bounds[3]));
      }
      else
      {
        sprite.unscaledBounds = sprite.bounds;
      }
      int pointCount = input.read();
      sprite.anchorX = new short[pointCount];
      sprite.anchorY = new short[pointCount];
      for (int point = 0; point < pointCount; point++)
      {
        if (wideCoords)
        {
          sprite.anchorX[point] = input.readShort();
          sprite.anchorY[point] = input.readShort();
        }
        else
        {
          sprite.anchorX[point] = input.readByte();
          sprite.anchorY[point] = input.readByte();
        }
        if (scaled)
        {
          sprite.anchorX[point] = ((short)Camera.scaleFor(sprite.anchorX[point]));
          sprite.anchorY[point] = ((short)Camera.scaleFor(sprite.anchorY[point]));
        }
      }
      int sequenceCount = input.read();
      // With no sequences stored, one default sequence plays each frame in order for 100 each; 3
      // frames give {0, 1, 2} and {100, 100, 100}.
      if (sequenceCount == 0)
      {
        sprite.sequences = new byte[1][frameCount];
        sprite.frameDurations = new short[1][frameCount];
        for (int frame = 0; frame < frameCount; frame++)
        {
          sprite.sequences[0][frame] = (byte)frame;
          sprite.frameDurations[0][frame] = 100;
        }
      }
      else
      {
        sprite.sequences = new byte[sequenceCount][];
        sprite.frameDurations = new short[sequenceCount][];
        for (int sequence = 0; sequence < sequenceCount; sequence++)
        {
          int length = input.read();
          sprite.sequences[sequence] = new byte[length];
          sprite.frameDurations[sequence] = new short[length];
          for (int step = 0; step < length; step++)
          {
            byte frameNumber = input.readByte();
            short duration = input.readShort();
            sprite.sequences[sequence][step] = frameNumber;
            sprite.frameDurations[sequence][step] = duration;
          }
        }
      }
      sprite.currentSequence = sprite.sequences[0];
    }
    rawInput.close();
    return parts;
  }

  public AnimatedSprite(String path, boolean scaled)
    throws IOException
  {
    AnimatedSprite cached;
    // A cache hit reuses the loaded arrays without reading the stream; sourcePath stays null on
    // this copy, so releasing it has no effect.
    if ((cached = (AnimatedSprite)spriteCache.get(path)) != null)
    {
      copyFrom(cached);
    }
    else
    {
      loadSprite(path, this, scaled);
      this.sourcePath = path;
      spriteCache.put(path, this);
    }
  }

  public AnimatedSprite(String path)
    throws IOException
  {
    this(path, false);
  }

  public AnimatedSprite(AnimatedSprite other)
  {
    copyFrom(other);
  }

  /**
   * Arrays are shared, and animation state is copied by value. sourcePath and imageIds are not
   * copied, so releaseSprite on a copy does nothing. elapsed and finished start at 0 and false.
   */
  private void copyFrom(AnimatedSprite other)
  {
    this.images = other.images;
    this.frameImageIndices = other.frameImageIndices;
    this.frameOffsetX = other.frameOffsetX;
    this.frameOffsetY = other.frameOffsetY;
    this.sequences = other.sequences;
    this.currentSequence = other.currentSequence;
    this.frameDurations = other.frameDurations;
    this.sequenceIndex = other.sequenceIndex;
    this.frameBounds = other.frameBounds;
    this.bounds = other.bounds;
    this.unscaledBounds = other.unscaledBounds;
    this.frameIndex = other.frameIndex;
    this.posX = other.posX;
    this.posY = other.posY;
    this.repeatCount = other.repeatCount;
    this.visible = other.visible;
    this.anchorX = other.anchorX;
    this.anchorY = other.anchorY;
  }

  public final short[] getPoint(int index)
  {
    return new short[] { this.anchorX[index], this.anchorY[index] };
  }

  public final boolean collidesWith(AnimatedSprite other)
  {
    short[] ownBox;
    // A box with zero width and height, such as a converted 1x1 marker, never collides; each side
    // only needs a non-zero width or height.
    if (((ownBox = this.frameBounds[this.currentSequence[this.frameIndex]])[2] > 0) || (ownBox[3] > 0))
    {
      short[] otherBox;
      if (((otherBox = other.frameBounds[other.currentSequence[other.frameIndex]])[2] > 0) || (otherBox[3] > 0))
      {
        int left = this.posX + ownBox[0];
        int top = this.posY + ownBox[1];
        int otherLeft = other.posX + otherBox[0];
        int otherTop = other.posY + otherBox[1];
        // Edges are inclusive, so touching boxes count: a box at left 0 with width 10 meets one at
        // left 10.
        if ((left <= otherLeft + otherBox[2]) && (left + ownBox[2] >= otherLeft) && (top <= otherTop + otherBox[3]) && (top + ownBox[3] >= otherTop))
          return true;
      }
    }
    return false;
  }

  public final int getFrameX()
  {
    return this.frameBounds[this.currentSequence[this.frameIndex]][0];
  }

  public final int getFrameWidth()
  {
    return this.frameBounds[this.currentSequence[this.frameIndex]][2];
  }

  public final int getFrameY()
  {
    return this.frameBounds[this.currentSequence[this.frameIndex]][1];
  }

  public final int getFrameHeight()
  {
    return this.frameBounds[this.currentSequence[this.frameIndex]][3];
  }

  public final int getFrameCount()
  {
    return this.currentSequence.length;
  }

  public final int getX()
  {
    return this.posX;
  }

  public final int getCenterX()
  {
    // Halving uses a shift; with posX 100 and bounds x -8, width 16, the centre is 100 - 8 + 8 =
    // 100.
    return this.posX + this.bounds[0] + (this.bounds[2] >> 1);
  }

  public final int getCenterY()
  {
    return this.posY + this.bounds[1] + (this.bounds[3] >> 1);
  }

  public final int getLeft()
  {
    return this.posX + this.bounds[0];
  }

  public final int getTop()
  {
    return this.posY + this.bounds[1];
  }

  public final int getRight()
  {
    return this.posX + this.bounds[0] + this.bounds[2];
  }

  public final int getBottom()
  {
    return this.posY + this.bounds[1] + this.bounds[3];
  }

  public final int getWidth()
  {
    return this.bounds[2];
  }

  public final int getHeight()
  {
    return this.bounds[3];
  }

  public final int getSequenceDuration(int sequence)
  {
    int total = 0;
    for (int step = 0; step < this.sequences[sequence].length; step++)
      total += this.frameDurations[sequence][step];
    return total;
  }

  public final int getSequenceIndex()
  {
    return this.sequenceIndex;
  }

  public final void setFrame(int frame)
  {
    // Indexes a step of the current sequence, not a frame number; values at or past its length are
    // ignored.
    if (frame < this.currentSequence.length)
      this.frameIndex = ((byte)frame);
  }

  public final boolean isVisible()
  {
    return this.visible;
  }

  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }

  /**
   * Resets time, step and the finished flag; repeats above 1 loop that many times, 1 plays once, 0
   * or less loops forever.
   */
  public final void setSequence(int sequence, int repeats)
  {
    this.frameIndex = 0;
    this.elapsed = 0;
    this.sequenceIndex = sequence;
    this.currentSequence = this.sequences[this.sequenceIndex];
    this.repeatCount = repeats;
    this.finished = false;
  }

  public final void advance(int delta)
  {
    this.elapsed += delta;
    // Durations must be positive or the loop never ends; each pass moves one step and subtracts
    // this duration from the time.
    short duration = this.frameDurations[this.sequenceIndex][this.frameIndex];
    for (; this.elapsed >= duration; this.elapsed -= duration)
    {
      this.frameIndex += 1;
      if (this.frameIndex >= this.currentSequence.length)
        if (this.repeatCount > 1)
        {
          this.frameIndex = 0;
          this.repeatCount -= 1;
        }
        else if (this.repeatCount > 0)
        {
          this.frameIndex = (this.currentSequence.length - 1);
          this.finished = true;
       }
        else {
          this.frameIndex = 0;
          }
    }
  }

  /**
   * Takes a frame number directly; x and y are added to the position, first converted with
   * Camera.toScreenX/Y when scaled is true.
   */
  public final void paintAt(Graphics graphics, int frame, int x, int y, boolean scaled)
  {
    if (!this.visible)
      return;
    if (scaled)
    {
      x += Camera.toScreenX(this.posX);
      y += Camera.toScreenY(this.posY);
    }
    else
    {
      x += this.posX;
      y += this.posY;
    }
    int left = x + this.unscaledBounds[0];
    int top = y + this.unscaledBounds[1];
    // Skips drawing when the unscaled box lies wholly off the GameCanvas2 screen area.
    if ((left >= GameCanvas2.screenWidth) || (left + this.unscaledBounds[2] <= 0) || (top >= GameCanvas2.screenHeight) || (top + this.unscaledBounds[3] <= 0))
      return;
    short[] imageIndices = this.frameImageIndices[frame];
    short[] offsetsX = this.frameOffsetX[frame];
    short[] offsetsY = this.frameOffsetY[frame];
    // Parts are drawn last to first, so part 0 ends up on top.
    for (int part = imageIndices.length - 1; part >= 0; part--)
      this.images[imageIndices[part]].draw(graphics, x + offsetsX[part], y + offsetsY[part]);
  }

  public final void paint(Graphics graphics, int x, int y, boolean scaled)
  {
    paintAt(graphics, this.currentSequence[this.frameIndex], x, y, scaled);
  }

  public final void paint(Graphics graphics, int x, int y)
  {
    paintAt(graphics, this.currentSequence[this.frameIndex], x, y, false);
  }

  public final void paint(Graphics graphics, int x, int y, int anchor)
  {
    paintAligned(graphics, this.currentSequence[this.frameIndex], x, y, anchor);
  }

  public final void paintAligned(Graphics graphics, int frame, int x, int y, int anchor)
  {
    // Shifts the point so the chosen bounds edge lands on it; RIGHT with bounds x -8, width 16 and
    // x 100 gives 92, placing the box at 84..100.
    if ((anchor & Graphics.LEFT) != 0)
      x -= this.bounds[0];
    else if ((anchor & Graphics.RIGHT) != 0)
      x = x - this.bounds[0] - this.bounds[2];
    else if ((anchor & Graphics.HCENTER) != 0)
      x = x - this.bounds[0] - (this.bounds[2] >> 1);
    if ((anchor & Graphics.TOP) != 0)
      y -= this.bounds[1];
    else if ((anchor & Graphics.BOTTOM) != 0)
      y = y - this.bounds[1] - this.bounds[3];
    else if ((anchor & Graphics.VCENTER) != 0)
      y = y - this.bounds[1] - (this.bounds[3] >> 1);
    paintAt(graphics, frame, x, y, false);
  }

  public final void releaseSprite()
  {
    // Only the instance that loaded from the stream has sourcePath set; copies leave every table
    // untouched.
    if (this.sourcePath != null)
    {
      if (this.imageIds != null)
        for (int index = 0; index < this.imageIds.length; index++)
        {
          String key = String.valueOf(this.imageIds[index]);
          AnimatedSprite[] users;
          if ((users = (AnimatedSprite[])spriteUsers.get(key)) != null)
          {
            for (int position = 0; position < users.length; position++)
            {
              if (users[position] != this)
                continue;
              // Builds a list one shorter, leaving out this sprite; if it is not listed, the list
              // is kept as it was.
              AnimatedSprite[] remainingUsers = new AnimatedSprite[users.length - 1];
              System.arraycopy(users, 0, remainingUsers, 0, position);
              System.arraycopy(users, position + 1, remainingUsers, position, remainingUsers.length - position);
              users = remainingUsers;
              break;
            }
          // With no users left, both the image and its users entry go, so the next load decodes
          // the image again.
          if (users.length == 0)
            {
              imageCache.remove(key);
              spriteUsers.remove(key);
            }
            else
            {
              spriteUsers.put(key, users);}
          }
        }
      // Later constructions with this path load afresh, while existing copies still hold the old
      // arrays.
      spriteCache.remove(this.sourcePath);
    }
  }

  public static void clearCache()
  {
    // Clears all three tables together so the users table never refers to images no longer cached.
    spriteCache.clear();
    spriteUsers.clear();
    imageCache.clear();
  }
}
