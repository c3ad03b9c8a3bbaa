/*
 * Checks Enemy, Shot and GameScreen's scoring directly, without the emulator, by building objects
 * and stepping them frame by frame. Each test starts from a fixed-seed Random and fresh bullets,
 * lane hits and score digits so counts don't carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// The rules that play rests on, where a fault would hide from the play tests.
public class RulesTest
{
  @Before
  public void clearPlayfield()
  {
    // Seed 1 makes the random choices repeat each run; the seven bullets expected from the rocket
    // rest on it.
    GameScreen.random = new Random(1);
    GameScreen.bullets = new SpriteList();
    GameScreen.laneHits = new int[4];
    GameScreen.scoreDigitValues = new int[6];
  }

  @Test
  public void presentsRunOutOfLifeAndRocketsDropBombsOnTheWay()
  {
    // The test expects life 3 to last three updates and end on the fourth, with x moved 4 × 6: -16
    // + 24 = 8.
    Enemy present = new Enemy(0, (byte)1, -16, -100, 6, 0, 0, -108, 3);
    for (int frame = 0; frame < 3; frame++) {
      present.update();
      assertFalse(present.done);
    }
    present.update();
    assertTrue(present.done);
    assertEquals(-16 + 4 * 6, present.x);

    Enemy rocket = new Enemy(0, (byte)2, 44, -220, 0, 6, 0, -108, 64);
    while (!rocket.done) {
      rocket.update();
    }
    assertTrue(rocket.y > -64);
    assertEquals(7, GameScreen.bullets.count);
  }

  @Test
  public void carriedPresentFallsIntoItsChimney()
  {
    // let go above chimney 2, as updateEnemies turns a carried present
    Enemy present = new Enemy(0, (byte)1, 14, -100, 0, 0, 0, -108, 64);
    // Kind 6 with life 2, set as for a carried present that is let go, is expected to add 16 to
    // lane 2 and nothing elsewhere.
    present.kind = 6;
    present.life = 2;
    while (!present.done) {
      present.update();
    }
    assertEquals(16, GameScreen.laneHits[2]);
    assertEquals(0, GameScreen.laneHits[0] + GameScreen.laneHits[1] + GameScreen.laneHits[3]);
  }

  @Test
  public void hitTestTouchesOnlyItsOwnGroupWithinItsBox()
  {
    // With a 16 × 16 box the edges are exact: x 57 or y -83 misses, x 56 and y -84 hits; group 1
    // never hits, and only a hit sets done.
    Enemy present = new Enemy(0, (byte)1, 40, -100, 0, 0, 0, -108, 64);
    assertFalse(present.hitTest(40, -100, 16, 16, 1));
    assertFalse(present.hitTest(57, -100, 16, 16, 0));
    assertFalse(present.hitTest(40, -83, 16, 16, 0));
    assertFalse(present.done);
    assertTrue(present.hitTest(56, -84, 16, 16, 0));
    assertTrue(present.done);
  }

  /**
   * Counts the last update too, the one that returns false.
   */
  static int lifetime(int kind)
  {
    Shot shot = new Shot(0, 0, (byte)kind);
    int frames = 1;
    while (shot.update()) {
      assertFalse(shot.done);
      frames++;
    }
    assertTrue(shot.done);
    return frames;
  }

  @Test
  public void shotsLiveByTheirKind()
  {
    assertEquals(5, lifetime(0));
    assertEquals(12, lifetime(1));
    assertEquals(9, lifetime(2));
  }

  @Test
  public void scoreDigitsCarryIntoTheScore()
  {
    // The last argument is the ones digit: 9 plus 92 carries to 101, padded to six digits.
    GameScreen.addScore(0, 0, 0, 0, 0, 9);
    GameScreen.addScore(0, 0, 0, 0, 9, 2);
    GameScreen.updateScore();
    assertEquals(101, GameScreen.score);
    assertEquals("000101", GameScreen.scoreString);
  }
}
