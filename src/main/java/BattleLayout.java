/**
 * Where the two sides of a battle stand: the middle slot of each side, at the fighters' feet.
 * The other slots are the canvas's offsetX/offsetY away from it.
 */
final class BattleLayout
{
    /**
     * Enemies stand left of the allies, with both sides' feet on the same row.
     */
    static int enemyOriginX = 60;
    static int enemyOriginY = 170;
    static int allyOriginX = 180;
    static int allyOriginY = 170;
}
