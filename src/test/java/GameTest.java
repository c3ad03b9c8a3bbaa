import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

// The jobs of ../shared/JOBS.md, in the order a player meets them, on one MIDlet that
// MicroEmulator runs headless with the test's own classes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static long started;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    started = System.currentTimeMillis();
    new Thread() {
      public void run() {
        Headless.main(new String[] {"--usesystemclassloader", "Startup"});
      }
    }.start();
    waitFor(1, 20000);
  }

  static void waitFor(int state, long timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (GameScreen.state != state) {
      assertTrue("state " + state + " not reached, still " + GameScreen.state, System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  // holds the key for a few frames: the game reads the keys once a frame
  static void press(int keyCode) throws InterruptedException
  {
    GameScreen.midlet.game.keyPressed(keyCode);
    Thread.sleep(250);
    GameScreen.midlet.game.keyReleased(keyCode);
    Thread.sleep(100);
  }

  @Test
  public void test01StartShowsLogoPromptLoadingAndMenu() throws Exception
  {
    assertTrue("logo shown for two seconds", System.currentTimeMillis() - started >= 2000);
    assertEquals(LEFT_SOFT, GameScreen.menuKey);
    assertEquals(RIGHT_SOFT, GameScreen.backKey);
    press(LEFT_SOFT);
    waitFor(3, 10000);
    assertTrue(GameScreen.soundOn);
    assertNotNull(GameScreen.titleImage);
    assertNotNull(GameScreen.digitImage);
    assertNotNull(GameScreen.fontImage);
    assertNotNull(GameScreen.effectImage);
    for (int i = 0; i < GameScreen.images.length; i++) {
      assertNotNull("image " + i, GameScreen.images[i]);
    }
    assertEquals("PLAY", GameScreen.texts[1].toString());
    assertEquals("QUIT", GameScreen.texts[3].toString());
    assertEquals("LOADING...", GameScreen.texts[12].toString());
  }
}
