/*
 * A game sprite reads its size, speed, frame layout and hit box from a packed record in
 * GameCanvas.spriteData, loads its frame images from a resource scene, and on each draw paints a
 * ground shadow, a walk-cycle frame, hops and a speech bubble. Movement methods change x and y.
 * draw compares them with the position saved at the end of the previous draw, so the walk cycle
 * advances only when the sprite moved. frameGroup, set from a direction by setFrameGroupMapped,
 * picks which block of frameCount images is shown, and unloadFrames and loadFrames drop and
 * restore the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
    public int frameOffset;
    int originX;
    String label;
    int spriteIndex;
    private int dataPos;
    boolean hasFrames;
    boolean active;
    int width;
    int height;
    private int frameStep;
    int frameCount;
    int speed;
    private String resourcePath;
    String text;
    int checkX;
    int checkY;
    int minX;
    int maxX;
    int x;
    int y;
    byte frameGroup;
    Image[] frames;
    int drawOffsetX;
    int drawOffsetY;
    int hitWidth;
    int hitHeight;
    int frameTick;
    private int lastX;
    private int lastY;
    public boolean paused = false;
    public byte bubbleFrames;
    public boolean hidden;
    public boolean flipped;
    public int gravity = 14;
    public int score;
    private boolean loaded = false;

    /**
     * Reads ten big-endian shorts from spriteData starting at 2 + index*spriteRecordLength. The
     * first is discarded, and the order must match the data layout.
     */
    public Sprite2(int index)
    {
        spriteIndex = index;
        label = GameCanvas.labelNames[spriteIndex];
        dataPos = 2 + spriteIndex * GameCanvas.spriteRecordLength;
        readShort();
        width = readShort();
        height = readShort();
        frameStep = readShort();
        frameCount = readShort();
        speed = readShort();
        drawOffsetX = readShort();
        drawOffsetY = readShort();
        hitWidth = readShort();
        hitHeight = readShort();
        resourcePath = "/" + GameCanvas.resourceNames[spriteIndex];
        loadFrames();
        reset();
    }

    public final void loadFrames()
    {
        // Uses mapScene when it holds this resource path, otherwise currentScene, and falls back
        // to mapScene when currentScene is null.
        ResourceTable scene = GameCanvas.mapScene;
        if (GameCanvas.mapScene.indexOf(resourcePath) >= 0)
        {
            scene = GameCanvas.mapScene;
        } else
        {
            scene = GameCanvas.currentScene;
        }
        if (GameCanvas.currentScene == null)
        {
            scene = GameCanvas.mapScene;
        }
        // Sprite 0 loads nothing while useFrames is set and keeps whatever frames it already has.
        // Sprite 76 is one whole image; if creating it throws, the exception is dropped and
        // frames[0] stays null. loaded is set in every case.
        if (spriteIndex == 0)
        {
            if (!GameCanvas.useFrames)
            {
                frames = GameCanvas.loadImages(scene, resourcePath, width, height);
            }

        } else
        {
            if (spriteIndex == 76)
            {
                try
                {
                    frames = new Image[1];
                    frames[0] = Image.createImage(resourcePath);
                } catch (Exception ex)
                {
                }
            } else
            {
                frames = GameCanvas.loadImages(scene, resourcePath, width, height);
            }
        }
        this.loaded = true;
    }

    /**
     * Until loadFrames runs again, draw returns at once for every sprite except index 0.
     */
    public final void unloadFrames()
    {
        frames = null;
        this.loaded = false;
        System.gc();
    }

    /**
     * frameGroup 1 selects the first image block, and active must be true for hitTest to report
     * hits.
     */
    public final void reset()
    {
        // Chained assignment sets checkY, checkX, y and x all to zero.
        checkY = checkX = y = x = 0;
        frameGroup = 1;
        active = true;
        hasFrames = true;
    }
    /**
     * Hop speeds and durations are static and shared by every sprite, while each sprite keeps its
     * own hop timer, state and remaining count.
     */
    private static byte hopUpSpeed = 5;
    private static byte hopDownSpeed = 5;
    private static byte hopUpFrames = 2;
    private static byte hopDownFrames = 2;
    private int hopTimer = 0;
    private byte hopState = 0; //0 = not hopping, 1 = moving up, 3 = moving down
    private int hopStartOffset = 0;
    private int hopsLeft = 0;

    /**
     * Restarts hopping from the ground; the next draw of an unflipped sprite begins the first hop.
     */
    public final void startHops(int hops)
    {
        hopsLeft = hops;
        hopState = 0;
        hopTimer = 0;
    }
    /**
     * Maps a cycle position 0..3 to a frame within a group, returning to frame 0 between frames 1
     * and 2.
     */
    private int[] frameOrder =
    {
        0, 1, 0, 2
    };

    public final void draw(Graphics g, int sx, int sy)
    {
        if (!this.loaded && spriteIndex != 0)
        {
            return;
        }
        if (frameTick > 9999)
        {
            frameTick = 0;
        }

        // The animation advances only while the position differs from the one stored at the end of
        // the last draw.
        if (lastX != x || lastY != y)
        {
            frameTick += GameCanvas.frameDelta;
        }
        final int shadowX = x + sx + drawOffsetX;
        final int shadowY = y + sy + drawOffsetY;
        // With useFrames, sprite 0 ignores frameGroup: it draws frames[0] when still and
        // frameOrder[frameTick % 4] when moving, so its frames need at least three images.
        if (spriteIndex == 0 && GameCanvas.useFrames)
        {
            g.setColor(0);
            g.fillArc(shadowX, shadowY + 2, hitWidth, hitHeight - 2, 0, 360);

            int frame = 0;

            if (lastX != x || lastY != y)
            {
                frame = frameOrder[frameTick % 4];
            }
            GameCanvas.drawSprite(g, frames[frame], x + sx, y + sy, 0);
        } else
        {


            g.setColor(0);
            g.fillArc(shadowX, shadowY + 2, hitWidth, hitHeight - 2, 0, 360);
            int lift = 0;

            // A single-frame sprite with frameStep 4 on screen state 11 bobs by one pixel, with
            // lift alternating 0 and 1 as frameTick changes.
            if (hasFrames && frameStep == 4 && frameCount == 1 && GameCanvas.screenState == 11)
            {
                lift = frameTick % 2;
            }

            int frame = 0;


            // When moved, a three-frame sprite takes frameTick % 4 as its cycle position, and
            // other sprites advance frameTick once more and use frameTick % frameCount; a still
            // sprite shows position 0.
            if (lastX != x || lastY != y)
            {
                if (frameCount == 3)
                {
                    frame = frameTick % 4;
                } else
                {
                    ++frameTick;
                    frame = frameTick % frameCount;
                }
            }


            int col = 0;


            // Each group is a block of frameCount images, so col = (frameGroup - 1) * frameCount +
            // frameOrder[frame]. With frameGroup 3, frameCount 3 and frameTick 5, frame is 1 and
            // col is 6 + 1 = 7. The clamp below keeps col inside a shorter frames array.
            switch (frameGroup)
            {
                case 1:
                    col = frameOrder[frame];

                    break;
                case 2:
                    col = frameCount + frameOrder[frame];

                    break;
                case 3:
                    col = 2 * frameCount + frameOrder[frame];

                    break;
                case 4:
                    col = 3 * frameCount + frameOrder[frame];

                    break;
            }
            if (col >= frames.length)
            {
                col = frames.length - 1;
            }


            if (!flipped)
            {
                // Each draw advances hopTimer. With speeds 5 and frame counts 2, one hop lifts the
                // sprite 0, 5, 10, 5, 0 over five draws. On the third draw state 1 hands over to
                // state 3 with hopStartOffset 10, and because both checks are plain ifs, state 3
                // adds its lift in the same call. Another hop starts on the next draw while
                // hopsLeft > 0.
                if (hopsLeft > 0 || hopState != 0) //hopping animation
                {
                    ++hopTimer;
                    if (hopState == 0) // not hopping
                    {
                        hopsLeft--;
                        hopState = 1; //moving up
                        hopTimer = 0; //reset
                    }
                    if (hopState == 1) //moving up
                    {
                        if (hopTimer == hopUpFrames)
                        {
                            hopState = 3;
                            hopStartOffset = hopTimer * hopUpSpeed;
                            hopTimer = 0;
                        }
                        lift += hopTimer * hopUpSpeed;
                    }
                    if (hopState == 3) //moving down
                    {
                        lift += hopStartOffset - hopTimer * hopDownSpeed;
                        if (hopTimer == hopDownFrames)
                        {
                            hopState = 0;
                            hopTimer = 0;
                        }
                    }
                }

                GameCanvas.drawSprite(g, frames[col], x + sx, y + sy - lift, 0);
            }
            // A positive bubbleFrames counts down by one per draw, and -1 shows the bubble on
            // every draw. The bubble is centred over the sprite's width, 2 pixels above it, and
            // follows the hop lift.
            if (bubbleFrames > 0 || bubbleFrames == -1) //bubble above the sprite
            {
                int bubbleFrameW = GameCanvas.bubbleImage.getWidth();
                int bubbleFrameH = GameCanvas.bubbleImage.getHeight();
                int bx = x + sx + (this.width / 2) - (bubbleFrameW / 2); //center bubble over the sprite
                int by = y + sy - lift - 2 - bubbleFrameH;
                // A flipped sprite is not drawn, so the bubble is centred on x instead and placed
                // half a bubble height below y.
                if (flipped)
                {
                    bx = x + sx - (bubbleFrameW / 2);
                    by = y + sy - lift + (bubbleFrameH / 2);
                }
                GameCanvas.drawSprite(g, GameCanvas.bubbleImage, bx, by, 0);

                if (bubbleFrames > 0)
                {
                    bubbleFrames--;
                    if (bubbleFrames < 0)
                    {
                        bubbleFrames = 0;
                    }
                }
            }
        }
        // Saved last so that both movement checks above compare against the previous draw's
        // position.
        lastX = x;
        lastY = y;
    }

    /**
     * Up and down are checked against checkY, left and right against checkX, each with its own
     * limit, and the same move is then applied to the drawn position y/x. Directions are 1 up,
     * 2 right, 3 down, 4 left.
     */
    public final void moveWithin(final int direction, final int left, final int top, final int right, final int bottom)
    {
        // The limit is tested before the step, so checkY or checkX can pass it by up to speed - 1.
        // With checkY 3, top 0 and speed 5, an up move leaves checkY at -2 and the next one is
        // refused. Other direction values do nothing.
        switch (direction)
        {
            case 1:
            {
                if (checkY > top)
                {
                    checkY -= speed;
                    moveDirection(direction);
                    return;
                }
                break;
            }
            case 2:
            {
                if (checkX < right)
                {
                    checkX += speed;
                    moveDirection(direction);
                    return;
                }
                break;
            }
            case 3:
            {
                if (checkY < bottom)
                {
                    checkY += speed;
                    moveDirection(direction);
                    return;
                }
                break;
            }
            case 4:
            {
                if (checkX > left)
                {
                    checkX -= speed;
                    moveDirection(direction);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Moves the drawn position by speed with no limits; y grows downward, so up subtracts. Values
     * outside 1 to 4 change nothing.
     */
    public final void moveDirection(final int direction)
    {
        switch (direction)
        {
            case 1:
            {
                y -= speed;
                return;
            }
            case 3:
            {
                y += speed;
                return;
            }
            case 4:
            {
                x -= speed;
                return;
            }
            case 2:
            {
                x += speed;
                return;
            }
        }
    }

    /**
     * The box starts at the draw offset and includes both edges, so it spans hitWidth + 1 pixels:
     * x 10, drawOffsetX 2 and hitWidth 8 accept px 12 to 20.
     */
    public final boolean hitTest(final int px, final int py)
    {
        return active && px >= x + drawOffsetX && py >= y + drawOffsetY && px <= x + drawOffsetX + hitWidth && py <= y + drawOffsetY + hitHeight;
    }

    public final void setFrameGroup(final int group)
    {
        switch (group)
        {
            case 1:
            {
                frameGroup = 1;
                return;
            }
            case 2:
            {
                frameGroup = 2;
                return;
            }
            case 3:
            {
                frameGroup = 3;
                return;
            }
            case 4:
            {
                frameGroup = 4;
                return;
            }
        }
    }

    /**
     * Turns a movement direction into an image block (up 3, right 4, down 1, left 2), so the
     * blocks are ordered down, left, up, right.
     */
    public final void setFrameGroupMapped(final int direction)
    {
        switch (direction)
        {
            case 1:
            {
                setFrameGroup(3);
                return;
            }
            case 2:
            {
                setFrameGroup(4);
                return;
            }
            case 3:
            {
                setFrameGroup(1);
                return;
            }
            case 4:
            {
                setFrameGroup(2);
            }
        }
    }

    /**
     * Reads an unsigned big-endian 16-bit value and advances dataPos by 2. Masking stops negative
     * bytes from spreading sign bits, so bytes 0x01 and 0x2C give 300 and every field lies in 0 to
     * 65535.
     */
    private int readShort()
    {
        final byte b = GameCanvas.spriteData[dataPos];
        ++dataPos;
        final byte b2 = GameCanvas.spriteData[dataPos];
        ++dataPos;
        return (b & 0xFF) << 8 | (b2 & 0xFF);
    }
}
