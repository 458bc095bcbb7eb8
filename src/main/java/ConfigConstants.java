/**
 * The game's tables. The real item and ingredient names are not known: they are placeholders.
 */
final class ConfigConstants
{
    static String[] itemNames = new String[215];
    static String[] ingredientNames = new String[172];

    static
    {
        for (int i = 0; i < itemNames.length; i++)
        {
            // Item 5 is named "物品5".
            itemNames[i] = "物品" + i;
        }
        for (int i = 0; i < ingredientNames.length; i++)
        {
            ingredientNames[i] = "食材" + i;
        }
    }

    // how many of each item the player holds
    static int[] itemCounts = new int[itemNames.length];

    // per recipe: the items it takes, how many of each, and the item it makes
    static int[][] recipeIngredients = {
        {161, 150}, {144, 145, 175}, {144, 173}, {146, 168, 167}, {176, 168}, {148, 155, 178},
        {166, 144}, {176, 149, 159}, {148, 177}, {152, 147, 178}, {164, 147}, {145, 177, 144},
        {175, 168}, {178, 170, 164}, {156, 146}, {174, 172, 162}, {145, 148}, {151, 162, 150},
        {145, 176}, {162, 163, 172}, {146, 158}, {145, 144, 160}, {169, 159}, {163, 142, 170},
        {148, 172}, {159, 149, 156}, {146, 151}, {176, 158, 149}, {167, 163}, {155, 150, 146},
        {155, 141}, {152, 157, 159}, {175, 164}
    };
    /**
     * Rows match recipeIngredients one for one and have the same lengths. For example, recipe 0
     * takes 2 of item 161 and 3 of item 150.
     */
    static int[][] recipeAmounts = {
        {2, 3}, {1, 2, 3}, {1, 1}, {1, 1, 1}, {1, 3}, {1, 3, 3}, {1, 1}, {2, 1, 3}, {2, 3},
        {3, 3, 1}, {3, 3}, {3, 1, 2}, {2, 2}, {2, 1, 1}, {3, 2}, {3, 2, 2}, {3, 2}, {2, 2, 1},
        {3, 2}, {3, 2, 1}, {2, 3}, {3, 3, 3}, {3, 2}, {2, 1, 3}, {1, 1}, {2, 2, 2}, {2, 2},
        {2, 3, 2}, {3, 2}, {1, 1, 1}, {2, 3}, {1, 1, 2}, {3, 3}
    };
    /**
     * One per recipe: recipe r makes item 180 + r. For all 33 recipes this stays below the 215
     * items.
     */
    static int[] recipeResults = {
        180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197,
        198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212
    };

    // scene values by music group: 0 the default, 1 outdoor, 2 maze, 3 room
    static int[][] groupedIndexes = {{0}, {1, 2}, {3, 4}, {5, 6}};

    // one leading two-byte cell, then rows of 14 (A) and of 6 (B) two-byte cells
    static byte[] byteTableA = new byte[2 + 2 * 14 * 2];
    /**
     * A holds 2 + 56 = 58 bytes in two rows of 14 cells. B holds 2 + 24 = 26 bytes in two rows of
     * 6.
     */
    static byte[] byteTableB = new byte[2 + 2 * 6 * 2];
}
