/*
 * Runs a keypad-driven J2ME arcade game on a GameCanvas. init starts a single thread whose run
 * loop draws each frame into the canvas buffer, flushes it and sleeps so that fast frames take
 * about 76 ms. The static byte state drives everything: renderState handles the logo, sound
 * choice, staged image loading, menu, game setup, high-score prompt, paged text box and upload
 * wait, while playFrame runs state 5, the actual play. Key callbacks only set static flags such as
 * keyDown, keyLatched and menuPressed, which the loop polls; most game data lives in static fields
 * shared by the update and drawing helpers. loadAssets must run before state 1 because it creates
 * the arrays, sprite lists, images and texts that later states use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    public static SoundPlayer soundManager;
    /**
     * Slots 1 to 12 are filled from the localized text resource by loadAssets; the other slots
     * stay null, so drawText, drawWrappedText and drawTextBox must only be handed indexes from 1
     * to 12.
     */
    public static final StringBuffer[] texts = new StringBuffer[20];
    public static Font font;
        
    /**
     * Character offset in the text shown by state 7 where the next page starts; drawTextBox
     * returns it, and a return of -1 means the last page is already on screen.
     */
    public int textCursor;
    private static NameForm nameForm;
    private static ScoreSubmitter uploader;
    static String playerName;
    static Startup midlet;
    
    /**
     * Stays null until run fetches it from the canvas; every drawing helper, and loadAssets,
     * writes through this one Graphics object.
     */
    static Graphics graphics = null;
    
    /**
     * loadStep counts the frames spent in state 2 and picks the group of images loaded on that
     * frame; loadAssets sets loadStepCount to 6.
     */
    static int loadStep = 0;
    static int loadStepCount = 0;
    
    private static Thread thread;
    
    public static boolean running = false;
    
    public static ResourceLoader resources;
    
    public static int screenWidth;
    public static int screenHeight;
    
    public static boolean redraw;
    
    /**
     * firePressed follows the FIRE game action and key 5; fireHeld is set once a screen has acted
     * on a press and is cleared on release, so holding fire acts only once.
     */
    public static boolean firePressed=false;
    /**
     * The soft-key flags stay true until any key is released; the consumed flags mark a press that
     * state 6 has already acted on, so playFrame does not treat the same press as a request to
     * leave play.
     */
    public static boolean menuPressed = false;
    public static boolean backPressed = false;
    public static boolean menuConsumed = false;
    public static boolean backConsumed = false;
    
    /**
     * Both arrays are indexed by keypad digit 0 to 9. keyDown follows the physical key; a handler
     * sets keyLatched when it acts, and only a release clears it, so holding a key triggers its
     * action a single time.
     */
    public static boolean[] keyDown;
    public static boolean[] keyLatched;
    
    public static boolean fireHeld = false;
    
    //FPS related stuff
    public static long frameStartTime;
    /**
     * Start and end times of the current frame; renderState compares frameEndTime from the
     * previous frame with startTime to time the logo screen.
     */
    public static long frameEndTime;
    public static long startTime;
    public static long fpsStartTime;
    public static int frameCount;
    
    /**
     * Screen state: 0 logo, 1 sound choice, 2 loading, 3 menu, 4 new-game setup, 5 play, 6 new
     * high score, 7 text box, 8 score upload.
     */
    public static byte state;
    /**
     * True from game setup until gameOver; the menu uses it to resume a running game instead of
     * starting a new one.
     */
    public static boolean inGame;
    
    static Random random;
   
    public static byte nextState;
    
    /**
     * Zero during normal play; set to 40 when health runs out, and while it is non-zero enemies
     * and drops stop updating as it counts down to gameOver.
     */
    public static int hitTimer;
    
    public static int highScore;
        
    //images
    static Image titleImage;
    static Image digitImage;
    
    //animation counters
    static byte animTimer;
    /**
     * General frame counter: the menu and upload screens count it down and reload 400, playFrame
     * counts it up and wraps it past 100.
     */
    static int stateTimer;
    
    //rendering data
    static Image backBuffer;
    public static int[] starX;
    /**
     * Three ints per shade for shades 1 to 100, filled by loadAssets and read by drawBackground as
     * rows of sky colour.
     */
    public static int[] palette;
    
    //gameplay data
    public static int[] laneX;
    public static int[] laneY;
    /**
     * Upward pixel offset applied to each lane's images[0] sprite when it is drawn; playFrame
     * clears all four after drawing them.
     */
    public static int[] laneHits;
    /**
     * Source offsets into the player sprite sheet: frameX picks the animation column and frameY
     * the facing row. The menu also borrows frameX to step through its icons.
     */
    public static int frameX;
    public static int frameY;
    /**
     * Player position, per-frame velocity and the lane position the player is easing toward.
     */
    public static int playerX;
    public static int playerY;
    public static int velX;
    public static int velY;
    public static int targetX;
    public static int targetY;
    /**
     * Lane chosen by the last lane key, or -1 before the first one of a game.
     */
    public static int selectedLane;    
    public static int level;
    /**
     * Frames left for the level banner slide-in; it starts at 40 on setup and on each level up.
     */
    public static int levelBannerTimer;
    /**
     * Points toward the next level, gained once per spawn; passing 30 raises the level.
     */
    public static int levelProgress;
    /**
     * spawnDelay counts frames down to the next spawn, spawnInterval reloads it, baseSpawn is the
     * level 0 interval and burstCooldown limits the burst enemy at level 6.
     */
    public static int spawnDelay;
    public static int spawnInterval;
    public static int baseSpawn;
    public static int burstCooldown;
    /**
     * Player health, capped at 58 each frame so it matches the 58-pixel bar.
     */
    public static int health;
    public static int hitFlash;
    /**
     * Set to minus the screen height each frame, so a world y of -100 appears 100 pixels above the
     * bottom edge.
     */
    public static int scrollY;
    /**
     * Number of 32-pixel ground tiles drawn across the screen, with two spare tiles.
     */
    public static int columns;
    
    /**
     * scoreDigits holds the high score for the menu display, scoreDigitValues the current run's
     * score; both hold one decimal digit per slot with slot 0 the most significant.
     */
    public static int[] scoreDigits;
    public static int[] scoreDigitValues;
    public static int score;
    
    /**
     * Six-character zero-padded form of the score built by updateScore and sent with the upload
     * request.
     */
    public static String scoreString;
    /**
     * Scratch colour components, used by loadAssets to build the palette and by drawBackground to
     * pick each band's colour.
     */
    public static int colorR;
    public static int colorG;
    public static int colorB;
    
    static Image[] images;
    static Image fontImage;
    static Image effectImage;
    
    /**
     * Live sprites; the update helpers walk each list every play frame, and clearSprites empties
     * all three.
     */
    static SpriteList drops;
    static SpriteList bullets;
    static SpriteList enemies;
    
    /**
     * Set when a new game starts from the menu, so setup clears the score and level; cleared again
     * at the end of setup.
     */
    static boolean resetPending;
    
    static Runtime runtime;
    
    static boolean soundOn = true;
    
    /**
     * Key codes of the left and right soft keys found by detectSoftKeys; 0 means none was found
     * and disables the check in keyPressed.
     */
    public static int menuKey;
    public static int backKey;
    
    public GameScreen() throws IOException
    {
        // Passing false keeps ordinary key events flowing to keyPressed and keyReleased, which the
        // whole input scheme relies on.
        super(false);
	
	inGame = false;
        state = 0;        
        
        runtime=Runtime.getRuntime();
        
        redraw = true;
        startTime=System.currentTimeMillis();                
        // Seeded with the start time, so spawn order and star positions differ from run to run.
        random=new Random(startTime);
	graphics=null;
	thread=null;        
    }
    
    //!initialize the game canvas
    final synchronized void init()
    {        
        // Full-screen mode can change the canvas size, so the width and height are read only after
        // it is set.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
                
        //create resource loader
        resources=new ResourceLoader("/pal");
        
        //score submitter
        if (uploader == null)
        {
            // The submitter is static and built only on the first init, so its identifiers are set
            // a single time even if init runs again.
            uploader=new ScoreSubmitter();
            
            ScoreSubmitter.setPlayerId(1);
            ScoreSubmitter.setPassword("YOUR_PASSWORD");
            ScoreSubmitter.setGameId(42);
        }
        
        // Reads the saved high score, player name and sound choice before the loop starts, so the
        // first screens already see them.
        loadRecord();        
                
        //create new thread
        startThread();
    }
    
    //!create and start main thread
    public void startThread()
    {
        // The null check keeps a second call from starting another loop thread alongside the
        // first.
        if(thread == null)
        {
            thread=new Thread(this);
            running=true;
            redraw=true;
            thread.start();
        }
    }
    
    //!the main thread
    public void run()
    {
        // Fetched on the loop thread just before the first frame; from here on every helper draws
        // through it.
        graphics = getGraphics();        
        fpsStartTime = System.currentTimeMillis();
        
        while(running)
        {
            frameStartTime = System.currentTimeMillis();
            
            // Only state 5 runs the gameplay frame; every other state goes through renderState.
            if(state != 5)
            {
                renderState();
            }
            else
            {
                playFrame();
            }
            
            // Copies the canvas's off-screen buffer to the display once per frame, after all
            // drawing is done.
            flushGraphics();
            
            frameEndTime = System.currentTimeMillis();
                        
            // frameCount counts frames within the current one-second window and starts over when a
            // window ends.
            if(frameEndTime - fpsStartTime > 1000)
            {
                fpsStartTime = System.currentTimeMillis();
                frameCount = 0;
            }
            else
            {
                frameCount ++;
            }
            
            int frameSleep;
            
            // A frame that took 30 ms sleeps 76 - 30 = 46 ms, giving about 13 frames a second; a
            // frame of 74 ms or more sleeps only 2 ms so the thread still yields.
            if((frameEndTime - frameStartTime) < 74)
            {
                frameSleep=76 - (int)(frameEndTime - frameStartTime);
            }
            else
            {
                frameSleep = 2;
            }
            
            try
            {
                Thread.sleep(frameSleep);
            }
            catch(InterruptedException ie){}            
        }
    }
    
    //!State machine
    public void renderState()
    {
        switch(state)
        {
            //logo screen
            case 0:
                
            // The size is re-read on each logo frame, because it can still change after
            // full-screen mode is requested.
            screenWidth = getWidth();
            screenHeight = getHeight();
            
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            
            graphics.setColor(0, 0, 0);
            
            try
            {
                graphics.drawImage(Image.createImage("/lg"), (screenWidth>>1)-36, (screenHeight>>1)-22, 0);
            }
            catch(IOException ie){}
            
            // After two seconds from construction the soft keys are detected and the assets loaded
            // in that order, since state 1 draws digitImage, images[2] and texts[5] and reacts to
            // the soft keys.
            if(frameEndTime-startTime>2000)
            {
                detectSoftKeys();
                loadAssets();
                state=1;
            }
            
            break;
            
            //splash
            case 1:
            
            int x=0;
            int y=0;
            
            // The splash is painted once; redraw stays false until another screen sets it, so
            // later frames only poll the soft keys.
            if(redraw)
            {
                drawTitle();
                
                //game icon
                graphics.setClip((screenWidth>>1)-8, 80, 16, 16);
                graphics.drawImage(images[2], (screenWidth>>1)-8, 80, 20);
                                
                //instructions
                drawText(texts[5].toString(), -1, 100);
                
                //sound options
                y = screenHeight-16;
                // Bottom bar holding two cells cut from digitImage, one on each side, marking the
                // two soft keys.
                drawPanel(1, y, screenWidth-2, 14, false);
                
                graphics.setClip(5, y+3, 16, 8);
                graphics.drawImage(digitImage, -75, y+3, 20);
                
                graphics.setClip(1+(screenWidth-20), y+3, 13, 8);
                graphics.drawImage(digitImage, 1+(screenWidth-20)-80, y-5, 20);
                
                redraw=false;
            }
            
            // The menu soft key switches sound on and starts the tune; the back soft key switches
            // it off. Either choice moves on to loading.
            if (menuPressed)
            {
                soundOn = true;
                
                if (soundOn)
                {
                    soundManager.load("/in", (byte)3);
                    soundManager.play(64);
                }
                
                state = 2;
            }
            
            if (backPressed)
            {
                soundOn = false;
                
                state = 2;
            }
            break;
            
            //loading
            case 2:
            
            drawTitle();
            
            drawText(
                     texts[12].toString(),
                     (screenWidth>>1)-64,
                     64
                     );
                    
            x=(screenWidth>>1)-32;
            y=screenHeight-18;
            
            int w=0;
            
            try
            {
                // With loadStepCount 6 and loadStep 3: 3000 / 60 = 50, 100 / 50 = 2 and 64 / 2 =
                // 32 pixels. At loadStep 0 the inner quotient is 0, the division throws, the catch
                // swallows it and the bar stays empty.
                w=64/(100/(((loadStep*1000)/(loadStepCount*10))));
            }
            catch(Exception ae){}
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            
            graphics.setColor(0xff, 0x80, 0x00);
            graphics.fillRect(x, y+1, w, 3);
            
            graphics.setColor(215, 78, 0);
            graphics.fillRect(x, y+3, w, 3);
            
            graphics.setColor(0x00, 0x00, 0x00);
            graphics.drawRect(x, y, 64, 6);
            
            // One group of images is loaded per frame so the bar can advance between groups; step
            // 6 has no case and just shows the full bar.
            switch(loadStep)
            {
                case 0:
                images[1] = resources.loadImage("/d02");
                break;
                //------------------------------------------------------------------------
                case 1:
                images[0] = resources.loadImage("/shimney");
                images[4] = resources.loadImage("/p1");
                break;
                //------------------------------------------------------------------------
                case 2:
                images[2] = resources.loadImage("/mnu");
                images[3] = resources.loadImage("/digits");
                break;
                //------------------------------------------------------------------------
                case 3:
                images[5] = resources.loadImage("/g01");
                images[6] = resources.loadImage("/g02");
                break;
                //------------------------------------------------------------------------
                case 4:
                images[7] = resources.loadImage("/rocket");
                images[8] = resources.loadImage("/happy");
                images[9] = resources.loadImage("/nrgb");
                break;
                //------------------------------------------------------------------------
                case 5:
                images[10] = resources.loadImage("/w01");
                images[11] = resources.loadImage("/w02");
                break;
            }
            
            loadStep++;
            
            // loadStep passes 6 only after the seventh frame in this state, so steps 0 to 6 all
            // run once before the menu appears.
            if(loadStep > loadStepCount)
            {
                goToMenu();
            }
            
            break;
            
            //main menu
            case 3:
            graphics.setClip(0, 0, screenWidth, screenHeight);            
            
            if(redraw)
            {
                drawTitle();
                
                drawText(texts[11].toString(), (screenWidth>>1)-64, 64);
                
                x = screenWidth-8;
                int digitOffset;
                
                // Draws the six high-score digits from right to left, each as an 8-pixel cell of
                // digitImage; digit 7, for example, shifts the strip 56 pixels left.
                for(byte g=5; g>=0; g--)
                {
                    digitOffset = scoreDigits[g]<<3;
                    
                    graphics.setClip(x, 62, 8, 10);
                    graphics.drawImage(digitImage, x-digitOffset, 62, 20);
                    x-=8;
                }
                
                // The label cell from images[2] sits just left of the digits.
                x-=14;
                
                graphics.setClip(x, 62, 18, 11);
                graphics.drawImage(images[2], x-48, 62, 20);
                
                redraw=false;
            }
            
            // Counts down from 400 and reloads; goToMenu starts it at 300.
            if (stateTimer > 0)
            {
                stateTimer --;
            }
            else
            {
                stateTimer = 100 * 4;
            }
            
            int menuX = (screenWidth>>1)-54;
            
            // Each menu line shows an 8 by 8 icon from digitImage, stepping frameX by 8 so the
            // four lines use four neighbouring cells.
            frameX=8;
            
            graphics.setClip(menuX, 75, 8, 8);
            graphics.drawImage(digitImage, menuX-frameX, 65, 20);
            drawText(texts[1].toString(), menuX+8, 75);
            frameX+=8;
            
            graphics.setClip(menuX, 87, 8, 8);
            graphics.drawImage(digitImage, menuX-frameX, 77, 20);
            drawText(texts[2].toString(), menuX+8, 87);
            frameX+=8;
            
            graphics.setClip(menuX, 99, 8, 8);
            graphics.drawImage(digitImage, menuX-frameX, 89, 20);
            
            if (soundOn)
            {
                drawText(texts[8].toString(), menuX+8, 99);
            }
            else
            {
                drawText(texts[9].toString(), menuX+8, 99);
            }
            
            frameX+=8;
            
            graphics.setClip(menuX, 111, 8, 8);
            graphics.drawImage(digitImage, menuX-frameX, 101, 20);
            drawText(texts[3].toString(), menuX+8, 111);
            frameX+=8;
            
            // Key 1 starts a new game through setup state 4, or returns straight to play when a
            // game is still running.
            if(keyDown[1] && !keyLatched[1])
            {
                keyLatched[1] = true;
                
                if (!inGame)
                {                                
                    level = 0;
                    resetPending = true;
                    state = 4;
                }
                else
                {                
                    frameX = 0;
                    state = 5;
                }
                
                redraw = true;
            }
            
            // Key 2 opens the text box at the first page of its text.
            if(keyDown[2] && !keyLatched[2])
            {
                keyLatched[2] = true;
                textCursor = 0;
                state = 7;
                redraw = true;
                stateTimer = 0;
            }                
            
            // Key 3 toggles sound, stopping or restarting the tune, and saves the choice at once
            // so it survives a restart.
            if(keyDown[3] && !keyLatched[3])
            {
                keyLatched[3] = true;
                soundOn = !soundOn;
                
                if (!soundOn)
                {
                    soundManager.stop();
                }
                else
                {
                    soundManager.load("/in", (byte)3);    
                    soundManager.play(64);
                }
                                
                redraw = true;
                saveRecord();
            }                
            
            // Key 4 saves the record before asking the MIDlet to quit.
            if(keyDown[4] && !keyLatched[4])
            {
                keyLatched[4] = true;
                
                saveRecord();
                midlet.quit();
            }                            
            
            break;
            
            //initalization
            case 4:
            
            // Setup runs for a single frame and then hands over to state 5.
            clearSprites();
            System.gc();
            
            animTimer = 0;
            
            inGame = true;
            state = 5;
            
            // Only a game started from the menu clears the score; the banner starts at 40 frames.
            if (resetPending)
            {
                for (byte g = 5; g >= 0; g --)
                {
                    scoreDigitValues[g] = 0;
                }
                
                level = 0;
                levelBannerTimer = 100 * 4 / 10;
                levelProgress = 0;
            }
            
            resetPending = false;
            
            hitTimer = 0;
            
            // A 128-pixel screen gets 128 / 32 + 2 = 6 ground tiles.
            columns = (screenWidth>>5) + 2;
            frameX = 0;
            frameY = 0;
            
            selectedLane = -1;
            
            // Starting health is 58, the full height of the health bar.
            health = 100 - 42;
            hitFlash = 0;
            laneHits[0] = 0;
            laneHits[1] = 0;
            laneHits[2] = 0;
            laneHits[3] = 0;
            
            // On a 128-pixel screen the lanes sit at x = 32 and 80 at world y -100, plus x = 14
            // and 98 at world y -76.
            laneX[0] = (screenWidth >> 1) - (screenWidth >> 2);
            laneY[0] = -100;
            laneX[1] = (screenWidth >> 1) + (screenWidth >> 2) - 16;
            laneY[1] = -100;
            laneX[2] = 14;
            laneY[2] = -76;
            laneX[3] = screenWidth - 30;
            laneY[3] = -76;
            
            playerX = laneX[0];
            playerY = laneY[0];

            burstCooldown = 0;
            
            // (400 / 10) * 6 / 10 = 24 frames between spawns at level 0; every level lowers the
            // interval by 4.
            baseSpawn = (100 * 4 / 10) * 6 / 10;
            spawnInterval = baseSpawn - (level << 2);
            
            spawnDelay = baseSpawn;
            
            velX=0; velY=0; targetX=playerX; targetY=playerY;
            // The player and lanes are placed in world coordinates; this offset makes world y -100
            // land 100 pixels above the bottom edge.
            scrollY = 0 - screenHeight;
            
            redraw=true;
            
            break;
            
            //new high score
            case 6:
            int posY;
            
            // The background, a panel, text 10 and two font cells marking the soft keys are drawn
            // on each frame while redraw is set.
            if(redraw)
            {
                drawBackground();
                
                posY = screenHeight - 33;                                    
                drawPanel(2, posY-4, screenWidth-4, 35, false);
                drawWrappedText(5, posY, 10);
                
                posY = (posY + 20);
                
                graphics.setClip(2+6, posY, 16, 8);
                graphics.drawImage(fontImage, 2+6-24, posY, 20);
                
                graphics.setClip(8+(screenWidth-32), posY, 13, 8);
                graphics.drawImage(fontImage, 8+(screenWidth-32)-40, posY, 20);
            }
            
            // The menu soft key opens the name form over the canvas and waits in state 8; finished
            // is cleared first so state 8 does not leave before the new upload completes.
            if (menuPressed)
            {
                menuConsumed = true;
                
                nameForm = new NameForm(GameScreen.playerName);
                nameForm.setCommandListener(this);
                midlet.display.setCurrent(nameForm);
                uploader.finished = false;
                state = 8;
            }
                            
            // The back soft key skips the upload and returns to the menu without saving again.
            if(backPressed)
            {
                backConsumed = true;
                goToMenu();
            }                       
            
            break;
                        
            //text box
            case 7:
            
            int boxHeight;
            
            // The box starts 60 pixels above the vertical center; text 4 is drawn 36 pixels in, in
            // a 112-pixel-high area, and textCursor picks up the offset of the next page.
            if(redraw)
            {
                boxHeight = (screenHeight>>1)-60;                                            
                
                drawPanel(4, boxHeight-4, screenWidth-8, 128, true);
                textCursor=drawTextBox(
                                       4*9,
                                       boxHeight,
                                       4,
                                       screenWidth-(4*11),
                                       16*7,
                                       textCursor
                                       );
                
                redraw=false;
            }
            
            // Fire shows the next page while drawTextBox returned an offset, and once it has
            // returned -1 resets the cursor and leaves for the menu.
            if(firePressed && !fireHeld)
            {
                fireHeld = true;
                
                if(textCursor>=0)
                {                        
                    redraw=true;
                    return;
                }
                
                textCursor=0;
                
                goToMenu();
            }
            break;
            
            //uploading score
            case 8:
                
            // Waits for the uploader to report that it finished, then saves the record and returns
            // to the menu; until then it shows a waiting message.
            if(uploader.finished)
            {
                //record score
                saveRecord();
                goToMenu();
                return;
            }
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            
            if (stateTimer > 0)
            {
                stateTimer --;
            }
            else
            {
                stateTimer = 100 * 4;
            }
            
            drawText("UPLOADING", -1, 72);
            
            break;
        }        
    }
    
    //!runs one frame of game play
    public void playFrame()
    {
        // Wraps after 100, so stateTimer cycles through 0 to 100 during play.
        stateTimer ++;
        
        if (stateTimer > 100)
        {
            stateTimer = 0;
        }
        
        //spawn
        if (spawnDelay > 0)
        {
            spawnDelay --;
        }
        else
        {
            int spawnType;
            
            // The shift pair clears the sign bit, so the remainder is never negative and the type
            // falls in 1 to n. Levels up to 5 choose from 4 types, level 6 allows type 5 only
            // while burstCooldown is 0, and higher levels add types 6 and 7.
            if (level > 7)
            {
                spawnType = 1 + (random.nextInt() << 1 >>> 1) % 7;
    
            }
            else if (level > 6)
            {
                spawnType = 1 + (random.nextInt() << 1 >>> 1) % 6;
            }
            else if (level > 5 && burstCooldown == 0)
            {
                spawnType = 1 + (random.nextInt() << 1 >>> 1) % 5;
            }
            else
            {
               spawnType = 1 + (random.nextInt() << 1 >>> 1) % 4; 
            }
            
            // Types 1 to 4 enter from off screen into the matching lane and move sideways at 6
            // pixels per frame, rightward from -16 for lanes 0 and 2 and leftward from the right
            // edge for lanes 1 and 3.
            switch (spawnType)
            {
                case 1:
                enemies.add(new Enemy(0, (byte)1, -16, laneY[0], 6, 0, 0, -108, 64));
                break;
                
                case 2:
                enemies.add(new Enemy(0, (byte)1, screenWidth, laneY[1], -6, 0, 0, -108, 64));
                break;
                
                case 3:
                enemies.add(new Enemy(0, (byte)1, -16, laneY[2], 6, 0, 0, -108, 64));
                break;
                
                case 4:
                enemies.add(new Enemy(0, (byte)1, screenWidth, laneY[3], -6, 0, 0, -108, 64));
                break;
                
                case 5:
                // The burst enemy falls from one screen height above the top into a random lane at
                // 6 pixels per frame.
                int lane = 1 + (random.nextInt() << 1 >>> 1)%4;
                
                switch (lane)
                {
                    case 1:
                    enemies.add(new Enemy(0, (byte)2, laneX[0], -screenHeight, 0, 6, 0, -108, 64));
                    break;
                    case 2:
                    enemies.add(new Enemy(0, (byte)2, laneX[1], -screenHeight, 0, 6, 0, -108, 64));
                    break;    
                    case 3:
                    enemies.add(new Enemy(0, (byte)2, laneX[2], -screenHeight, 0, 6, 0, -108, 64));
                    break; 
                    case 4:
                    enemies.add(new Enemy(0, (byte)2, laneX[3], -screenHeight, 0, 6, 0, -108, 64));
                    break;
                }
                
                // 30 * 4 / 10 = 12 spawns must pass before level 6 can choose another burst enemy;
                // levels 7 and up do not check the cooldown.
                burstCooldown = 30 * 4 / 10;
                break;
                
                case 6:
                // The type 3 enemy starts at world y -64 in a random lane with vertical speed -3.
                int dropLane = 1 + (random.nextInt() << 1 >>> 1)%4;
                
                switch (dropLane)
                {
                    case 1:
                    enemies.add(new Enemy(0, (byte)3, laneX[0], -64, 0, -3, 0, 0, 64));
                    break;
                    
                    case 2:
                    enemies.add(new Enemy(0, (byte)3, laneX[1], -64, 0, -3, 0, 0, 64));
                    break;
                    
                    case 3:
                    enemies.add(new Enemy(0, (byte)3, laneX[2], -64, 0, -3, 0, 0, 64));
                    break;
                    
                    case 4:
                    enemies.add(new Enemy(0, (byte)3, laneX[3], -64, 0, -3, 0, 0, 64));
                    break;
                }
                break;
                
                case 7:
                
                // The type 4 enemy enters sideways like types 1 to 4, but into a randomly chosen
                // lane.
                int runnerLane = 1 + (random.nextInt() << 1 >>> 1)%4;
                
                switch (runnerLane)
                {
                    case 1:
                    enemies.add(new Enemy(0, (byte)4, -16, laneY[0], 6, 0, 0, -108, 64));
                    break;
                    case 2:
                    enemies.add(new Enemy(0, (byte)4, screenWidth, laneY[1], -6, 0, 0, -108, 64));
                    break;    
                    case 3:
                    enemies.add(new Enemy(0, (byte)4, -16, laneY[2], 6, 0, 0, -108, 64));
                    break; 
                    case 4:
                    enemies.add(new Enemy(0, (byte)4, screenWidth, laneY[3], -6, 0, 0, -108, 64));
                    break;
                }
                break;
            }
            
            //reset spawn delay
            spawnDelay = spawnInterval;
            
            // The cooldown counts spawns, not frames.
            if (burstCooldown > 0)
            {
                burstCooldown --;
            }
            
            // At 3 points a spawn, levels 0 to 5 last 11 spawns (33 > 30); from level 6 on each
            // level takes 31 spawns.
            if (level < 6)
            {
                levelProgress += 3;
            }
            else
            {
                levelProgress ++;
            }            
            
            // Up to level 4 each new level shortens the interval by 4, for example 24 - 16 = 8 at
            // level 4, and gives a 60-frame pause; from level 5 on the interval is 4 frames.
            if (levelProgress > 30)
            {
                levelProgress = 0;
                level ++;
                levelBannerTimer = 100 * 4 / 10;

                if (level < 5)
                {
                    spawnInterval = baseSpawn - (level << 2);
                    spawnDelay = 15 * 4;
                }
                else
                {
                    spawnInterval = 2 * 2;
                }
            }
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // scrollY is reset on every frame, so the view does not scroll during play.
        scrollY = 0 - screenHeight;
        
        // A soft-key press leaves play for the menu unless state 6 has already used that press.
        if(menuPressed && !menuConsumed)
        {
            goToMenu();
        }
        
        if(backPressed && !backConsumed)
        {
            goToMenu();
        }
        
        // Keys 1, 3, 4 and 6 choose lanes 0 to 3; each press fires a shot from the player's
        // current spot, sets the lane as the target and turns the player to face it.
        if(keyDown[1] && !keyLatched[1])
        {
            keyLatched[1] = true;
            bullets.add(new Shot(playerX, playerY, (byte)0));
            selectedLane = 0;
            targetX = laneX[0];
            targetY = laneY[0];
            frameY = 24;
        }
        
        if(keyDown[3] && !keyLatched[3])
        {
            keyLatched[3] = true;
            bullets.add(new Shot(playerX, playerY, (byte)0));
            selectedLane = 1;
            targetX = laneX[1];
            targetY = laneY[1];
            frameY = 0;
        }
        
        if(keyDown[4] && !keyLatched[4])
        {
            keyLatched[4] = true;
            bullets.add(new Shot(playerX, playerY, (byte)0));
            selectedLane = 2;
            targetX = laneX[2];
            targetY = laneY[2];
            frameY = 24;
        }
        
        if(keyDown[6] && !keyLatched[6])
        {
            keyLatched[6] = true;
            bullets.add(new Shot(playerX, playerY, (byte)0));
            selectedLane = 3;
            targetX = laneX[3];
            targetY = laneY[3];
            frameY = 0;
        }
        
        // Each frame moves the player half the remaining distance: from 32 toward 80 it goes 56,
        // 68, 74, 77, 78, 79 and rests one pixel short, where the half-step rounds to 0.
        if(playerX < targetX) velX = (targetX - playerX) >> 1;
        if(playerX > targetX) velX = -((playerX - targetX) >> 1);
        
        if(playerY < targetY) velY = (targetY - playerY) >> 1;
        if(playerY > targetY) velY = -((playerY - targetY) >> 1);
        
        playerX += velX;
        playerY += velY;
        
        int drawX;
        int drawY;
        
        try
        {
        //background
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        // Drawing is wrapped in one try, so an exception from any draw skips the rest of the block
        // but not the banners and score below it.
        drawBackground();
        
        //drawing lanes
        drawX = laneX[0];
        // Each lane marker is a 16 by 16 cell of images[3], one column per lane; the selected lane
        // uses the row above.
        drawY = laneY[0] - scrollY;
        
        graphics.setClip(drawX, drawY, 16, 16);        
        
        if(selectedLane == 0)
            graphics.drawImage(images[3], drawX, drawY - 16, 20);
        else
            graphics.drawImage(images[3], drawX, drawY, 20);
        
        drawX = laneX[2];
        drawY = laneY[2] - scrollY;
        
        graphics.setClip(drawX, drawY, 16, 16);
        
        if(selectedLane == 2)
            graphics.drawImage(images[3], drawX - 32, drawY - 16, 20);
        else
            graphics.drawImage(images[3], drawX - 32, drawY, 20);
                
        drawX = laneX[1];
        drawY = laneY[1] - scrollY;        
        
        graphics.setClip(drawX, drawY, 16, 16);
        
        if(selectedLane == 1)
            graphics.drawImage(images[3], drawX - 16, drawY - 16, 20);
        else
            graphics.drawImage(images[3], drawX - 16, drawY, 20);
        
        drawX = laneX[3];
        drawY = laneY[3] - scrollY;
        
        graphics.setClip(drawX, drawY, 16, 16);
        if(selectedLane == 3)
            graphics.drawImage(images[3], drawX - 48, drawY - 16, 20);
        else
            graphics.drawImage(images[3], drawX - 48, drawY, 20);
        
        //drawing enemies
        if (hitTimer == 0)
        {
            // Enemies are frozen while the death countdown runs.
            updateEnemies();
        }
        
        //player animation
        if(animTimer > 0)
        {
            animTimer--;
        }
        else
        {
            // The animation advances every third frame and alternates columns 0 and 24; a hit sets
            // frameX to 48 or 72, and the next step adds 24, goes past 24 and wraps to 0.
            animTimer=2;
            frameX+=24;

            if(frameX > 24)
            {
                frameX=0;
            }
        }
        
        //drawing player
        
        drawX = playerX;
        drawY = playerY - scrollY;
        
        graphics.setClip(drawX, drawY, 24, 24);
        // The 24 by 24 clip cuts one player frame out of images[1] using the column and facing row
        // chosen above.
        graphics.drawImage(
            images[1],
            drawX - frameX,
            drawY - frameY,
            20);
        
        updateBullets();
                
        // The row of four images[0] sprites sits at world y -55 above the lanes.
        drawY = -55 - scrollY;
        drawX = laneX[0];
        
        graphics.setClip(drawX, drawY, 16, 16);
        graphics.drawImage(images[0], drawX, drawY - laneHits[0], 20);
        
        drawX = laneX[1];
        graphics.setClip(drawX, drawY, 16, 16);
        graphics.drawImage(images[0], drawX, drawY - laneHits[1], 20);
        
        drawX = laneX[2];
        graphics.setClip(drawX, drawY, 16, 16);
        graphics.drawImage(images[0], drawX, drawY - laneHits[2], 20);
        
        drawX = laneX[3];
        graphics.setClip(drawX, drawY, 16, 16);
        graphics.drawImage(images[0], drawX, drawY - laneHits[3], 20);
        
        // The lifts last only the frame they are drawn in.
        laneHits[0] = 0;
        laneHits[1] = 0;
        laneHits[2] = 0;
        laneHits[3] = 0;
        
        if(hitTimer == 0)
        {
            // Drops are frozen during the death countdown as well.
            updateDrops();
        }
        
        // When health first reaches zero the countdown starts at 40 and other banners stop; each
        // later frame counts down, slides the game-over banner in and calls gameOver at zero.
        if(health <= 0)
        {
            if(hitTimer == 0)
            {
                hitTimer = 100 * 4 / 10;
                hitFlash = 0;
                levelBannerTimer = 0;
            }   
            else
            {
                if(hitTimer > 0)
                {
                    hitTimer--;
                }
                
                if(hitTimer == 0)
                {
                    gameOver();
                }
                
                // The banner's y is the center minus half the remaining count: 20 pixels above
                // center at 40, reaching center at 0.
                drawX = (screenWidth>>1)-31;
                drawY = (screenHeight>>1)-(hitTimer>>1);                            
                graphics.setClip(drawX, drawY, 62 + 11, 16);
                graphics.drawImage(images[11], drawX, drawY, 20);
            }
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        // Outline of the health bar; the fill below is images[9] seen through a clip sized to the
        // health.
        graphics.drawRect(5, 19, 6, 59);
        
        // Caps health at 58 each frame.
        if (health > 100 - 42)
        {
            health = (100 - 42);
        }                
        
        if (health > 100-42)
        {
            graphics.setClip(6, 20, 5, 100 - 42);
        }
        else
        {
            // The clip shows the bottom health pixels of the bar: health 30 gives a clip starting
            // at y = 20 + 28 = 48 that is 30 pixels tall.
            graphics.setClip(6, (20 + (100-42 - health)), 5, health);
        }
        graphics.drawImage(images[9], 6, 20, 20);
        
        graphics.setClip(4, 78 - 8, 14, 15);
        
        // health >> 4 picks a 16-pixel row of images[8]: full health 58 gives row 3, health under
        // 16 gives row 0.
        int t = health >> 4;
        
        graphics.drawImage(images[8], 4, (70 - (t << 4)), 20);
        }catch(Exception e){}

        // The level banner slides toward the center over 40 frames and only for levels below 6.
        if(levelBannerTimer > 0 && level < 6)
        {                
            levelBannerTimer--;
            drawX = (screenWidth>>1)-31;
            drawY = (screenHeight>>1)-(levelBannerTimer>>1);                            
            graphics.setClip(drawX, drawY, 62, 16);
            graphics.drawImage(images[10], drawX, drawY, 20);
        }
        
        // A health pickup sets 8 frames of flash, which draws the second row of images[10] as it
        // moves.
        if(hitFlash > 0)
        {
            hitFlash--;
            drawX = (screenWidth>>1)-31;
            drawY = (screenHeight>>1)-(hitFlash);
            graphics.setClip(drawX, drawY, 62, 16);
            graphics.drawImage(images[10], drawX, drawY - 16, 20);
        }
                    
        //printing score
        drawX=(screenWidth>>1)+16;
        // Score digits are drawn right to left from 16 pixels right of center, units first, each
        // as an 8-pixel digitImage cell.
        drawY=6;
        
        for(byte w=5; w>=0; w--)
        {
            graphics.setClip(drawX, drawY, 8, 10);
            graphics.drawImage(
                digitImage,
                drawX-(scoreDigitValues[w]<<3),
                drawY,
                20);
            
            drawX-=8;
        }
    }
    
    //!clean up
    public void shutdown()
    {
        // Stops sound if it is on, empties the sprite lists and ends the run loop after its
        // current frame.
        if(soundOn)
            soundManager.stop();
        
        clearSprites();
        System.gc();
        
        running=false;
    }
    
    //!key pressed event
    protected void keyPressed(int keyCode)
    {
        // Soft keys are compared only when detectSoftKeys found a code, since 0 marks one as
        // missing.
        if(menuKey != 0 && keyCode == menuKey)
        {
            menuPressed=true;
        }
        
        if(backKey != 0 && keyCode == backKey)
        {
            backPressed=true;
        }
        
        //game action helpers
        switch(getGameAction(keyCode))
        {
            // Both the FIRE game action and key 5 set firePressed.
            case FIRE:
            firePressed=true;
            break;
        }              
        
        //detect keypad presses
        if(keyCode==Canvas.KEY_NUM0) keyDown[0] = true;
        if(keyCode==Canvas.KEY_NUM1) keyDown[1] = true;
        if(keyCode==Canvas.KEY_NUM2) keyDown[2] = true;
        if(keyCode==Canvas.KEY_NUM3) keyDown[3] = true;
        if(keyCode==Canvas.KEY_NUM4) keyDown[4] = true;
        if(keyCode==Canvas.KEY_NUM5)
        {
            firePressed=true;
            keyDown[5] = true;
        }
        if(keyCode==Canvas.KEY_NUM6) keyDown[6] = true;
        if(keyCode==Canvas.KEY_NUM7) keyDown[7] = true;
        if(keyCode==Canvas.KEY_NUM8) keyDown[8] = true;
        if(keyCode==Canvas.KEY_NUM9) keyDown[9] = true;        
    }
    
    //!key released event
    protected void keyReleased(int keyCode)
    {
        //return to the menu
        if (keyCode == KEY_STAR && state == 5)
        {
            // Releasing the star key during play returns to the menu.
            goToMenu();
        }            
        
        // Any key release clears the soft-key flags, so a soft-key press lasts until the next
        // release of any key.
        menuPressed = false;
        menuConsumed = false;
        backPressed = false;
        backConsumed = false;
        
        //game action helpers
        switch(getGameAction(keyCode))
        {
            case FIRE:
            firePressed=false;
            fireHeld = false;
            break;
        }
        
        //detect keypad presses
        if(keyCode==Canvas.KEY_NUM0){
            // Releasing a digit clears both its down and latched flags, so the next press can
            // trigger again.
            keyDown[0] = false;
            keyLatched[0] = false;
        }
        if(keyCode==Canvas.KEY_NUM1){
            keyDown[1] = false;
            keyLatched[1] = false;
        }
        if(keyCode==Canvas.KEY_NUM2){
            keyDown[2] = false;
            keyLatched[2] = false;
        }
        if(keyCode==Canvas.KEY_NUM3){
            keyDown[3] = false;
            keyLatched[3] = false;
        }
        if(keyCode==Canvas.KEY_NUM4){
            keyDown[4] = false;
            keyLatched[4] = false;
        }
        if(keyCode==Canvas.KEY_NUM5){
            firePressed=false;
            keyDown[5] = false;
            keyLatched[5] = false;
        }
        if(keyCode==Canvas.KEY_NUM6){
            keyDown[6] = false;
            keyLatched[6] = false;
        }
        if(keyCode==Canvas.KEY_NUM7){
            keyDown[7] = false;
            keyLatched[7] = false;
        }
        if(keyCode==Canvas.KEY_NUM8){
            keyDown[8] = false;
            keyLatched[8] = false;
        }
        if(keyCode==Canvas.KEY_NUM9){
            keyDown[9] = false;
            keyLatched[9] = false;
        }
    }
    
    protected void hideNotify()
    {
    }
    
    protected void showNotify()
    {
    }
    
    //pause and go to menu
    public void onPause()
    {
        // Leaving play on pause stops the sound and shows the menu; fire held at that moment is
        // marked as already used so it does not act on the next screen.
        redraw=true;
        
        if(state == 5)
        {      
            if (soundOn)
            {
                soundManager.stop();
            }
            
            goToMenu();
            
            if(firePressed)
            {
                fireHeld = true;
            }
        }
    }
    
    //clear all sprites
    public static final void clearSprites()
    {
        // Empties all three sprite lists and asks for garbage collection so their objects can be
        // freed.
        bullets.clear();
        drops.clear();
        enemies.clear();
        System.gc();
    }
    
    //!text draw routine
    public static final void drawText(
            String s,
            int x,
            int y
            )
    {
        char ch;
        char glyph;
        
        int q = s.length();
        
        // Text is drawn from its last character backward. Centred (x of -1): 5 characters on a
        // 128-pixel screen start at 64 + 16 - 4 = 76 and end at 44. Otherwise the last character
        // goes at x + 8 * length, so the first lands at x + 8.
        int posX = x == -1 ? ((screenWidth>>1) + ((q - 1) << 2)) - 4 : x + (q << 3);
        
        for(--q; q >= 0; --q)
        {
            ch = s.charAt(q);
            
            //escape line break codes, independently from style
            if(ch != '\n' && ch != ' ')
            {
                // Maps a character to its index in an 8 by 8 font sheet with 16 glyphs per row:
                // 'A' (65) becomes 32, row 2 column 0; '0' (48) becomes 16, row 1 column 0.
                if(ch > '@')
                    glyph = (char)(ch-33);
                else
                    glyph = (char)(ch-32);
                
                graphics.setClip(posX, y, 8, 8);
                graphics.drawImage(fontImage, posX-((glyph&15)<<3), y - ((glyph>>4)<<3), 20);
                posX -= 8;
            }
            else
            {
                // Spaces and line breaks only advance the position by one cell.
                posX -= 8;
            }
        }
    }
    
    //!loads record
    public static final void loadRecord()
    {
        // The record holds the high score, the player name and the sound flag, in that order;
        // saveRecord writes the same order.
        SaveStore store = new SaveStore("supasanta");
        
        try
        {
            if(store.load())
            {                
                highScore = store.input.readInt();
                playerName=store.input.readUTF();
                soundOn = store.input.readBoolean();
            }
            else
            {
                // With no saved record, defaults are written at once so the next start finds one;
                // any exception leaves the fields as they were.
                highScore=0;
                playerName="";
                store.output.writeInt(highScore);
                store.output.writeUTF(playerName);
                store.output.writeBoolean(soundOn);
                
                store.save();
            }
        }
        catch(Exception ex){}
    }
    
    //!saves record
    public static final void saveRecord()
    {
        // Saves the current values; failures are swallowed, so a failed save only loses the new
        // values.
        SaveStore store = new SaveStore("supasanta");
        
        try
        {
            store.output.writeInt(highScore);
            store.output.writeUTF(playerName);
            store.output.writeBoolean(soundOn);
            store.save();
        }
        catch(Exception ex){}
    }
    
    //!ends the game, goes to the high score prompt or the menu
    public final void gameOver()
    {
        boolean highScored = false;
        
        inGame = false;        
        
        // Builds the numeric score from its digits before it is compared.
        updateScore();        

        // Only a score above the stored one counts: it becomes the new high score, is split into
        // menu digits and saved before state 6 asks for a name.
        if ( score > highScore )
        {
            highScored = true;
            highScore = score;            
            splitHighScore();
            
            saveRecord();
        }
        
        redraw = true;
        
        if(highScored)
        {
            state=6;
        }
        else
        {
            goToMenu();
        }
    }
    
    //!load resources
    public final void loadAssets()
    {
        // Images used on the first screens load here at once; the 12-slot array is filled further
        // over the loading frames of state 2.
        images = new Image[12];
        loadStep=0;
        loadStepCount=6;
        
        titleImage=resources.loadImage("/tit");
        digitImage=resources.loadImage("/nrs");
        fontImage=resources.loadImage("/ft");
        effectImage=resources.loadImage("/fx");
        images[2]=resources.loadImage("/mnu");
        
        laneX=new int[4];
        laneY=new int[4];
        laneHits=new int[4];
                
        // 364 ints, of which entries 3 to 302 are filled below.
        palette=new int[112 * 3 + 28];
        
        colorR = 100;
        colorG = 220;
        colorB = 255;
        
        // Shades run from 100 down to 1, starting at (100, 220, 255) and darkening by 3 per
        // component per step, stopping at 0: shade 99 is (97, 217, 252), and by shade 15 all three
        // are 0.
        for(int shade=100; shade>0; shade--)
        {
            palette[shade * 3] = colorR;
            palette[shade * 3 + 1] = colorG;
            palette[shade * 3 + 2] = colorB;
            
            if(colorB > 3)
                colorB -= 3;
            else
                colorB = 0;
            
            if(colorG > 3)
                colorG -= 3;
            else
                colorG = 0;
            
            if(colorR > 3)
                colorR -= 3;
            else
                colorR = 0;
        }
        
        starX=new int[101];
        
        for(int star=100; star>0; star--)
        {
            starX[star]=(random.nextInt() << 1 >>> 1)%screenWidth;
        }
        
        // Both digit arrays start at zero, which splitHighScore relies on for slots it does not
        // write.
        scoreDigits=new int[6];
        scoreDigitValues=new int[6];
        
        keyDown = new boolean[10];
        keyLatched = new boolean[10];
        
        // Fills the menu digits from the high score loaded by init.
        splitHighScore();
        
        drops = new SpriteList();
        bullets = new SpriteList();
        enemies = new SpriteList();
        
        // The back buffer is only created when more than 24000 bytes are free.
        if(runtime.freeMemory()>24000)
        {
            backBuffer=Image.createImage(128, screenHeight);

            graphics.setColor(0, 0, 0);
            backBuffer.getGraphics().setColor(0, 0, 0);
            backBuffer.getGraphics().fillRect(0, 0, 320, 240);
        }

        // The player is created here, before the splash, since the sound choice there may play at
        // once.
        soundManager=new SoundPlayer();
        
        //load default font
        font = Font.getDefaultFont();
        
        //load localized texts
        for(int w = 1; w < 13; w++)
        {
            texts[w] = new StringBuffer(readResourceLine("/loc", w));
        }
    }
    
    //!go to main menu
    public static final void goToMenu()
    {
        // Every screen returns to the menu through here; redraw forces a full repaint, and
        // stateTimer restarts at 300.
        System.gc();
        stateTimer = 100 * 3;
        nextState = 1;
        state = 3;
        
        System.gc();
        redraw=true;
    }
    
    //!updates drops
    public static final void updateDrops()
    {
        Bouncer drop;
        
        // Walks from the last index down to 0, updating each drop and drawing it through a clip of
        // its own size.
        for(int index = drops.count - 1; index >= 0; --index)
        {
            if((drop = (Bouncer)drops.get(index)) != null)
            {      
                drop.update();

                // A drop whose active flag is set after its update is removed instead of drawn.
                if(drop.active)
                {
                    drops.remove(index);
                }
                else
                {
                    int drawX = drop.x;
                    int drawY = drop.y - scrollY;

                    graphics.setClip(drawX, drawY, drop.width, drop.height);
                    graphics.drawImage(
                        images[drop.image],
                        drawX - drop.frameX,
                        drawY - drop.frameY,
                        20);    
                }
            }
        }
        
        drop = null;
    }
    
    //!updates bullets
    public static final void updateBullets()
    {
        Shot bolt;
        
        // Each shot is updated, removed once done, or drawn from effectImage shifted by its
        // progress and phase fields.
        for(int index = bullets.count - 1; index >= 0; --index)
        {
            if((bolt = (Shot)bullets.get(index)) != null)
            {      
                bolt.update();

                if(bolt.done)
                {
                    bullets.remove(index);
                }
                else
                {
                    int drawX = bolt.x;
                    int drawY = bolt.y - scrollY;

                    graphics.setClip(drawX, drawY, bolt.width, bolt.height);
                    graphics.drawImage(
                        effectImage,
                        drawX - bolt.progress,
                        drawY - bolt.phase,
                        20);    
                }
            }
        }
        
        bolt = null;
    }
    
    //!updates and draws enemies, resolving hits and finished ones
    public static final void updateEnemies()
    {
        Enemy en;        
        
        // Each enemy is either settled because it is done, with effects, points or damage, or
        // updated, tested against the player and drawn.
        for(int index = enemies.count - 1; index >= 0; --index)
        {
            if((en = (Enemy)enemies.get(index)) != null)
            {
                if(en.done)
                {
                    // Kind 2 ends three ways: life -99 gives a type 5 effect and 4 points; group 1
                    // gives three blast shots and 4 damage; any other group the same blast and 12
                    // damage.
                    if(en.kind == 2)
                    {
                        if(en.life == -99)
                        {
                            bullets.add(new Shot(en.x, en.y,  (byte)5));
                            addScore(0, 0, 0, 0, 0, 4);
                        }
                        else if(en.group == 1)
                        {
                            bullets.add(new Shot(en.x, en.y - 16,  (byte)2));
                            bullets.add(new Shot(en.x - 16, en.y,  (byte)2));
                            bullets.add(new Shot(en.x + 16, en.y,  (byte)2));
                            
                            //take damage from blast
                            health -= 4;
                        }
                        else
                        {
                            bullets.add(new Shot(en.x, en.y - 16,  (byte)2));
                            bullets.add(new Shot(en.x - 16, en.y,  (byte)2));
                            bullets.add(new Shot(en.x + 16, en.y,  (byte)2));

                            //take damage from blast
                            health -= 12;
                        }
                    }
                    else if(en.kind == 6)
                    {
                        // Kind 6 always gives 1 health, plus 2 points when life is above 1 and 1
                        // point otherwise; with life still holding the lane index, lanes 2 and 3
                        // give 2 points.
                        if(en.life > 1)
                        {
                            bullets.add(new Shot(en.x, en.y,  (byte)4));
                            addScore(0, 0, 0, 0, 0, 2);
                            health ++;
                        }
                        else
                        {
                            bullets.add(new Shot(en.x, en.y,  (byte)3));
                            addScore(0, 0, 0, 0, 0, 1);
                            health ++;
                        }
                    }
                    else
                    {
                        // Any other kind gives one blast shot and 5 damage, taken only while
                        // health is above 0.
                        bullets.add(new Shot(en.x, en.y,  (byte)2));                        

                        if(health > 0) health -= 5;                        
                    }

                    enemies.remove(index);
                }
                else
                {
                    // Kind 6 enemies are never hit-tested, and their hit box is the player's 16 by
                    // 16 square.
                    en.update();
                    
                    if (en.kind != 6)
                    {
                        if (en.hitTest(playerX, playerY, 16, 16, 0))
                        {
                            switch(en.kind)
                            {
                                // Kinds 1 and 4 push the player sideways by 4 times their speed,
                                // 24 pixels at speed 6, show the hit frame facing the enemy, and
                                // when a lane is chosen turn into a kind 5 enemy parked on that
                                // lane.
                                case 1:
                                playerX += en.vx << 2;   

                                if (en.x > playerX)
                                {
                                    frameY = 0;
                                }
                                else
                                {
                                    frameY = 24;
                                }

                                frameX = 48;
                                animTimer = 4;

                                if (selectedLane > -1)
                                {
                                    en.kind = 5;
                                    en.done = false;
                                    en.vx = 0;
                                    en.life = selectedLane;
                                    en.x = laneX[selectedLane];
                                }
                                break;

                                // Kind 2 pushes the player vertically by 4 times its speed and
                                // sets life to -99, so when it ends it scores 4 points instead of
                                // dealing damage.
                                case 2:
                                playerY += en.vy << 2;   
                                frameY = 0;
                                frameX = 72;
                                animTimer = 3;
                                en.life = -99;
                                break;

                                //bonus: health
                                case 3:                                
                                // Kind 3 restores 4 health, starts the 8-frame flash and becomes a
                                // kind 2 that will score 4 points when it ends.
                                en.life = -99;
                                en.kind = 2;
                                health += 4;
                                hitFlash = 100 * 4 / 50;
                                break;

                                case 4:
                                playerX += en.vx << 2;   

                                if (en.x > playerX)
                                {
                                    frameY = 0;
                                }
                                else
                                {
                                    frameY = 24;
                                }

                                frameX = 48;
                                animTimer = 4;

                                if (selectedLane > -1)
                                {
                                    en.kind = 5;
                                    en.done = false;
                                    en.vx = 0;
                                    en.life = selectedLane;
                                    en.x = laneX[selectedLane];
                                }
                                break;

                                // Kind 5 reacts only while the player is nearly still, with both
                                // velocities between -2 and 1.
                                case 5:

                                if (velX < 2 && velX >= -2)
                                {
                                    if ((velY < 2 && velY >= -2))
                                    {

                                        // With baseFrame 0 it becomes a kind 2 group 1 sprite,
                                        // using a new sheet cell and a 16 by 20 box, which deals 4
                                        // damage when it ends.
                                        if (en.baseFrame == 0)
                                        {
                                            en.kind = 2;
                                            en.baseFrame = 12;
                                            en.frame = 64;
                                            en.group = 1;
                                            en.hitWidth = 16;
                                            en.hitHeight = 20;
                                        }
                                        else
                                        {
                                            // Otherwise it becomes kind 6, moving to the chosen
                                            // lane and taking its index as life, which later
                                            // decides the points.
                                            en.kind = 6;

                                            if (selectedLane > -1)
                                            {
                                                en.life = selectedLane;
                                                en.x = laneX[selectedLane];
                                            }
                                        }
                                    }
                                }

                                // The enemy stays live whatever branch ran, so only its own update
                                // can end it.
                                en.done = false;

                                break;
                            }
                        }
                    }

                    int drawX = en.x;
                    int drawY = en.y - scrollY;

                    // The hit box size doubles as the draw clip for the cell cut out of images[7].
                    graphics.setClip(drawX, drawY, en.hitWidth, en.hitHeight);
                    graphics.drawImage(images[7], drawX - en.frame, drawY - en.baseFrame, 20);
                }
            }
        }
        
        en = null;
    }
    
    //updates the score
    public static final void updateScore()
    {
        // Digits are weighted by position: [0, 0, 1, 2, 3, 4] gives 1234.
        score = scoreDigitValues[5] +
                scoreDigitValues[4]*10 +
                scoreDigitValues[3]*100 +
                scoreDigitValues[2]*1000 +
                scoreDigitValues[1]*10000 +
                scoreDigitValues[0]*100000;
        
        // Each digit is appended on its own, so the string always has six characters, for example
        // "001234".
        scoreString = new StringBuffer()
        .append(Integer.toString(scoreDigitValues[0]))
        .append(Integer.toString(scoreDigitValues[1]))
        .append(Integer.toString(scoreDigitValues[2]))
        .append(Integer.toString(scoreDigitValues[3]))
        .append(Integer.toString(scoreDigitValues[4]))
        .append(Integer.toString(scoreDigitValues[5]))
        .toString();
    }
    
    //adds to the score
    public static final void addScore(int a, int b, int c, int d, int e, int f)
    {
        // Adds to each decimal digit separately and then carries from the units upward: units 9
        // plus 4 become 3 and the tens digit gains 1.
        scoreDigitValues[5] += f;
        scoreDigitValues[4] += e;
        scoreDigitValues[3] += d;
        scoreDigitValues[2] += c;
        scoreDigitValues[1] += b;
        scoreDigitValues[0] += a;
        
        // Going from the units upward lets a carry cascade, so 999 plus 1 becomes 1000 in one
        // pass.
        for(int digit = scoreDigitValues.length - 1; digit >= 0; --digit)
            while(scoreDigitValues[digit] > 9)
            {
                scoreDigitValues[digit] -= 10;
                scoreDigitValues[digit-1]++;
            }
    }
    
    //!updated canvas post name entry
    public final void commandAction(Command c, Displayable d)
    {
        // Only the form's OK command acts: the canvas is shown again, the entered name is kept and
        // the upload starts, which state 8 waits for.
        if(c==NameForm.okCommand)
        {
            midlet.display.setCurrent(this);
            playerName=NameForm.nameField.getString();
            nameForm=null;
            
            if (soundOn)
            {
                // The extra data sent with the upload holds the sound flag as 1 or 0 and the
                // screen width and height.
                ScoreSubmitter.setDump("A:1|W:" + screenWidth + "|H:" + screenHeight);
            }
            else
            {
                ScoreSubmitter.setDump("A:0|W:" + screenWidth + "|H:" + screenHeight);
            }
            // The request carries the player name, the high score just set and its six-digit
            // string.
            ScoreSubmitter.buildRequest(playerName, highScore, scoreString);
            uploader.restart();
        }
    }
    
    //!draws text with word wrapping, but does not have the powers of embedding images
    public static final void drawWrappedText(
            int left,
            int top,
            int textIndex
            )
    {
        // Draws left to right, 8 pixels per character, wrapping before words that would not fit; a
        // left of -1 centres the text by its full length.
        int x=0;
        
        x=left;
        
        int q=texts[textIndex].length();
        
        if(x==-1)
            x=((screenWidth>>1)-(q<<2));
        
        for(int m=0; m < q; m++)
        {
            char ch=texts[textIndex].charAt(m);
            char glyph;
            
            //escape line break codes, independently from style
            if(ch!='\n' && ch!=' ')
            {
                if(ch>'@')
                    glyph=(char)(ch-33);
                else
                    glyph=(char)(ch-32);
                
                graphics.setClip(x, top, 8, 8);
                graphics.drawImage(fontImage, x-((glyph&15)<<3), top-((glyph>>4)<<3), 20);
            }
            else
            {
                // A separator near the right edge, past width - 24, forces the wrap by jumping x
                // to the edge.
                if(x>screenWidth-24)
                {
                    x=screenWidth;
                }
                
                if(ch==' ')
                {
                    // For a space, the next word's length plus the space is measured; if drawing
                    // it would pass width - 4 the line wraps before it.
                    int longText=1;
                    
                    int t=m+1;
                    
                    while(t<q && texts[textIndex].charAt(t)!=' ')
                    {
                        t++;
                        longText++;
                    }
                    
                    if(x+(longText<<3)>screenWidth-4)
                        x=screenWidth;
                }
            }
            
            // Every character, including spaces, advances 8 pixels.
            x+=8;
            
            // Past width - 12, 116 on a 128-pixel screen, a line wraps 8 pixels down, back to
            // left, or to 8 once the line is below y 48.
            if(x>screenWidth-12)
            {
                top+=8;
                
                if(top>48)
                    x=8;
                else
                    x=left;
            }
        }
    }
    
    //!draws a word-wrapped text box with inline icons, returns the offset to continue from or -1 when done
    public static final int drawTextBox(
            int left, int y, int textIndex,
            int boxWidth,
            int boxHeight,
            int offsetLength
            )
    {
        int x=0;
        int icon=0;
        int boxTop=0;
        
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        x=left;
        boxTop=y+4;
        
        // q is the index of the last character, so the loops below stop before reading past the
        // end.
        int q=texts[textIndex].length()-1;
        
        char[] word = new char[32];
        
        int wordEnd=offsetLength;
        int wordStart=offsetLength;
        
        
        boolean bail=false;
        
        while(!bail)
        {
            // Words end at a space or a semicolon; a semicolon starts a new line inside the box.
            while(wordEnd < q && texts[textIndex].charAt(wordEnd)!=' ' && texts[textIndex].charAt(wordEnd)!=';')
                wordEnd++;
            
            // A trailing space is included in the word, but the semicolon is left for the
            // line-break check below.
            if(texts[textIndex].charAt(wordEnd)!=';' && wordEnd<=q)
                wordEnd++;
            
            // Leading spaces are skipped so a word does not start with blanks.
            while(texts[textIndex].charAt(wordStart)==' ' && wordStart<wordEnd)
                wordStart++;
            
            texts[textIndex].getChars(wordStart, wordEnd, word, 0);
            
            //'#' followed by a digit embeds an icon
            if(word[0]=='#')
            {
                // A word starting with '#' and a digit draws that icon from images[2], 24 pixels
                // per digit: '3' gives 3 and picks the fourth cell. The icon is drawn left of the
                // current x and takes up no text space.
                icon=word[1]-48;
                
                graphics.setClip(x-28, y, 24, 24);
                graphics.drawImage(
                        images[2],
                        x-(28+icon*24),
                        y-16,
                        20);
                
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            else
            {
                // Words are measured in the system font and moved to the next line when they would
                // pass the right edge of the box.
                if(x+font.charsWidth(word, 0, wordEnd-wordStart)>left+boxWidth)
                {
                    y+=font.getHeight();
                    x=left;
                }
                
                // A word that would overflow the bottom is not drawn; the end moves back before it
                // and the loop stops, so the returned offset restarts the next page with that
                // word.
                if(y+font.getHeight()<=boxTop+boxHeight)
                {
                    graphics.drawChars(
                            word,
                            0,
                            wordEnd-wordStart,
                            x,
                            y,
                            20);
                    
                    x+=font.charsWidth(word, 0, wordEnd-wordStart);
                }
                else
                {
                    wordEnd=wordStart-1;
                    bail=true;
                }
            }
            
            // A semicolon moves to the start of the next line and is stepped over.
            if(wordEnd<q && texts[textIndex].charAt(wordEnd)==';')
            {
                x=left;
                y+=font.getHeight();
                
                if(wordEnd<q)
                    wordEnd++;
            }
            
            // The page ends when the next line would not fit or the text is used up.
            if(!bail && (y+font.getHeight()>boxTop+boxHeight || wordEnd>=q))
                bail=true;
            
            wordStart=wordEnd;
        }
        
        // Returns the offset to continue from when text remains, or -1 when the text ran to its
        // last character.
        if(wordEnd<q)
            return wordEnd;
        
        return -1;
    }
    
    //!draws panel
    public static final void drawPanel(int x, int y, int width, int height, boolean button)
    {
        // White fill with two grey frames 2 pixels apart; with button set, the first 8 by 8 cell
        // of fontImage is drawn centred near the bottom edge.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        //clear box
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y, width, height);
        
        //draw frame
        graphics.setColor(194, 202, 202);
        graphics.drawRect(x, y, width, height);
        graphics.drawRect(x+2, y+2, width-4, height-4);
        
        if (button)
        {
            graphics.setClip(x+(width>>1)-4, y+height-10, 8, 8);
            graphics.drawImage(fontImage, x+(width>>1)-4, y+height-10, 20);
        }
    }        
    
    //!splits the high score into digits
    public static final void splitHighScore()
    {
        int q, w;
        // Writes digits from the units upward and stops once the remaining quotient is 0: 1234
        // fills slots 5 to 2 with 4, 3, 2, 1 and leaves slots 1 and 0 as they were.
        q=highScore;
        
        scoreDigits[5]=q%10;
        w=q/10;
        
        if(w!=0)
            scoreDigits[4]=w%10;
        
        q=w/10;
        
        if(q!=0)
            scoreDigits[3]=q%10;
        
        w=q/10;
        
        if(w!=0)
            scoreDigits[2]=w%10;
        
        q=w/10;
        
        if(q!=0)
            scoreDigits[1]=q%10;
        
        w=q/10;
        
        if(w!=0)
            scoreDigits[0]=w%10;
    }
    
    //!draws the paralax background
    public static final void drawBackground()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        //fill up background, bottom row first
        int q = 0;
        int shade = 99;
        
        // The sky is drawn in 8-pixel bands from the bottom up, the bottom band using shade 99 and
        // each band above one shade darker; 160 pixels take 21 bands with shades 99 to 79.
        int bands = (screenHeight>>3)+1;
        
        for(q = bands; --q >= 0;)
        {
            colorR = palette[shade * 3];
            colorG = palette[shade * 3 + 1];
            colorB = palette[shade * 3 + 2];

            // The level, taken mod 4, picks one of four colour mixes, so the sky looks repeat
            // every four levels.
            switch(level % 4)
            {
                case 0:
                graphics.setColor(colorR, colorG, colorB);
                break;

                case 1:
                graphics.setColor(colorB, colorB, colorB - colorR);
                break;

                case 2:
                graphics.setColor(colorB - colorR, colorB - colorG, colorB);
                break;

                case 3:
                graphics.setColor(colorB, colorR, colorG);
                break;
            }

            graphics.fillRect(0, (q<<3), screenWidth, 8);
            graphics.drawLine(0, (q<<3) + 10, screenWidth, (q<<3) + 10);

            // The shade never drops below 0, so very tall screens reuse the darkest entry.
            if(--shade < 0) shade = 0;
        }

        int left = (screenWidth>>1) - 64;
        
        // The side pillars cover from the top down to 44 pixels above the bottom: a 160-pixel
        // screen gets (116 >> 5) + 1 = 4 rows of 32 pixels.
        int rows = ((-44 - scrollY >>5)+1);
        
        for(q = rows; --q >= 0;)
        {
            graphics.setClip(16, q<<5, 32, 32);
            graphics.drawImage(images[4], 16, (q<<5) - (32 - 16), 20);

            graphics.setClip(screenWidth - 48, q<<5, 32, 32);
            graphics.drawImage(images[4], screenWidth - 48, (q<<5) - (32 - 16), 20);
        }
         
        // The ground uses two tile rows, images[5] and images[6] below it, starting 44 pixels
        // above the bottom and repeated across the column count.
        rows = (-44 - scrollY);
        
        for(q = columns; --q >= 0;)
        {
            graphics.setClip(q<<5, rows, 32, 32);
            graphics.drawImage(images[5], q<<5, rows, 20);
            graphics.setClip(q<<5, rows + 32, 32, 32);
            graphics.drawImage(images[6], q<<5, rows + 32, 20);
        }            

        // Four more images[4] cells are placed 84 pixels above the bottom near the center and at y
        // 39 on both sides, each cut out by its own clip.
        rows = (-84 - scrollY);        
        
        {            
            graphics.setClip(left + 11, rows, 32, 43);
            graphics.drawImage(images[4], left - 21, rows, 20);
            graphics.setClip(left + 72, rows, 32, 43);
            graphics.drawImage(images[4], left + 40, rows, 20);
            
            graphics.setClip(0, 39, 32, 16);
            graphics.drawImage(images[4], 0, 39, 20);
            graphics.setClip(screenWidth - 64, 39, 32, 16);                
            graphics.drawImage(images[4], screenWidth - 64, 39, 20);
        }
    }
    
    //!draws main title
    public static final void drawTitle()
    {
        // A pale sky band fills the top 62 pixels and white fills everything below 72; the title
        // image is centred at the top, and a strip of images[2] cells tiles the 62 to 72 band in
        // 32-pixel steps.
        graphics.setClip(0, 0, screenWidth, screenHeight);
            
        graphics.setColor(195, 233, 245);
        graphics.fillRect(0, 0, screenWidth, 62);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 62+10, screenWidth, screenHeight-(62+10));

        graphics.setClip((screenWidth>>1)-64, 0, 128, 128);
        graphics.drawImage(titleImage, (screenWidth>>1)-64, 0, 20);

        for(int q=(screenWidth>>5)+1; --q>=0;)
        {
            graphics.setClip(q<<5, 62, 32, 11);
            graphics.drawImage(images[2], (q<<5)-16, 62, 20);
        }
    }
    
    //!detect presence of soft buttons
    protected void detectSoftKeys()
    {
        // Both codes start at 0, which means no soft key was found.
        menuKey = 0;
        backKey = 0;

        try
        {
            // Probes for vendor-specific API classes in turn; the first one found sets that
            // platform's known soft-key codes and ends the search.
            Class.forName("com.siemens.mp.game.Light");
            menuKey = -1;
            backKey = -4;
            return;
        }
        catch(ClassNotFoundException ce) {}

        try
        {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            menuKey = -21;
            backKey = -22;
            return;
        }
        catch(ClassNotFoundException ce) {}

        try
        {
            Class.forName("com.nokia.mid.ui.FullCanvas");

            menuKey = -6;
            backKey = -7;

            return;
        }
        catch(ClassNotFoundException ce) {}

        try
        {
            // Without a match, the key names for codes 21 and -6 are checked for "SOFT", and the
            // later check wins if both match.
            if(getKeyName(21).toUpperCase().indexOf("SOFT")>=0)
            {
                menuKey = 21;
                backKey = 22;
            }

            if(getKeyName(-6).toUpperCase().indexOf("SOFT")>=0)
            {
                menuKey =-6;
                backKey =-7;
            }
        }
        catch(Exception ce) {}

        // Then every code from -127 to 126 whose name contains "SOFT" is scanned; a name with "1"
        // becomes the menu key and one with "2" the back key, later matches replacing earlier
        // ones.
        for(int a=-127; a<127; a++)
        {
            try
            {
                if(getKeyName(a).toUpperCase().indexOf("SOFT")>=0)
                {
                    if(getKeyName(a).indexOf("1")>=0)
                    {
                        menuKey = a;
                    }
                    if(getKeyName(a).indexOf("2")>=0)
                    {
                        backKey = a;
                    }
                }
            }
            catch(Exception ce)
            {
                // When a key name lookup throws, codes still unset fall back to -6 and -7.
                if(menuKey == 0) menuKey =-6;
                if(backKey == 0) backKey =-7;
            }
        }
    }
    
    //!gets a line from a resource
    public String readResourceLine(
            String address,
            int line
            )
    {
        // Returns entry number line, counting from 1, of a resource whose entries are separated by
        // newlines or '|'.
        int q;
        int lineCounter;
        lineCounter = 1;
        char e;
        
        StringBuffer resString=null;

        InputStream input = null;
        InputStreamReader inputStr = null;
        
        boolean trigger = false;
        boolean stopReading = false;
        
        try
        {
            // A missing resource throws into the catch below, which prints the exception.
            input = this.getClass().getResourceAsStream(address);

            if (input == null)
            {
                throw new Exception("File Does Not Exist");
            }

            //try the UTF-8 charset names in turn, then the default encoding
            try
            {
                // Tries several spellings of the UTF-8 charset name, since the accepted names vary
                // by platform, and falls back to the default encoding.
                inputStr = new InputStreamReader(input, "UTF8");
            }
            catch(Exception eUTF8)
            {
                try
                {
                    inputStr = new InputStreamReader(input, "UTF-8");
                }
                catch(Exception eUTF8_1)
                {
                    try
                    {
                        inputStr = new InputStreamReader(input, "utf-8");
                    }
                    catch(Exception eUTF8_2)
                    {
                        try
                        {
                            inputStr = new InputStreamReader(input, "utf8");
                        }
                        catch(Exception eUTF8_3)
                        {
                            inputStr = new InputStreamReader(input);
                        }
                    }
                }
            }

            resString=new StringBuffer();
            // Makes line the number of separators to skip; entry 1 needs none and starts
            // collecting at once.
            line--;
            
            //start the search
            if(line==0)
                trigger=true;
            
            while((q=inputStr.read())>-1 && stopReading==false)
            {
                e=(char)q;
                
                // Collecting starts after separator number line and stops at the next one: for
                // entry 3 the second separator starts collecting and the third ends it.
                if(e=='\n' || q=='|')
                {
                    if(trigger)
                    {
                        stopReading=true;
                    }
                    else
                    {
                        if(lineCounter==line)
                        {
                            trigger=true;
                        }
                    }
                    
                    lineCounter++;
                }
                else
                {
                    // Carriage returns and zero characters are dropped from the collected text.
                    if (trigger &&
                            e!='\n' &&
                            q!='|' &&
                            q!=10 &&
                            q!=13 &&
                            q!=0
                        )
                    {
                        resString.append(e);
                    }
                }
            }
            
            inputStr.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
        
        return resString.toString();
    }
}
