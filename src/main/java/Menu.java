import javax.microedition.lcdui.Graphics;

/**
 * A list box that shows rows of its items at a time, scrolled so that the highlighted item stays
 * in view. The canvas draws it and moves the highlight with the keys.
 */
final class Menu
{
    String[] items;
    int x;
    int y;
    int rows;
    int width;
    int height;
    // the highlighted item and the first item shown
    int selected;
    int top;
    boolean visible;
    // the box closes by itself when the canvas's message timer runs out
    boolean autoClose;
    // a text box: it spans the screen's width and highlights no row
    boolean fullWidth;

    /**
     * parent and cols are not kept, and height stays 0 until build.
     */
    Menu(Menu parent, String[] items, int x, int y, int rows, int cols, int width)
    {
        this.items = items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.width = width;
    }

    static int rowHeight()
    {
        return GameCanvas.smallFont.getHeight() + 4;
    }

    void build()
    {
        // A 2-pixel margin at top and bottom. For example, font height 12 gives rows of 16, and 3
        // rows give 52.
        height = rows * rowHeight() + 4;
    }

    void show()
    {
        visible = true;
    }

    // moves the highlight by step rows, round the ends of the list
    void move(int step)
    {
        // Adding items.length keeps -1 from 0 non-negative. For example, with 5 items, 0 - 1 wraps
        // to 4. An empty list divides by zero.
        selected = (selected + step + items.length) % items.length;
        // top follows the highlight so that it stays within the rows shown.
        if (selected < top)
        {
            top = selected;
        }
        if (selected >= top + rows)
        {
            top = selected - rows + 1;
        }
    }

    void draw(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        int left = fullWidth ? 0 : x;
        int boxWidth = fullWidth ? GameCanvas.screenWidth : width;
        g.setFont(GameCanvas.smallFont);
        g.setColor(0x102040);
        g.fillRect(left, y, boxWidth, height);
        g.setColor(0xFFFFFF);
        g.drawRect(left, y, boxWidth - 1, height - 1);
        // Stops early when fewer items remain than rows.
        for (int row = 0; row < rows && top + row < items.length; row++)
        {
            int rowY = y + 2 + row * rowHeight();
            if (!fullWidth && top + row == selected)
            {
                g.setColor(0x3060C0);
                g.fillRect(left + 2, rowY, boxWidth - 4, rowHeight());
            }
            g.setColor(0xFFFFFF);
            // Text starts at x + 4 even when a full-width box starts at 0. 20 is TOP | LEFT.
            g.drawString(items[top + row], x + 4, rowY + 2, 20);
        }
    }
}
