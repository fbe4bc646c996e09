/*
 * Tests the game end to end inside a headless MicroEmulator started anew for each test. press()
 * and action() feed key codes through the canvas's own handlers and then step one frame.
 * framesUntil() steps frames until a condition holds or a frame limit fails the test. render()
 * paints the current screen into a 176 by 220 image whose pixels the tests sample. The later tests
 * drive Enemy, BitmapFont, Sprite and SoundPlayer directly, using the running game's state as the
 * shared context.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator for each test and sends keys to its GameState. The test's
 * own frames run beside the game's loop, through the same synchronized frame().
 */
public class GameTest
{
  MIDlet midlet;
  GameState state;

  @Before
  public void start() throws Exception
  {
    // Loading through the system class loader makes the canvas the emulator creates the same
    // GameState class the test casts to.
    Headless.main(new String[] { "--appclassloader", "system", "game" });
    midlet = MIDletBridge.getCurrentMIDlet();
    // setCurrent reaches the display through the emulator's event thread
    for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++)
      Thread.sleep(20);
    state = (GameState) Display.getDisplay(midlet).getCurrent();
  }

  void press(int keyCode)
  {
    state.keyPressed(keyCode);
    // Release comes before the frame, so that frame sees the press in pressed while held is
    // already clear, as for a tap.
    state.keyReleased(keyCode);
    state.frame();
  }

  void action(int gameAction)
  {
    // getKeyCode gives a key for the action, which keyBit turns back into that action's bit.
    press(state.getKeyCode(gameAction));
  }

  void framesUntil(BooleanSupplier done, int max)
  {
    // The condition is checked before each frame, so no frame runs if it already holds. The
    // assertion fails once max frames have passed without it.
    for (int i = 0; !done.getAsBoolean(); i++)
    {
      assertTrue("not reached in " + max + " frames", i < max);
      state.frame();
    }
  }

  Enemy enemyAt(int index, int height)
  {
    // Holding the lock stops the game thread's frame() from updating the enemy while its height is
    // changed.
    synchronized (state)
    {
      state.enemies[index].height = height;
      return state.enemies[index];
    }
  }

  // the pixels of a screen-sized image
  static int[] pixels(Image image)
  {
    // The buffer assumes the 176 by 220 screen used throughout these tests.
    int[] rgb = new int[176 * 220];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
    return rgb;
  }

  int[] render()
  {
    Image image = Image.createImage(176, 220);
    state.paint(image.getGraphics());
    return pixels(image);
  }

  static int colour(int[] rgb, int x, int y)
  {
    // The mask drops the alpha byte so colours compare as plain RGB.
    return rgb[y * 176 + x] & 0xFFFFFF;
  }

  @Test
  public void startShowsMenu()
  {
    assertEquals(GameState.MENU, state.screen);
    assertEquals(GameState.START, state.menuItem);
    // the title stands centred at the top, as white blocks of the placeholder font
    int[] rgb = render();
    assertEquals(0xFFFFFF, colour(rgb, 88, 35));
    assertEquals(0, colour(rgb, 88, 60));
  }

  @Test
  public void menuSetsModeAndLevelAndStartsRace()
  {
    // DOWN then RIGHT sets mode 1. A second DOWN then LEFT wraps level 0 to 6. UP twice returns to
    // START, so FIRE starts a race on level 6, whose section type is 3.
    action(Canvas.DOWN);
    action(Canvas.RIGHT);
    assertEquals(1, state.gameMode);
    action(Canvas.DOWN);
    action(Canvas.LEFT);
    assertEquals(6, state.levelIndex);
    action(Canvas.UP);
    action(Canvas.UP);
    action(Canvas.FIRE);
    assertEquals(GameState.RACE, state.screen);
    assertEquals(3, state.sectionType);
    assertEquals(Player.STARTED, state.sound.players[0].getState());
    assertEquals(4, state.enemies.length);
    for (int i = 0; i < 4; i++)
    {
      assertEquals(i, state.enemies[i].index);
      // With level 6, reset places each enemy at -150 or lower, which keeps it off screen at the
      // start.
      assertTrue(state.enemies[i].height <= -150);
      assertEquals(40, state.enemies[i].step);
    }
  }

  @Test
  public void holdingUpGainsOnEnemies()
  {
    action(Canvas.FIRE);
    // Key 2 counts as UP, so holding it raises speed to 600 within 60 frames. Enemy 0 then climbs,
    // and after release, once speed is back to 0, it falls back.
    state.keyPressed(Canvas.KEY_NUM2);
    framesUntil(() -> state.speed == 600, 100);
    int height = state.enemies[0].height;
    framesUntil(() -> state.enemies[0].height > height + 10, 20);
    state.keyReleased(Canvas.KEY_NUM2);
    framesUntil(() -> state.speed == 0, 100);
    int slow = state.enemies[0].height;
    framesUntil(() -> state.enemies[0].height < slow - 10, 20);
  }

  @Test
  public void steeringNearAnEnemyTurnsIt()
  {
    action(Canvas.FIRE);
    // Height 40 is the player's own height. After two frames of LEFT the nearby enemy turns to
    // direction -1 and facing 0, enemy 1 stays unturned, and the curve has moved two steps left.
    Enemy near = enemyAt(0, 40);
    state.keyPressed(state.getKeyCode(Canvas.LEFT));
    state.frame();
    state.frame();
    assertTrue(state.inputActive);
    assertEquals(-1, near.direction);
    assertEquals(0, near.facing);
    assertEquals(0, state.enemies[1].direction);
    assertTrue(state.curve < 0);
    state.keyReleased(state.getKeyCode(Canvas.LEFT));
    // Key 6 steers right through the secondary flag only, leaving inputActive false.
    state.keyPressed(Canvas.KEY_NUM6);
    state.frame();
    assertTrue(state.secondaryInputActive);
    assertFalse(state.inputActive);
    assertEquals(1, near.direction);
  }

  @Test
  public void fireHitsEnemyInRangeWhichSleepsAndWakes()
  {
    action(Canvas.FIRE);
    Enemy near = enemyAt(0, 30);
    // One frame runs before FIRE so update can mark the enemy at height 30 as in range.
    state.frame();
    press(Canvas.KEY_NUM5);
    assertTrue(near.hit);
    assertFalse(state.enemies[1].hit);
    // A hit enemy goes to sleep within 20 frames with hit cleared, then wakes within 60.
    framesUntil(() -> near.sleeping, 20);
    assertFalse(near.hit);
    framesUntil(() -> !near.sleeping, 60);
  }

  @Test
  public void raceFinishesOnResultScreenAndFireGoesBackToMenu()
  {
    action(Canvas.FIRE);
    state.keyPressed(state.getKeyCode(Canvas.UP));
    // With UP held from the start, an enemy passes the finish within 400 frames. That switches to
    // RESULT and stops the music.
    framesUntil(() -> state.screen == GameState.RESULT, 400);
    assertTrue(state.finished);
    assertNotEquals(Player.STARTED, state.sound.players[0].getState());
    action(Canvas.FIRE);
    assertEquals(GameState.MENU, state.screen);
  }

  @Test
  public void exitDestroysMidlet() throws Exception
  {
    // UP wraps START to EXIT, and FIRE then ends the game loop. The emulator drops the midlet's
    // context once midlet.exit() has run.
    action(Canvas.UP);
    action(Canvas.FIRE);
    for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++)
      Thread.sleep(20);
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }

  @Test
  public void raceDrawsEnemiesAndPlayer()
  {
    action(Canvas.FIRE);
    Enemy near = enemyAt(0, 30);
    state.frame();
    int[] rgb = render();
    // Enemy 0 is drawn bottom-anchored at drawY in the column at x 22, so a pixel 4 above drawY
    // shows the enemy. The player sits at the centre near the bottom, and (150, 150) shows the
    // background.
    assertEquals(0xD02020, colour(rgb, 22, near.drawY - 4));
    assertEquals(0x2040E0, colour(rgb, 88, 210));
    assertEquals(0x208030, colour(rgb, 150, 150));
  }

  // Rules of Enemy, on enemies of the started game while it shows the menu

  @Test
  public void startHeightsByModeAndLevel()
  {
    // reset reads levelIndex and gameMode from the state. Mode 0 level 1 gives -310 with target
    // 460, mode 1 gives -900, level 6 gives -150 with target 500, and kind is always 1 or 3.
    Enemy e = new Enemy(state, (byte) 2);
    state.levelIndex = 1;
    e.reset();
    assertEquals(-310, e.height);
    assertEquals(460, e.target);
    state.gameMode = 1;
    e.reset();
    assertEquals(-900, e.height);
    state.levelIndex = 6;
    e.reset();
    assertEquals(-150, e.height);
    assertEquals(500, e.target);
    // level 5 leaves the height as it was
    e.height = 7;
    state.levelIndex = 5;
    e.reset();
    assertEquals(7, e.height);
    for (int i = 0; i < 50; i++)
    {
      e.reset();
      assertTrue(e.kind == 1 || e.kind == 3);
    }
  }

  @Test
  public void sectionWindowsSetTargets()
  {
    Enemy e = new Enemy(state, (byte) 0);
    e.reset();
    // odd frames leave the height where it is
    state.frameCount = 1;
    // Each case lists section type, height and expected target.
    int[][] cases = { { 1, 100, 500 }, { 1, 50, 460 }, { 2, 100, 540 }, { 2, 120, 460 }, { 3, 50, 560 } };
    for (int[] c : cases)
    {
      state.sectionType = c[0];
      e.height = c[1];
      e.update();
      assertEquals(c[2], e.target);
    }
    // past 88 the event runs 100 frames at 680, then the next stage waits at 520
    e.height = 90;
    e.update();
    assertEquals(1, state.eventStage);
    assertEquals(680, e.target);
    for (int i = 0; i < 99; i++)
      e.update();
    assertEquals(2, state.eventStage);
    e.height = 50;
    e.update();
    assertEquals(520, e.target);
    e.height = 90;
    e.update();
    assertEquals(3, state.eventStage);
  }

  @Test
  public void finishLineIsPastHeightAndMargin()
  {
    state.finishHeight = 64;
    state.finishMargin = 60;
    state.frameCount = 1;
    Enemy e = new Enemy(state, (byte) 0);
    // The finish needs a height above finishHeight plus finishMargin, 64 + 60 = 124.
    e.height = 124;
    e.update();
    assertFalse(state.finished);
    e.height = 125;
    e.update();
    assertTrue(state.finished);
  }

  // The parts that draw and play

  @Test
  public void fontReadsEnLinesAndWidths()
  {
    BitmapFont font = state.font;
    // Seven lines: the title, four menu items and two result lines.
    assertEquals(7, font.lineCount);
    assertEquals("START", font.lines[1]);
    assertEquals("TIME", font.lines[6]);
    // 8 px glyphs and spacing 1: each glyph advances 9, less the trailing spacing
    assertEquals(5 * 9 - 1, font.lineWidths[1]);
    assertEquals(7 * 9 - 1, font.lineWidths[5]);
  }

  @Test
  public void fontDrawsLineByAnchor()
  {
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    // centred both ways: (176 - 44) / 2 = 66 across, (220 - 10) / 2 = 105 down
    state.font.drawLineAligned(g, 0, 0, 1, 2 | 1);
    // right and bottom
    state.font.drawLineAligned(g, 0, 0, 1, 8 | 32);
    int[] rgb = pixels(image);
    assertEquals(0xFFFFFF, colour(rgb, 66, 105));
    assertEquals(0, colour(rgb, 65, 105));
    assertEquals(0, colour(rgb, 66, 104));
    // With right and bottom anchoring, the last pixel lands at (175, 219) and the 44 px line
    // starts at x 132.
    assertEquals(0xFFFFFF, colour(rgb, 175, 219));
    assertEquals(0xFFFFFF, colour(rgb, 132, 210));
    assertEquals(0, colour(rgb, 131, 210));
  }

  @Test
  public void spriteDrawsTileAndPlacesByAnchor()
  {
    // tiles.png: 2 by 2 tiles of 2 by 2 px, red, green, blue, yellow
    Sprite sprite = new Sprite("/tiles.png", 2, 2);
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    // Tile 3 is yellow and 2 px wide, so it fills (4, 4) to (5, 5), while (6, 4) keeps the new
    // image's white.
    sprite.drawFrame(g, 4, 4, 3, 0);
    sprite.drawAnchored(g, 16, 16, 8 | 32);
    int[] rgb = pixels(image);
    assertEquals(0xFFFF00, colour(rgb, 4, 4));
    assertEquals(0xFFFF00, colour(rgb, 5, 5));
    assertEquals(0xFFFFFF, colour(rgb, 6, 4));
    // the whole sheet, moved up and left by one tile's size from the anchor point
    assertEquals(0xFF0000, colour(rgb, 14, 14));
    assertEquals(0xFFFF00, colour(rgb, 17, 17));
  }

  @Test
  public void soundPlayerStartsAndStopsSlotZero() throws Exception
  {
    SoundPlayer sound = new SoundPlayer();
    sound.loadSound("/sfx/music.mid", true, true, 0);
    // loadSound leaves slot 0 at least realized. Stopping a started player returns it to
    // PREFETCHED.
    assertTrue(sound.players[0].getState() >= Player.REALIZED);
    sound.play(0);
    assertEquals(Player.STARTED, sound.players[0].getState());
    sound.stop(0);
    assertEquals(Player.PREFETCHED, sound.players[0].getState());
  }
}
