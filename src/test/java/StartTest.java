/*
 * Checks what the game shows when it starts, and how message screens close and page. pixel reads
 * one screen pixel, with alpha masked off, so it can be compared with a plain 0xRRGGBB colour. The
 * start test paints a frame and samples the player and the minimap; the message tests step the
 * canvas with tick() and key presses and read GameCanvas.screenState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so it compares equal to a plain RGB constant.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theStartOpensTheMazeAndPaintsThePlayerAndTheMinimap() throws Exception {
        GameCanvas canvas = Device.game();
        assertEquals(11, GameCanvas.screenState);
        assertTrue(canvas.inDungeon);
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(screen.getGraphics());
        // the player stands on cell 1,1 in the middle of the view: its shirt
        assertEquals(0x2050C0, pixel(screen, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2));
        // the minimap, 17 cells wide at the right, shows the cursor in red and an unseen cell grey
        int left = GameCanvas.screenWidth - 17 * MazeGenerator.cellSize - 5;
        // left + 6 + 3 and 5 + 6 + 3 fall inside minimap cell 1,1, where the cursor starts.
        assertEquals(0xFF0000, pixel(screen, left + 6 + 3, 5 + 6 + 3));
        // Cell 16,20 is on the border, so it has not been seen.
        assertEquals(0x999999, pixel(screen, left + 16 * 6, 5 + 20 * 6));
    }

    @Test
    public void aMessageClosesOnItsTimerOrOnAKeyAfterItsPause() throws Exception {
        GameCanvas canvas = Device.game();
        canvas.showMessage("提示:\n得到", 50);
        // With 50, four ticks leave the message in state 28 and the fifth closes it.
        for (int i = 0; i < 4; i++) {
            canvas.tick();
        }
        assertEquals(28, GameCanvas.screenState);
        canvas.tick();
        assertEquals(11, GameCanvas.screenState);

        canvas.showDialog("提示:\n得到", 800);
        // During a dialog a key press moves to state 13 rather than closing it;
        // Device.closeMessage then returns the game to state 11.
        canvas.keyPressed(-5);
        assertEquals(13, GameCanvas.screenState);
        Device.closeMessage(canvas);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    public void aLongMessagePagesBySixLines() throws Exception {
        GameCanvas canvas = Device.game();
        StringBuffer text = new StringBuffer("第0行");
        for (int i = 1; i < 13; i++) {
            text.append("\n第" + i + "行");
        }
        canvas.showMessage(text.toString(), 100);
        assertEquals(13, GameCanvas.messageLines.length);
        assertEquals(6, canvas.messageMenu.rows);
        // Fifty ticks do not close a message given 100, so the key presses below do the closing.
        for (int i = 0; i < 50; i++) {
            canvas.tick();
        }
        assertEquals(28, GameCanvas.screenState);
        canvas.keyPressed(-5);
        // Each press moves the top row down 6: with 13 lines the pages start at 0, 6 and 12, and a
        // press on the last page closes the message.
        assertEquals(6, canvas.messageMenu.top);
        canvas.keyPressed(-5);
        assertEquals(12, canvas.messageMenu.top);
        assertEquals(28, GameCanvas.screenState);
        canvas.keyPressed(-5);
        assertEquals(11, GameCanvas.screenState);
    }
}
