/*
 * Drives the game through the canvas's own input and paint methods, and reads and writes its
 * private fields by reflection, so a test can put a score, counter or clock in place directly and
 * check what follows. Messages the emulator shows are collected in requests, which is how requests
 * to open the ad links are observed. step and frame both count against one shared cap, so a loop
 * waiting for a state that never comes fails instead of hanging. Colours are checked at single
 * points or searched for in rectangles of a frame painted into an offscreen image.
 */
package jack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.Ball;
import unnamed.Cheese;
import unnamed.Player;

/**
 * Starts the real MIDlet in MicroEmulator's headless host. Once its own timer has carried the game
 * past the ready image, the timer is stopped and each test advances the game one paint at a time,
 * so nothing depends on timing. Lanes that the game draws at random are read, never assumed.
 */
public class GameTest {

    /**
     * Raw key codes for fire, up, down and the right soft key, passed to keyPressed as they stand.
     */
    private static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT_SOFT = -7;
    private static MrLalaAndLaddu midlet;
    private static GameCanvas canvas;
    /**
     * A synchronized Vector, because the message listener may add to it from another thread while
     * awaitRequest reads it.
     */
    private static final List<String> requests = new Vector<String>();
    /**
     * Counts step and frame calls since the last play; the 2000th such call fails the test.
     */
    private static int steps;

    @BeforeClass
    public static void startInEmulator() throws Exception {
        // The listener is added before the emulator starts, so every message it shows is caught; a
        // request to open a link arrives as a message whose text ends with the URL.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        // The system class loader lets the test and the game share one GameCanvas class and its
        // static fields; otherwise the casts and reflection below would reach a separate copy.
        Headless.main(new String[] { "--appclassloader", "system", "jack.MrLalaAndLaddu" });
        midlet = (MrLalaAndLaddu) MIDletBridge.getCurrentMIDlet();
        // Polls for up to 30 seconds until the canvas is current and the game's own timer has
        // cleared showReady; getCurrent is read again on each pass because the canvas exists only
        // after startApp.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (canvas == null || flag("showReady")); Thread.sleep(20)) {
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        assertFalse("the game timer carries the game past the ready image", flag("showReady"));
        // Cancelled from its own thread, the timer can have no run in progress.
        final Timer timer = (Timer) field("gameTimer").get(canvas);
        // Released once the cancel has run on the timer's thread, so the test continues only when
        // no further run can come.
        final CountDownLatch stopped = new CountDownLatch(1);
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                stopped.countDown();
            }
        }, 0);
        stopped.await();
        // Runs any repaint that the last timer run left queued, so every test starts from a
        // settled canvas.
        canvas.serviceRepaints();
    }

    /** A fresh round through the back action, played past the ready image, no ball, no respawn soon. */
    @Before
    public void play() throws Exception {
        steps = 0;
        // Restores the upright size in case a test left the canvas rotated, which would keep play
        // halted and keys ignored.
        canvas.sizeChanged(ScreenSize.width, ScreenSize.height);
        midlet.goBack();
        // Releases both walking keys so that a walk held by the previous test does not carry into
        // the new round.
        canvas.keyReleased(Canvas.KEY_NUM4);
        canvas.keyReleased(Canvas.KEY_NUM6);
        while (flag("showReady")) {
            step();
        }
        ball().setVisible(false);
        set("obstacleCounter", 1);
        set("cheeseCounter", 4);
    }

    @Test
    public void startShowsReadyThenTheWholePlayScreen() throws Exception {
        // Straight after the back action the ready image shows; play is then called to step past
        // it.
        midlet.goBack();
        assertEquals(0x009696, colour(frame(), 88, 110));
        play();
        Image screen = frame();
        assertEquals("background", 0x005028, colour(screen, 150, 120));
        assertEquals("player", 0x78b4ff, colourOf(screen, player()));
        // Expected colours of cheeses 0 to 3, each read at its sprite's centre.
        int[] cheeses = { 0xffc800, 0xf0f05a, 0xff9628, 0xfae6aa };
        for (int i = 0; i < 4; i++) {
            assertEquals("cheese " + i, cheeses[i], colourOf(screen, cheese(i)));
        }
        assertEquals("jerry", 0x965a28, colour(screen, 1, 50));
        assertEquals("tom", 0x808080, colour(screen, 174, 50));
        assertEquals("top ad", 0x203080, colour(screen, 88, 10));
        assertEquals("bottom ad", 0x203080, colour(screen, 10, 210));
        assertEquals("back", 0xc80000, colour(screen, 174, 218));
        // Score and time are drawn as text, so a rectangle is searched for any pixel close to
        // yellow instead of one point.
        assertTrue("score", has(screen, 0, 55, 20, 12, 0xffff00));
        assertTrue("time", has(screen, 146, 55, 25, 12, 0xffff00));
    }

    @Test
    public void walkWithKeysAndTouchStopsOnRelease() throws Exception {
        // walk is the sideways move of one game step; the key press and the step after it account
        // for the two walks expected below.
        int x = player().getX(), walk = ScreenSize.width / 30;
        press(Canvas.KEY_NUM4);
        step();
        assertEquals(x - 2 * walk, player().getX());
        assertTrue(player().getFrame() <= 2);
        canvas.keyReleased(Canvas.KEY_NUM4);
        step();
        assertEquals(x - 2 * walk, player().getX());
        // A tap at x 150 walks right, taking back one walk; frames 3 to 5 are the right-walk
        // frames.
        canvas.pointerPressed(150, 100);
        step();
        assertEquals(x - walk, player().getX());
        assertTrue(player().getFrame() >= 3 && player().getFrame() <= 5);
        canvas.pointerReleased(150, 100);
        step();
        assertEquals(x - walk, player().getX());
    }

    @Test
    public void laneChangesOneLaneAtATime() throws Exception {
        // Key 8 and a low tap move down one lane, key 2 and a high tap move up one; no step is
        // taken, so each lane change happens in the input handler itself.
        int y = player().getY();
        press(Canvas.KEY_NUM8);
        assertEquals(y + canvas.laneHeight, player().getY());
        press(Canvas.KEY_NUM2);
        assertEquals(y, player().getY());
        canvas.pointerPressed(60, 160);
        assertEquals(y + canvas.laneHeight, player().getY());
        canvas.pointerPressed(60, 50);
        assertEquals(y, player().getY());
    }

    @Test
    public void laneLimitsHoldTheFourLanesForKeysAndTouch() throws Exception {
        // The round starts in the top lane, so moving up from it leaves the player where it is.
        int top = player().getY();
        press(Canvas.KEY_NUM2);
        canvas.pointerPressed(60, 50);
        assertEquals(top, player().getY());
        // Five presses down from the top go only three lanes, which holds the player to four
        // lanes.
        for (int i = 0; i < 5; i++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals(top + 3 * canvas.laneHeight, player().getY());
        canvas.pointerPressed(60, 160);
        assertEquals(top + 3 * canvas.laneHeight, player().getY());
        // Three taps up from the bottom lane bring the player back to the top.
        for (int i = 0; i < 3; i++) {
            canvas.pointerPressed(60, 50);
        }
        assertEquals(top, player().getY());
    }

    @Test
    public void catchingCheeseScoresAndItRespawnsInALane() throws Exception {
        // Walks left into cheese 0 until the first catch; the player then shows catch frame 7 and
        // the caught cheese is parked at x -500.
        press(Canvas.KEY_NUM4);
        while (integer("score") == 0) {
            step();
        }
        assertEquals(1, integer("score"));
        assertEquals(7, player().getFrame());
        assertEquals(-500, cheese(0).getX());
        canvas.keyReleased(Canvas.KEY_NUM4);
        while (cheese(0).getX() == -500) {
            step();
        }
        // Sprites stand on a lane's bottom line, lane + 2 lane heights down, so the lane follows
        // from the sprite's bottom edge: a bottom edge at 3 lane heights is lane 1.
        int lane = (cheese(0).getY() + cheese(0).getHeight()) / canvas.laneHeight - 2;
        assertTrue(lane >= 0 && lane <= canvas.laneCount);
        assertEquals(0, (cheese(0).getY() + cheese(0).getHeight()) % canvas.laneHeight);
    }

    @Test
    public void hittingTheBallEndsTheRoundWithTheScoreScreen() throws Exception {
        set("obstacleCounter", 0);
        step();
        assertTrue(ball().isVisible());
        assertEquals((canvas.laneIndex + 2) * canvas.laneHeight, ball().getY() + ball().getHeight());
        // Moves the player down from lane 0 into the ball's lane so that the two collide.
        for (int lane = 0; lane < canvas.laneIndex; lane++) {
            press(Canvas.KEY_NUM8);
        }
        while (!canvas.gameOver) {
            step();
        }
        boolean gameOverImage = false;
        Image screen = frame();
        // Frames are painted until the pixel at 88, 60 turns black, which the test takes as the
        // score screen; the game-over image must show at least once before that.
        while (colour(screen, 88, 60) != 0) {
            gameOverImage |= colour(screen, 88, 110) == 0x8c0000;
            screen = frame();
        }
        assertTrue(gameOverImage);
        assertTrue("Your Score is / Press Back to Play Again", has(screen, 0, 90, 176, 40, 0xffffff));
        // Once the round is over, key 4 must not start a walk.
        press(Canvas.KEY_NUM4);
        assertFalse("keys other than back do nothing after the game is over", flag("moveLeft"));
    }

    @Test
    public void theClockCountsDownFromFiftyAndEndsTheRoundAtZero() throws Exception {
        assertEquals(50, integer("timeLeft"));
        // Steps to the first tick, so that the count that follows covers one whole second.
        while (integer("timeLeft") == 50) {
            step();
        }
        int paints = 0;
        for (; integer("timeLeft") == 49; paints++) {
            step();
        }
        assertEquals("a second is 20 steps", 20, paints);
        assertEquals(48, integer("timeLeft"));
        set("timeLeft", 1);
        while (integer("timeLeft") > 0) {
            step();
        }
        assertFalse(canvas.gameOver);
        step();
        assertTrue(canvas.gameOver);
        assertEquals(50, integer("timeLeft"));
    }

    @Test
    public void threeLevelsClearFasterEachTimeThenTheGameIsComplete() throws Exception {
        // Each pass sets the score to that level's target; the next step clears the level, and the
        // ball's frameInterval falls from 2 to 1 to 0.
        Ball ball = (Ball) field("obstacle").get(canvas);
        int[] targets = { 40, 90, 190 };
        for (int level = 0; level < 3; level++) {
            set("score", targets[level]);
            step();
            assertEquals(2 - level, ball.frameInterval);
            // The third level has no next target, so its checks end here.
            if (level == 2) {
                break;
            }
            // After level 0 the values are 130 and 40, after level 1 they are 110 and 30, and
            // targetScore moves on to the next target.
            assertEquals(130 - 20 * level, integer("spawnInterval"));
            assertEquals(40 - 10 * level, integer("obstacleSpeed"));
            assertEquals(targets[level + 1], integer("targetScore"));
            assertEquals("twin image", 0xff78b4, colour(frame(), 88, 110));
            // Until the help state arrives, only the twin and level-clear images are painted; key
            // 5 then leaves the help screen.
            while (GameCanvas.gameState != GameCanvas.stateHelp) {
                int centre = colour(frame(), 88, 110);
                assertTrue("twin or level-clear image", centre == 0xff78b4 || centre == 0x6e28a0);
            }
            press(Canvas.KEY_NUM5);
        }
        // After the third level the twin image stays on screen and key 6 no longer moves the
        // player.
        int x = player().getX();
        press(Canvas.KEY_NUM6);
        for (int i = 0; i < 5; i++) {
            assertEquals("twin image", 0xff78b4, colour(frame(), 88, 110));
        }
        assertEquals("play has ended", x, player().getX());
    }

    @Test
    public void twoCheesesCaughtAtOnceOnePointShortStillClearTheLevel() throws Exception {
        set("score", 39);
        for (int i = 0; i < 2; i++) {
            cheese(i).setPosition(player().getX(), player().getY());
        }
        step();
        assertTrue(flag("levelCleared"));
        assertEquals(90, integer("targetScore"));
    }

    @Test
    public void starPausesHashAndAMiddleTapResume() throws Exception {
        // Star pauses: the obstacle counter stops and key 4 starts no walk; pound resumes, and so
        // does a press and release at x 60, y 110.
        press(Canvas.KEY_STAR);
        int counter = integer("obstacleCounter");
        assertEquals("pause image", 0xff7800, colour(frame(), 88, 110));
        press(Canvas.KEY_NUM4);
        assertEquals(counter, integer("obstacleCounter"));
        assertFalse(flag("moveLeft"));
        press(Canvas.KEY_POUND);
        assertFalse(canvas.paused);
        press(Canvas.KEY_STAR);
        canvas.pointerPressed(60, 110);
        canvas.pointerReleased(60, 110);
        assertFalse(canvas.paused);
        assertTrue(GameCanvas.gameActive);
    }

    @Test
    public void adBarsAreSelectedWithUpDownAndOpenedWithFireOrATap() throws Exception {
        // Up opens the ad selection on the top bar and pauses play; fire there asks the platform
        // to open the top ad's link.
        press(UP);
        assertTrue(canvas.paused);
        assertEquals("selection line", 0x00ff00, colour(frame(), 88, 35));
        press(FIRE);
        awaitRequest("http://localhost/top-ad");
        // Down moves to selection 1, which is play, and fire there resumes the game.
        press(DOWN);
        press(FIRE);
        assertFalse(canvas.paused);
        assertTrue(GameCanvas.gameActive);
        // A tap on the bottom bar opens its link at once and pauses play.
        canvas.pointerPressed(88, 200);
        awaitRequest("http://localhost/bottom-ad");
        assertTrue(canvas.paused);
    }

    @Test
    public void adSelectionWrapsOverTheTwoBarsAndPlay() throws Exception {
        // 0 is the top bar and 1 is play, so 2 is the bottom bar; from play, up goes to 0, then
        // wraps round to 2, 1 and 0.
        int[] up = { 0, 2, 1, 0 };
        for (int i = 0; i < up.length; i++) {
            press(UP);
            assertEquals(up[i], integer("menuSelection"));
            // Only selection 1 makes the game active, yet paused stays set the whole time.
            assertEquals(up[i] == 1, GameCanvas.gameActive);
            assertTrue("landing on play leaves the game paused", canvas.paused);
        }
        int[] down = { 1, 2, 0 };
        for (int i = 0; i < down.length; i++) {
            press(DOWN);
            assertEquals(down[i], integer("menuSelection"));
        }
    }

    @Test
    public void theHelpScreenFollowsALevelAndAKeyReturnsToPlay() throws Exception {
        // The help screen is black with white text, and play stays halted until input comes.
        toHelp();
        Image screen = frame();
        assertEquals(0, colour(screen, 0, 0));
        assertTrue(has(screen, 0, 0, 176, 220, 0xffffff));
        assertFalse(GameCanvas.gameActive);
        // Any key other than the right soft key returns to play.
        press(Canvas.KEY_NUM0);
        assertEquals(GameCanvas.stateGame, GameCanvas.gameState);
        assertTrue(GameCanvas.gameActive);
    }

    @Test
    public void theHelpScreenReturnsOnATapAndGoesBackOnTheSoftKey() throws Exception {
        toHelp();
        canvas.pointerReleased(10, 10);
        assertEquals(GameCanvas.stateGame, GameCanvas.gameState);
        assertTrue(GameCanvas.gameActive);
        toHelp();
        // The right soft key instead starts a fresh round, which opens on the ready image.
        press(RIGHT_SOFT);
        assertEquals(GameCanvas.stateGame, GameCanvas.gameState);
        assertEquals(0, integer("score"));
        assertTrue(flag("showReady"));
    }

    @Test
    public void backStartsAFreshRoundAlsoAfterTheGameIsOver() throws Exception {
        set("score", 7);
        press(RIGHT_SOFT);
        assertEquals(0, integer("score"));
        assertTrue(flag("showReady"));
        play();
        set("timeLeft", 0);
        step();
        assertTrue(canvas.gameOver);
        canvas.pointerPressed(174, 218);
        assertFalse(canvas.gameOver);
        assertEquals(50, integer("timeLeft"));
    }

    @Test
    public void aRotatedScreenHaltsPlayAndIgnoresKeysUntilTheSizeComesBack() throws Exception {
        int y = player().getY();
        // Swapping width and height acts as a rotated screen; the canvas then paints a dark screen
        // with a message.
        canvas.sizeChanged(ScreenSize.height, ScreenSize.width);
        Image screen = frame();
        assertEquals(0x191919, colour(screen, 0, 0));
        assertTrue("not supported message", has(screen, 0, 55, 176, 75, 0xffffff));
        // None of these keys may move, pause or resume the game while the screen is rotated.
        int[] keys = { Canvas.KEY_NUM8, Canvas.KEY_POUND, Canvas.KEY_STAR, UP, RIGHT_SOFT };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        assertEquals(y, player().getY());
        assertFalse(canvas.paused);
        assertFalse(GameCanvas.gameActive);
        // Once the size is restored, keys take effect again.
        canvas.sizeChanged(ScreenSize.width, ScreenSize.height);
        press(Canvas.KEY_NUM8);
        assertEquals(y + canvas.laneHeight, player().getY());
    }

    @Test
    public void theBallStepsAFrameEveryFrameIntervalPaintsAndEveryPaintAtZero() throws Exception {
        // At interval 3 the three paints that follow the first hold exactly one frame step,
        // whatever the count was; at 0 each paint steps once, 3 in all, and the difference is
        // taken modulo the 4 frames.
        Ball ball = (Ball) field("obstacle").get(canvas);
        int[] intervals = { 3, 0 };
        for (int i = 0; i < intervals.length; i++) {
            ball.frameInterval = intervals[i];
            step();
            int frame = ball().getFrame();
            for (int paint = 0; paint < 3; paint++) {
                step();
            }
            assertEquals(intervals[i] == 0 ? 3 : 1, (ball().getFrame() - frame + 4) % 4);
        }
    }

    /**
     * Sets the score to the target, then steps through the level-clear images until the help state
     * is reached.
     */
    private static void toHelp() throws Exception {
        set("score", integer("targetScore"));
        while (GameCanvas.gameState != GameCanvas.stateHelp) {
            step();
        }
    }

    /**
     * Polls for up to 10 seconds for a message ending with url and clears the list on a match, so
     * the next wait starts empty; otherwise it fails and lists what did arrive.
     */
    private static void awaitRequest(String url) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).endsWith(url)) {
                    requests.clear();
                    return;
                }
            }
        }
        throw new AssertionError("no platform request for " + url + " in " + requests);
    }

    /** One game step: a repaint through the emulator, waited for. */
    private static void step() {
        assertTrue("the game reached the state the test waits for", ++steps < 2000);
        // serviceRepaints returns only after the queued paint has run, so the game's state is
        // current when step returns.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Delivers a key and runs any repaint it asked for, without the game step that step adds.
     */
    private static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.serviceRepaints();
    }

    /** One game step painted into an image of its own, to read what paint draws. */
    private static Image frame() {
        assertTrue("the game reached the state the test waits for", ++steps < 2000);
        // Calls paint directly, outside the emulator's repaint queue; since play moves inside
        // paint, each frame is also a game step.
        Image image = Image.createImage(ScreenSize.width, ScreenSize.height);
        canvas.paint(image.getGraphics());
        return image;
    }

    private static int colour(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return pixel[0] & 0xffffff;
    }

    private static int colourOf(Image image, Sprite sprite) {
        // Reads the pixel at the sprite's centre.
        return colour(image, sprite.getX() + sprite.getWidth() / 2, sprite.getY() + sprite.getHeight() / 2);
    }

    /**
     * True if any pixel in the width x height rectangle at x, y is close to rgb; for example,
     * 0xf0f0f0 against 0xffffff differs by 15 in each channel and counts.
     */
    private static boolean has(Image image, int x, int y, int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Text is antialiased: each channel within 24 of the colour counts.
            int diff = 0;
            // Shifts 0, 8 and 16 compare blue, green and red, and diff keeps the largest gap.
            for (int shift = 0; shift < 24; shift += 8) {
                diff = Math.max(diff, Math.abs((pixels[i] >> shift & 0xff) - (rgb >> shift & 0xff)));
            }
            if (diff <= 24) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each sprite is reached through a private field of GameCanvas, so renaming that field makes
     * these helpers fail.
     */
    private static Sprite player() throws Exception {
        return ((Player) field("player").get(canvas)).getSprite();
    }

    private static Sprite ball() throws Exception {
        return ((Ball) field("obstacle").get(canvas)).getSprite();
    }

    private static Sprite cheese(int index) throws Exception {
        return ((Cheese[]) field("cheeses").get(canvas))[index].getSprite();
    }

    /**
     * getDeclaredField finds only fields that GameCanvas itself declares; setAccessible lifts the
     * private check.
     */
    private static Field field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static boolean flag(String name) throws Exception {
        return field(name).getBoolean(canvas);
    }

    private static int integer(String name) throws Exception {
        return field(name).getInt(canvas);
    }

    private static void set(String name, int value) throws Exception {
        field(name).setInt(canvas, value);
    }
}
