/*
 * Runs the game as a MIDlet: it creates the game screen, publishes itself through a static field,
 * shows the screen on start, and forwards pause and destroy.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
	public Display display;
	public GameScreen game;

	public Startup() {
	    try {
	      this.game = new GameScreen();
	      GameScreen.midlet=this;
	    } catch (IOException e) {
	    }
	  }
	public final void startApp() {
	    this.display = Display.getDisplay(this);
	    this.display.setCurrent(this.game);
	    // startApp runs again after a pause, so init is called on each resume.
	    this.game.init();
	  }

	  public final void destroyApp(boolean unconditional) {
	    this.game.shutdown();
	  }

	  protected final void pauseApp() {
	    this.game.onPause();
	  }
	  public final void quit()
	  {
	    destroyApp(true);
	    notifyDestroyed();
	  }
}
