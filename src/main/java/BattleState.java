import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The battle in progress, as the canvas's effect and drawing helpers read it.
 */
final class BattleState
{
    // fillAndDraw's colour buffer: screenWidth times a quarter of screenHeight
    static int[] pixelBuffer;
    // the colour the buffer holds now
    static int fillValue;
    // the one Sprite that drawSprite reuses
    static Sprite sharedSprite;
    // the effect that drawEffects plays, and its phase
    static int effectId;
    static int phase;
    static boolean onAllySide;
    static BattleUnit[] enemies;
    /**
     * Parallel to enemies, by index.
     */
    static boolean[] enemyDead;
    /**
     * Index into enemies and enemyDead.
     */
    static int selectedEnemy;
    static BattleUnit[] allies;
    /**
     * Index into allies.
     */
    static int selectedAlly;
    static Image[] effectImages;
    // the allies in the order they act; the first one acts now
    static int[] turnOrder;
}
