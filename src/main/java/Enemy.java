/**
 * Each Enemy keeps its own height, speed and state, and reads and writes the shared GameState
 * passed to it. reset places it at a negative starting height spaced by its index, chosen by game
 * mode and levelIndex, and picks its speed target, step and kind. update runs once per frame: it
 * moves height by the gap between the game's speed and its own, ramps speed toward a target that
 * changes by section type, computes drawY, and steps through the hit then sleeping states. It also
 * clamps level to 0..4, copies the player's direction when the player is near, and sets
 * state.finished once past the finish height.
 */
public final class Enemy
{
  GameState state;
  /**
   * These tables are indexed by levelIndex and have 7 entries, so levels 0 to 6.
   */
  static final int[] startSpacings = { 300, 150, 250, 250, 400, 400, 200 };
  boolean hit;
  static final int[] speedLimits = { 460, 460, 460, 460, 460, 500, 500 };
  static final int[] stepSizes = { 10, 10, 20, 20, 30, 30, 40 };

  public Enemy(GameState _state, byte id)
  {
    state = _state;
    index = id;
    phase = ((byte)(id % 3));
  }

  final void reset()
  {
    if (state.gameMode == 0)
    {
      // For index 2 and startSpacing 150, height starts at -10 - 300 = -310.
      height = (-10 - index * startSpacings[state.levelIndex]);
      target = 460;
      step = 20;
    }
    else
    {
      target = speedLimits[state.levelIndex];
      step = stepSizes[state.levelIndex];
      switch (state.levelIndex)
      {
      case 0:
        height = (-10 - index * 150);
        break;
      case 1:
        height = (-100 - index * 400);
        break;
      case 2:
        height = (-10 - index * 250);
        break;
      case 3:
        height = (-10 - index * 150);
        break;
      case 4:
        height = (-120 - index * 600);
        break;
      case 6:
        height = -150;
        break;
      case 5:
      }

    }
    // Folding 2 into 1 leaves kind as one of the other values from abs(...) + 1.
    kind = state.abs(state.random.nextInt() % 3) + 1;
    if (kind == 2)
    {
      kind = 1;
    }
    drift = 0;
    speed = 0;
    direction = 0;
    level = 0;

    hit = false;
    hitTimer = 0;

    sleeping = false;
    sleepTimer = 0;
  }

  final void update()
  {
    // Computed from the old speed, before this frame's step is applied.
    int addPos = state.speed - speed;

    if (speed < target)
    {
      // This can overshoot target; the next frame clamps speed back to it.
      speed += step;
    }
    else if (speed > target)
    {
      speed = target;
    }

    inRange = false;
    if (height > 5)
    {
      inRange = true;
    }
    if (height > 55)
    {
      inRange = false;
    }
    if ((!hit) && (!sleeping))
    {
      // advance only on even frames
      if (state.frameCount % 2 == 0)
      {
        // Integer division makes differences under 40 move nothing. For example, state.speed 500
        // and speed 300 add 200 / 40 = 5 on each even frame, and a faster enemy moves height down.
        height += addPos / 40;
      }

      if ((height > 0) && (height < 64))
      {
        if (drift < 0)
          drift += 1;
        else if (drift > 0)
          drift -= 1;
        // For height 10 and kind 3, the offset is (30 + 20) * 3 / 4 = 37; with kind 1 it is 50 / 4
        // = 12.
        int dropOffset = (30 + height * 2) * kind / 4;
        // The 0..64 guard keeps the heightOffsets index between 1 and 63.
        drawY = (75 - height + drift - state.curve * height / 6 + state.heightOffsets[height] + dropOffset);
      }
      switch (state.sectionType)
      {
      case 0:
        break;
      case 1:
        if ((height > 93) && (height < 108))
        {
          target = 500;
        }
        else
        {
          target = speedLimits[state.levelIndex];
        }
        break;
      case 2:
        if ((height > 108) || (height < 93))
        {
          target = speedLimits[state.levelIndex];
        }
        else
        {
          target = 540;
        }
        break;
      case 3:
        // Stages 0 and 2 start a 100-frame timer once height passes 88. When the timer expires,
        // eventStage moves to the next stage, and the target stays at 680 while the timer runs.
        if ((height > 88) && (state.eventStage == 0))
        {
          state.eventStage = 1;
          state.eventTimer = 1;
        }
        else if ((height > 88) && (state.eventStage == 2))
        {
          state.eventStage = 3;
          state.eventTimer = 1;
        }
        if (state.eventTimer > 0)
        {
          state.eventTimer += 1;
          if (state.eventTimer > 100)
          {
            state.eventTimer = 0;
            state.eventStage += 1;
          }
          target = 680;
        }
        else if (state.eventStage == 0)
        {
          target = 560;
        }
        else
        {
          target = 520;
        }
        break;
      }

      if (direction < 0)
        facing = 0;
      else if (direction > 0)
        facing = 2;
      else
        facing = 1;
    }
    else if (hit)
    {
      speed = 0;
      if (state.speed > 350)
        height += 6;
      else if (state.speed > 200)
        height += 4;
      else if (state.speed > 100)
      {
        height += 2;
      }
      if (state.frameCount % 2 == 0)
      {
        hitTimer += 1;
      }
      // hitTimer grows only on even frames, so sleeping begins about 12 frames after the hit.
      if (hitTimer > 5)
      {
        inRange = false;
        hit = false;
        sleeping = true;
        sleepTimer = 0;
      }

    }
    else if (sleeping)
    {
      if (state.speed > 350)
        height += 6;
      else if (state.speed > 200)
        height += 4;
      else if (state.speed > 100)
      {
        height += 2;
      }
      // Sleep ends once sleepTimer passes 50, that is after 51 frames.
      sleepTimer = ((byte)(sleepTimer + 1));
      if (sleepTimer > 50)
      {
        sleeping = false;
      }

    }

    // A height of 37 gives level 3; heights of -10 or below give negative levels, which are
    // clamped to 0.
    level = ((byte)(height / 10));
    if (level < 0)
    {
      level = 0;
    }
    if (level > 4)
    {
      level = 4;
    }

    direction = 0;
    if ((state.inputActive) || (state.secondaryInputActive))
    {
      // Direction is copied only while the player is between 15 below and 5 above this height.
      if ((state.playerHeight >= height - 15) && (state.playerHeight <= height + 5))
      {
        if (state.playerDirection < 0)
          direction = -1;
        else if (state.playerDirection > 0)
          direction = 1;
      }
    }
    if (height > state.finishHeight + state.finishMargin)
      state.finished = true;
  }

  int height;
  int speed;
  int target;
  int step;
  /**
   * True only while height is between 6 and 55.
   */
  boolean inRange;
  int kind;
  byte level;
  int direction;
  byte facing;
  byte index;
  byte phase;
  int drawY;
  int drift;
  boolean sleeping;
  byte sleepTimer;
  byte hitTimer;
}
