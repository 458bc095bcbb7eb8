/*
 * Builds a random maze on a grid of odd-indexed rooms separated by wall squares, growing it from a
 * random room through a randomly ordered frontier, then rewrites each open square as a mask of its
 * open neighbours. All state is static: generateMaze resets grid, visited, rows and cols, and must
 * run before countVisited, which has no null check. Until then drawMaze simply returns. drawMaze
 * and isAtExit compare the maze with the cursor kept in GameCanvas.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MazeGenerator
{
   // Maze Generation.

  private static Random random = new Random();

  /**
   * Indexed [row][column]. While generating, 0 is a wall, 1 is open and joined to the maze, 2 is a
   * room waiting in the frontier and 3 is an unreached room; afterwards each open square holds its
   * mask from assignWallBits.
   */
  static int[][] grid;

  private static int cols = 0;
  private static int rows = 0;
  static boolean[][] visited;
  public static int cellSize = 6;

  public static void generateMaze(int width, int height)
  {
    rows = height;
    cols = width;
    grid = new int[rows][cols];
    visited = new boolean[rows][cols];
    for (int i = 1; i < grid.length - 1; i++)
    {
      for (int j = 1; j < grid[i].length - 1; j++)
      {
        if (i % 2 == 1 || j % 2 == 1)
        {
          grid[i][j] = 1;
        }
      }
    }
    grid[0][1] = 1;
    for (int i = 1; i < grid.length - 1; i++)
    {
      for (int j = 1; j < grid[i].length - 1; j++)
      {
        if ((i + j) % 2 == 1)
        {
          grid[i][j] = 0;
        }
      }
    }
    for (int i = 1; i < grid.length - 1; i += 2)
    {
      for (int j = 1; j < grid[i].length - 1; j += 2)
      {
        grid[i][j] = 3;
      }
    }
    Vector frontier = new Vector(grid.length * grid[0].length);
    int[] cell = new int[2];
    // Doubling a random index and adding one always gives an odd index, which is a room: with 11
    // rows grid.length / 2 is 5, so the start row is 1, 3, 5, 7 or 9.
    cell[0] = (nextRandom(grid.length / 2) << 1) + 1;
    cell[1] = (nextRandom(grid[0].length / 2) << 1) + 1;
    grid[cell[0]][cell[1]] = 2;
    frontier.addElement(cell);
    while (frontier.size() > 0)
    {
      int rIdx = nextRandom(frontier.size());
      cell = (int[]) frontier.elementAt(rIdx);
      // Set to 1 before the scan so that the rooms it queues can later find it as a joined
      // neighbour.
      grid[cell[0]][cell[1]] = 1;
      frontier.removeElementAt(rIdx);
      {
        int avail = 0;
        int row = cell[0];
        int col = cell[1];
        int[] poss = new int[8];
        // Each direction looks at the room two squares away: a joined room (1) makes the wall
        // square between them a candidate opening, while an unreached room (3) is marked 2 so it
        // is queued only once. The bounds keep that index inside the array; border squares hold 0
        // and match neither case.
        if (row >= 3)
        {
          if (grid[row - 2][col] == 1)
          {
            poss[0] = row - 1;
            poss[1] = col;
            avail++;
          } else if (grid[row - 2][col] == 3)
          {
            grid[row - 2][col] = 2;
            int[] pair = new int[2];
            pair[0] = row - 2;
            pair[1] = col;
            frontier.addElement(pair);
          }
        }
        if (col + 3 <= grid[row].length)
        {
          if (grid[row][col + 2] == 3)
          {
            grid[row][col + 2] = 2;
            int[] pair = new int[2];
            pair[0] = row;
            pair[1] = col + 2;
            frontier.addElement(pair);
          } else if (grid[row][col + 2] == 1)
          {
            poss[avail * 2] = row;
            poss[avail * 2 + 1] = col + 1;
            avail++;
          }
        }
        if (col >= 3)
        {
          if (grid[row][col - 2] == 3)
          {
            grid[row][col - 2] = 2;
            int[] pair = new int[2];
            pair[0] = row;
            pair[1] = col - 2;
            frontier.addElement(pair);
          } else if (grid[row][col - 2] == 1)
          {
            poss[avail * 2] = row;
            poss[avail * 2 + 1] = col - 1;
            avail++;
          }
        }
        if (row + 3 <= grid.length)
        {
          if (grid[row + 2][col] == 3)
          {
            grid[row + 2][col] = 2;
            int[] pair = new int[2];
            pair[0] = row + 2;
            pair[1] = col;
            frontier.addElement(pair);
          } else if (grid[row + 2][col] == 1)
          {
            poss[avail * 2] = row + 1;
            poss[avail * 2 + 1] = col;
            avail++;
          }
        }
        // Each room except the start was queued by a neighbour already set to 1, so avail is at
        // least 1 and one random candidate wall is opened, joining the room to the maze; the start
        // room has avail 0.
        if (avail>0)
        {
          int rIdx2 = nextRandom(avail);
          int wallRow = poss[rIdx2 * 2];
          int wallCol = poss[rIdx2 * 2 + 1];
          grid[wallRow][wallCol] = 1;
          int[] pair = new int[2];
          pair[0] = wallRow;
          pair[1] = wallCol;
          frontier.removeElement(pair);
        }
      }
    }
    System.gc();
    // Carving never reads row 0; resetting this square keeps room (1,1) from getting an up bit
    // below.
    grid[0][1] = 0;
    assignWallBits();
  }

  /**
   * Rewrites each interior open square as 8 for open above, 4 below, 2 left and 1 right, so a room
   * open upward and rightward becomes 9. Squares above and to the left are already rewritten by
   * the row-major scan, but the > 0 test still counts a non-zero mask as open.
   */
  private static void assignWallBits()
  {
    int n = 0;
    for (int i = 1; i < grid.length - 1; i++)
    {
      for (int j = 1; j < grid[i].length - 1; j++)
      {
        if (grid[i][j] == 1)
        {
          n = 0;
          if (grid[i - 1][j] > 0)
          {
            n += 8;
          }
          if (grid[i + 1][j] > 0)
          {
            n += 4;
          }
          if (grid[i][j - 1] > 0)
          {
            n += 2;
          }
          if (grid[i][j + 1] > 0)
          {
            n += 1;
          }
          grid[i][j] = n;
        }
      }
    }
  }

  // DRAW MAZE!
  public static void drawMaze(Graphics g)
  {
    if (grid == null)
    {
      return;
    }
    // The width is taken from cols and the height from rows, so the frame matches the grid.
    int ox = GameCanvas.screenWidth - cols * cellSize - 5;
    g.setColor(0);
    g.fillRect(ox, 5, cols * cellSize, rows * cellSize);
    for (int y = 0; y < grid.length; y++)
    {
      for (int x = 0; x < grid[y].length; x++)
      {
        g.setColor(0xffffff);
        
        // Only visited decides the look, not the grid values: visited squares are filled white and
        // others get a grey outline, which in MIDP spans cellSize + 1 pixels and overlaps the next
        // square's edge; the cursor square is then overpainted red.
        if (visited[y][x])
        {
          g.fillRect(ox + x * cellSize, 5 + y * cellSize, cellSize, cellSize);
        } else
        {
          g.setColor(0x999999);
          g.drawRect(ox + x * cellSize, 5 + y * cellSize, cellSize, cellSize);
        }
         if (GameCanvas.cursorX == x && GameCanvas.cursorY == y)
        {
           g.setColor(0xff0000);
          g.fillRect(ox + x * cellSize, 5 + y * cellSize, cellSize, cellSize);
        }
      }
    }
  }

  // HELPER METHODS
  public static boolean isAtExit()
  {
    // The exit is the last room before the bottom-right border, matching cursorX to columns and
    // cursorY to rows; an 11 by 11 grid gives (9, 9).
    if (GameCanvas.cursorX == cols - 2 && GameCanvas.cursorY == rows - 2)
    {
      return true;
    }
    return false;
  }

  static int countVisited()
  {
    int sum = 0;
    for (int i = 0; i < grid.length; i++)
    {
      for (int j = 0; j < grid[i].length; j++)
      {
        if (visited[i][j])
        {
          sum++;
        }
      }
    }
    return sum;
  }

  /**
   * Adds range to a negative remainder so the result lies in 0..range - 1, e.g. -7 % 5 = -2
   * becomes 3. A range of 0 throws ArithmeticException, so generateMaze needs at least 2 rows and
   * 2 columns.
   */
  private static int nextRandom(int range)
  {
    int out;
    out = random.nextInt() % range;
    if (out < 0)
    {
      out += range;
    }
    return out;
  }
}
