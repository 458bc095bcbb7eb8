/*
 * Exercises, on the emulated device, canvas helpers for conditions, fields, crafting, item and
 * gold limits, table cells, random draws, number text, wrapping, sheet splitting, key remapping
 * and scene music. Several tests set the shared statics they change back at their end, and restore
 * resets random and the item counts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The canvas's calls that its event scripts, cooking and inventory make. */
public class CanvasCallsTest {
    @After
    public void restore() {
        GameCanvas.random = new Random();
        Arrays.fill(ConfigConstants.itemCounts, 0);
    }

    @Test
    public void conditionsCompareNamesAndNumbersAndNestAndOrAndFailWithoutAnOperator() throws Exception {
        GameCanvas canvas = Device.game();
        // The entry set through ARK2 reads as ark2 below (ark1=4||ark2=3 holds), so names match
        // regardless of case.
        GameCanvas.entryValues[canvas.indexOfName("ark1")] = 5;
        GameCanvas.entryValues[canvas.indexOfName("ARK2")] = 3;
        assertTrue(canvas.evalCondition("ark1>ark2"));
        assertTrue(canvas.evalCondition("ark1]5"));
        assertFalse(canvas.evalCondition("ark1[4"));
        assertTrue(canvas.evalCondition("ark1!0"));
        // An unknown name equals both 0 and x, while ark2, at 3, does not equal x.
        assertTrue(canvas.evalCondition("nosuch=0"));
        assertTrue(canvas.evalCondition("nosuch=x"));
        assertFalse(canvas.evalCondition("ark2=x"));
        // No operator, or an empty side before &&, makes the condition false.
        assertFalse(canvas.evalCondition("ark1"));
        assertFalse(canvas.evalCondition("&&ark1=5"));
        assertTrue(canvas.evalCondition("ark1=5 && ark2<ark1"));
        assertFalse(canvas.evalCondition("ark1=5&&ark2=4"));
        assertTrue(canvas.evalCondition("ark1=4||ark2=3"));
        // read as (ark1=4||ark2=3)&&ark1=4
        assertFalse(canvas.evalCondition("ark1=4||ark2=3&&ark1=4"));
        assertEquals(-1, canvas.indexOfName("nosuch"));
    }

    @Test
    public void fieldsAreReadByPlaceAsTextFlagsNumbersOrEntryValues() throws Exception {
        GameCanvas canvas = Device.game();
        GameCanvas.entryValues[canvas.indexOfName("ark3")] = 9;
        // Fields count from 1 after the #; one past the end, or any field of a bare #, is null,
        // and an empty token between commas is an empty string.
        assertEquals("b", GameCanvas.extractField("#a,b,c", 2));
        assertEquals("", GameCanvas.getToken("a,,b", 2, ","));
        assertNull(GameCanvas.extractField("#a,b", 5));
        assertNull(GameCanvas.extractField("#", 1));
        assertTrue(canvas.getBoolField("#x,TRUE", 2));
        assertFalse(canvas.getBoolField("#x,yes", 2));
        // A field naming an entry reads as its value (ark3 gives 9); a space before a number still
        // gives 7; a missing field or text like 7x gives 0.
        assertEquals(9, canvas.getIntField("#ark3,7", 1));
        assertEquals(7, canvas.getIntField("#ark3, 7", 2));
        assertEquals(0, canvas.getIntField("#ark3", 4));
        assertEquals(0, GameCanvas.parseIntSafe("7x"));
    }

    @Test
    public void craftingMeasuresBatchesConsumesOneAndRefusesWhenAnIngredientIsShort() {
        int[] needs = ConfigConstants.recipeIngredients[0];
        int[] amounts = ConfigConstants.recipeAmounts[0];
        for (int i = 0; i < needs.length; i++) {
            ConfigConstants.itemCounts[needs[i]] = amounts[i] * 3 + 1;
        }
        // With second argument 0 craftItem counts the batches the stock allows (3) and leaves the
        // stock as it is; with 5 it makes one batch, so the first ingredient falls from 3a+1 to
        // 2a+1, where a is its amount.
        assertEquals(3, GameCanvas.craftItem(0, 0));
        assertEquals(amounts[0] * 3 + 1, ConfigConstants.itemCounts[needs[0]]);
        assertEquals(1, GameCanvas.craftItem(0, 5));
        assertEquals(amounts[0] * 2 + 1, ConfigConstants.itemCounts[needs[0]]);
        // The second ingredient one short of a batch gives 0 and takes none of the first.
        ConfigConstants.itemCounts[needs[1]] = amounts[1] - 1;
        assertEquals(0, GameCanvas.craftItem(0, 1));
        assertEquals(amounts[0] * 2 + 1, ConfigConstants.itemCounts[needs[0]]);
        assertEquals(6, GameCanvas.getCraftCost(2, -1));
        assertEquals(5, GameCanvas.getCraftCost(2, 0));
        assertEquals(0, GameCanvas.getCraftCost(7, 0));
    }

    @Test
    public void itemStacksAndGoldStayInTheirRangesAndSayWhatWasAsked() throws Exception {
        GameCanvas canvas = Device.game();
        // 150 of item 5 stops at 99, yet the message in state 28 names the 150 asked for; taking
        // 200 stops at 0.
        canvas.addItem(5, 150, true);
        assertEquals(99, ConfigConstants.itemCounts[5]);
        assertEquals(28, GameCanvas.screenState);
        assertEquals("得到：物品5 X 150个", GameCanvas.messageLines[1]);
        canvas.addItem(5, -200, false);
        assertEquals(0, ConfigConstants.itemCounts[5]);
        // Gold stops at 1000000 and at 0; the loss message names the 3000000 asked for, not the
        // 1000000 held.
        canvas.addGold(2000000, false);
        assertEquals(1000000, canvas.gold);
        canvas.addGold(-3000000, true);
        assertEquals(0, canvas.gold);
        assertEquals(13, GameCanvas.screenState);
        assertEquals("失去：3000000金币", GameCanvas.messageLines[1]);
    }

    @Test
    public void tableCellsAreTwoBytesAfterALeadingCellAndMayBeNegative() {
        // Small tables of the same layout replace the real ones: after the two-byte leading cell,
        // a row is 28 bytes in A and 12 in B.
        byte[] savedA = ConfigConstants.byteTableA;
        byte[] savedB = ConfigConstants.byteTableB;
        ConfigConstants.byteTableA = new byte[2 + 2 * 28];
        ConfigConstants.byteTableB = new byte[2 + 2 * 12];
        ConfigConstants.byteTableA[2 + 28 + 4] = (byte) 0xFF;
        ConfigConstants.byteTableA[2 + 28 + 5] = (byte) 0xFE;
        ConfigConstants.byteTableB[2 + 12 + 10] = 1;
        ConfigConstants.byteTableB[2 + 12 + 11] = (byte) 0x80;
        // A(1,2) starts at 2 + 28 + 2*2 = 34: bytes FF FE, big-endian and signed, give -2. B(1,5)
        // starts at 2 + 12 + 10 = 24: bytes 01 80 give 0x180, the low byte unsigned.
        assertEquals(-2, GameCanvas.getMapTileA(1, 2));
        assertEquals(0x180, GameCanvas.getMapTileB(1, 5));
        ConfigConstants.byteTableA = savedA;
        ConfigConstants.byteTableB = savedB;
    }

    @Test
    public void numbersAreDrawnFormattedAndPadded() {
        GameCanvas.random = Device.fixed(6000);
        assertEquals(1, GameCanvas.weightedRandom(new int[] {5000, 3000, 2000}));
        assertEquals(1, GameCanvas.weightedRandom(new int[] {5000, 500}));
        assertEquals(0, GameCanvas.weightedRandom(new int[] {100}));
        assertEquals(3, GameCanvas.randomRange(3, 3));
        assertEquals(5, GameCanvas.randomRange(5, 6));
        assertFalse(GameCanvas.rollChance(-5));
        assertTrue(GameCanvas.rollChance(20000));
        assertEquals("0.05", GameCanvas.formatDecimal(5, 2));
        assertEquals("-0.07", GameCanvas.formatDecimal(-7, 2));
        assertEquals("1.23", GameCanvas.formatDecimal(123, 0));
        // padLeft pads with spaces on the left, and a number wider than the width comes back
        // whole.
        assertEquals("   42", GameCanvas.padLeft(42, 5));
        assertEquals("123", GameCanvas.padLeft(123, 2));
    }

    @Test
    public void longTextWrapsToTheWidthAndBreaksAtNewlines() throws Exception {
        Device.game();
        // A newline splits lines and is dropped. Text without spaces still wraps: each line fits
        // 60 pixels plus at most one character, and the lines join back into the whole text.
        assertArrayEquals(new String[] {"ab", "cd"}, GameCanvas.wrapText("ab\ncd", 200));
        String text = "迷宫深处有宝藏也有怪物请小心前进并且记得随时查看地图";
        String[] lines = GameCanvas.wrapText(text, 60);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (String line : lines) {
            joined.append(line);
            assertTrue(GameCanvas.stringWidth(line, GameCanvas.smallFont) <= 60 + GameCanvas.smallFont.charWidth('迷'));
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void splitImageCutsRowByRowAndMakesTheBlankColourTransparent() throws Exception {
        Device.game();
        Image sheet = Image.createImage(32, 32);
        Graphics g = sheet.getGraphics();
        int[] colours = {0x110000, 0x002200, 0x000033, 0x444444};
        for (int i = 0; i < 4; i++) {
            g.setColor(colours[i]);
            g.fillRect(i % 2 * 16, i / 2 * 16, 16, 16);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 1, 1);
        // With -1 all four cells come back in row order, cell i at column i%2 and row i/2, opaque
        // except the white pixel, which turns transparent; with 2 the first image is the third
        // cell.
        Image[] frames = GameCanvas.splitImage(Image.createImage(sheet), 16, 16, -1);
        assertEquals(4, frames.length);
        int[] pixel = new int[1];
        for (int i = 0; i < 4; i++) {
            frames[i].getRGB(pixel, 0, 1, 8, 8, 1, 1);
            assertEquals(0xFF000000 | colours[i], pixel[0]);
        }
        frames[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        Image[] third = GameCanvas.splitImage(Image.createImage(sheet), 16, 16, 2);
        third[0].getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(0xFF000033, pixel[0]);
    }

    @Test
    public void aRemappedKeyCodeGivesItsActionAndTheOldCodeNone() {
        assertEquals(-5, GameCanvas.mapKey(-5));
        // Moving slot 4 from -5 to 53 makes 53 give -5 and -5 give 0; the slot is set back
        // afterwards.
        GameCanvas.keyCodes[4] = 53;
        assertEquals(-5, GameCanvas.mapKey(53));
        assertEquals(0, GameCanvas.mapKey(-5));
        GameCanvas.keyCodes[4] = -5;
    }

    @Test
    public void sceneMusicFollowsTheSceneGroupUnlessInTheDungeon() throws Exception {
        GameCanvas canvas = Device.game();
        final String[] played = new String[1];
        MidiPlayer saved = GameCanvas.musicPlayer;
        // This MidiPlayer subclass records the track asked for instead of playing it; the saved
        // player is put back at the end.
        GameCanvas.musicPlayer = new MidiPlayer() {
            void play(String track, int loops) {
                played[0] = track;
            }
        };
        // Scene values in entryValues[0]: 0 and 7 play /bg1.o, 1-2 /out.o, 3-4 /mz.o and 5-6
        // /room.o, the groups of ConfigConstants.groupedIndexes; in the dungeon, scene 5 gives
        // /mz.o.
        String[] expected = {"/bg1.o", "/out.o", "/out.o", "/mz.o", "/mz.o", "/room.o", "/room.o", "/bg1.o"};
        canvas.inDungeon = false;
        for (int scene = 0; scene < expected.length; scene++) {
            GameCanvas.entryValues[0] = scene;
            canvas.playSceneMusic();
            assertEquals(expected[scene], played[0]);
        }
        canvas.inDungeon = true;
        GameCanvas.entryValues[0] = 5;
        canvas.playSceneMusic();
        assertEquals("/mz.o", played[0]);
        GameCanvas.entryValues[0] = 0;
        GameCanvas.musicPlayer = saved;
    }
}
