/*
 * Runs the game as one canvas driven by its own thread. Key callbacks record held and just-pressed
 * keys as bits, and the loop calls frame() about every 50 ms. frame() hands control to the menu,
 * race or result logic, then clears the pressed bits so each press acts once. startRace() must run
 * before any race frame, since it builds the enemies and sets their shared track values. Enemy
 * objects receive this instance and read and write its race fields. frame(), the key handlers and
 * paint() all lock this object, so a frame never sees half of a key event.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: menu, race and result screens, run by its own thread at about 20 frames a
 * second until the player exits.
 */
public final class GameState extends Canvas implements Runnable
{
  // screens
  static final int MENU = 0;
  static final int RACE = 1;
  static final int RESULT = 2;
  // menu items, in the order of their lines in trad.txt after the title
  static final int START = 0;
  static final int MODE = 1;
  static final int LEVEL = 2;
  static final int EXIT = 3;
  // section type of each level, one entry a level as in Enemy's tables
  static final byte[] sectionTypes = { 0, 1, 2, 3, 1, 2, 3 };
  // keys 4 and 6 steer as LEFT and RIGHT do, but set secondaryInputActive
  static final int KEY4 = 1 << 16;
  static final int KEY6 = 1 << 17;

  game midlet;
  boolean running = true;
  int screen = MENU;
  int menuItem = START;
  // bits of the keys held, and of those pressed since the last frame
  int held;
  int pressed;

  Enemy[] enemies = new Enemy[4];
  Random random = new Random();
  int gameMode;
  int levelIndex;
  int speed;
  int frameCount;
  int curve;
  /**
   * Refilled on each race start with values 0 to 2.
   */
  int[] heightOffsets = new int[64];
  int sectionType;
  int eventStage;
  int eventTimer;
  boolean inputActive;
  boolean secondaryInputActive;
  int playerHeight;
  int playerDirection;
  int finishHeight;
  int finishMargin;
  boolean finished;

  BitmapFont font;
  Sprite enemySprite;
  Sprite playerSprite;
  Sprite background;
  SoundPlayer sound;

  public GameState(game _midlet)
  {
    midlet = _midlet;
    // Full screen is set before getWidth and getHeight are read, so the font is sized to the whole
    // display.
    setFullScreenMode(true);
    font = new BitmapFont(getWidth(), getHeight(), 1, 1, 0);
    // enemies: facing 0..2 across, level 0..4 down; player: left, straight, right
    enemySprite = new Sprite("/gfx/enemy.png", 3, 5);
    playerSprite = new Sprite("/gfx/player.png", 3, 1);
    background = new Sprite("/gfx/background.png", 1, 1);
    sound = new SoundPlayer();
    sound.loadSound("/sfx/music.mid", true, true, 0);
    new Thread(this).start();
  }

  final int abs(int x)
  {
    return x < 0 ? -x : x;
  }

  public final void run()
  {
    while (running)
    {
      long start = System.currentTimeMillis();
      frame();
      repaint();
      // This holds 20 frames a second: a 30 ms frame sleeps 20 ms, while a 60 ms frame gives -10
      // and still sleeps 1 ms so other threads get a turn.
      long wait = 50 - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(wait > 0 ? wait : 1);
      }
      catch (InterruptedException e)
      {
      }
    }
    // The loop ends only after EXIT clears running; the music is stopped before the midlet is told
    // to exit.
    sound.stop(0);
    midlet.exit();
  }

  final synchronized void frame()
  {
    if (screen == MENU)
    {
      menuFrame();
    }
    else if (screen == RACE)
    {
      raceFrame();
    }
    else if ((pressed & (1 << FIRE)) != 0)
    {
      screen = MENU;
    }
    pressed = 0;
  }

  final void menuFrame()
  {
    // FIRE acts on the item shown; other keys of the same frame are left.
    if ((pressed & (1 << FIRE)) != 0)
    {
      if (menuItem == START)
        startRace();
      else if (menuItem == EXIT)
        running = false;
      return;
    }
    if ((pressed & (1 << UP)) != 0)
      menuItem = (menuItem + 3) % 4;
    if ((pressed & (1 << DOWN)) != 0)
      menuItem = (menuItem + 1) % 4;
    int change = 0;
    if ((pressed & (1 << LEFT)) != 0)
      change -= 1;
    if ((pressed & (1 << RIGHT)) != 0)
      change += 1;
    // Both values wrap around, e.g. LEFT on level 0 gives level 6.
    if (menuItem == MODE)
      gameMode = (gameMode + change + 2) % 2;
    if (menuItem == LEVEL)
      levelIndex = (levelIndex + change + 7) % 7;
  }

  final void startRace()
  {
    // Each race gets new enemies, built with their index and then reset from levelIndex and
    // gameMode.
    for (int i = 0; i < enemies.length; i++)
    {
      enemies[i] = new Enemy(this, (byte) i);
      enemies[i].reset();
    }
    speed = 0;
    frameCount = 0;
    eventStage = 0;
    eventTimer = 0;
    curve = 0;
    finished = false;
    sectionType = sectionTypes[levelIndex];
    // small bumps of 0 to 2 pixels along the track
    for (int h = 0; h < heightOffsets.length; h++)
    {
      // nextInt() % 3 ranges from -2 to 2, and abs folds it to 0 to 2.
      heightOffsets[h] = abs(random.nextInt() % 3);
    }
    // The player stays at height 40, inside the range 6..55 where enemies can be reached; an enemy
    // past 124 has left the catch-up windows at 88..108 behind and ends the race.
    playerHeight = 40;
    finishHeight = 64;
    finishMargin = 60;
    screen = RACE;
    sound.play(0);
  }

  final void raceFrame()
  {
    frameCount += 1;
    // Speed moves 10 a frame within 0..600, so holding UP from a standstill reaches full speed
    // after 60 frames.
    if ((held & (1 << UP)) != 0)
      speed = Math.min(speed + 10, 600);
    else
      speed = Math.max(speed - 10, 0);
    // inputActive only tracks the LEFT and RIGHT keys, and secondaryInputActive only keys 4 and 6.
    // Both pairs set playerDirection, and left wins when both sides are held.
    inputActive = (held & (1 << LEFT | 1 << RIGHT)) != 0;
    secondaryInputActive = (held & (KEY4 | KEY6)) != 0;
    playerDirection = 0;
    if ((held & (1 << LEFT | KEY4)) != 0)
      playerDirection = -1;
    else if ((held & (1 << RIGHT | KEY6)) != 0)
      playerDirection = 1;
    // The curve moves one step a frame toward the steering.
    if (curve < 6 * playerDirection)
      curve += 1;
    else if (curve > 6 * playerDirection)
      curve -= 1;
    for (int i = 0; i < enemies.length; i++)
    {
      Enemy e = enemies[i];
      // One FIRE press hits every enemy that is in range, awake and not already hit in that same
      // frame.
      if (((pressed & (1 << FIRE)) != 0) && e.inRange && (!e.hit) && (!e.sleeping))
      {
        e.hit = true;
      }
      // update() runs after the hit flag is set, so the enemy reacts within the same frame. It may
      // also set finished.
      e.update();
    }
    if (finished)
    {
      screen = RESULT;
      sound.stop(0);
    }
  }

  // number keys 2 and 5 work as UP and FIRE
  final int keyBit(int keyCode)
  {
    if (keyCode == KEY_NUM2)
      return 1 << UP;
    if (keyCode == KEY_NUM5)
      return 1 << FIRE;
    if (keyCode == KEY_NUM4)
      return KEY4;
    if (keyCode == KEY_NUM6)
      return KEY6;
    // Any other key becomes the bit of its game action, e.g. FIRE, action 8, gives 256.
    return 1 << getGameAction(keyCode);
  }

  protected final synchronized void keyPressed(int keyCode)
  {
    int bit = keyBit(keyCode);
    held |= bit;
    // Bits are only added here. A press and release within one frame still leaves the pressed bit
    // set for frame() to see.
    pressed |= bit;
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    held &= ~keyBit(keyCode);
  }

  // Text is drawn last on each screen, since BitmapFont leaves the clip on its last glyph.
  protected final synchronized void paint(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();
    // The full clip is set before the black fill, so the fill covers the screen whatever clip the
    // last paint left.
    g.setClip(0, 0, w, h);
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    if (screen == MENU)
    {
      font.drawLineAligned(g, 0, 30, 0, 2);
      for (int i = 0; i < 4; i++)
      {
        font.drawLineAligned(g, 0, 80 + i * 20, 1 + i, 2);
      }
      font.drawString(g, 30, 80 + menuItem * 20, ">");
      font.drawNumber(g, 130, 100, gameMode);
      font.drawNumber(g, 130, 120, levelIndex);
    }
    else if (screen == RACE)
    {
      background.drawAnchored(g, 0, 0, 0);
      for (int i = 0; i < enemies.length; i++)
      {
        Enemy e = enemies[i];
        // Enemies start at negative heights, so they appear only once update brings them between 1
        // and 63.
        if ((e.height > 0) && (e.height < 64))
        {
          // Columns fall at an eighth, three eighths, five eighths and seven eighths of the width,
          // which is 22, 66, 110 and 154 on a 176 px screen. The frame index matches the sheet of
          // 3 facings by 5 levels.
          enemySprite.drawFrame(g, w * (2 * i + 1) / 8, e.drawY, e.level * 3 + e.facing, 2 | 32);
        }
      }
      playerSprite.drawFrame(g, w / 2, h - 4, playerDirection + 1, 2 | 32);
      font.drawLine(g, 2, 2, 6);
      // At 20 frames a second, frameCount / 20 is the elapsed race time in seconds.
      font.drawNumber(g, 50, 2, frameCount / 20);
      font.drawNumberAligned(g, -2, 2, speed, 8);
    }
    else
    {
      // The two result lines and the time are stacked 20 px apart around the screen centre.
      font.drawLineAligned(g, 0, -20, 5, 2 | 1);
      font.drawLineAligned(g, 0, 0, 6, 2 | 1);
      font.drawNumberAligned(g, 0, 20, frameCount / 20, 2 | 1);
    }
  }
}
