/*
 * Runs a full-screen MIDP lane game: a player sprite walks left and right and hops between lanes
 * to collect cheese sprites while a ball sprite crosses from the right, with a score, a countdown,
 * level changes, and ad bars at the top and bottom that double as a small menu. The game advances
 * inside paint. Each repaint draws the scene and, when no pause, ready, level-clear, game-over or
 * completion flag blocks it, also moves sprites, checks collisions, respawns items and updates
 * score and time. Key and pointer callbacks mostly set moveLeft, moveRight, paused, gameActive and
 * menuSelection for the next repaint to read, or shift the player a lane at once. Setup loads
 * images, then creates sprites, then calls resetGame, and only then starts a java.util.Timer that
 * runs a GameTask every 50 ms.
 */
package jack;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import unnamed.Ball;
import unnamed.Background;
import unnamed.Cheese;
import unnamed.Player;

/**
 * All level and round state lives in instance fields that paint both reads and changes, so a new
 * rule usually means touching paint, resetGame and the input callbacks together.
 */
public final class GameCanvas extends Canvas {

    //gameTimer's job is to schedule the periodic game task
    private Timer gameTimer;

    /**
     * menuSelection value meaning no ad bar is selected. A value of 0 selects the top ad and
     * neutralOption + 1 (2) selects the bottom ad, as drawAd and activateMenuItem test.
     */
    private int neutralOption = 1;
    /**
     * Copied once from ScreenSize; sizeChanged compares the live size against the same values to
     * decide whether the orientation is valid.
     */
    public int screenHeight = ScreenSize.height;
    public int screenWidth = ScreenSize.width;

    /**
     * Static, so the last canvas constructed sets it for all. It pulls both ad strips 15 px toward
     * the screen edges on screens 320 px tall or less, and the touch zones in handlePointer use
     * the same shift.
     */
    private static int barOffset = 0;

    /**
     * Cycles from minSelection to maxSelection through the up and down keys and wraps at either
     * end.
     */
    private int menuSelection = neutralOption;
    private int minSelection;
    private int maxSelection;

    /**
     * Index 0 lets the top ad be selected (minSelection 0) and index 1 the bottom ad (maxSelection
     * 2). With both true, the menu range is 0..2.
     */
    private static boolean[] menuWrapEnabled = { true, true };

    /**
     * Cleared by sizeChanged when the canvas size differs from ScreenSize. While false, paint
     * shows only a message and keyPressed, keyReleased and pointerReleased do nothing.
     */
    private boolean orientationValid = true;

    /**
     * Static and public; the per-repaint game step in paint runs only while it is true.
     */
    public static boolean gameActive = true;
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Counts repaints spent on the first level-clear image before the second one is shown.
     */
    private int levelClearTimer = 0;

    public static int stateGame = 1;
    private static int stateMenu = 2;
    public static int stateHelp = 3;
    
    /**
     * Static. stateGame draws and steps the game; any other value sends paint and key input to
     * InfoScreen. pointerReleased also treats stateMenu like stateGame.
     */
    public static int gameState = stateGame;
    
    private MrLalaAndLaddu midlet;

    private Background background;
    private Player player;
    private Ball obstacle;
    /**
     * The respawn code in paint names cheeses[0] to cheeses[3] directly, so this count and those
     * four blocks must change together.
     */
    private int cheeseCount = 4;
    /**
     * A field shared by every loop here, so a loop using it must not call into another loop that
     * uses it while it runs.
     */
    private int loopIndex = 0;
    private Cheese[] cheeses = new Cheese[cheeseCount];
    private InfoScreen infoScreen;

    /**
     * frameCounter serves several phases in turn: the ready delay, the countdown tick, the
     * level-clear wait and the game-over flash. obstacleCounter spawns the ball each time it is a
     * multiple of spawnInterval.
     */
    private int spawnX, spawnY, frameCounter, obstacleCounter, cheeseCounter;
    private boolean moveLeft, moveRight;

    public int coins, maxX;
    private boolean levelCleared;
    private Image levelClearImage, gameOverImage;

    private int levelNumber;
    public boolean gameOver, paused;
    private boolean showReady;
    private Image readyImage, pauseImage;

    private Sprite tomSprite, jerrySprite;
    private Image tomImage, jerryImage, twinImage;

    /**
     * obstacleSpeed is a divisor: the ball moves screenWidth / obstacleSpeed pixels per step, so
     * smaller values are faster.
     */
    private int spawnInterval, obstacleSpeed, targetScore;
    /**
     * Lane of the current ball, drawn from 0..laneCount. It is kept so a ball that leaves the
     * screen is parked in the same lane.
     */
    public int laneIndex;
    private boolean gameComplete;
    /**
     * Lane n has its bottom edge at (n + 2) * laneHeight. On a 320 px screen laneHeight is 53, so
     * lanes 0..3 end at 106, 159, 212 and 265.
     */
    public int laneHeight, laneCount;
    private int score, timeLeft;

    GameCanvas(MrLalaAndLaddu midlet) {
        setFullScreenMode(true);

        this.midlet = midlet;
        // A 240x320 screen gets 15, and a 360x640 screen gets 0.
        if (screenHeight <= 320) {
            barOffset = 15;
        } else {
            barOffset = 0;
        }
        // Created before initialize, because initialize calls infoScreen.init.
        infoScreen = new InfoScreen(this.midlet);
        initialize();
    }

    /**
     * Order matters: Cheese objects must exist before their images load, images must load before
     * createSprites builds Sprites from them, and sprites must exist before resetGame positions
     * them.
     */
    private void initialize() {
        background = new Background(this);
        obstacle = new Ball(this);
        player = new Player(this);

        for (loopIndex = 0; loopIndex < cheeseCount; loopIndex++) {
            cheeses[loopIndex] = new Cheese(this);
        }

        // With both flags true this gives minSelection 0 and maxSelection 2, so both ad bars are
        // reachable from the keys.
        if (menuWrapEnabled[0])
            minSelection = 0;
        else
            minSelection = 1;
        if (menuWrapEnabled[1])
            maxSelection = neutralOption + 1;
        else
            maxSelection = neutralOption;

        try {
            ImageUtil.resize(Image.createImage("/res/add.png"), screenWidth, 50);

            // Sizes are fractions of the screen. On 240x320 the jerry image becomes 35x31 and the
            // tom image 40x16.
            jerryImage = ImageUtil.resize(Image.createImage(
                    "/res/items/score/jry.png"), (int) (screenWidth * .14583333333333334), (int) (screenHeight * .096875));
            tomImage = ImageUtil.resize(Image.createImage("/res/items/score/tom.png"),
                    (int) (screenWidth * .16826666666666668), (int) (screenHeight * .05));
            twinImage = ImageUtil.resize(Image.createImage(
                    "/res/item/decorator/Twin.png"), screenWidth, screenHeight);
            levelClearImage = ImageUtil.resize(Image.createImage(
                    "/res/items/score/levelclear.png"), screenWidth, screenHeight);
            gameOverImage = ImageUtil.resize(Image.createImage(
                    "/res/items/score/gameover.png"), (int) (screenWidth * .8083333333333333), (int) (screenHeight * .3375));
            pauseImage = ImageUtil.resize(Image.createImage(
                    "/res/items/score/pause.png"), (int) (screenWidth * .5875), (int) (screenHeight * .24375));
            readyImage = ImageUtil.resize(Image.createImage("/res/items/score/ready.png"), (int) (screenWidth * .5875), (int) (screenHeight * .24375));
        } catch (IOException ex) {
            System.out.println("Exception loadImage--MyGameCanvas " + ex);
        }
        infoScreen.init(screenWidth, screenHeight);
        background.loadBackground(1);
        obstacle.loadImage();
        player.loadImage();
        for (loopIndex = 0; loopIndex < cheeseCount; loopIndex++) {
            cheeses[loopIndex].loadImage(loopIndex);
        }
        createSprites();
        resetGame();
        // The null check keeps a single timer per canvas.
        if (this.gameTimer == null) {
            this.gameTimer = new Timer();
            // The first run comes after 100 ms, then one run every 50 ms with fixed delay, per
            // java.util.Timer.schedule.
            this.gameTimer.schedule(new GameTask(this), 100L, 50L);
        }
    }

    /**
     * Restores level-1 values. createSprites must have run, since tom and jerry are positioned
     * here.
     */
    public final void resetGame() {
        background.backgroundImage = null;
        background.loadBackground(1);
        // Recomputed in paint too, but must be set here before any lane or touch-zone test.
        laneHeight = screenHeight / 6;
        // The ready image stays up for a short count of repaints while play is held, as traced in
        // paint.
        showReady = true;
        paused = false;
        gameOver = false;
        gameComplete = false;
        levelCleared = false;
        gameActive = true;
        menuSelection = neutralOption;
        coins = 0;
        // getWidth is the live canvas width, which in full-screen mode can differ from
        // ScreenSize.width. The ball spawns at this x and the player cannot walk past it.
        maxX = getWidth();
        frameCounter = 0;
        levelNumber = 1;
        // Level-1 values: the ball spawns every 150 steps, moves 1/50 of the width per step, 40
        // points clear the level, and the clock starts at 50.
        spawnInterval = 150;
        obstacleSpeed = 50;
        targetScore = 40;
        levelClearTimer = 0;
        score = 0;
        timeLeft = 50;
        // Lanes are drawn with nextInt(laneCount + 1), so 3 gives four lanes, 0 to 3.
        laneCount = 3;
        obstacle.frameInterval = 3;
        obstacle.placeSprite();
        player.placeSprite();
        // Jerry sits at the top-left and tom at the top-right, both with their bottom edge at a
        // quarter of the height, the row where paint draws score and time.
        jerrySprite.setPosition(0, (screenHeight / 4) - jerryImage.getHeight());
        tomSprite.setPosition(screenWidth - tomImage.getWidth(), (screenHeight / 4) - tomImage.getHeight());
        // Hidden until the first spawn. MIDP's collidesWith skips invisible sprites, so a hidden
        // ball cannot end the game.
        obstacle.getSprite().setVisible(false);
        for (loopIndex = 0; loopIndex < cheeseCount; loopIndex++) {
            cheeses[loopIndex].placeSprite();
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Only the exact starting size counts as valid. A rotated 320x240 canvas on a 240x320
        // device clears the flag.
        if (w == ScreenSize.width && h == ScreenSize.height) {
            orientationValid = true;
        } else {
            orientationValid = false;
        }
    }

    protected final void paint(Graphics g) {
        // Play is halted with gameActive false, and only the message is drawn.
        if (orientationValid == false) {
            gameActive = false;
            int width = getWidth();
            int height = getHeight();
            g.setColor(25, 25, 25);
            g.fillRect(0, 0, width, height);
            g.setColor(255, 255, 255);
            g.drawString("screen orientation change", width / 2, 55, Graphics.TOP | Graphics.HCENTER);
            g.drawString("is not supported", width / 2, 75, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Please switch back to", width / 2, 95, Graphics.TOP | Graphics.HCENTER);
            g.drawString("previous screen orientation", width / 2, 115, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Clears to dark grey and clips to the stored screen size, so nothing draws outside it.
        g.setColor(25, 25, 25);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);

        // Draw order is back to front: background, player, cheeses, tom and jerry, ball, then
        // text, overlays, ads and the back button last.
        if (gameState == stateGame) {
            g.drawImage(background.backgroundImage, 0, 0, 0);
            player.paint(g);
            for (loopIndex = 0; loopIndex < cheeseCount; loopIndex++) {
                cheeses[loopIndex].paint(g);
            }

            tomSprite.paint(g);
            jerrySprite.paint(g);

            obstacle.paint(g);

            g.setColor(255, 255, 0);
            g.drawString(score + " ", screenWidth / 80, screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 0);

            // Time is drawn 30 px from the right edge, on the same row as the score.
            g.drawString(timeLeft + " ", screenWidth - 30, screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            if (paused) {
                g.drawImage(pauseImage, screenWidth / 2 - pauseImage.getWidth() / 2,
                        screenHeight / 2 - pauseImage.getHeight() / 2, 0);
            }

            // The game step is blocked during this phase, so only this code moves frameCounter.
            // Counting from 0, the image shows on 42 repaints; the one where frameCounter is 41
            // hides it and leaves frameCounter at 1.
            if (showReady) {
                g.drawImage(readyImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (frameCounter > 40) {
                    showReady = false;
                    frameCounter = 0;
                }
                frameCounter++;
            }
            if (gameActive && !levelCleared && !gameOver && !paused
                    && !showReady && !gameComplete) {
                // Each step moves the player 1/30 of the width, 8 px on a 240 px screen. The x > 0
                // test lets the last step end up to one step past the left edge. Left frames run
                // 2, 1, 0, 2, and frame 6 or 0 resets to 2.
                if (moveLeft) {
                    if (player.getSprite().getX() > 0) {
                        player.getSprite().move(-screenWidth / 30, 0);
                        if (player.getSprite().getFrame() > 0
                                && player.getSprite().getFrame() != 6) {
                            player.getSprite().prevFrame();
                        } else {
                            player.getSprite().setFrame(2);
                        }
                    }
                } else if (moveRight) {
                    // Right frames run 5, 4, 3, 5. Frames 6 and 7 step back through prevFrame
                    // until they reach 5.
                    if ((player.getSprite().getX() + player.getSprite().getWidth()) < maxX) {
                        player.getSprite().move(screenWidth / 30, 0);
                        if (player.getSprite().getFrame() <= 3) {
                            player.getSprite().setFrame(5);
                        } else {
                            player.getSprite().prevFrame();
                        }
                    }
                }
                // Collisions are checked after the move and before spawning, so an item placed
                // this step is tested on the next one.
                checkCollisions();
                laneHeight = screenHeight / 6;
                Random random = new Random();
                // Spawning ignores whether a ball is still on screen: each multiple of
                // spawnInterval restarts it at maxX in a new lane. For lane 2 on a 320 px screen,
                // its bottom edge is at 4 * 53 = 212.
                if (obstacleCounter % spawnInterval == 0) {
                    laneIndex = random.nextInt(laneCount + 1);
                    obstacle.getSprite().setVisible(true);
                    obstacle.getSprite().setPosition(maxX, (laneIndex + 2) * laneHeight - obstacle.getSprite().getHeight());
                }
                obstacleCounter++;
                if (obstacle.getSprite().isVisible()) {
                    // Integer division: 240 / 50 moves the ball 4 px per step at level 1, and 240
                    // / 40 moves it 6 px at level 2.
                    obstacle.getSprite().move(-screenWidth / obstacleSpeed, 0);
                    // Once the ball is fully past the left edge it is hidden and parked at the
                    // right in the same lane until the next spawn count.
                    if (obstacle.getSprite().getX() + obstacle.getSprite().getWidth() < 0) {
                        obstacle.getSprite().setVisible(false);
                        obstacle.getSprite().setPosition(maxX,
                                (laneIndex + 2) * laneHeight - obstacle.getSprite().getHeight());
                    }
                }
                // cheeseCounter rises by 4 per step, so the four tests below see 4s, 4s+1, 4s+2 and
                // 4s+3. As a result cheeses[1] respawns every 25 steps, cheeses[2] every 75,
                // cheeses[0] every 65 and cheeses[3] every 85.
                if (cheeseCounter % 50 == 0) {
                    cheeses[1].getSprite().setPosition(spawnX, spawnY);
                    // nextInt needs a positive bound, so each cheese sprite must be narrower than
                    // maxX. spawnY is a lane number that the next line turns into pixels.
                    spawnX = random.nextInt(maxX - cheeses[1].getSprite().getWidth());
                    spawnY = random.nextInt(laneCount + 1);
                    cheeses[1].getSprite().setPosition(spawnX, (spawnY + 2) * laneHeight - cheeses[1].getSprite().getHeight());
                }
                cheeseCounter++;
                if (cheeseCounter % 75 == 0) {
                    cheeses[2].getSprite().setPosition(spawnX, spawnY);
                    spawnX = random.nextInt(maxX - cheeses[2].getSprite().getWidth());
                    spawnY = random.nextInt(laneCount + 1);
                    cheeses[2].getSprite().setPosition(spawnX, (spawnY + 2) * laneHeight - cheeses[2].getSprite().getHeight());
                }
                cheeseCounter++;
                if (cheeseCounter % 65 == 0) {
                    cheeses[0].getSprite().setPosition(spawnX, spawnY);
                    spawnX = random.nextInt(maxX - cheeses[0].getSprite().getWidth());
                    spawnY = random.nextInt(laneCount + 1);
                    cheeses[0].getSprite().setPosition(spawnX, (spawnY + 2) * laneHeight - cheeses[0].getSprite().getHeight());
                }
                cheeseCounter++;
                if (cheeseCounter % 85 == 0) {
                    cheeses[3].getSprite().setPosition(spawnX, spawnY);
                    spawnX = random.nextInt(maxX - cheeses[3].getSprite().getWidth());
                    spawnY = random.nextInt(laneCount + 1);
                    cheeses[3].getSprite().setPosition(spawnX, (spawnY + 2) * laneHeight - cheeses[3].getSprite().getHeight());
                }
                cheeseCounter++;
                // The clock is refilled as gameOver is set, so the next round starts at 50.
                if (timeLeft == 0) {
                    gameOver = true;
                    timeLeft = 50;
                }
                // frameCounter rises three times per step (here and at 342 and 351), so it wraps
                // at the 1000 test below before this 10000 limit is reached.
                if (frameCounter >= 10000) {
                    frameCounter = 0;
                } else {
                    frameCounter++;
                }
                // checkCollisions stops the score at targetScore, so equality is the clear test.
                // The target goes 40, 90, 190, while spawnInterval goes 150, 130, 110 and
                // obstacleSpeed goes 50, 40, 30.
                if (score == targetScore) {
                    levelCleared = true;
                    levelNumber++;
                    frameCounter = 1;
                    obstacle.frameInterval--;
                    timeLeft = 50;
                    spawnInterval -= 20;
                    obstacleSpeed -= 10;
                    targetScore = targetScore + targetScore + 10;
                    if (levelNumber == 2) {
                        background.backgroundImage = null;
                        background.loadBackground(1);
                        // 40 is the level-1 target just reached, and 90 at level 3 is the level-2
                        // target, so the score carries over.
                        score = 40;
                    } else if (levelNumber == 3) {
                        background.backgroundImage = null;
                        background.loadBackground(1);
                        score = 90;
                    } else if (levelNumber == 4) {
                        gameActive = false;
                        levelCleared = false;
                        gameComplete = true;
                    }
                }
                frameCounter++;
                // The values tested here are 2, 5, 8 and so on, so a multiple of 20 comes up every
                // 20 steps, and sooner just after the wrap at 1000.
                if (frameCounter % 20 == 0) {
                    if (timeLeft > 0) {
                        timeLeft--;
                    }
                }
                if (frameCounter >= 1000) {
                    frameCounter = 0;
                } else {
                    frameCounter++;
                }
            }
            // The twin image shows for 50 repaints, then the clear image shows until frameCounter
            // reaches a multiple of 50. The clearing step leaves frameCounter at 3, so that takes
            // 48 repaints.
            if (levelCleared) {
                if (levelClearTimer < 50) {
                    levelClearTimer++;
                    g.drawImage(twinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(levelClearImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (frameCounter % 50 == 0) {
                        frameCounter = 0;
                        levelClearTimer = 0;
                        levelCleared = false;
                        // With InfoScreen.content set, play stops and the canvas switches to the
                        // help state; otherwise play resumes at the new level's values.
                        if (InfoScreen.content != null) {
                            gameActive = false;
                            gameState = stateHelp;
                        } else {
                            gameActive = true;
                        }
                    } else {
                        frameCounter++;
                    }
                }
            }
            if (gameOver) {
                // The game step is blocked, so frameCounter climbs only here while the game-over
                // image shows. At the next multiple of 60 the score screen is drawn and
                // frameCounter is set to 0, which makes every later repaint draw the score screen
                // again.
                if (frameCounter % 60 == 0) {
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(255, 255, 255);
                    g.drawImage(AdData.centerAdImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawString("Your Score is: " + score, screenWidth / 2, (screenHeight / 2) - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    g.drawString("Press Back to Play Again", screenWidth / 2, (screenHeight / 2) + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    frameCounter = 0;
                } else {
                    g.drawImage(gameOverImage, getWidth() / 2 - gameOverImage.getWidth() / 2,
                            getHeight() / 2 - gameOverImage.getHeight() / 2, 0);
                    frameCounter++;
                }
            }
            if (gameComplete) {
                g.drawImage(twinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                frameCounter++;
            }
            // Ads are drawn after every overlay, so they stay visible over the game-over and
            // completion screens.
            drawAd(g);

            // pointerPressed and pointerReleased hit-test this same bottom-right rectangle.
            g.drawImage(ImageUtil.backImage, screenWidth - ImageUtil.backImage.getWidth(),
                    screenHeight - ImageUtil.backImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        } else if (gameState == stateHelp) {
            infoScreen.draw(g);
        }
    }

    /**
     * These are pixel-level tests. An eaten cheese is parked at (-500, -500) until its respawn
     * count moves it back. Frame 7 replaces left-walk frames 0 to 2 and frame 6 replaces
     * right-walk frames 3 to 5; the second test cannot undo the first, since 7 is outside 3..5.
     */
    private void checkCollisions() {
        for (loopIndex = 0; loopIndex < cheeseCount; loopIndex++) {
            if (player.getSprite().collidesWith(cheeses[loopIndex].getSprite(), true)) {
                cheeses[loopIndex].getSprite().setPosition(-500, -500);
                if (player.getSprite().getFrame() <= 2) {
                    player.getSprite().setFrame(7);
                }
                if (player.getSprite().getFrame() >= 3 && player.getSprite().getFrame() <= 5) {
                    player.getSprite().setFrame(6);
                }
                // The score stops at targetScore, so the level check matches it.
                if (score < targetScore) {
                    score++;
                }
            }
        }
        // Cheeses parked at (-500, -500) stay visible but far away; the ball counts only while
        // visible.
        if (player.getSprite().collidesWith(obstacle.getSprite(), true)) {
            gameOver = true;
        }
    }

    /**
     * Needs the canvas and item images already loaded; tom and jerry wrap the canvas's own images.
     */
    private void createSprites() {
        obstacle.createSprite();
        player.createSprite();
        for (loopIndex = 0; loopIndex < cheeseCount; loopIndex++) {
            cheeses[loopIndex].createSprite();
        }
        tomSprite = new Sprite(tomImage);
        jerrySprite = new Sprite(jerryImage);
    }

    protected final void keyPressed(int keyCode) {
        // Every accepted key asks for a repaint, which also runs one game step.
        if (orientationValid) {
            if (gameState == stateGame){
			    switch (keyCode) {
				    case KEY_STAR:
					    paused = true;
					    gameActive = false;
					    break;
				    // Clears the pause and sets gameActive, but the step still waits until
				    // gameOver, levelCleared, showReady and gameComplete are also clear.
				    case KEY_POUND:
					    paused = false;
					    gameActive = true;
					    break;
				    // Lane changes happen right here, not in paint. Only gameOver and paused are
				    // checked, so they also work during the ready and level-clear phases. The
				    // sprite's top must be below 2 * laneHeight, 106 px on a 320 px screen.
				    case KEY_NUM2:
					    if (!gameOver && !paused) {
						    if (player.getSprite().getY() > 2 * laneHeight) {
							    player.getSprite().move(0, -laneHeight);
						    }
					    }
					    break;
				    // Sets the walk flag and a left-facing frame; paint moves the player while the
				    // flag holds, and keyReleased clears it.
				    case KEY_NUM4:
					    if (!gameOver && !paused) {
						    player.getSprite().setFrame(2);
						    moveLeft = true;
					    }
					    break;
				    case KEY_NUM6:
					    if (!gameOver && !paused) {
						    player.getSprite().setFrame(5);
						    moveRight = true;
					    }
					    break;
				    case KEY_NUM8:
					    if (!gameOver && !paused) {
						    // The mirror of the up key: the top must be above 4 * laneHeight (212
						    // px on a 320 px screen) before the player drops one lane.
						    if (player.getSprite().getY() < 4 * laneHeight) {
							    player.getSprite().move(0, laneHeight);
						    }
					    }
					    break;
				    // Pauses and moves the selection up: 1 goes to 0, then to -1, which wraps to
				    // 2, then back to 1. Landing on neutral sets gameActive but leaves paused set,
				    // so play waits for fire or #.
				    case -1: // raw key code of the up key
					    if (!paused) {
						    paused = true;
					    }
					    menuSelection--;
					    if (menuSelection != neutralOption) {
						    gameActive = false;
					    }
					    if (menuSelection == neutralOption) {
						    gameActive = true;
					    }
					    if (menuSelection < minSelection) {
						    menuSelection = maxSelection;
					    }
					    if (menuSelection == neutralOption) {
						    if (paused == false) {
							    paused = true;
						    }
					    }
					    break;
				    // Moves the selection down: 1 goes to 2, then to 3, which wraps to 0, then
				    // back to 1.
				    case -2: // raw key code of the down key
					    if (!paused) {
						    paused = true;
					    }
					    menuSelection++;
					    if (menuSelection != neutralOption) {
						    gameActive = false;
					    }
					    if (menuSelection == neutralOption) {
						    gameActive = true;
					    }
					    if (menuSelection > maxSelection) {
						    menuSelection = minSelection;
					    }
					    if (menuSelection == neutralOption) {
						    if (paused == false && showReady == false) {
							    paused = true;
						    }
					    }
					    break;
				    case -5: // raw key code of the fire key
					    activateMenuItem();
					    break;
				    case -7: // raw key code of the right soft key
					    midlet.goBack();
					    break;
			    }
            }else {
                 infoScreen.handleKey(keyCode);
            }
            repaint();
        }
    }

    /**
     * Walk-key releases always stop walking; a soft-key release counts only while gameActive.
     */
    protected final void keyReleased(int keyCode) {
        if (orientationValid && (gameActive || keyCode != -7)) {
            switch (keyCode) {
                case KEY_NUM4:
                    moveLeft = false;
                    break;
                case KEY_NUM6:
                    moveRight = false;
                    break;
                case -7: // raw key code of the right soft key
                    gameActive = false;
                    midlet.goBack();
                    break;
            }
        }
    }

    /**
     * Selection 0 opens the top ad link and 2 opens the bottom one, both leaving the game paused.
     * Any other value resumes play and resets the selection. Exceptions from platformRequest are
     * ignored, so a failed request still leaves the game paused.
     */
    private void activateMenuItem() {
        if (menuSelection == 0) {
            paused = true;
            gameActive = false;
            try {
                midlet.platformRequest(AdData.topAdUrl);
            } catch (Exception ex) {
            }
        } else if (menuSelection == (neutralOption + 1)) {
            paused = true;
            gameActive = false;
            try {
                midlet.platformRequest(AdData.bottomAdUrl);
            } catch (Exception e) {
            }
        } else {
            if (paused) {
                paused = false;
            }
            menuSelection = neutralOption;
            gameActive = true;
        }
    }

    /**
     * A 2 px green line marks the selected bar. On a 320 px screen with barOffset 15, the top line
     * is at y 35 and the bottom line at y 283. The top ad is anchored by its bottom edge at y 35,
     * and the bottom ad starts at y 285. Both are centred by subtracting half their width.
     */
    private void drawAd(Graphics g) {
        try {
            if (menuSelection == 0) {
                g.setColor(0, 255, 0);
                g.fillRect(0, 50 - barOffset, screenWidth, 2);
            }
            if (menuSelection
                    == (neutralOption + 1)) {
                g
                        .setColor(0, 255, 0);
                g.fillRect(0, screenHeight - 50 - 2
                        + barOffset, screenWidth, 2);
            }
            g
                    .drawImage(AdData.topAdImage, getWidth() / 2
                    - AdData.topAdImage.getWidth() / 2, 50
                    - barOffset, Graphics.BOTTOM | Graphics.LEFT);

            g.drawImage(AdData.bottomAdImage,
                    getWidth() / 2 - AdData.bottomAdImage.getWidth() / 2,
                    screenHeight - 50 + barOffset,
                    Graphics.TOP | Graphics.LEFT);

        } catch (Exception ex) {
            System.out.println("Exception drawAdd with GameCanvas : " + ex);
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The back-button corner works in every state and orientation. Other touches count only
        // while playing or paused.
        if (x > screenWidth - ImageUtil.backImage.getWidth() && y > screenHeight - ImageUtil.backImage.getHeight()) {
            midlet.goBack();
        } else {
            if (gameActive || paused) {
                handlePointer(x, y);
            }
        }
    }

    private void handlePointer(int x, int y) {
        // An ad strip tap selects and opens that ad. The walk and lane tests below still run for
        // the same point, since none of them is exclusive.
        if (y >= screenHeight - 50 + barOffset) {
            menuSelection = (neutralOption + 1);
            activateMenuItem();
        } else if (y < 50 - barOffset) {
            menuSelection = 0;
            activateMenuItem();
        }

        // On a 240x320 screen, x 1 to 59 walks left, x 121 to 239 walks right, and 60 to 120 does
        // neither. If both flags get set, paint tests moveLeft first.
        if (x > 0 && x < screenWidth / 4) {
            player.getSprite().setFrame(2);
            moveLeft = true;
        }
        // Touching below the fourth lane line, but above the bottom ad, drops one lane, and
        // touching between laneHeight and 2 * laneHeight climbs one. These are the same lane
        // limits the 2 and 8 keys use.
        if (y > 4 * laneHeight && y < screenHeight - AdData.bottomAdImage.getHeight()) {
            if (player.getSprite().getY() < 4 * laneHeight) {
                player.getSprite().move(0, laneHeight);
            }
        }
        if (x > 2 * screenWidth / 4 && x < screenWidth) {
            player.getSprite().setFrame(5);
            moveRight = true;
        }
        if (y > laneHeight && y < 2 * laneHeight) {
            if (player.getSprite().getY() > 2 * laneHeight) {
                player.getSprite().move(0, -laneHeight);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (orientationValid) {
            if (gameState == stateGame || gameState == stateMenu) {
                // Any release stops walking, whichever zone started it.
                moveLeft = false;
                moveRight = false;
                // A release in the band around the vertical middle, within one pause-image height,
                // resumes a paused game. With a 78 px pause image on a 320 px screen, that band is
                // y 83 to 237.
                if ((x > 0 && x < screenWidth)
                        && (y > getHeight() / 2 - pauseImage.getHeight()
                        && y < getHeight() / 2 + pauseImage.getHeight())) {
                    if (paused) {
                        paused = false;
                        menuSelection = neutralOption;
                        gameActive = true;
                    }
                }
                if (x > screenWidth - ImageUtil.backImage.getWidth() && y > screenHeight - ImageUtil.backImage.getHeight()) {
                    gameActive = false;
                    midlet.goBack();
                    return;
                }
            }else {
                 infoScreen.handlePointerReleased(x, y);
            }
        }
    }

    /**
     * Drags run the same zones on every move event, but only during play.
     */
    protected final void pointerDragged(int x, int y) {
        // Unlike pointerPressed, a paused game ignores drags.
        if (orientationValid && gameActive) {
            handlePointer(x, y);
        }
    }
}
