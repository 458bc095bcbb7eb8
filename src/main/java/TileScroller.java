/*
 * Keeps an off-screen image of the tile map around the view, two tiles larger than the screen each
 * way, plus the sub-tile remainders offsetX and offsetY. render repaints the whole image.
 * setViewport works out how many tiles the window moved and lets scrollColumns and then scrollRows
 * shift existing pixels with copyArea and draw only the exposed strips. firstCol, firstRow, endCol
 * and endRow hold the window last drawn and are shared by all three. The scroll passes divide by
 * tilesPerRow, which only render sets from the tile sheet, so render must run with a sheet before
 * incremental scrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileScroller
{
    public int offsetX;
    public int offsetY;
    private int viewCols;
    private int viewRows;
    private int tileWidth;
    private int tileHeight;
    private int firstCol;
    private int firstRow;
    private int endCol;
    private int endRow;
    public Image buffer;
    private Graphics bufferGraphics;
    private int tilesPerRow = 0;

    /**
     * Tiles are fixed at 16 pixels, which the shifts by 4 throughout rely on. A 176 by 208 screen
     * gives 13 by 15 tiles and a 208 by 240 buffer.
     */
    public TileScroller(int width, int height)
    {
        tileWidth = 16;
        tileHeight = 16;
        viewCols = GameCanvas.screenWidth / tileWidth + 2;
        viewRows = GameCanvas.screenHeight / tileHeight + 2;
        buffer = Image.createImage(viewCols << 4, viewRows << 4);
        bufferGraphics = buffer.getGraphics();
        offsetX = 0;
        offsetY = 0;
        firstCol = 0;
        firstRow = 0;
        endCol = firstCol + viewCols;
        endRow = firstRow + viewRows;
    }

    public final void render(final byte[][] map, int x, int y)
    {
        bufferGraphics.setColor(0x181020);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        // Without a sheet the buffer is left cleared to the background colour and nothing is
        // drawn.
        if (GameCanvas.tileSheet != null)
        {
            tilesPerRow = GameCanvas.tileSheet.getWidth() / tileWidth;
        } else
        {
            tilesPerRow = 8;
            return;
        }
        // Snap x, y to a tile boundary
        int snappedX = (x / tileWidth) * tileWidth;
        int snappedY = (y / tileHeight) * tileHeight;
        // Determine first column/row to render
        firstCol = -(snappedX / tileWidth);
        // Scroll values are negative as the view moves right or down, so firstCol and firstRow
        // come out positive; x = -40 snaps to -32 because division truncates toward zero, giving
        // firstCol 2.
        firstRow = -(snappedY / tileHeight);
        // Determine last column/row to render
        endCol = firstCol + viewCols;
        endRow = firstRow + viewRows;
        int displayedSlot = 0;
        for (int i = firstRow; i < endRow; ++i)
        {
            for (int j = firstCol; j < endCol; ++j)
            {
                // The map is indexed [column][row], so map.length counts columns and map[0].length
                // counts rows; cells outside it stay as background.
                if (i >= map[0].length || j >= map.length || i < 0 || j < 0)
                {
                    continue;
                }
                // get the byte containing the tile image offsets
                byte slotIdx = map[j][i];
                // 0 is an empty cell. Tile n is sheet image n - 1 counted row by row, so with 8
                // tiles per sheet row tile 11 is read from (32, 16). Anchor 20 is TOP | LEFT.
                if (slotIdx == 0)
                {
                    continue;
                }
                bufferGraphics.drawRegion(GameCanvas.tileSheet,
                        ((slotIdx - 1) % tilesPerRow) << 4,
                        ((slotIdx - 1) / tilesPerRow) << 4, tileWidth, tileHeight,
                        0, (j - firstCol) << 4, (i - firstRow) << 4, 20);
            }
        }
        // These hold the part of x and y dropped by snapping, with the sign of the input: x = -40
        // gives offsetX -8.
        offsetX = x % tileWidth;
        offsetY = y % tileHeight;
    }

    /**
     * Called with firstRow and endRow already moved to the new window. A positive delta means the
     * window moved down: existing rows are copied up by delta tiles, the bottom strip is cleared,
     * and map rows endRow - 1 down to endRow - delta are drawn into it from the last buffer row
     * upward.
     */
    private void scrollRows(byte[][] map, int delta)
    {
        int pos;
        int idx;
        if (delta > 0)
        {
            bufferGraphics.copyArea(0, delta * tileHeight, viewCols * tileWidth,
                    (viewRows - delta) * tileHeight, 0, 0, 20);
            bufferGraphics.setColor(0x181020);
            bufferGraphics.fillRect(0, (viewRows - delta) * tileHeight, viewCols * tileWidth, delta * tileHeight);
            int i = (viewRows - 1) * tileHeight;
            int j = 0;
            while (j < delta)
            {
                // Rows past the map's last row stay as cleared background.
                if (endRow - j > map[0].length)
                {
                    i -= tileHeight;
                    ++j;
                } else
                {
                    pos = 0;
                    idx = firstCol;
                    while (idx < endCol)
                    {
                        // Columns outside the map still advance pos, so the tiles after them keep
                        // their screen column.
                        if (idx >= 0 && idx < map.length)
                        {
                            final byte b = map[idx][endRow - j - 1];
                            bufferGraphics.setColor(0x181020);
                            bufferGraphics.fillRect(pos, i, tileWidth, tileHeight);
                            if (b != 0)
                            {
                                bufferGraphics.drawRegion(GameCanvas.tileSheet,
                                        ((b - 1) % tilesPerRow) << 4,
                                        ((b - 1) / tilesPerRow) << 4,
                                        tileWidth, tileHeight, 0, pos, i, 20);
                            }
                            pos += tileWidth;
                        } else
                        {
                            pos += tileWidth;
                        }
                        ++idx;
                    }
                    i -= tileHeight;
                    ++j;
                }
            }
        }
        // A negative delta means the window moved up: rows are copied down, and the top strip is
        // cleared and refilled with map rows from firstRow onward, skipping rows above row 0.
        if (delta < 0)
        {
            bufferGraphics.copyArea(0, 0, viewCols * tileWidth, (viewRows + delta) * tileHeight, 0, -(tileHeight * delta), 20);
            bufferGraphics.setColor(0x181020);
            bufferGraphics.fillRect(0, 0, viewCols * tileWidth, -(tileHeight * delta));
            pos = 0;
            idx = 0;
            while (idx < Math.abs(delta))
            {
                if (firstRow + idx < 0)
                {
                    pos += tileHeight;
                    ++idx;
                } else
                {
                    int k = 0;
                    int l = firstCol;
                    while (l < endCol)
                    {
                        if (l >= 0 && l < map.length)
                        {
                            final byte b2 = map[l][firstRow + idx];
                            bufferGraphics.setColor(0x181020);
                            bufferGraphics.fillRect(k, pos, tileWidth, tileHeight);
                            if (b2 != 0)
                            {
                                bufferGraphics.drawRegion(GameCanvas.tileSheet,
                                        ((b2 - 1) % tilesPerRow) << 4,
                                        ((b2 - 1) / tilesPerRow) << 4,
                                        tileWidth, tileHeight, 0, k, pos, 20);
                            }
                            k += tileWidth;
                        } else
                        {
                            k += tileWidth;
                        }
                        ++l;
                    }
                    pos += tileHeight;
                    ++idx;
                }
            }
        }
    }

    /**
     * Uses the same scheme for columns, called with firstCol and endCol updated but firstRow and
     * endRow still from the previous window. A positive delta copies columns left and fills the
     * right strip from column endCol - 1 leftward. A negative delta copies them right and fills
     * the left strip from firstCol, skipping columns outside the map.
     */
    private void scrollColumns(byte[][] map, int delta)
    {
        if (delta > 0)
        {
            bufferGraphics.copyArea(delta * tileWidth, 0, (viewCols - delta) * tileWidth,
                    viewRows * tileHeight, 0, 0, 20);
            bufferGraphics.setColor(0x181020);
            bufferGraphics.fillRect((viewCols - delta) * tileWidth, 0, delta * tileWidth, viewRows * tileHeight);
            int px = (viewCols - 1) * tileWidth;
            int j = 0;
            while (j < delta)
            {
                if (endCol - j > map.length)
                {
                    px -= tileWidth;
                    ++j;
                } else
                {
                    int py = 0;
                    int row = firstRow;
                    while (row < endRow)
                    {
                        // Rows outside the map still advance py, leaving background in that slot.
                        if (row >= 0 && row < map[0].length)
                        {
                            final byte b = map[endCol - j - 1][row];
                            bufferGraphics.setColor(0x181020);
                            bufferGraphics.fillRect(px, py, tileWidth, tileHeight);
                            if (b != 0)
                            {
                                bufferGraphics.drawRegion(GameCanvas.tileSheet,
                                        ((b - 1) % tilesPerRow) << 4,
                                        ((b - 1) / tilesPerRow) << 4,
                                        tileWidth, tileHeight, 0, px, py, 20);
                            }
                        }
                        py += tileHeight;
                        ++row;
                    }
                    px -= tileWidth;
                    ++j;
                }
            }
        }
        if (delta < 0)
        {
            bufferGraphics.copyArea(0, 0, (viewCols + delta) * tileWidth, viewRows * tileHeight, -(delta * tileWidth), 0, 20);
            bufferGraphics.setColor(0x181020);
            bufferGraphics.fillRect(0, 0, -(delta * tileWidth), viewRows * tileHeight);
            int px = 0;
            int j = 0;
            while (j < Math.abs(delta))
            {
                if (firstCol + j < 0)
                {
                    px += tileWidth;
                    ++j;
                } else
                {
                    int py = 0;
                    int row = firstRow;
                    while (row < endRow)
                    {
                        if (row >= 0 && row < map[0].length)
                        {
                            final byte b2 = map[firstCol + j][row];
                            bufferGraphics.setColor(0x181020);
                            bufferGraphics.fillRect(px, py, tileWidth, tileHeight);
                            if (b2 != 0)
                            {
                                bufferGraphics.drawRegion(GameCanvas.tileSheet,
                                        ((b2 - 1) % tilesPerRow) << 4,
                                        ((b2 - 1) / tilesPerRow) << 4,
                                        tileWidth, tileHeight, 0, px, py, 20);
                            }
                        }
                        py += tileHeight;
                        ++row;
                    }
                    px += tileWidth;
                    ++j;
                }
            }
        }
    }

    /**
     * Incremental version of render: it works out how many tiles the view moved since the last
     * call and copies existing pixels instead of redrawing everything. A move of viewCols tiles or
     * viewRows rows or more leaves nothing to copy, so the whole buffer is rendered.
     */
    public final synchronized void setViewport(byte[][] map, int scrollX, int scrollY)
    {
        // Unlike render, a missing sheet leaves the buffer as it was.
        if (GameCanvas.tileSheet == null)
        {
            return;
        }
        // Uses the same window arithmetic as render. With firstCol 2, scrollX -56 gives newCol 3
        // and colDelta 1, so one column is copied left and map column 3 + viewCols - 1 is drawn.
        final int newCol = -(scrollX / tileWidth);
        final int newRow = -(scrollY / tileHeight);
        final int colDelta = newCol - firstCol;
        final int rowDelta = newRow - firstRow;
        if (Math.abs(colDelta) >= viewCols || Math.abs(rowDelta) >= viewRows)
        {
            render(map, scrollX, scrollY);
            return;
        }
        offsetX = scrollX % tileWidth;
        offsetY = scrollY % tileHeight;
        // Columns are updated and scrolled before the rows change. The column pass draws its strip
        // over the old rows; the row pass then copies that strip along with everything else and
        // draws the new rows across the new columns.
        firstCol = -(scrollX / tileWidth);
        endCol = firstCol + viewCols;
        // An exception in either pass is printed with its delta and does not stop the other pass.
        try
        {
            scrollColumns(map, colDelta);
        } catch (final Exception ex)
        {
            System.out.println(" segx  " + colDelta);
            System.out.println("exfg" + ex);
        }
        firstRow = -(scrollY / tileHeight);
        endRow = firstRow + viewRows;
        try
        {
            scrollRows(map, rowDelta);
        } catch (final Exception ex2)
        {
            System.out.println(" segy  " + rowDelta);
            System.out.println("e11xfg" + ex2);
        }
    }
}
