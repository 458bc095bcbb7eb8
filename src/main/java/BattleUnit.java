import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter of a battle. It stands at its side's origin; the canvas draws it moved to its slot.
 */
final class BattleUnit
{
    Image[] images;
    boolean dead;
    int height;
    private int x;
    private int y;

    BattleUnit(Image[] images, int x, int y)
    {
        this.images = images;
        this.x = x;
        this.y = y;
        // The height is taken once, so images replaced later keep this height.
        height = images[0].getHeight();
    }

    // draws the fighter with its feet at its place moved by dx, dy
    void draw(Graphics g, int dx, int dy)
    {
        // Centred on x, with the feet on y. For example, a 24-wide image at x 60 has its left edge
        // at 48.
        GameCanvas.drawImage(g, images[0], x + dx - images[0].getWidth() / 2, y + dy - height);
    }
}
