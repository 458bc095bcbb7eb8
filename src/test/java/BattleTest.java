/*
 * Fights battles on the emulated device through the canvas: a whole encounter to its end, effects
 * on either side's slots, particle bursts and the strip fill. Each test builds a game with Device
 * and judges drawing by sampling blank mutable images with changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    /**
     * GameCanvas.random is a shared static that tests pin or seed, so a fresh one is put back
     * after each test.
     */
    @After
    public void restoreRandom() {
        GameCanvas.random = new Random();
    }

    /**
     * True when any pixel of the area is not white; alpha is masked off, and a new mutable MIDP
     * image starts white, so only drawing makes it true.
     */
    static boolean changed(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    /** A step from 1,1 that meets three enemies. */
    static GameCanvas encounter() throws Exception {
        GameCanvas canvas = Device.game();
        // From here every nextInt() draw returns 2, so the step's outcome does not rest on the
        // seed that game set.
        GameCanvas.random = Device.fixed(2);
        canvas.keyPressed(MazeGenerator.grid[1][2] != 0 ? -4 : -2);
        for (int i = 0; i < 4; i++) {
            canvas.tick();
        }
        return canvas;
    }

    @Test
    public void anEncounterEndsAfterTheFireKeysWithEveryEnemyFallenGoldAddedAndTheMazeBack() throws Exception {
        GameCanvas canvas = encounter();
        assertEquals(12, GameCanvas.screenState);
        assertEquals(3, BattleState.enemies.length);
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // One round per enemy: the two keys must start a turn (battleTurn 1), then ticks and
        // paints run until the turn ends or the state leaves 12, for at most 200 ticks.
        for (int fired = 0; fired < 3; fired++) {
            canvas.keyPressed(-4); // the next effect
            canvas.keyPressed(-5);
            assertEquals(1, canvas.battleTurn);
            for (int i = 0; i < 200 && canvas.battleTurn != 0 && GameCanvas.screenState == 12; i++) {
                canvas.tick();
                canvas.paint(screen.getGraphics());
            }
        }
        assertTrue(BattleState.enemyDead[0] && BattleState.enemyDead[1] && BattleState.enemyDead[2]);
        assertEquals(30, canvas.gold);
        assertEquals(13, GameCanvas.screenState);
        Device.closeMessage(canvas);
        assertEquals(11, GameCanvas.screenState);
    }

    @Test
    public void effectsDrawOnTheTargetSlotOfEitherSideAndTheirParticlesRunOutAndAreDropped() throws Exception {
        GameCanvas canvas = encounter();
        // an enemy's answer on ally 2
        BattleState.effectId = 0;
        BattleState.phase = 0;
        BattleState.onAllySide = false;
        BattleState.selectedAlly = 2;
        // Ally 2's effect is expected in a 24-pixel box 40 pixels below the ally origin, and
        // nothing in the matching box 40 above it.
        Image screen = Image.createImage(240, 320);
        canvas.drawEffects(screen.getGraphics());
        int allyX = BattleLayout.allyOriginX - 12;
        assertTrue(changed(screen, allyX, BattleLayout.allyOriginY + 40 - 20, 24, 24));
        assertFalse(changed(screen, allyX, BattleLayout.allyOriginY - 40 - 20, 24, 24));

        // a player's effect on enemy 1, with particles queued on frame 2
        BattleState.effectId = 16;
        BattleState.phase = 2;
        BattleState.selectedAlly = 1;
        canvas.frame = 2;
        screen = Image.createImage(240, 320);
        canvas.drawEffects(screen.getGraphics());
        // drawEffects queued one Animation; drawing it by hand must touch the 40 by 58 area above
        // the enemy origin.
        assertEquals(1, canvas.effectQueue.size);
        ((Animation) canvas.effectQueue.get(0)).draw(screen.getGraphics());
        assertTrue(changed(screen, BattleLayout.enemyOriginX - 20, BattleLayout.enemyOriginY - 58, 40, 58));
        // After one tick the burst is still queued; after the second its particles are spent and
        // the queue drops it.
        canvas.tick();
        assertEquals(1, canvas.effectQueue.size);
        canvas.tick();
        assertEquals(0, canvas.effectQueue.size);

        // effect 999 on an enemy one pixel wider than the effect: the images rise, not spread
        BattleState.enemies[0].images = new Image[] {Image.createImage(25, 32)};
        // Enemy 0 now has a 25-pixel-wide image; with either value of useAltEffect, each on a
        // fresh screen, pixels must appear above the enemy origin, about 64 up.
        BattleState.effectId = 999;
        BattleState.selectedEnemy = 0;
        canvas.frame = 1;
        for (int alt = 0; alt < 2; alt++) {
            GameCanvas.useAltEffect = alt == 1;
            screen = Image.createImage(240, 320);
            canvas.drawEffects(screen.getGraphics());
            assertTrue(changed(screen, BattleLayout.enemyOriginX, BattleLayout.enemyOriginY - 64, 24, 24));
        }
        GameCanvas.useAltEffect = false;
    }

    @Test
    public void spawnParticlesBuildsTheFireAndTheRisingKinds() throws Exception {
        GameCanvas canvas = Device.game();
        GameCanvas.random = new Random(11);
        canvas.spawnParticles(100, 100, 40, 20, 1, 1, true);
        canvas.spawnParticles(100, 200, 40, 20, 0, 1, false);
        assertEquals(2, canvas.effectQueue.size);
        for (int i = 0; i < 3; i++) {
            canvas.tick();
        }
        Image fire = Image.createImage(240, 320);
        ((Animation) canvas.effectQueue.get(0)).draw(fire.getGraphics());
        // The first burst starts at 100,100 and must reach both above y 90 and below y 110; the
        // second, started at 100,200, must reach nothing below y 207.
        assertTrue("fire spreads every way", changed(fire, 0, 110, 240, 210) && changed(fire, 0, 0, 240, 90));
        Image rising = Image.createImage(240, 320);
        ((Animation) canvas.effectQueue.get(1)).draw(rising.getGraphics());
        assertTrue(changed(rising, 0, 0, 240, 200));
        assertFalse("the other kind only rises", changed(rising, 0, 207, 240, 113));
    }

    @Test
    public void fillAndDrawFillsAreasLargerThanItsBufferInStrips() throws Exception {
        Device.game();
        Image screen = Image.createImage(240, 320);
        // A 240 by 320 fill is larger than the buffer, which is only a quarter of the screen's
        // height tall, so it goes in strips; every pixel is checked.
        GameCanvas.fillAndDraw(screen.getGraphics(), 0xFF112233, 0, 0, 240, 320, false);
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int pixel : rgb) {
            assertEquals(0x112233, pixel & 0xFFFFFF);
        }
        screen = Image.createImage(240, 320);
        // Only x 20 to 219 and y 40 to 239 may change; everything else must stay white, so no
        // strip overruns the area.
        GameCanvas.fillAndDraw(screen.getGraphics(), 0xFF445566, 20, 40, 200, 200, false);
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                boolean inside = x >= 20 && x < 220 && y >= 40 && y < 240;
                assertEquals(inside ? 0x445566 : 0xFFFFFF, rgb[y * 240 + x] & 0xFFFFFF);
            }
        }
    }
}
