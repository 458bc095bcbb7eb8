import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A burst of particles in a battle effect. Each step every particle still alive is drawn at its
 * place, then moves by its speed and spends one step of its life; the burst is finished when every
 * life is spent.
 */
final class Animation
{
    private Image[] images;
    private int[] x;
    private int[] y;
    private int[] speedX;
    private int[] speedY;
    private int[] life;
    // ticks per step
    private int rate;
    private int ticks;
    private int steps;
    // 0: every particle shows the first image; otherwise the images take turns
    private int mode;
    // steps that one image shows in its turn
    private int imageRate = 1;

    Animation(Image image, int count, int rate)
    {
        this(new Image[] {image}, count, rate);
    }

    /**
     * Every particle starts with life 0, so a burst with no particles added is finished at once.
     */
    Animation(Image[] images, int count, int rate)
    {
        this.images = images;
        this.rate = rate;
        x = new int[count];
        y = new int[count];
        speedX = new int[count];
        speedY = new int[count];
        life = new int[count];
    }

    // the image at path, or null when it cannot be read
    static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        } catch (IOException e)
        {
            return null;
        }
    }

    /**
     * rate becomes imageRate and must be above 0 whenever mode is not 0.
     */
    void play(int mode, int rate)
    {
        this.mode = mode;
        imageRate = rate;
    }

    /**
     * i must be below the count given at construction. A life of 0 or less leaves the particle
     * hidden and already spent.
     */
    void addParticle(int i, int x, int y, int vx, int vy, int life)
    {
        this.x[i] = x;
        this.y[i] = y;
        speedX[i] = vx;
        speedY[i] = vy;
        this.life[i] = life;
    }

    // one tick of the game loop
    void update()
    {
        // Only every rate-th tick is a step. For example, rate 3 steps on ticks 3, 6 and 9. Rate
        // must be above 0, or the remainder divides by zero.
        if (++ticks % rate != 0)
        {
            return;
        }
        steps++;
        for (int i = 0; i < life.length; i++)
        {
            if (life[i] > 0)
            {
                x[i] += speedX[i];
                y[i] += speedY[i];
                life[i]--;
            }
        }
    }

    boolean finished()
    {
        for (int i = 0; i < life.length; i++)
        {
            if (life[i] > 0)
            {
                return false;
            }
        }
        return true;
    }

    void draw(Graphics g)
    {
        for (int i = 0; i < life.length; i++)
        {
            if (life[i] > 0)
            {
                // Neighbouring particles start one image apart, and all of them advance one image
                // every imageRate steps. For example, with 3 images, imageRate 2, step 5 and
                // particle 1: 5 / 2 + 1 = 3, and 3 % 3 = 0. Outside mode 0, imageRate must be
                // above 0.
                int image = mode == 0 ? 0 : (steps / imageRate + i) % images.length;
                GameCanvas.drawImage(g, images[image], x[i], y[i]);
            }
        }
    }
}
