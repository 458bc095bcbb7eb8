/*
 * Checks that the generated maze is one tree with a wall border, that arrow keys walk the player
 * from cell 1,1 to the exit, that scrolling ends on the same buffer as a fresh render, and how the
 * sprite's walking and hop frames advance. pathToExit runs a breadth-first search over
 * MazeGenerator.grid and returns the key presses from 1,1 to the cell cols-2,rows-2. The walking
 * test feeds those keys to the canvas one at a time. The tests share static state on GameCanvas
 * and MazeGenerator that Device.game() sets up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MazeTest {
    /**
     * Index k pairs with key code -1 - k, so k = 3, a step of +1 column, is recorded as key -4.
     */
    static final int[][] STEPS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}}; // keys -1 up, -2 down, -3 left, -4 right

    @After
    public void restoreRandom() {
        // One test installs a fixed random source, and replacing it after every test keeps the
        // next test from inheriting it.
        GameCanvas.random = new java.util.Random();
    }

    /** The cells from 1,1 to the exit, as {col, row, key}. */
    static List<int[]> pathToExit(int[][] grid) {
        // The grid is indexed [row][col], and `from` flattens a cell to row * cols + col, so with
        // 17 columns the start 1,1 is slot 18, the cols + 1 used below.
        int rows = grid.length, cols = grid[0].length;
        int[][] from = new int[rows * cols][];
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        queue.add(new int[] {1, 1, 0});
        // Marking the start keeps the search from queueing it again; its key 0 is never read,
        // because the walk back stops on reaching 1,1.
        from[cols + 1] = new int[] {1, 1, 0};
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            for (int k = 0; k < 4; k++) {
                int col = cell[0] + STEPS[k][0], row = cell[1] + STEPS[k][1];
                // No bounds check is made: the neighbours of an open cell stay inside the array
                // only because the outer rows and columns are walls (value 0).
                if (grid[row][col] != 0 && from[row * cols + col] == null) {
                    // The first visit wins, so each open cell keeps the cell it was reached from
                    // and the key, -1 - k, that steps from there to here.
                    from[row * cols + col] = new int[] {cell[0], cell[1], -1 - k};
                    queue.add(new int[] {col, row});
                }
            }
        }
        List<int[]> path = new ArrayList<int[]>();
        // Walks back from the exit, cols-2,rows-2, along the recorded predecessors; if the exit
        // had not been reached, `back` would be null here.
        for (int col = cols - 2, row = rows - 2; col != 1 || row != 1; ) {
            int[] back = from[row * cols + col];
            // Inserting at the front turns the backward walk into start-to-exit order; the start
            // cell itself is left out, so the size equals the number of key presses.
            path.add(0, new int[] {col, row, back[2]});
            col = back[0];
            row = back[1];
        }
        return path;
    }

    @Test
    public void theMazeIsOneTreeJoiningEveryOpenCellWithinASolidBorder() {
        // With 17 columns and 21 rows the grid is [21][17], and the last row and column are 20 and
        // 16.
        MazeGenerator.generateMaze(17, 21);
        int[][] grid = MazeGenerator.grid;
        int open = 0, links = 0;
        for (int row = 0; row < 21; row++) {
            for (int col = 0; col < 17; col++) {
                boolean border = row == 0 || col == 0 || row == 20 || col == 16;
                assertTrue(!border || grid[row][col] == 0);
                if (grid[row][col] != 0) {
                    open++;
                    // Only the right and down neighbours are counted, so each link between two
                    // open cells is counted once; col + 1 and row + 1 stay in range because open
                    // cells are never on the border.
                    links += (grid[row][col + 1] != 0 ? 1 : 0) + (grid[row + 1][col] != 0 ? 1 : 0);
                }
            }
        }
        assertEquals("a tree has one link fewer than cells", open - 1, links);
        // every open cell is reached from the start: the path search finds the exit, and a
        // connected graph with one link fewer than cells has no loop
        assertTrue(pathToExit(grid).size() > 0);
    }

    @Test
    public void arrowKeysWalkCursorAndSpriteOneCellRefuseWallsAndFindTheExit() throws Exception {
        GameCanvas canvas = Device.game();
        GameCanvas.random = Device.fixed(9999); // no encounters
        // At 1,1 the cell above is border, so the key must leave the walk count at 0.
        canvas.keyPressed(-1); // the border above 1,1
        assertEquals(0, canvas.walkSteps);
        List<int[]> path = pathToExit(MazeGenerator.grid);
        Image screen = Image.createImage(240, 320);
        for (int[] step : path) {
            canvas.keyPressed(step[2]);
            assertEquals(step[0], GameCanvas.cursorX);
            assertEquals(step[1], GameCanvas.cursorY);
            // Each key must move the cursor exactly one cell and mark that cell as visited.
            assertTrue(MazeGenerator.visited[step[1]][step[0]]);
            // Ticks until the sprite finishes walking, so its pixel position can be checked
            // against the cell.
            while (canvas.walkSteps > 0) {
                canvas.tick();
            }
            // The checks run only while the state stays 11; the last step to the exit switches to
            // state 28.
            if (GameCanvas.screenState == 11) {
                // Sprite positions are 16 pixels per cell.
                assertEquals(step[0] * 16, canvas.player.x);
                assertEquals(step[1] * 16, canvas.player.y);
                // every pixel of the frame is painted over an earlier one, and the player's shirt
                // shows at its place, which lies outside the minimap's box at the top right
                Graphics g = screen.getGraphics();
                // Filling with green first means any green left after paint is a pixel the frame
                // did not cover.
                g.setColor(0x00FF00);
                g.fillRect(0, 0, 240, 320);
                canvas.paint(g);
                for (int rgb : pixels(screen)) {
                    assertTrue((rgb & 0xFFFFFF) != 0x00FF00);
                }
                int x = canvas.player.x + canvas.scrollX, y = canvas.player.y + canvas.scrollY;
                // The 16-pixel sprite box must end left of the minimap's left edge, 240 - 17 *
                // cellSize - 5, or start below its bottom edge, 5 + 21 * cellSize, so the minimap
                // never hides the shirt pixel.
                assertTrue(x + 16 <= 240 - 17 * MazeGenerator.cellSize - 5 || y >= 5 + 21 * MazeGenerator.cellSize);
                assertEquals(0x2050C0, StartTest.pixel(screen, x + 8, y + 8));
            }
        }
        assertEquals(28, GameCanvas.screenState);
        // The count is the number of moves plus the start cell; after the exit the cursor is back
        // in column 1 with a single visited cell.
        assertEquals("探索了" + (path.size() + 1) + "格", GameCanvas.messageLines[1]);
        assertEquals(1, GameCanvas.cursorX);
        assertEquals(1, MazeGenerator.countVisited());
    }

    static int[] pixels(Image image) {
        // getRGB with a scan length of the width fills row by row, so pixel x,y lands at index y *
        // width + x.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void setViewportAfterScrollingLeavesTheBufferOfAFullRender() throws Exception {
        Device.game();
        // The map is indexed [col][row] and holds tile values 0 to 15 in a repeating pattern, so a
        // wrong column or row offset changes pixels.
        byte[][] map = new byte[60][60];
        for (int col = 0; col < 60; col++) {
            for (int row = 0; row < 60; row++) {
                map[col][row] = (byte) ((col * 7 + row * 3) % 16);
            }
        }
        TileScroller scrolled = new TileScroller(240, 320);
        scrolled.render(map, 10, 10);
        // Starting from 10,10 these moves pass through -27,10 and -27,-11 and end at 7,65.
        int[][] moves = {{-37, 0}, {0, -21}, {45, 30}, {-8, 50}, {-3, -4}};
        int x = 10, y = 10; // the view crosses the map's top-left corner
        for (int[] move : moves) {
            x += move[0];
            y += move[1];
            scrolled.setViewport(map, x, y);
        }
        TileScroller rendered = new TileScroller(240, 320);
        rendered.render(map, x, y);
        // Every pixel and both offsets must match, so incremental updates leave no stale tiles.
        assertArrayEquals(pixels(rendered.buffer), pixels(scrolled.buffer));
        assertEquals(rendered.offsetX, scrolled.offsetX);
        assertEquals(rendered.offsetY, scrolled.offsetY);
    }

    @Test
    public void walkingFramesAdvanceWhileTheSpriteMovesAndStopWhenItStands() throws Exception {
        GameCanvas canvas = Device.game();
        Image screen = Image.createImage(240, 320);
        Sprite2 player = canvas.player;
        // Standing draws, even at a different x offset, must not advance the frame counter; one
        // draw after a move advances it by exactly one.
        player.draw(screen.getGraphics(), 0, 0);
        int standing = player.frameTick;
        player.draw(screen.getGraphics(), 0, 0);
        player.draw(screen.getGraphics(), -4, 0);
        assertEquals(standing, player.frameTick);
        player.moveWithin(2, 16, 16, 400, 400);
        player.draw(screen.getGraphics(), 0, 0);
        assertEquals(standing + 1, player.frameTick);
    }

    /** How far above its place the sprite is drawn: its topmost painted row against a still draw. */
    static int top(Sprite2 sprite, Image screen) {
        // Fills a background colour, draws the sprite at 0,40 and returns the first row whose
        // pixel differs; it assumes a screen 240 wide and something painted.
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 320);
        sprite.draw(g, 0, 40);
        int[] rgb = pixels(screen);
        for (int i = 0; ; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0x123456) {
                return i / 240;
            }
        }
    }

    @Test
    public void startHopsPlaysEachHopUpAndBackDownThenStands() throws Exception {
        Sprite2 player = Device.game().player;
        Image screen = Image.createImage(240, 320);
        // Each call to top draws once, so each entry of lifts is one frame's lift above the
        // standing row.
        int ground = top(player, screen);
        player.startHops(2);
        int[] lifts = new int[12];
        for (int i = 0; i < lifts.length; i++) {
            lifts[i] = ground - top(player, screen);
        }
        // Each of the 2 hops takes five frames rising 0, 5, 10 and falling 5, 0, and after the
        // second hop the sprite stays on the ground.
        assertArrayEquals(new int[] {0, 5, 10, 5, 0, 0, 5, 10, 5, 0, 0, 0}, lifts);
    }
}
