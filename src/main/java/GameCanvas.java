/*
 * Runs a small MIDP game: the player walks a maze one cell at a time, random battles play
 * frame-timed effects, shop and account menus send requests to a server, and message boxes show
 * results. A thread in run calls tick every 100 ms and then repaints. tick advances walking,
 * battle turns, message timers, queued animations and the pending request. paint, tick and
 * keyPressed each branch on the one shared screenState byte and hold the canvas lock, so a state
 * change never lands in the middle of a frame. Much state is static and shared with BattleState,
 * BattleLayout, ConfigConstants and MazeGenerator. Every request goes through connect, which
 * switches to the connecting state 71; endRequest reads the reply and returns to the saved screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

// MIDP canvas and entry handling
public class GameCanvas  extends Canvas implements Runnable, CommandListener {
/**
 * Set once by loadGame from the full-screen canvas size. The quarter-screen pixel buffer, the maze
 * view, message widths and the HUD positions all derive from these two values.
 */
public static int screenWidth, screenHeight;
 /**
  * One generator serves every random choice in the game. Callers reduce nextInt with a modulus and
  * Math.abs to get small non-negative ranges.
  */
 static Random random = new Random();
  /**
   * This is the font wrapText and stringWidth measure with, so their widths match text drawn in it
   * and no other font.
   */
  static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, // font type
                    Font.STYLE_BOLD,   // style
                    Font.SIZE_SMALL);  // size

  /**
   * keyActions and keyCodes are parallel arrays: mapKey finds a raw code in keyCodes and returns
   * the action at the same index. Both hold -1 to -7 here, so raw codes map to themselves. The
   * handlers read -1 to -4 as up, down, left and right and -5 as select. -6 opens the shop
   * categories and -7 the account, matching the labels drawn in the bottom-left and bottom-right
   * corners.
   */
  private static int[] keyActions = {-1, -2, -3, -4, -5, -6, -7};
public static int[] keyCodes = {-1, -2, -3, -4, -5, -6, -7};
/**
 * One label per action, in the same order as keyActions.
 */
static String[] buttonNames = new String[] {"方向键上", "方向键下", "方向键左", "方向键右", "确定", "左软键", "右软键"};
/**
 * The colour splitImage treats as empty: frame pixels exactly equal to it become fully
 * transparent. initTransparency replaces the white default with the colour a blank image reads
 * back on the device.
 */
private static int transparentRgb = 0xFFFFFFFF;
/**
 * Names of the script variables that evalCondition, getValueByName, indexOfName and getIntField
 * resolve, matched without regard to case. The list holds 104 names: s, gs, ark1 to ark100, R1 and
 * R2. playSceneMusic reads entry 0 as the current scene.
 */
public static String[] entryIds = new String[]{"s", "gs","ark1",  "ark2",  "ark3",  "ark4",  "ark5",  "ark6",  "ark7",  "ark8",  "ark9",  "ark10","ark11",  "ark12",  "ark13",  "ark14",  "ark15",  "ark16",  "ark17",  "ark18",  "ark19",  "ark20","ark21",  "ark22",  "ark23",  "ark24",  "ark25",  "ark26",  "ark27",  "ark28",  "ark29",  "ark30", "ark31",  "ark32",  "ark33",  "ark34",  "ark35",  "ark36",  "ark37",  "ark38",  "ark39",  "ark40", "ark41",  "ark42",  "ark43",  "ark44",  "ark45",  "ark46",  "ark47",  "ark48",  "ark49",  "ark50", "ark51",  "ark52",  "ark53",  "ark54",  "ark55",  "ark56",  "ark57",  "ark58",  "ark59",  "ark60", "ark61",  "ark62",  "ark63",  "ark64",  "ark65",  "ark66",  "ark67",  "ark68",  "ark69",  "ark70", "ark71",  "ark72",  "ark73",  "ark74",  "ark75",  "ark76",  "ark77",  "ark78",  "ark79",  "ark80", "ark81",  "ark82",  "ark83",  "ark84",  "ark85",  "ark86",  "ark87",  "ark88",  "ark89",  "ark90", "ark91",  "ark92",  "ark93",  "ark94",  "ark95",  "ark96",  "ark97",  "ark98",  "ark99",  "ark100","R1", "R2"};
 static int entryCount = entryIds.length;
  /**
   * Holds the value of each name at the same index as in entryIds. Every value starts at 0, which
   * is also what getValueByName returns for a name it does not know.
   */
  static int[] entryValues = new int[entryCount];
  String accountName = "";
  /**
   * Battle animations still playing. tick updates each one every 100 ms and drops it once it is
   * finished, and drawBattle draws them last. A battle turn cannot end while any remain.
   */
  IndexedPool effectQueue = new IndexedPool(20);
 /**
  * The resource list that loadGame checks the battle image paths against; loadImages returns null
  * for a path it does not hold.
  */
 static ResourceTable currentScene;
 static ResourceTable mapScene;

static ResourceTable menuScene;
/**
 * In this file pendingValue and dirty are written only through setPending, which drawEffects calls
 * with 4 or 5 at the moment some effects land.
 */
int pendingValue;
		 boolean dirty;
		 /**
		  * Length of the small table that lookupCost builds for each index.
		  */
		 private static int costLevels = 3;
		 /**
		  * Units covered by the last shop lookup. Most open…Menu methods set it from their counts
		  * table when called with a positive index; the formula and ticket tables leave it as it
		  * was.
		  */
		 int purchaseCount = 0;

		 /**
		  * The screen the game is on: 11 maze, 12 battle, 13 and 28 message boxes over savedState,
		  * 69 shop categories, 71 connecting, 73 to 81 the shops, 82 account and 107 the register
		  * notice.
		  */
		 static byte screenState;

 /**
  * One menu per screen state. Each is rebuilt whenever its screen opens, and menuFor returns the
  * one that paint draws and keyPressed moves.
  */
 Menu recipeMenu;
 Menu craftMenu;
 Menu itemMenu;
 Menu equipMenu;
 Menu shopMenu;
 Menu potionMenu;
 Menu formulaMenu;
 Menu ingredientMenu;
 Menu effectMenu;
 Menu categoryMenu;
 Menu accountMenu;
 Menu optionMenu;

 /**
  * When set, effects 20 and 21 and the spread form of effect 999 are also drawn on enemies that
  * have fallen.
  */
 boolean showAll = false;
 /**
  * Chooses the form of effect 999. False draws it on the selected enemy only; true repeats it on
  * each living enemy, or on all of them when showAll is set.
  */
 static  boolean useAltEffect = false;
 /**
  * Ticks since the current battle effect began. attack and endTurn reset it to 0, and tick raises
  * it by one while battleTurn is not 0. drawEffects derives every image choice and position from
  * it.
  */
 int frame;
  /**
   * Start point of the travelling effects. attack sets it to the attacking ally's slot, and
   * effects 2, 25, 42, 49 and 53 move from there toward the target.
   */
  int sourceX;
 int sourceY;
 int lastX;
 int lastY;
 /**
  * Slot offsets of the up to three units on each side, added to the ally or enemy origin. Slot 0
  * stands 40 px above the origin, slot 1 on it and slot 2 40 px below, all in one column.
  * startBattle keeps both sides within three units, the length of these arrays.
  */
 final int[] offsetX = new int[] {0, 0, 0};
 final int[] offsetY = new int[] {-40, 0, 40};

 /**
  * One shared player for the background music; playSceneMusic chooses the track it plays.
  */
 public static MidiPlayer musicPlayer = MidiPlayer.getInstance();
 /**
  * While this is set, playSceneMusic plays the maze track whatever scene entry 0 names. loadGame
  * sets it.
  */
 boolean inDungeon;
 public static byte spriteRecordLength = 20;
 public static byte layoutGapY = 68;
  static byte layoutMargin = 34;
  static byte[] spriteData;
 static byte[] mapDataB;
 static byte[] mapDataC;
 /**
  * Bytes per entry in the tile tables read by getMapTileA and getMapTileB, and also the number of
  * leading bytes those methods skip.
  */
 static byte stride = 2;
 static byte cellSize = 11;
 public static int alphaComponent = 255;
 public static int redComponent = 229;
 public static int greenComponent = 220;
 public static int blueComponent = 184;
  /**
   * The four channels are packed into one ARGB int: (255 << 24) + (229 << 16) + (220 << 8) + 184
   * gives 0xFFE5DCB8. The alpha shift makes the int negative, and the bit pattern is still intact.
   */
  public static int packedColor = (alphaComponent << 24) + (redComponent << 16) + (greenComponent << 8) +
                                     blueComponent;
 /**
  * Money in the game. addGold keeps it between 0 and 1000000, and drawDungeon shows it in the
  * top-left corner.
  */
 int gold;
  /**
   * Lines a message box shows at once. A text with more lines stops closing on its own, and each
   * key pages it on by this many lines.
   */
  private int maxLines = 6;
 /**
  * The screen a message box returns to. showMessage and showDialog save screenState here before
  * they switch to 28 or 13.
  */
 byte savedState;
 /**
  * Time left before an auto-closing box closes, in hundredths of a second. tick subtracts 10 on
  * each 100 ms tick, so a duration of 800 lasts about eight seconds.
  */
 int messageTimer;
 /**
  * Index of the first message line on view. keyPressed advances it by maxLines and copies it into
  * the menu's top row.
  */
 int messageIndex;

 Menu messageMenu;
static  String[] messageLines;
 /**
  * Ticks during which keys are ignored in a message box. Both message methods set it to 4, so a
  * box stays up for roughly 0.4 s before a key can page or close it.
  */
 static int pauseTicks;
   /**
    * clientVersion and channel go into every request packet. serverSeq starts at 0; a successful
    * login reply replaces it, and later purchase and register packets carry the new value.
    */
   private String clientVersion = "103";
private int channel = 1;
  int serverSeq = 0;

   /**
    * 0 opens the connection at level 0 and any other value at level 1; see connect.
    */
   byte loginType = 0;
 static boolean isLoaded;
 static boolean isReady;
 static boolean isSaving;
 static boolean isTimeout;
 static boolean isBusy;
 /**
  * Raised by connect and lowered by endRequest, so it marks a request that has not yet been
  * answered.
  */
 static boolean connecting;
 /**
  * The screen that was showing when connect switched to 71. paint keeps drawing it under the
  * connecting line, and endRequest returns to it.
  */
 static byte previousState;
  /**
   * requestFlag and requestCode hold the header fields of the last packet built. sendPurchase puts
   * 171 in the flag; the other senders put 0.
   */
  int requestFlag = 0;
  int requestCode = 0;
/**
 * Scans from the last entry down, so if a raw code were listed twice the later entry would win. An
 * unlisted code gives 0. No screen treats 0 as a direction or as select, but a message box reacts
 * to any key.
 */
static int mapKey(int code) {
    for (int index = keyCodes.length - 1; index >= 0; index--) {
        if (keyCodes[index] == code) {
            return keyActions[index];
        }
    }
    return 0;
}

 /**
  * Replaced by a new PacketStream on each connect. tick polls it while the screen is 71, and
  * endRequest reads its reply.
  */
 PacketStream connection;

 /**
  * Full-screen mode is set before loadGame, so the width and height it reads are those of the
  * whole display.
  */
 public GameCanvas() {
    super();
    setFullScreenMode(true);
    loadGame();
}

 /**
  * Finds the colour that a blank area of a freshly created image reads back as on this device.
  * splitImage draws each frame into such an image, so any pixel the sprite sheet leaves untouched
  * reads as this colour and can be cleared. If anything fails, the white default stays.
  */
 static void initTransparency() {
    try {
        Image img = Image.createImage(1, 1);
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        transparentRgb = rgb[0];
        // If the blank colour were black, every black pixel of a sprite would be cleared along
        // with the background, so white is used in its place.
        if (transparentRgb == 0xFF000000) { // 黑色
            transparentRgb = 0xFFFFFFFF; // 白色
        }
    } catch (Exception e) {
    }
}
/**
 * Fills a rectangle with one colour by copying from BattleState.pixelBuffer, which loadGame sizes
 * to a quarter screen (screenWidth * screenHeight / 4 ints). The buffer is refilled only when the
 * colour differs from BattleState.fillValue, so repeated fills of the same colour go straight to
 * drawing. The colour is ARGB and drawRGB is told to honour alpha, so its alpha byte decides how
 * opaque the fill is.
 */
public static   void fillAndDraw(Graphics graphics, int color, int x, int y,
                                        int width, int height, boolean unused) {
    int inStrips = 0;
    int quarterHeight = screenHeight >> 2;
    // Strips are used for a full-width area taller than a quarter screen, or for any area with
    // more pixels than the buffer. On a 240 x 320 screen the quarter is 80 rows and 19200 ints, so
    // drawBattle's full-screen fill takes four 80-row strips and 320 & 3 = 0 leftover rows.
    if (height > quarterHeight && width == screenWidth || width * height > BattleState.pixelBuffer.length) {
        inStrips = 1;
    }
    if (BattleState.fillValue != color) {
        // The fill covers the whole quarter-screen buffer in blocks of 1000, then 100, then 10,
        // then single ints. For 19200 ints the 1000-blocks end at 19000 and the 100-blocks at
        // 19200, so the last two loops do nothing.
        int totalPixels = screenWidth * quarterHeight;
        int batch1kEnd = totalPixels / 1000 * 1000;
        for (int idx = 0; idx < batch1kEnd; idx += 1000) {
            for (int part = 0; part < 1000; part += 100) {
                fillHundred(idx + part, color);
            }
        }
        int batch100End = batch1kEnd + (totalPixels - batch1kEnd) / 100 * 100;
        for (int idx = batch1kEnd; idx < batch100End; idx += 100) {
            fillHundred(idx, color);
        }
        int batch10End = batch100End + (totalPixels - batch100End) / 10 * 10;
        for (int idx = batch100End; idx < batch10End; idx += 10) {
            for (int part = 0; part < 10; part++) {
                BattleState.pixelBuffer[idx + part] = color;
            }
        }
        for (int idx = batch10End; idx < totalPixels; idx++) {
            BattleState.pixelBuffer[idx] = color;
        }
        BattleState.fillValue = color;
    }
    if (inStrips != 0) {
        // Each of the four strips is height/4 rows tall and reads the same buffer from offset 0.
        // Every strip therefore shows the one fill colour, and no strip needs more than a
        // quarter-screen of pixels. The height % 4 rows left below them are drawn last.
        for (int row = 0; row < 4; row++) {
            graphics.drawRGB(BattleState.pixelBuffer, 0, width, x, y + (height >> 2) * row, width, height >> 2, true);
        }
        graphics.drawRGB(BattleState.pixelBuffer, 0, width, x, y + (height >> 2) * 4, width, height & 3, true);
    } else {
        // A single drawRGB is used when the whole area fits in the buffer. The scan length is
        // width, so the buffer is read as rows width wide.
        graphics.drawRGB(BattleState.pixelBuffer, 0, width, x, y, width, height, true);
    }
}

 // fills 100 consecutive entries of the pixel buffer starting at start
 private static void fillHundred(int start, int color) {
    for (int offset = 0; offset < 100; offset++) {
        BattleState.pixelBuffer[start + offset] = color;
    }
}
 /**
  * Draws the whole frame under the canvas lock. tick, keyPressed and commandAction take the same
  * lock, so their state changes cannot land mid-frame.
  */
 public void paint(Graphics graphics) {
    synchronized (this) {
        // Messages and the connecting line are drawn over the screen that they came from.
        byte shown = screenState == 13 || screenState == 28 ? savedState : screenState;
        // While connecting, the screen that was up before the request is drawn instead.
        if (shown == 71) {
            shown = previousState;
        }
        // Only the battle state has its own background. Every other state, menus included, is
        // drawn over the maze.
        if (shown == 12) {
            drawBattle(graphics);
        } else {
            drawDungeon(graphics);
        }
        Menu menu = menuFor(shown);
        if (menu != null) {
            menu.draw(graphics);
        }
        // The connecting line goes on after the menu, near the bottom edge.
        if (screenState == 71) {
            drawOutlinedText(graphics, "连接中...", 8, screenHeight - 40, 0, 0xFFFFFF);
        }
        // The message box is drawn last, so it covers the menu of the screen it came from.
        if (screenState == 13 || screenState == 28) {
            messageMenu.draw(graphics);
        }
    }
}
    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y name the image's top-left corner. A
     * null image is skipped without drawing.
     */
    public static void drawImage(Graphics graphics, Image img, int x, int y) {
        if (img != null) {
            graphics.drawImage(img, x, y, 20);
        }
    }
  /**
   * Reuses the one Sprite held in BattleState for every call. It resets that Sprite's image to a
   * single frame the size of the whole image, then paints it untransformed at x, y.
   */
  public static void drawSprite(Graphics graphics, Image img, int x, int y, int transform) {
    if (BattleState.sharedSprite == null) {
        BattleState.sharedSprite = new Sprite(img, img.getWidth(), img.getHeight());
    } else {
        BattleState.sharedSprite.setImage(img, img.getWidth(), img.getHeight());
    }
    BattleState.sharedSprite.setTransform(Sprite.TRANS_NONE);
    BattleState.sharedSprite.setPosition(x, y);
    BattleState.sharedSprite.paint(graphics);  // 画精灵
}
 /**
  * Records a value and flags it as waiting. drawEffects calls this on every frame of some effect
  * stages, so the same value can be set many times in a row.
  */
 final void setPending(int value) {
    dirty = true;
    pendingValue = value;
}

/**
 * Cuts a sheet into frameWidth x frameHeight frames, left to right and then top to bottom, and
 * clears the pixels that match transparentRgb. Columns or rows too small for a whole frame are
 * dropped. A negative selectIndex returns every frame.
 */
public static Image[] splitImage(Image sprite, int frameWidth, int frameHeight, int selectIndex) {
      int j = 0;
      int columns = sprite.getWidth() / frameWidth;
      int rows = sprite.getHeight() / frameHeight;
      Image[] images = new Image[columns * rows];
    for (int idx = 0; idx < columns * rows; idx++) {
        images[idx] = Image.createImage(frameWidth, frameHeight);
        // j is minus the running x of the frame across the sheet. Its remainder gives the negative
        // horizontal shift within a row, and its quotient gives the row. For a 72 x 48 sheet of 24
        // x 24 frames, frame 3 has j = -72, so offset is 0 and posY is -24: the sheet is drawn one
        // row up, showing the first frame of the second row.
        int offset = j % sprite.getWidth();
        int posY = j / sprite.getWidth() * frameHeight;
        // With a non-negative selectIndex, only that frame is built and it comes back in a
        // one-element array. The frames before it are still created and then discarded.
        if (selectIndex >= 0 && selectIndex == idx) {
            Image[] single = new Image[1];
            single[0] = Image.createImage(frameWidth, frameHeight);
            single[0].getGraphics().drawImage(sprite, offset, posY, 20);
            int[] rgb_array = new int[frameWidth * frameHeight];
            single[0].getRGB(rgb_array, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            for (int kc = 0; kc < rgb_array.length; kc++) {
                // Only exact matches are cleared; a pixel one shade off the blank colour stays
                // opaque.
                if (rgb_array[kc] == transparentRgb) {
                    rgb_array[kc] = 0x00000000; // 透明色
                }
            }
            // createRGBImage with alpha processing gives an immutable frame whose cleared pixels
            // are transparent. The mutable image it was drawn into is then dropped.
            single[0] = Image.createRGBImage(rgb_array, frameWidth, frameHeight, true);
            return single;
        }
        images[idx].getGraphics().drawImage(sprite, offset, posY, 20);
        int[] rgb = new int[frameWidth * frameHeight];
        images[idx].getRGB(rgb, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        for (int kc = 0; kc < rgb.length; kc++) {
            if (rgb[kc] == transparentRgb) {
                rgb[kc] = 0x00000000; // 透明色
            }
        }
        images[idx] = Image.createRGBImage(rgb, frameWidth, frameHeight, true);
        j -= frameWidth;
    }
    return images;
}
  /**
   * Splits text into lines of about width pixels of smallFont and also breaks at each newline. The
   * character that overflows a line starts the next one, and a newline itself is dropped. For
   * "ab\ncd" the newline at index 2 closes "ab" and the tail after it gives "cd". Empty text gives
   * an empty array.
   */
  public static String[] wrapText(String text, int width) {
    int lineStart = 0;
    int lineEnd = 0;
    int lineWidth = 0;
    IndexedPool list = new IndexedPool(90);
    for (int idx = 1; idx < text.length(); idx++) {
        lineWidth += smallFont.charWidth(text.charAt(idx));
        if (lineWidth >= width || text.charAt(idx) == '\n') {
            lineEnd = idx;
            list.add(text.substring(lineStart, lineEnd), false);
            lineStart = idx;
            if (text.charAt(idx) == '\n') {
                lineStart++;
            }
            lineWidth = 0;
        }
    }
    // After the loop, lineEnd is the last break. The text from there to the end becomes the final
    // line, without a leading newline.
    if (lineEnd < text.length()) {
        if (text.charAt(lineEnd) == '\n') {
            lineEnd++;
        }
        list.add(text.substring(lineEnd, text.length()), false);
    }
    String[] result = new String[list.size];
    for (int idx = 0; idx < list.size; idx++) {
        result[idx] = (String)list.get(idx);
    }
    return result;
}
 /**
  * Draws four copies shifted one pixel left, right, up and down in borderColor, then the text
  * itself in fillColor on top, giving a one-pixel outline. Colours are 0xRRGGBB.
  */
 public static void drawOutlinedText(Graphics graphics, String text, int x, int y,
                                            int borderColor, int fillColor) {
    graphics.setColor(borderColor);
    graphics.drawString(text, x - 1, y, 20);
    graphics.drawString(text, x + 1, y, 20);
    graphics.drawString(text, x, y - 1, 20);
    graphics.drawString(text, x, y + 1, 20);

    graphics.setColor(fillColor);
    graphics.drawString(text, x, y, 20);
}

 /**
  * Sums per-character widths, the same measure wrapText uses, so HUD alignment and wrapping agree.
  */
 public static int stringWidth(String text, Font font) {
    int totalWidth = 0;

    for (int i = 0; i < text.length(); i++) {
        totalWidth += font.charWidth(text.charAt(i));
    }

    return totalWidth;
}

 /**
  * Returns a value in [min, max), or min when the range is empty. For example, randomRange(1, 4)
  * gives 1, 2 or 3.
  */
 static int randomRange(int min, int max) {
    return max - min <= 0 ? min : min + Math.abs(random.nextInt()) % (max - min);
}


/**
 * Picks an index with probability weights[i] / 10000 by comparing the roll against running sums.
 * Any share the weights leave below 10000 falls to the last index. With {5000, 3000, 2000}, a roll
 * of 6000 passes 5000 and stops at 8000, returning 1; a roll of 9500 returns 2.
 */
static int weightedRandom(int[] weights) {

    // 首先判断参数是否合法
    if (weights == null) {
        return 0;
    } else {
        // With one weight or none, only index 0 can be returned.
        if (weights.length <= 1) {
            return 0;
        }

        int roll = Math.abs(random.nextInt()) % 10000;
        if (roll < weights[0]) {
            return 0;
        } else {
            // The running sums are built in a copy, so the caller's weights are not changed.
            int[] cumulativeWeights = new int[weights.length];
            System.arraycopy(weights, 0, cumulativeWeights, 0, weights.length);

            for (int i = 1; i < cumulativeWeights.length; ++i) {
                cumulativeWeights[i] += cumulativeWeights[i - 1];
                if (roll < cumulativeWeights[i]) {
                    return i;
                }
            }

            return weights.length - 1;
        }
    }
}
  /**
   * Draws text wrapped to width in black, one line every 20 px from y. Any exception while drawing
   * ends it without a message.
   */
  static void drawWrappedText(Graphics graphics, String text, int x, int y, int width) {
    int lineSpacing = 20;
    String[] lines = wrapText(text, width);
    graphics.setColor(0);
    try {
      for(int i = 0; i < lines.length; ++i) {
        graphics.drawString(lines[i], x, y + i * lineSpacing, 20);
      }
      } catch (Exception e) {
    }
  }
   /**
    * MazeGenerator.visited is indexed row first, so cursorY comes before cursorX.
    */
   static void markCellUsed() {
    MazeGenerator.visited[cursorY][cursorX] = true;
}
/**
 * First checks that the stock covers one batch of recipe index, and returns 0 if any ingredient
 * falls short. With count 0 it only counts how many whole batches the stock allows and changes
 * nothing. With any other count it takes one batch of each ingredient and returns 1.
 */
static int craftItem(int index, int count) {
   for(int j = 0; j < ConfigConstants.recipeIngredients[index].length; ++j) {
    if (ConfigConstants.itemCounts[ConfigConstants.recipeIngredients[index][j]] < ConfigConstants.recipeAmounts[index][j]) {
      return 0;
    }
  }
  int batches;
  int enough;
    // Counting starts at two batches because one is already known to fit. Example: amounts {2, 1}
    // against stocks {5, 4}. Two batches need 4 and 2, which fit; three need 6 of the first, which
    // fails, so batches steps back to 2.
    if (count == 0) {
    batches = 2;
    enough = 1;
    // batches keeps growing while every ingredient covers amount*batches. The first failure
    // steps it back by one and ends the loop.
    while (enough != 0) {
      for(int k = 0; k < ConfigConstants.recipeIngredients[index].length; ++k) {
        if (ConfigConstants.itemCounts[ConfigConstants.recipeIngredients[index][k]] < ConfigConstants.recipeAmounts[index][k] * batches) {
          enough = 0;
        }
      }

      if (enough != 0) {
        ++batches;
      } else {
        --batches;
      }
    }
    return batches;
  } else {
    for(int l = 0; l < ConfigConstants.recipeIngredients[index].length; ++l) {
      ConfigConstants.itemCounts[ConfigConstants.recipeIngredients[index][l]] -= ConfigConstants.recipeAmounts[index][l];
    }

    return 1;
  }
}
 /**
  * Reads the cost of index from the table in lookupCost.
  */
 static int getCraftCost(int index, int property) {
    return lookupCost(-1, index, property);
}

 /**
  * Builds a small table for index and picks a column by the sign of property: a negative value
  * reads the first entry, zero or positive the second. lookupCost(0, 4, -1) gives 5 and
  * lookupCost(0, 4, 2) gives 10. An index outside 0 to 6 leaves the table zeroed and returns 0.
  */
 static int lookupCost(int unused, int index, int property) {
    int[] data = new int[costLevels];
    int tierIndex = property < 0 ? 0 : 1;
    switch(index) {
      case 0:
      case 1:
        data[0]=10;
        data[1]=20;
        data[2]=30;
        return data[tierIndex];
      case 2:
        data[0] = 6;
        data[1] = 5;
        data[2] = 3;
        return data[tierIndex];
      case 3:
        data[0]=4;
        data[1]=3;
        data[2]=2;
        return data[tierIndex];
      case 4:
        data[0] = 5;
        data[1] = 10;
        data[2] = 15;
        return data[tierIndex];
        case 5:
        data[0]=2;
        data[1]=3;
        data[2]=4;
        return data[tierIndex];
      case 6:
        data[0] = 5;
        data[1] = 10;
        data[2] = 15;
        return data[tierIndex];
    }

    return data[tierIndex];
}
  /**
   * True with a chance of value in 10000, after value is clamped to 0..10000. arrive's 800 gives
   * about an 8 percent chance.
   */
  public static boolean rollChance(int value) {
    if (value < 0) {
        value = 0;
    }
    if (value > 10000) {
        value = 10000;
    }
    return value > Math.abs(random.nextInt()) % 10000;
}
  /**
   * Builds and shows a dialog of str wrapped to 150 px, at 20, 20, 200 px wide, with every line
   * visible. autoClose is cleared so tick's message timer cannot close it; the caller decides when
   * it goes, as chooseRow does through state 107.
   */
  public static Menu createMenu(String str) {
    String[] lines = wrapText(str, 150);
    final Menu dialog = new Menu(null, lines, 20, 20, lines.length, 1, 200);
    dialog.build();
    dialog.show();
    dialog.autoClose = false;
    return dialog;
}
 // always formats with two decimal places; the second argument is not used
 static String formatDecimal(int value, int decimals) {
    boolean negative = false;
    if (value < 0) {
        negative = true;
        value = -value;
    }
    StringBuffer sb = new StringBuffer();
    sb.append(value);
    // Values below 100 are padded with leading zeros to three digits, so a digit comes before the
    // point. For example, 5 becomes "005" and then "0.05", 1234 becomes "12.34", and -7 becomes
    // "-0.07".
    if (sb.length() <= 2) {
        while (sb.length() <= 2) {
            sb.insert(0, '0');
        }
    }
    sb.insert(sb.length() - 2, '.');
    if (negative) {
        sb.insert(0, '-');
    }
    return sb.toString();
}

 /**
  * Pads with spaces on the left to width characters, so padLeft(7, 3) is "  7". A number already
  * longer than width comes back whole.
  */
 static String padLeft(int value, int width) {
    String result = "" + value;
    for (int i = 0; i < width - (value + "").length(); i++) {
        result = " " + result;
    }
    return result;
}
 /**
  * Entry 0 of each table is padding, so menu row r maps to table index r+1. A positive index sets
  * purchaseCount to that row's count and returns its price; 0 builds the menu and switches to
  * state 73.
  */
 final  public int openRecipeMenu(int index) {
      // The three tables are indexed alike: menu row r reads entry r + 1 of each. For example, row
      // 12 reads index 13, which is item 12 with count 10 and price 1.
      int[] indices = new int[]{
              0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
      };

      int[] counts = new int[]{
              0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 5, 1, 1, 1, 1, 1, 1, 1
      };

      int[] prices = new int[]{
              0, 1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 5, 5, 1, 1, 3, 3, 3, 3, 3, 3, 3
      };

      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[indices.length - 1];

          for (int i = 1; i < indices.length; i++) {
              // Each label shows the item name, the count after "X", and the price after "=".
              menuItems[i - 1] = ConfigConstants.itemNames[indices[i]] + "X" + counts[i] + "=" + prices[i] + "烽火币";
          }

          // Eight rows show at a time, in one column 220 px wide. keyPressed scrolls the menu, and
          // chooseRow calls this same method again to turn the chosen row into a price.
          recipeMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          recipeMenu.build();
          recipeMenu.show();
          screenState = 73;
          return 0;
      }
  }

 /**
  * Same scheme as openRecipeMenu for items 21 to 64 in order. It opens state 74 with one row per
  * entry after the padding.
  */
 final public int openCraftMenu(int index) {
      int[] indices = new int[]{
           0, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
           45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64
      };

      int[] counts = new int[]{
           0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5,
           5, 5, 5, 5, 5, 5, 5, 3, 3, 3, 2, 1
      };

      int[] prices = new int[]{
           0,
           1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
           1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
           1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
           1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
           1, 1, 1, 2
      };
      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[indices.length - 1];

          for (int i = 1; i < indices.length; i++) {
              menuItems[i - 1] = ConfigConstants.itemNames[indices[i]] + "X" + counts[i] + "=" + prices[i] + "烽火币";
          }

          craftMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          craftMenu.build();
          craftMenu.show();
          screenState = 74;
          return 0;
      }
  }

 /**
  * Same scheme for items 65 to 100, opening state 75.
  */
 final public int openItemMenu(int index) {
      int[] itemIndices = new int[]{
              0, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
              89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100
      };

      int[] counts = new int[]{
              0,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1
      };

      int[] prices = new int[]{
              0,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1,
              2, 2, 2, 2, 2, 5, 4, 4, 4
      };

      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[itemIndices.length - 1];
          for (int i = 1; i < itemIndices.length; i++) {
              menuItems[i - 1] = ConfigConstants.itemNames[itemIndices[i]] + "X" + counts[i] + "=" + prices[i] + "烽火币";
          }

          itemMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          itemMenu.build();
          itemMenu.show();
          screenState = 75;
          return 0;
      }
  }

 /**
  * Same scheme, opening state 76. Here the items are not consecutive: 201, 179 and 214 sit among
  * 101 to 111, and the counts vary from 1 to 10.
  */
 final public int openEquipMenu(int index) {
      int[] itemIndices = new int[]{
              0, 101, 102, 103, 104, 105, 201, 106, 107, 179, 108, 109, 110, 111, 214
      };
      int[] counts = new int[]{
              0, 10, 6, 8, 4, 2, 5, 3, 3, 3, 1, 1, 1, 1, 1
      };
      int[] prices = new int[]{
              0, 1, 1, 1, 1, 1, 1, 5, 5, 5, 1, 1, 2, 2, 4
      };

      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[itemIndices.length - 1];
          for (int i = 1; i < itemIndices.length; i++) {
              menuItems[i - 1] = ConfigConstants.itemNames[itemIndices[i]] + "X" + counts[i] + "=" + prices[i] + "烽火币";
          }

          equipMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          equipMenu.build();
          equipMenu.show();
          screenState = 76;
          return 0;
      }
  }

 /**
  * Same scheme for items 112 to 140, opening state 77. Prices rise from 2 to 10 down the list.
  */
 final public int openShopMenu(int index) {
      int[] itemIndices = new int[]{
              0, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130,
              131, 132, 133, 134, 135, 136, 137, 138, 139, 140
      };
      int[] counts = new int[]{
              0,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1
      };
      int[] prices = new int[]{
              0, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 10
      };

      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[itemIndices.length - 1];
          for (int i = 1; i < itemIndices.length; i++) {
              menuItems[i - 1] = ConfigConstants.itemNames[itemIndices[i]] + "X" + counts[i] + "=" + prices[i] + "烽火币";
          }

          shopMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          shopMenu.build();
          shopMenu.show();
          screenState = 77;
          return 0;
      }
  }

 /**
  * Same scheme for items 141 to 178 plus 203 and 204, opening state 78.
  */
 final public int openPotionMenu(int index) {
      int[] itemIndices = new int[]{
              0, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
              160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 203, 204
      };
      int[] counts = new int[]{
              0,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1
      };
      int[] prices = new int[]{
              0, 2, 2, 2, 2, 2, 2, 3, 3, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 15, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2,
              2, 2, 2, 2, 2, 3, 3, 3
      };

      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[itemIndices.length - 1];
          for (int i = 1; i < itemIndices.length; i++) {
              // Potion labels leave out the count and "=": the price follows the name directly.
              menuItems[i - 1] = ConfigConstants.itemNames[itemIndices[i]] + prices[i] + "烽火币";
          }

          potionMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          potionMenu.build();
          potionMenu.show();
          screenState = 78;
          return 0;
      }
  }

  /**
   * Sells recipes rather than items. The table holds recipe numbers 0 to 32, and each label names
   * the item that recipe makes, found through ConfigConstants.recipeResults. Opens state 79.
   */
  final public int openFormulaMenu(int index) {
      int[] itemIndices = new int[]{
              0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
              27, 28, 29, 30, 31, 32
      };
      int[] prices = new int[]{
              0,
              2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
              2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
              2, 2, 2, 2, 2, 2, 2, 2,
              3, 3, 4, 4, 10
      };

      // The formula table returns its cost directly and, unlike the other shops, does not set
      // purchaseCount.
      if (index > 0) {
          return prices[index];
      } else {
          String[] menuItems = new String[itemIndices.length - 1];
          for (int i = 1; i < itemIndices.length; i++) {
              menuItems[i - 1] = ConfigConstants.itemNames[ConfigConstants.recipeResults[itemIndices[i]]] + "的作法" + "=" + prices[i] + "烽火币";
          }

          formulaMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          formulaMenu.build();
          formulaMenu.show();
          screenState = 79;
          return 0;
      }
  }

 /**
  * Entries index ConfigConstants.ingredientNames instead of itemNames, at prices from 10 to 20.
  * Opens state 80.
  */
 final public int openIngredientMenu(int index) {
      int[] itemIndices = new int[]{
              0, 14, 29, 44, 57, 67, 79, 88, 100, 109, 125, 126, 141, 142, 150, 151, 159, 160, 161, 162, 163, 164,
              165, 166, 167, 168, 169, 170, 171
      };
      int[] counts = new int[]{
              0,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
              1, 1, 1, 1, 1, 1, 1, 1
      };
      int[] prices = new int[]{
              0, 20, 20, 20, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 10, 15, 10, 10, 10, 10, 10, 10, 12, 10, 10,
              10, 12, 12, 15
      };

      if (index > 0) {
          purchaseCount = counts[index];
          return prices[index];
      } else {
          String[] menuItems = new String[itemIndices.length - 1];
          for (int i = 1; i < itemIndices.length; i++) {
              menuItems[i - 1] = ConfigConstants.ingredientNames[itemIndices[i]] + "X" + counts[i] + "=" + prices[i] + "烽火币";
          }

          ingredientMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          ingredientMenu.build();
          ingredientMenu.show();
          screenState = 80;
          return 0;
      }
  }

/**
 * Effect names and costs are kept in this method, not in ConfigConstants; entry 0 of both is
 * padding, as in the other shops. Opens state 81, which openShop reaches through its default case.
 */
final public int openTicketMenu(int index) {
      String[] effectNames = new String[]{
              "",
              "迷宫中复活满血",
              "逃出迷宫",
              "降低遇敌机率",
              "提高遇敌机率",
              "宿营复活满血",
              "技能加10经验",
              "技能加20经验",
              "技能加30经验",
              "20场战斗金钱翻倍",
              "诺亚硬币"
      };
      int[] effectCosts = new int[]{
              0, 6, 5, 5, 5, 8, 5, 7, 10, 5, 3
      };

      // Ticket effects return their price only; purchaseCount is not changed.
      if (index > 0) {
          return effectCosts[index];
      } else {
          String[] menuItems = new String[effectNames.length - 1];
          for (int i = 1; i < effectNames.length; i++) {
              menuItems[i - 1] = effectNames[i] + "=" + effectCosts[i] + "烽火币";
          }

          effectMenu = new Menu(null, menuItems, 0, 0, 8, 1, 220);
          effectMenu.build();
          effectMenu.show();
          screenState = 81;
          return 0;
      }
  }

   /**
    * Queues one Animation of count particles starting at x, y. The fire set has two images and the
    * other set three. With multi 0 one image is picked at random for every particle; otherwise the
    * whole set is passed. The images are loaded from resources on every call.
    */
   final public void spawnParticles(int x, int y, int count, int type, int multi, int lifetime, boolean isFire) {
      String[] imageFiles;
      if (isFire) {
          imageFiles = new String[]{
                  "/h1.png", "/h2.png"
          };
      } else {
          imageFiles = new String[]{
                  "/b1.png", "/b2.png", "/b3.png"
          };
      }
      Animation animation;
      if (multi == 0) {
          int imageIndex = Math.abs(random.nextInt() % imageFiles.length);
          Image img = Animation.loadImage(imageFiles[imageIndex]);
          animation = new Animation(img, count, lifetime);
          animation.play(0, 4);
      } else {
          Image[] images = new Image[imageFiles.length];

          for (int i = 0; i < images.length; i++) {
              images[i] = Animation.loadImage(imageFiles[i]);
          }

          animation = new Animation(images, count, lifetime);
          animation.play(2, 2);
      }

      // Each particle gets a horizontal speed from -19 to 19 and a life from 0 to type - 1.
      // Non-fire particles get a vertical speed of 0 or less, fire ones from -19 to 19. type must
      // not be 0, or the modulus throws ArithmeticException.
      for (int i = 0; i < count; i++) {
          int speedX;
          int speedY;
          int life;
          if (!isFire) {
              speedX = random.nextInt() % 20;
              speedY = -1 * Math.abs(random.nextInt() % 20);
              life = Math.abs(random.nextInt() % type);
          } else {
              speedX = random.nextInt() % 20;
              speedY = random.nextInt() % 20;
              life = Math.abs(random.nextInt() % type);
          }

          animation.addParticle(i, x, y, speedX, speedY, life);
      }

      // From here tick advances the animation and removes it when it is finished, and the battle
      // turn waits for that.
      effectQueue.add(animation, false);
  }

 /**
  * Evaluates a condition such as "gs]3&&ark1=1" against entryValues, recursing on "&&" and "||"
  * and comparing single terms with one operator.
  */
 public final boolean evalCondition(String condition) {
      // An "&&" is split first, at its first occurrence, so "||" binds tighter: "a=1||b=2&&c=3"
      // means (a=1||b=2) && c=3. Chains split at the leftmost operator, so "x&&y&&z" is x &&
      // (y&&z). Both halves are trimmed before they are evaluated.
      int andIndex = condition.indexOf("&&");
      int orIndex = condition.indexOf("||");
      if (andIndex >= 0 || orIndex >= 0) {
          if (andIndex > 0) {
              String leftPart = condition.substring(0, andIndex).trim();
              String rightPart = condition.substring(andIndex + 2, condition.length()).trim();

              if (this.evalCondition(leftPart) && this.evalCondition(rightPart)) {
                  return true;
              } else {
                  return false;
              }
          } else if (orIndex > 0) {
              String leftPart = condition.substring(0, orIndex).trim();
              String rightPart = condition.substring(orIndex + 2, condition.length()).trim();

              if (!this.evalCondition(leftPart) && !this.evalCondition(rightPart)) {
                  return false;
              } else {
                  return true;
              }
          }

          return false;
      } else {
          boolean returnValue = true;
          int leftValue = 0;
          int rightValue = 0;
          int operator = 0;
          int opIndex = 0;
          // Operators are one character each and are tried in this list order, not by position.
          // "!" means not equal, "]" at least and "[" at most, so "gs]3" is true when gs is 3 or
          // more.
          String[] opStrings = new String[]{"<", "=", ">", "!", "]", "["};

          int i;
          for (i = 0; i < opStrings.length; ++i) {
              opIndex = condition.indexOf(opStrings[i]);
              if (opIndex >= 0) {
                  operator = i;
                  break;
              }
          }

          // A term with no operator is false.
          if (opIndex < 0) {
              return false;
          }

          // The sides are not trimmed here, so spaces around an operator make a name unknown. An
          // unknown name on the left reads as 0.
          leftValue = this.getValueByName(condition.substring(0, opIndex));
          String token = condition.substring(opIndex + 1, condition.length());
          // A right side that names an entry compares against that entry's value. Otherwise it is
          // parsed as a number, and text that is neither counts as 0.
          if (this.indexOfName(token) == -1) {
              rightValue = parseIntSafe(condition.substring(opIndex + 1, condition.length()));
          } else {
              rightValue = this.getValueByName(token);
          }

              switch(operator) {
                  case 0:
                      if (leftValue < rightValue) {
                          returnValue = true;
                      } else {
                          returnValue = false;
                      }
                      break;
                  case 1:
                      if (leftValue == rightValue) {
                          returnValue = true;
                      } else {
                          returnValue = false;
                      }
                      break;
                  case 2:
                      if (leftValue > rightValue) {
                          returnValue = true;
                      } else {
                          returnValue = false;
                      }
                      break;
                  case 3:
                      if (leftValue != rightValue) {
                          returnValue = true;
                      } else {
                          returnValue = false;
                      }
                      break;
                  case 4:
                      if (leftValue >= rightValue) {
                          returnValue = true;
                      } else {
                          returnValue = false;
                      }
                      break;
                  case 5:
                      if (leftValue <= rightValue) {
                          returnValue = true;
                      } else {
                          returnValue = false;
                      }
                      break;
                  default:
                      returnValue = true;
              }

              return returnValue;
      }
  }

  /**
   * Case-insensitive linear search. An absent name and a stored 0 both give 0; indexOfName is how
   * the two are told apart.
   */
  public final int getValueByName(String name) {
      int result = 0;

      for (int i = 0; i < entryCount; ++i) {
          int cmp = entryIds[i].toLowerCase().compareTo(name.toLowerCase());
          if (cmp == 0) {
              result = entryValues[i];
              break;
          }
      }

      return result;
  }

 /**
  * The same search, returning the position, or -1 when the name is absent.
  */
 public final int indexOfName(String name) {
      int result = -1;

      for (int i = 0; i < entryCount; ++i) {
          int cmp = entryIds[i].toLowerCase().compareTo(name.toLowerCase());
          if (cmp == 0) {
              result = i;
              break;
          }
      }

      return result;
  }

/**
 * Any text Integer.valueOf rejects gives 0, null included. Surrounding spaces are not trimmed, so
 * " 2" also gives 0.
 */
public static int parseIntSafe(String input) {
      int result = 0;

      try {
          result = Integer.valueOf(input).intValue();
      } catch (Exception e) {
      }

      return result;
  }
 /**
  * Drops the first character of rawData, trims the rest and appends a comma so the last field also
  * ends in a delimiter, then returns field index counting from 1. For "#3,ark1,true", field 2 is
  * "ark1". An empty remainder, a null rawData, or a field well past the end gives null.
  */
 public static String extractField(String rawData, int index) {
      try {
          String line = rawData.substring(1, rawData.length()).trim();
          if (line.length() <= 0) {
              return null;
          } else {
              line = line + ",";
              return getToken(line, index, ",");
          }
      } catch (Exception e) {
          return null;
      }
  }

  // returns field number fieldNumber (1-based) of raw split by delimiter
  public static String getToken(String raw, int fieldNumber, String delimiter) {
      // start is found by skipping fieldNumber-1 delimiters. end is the next delimiter after that
      // field, or the end of the string. For "a,b,c," with fieldNumber 2: start is 2, end is 3,
      // giving "b".
      int start;
      // The field just after the last delimiter comes back as an empty string. Any field beyond
      // that leaves start at -1, so substring throws.
      if (fieldNumber != 1) {
          int searchFrom = 0;
          int loopCounter = 1;
          do {
              int found = raw.indexOf(delimiter, searchFrom);
              ++loopCounter;
              if (found == -1) {
                  searchFrom = -1;
                  break;
              }
              searchFrom = found + delimiter.length();
          } while (loopCounter != fieldNumber);
          start = searchFrom;
      } else {
          start = 0;
      }

      int end;
      int tokenCount = 0;
      int searchPos = 0;
      // The end search counts delimiters again from the start of raw, independent of the start
      // search above.
      while (true) {
          int index = raw.indexOf(delimiter, searchPos);
          ++tokenCount;
          if (-1 == index) {
              end = raw.length();
              break;
          }
          if (tokenCount == fieldNumber) {
              end = index;
              break;
          }
          searchPos = index + delimiter.length();
      }

      return raw.substring(start, end);
  }
  /**
   * True only for a field that reads "true" in any case. Other text, a missing field or a null
   * data string give false.
   */
  public final boolean getBoolField(String data, int index) {
      try {
          String valueString = extractField(data, index).toLowerCase();
          return valueString.compareTo("true") == 0;
      } catch (Exception e) {
          return false;
      }
  }

public final int getIntField(String data, int index) {
      try {
          String strValue = extractField(data, index).trim();
          // A field naming an entry gives that entry's value; otherwise the trimmed field is parsed
          // as a number. Any failure gives 0.
          return this.indexOfName(strValue) >= 0 ? this.getValueByName(strValue) : parseIntSafe(strValue);
      } catch (Exception e) {
          return 0;
      }
  }

 /**
  * An account name longer than four characters counts as registered, the same test hasAccountName
  * uses, and gets three items; otherwise there are two. chooseRow acts on an item's text, not its
  * row, so the two lists can differ in order.
  */
 final public void openAccountMenu() {
       String[] items;
      if (accountName != null && accountName.length() > 4) {
          items = new String[]{"帐户充值", "查询烽火币", "资费说明"};
          accountMenu = new Menu(null, items, 0, 0, 3, 1, 160);
      } else {
          items = new String[]{"注册帐号", "资费说明"};
          accountMenu = new Menu(null, items, 0, 0, 2, 1, 120);
      }

      accountMenu.build();
      accountMenu.show();
      screenState = 82;
  }

/**
 * chooseRow turns row r of this menu into shop state 73 + r, so the nine labels must stay in the
 * order of the shops 73 to 81.
 */
public final void openCategoryMenu() {
      String[] items = new String[]{"道具消耗类", "食材类", "料理成品类", "特殊合成类", "宝石类", "魔法书类", "料理方法类", "装备类", "特殊效果类"};
      categoryMenu = new Menu(null, items, 0, 0, items.length, 1, 160);
      categoryMenu.build();
      categoryMenu.show();
      screenState = 69;
  }

 /**
  * Draws the effect named by BattleState.effectId for the current frame. In most cases, near
  * effects draw in phases 0, 1 and 4 and far effects in 2 and 3. Phases 1 and 3 cover every target
  * and the others cover one, while onAllySide picks which side's units are looped. Targets are
  * centred on their slot's x and stand on its y, so most draws subtract half the image width and
  * the full height. Some cases queue Animations at set frames instead, and some call setPending.
  */
 final void drawEffects(Graphics graphics) {
    switch (BattleState.effectId) {
      case 0:
      case 11:
      case 13:
      case 14:
      case 28:
      case 30:
      case 31:
      case 52: {
        // Two images alternate every three frames: frames 0 to 2 show image 0, frames 3 to 5 image
        // 1, and so on.
        int imageIndex = (frame / 3) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            // In the single-target phases the loop index is replaced by the selected slot, and the
            // loop leaves after that one draw. Only the all-targets phase walks every slot. The
            // later cases repeat this pattern.
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.enemyDead[target]) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight() + 4);
                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight() + 4);
              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      }
      // A three-step flash: image 0 up to frame 3, image 1 for frames 4 to 6, image 0 again for 7
      // and 8, and nothing from frame 9 on. On enemies it is drawn 5 px lower than on allies.
      case 1:
        if (BattleState.onAllySide) {
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.enemyDead[target]) {
                if (frame < 4) {
                  drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() + 5);
                } else if (frame < 7) {
                  drawImage(graphics, BattleState.effectImages[1], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() + 5);
                } else if (frame < 9) {
                  drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() + 5);
                }

                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              if (frame < 4) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
              } else if (frame < 7) {
                drawImage(graphics, BattleState.effectImages[1], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight());
              } else if (frame < 9) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
              }

              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      case 2:
      case 25: {
        int imageIndex = frame / 3 % 2;
        int distanceX = 0;
        int distanceY = 0;
        // Only the far phases draw here. One of two images shows on each frame, switching every
        // three frames.
        if (BattleState.phase == 2 || BattleState.phase == 3) {
          if (BattleState.onAllySide) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                distanceX = sourceX - (BattleLayout.allyOriginX + offsetX[target]);
                distanceY = sourceY - (BattleLayout.allyOriginY + offsetY[target]);
                // The image moves from the source point to the target over ten frames: at frame 0
                // it sits on sourceX/sourceY, and at frame 10 it is at the target origin.
                drawImage(graphics, BattleState.effectImages[imageIndex], sourceX - frame * distanceX / 10 - BattleState.effectImages[imageIndex].getWidth() / 2, sourceY - frame * distanceY / 10 - BattleState.effectImages[imageIndex].getHeight());
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          } else {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedAlly;
              }

              if (!BattleState.enemyDead[target]) {
                distanceX = sourceX - (BattleLayout.enemyOriginX + offsetX[target]);
                distanceY = sourceY - (BattleLayout.enemyOriginY + offsetY[target]);
                drawImage(graphics, BattleState.effectImages[imageIndex], sourceX - frame * distanceX / 10 - BattleState.effectImages[imageIndex].getWidth() / 2, sourceY - frame * distanceY / 10 - BattleState.effectImages[imageIndex].getHeight());
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        }

        return;
      }
      case 3: {
        // The image switches every five frames. Both images are placed using image 0's height, so
        // they share one top edge.
        int imageIndex = (frame / 5) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        // From frame 6 on, setPending(5) is called every frame, whatever the phase or side.
        if (frame > 5) {
          setPending(5);
        }

        return;
      }
      case 4: {
        // As the plain far effect, but the image switches every two frames.
        int imageIndex = (frame / 2) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight());
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight());
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 5: {
        // As the plain far effect, drawn 5 px lower.
        int imageIndex = (frame / 5) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight() + 5);
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight() + 5);
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 6:
      case 7:
      case 17:
      case 18:
      case 19:
      case 22:
      case 26:
      case 34:
      case 35:
      case 36:
      case 38:
      case 39:
      case 41:
      case 43:
      case 47:
      case 48:
      case 54: {
        // The plain far effect: two images switching every five frames, centred on the target and
        // standing on it.
        int imageIndex = (frame / 5) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight());
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight());
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 8:
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                // Image 0 drops 10 px a frame: at frame 0 it is 60 px above the target, and at
                // frame 6 it stands on it. After that, image 1 is centred on a point 4 px above
                // the target's y, and setPending(5) is called each frame.
                if (frame <= 6) {
                  drawImage(graphics, BattleState.effectImages[0], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - (6 - frame) * 10 - BattleState.effectImages[0].getHeight());
                } else {
                  setPending(5);
                  drawImage(graphics, BattleState.effectImages[1], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() / 2 - 4);
                }

                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              if (frame <= 6) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - (6 - frame) * 10 - BattleState.effectImages[0].getHeight());
              } else {
                setPending(5);
                drawImage(graphics, BattleState.effectImages[1], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() / 2 - 4);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      case 9: {
        int imageIndex = (frame / 3) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.enemyDead[target]) {
                // Image 0 shows for frames 0 to 3; after that images 1 and 2 alternate every three
                // frames. Frame 4 gives (4 / 3) % 2 = 1 and so image 2; frame 6 gives 0 and so
                // image 1. This case needs three effect images.
                if (frame < 4) {
                  drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() + 4);
                } else {
                  drawImage(graphics, BattleState.effectImages[imageIndex + 1], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex + 1].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[imageIndex + 1].getHeight() + 4);
                }

                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              if (frame < 4) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() + 4);
              } else {
                drawImage(graphics, BattleState.effectImages[imageIndex + 1], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex + 1].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[imageIndex + 1].getHeight() + 4);
              }

              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      }
      case 10:
      case 27: {
        // Both images are placed using image 1's height, so they share one top edge.
        int imageIndex = (frame / 3) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.enemyDead[target]) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight());
                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight());
              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      }
      case 12:
      case 29: {
        int imageIndex = (frame / 5) % 2;
        if (BattleState.onAllySide) {
          // Each enemy slot and image has a fixed anchor, read at (slot * 2) + image. For example,
          // slot 1 with image 1 reads entry 3 and subtracts 24 and 34 from the slot point. On
          // enemies the images' own sizes play no part.
          int[] anchorX = new int[] {15, 26, 15, 24, 14, 25};
          int[] anchorY = new int[] {29, 30, 32, 34, 33, 35};
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.enemyDead[target]) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - anchorX[(target << 1) + imageIndex], BattleLayout.enemyOriginY + offsetY[target] - anchorY[(target << 1) + imageIndex]);
                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              // On allies the y comes from the height of the ally's own first frame, 4 px lower.
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.allies[target].images[0].getHeight() + 4);
              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      }
      case 15:
      case 32: {
        // The two images swap every two frames. firstIndex and secondIndex always differ, so both
        // images show at once at fixed offsets from the target.
        int firstIndex = (frame / 2) % 2;
        int secondIndex = (frame / 2 + 1) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                drawImage(graphics, BattleState.effectImages[firstIndex], BattleLayout.allyOriginX + offsetX[target] - 10, BattleLayout.allyOriginY + offsetY[target] - 10);
                drawImage(graphics, BattleState.effectImages[secondIndex], BattleLayout.allyOriginX + offsetX[target] - 4, BattleLayout.allyOriginY + offsetY[target] - 30);
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[firstIndex], BattleLayout.enemyOriginX + offsetX[target] - 10, BattleLayout.enemyOriginY + offsetY[target] - 10);
              drawImage(graphics, BattleState.effectImages[secondIndex], BattleLayout.enemyOriginX + offsetX[target] - 4, BattleLayout.enemyOriginY + offsetY[target] - 30);
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 16:
      case 33: {
        // Nothing is drawn directly. On frames 2 and 4, three still particles of image 0 are
        // queued at offsets 0 to 2 and then 3 to 5, with lives 2 and 3. On frame 7, three
        // particles of image 1 at offsets 3 to 5 get a vertical speed of -5 to -9 and life 4.
        int[] particleOffsetX = new int[] {20, 4, -4, 16, 5, -1};
        int[] particleOffsetY = new int[] {42, 58, 34, 43, 29, 51};
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                if (frame == 2) {
                  Animation animation = new Animation(BattleState.effectImages[0], 3, 1);

                  for (int p = 0; p < 3; ++p) {
                    animation.addParticle(p, BattleLayout.allyOriginX + offsetX[target] - particleOffsetX[p], BattleLayout.allyOriginY + offsetY[target] - particleOffsetY[p], 0, 0, 2);
                  }

                  effectQueue.add(animation, false);
                }

                if (frame == 4) {
                  Animation animation = new Animation(BattleState.effectImages[0], 3, 1);

                  for (int p = 0; p < 3; ++p) {
                    animation.addParticle(p, BattleLayout.allyOriginX + offsetX[target] - particleOffsetX[p + 3], BattleLayout.allyOriginY + offsetY[target] - particleOffsetY[p + 3], 0, 0, 3);
                  }

                  effectQueue.add(animation, false);
                }

                if (frame == 7) {
                  Animation animation = new Animation(BattleState.effectImages[1], 3, 1);

                  for (int p = 0; p < 3; ++p) {
                    animation.addParticle(p, BattleLayout.allyOriginX + offsetX[target] - particleOffsetX[p + 3], BattleLayout.allyOriginY + offsetY[target] - particleOffsetY[p + 3], 0, -(Math.abs(random.nextInt() % 5) + 5), 4);
                  }

                  effectQueue.add(animation, false);
                }

                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              if (frame == 2) {
                Animation animation = new Animation(BattleState.effectImages[0], 3, 1);

                for (int p = 0; p < 3; ++p) {
                  animation.addParticle(p, BattleLayout.enemyOriginX + offsetX[target] - particleOffsetX[p], BattleLayout.enemyOriginY + offsetY[target] - particleOffsetY[p], 0, 0, 2);
                }

                effectQueue.add(animation, false);
              }

              if (frame == 4) {
                Animation animation = new Animation(BattleState.effectImages[0], 3, 1);

                for (int p = 0; p < 3; ++p) {
                  animation.addParticle(p, BattleLayout.enemyOriginX + offsetX[target] - particleOffsetX[p + 3], BattleLayout.enemyOriginY + offsetY[target] - particleOffsetY[p + 3], 0, 0, 3);
                }

                effectQueue.add(animation, false);
              }

              if (frame == 7) {
                Animation animation = new Animation(BattleState.effectImages[1], 3, 1);

                for (int p = 0; p < 3; ++p) {
                  animation.addParticle(p, BattleLayout.enemyOriginX + offsetX[target] - particleOffsetX[p + 3], BattleLayout.enemyOriginY + offsetY[target] - particleOffsetY[p + 3], 0, -(Math.abs(random.nextInt() % 5) + 5), 4);
                }

                effectQueue.add(animation, false);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 20:
      case 21: {
        int imageIndex = (frame / 3) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (showAll || !BattleState.enemyDead[target]) {
                // Centred vertically on a point half of image 1's height above the target: y =
                // origin - h1 / 2 - h / 2. On the enemy side, showAll also draws on fallen
                // enemies.
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() / 2 - BattleState.effectImages[imageIndex].getHeight() / 2);
                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() / 2 - BattleState.effectImages[imageIndex].getHeight() / 2);
              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      }
      case 23:
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                // Frame 2 scatters six particles of image 0 in a box starting 40 px left of and 30
                // px above the target. They move at (-4, 9) on allies and (4, 9) on enemies, and
                // each starts 4 px across and 9 px up per life point, against its direction of
                // travel. Frames 9 and 11 add four and then three still particles of image 1 and
                // call setPending(4).
                if (frame == 2) {
                  Animation animation = new Animation(BattleState.effectImages[0], 6, 1);

                  for (int p = 0; p < 6; ++p) {
                    int baseX = BattleLayout.allyOriginX + offsetX[target] - 40;
                    int baseY = BattleLayout.allyOriginY + offsetY[target] - 30;
                    int life = Math.abs(random.nextInt() % 5) + 3;
                    animation.addParticle(p, baseX + Math.abs(random.nextInt() % 50) + (life << 2), baseY + Math.abs(random.nextInt() % 60) - life * 9, -4, 9, life);
                  }

                  effectQueue.add(animation, false);
                }

                if (frame == 9) {
                  setPending(4);
                  Animation animation = new Animation(BattleState.effectImages[1], 4, 1);

                  for (int p = 0; p < 4; ++p) {
                    int baseX = BattleLayout.allyOriginX + offsetX[target] - 40;
                    int baseY = BattleLayout.allyOriginY + offsetY[target] - 30;
                    int life = Math.abs(random.nextInt() % 3) + 1;
                    animation.addParticle(p, baseX + Math.abs(random.nextInt() % 45), baseY + Math.abs(random.nextInt() % 35), 0, 0, life);
                  }

                  effectQueue.add(animation, false);
                }

                if (frame == 11) {
                  setPending(4);
                  Animation animation = new Animation(BattleState.effectImages[1], 3, 1);

                  for (int p = 0; p < 3; ++p) {
                    int baseX = BattleLayout.allyOriginX + offsetX[target] - 40;
                    int baseY = BattleLayout.allyOriginY + offsetY[target] - 30;
                    int life = Math.abs(random.nextInt() % 2) + 1;
                    animation.addParticle(p, baseX + Math.abs(random.nextInt() % 45), baseY + Math.abs(random.nextInt() % 35), 0, 0, life);
                  }

                  effectQueue.add(animation, false);
                }

                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              if (frame == 2) {
                Animation animation = new Animation(BattleState.effectImages[0], 6, 1);

                for (int p = 0; p < 6; ++p) {
                  int baseX = BattleLayout.enemyOriginX + offsetX[target] - 40;
                  int baseY = BattleLayout.enemyOriginY + offsetY[target] - 30;
                  int life = Math.abs(random.nextInt() % 5) + 3;
                  animation.addParticle(p, baseX + Math.abs(random.nextInt() % 50) - (life << 2), baseY + Math.abs(random.nextInt() % 60) - life * 9, 4, 9, life);
                }

                effectQueue.add(animation, false);
              }

              if (frame == 9) {
                setPending(4);
                Animation animation = new Animation(BattleState.effectImages[1], 4, 1);

                for (int p = 0; p < 4; ++p) {
                  int baseX = BattleLayout.enemyOriginX + offsetX[target] - 40;
                  int baseY = BattleLayout.enemyOriginY + offsetY[target] - 30;
                  int life = Math.abs(random.nextInt() % 3) + 1;
                  animation.addParticle(p, baseX + Math.abs(random.nextInt() % 45), baseY + Math.abs(random.nextInt() % 35), 0, 0, life);
                }

                effectQueue.add(animation, false);
              }

              if (frame == 11) {
                setPending(4);
                Animation animation = new Animation(BattleState.effectImages[1], 3, 1);

                for (int p = 0; p < 3; ++p) {
                  int baseX = BattleLayout.enemyOriginX + offsetX[target] - 40;
                  int baseY = BattleLayout.enemyOriginY + offsetY[target] - 30;
                  int life = Math.abs(random.nextInt() % 2) + 1;
                  animation.addParticle(p, baseX + Math.abs(random.nextInt() % 45), baseY + Math.abs(random.nextInt() % 35), 0, 0, life);
                }

                effectQueue.add(animation, false);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      case 24:
      case 46: {
        int imageIndex = (frame / 5) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 2 || BattleState.phase == 3) {
            for (int target = 0; target < BattleState.allies.length; ++target) {
              if (BattleState.phase != 3) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.allies[target].dead) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
                if (BattleState.phase != 3) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        // setPending(4) runs on every frame that shows image 1: frames 5 to 9, then 15 and on.
        if (imageIndex == 1) {
          setPending(4);
        }

        return;
      }
      case 37: {
        // Placed like effects 10 and 27, using image 1's height for both images.
        int imageIndex = (frame / 3) % 2;
        if (BattleState.onAllySide) {
          if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (BattleState.phase != 1) {
                target = BattleState.selectedEnemy;
              }

              if (!BattleState.enemyDead[target]) {
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight());
                if (BattleState.phase != 1) {
                  break;
                }
              }
            }
          }
        } else if (BattleState.phase == 0 || BattleState.phase == 1 || BattleState.phase == 4) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 1) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.allies[target].dead) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[imageIndex].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight());
              if (BattleState.phase != 1) {
                break;
              }
            }
          }
        }

        return;
      }
      // Drawn only on enemies in the far phases, right-aligned to the slot's x using image 1's
      // width.
      case 40: {
        int imageIndex = (frame / 5) % 2;
        if (!BattleState.onAllySide && (BattleState.phase == 2 || BattleState.phase == 3)) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth(), BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight());
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      // Enemy targets only, in the far phases. Frame 1 launches image 0 from 15 px above the
      // source, with a fifth of the distance as its speed and life 5. Frames 6 and 9 place images
      // 1 and 2 above the target with negative vertical speeds.
      case 42:
        if (BattleState.phase == 2 || BattleState.phase == 3) {
          int distanceX = 0;
          int distanceY = 0;

          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              distanceX = offsetX[target] + BattleLayout.enemyOriginX - sourceX;
              distanceY = offsetY[target] + BattleLayout.enemyOriginY - sourceY - 15;
              if (frame == 1) {
                Animation animation = new Animation(BattleState.effectImages[0], 1, 1);
                animation.addParticle(0, sourceX, sourceY - 15, distanceX / 5, distanceY / 5, 5);
                effectQueue.add(animation, false);
              }

              if (frame == 6) {
                Animation animation = new Animation(BattleState.effectImages[1], 1, 1);
                animation.addParticle(0, offsetX[target] + BattleLayout.enemyOriginX - BattleState.effectImages[1].getWidth() / 2, offsetY[target] + BattleLayout.enemyOriginY - 25, 0, -1, 3);
                effectQueue.add(animation, false);
              }

              if (frame == 9) {
                Animation animation = new Animation(BattleState.effectImages[2], 1, 1);
                animation.addParticle(0, offsetX[target] + BattleLayout.enemyOriginX - BattleState.effectImages[2].getWidth() / 2, offsetY[target] + BattleLayout.enemyOriginY - 30, 0, -3, 3);
                effectQueue.add(animation, false);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      // Timed by frame in any phase. Frames 0 and 1 show the top half of image 0 through a clip, 2
      // and 3 all of it, 4 to 7 image 1, and 8 to 13 image 2 with setPending(5); from frame 14
      // nothing shows. The clip is reset to the full screen afterwards, not to what it was before.
      case 44: {
        int step = frame;
        if (BattleState.onAllySide) {
          for (int target = 0; target < BattleState.allies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedEnemy;
            }

            if (!BattleState.allies[target].dead) {
              if (step >= 0 && step < 2) {
                graphics.setClip(BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 10, BattleState.effectImages[0].getWidth(), BattleState.effectImages[0].getHeight() / 2);
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 10);
                graphics.setClip(0, 0, screenWidth, screenHeight);
              }

              if (step >= 2 && step < 4) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 10);
              }

              if (step >= 4 && step < 8) {
                drawImage(graphics, BattleState.effectImages[1], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() / 2 - 10);
              }

              if (step >= 8 && step < 14) {
                setPending(5);
                drawImage(graphics, BattleState.effectImages[2], BattleLayout.allyOriginX + offsetX[target] - BattleState.effectImages[2].getWidth() / 2, BattleLayout.allyOriginY + offsetY[target] - BattleState.effectImages[2].getHeight() / 2 - 10);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        } else {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              if (step >= 0 && step < 2) {
                graphics.setClip(BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 10, BattleState.effectImages[0].getWidth(), BattleState.effectImages[0].getHeight() / 2);
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 10);
                graphics.setClip(0, 0, screenWidth, screenHeight);
              }

              if (step >= 2 && step < 4) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 10);
              }

              if (step >= 4 && step < 8) {
                drawImage(graphics, BattleState.effectImages[1], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[1].getHeight() / 2 - 10);
              }

              if (step >= 8 && step < 14) {
                setPending(5);
                drawImage(graphics, BattleState.effectImages[2], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[2].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[2].getHeight() / 2 - 10);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 45: {
        // Switches image every frame and slides in diagonally. x starts 40 px left of a
        // right-aligned spot and gains 10 px a frame; y starts 48 px higher and gains 12. Both
        // reach the spot at frame 4 and keep going after it.
        int imageIndex = frame % 2;
        if (!BattleState.onAllySide && (BattleState.phase == 2 || BattleState.phase == 3)) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() - 40 + 10 * frame, BattleLayout.enemyOriginY + offsetY[target] - 15 - BattleState.effectImages[1].getHeight() - 48 + 12 * frame);
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 49: {
        int imageIndex = (frame / 2) % 2;
        if (BattleState.phase == 2 || BattleState.phase == 3) {
          int distanceX = 0;
          int distanceY = 0;

          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              distanceX = offsetX[target] + BattleLayout.enemyOriginX - sourceX;
              distanceY = offsetY[target] + BattleLayout.enemyOriginY - sourceY - 15;
              // Travels from the source toward a point 15 px above a right-aligned spot, in steps
              // of distance / 5. Integer division can leave it short at frame 5: a distance of 53
              // moves 10 px a frame and stops 3 px away.
              drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[1].getWidth() - distanceX + distanceX / 5 * frame, BattleLayout.enemyOriginY + offsetY[target] - 15 - BattleState.effectImages[1].getHeight() - distanceY + distanceY / 5 * frame);
              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      case 50:
        if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              // Falls 10 px a frame from 50 px above and lands at frame 5. From frame 6 it stays,
              // and setPending(5) runs each frame.
              if (frame <= 5) {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight() - 50 + 10 * frame);
              } else {
                drawImage(graphics, BattleState.effectImages[0], BattleLayout.enemyOriginX + offsetX[target] - BattleState.effectImages[0].getWidth() / 2, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[0].getHeight());
                setPending(5);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      case 51:
        if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              if (frame <= 5) {
                // Centred horizontally on the screen and within its top 160 px, whatever the
                // target. The target loop only decides whether it draws and how many times.
                drawImage(graphics, BattleState.effectImages[0], (screenWidth - BattleState.effectImages[0].getWidth()) / 2, (160 - BattleState.effectImages[0].getHeight()) / 2);
              } else {
                drawImage(graphics, BattleState.effectImages[1], (screenWidth - BattleState.effectImages[1].getWidth()) / 2, (160 - BattleState.effectImages[1].getHeight()) / 2);
                setPending(5);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      case 53: {
        int distanceX = 0;
        int distanceY = 0;
        if (BattleState.phase == 2 || BattleState.phase == 3) {
          for (int target = 0; target < BattleState.enemies.length; ++target) {
            if (BattleState.phase != 3) {
              target = BattleState.selectedAlly;
            }

            if (!BattleState.enemyDead[target]) {
              // The distance runs from the target to the source, so subtracting frame tenths of it
              // moves the drawing toward the target.
              distanceX = sourceX - (BattleLayout.enemyOriginX + offsetX[target]);
              distanceY = sourceY - (BattleLayout.enemyOriginY + offsetY[target]);
              // The ally listed first in turnOrder is drawn travelling toward the target over
              // ten frames. At frame 10 a burst of 40 fire particles is spawned where it lands.
              BattleState.allies[BattleState.turnOrder[0]].draw(graphics, sourceX - frame * distanceX / 10 - BattleLayout.allyOriginX, sourceY - frame * distanceY / 10 - BattleLayout.allyOriginY);
              if (frame == 10) {
                spawnParticles(sourceX - frame * distanceX / 10, sourceY - frame * distanceY / 10 - BattleState.allies[BattleState.turnOrder[0]].height / 2, 40, 20, 1, 1, true);
              }

              if (BattleState.phase != 3) {
                break;
              }
            }
          }
        }

        return;
      }
      // There is no phase check, so this draws on every frame of the turn. rise is (frame - 1) %
      // 4, lifting the images 0, 8, 16 or 24 px in turn; at frame 0 Java's remainder gives -1, so
      // they sit 8 px low.
      case 999:
        if (!useAltEffect) {
          int rise = (frame - 1) % 4;

          for (int n = 0; n < 6; ++n) {
            int imageIndex = Math.abs(random.nextInt() % 2);
            // The random horizontal spread is limited to half the gap between the enemy width and
            // the effect width. If the two widths are within one pixel of each other, that bound
            // is 0 and the images are not spread.
            int shift = (Math.abs(random.nextInt() % 2) == 0 ? -1 : 1) * Math.abs(random.nextInt() % Math.max(1, Math.abs((BattleState.enemies[BattleState.selectedEnemy].images[0].getWidth() - BattleState.effectImages[imageIndex].getWidth()) / 2)));
            drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[BattleState.selectedEnemy] + shift, BattleLayout.enemyOriginY + offsetY[BattleState.selectedEnemy] - BattleState.effectImages[imageIndex].getHeight() - (rise << 3));
          }
        } else {
          int rise = (frame - 1) % 4;

          for (int n = 0; n < 6; ++n) {
            int imageIndex = Math.abs(random.nextInt() % 2);

            for (int target = 0; target < BattleState.enemies.length; ++target) {
              if (showAll || !BattleState.enemyDead[target]) {
                int shift = (Math.abs(random.nextInt() % 2) == 0 ? -1 : 1) * Math.abs(random.nextInt() % Math.max(1, Math.abs((BattleState.enemies[target].images[0].getWidth() - BattleState.effectImages[imageIndex].getWidth()) / 2)));
                drawImage(graphics, BattleState.effectImages[imageIndex], BattleLayout.enemyOriginX + offsetX[target] + shift, BattleLayout.enemyOriginY + offsetY[target] - BattleState.effectImages[imageIndex].getHeight() - (rise << 3));
              }
            }
          }
        }

      // Effect 999 falls through into default and returns.
      default:
        return;
    }
  }

  /**
   * Finds which group in ConfigConstants.groupedIndexes holds the scene value from entry 0, taking
   * the first match; no match leaves group 0. inDungeon overrides the group and chooses the maze
   * track, and groups outside 1 to 3 get the default track.
   */
  public final void playSceneMusic() {
      int sceneValue = entryValues[0];
      int group = 0;

      search:
      for (int i = 0; i < ConfigConstants.groupedIndexes.length; ++i) {
          for (int j = 0; j < ConfigConstants.groupedIndexes[i].length; ++j) {
              if (sceneValue == ConfigConstants.groupedIndexes[i][j]) {
                  group = i;
                  break search;
              }
          }
      }

      String track;
      if (this.inDungeon) {
          track = "/mz.o";
      } else if (group == 1) {
          track = "/out.o";
      } else if (group == 2) {
          track = "/mz.o";
      } else if (group == 3) {
          track = "/room.o";
      } else {
          track = "/bg1.o";
      }

      musicPlayer.play(track, -1);
  }
  /**
   * Reads a 16-bit big-endian tile from a table of 14 tiles per row, after a header of stride
   * bytes. For example, y 1 and x 2 read bytes 34 and 35. The high byte keeps its sign, so values
   * from 0x8000 up come out negative.
   */
  public static int getMapTileA(int y, int x) {
      int index = y * 14 * stride + x * stride + stride;
	  return ConfigConstants.byteTableA[index] << 8 | ConfigConstants.byteTableA[index + 1] & 255;
  }

  /**
   * Same layout with 6 tiles per row: y 1 and x 2 read bytes 18 and 19.
   */
  public static int getMapTileB(int y, int x) {
      int index = y * 6 * stride + x * stride + stride;
	  return ConfigConstants.byteTableB[index] << 8 | ConfigConstants.byteTableB[index + 1] & 255;
  }
  // 增减金钱并限制在0到1000000之间，notify为真时显示提示
  public final void addGold(int count, boolean notify) {
    gold += count;
    if (gold < 0) { 
      gold = 0;
    }
    if (gold > 1000000) {
      gold = 1000000;
    }
    // The message reports count as asked, not the clamped change. With 5 gold, adding -10 leaves 0
    // but says 10 were lost. It uses showDialog, state 13.
    if (notify) {
      if (count < 0) {
        showDialog("提示:\n失去：" + count * -1 + "金币", 800);
      } else {
        showDialog("提示:\n得到：" + count + "金币", 800);
      }
    }
  }
  /**
   * Adds count to the stock of item id, clamped to 0..99. With notify it shows the change through
   * showMessage (state 28); as with gold, the message gives count and not the clamped change.
   */
  public final void addItem(int id, int count, boolean notify) {
    ConfigConstants.itemCounts[id] += count;
    if (ConfigConstants.itemCounts[id] > 99) {
      ConfigConstants.itemCounts[id] = 99;
    } else if (ConfigConstants.itemCounts[id] < 0) {
      ConfigConstants.itemCounts[id] = 0;
    }
    if (notify) {
      if (count < 0) {
        showMessage("提示:\n失去：" + ConfigConstants.itemNames[id] + " X " + count * (-1) + "个", 800);
      } else {
        showMessage("提示:\n得到：" + ConfigConstants.itemNames[id] + " X " + count + "个", 800);
      }
    }
  }
 /**
  * Opens an auto-closing box over the current screen. It returns there when the timer runs out or
  * a key passes the last page. Text is wrapped 55 px narrower than the screen. More than maxLines
  * lines stretch the timer to 1000000 hundredths, about 10000 s, so keys page through such a text
  * instead.
  */
 final public void showMessage(String message, int duration) {
        savedState = screenState;
        messageTimer = duration;
        messageIndex = 0;
        messageLines = wrapText(message, screenWidth - 55);
        int lines = messageLines.length;
        if (messageLines.length > maxLines) {
            messageTimer = 1000000;
            lines = maxLines;
        }
        // The box sits 8 px from the left edge, is 26 px narrower than the screen, and shows at
        // most maxLines rows.
        messageMenu = new Menu(null, messageLines, 8, 0, lines, 1, screenWidth - 26);
        messageMenu.build();
        messageMenu.show();
        messageMenu.autoClose = true;
        messageMenu.fullWidth = true;
        screenState = 28;
        pauseTicks = 4;
    }
    /**
     * Identical to showMessage except that it enters state 13 instead of 28. tick, paint and
     * keyPressed treat the two states the same.
     */
    final public void showDialog(String message, int duration) {
        savedState = screenState;
        messageTimer = duration;
        messageIndex = 0;
        messageLines = wrapText(message, screenWidth - 55);
        int lines = messageLines.length;
        if (messageLines.length > maxLines) {
            messageTimer = 1000000;
            lines = maxLines;
        }
        messageMenu = new Menu(null, messageLines, 8, 0, lines, 1, screenWidth - 26);
        messageMenu.build();
        messageMenu.show();
        messageMenu.autoClose = true;
        messageMenu.fullWidth = true;
        screenState = 13;
        pauseTicks = 4;
    }
   public static void setPauseTicks(int ticks) {
        pauseTicks = ticks;
    }
     /**
      * Opens a connection first, which switches to the connecting screen, then queues the login
      * packet: 0, flag 0, code 23, serverSeq, 171, clientVersion and channel. A successful reply
      * to code 23 sets serverSeq in endRequest. If building the packet throws, nothing is queued
      * and the screen stays on 71 until the stream reports done.
      */
     final void sendLogin(int requestType) {
	 this.connect();
	 this.requestCode = 23;
	 this.requestFlag = 0;
	 try {
	 ByteWriter writer = new ByteWriter();
	 writer.writeInt(0);
	 writer.writeInt(this.requestFlag);
	 writer.writeInt(this.requestCode);
	 writer.writeInt(this.serverSeq);
	 writer.writeInt(171);
	 writer.writeString(this.clientVersion);
	 writer.writeInt(this.channel);
	 writer.out.flush();
	 sendBytes(writer.toBytes());
	 writer.close();
	 } catch (Exception e) {
	 }
	}
 final void sendPurchase(int code, int amount) {
    connect();
    requestCode = code;
    // Here 171 goes in the flag slot and the caller's code becomes the request code. This is the
    // reverse of sendLogin, where 171 comes after the sequence number.
    requestFlag = 171;
    try {
        // Field order: 0, 171, code, accountName, a fixed string, amount, clientVersion, channel,
        // Session.instance.accountSeq and serverSeq. chooseRow sends 10 as the top-up amount, 0
        // for a query and the shop price for a purchase.
        ByteWriter buffer = new ByteWriter();
        buffer.writeInt(0);
        buffer.writeInt(requestFlag);
        buffer.writeInt(code);
        buffer.writeString(accountName);
        buffer.writeString("123456");
        buffer.writeInt(amount);
        buffer.writeString(clientVersion);
        buffer.writeInt(channel);
        buffer.writeInt(Session.instance.accountSeq);
        buffer.writeInt(serverSeq);
        buffer.out.flush();
        sendBytes(buffer.toBytes());
        buffer.close();
    } catch (Exception exception) {
        return;
    }
}

 /**
  * Queues code 2 with the new name and password, followed by accountSeq, serverSeq, 171,
  * clientVersion and channel. A reply with code 2 and status 0 makes the returned text the account
  * name in endRequest.
  */
 final void sendRegister(int i, String name, String password) {
        connect();
        requestFlag = 0;
        requestCode = 0x2;
        try {
            ByteWriter buffer = new ByteWriter();
            buffer.writeInt(0);
            buffer.writeInt(requestFlag);
            buffer.writeInt(requestCode);
            buffer.writeString(name);
            buffer.writeString(password);
            buffer.writeInt(Session.instance.accountSeq);
            buffer.writeInt(serverSeq);
            buffer.writeInt(171);
            buffer.writeString(clientVersion);
            buffer.writeInt(channel);
            buffer.out.flush();
            sendBytes(buffer.toBytes());
            buffer.close();
        } catch (Exception exception) {
            return;
        }
    }
	/**
	 * Starts a fresh PacketStream for each request and hands the screen to state 71. The current
	 * state is saved in previousState; paint keeps drawing it under the connecting line, tick
	 * polls isDone, and endRequest restores it. Callers queue their packet after this returns.
	 */
	private void connect()
    {
      this.connection = new PacketStream("game-server.example:12360", 200);

      if(this.loginType == 0) {
        this.connection.setLevel(0);
      } else {
        this.connection.setLevel(1);
      }

      this.connection.start();
      previousState = screenState;
      screenState = 71;
      connecting = true;
    }
	// 发送字节流给服务器
    private boolean sendBytes(byte[] send) {
        return connection.enqueue(send);
    }
	/**
	 * Treats a name of five or more characters as registered. Without one it switches to state 107
	 * at once, so the caller must then supply noticeMenu for that screen, as chooseRow does.
	 */
	final boolean hasAccountName() {
	 if (accountName == null || accountName.length() <= 4) {
	 screenState = 107;
	    return false;
	 }
	 return true;
	}

  // ---- the running game: start, loop, keys and screens ----

  // the player's maze cell: column and row
  static int cursorX, cursorY;
  // per sprite index: its name and its image file
  static String[] labelNames = {"勇者"};
  static String[] resourceNames = {"player.png"};
  static boolean useFrames;
  // animation ticks added per drawn frame while a sprite moves
  static int frameDelta = 1;
  static Image bubbleImage;
  static Image tileSheet;
  // the effects whose case draws in phase 0 (the rest draw in phase 2)
  static final int[] NEAR_SKILLS = {0, 1, 9, 10, 11, 12, 13, 14, 20, 21, 27, 28, 29, 30, 31, 37, 52};
  // moveWithin's direction (1 up, 2 right, 3 down, 4 left) for the arrow actions -1..-4, and the
  // cell step of each direction
  private static final int[] DIRECTIONS = {1, 3, 4, 2};
  /**
   * Index 0 is padding, so these arrays are indexed directly by direction 1 to 4. For example,
   * action -3 reads DIRECTIONS[2] = 4, whose step is x - 1 and y 0.
   */
  private static final int[] STEP_X = {0, 0, 1, 0, -1};
  private static final int[] STEP_Y = {0, -1, 0, 1, 0};
  /**
   * Renders mazeMap into a buffer that drawDungeon copies at the scroller's offsets; setViewport
   * shifts it as the view scrolls.
   */
  TileScroller scroller;
  // the maze as a tile map, map[col][row]
  byte[][] mazeMap;
  Sprite2 player;
  /**
   * Offsets added to maze pixels to give screen pixels, set by centerView.
   */
  int scrollX;
  int scrollY;
  /**
   * Direction of the walk in progress and the ticks it still needs. Arrow keys start a new walk
   * only when walkSteps is 0.
   */
  int walkDirection;
  int walkSteps;
  // 0: the player chooses; 1: the player's effect plays; 2: the enemies' answer plays
  int battleTurn;
  // the effect the player fires: 0 to 54, and 55 for effect 999
  int skillIndex;
  // the frames of the enemy kinds and of the three allies
  Image[] enemyImages;
  Image[] allyImages;
  Menu noticeMenu;
  TextField nameField;
  TextField passwordField;
  /**
   * Every registration form reuses these two commands, and commandAction tells them apart by
   * identity.
   */
  Command okCommand = new Command("确定", Command.OK, 1);
  Command backCommand = new Command("返回", Command.BACK, 1);

  /**
   * Order matters here. The screen size is read first because the pixel buffer and the view depend
   * on it. initTransparency runs before loadImages cuts frames, and the scroller and player exist
   * before newMaze uses them. It ends with sendLogin, so the first screen is the maze under the
   * connecting line, with 11 saved as the state to return to.
   */
  private void loadGame() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    initTransparency();
    tileSheet = Animation.loadImage("/tiles.png");
    bubbleImage = Animation.loadImage("/bubble.png");
    spriteData = readResource("/sprite.dat");
    mapScene = new ResourceTable(new String[] {"/tiles.png", "/bubble.png", "/player.png"});
    currentScene = new ResourceTable(new String[] {"/effect.png", "/enemy.png", "/ally.png"});
    // A quarter screen of ints, the most that fillAndDraw copies in one drawRGB call.
    BattleState.pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
    // Effect frames are 24 x 24, enemy frames 32 x 32 and ally frames 24 x 32.
    BattleState.effectImages = loadImages(currentScene, "/effect.png", 24, 24);
    enemyImages = loadImages(currentScene, "/enemy.png", 32, 32);
    allyImages = loadImages(currentScene, "/ally.png", 24, 32);
    scroller = new TileScroller(screenWidth, screenHeight);
    player = new Sprite2(0);
    newMaze();
    screenState = 11;
    inDungeon = true;
    playSceneMusic();
    sendLogin(0);
  }

  /**
   * Reads the whole resource into memory a byte at a time. An IOException part way through returns
   * the bytes read so far.
   */
  static byte[] readResource(String path) {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    try {
      InputStream in = GameCanvas.class.getResourceAsStream(path);
      for (int b = in.read(); b >= 0; b = in.read()) {
        data.write(b);
      }
      in.close();
    } catch (IOException e) {
    }
    return data.toByteArray();
  }

  // the w x h frames of the image path that scene holds; null when the scene does not hold it
  static Image[] loadImages(ResourceTable scene, String path, int w, int h) {
    if (scene.indexOf(path) < 0) {
      return null;
    }
    // -1 asks splitImage for every frame rather than one.
    return splitImage(Animation.loadImage(path), w, h, -1);
  }

  /**
   * Generates a maze, copies its [row][col] grid into mazeMap as [col][row] for the scroller, and
   * places the player at cell (1, 1). Each cell is 16 px, so cell (c, r) sits at pixel (16c, 16r),
   * and the start is 16, 16.
   */
  void newMaze() {
    MazeGenerator.generateMaze(17, 21);
    int[][] grid = MazeGenerator.grid;
    mazeMap = new byte[grid[0].length][grid.length];
    for (int row = 0; row < grid.length; row++) {
      for (int col = 0; col < grid[row].length; col++) {
        mazeMap[col][row] = (byte) grid[row][col];
      }
    }
    cursorX = 1;
    cursorY = 1;
    markCellUsed();
    player.x = player.checkX = 16;
    player.checkY = player.y = 16;
    centerView();
    // The scroller renders the whole map only here; walking moves its viewport instead.
    scroller.render(mazeMap, scrollX, scrollY);
  }

  // scrolls so that the player stands mid-screen, clear of the minimap; past the maze's edge the
  // view shows the background
  void centerView() {
    // 8 is half a 16 px cell. On a 240 x 320 screen with the player at 16, 16, this gives 96 and
    // 136.
    scrollX = screenWidth / 2 - 8 - player.x;
    scrollY = screenHeight / 2 - 8 - player.y;
  }

  // starts a walk of one cell in direction when that cell is open
  void walk(int direction) {
    // The target cell is the cursor plus the direction's step; a 0 in the grid is a wall and ends
    // the walk before it starts.
    int col = cursorX + STEP_X[direction];
    int row = cursorY + STEP_Y[direction];
    if (MazeGenerator.grid[row][col] == 0) {
      return;
    }
    player.setFrameGroupMapped(direction);
    walkDirection = direction;
    // The cursor moves to the new cell at once, while the sprite covers the 16 px in 16 / speed
    // ticks; a speed of 4 takes four ticks.
    walkSteps = 16 / player.speed;
    cursorX = col;
    cursorY = row;
    markCellUsed();
  }

  /**
   * Runs when a walk ends. At the exit it reports the cells explored and builds a new maze;
   * anywhere else a battle starts with a chance of 800 in 10000.
   */
  void arrive() {
    if (MazeGenerator.isAtExit()) {
      showMessage("走出迷宫!\n探索了" + MazeGenerator.countVisited() + "格", 800);
      newMaze();
    } else if (rollChance(800)) {
      startBattle();
    }
  }

  /**
   * Creates one to three enemies, each of a random kind with a single frame, and three allies
   * using ally frames 0 to 2. Every unit gets its side's origin, and the slot offsets are added
   * when it is drawn. The pointer starts on enemy 0, and turn 0 waits for the player.
   */
  void startBattle() {
    int count = randomRange(1, 4);
    BattleState.enemies = new BattleUnit[count];
    BattleState.enemyDead = new boolean[count];
    for (int i = 0; i < count; i++) {
      Image[] kind = {enemyImages[randomRange(0, enemyImages.length)]};
      BattleState.enemies[i] = new BattleUnit(kind, BattleLayout.enemyOriginX, BattleLayout.enemyOriginY);
    }
    BattleState.allies = new BattleUnit[3];
    for (int i = 0; i < 3; i++) {
      BattleState.allies[i] = new BattleUnit(new Image[] {allyImages[i]}, BattleLayout.allyOriginX, BattleLayout.allyOriginY);
    }
    BattleState.turnOrder = new int[] {0, 1, 2};
    BattleState.selectedEnemy = 0;
    battleTurn = 0;
    screenState = 12;
  }

  /**
   * Skill slot 55 stands for effect 999, so cycling the 56 slots reaches it after 54.
   */
  int skillId() {
    return skillIndex == 55 ? 999 : skillIndex;
  }

  static boolean isNearSkill(int id) {
    for (int i = 0; i < NEAR_SKILLS.length; i++) {
      if (NEAR_SKILLS[i] == id) {
        return true;
      }
    }
    return false;
  }

  // the ally first in turnOrder fires the chosen effect at the selected enemy
  void attack() {
    int attacker = BattleState.turnOrder[0];
    BattleState.effectId = skillId();
    BattleState.phase = isNearSkill(BattleState.effectId) ? 0 : 2;
    // In phase 0 an effect draws on the enemies when onAllySide is set, in phase 2 when it is not.
    BattleState.onAllySide = BattleState.phase == 0;
    // Far effects find their target through selectedAlly, so copying selectedEnemy in makes them
    // land on the enemy under the pointer.
    BattleState.selectedAlly = BattleState.selectedEnemy;
    sourceX = BattleLayout.allyOriginX + offsetX[attacker];
    sourceY = BattleLayout.allyOriginY + offsetY[attacker];
    // frame restarts, and battleTurn 1 makes tick count frames and keyPressed ignore the battle
    // keys.
    frame = 0;
    battleTurn = 1;
  }

  // after the player's effect the target falls and a living enemy answers; after the answer the
  // player chooses again
  void endTurn() {
    if (battleTurn == 2) {
      battleTurn = 0;
      return;
    }
    // Every attack fells its target; there is no damage or health.
    BattleState.enemyDead[BattleState.selectedEnemy] = true;
    int[] order = BattleState.turnOrder;
    // Rotating left moves the next ally to the front: {0, 1, 2} becomes {1, 2, 0}.
    BattleState.turnOrder = new int[] {order[1], order[2], order[0]};
    // The pointer moves on to a living enemy. If none is left, the battle is won: the game returns
    // to the maze with 10 gold per enemy.
    if (!selectLivingEnemy(1)) {
      screenState = 11;
      addGold(10 * BattleState.enemies.length, true);
      return;
    }
    // The answer is a random near effect drawn in phase 0 with onAllySide false, which puts it on
    // a randomly chosen ally.
    BattleState.effectId = NEAR_SKILLS[randomRange(0, NEAR_SKILLS.length)];
    BattleState.phase = 0;
    BattleState.onAllySide = false;
    BattleState.selectedAlly = randomRange(0, BattleState.allies.length);
    frame = 0;
    battleTurn = 2;
  }

  // moves the selection step by step to the next living enemy; false when all have fallen
  boolean selectLivingEnemy(int step) {
    int count = BattleState.enemies.length;
    for (int i = 1; i <= count; i++) {
      // count is added to step so the sum stays non-negative when step is -1. With three enemies
      // and slot 0 selected, step 1 tries 1, 2, 0 and step -1 tries 2, 1, 0, so the current slot
      // is always the last candidate.
      int candidate = (BattleState.selectedEnemy + (step + count) * i) % count;
      if (!BattleState.enemyDead[candidate]) {
        BattleState.selectedEnemy = candidate;
        return true;
      }
    }
    return false;
  }

  /**
   * Runs about ten ticks a second. serviceRepaints waits for paint to finish before the 100 ms
   * sleep, so slow frames stretch the tick. Interrupts are ignored and the loop does not end.
   */
  public void run() {
    while (true) {
      tick();
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  // one tenth of a second of the game
  synchronized void tick() {
    if (pauseTicks > 0) {
      pauseTicks--;
    }
    // Animations are visited from the end, so removing one cannot affect the entries still to be
    // visited this tick.
    for (int i = effectQueue.size - 1; i >= 0; i--) {
      Animation animation = (Animation) effectQueue.get(i);
      animation.update();
      if (animation.finished()) {
        effectQueue.remove(i);
      }
    }
    switch (screenState) {
      case 11:
        // One movement step per tick, kept inside the maze's inner pixel area. The view follows
        // the player, and the walk's last step calls arrive.
        if (walkSteps > 0) {
          player.moveWithin(walkDirection, 16, 16, (mazeMap.length - 2) * 16, (mazeMap[0].length - 2) * 16);
          centerView();
          scroller.setViewport(mazeMap, scrollX, scrollY);
          if (--walkSteps == 0) {
            arrive();
          }
        }
        break;
      case 12:
        // frame advances only while an effect plays. The turn ends after 16 ticks, and only once
        // every queued animation has finished.
        if (battleTurn != 0 && ++frame > 15 && effectQueue.size == 0) {
          endTurn();
        }
        break;
      case 13:
      case 28:
        // message durations count hundredths of a second
        messageTimer -= 10;
        // A text longer than maxLines was given 1000000 and in practice waits for keys.
        if (messageMenu.autoClose && messageTimer <= 0) {
          screenState = savedState;
        }
        break;
      case 71:
        // Polled every tick; endRequest then leaves the connecting screen.
        if (connection.isDone()) {
          endRequest();
        }
        break;
    }
  }

  /**
   * Runs under the canvas lock, like tick and paint. The raw code is mapped first, then the
   * current screen decides what it does. Screens without their own case fall through to menu
   * handling.
   */
  protected synchronized void keyPressed(int keyCode) {
    int action = mapKey(keyCode);
    switch (screenState) {
      case 11:
        if (action == -6) {
          openCategoryMenu();
        } else if (action == -7) {
          openAccountMenu();
        } else if (action <= -1 && action >= -4 && walkSteps == 0) {
          walk(DIRECTIONS[-1 - action]);
        }
        return;
      case 12:
        // Battle keys are ignored while the player's effect or the enemies' answer plays.
        if (battleTurn != 0) {
          return;
        }
        if (action == -1 || action == -2) {
          selectLivingEnemy(action == -1 ? -1 : 1);
        } else if (action == -3 || action == -4) {
          // Adding 55 modulo 56 steps back one, so from slot 0 the left key gives 55, which is
          // effect 999.
          skillIndex = (skillIndex + (action == -3 ? 55 : 1)) % 56;
        } else if (action == -5) {
          attack();
        }
        return;
      case 13:
      case 28:
        // A key shows the next six lines, or closes the box after the last of them.
        if (pauseTicks > 0) {
          return;
        }
        messageIndex += maxLines;
        if (messageIndex < messageLines.length) {
          messageMenu.top = messageIndex;
        } else {
          screenState = savedState;
        }
        return;
      // Any key on the register notice opens the account menu.
      case 107:
        openAccountMenu();
        return;
    }
    Menu menu = menuFor(screenState);
    if (menu == null) {
      return;
    }
    // In menus, up and down move the selection, select acts on the row, and the right soft key
    // goes back. During state 71 there is no menu, so keys are ignored.
    if (action == -1 || action == -2) {
      menu.move(action == -1 ? -1 : 1);
    } else if (action == -5) {
      chooseRow(menu.selected);
    } else if (action == -7) {
      // Going back from a shop leads to the categories; from the categories or the account menu it
      // leads to the maze. The cast is needed because screenState is a byte.
      screenState = (byte) (screenState >= 73 && screenState <= 81 ? 69 : 11);
    }
  }

  /**
   * Maps a screen state to the menu drawn and driven on it; states without a menu give null.
   */
  Menu menuFor(int state) {
    switch (state) {
      case 69: return categoryMenu;
      case 73: return recipeMenu;
      case 74: return craftMenu;
      case 75: return itemMenu;
      case 76: return equipMenu;
      case 77: return shopMenu;
      case 78: return potionMenu;
      case 79: return formulaMenu;
      case 80: return ingredientMenu;
      case 81: return effectMenu;
      case 82: return accountMenu;
      case 107: return noticeMenu;
      default: return null;
    }
  }

  // the open…Menu(index) of the shop in state 73 to 81
  int openShop(int state, int index) {
    switch (state) {
      case 73: return openRecipeMenu(index);
      case 74: return openCraftMenu(index);
      case 75: return openItemMenu(index);
      case 76: return openEquipMenu(index);
      case 77: return openShopMenu(index);
      case 78: return openPotionMenu(index);
      case 79: return openFormulaMenu(index);
      case 80: return openIngredientMenu(index);
      default: return openTicketMenu(index);
    }
  }

  // request codes: 3 a top-up, 4 a coin query, 5 a purchase
  void chooseRow(int row) {
    if (screenState == 69) {
      // Row r opens shop state 73 + r. Index 0 makes the shop method build and show its menu.
      openShop(73 + row, 0);
    } else if (screenState == 82) {
      // Account items are told apart by text because the menu has two or three rows depending on
      // registration.
      String item = accountMenu.items[row];
      if (item.equals("注册帐号")) {
        showRegisterForm();
      } else if (item.equals("帐户充值")) {
        sendPurchase(3, 10);
      } else if (item.equals("查询烽火币")) {
        sendPurchase(4, 0);
      } else {
        showDialog("资费说明:\n商店物品按所标的烽火币计价,购买时从帐户中扣除。", 800);
      }
    } else {
      // The shop method is called again with row + 1 to read the price of the chosen row. It also
      // sets purchaseCount where that shop has counts.
      int price = openShop(screenState, row + 1);
      if (hasAccountName()) {
        sendPurchase(5, price);
      } else {
        // hasAccountName has already switched to 107, so noticeMenu must be built here for that
        // screen to draw and take keys.
        noticeMenu = createMenu("请先注册帐号,按任意键进入帐户");
      }
    }
  }

  /**
   * Switches the display to a form with name and password fields of up to 16 characters each. The
   * canvas thread keeps ticking underneath.
   */
  void showRegisterForm() {
    Form form = new Form("注册帐号");
    nameField = new TextField("帐号(5个字以上)", "", 16, TextField.ANY);
    passwordField = new TextField("密码", "", 16, TextField.PASSWORD);
    form.append(nameField);
    form.append(passwordField);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    GameMIDlet.display.setCurrent(form);
  }

  /**
   * Either command returns to the canvas. Only OK sends the registration, which opens the
   * connecting screen.
   */
  public synchronized void commandAction(Command command, Displayable shown) {
    GameMIDlet.display.setCurrent(this);
    if (command == okCommand) {
      sendRegister(0, nameField.getString(), passwordField.getString());
    }
  }

  // Ends the connecting screen with the server's answer: request code, status (0 done), a number
  // and a text to show. No answer, or one cut short, shows the failure.
  void endRequest() {
    // The previous screen is restored first, so the dialog shown at the end saves it and returns
    // to it.
    screenState = previousState;
    connecting = false;
    String text = "连接失败,请稍后再试";
    if (connection.reply != null) {
      try {
        // Reply layout: int code, int status, int value, then a UTF string. If the reply ends
        // early, reading throws an EOFException, and the failure text stays unless the string was
        // already read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(connection.reply));
        int code = in.readInt();
        int status = in.readInt();
        int value = in.readInt();
        text = in.readUTF();
        // A registration success stores the name and sequence, then opens the account menu before
        // the dialog, so the dialog saves 82 and closes back into that menu.
        if (status == 0 && code == 2) {
          accountName = text;
          Session.instance.accountSeq = value;
          openAccountMenu();
          text = "注册成功:" + text;
        } else if (status == 0 && code == 23) {
          // A login success keeps the value for the sequence field of later packets.
          serverSeq = value;
        }
      } catch (IOException e) {
      }
    }
    // The dialog shows the failure text, the server's own text, or the registration notice.
    showDialog(text, 800);
  }

  void drawDungeon(Graphics g) {
    // a positive scroll leaves a strip left of or above the buffer
    g.setColor(0x181020);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // The scroller's buffer holds the rendered maze, and its offsets place it within the view.
    g.drawImage(scroller.buffer, scroller.offsetX, scroller.offsetY, 20);
    player.draw(g, scrollX, scrollY);
    // The maze drawing from MazeGenerator goes over the player.
    MazeGenerator.drawMaze(g);
    g.setFont(smallFont);
    drawOutlinedText(g, "金币:" + gold, 4, 4, 0, 0xFFFF00);
    drawOutlinedText(g, "商店", 4, screenHeight - 18, 0, 0xFFFFFF);
    // The account label is right-aligned using stringWidth. The two bottom labels mark the keys
    // that open the shop and the account.
    drawOutlinedText(g, "帐户", screenWidth - 4 - stringWidth("帐户", smallFont), screenHeight - 18, 0, 0xFFFFFF);
  }

  /**
   * Clears the whole screen through fillAndDraw, which uses its strip path for a full-screen area,
   * then draws the three allies and the living enemies at their slot offsets. During the choosing
   * turn, a red pointer sits 36 px above the selected enemy and the skill number shows at the
   * bottom; otherwise drawEffects draws the effect. Queued animations are drawn last, over
   * everything else.
   */
  void drawBattle(Graphics g) {
    fillAndDraw(g, 0xFF203048, 0, 0, screenWidth, screenHeight, false);
    for (int i = 0; i < BattleState.allies.length; i++) {
      BattleState.allies[i].draw(g, offsetX[i], offsetY[i]);
    }
    for (int i = 0; i < BattleState.enemies.length; i++) {
      if (!BattleState.enemyDead[i]) {
        BattleState.enemies[i].draw(g, offsetX[i], offsetY[i]);
      }
    }
    if (battleTurn == 0) {
      int x = BattleLayout.enemyOriginX + offsetX[BattleState.selectedEnemy];
      int y = BattleLayout.enemyOriginY + offsetY[BattleState.selectedEnemy] - 36;
      g.setColor(0xFF0000);
      // The triangle points down: its apex is at y, 6 px below a top edge 10 px wide.
      g.fillTriangle(x - 5, y - 6, x + 5, y - 6, x, y);
      g.setFont(smallFont);
      drawOutlinedText(g, "技能:" + skillId(), 4, screenHeight - 18, 0, 0xFFFFFF);
    } else {
      drawEffects(g);
    }
    for (int i = 0; i < effectQueue.size; i++) {
      ((Animation) effectQueue.get(i)).draw(g);
    }
  }
}
