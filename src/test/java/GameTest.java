/*
 * Drives one MIDlet, started in MicroEmulator's headless mode on a background thread, and checks
 * it through GameScreen's static fields, which every test both reads and writes. The tests run in
 * name order and each starts from where the previous one left the game, so reordering or skipping
 * one changes what the next sees. waitFor polls GameScreen.state until a number is reached, and
 * press feeds key events straight to the canvas with pauses long enough for the frame loop. Saved
 * settings are checked by overwriting a static field, calling loadRecord and comparing. The upload
 * tests point the JVM's HTTPS proxy properties at a local ScoreServer or at a closed port.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// What a player does, in the order a player meets it, on one MIDlet that
// MicroEmulator runs headless with the test's own classes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
  /**
   * Key codes the test expects the game to report as menuKey and backKey in test01.
   */
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  /**
   * Taken before the emulator starts, so the two-second check in test01 also counts emulator
   * startup.
   */
  static long started;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    started = System.currentTimeMillis();
    // The emulator runs on its own thread so this method can go on to poll and return once state 1
    // is reached, while the MIDlet keeps running for the later tests.
    new Thread() {
      public void run() {
        // Loading through the system class loader makes the GameScreen statics this test reads the
        // same ones the running MIDlet changes.
        Headless.main(new String[] {"--usesystemclassloader", "Startup"});
      }
    }.start();
    waitFor(1, 20000);
  }

  /**
   * Returns at once if the state is already there; otherwise checks every 5 ms and fails with the
   * last state seen once the timeout passes, e.g. waitFor(3, 10000) fails if state 3 hasn't
   * appeared within ten seconds.
   */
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
    // Called on the test thread rather than through the emulator's event queue.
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
    // From state 1 the left soft key must lead to state 3 within ten seconds, after which every
    // image and the menu texts are expected to be loaded.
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

  @Test
  public void test02HelpPagesWithFireThenMenu() throws Exception
  {
    press(Canvas.KEY_NUM2);
    waitFor(7, 2000);
    int firstPage = GameScreen.midlet.game.textCursor;
    assertTrue(firstPage > 0);
    press(GameScreen.midlet.game.getKeyCode(Canvas.FIRE));
    assertEquals(7, GameScreen.state);
    assertTrue(GameScreen.midlet.game.textCursor > firstPage);
    // Each FIRE moves textCursor forward; it coming back to 0 marks the last page, and one more
    // FIRE leaves the help for state 3.
    while (GameScreen.midlet.game.textCursor > 0) {
      press(GameScreen.midlet.game.getKeyCode(Canvas.FIRE));
    }
    assertEquals(7, GameScreen.state);
    press(GameScreen.midlet.game.getKeyCode(Canvas.FIRE));
    assertEquals(3, GameScreen.state);
  }

  @Test
  public void test03SoundTogglesAndIsSaved() throws Exception
  {
    press(Canvas.KEY_NUM3);
    assertFalse(GameScreen.soundOn);
    // Setting the opposite value before loadRecord shows that the value afterwards came from the
    // saved record, not from memory.
    GameScreen.soundOn = true;
    GameScreen.loadRecord();
    assertFalse("sound off saved", GameScreen.soundOn);
    press(Canvas.KEY_NUM3);
    assertTrue(GameScreen.soundOn);
    GameScreen.soundOn = false;
    GameScreen.loadRecord();
    assertTrue("sound on saved", GameScreen.soundOn);
  }

  @Test
  public void test04PlayCatchesPresentsAndScores() throws Exception
  {
    // The first 1 starts a game with health 58; the second is expected to select lane 0.
    press(Canvas.KEY_NUM1);
    waitFor(5, 2000);
    assertEquals(58, GameScreen.health);
    assertEquals(0, GameScreen.scoreDigitValues[5]);
    press(Canvas.KEY_NUM1);
    assertEquals(0, GameScreen.selectedLane);
    long end = System.currentTimeMillis() + 30000;
    // Ends only when both a point was scored (the ones digit, scoreDigitValues[5], changed) and
    // health fell below 58.
    while (GameScreen.scoreDigitValues[5] == 0 || GameScreen.health == 58) {
      assertTrue("no present dropped in and none missed", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  @Test
  public void test05PauseGoesToMenuAndContinuesTheSameGame() throws Exception
  {
    press(Canvas.KEY_STAR);
    assertEquals(3, GameScreen.state);
    int[] digits = (int[])GameScreen.scoreDigitValues.clone();
    int level = GameScreen.level;
    int health = GameScreen.health;
    // Held without release while waitFor runs, then released after the checks that the same score,
    // level and health came back.
    GameScreen.midlet.game.keyPressed(Canvas.KEY_NUM1);
    waitFor(5, 2000);
    assertArrayEquals(digits, GameScreen.scoreDigitValues);
    assertEquals(level, GameScreen.level);
    assertEquals(health, GameScreen.health);
    GameScreen.midlet.game.keyReleased(Canvas.KEY_NUM1);
    press(RIGHT_SOFT);
    assertEquals(3, GameScreen.state);
    press(Canvas.KEY_NUM1);
    assertEquals(5, GameScreen.state);
    // Pausing through MIDletBridge, as the platform would, is expected to leave the game at state
    // 3 as well.
    MIDletBridge.getMIDletAccess(GameScreen.midlet).pauseApp();
    assertEquals(3, GameScreen.state);
  }

  @Test
  public void test06GameOverKeepsTheNewHighScore() throws Exception
  {
    press(Canvas.KEY_NUM1);
    // No keys are pressed, so the game must end on its own within two minutes.
    waitFor(6, 120000);
    assertTrue(GameScreen.score > 0);
    assertEquals(GameScreen.score, GameScreen.highScore);
    GameScreen.highScore = 0;
    GameScreen.loadRecord();
    assertEquals(GameScreen.score, GameScreen.highScore);
  }

  @Test
  public void test07NameFormSendsNameAndScoreToTheServer() throws Exception
  {
    // Port 0 lets the system pick any free port for the proxy.
    ScoreServer server = new ScoreServer(0);
    try {
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", Integer.toString(server.getPort()));
      press(LEFT_SOFT);
      assertEquals(8, GameScreen.state);
      Displayable form = GameScreen.midlet.display.getCurrent();
      assertTrue(form instanceof NameForm);
      NameForm.nameField.setString("RUDOLPH");
      // Calls commandAction directly, as pressing OK on the form would.
      GameScreen.midlet.game.commandAction(NameForm.okCommand, form);
      waitFor(3, 10000);
      assertEquals(1, server.submissions.size());
      Hashtable sent = (Hashtable)server.submissions.elementAt(0);
      assertEquals("RUDOLPH", sent.get("pid"));
      assertEquals(Integer.toString(GameScreen.highScore), sent.get("score"));
      GameScreen.playerName = "";
      GameScreen.loadRecord();
      assertEquals("RUDOLPH", GameScreen.playerName);
    } finally {
      server.stop();
    }
  }

  @Test
  public void test08UploadWithNoServerEndsAndSaves() throws Exception
  {
    // Bound and then closed to get a port with nothing listening, so the upload's connection
    // fails.
    ServerSocket closed = new ServerSocket(0);
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", Integer.toString(closed.getLocalPort()));
    closed.close();
    press(Canvas.KEY_NUM1);
    waitFor(5, 2000);
    // a record to beat and no health left, so the test needn't play a whole game
    press(Canvas.KEY_NUM1);
    long end = System.currentTimeMillis() + 30000;
    while (GameScreen.scoreDigitValues[5] == 0) {
      assertTrue("no present dropped in", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    // A zero high score makes the points just scored a record, and zero health ends the game
    // without playing it out.
    GameScreen.highScore = 0;
    GameScreen.health = 0;
    waitFor(6, 10000);
    press(LEFT_SOFT);
    assertEquals(8, GameScreen.state);
    NameForm.nameField.setString("BLITZEN");
    GameScreen.midlet.game.commandAction(NameForm.okCommand, GameScreen.midlet.display.getCurrent());
    // The failed upload must still come back to state 3 and keep the name.
    waitFor(3, 10000);
    GameScreen.playerName = "";
    GameScreen.loadRecord();
    assertEquals("BLITZEN", GameScreen.playerName);
  }

  @Test
  public void test10QuitSavesAndEndsTheMidlet() throws Exception
  {
    // Quitting with 4 is expected to stop the game loop and save the name set here.
    GameScreen.playerName = "DASHER";
    press(Canvas.KEY_NUM4);
    assertFalse(GameScreen.running);
    GameScreen.playerName = "";
    GameScreen.loadRecord();
    assertEquals("DASHER", GameScreen.playerName);
  }
}
