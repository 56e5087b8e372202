package jack;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. The first startApp reads the screen size, loads the ad data
 * and the back image, then creates the canvas; a later startApp shows the same canvas again.
 */
public final class MrLalaAndLaddu extends MIDlet {

    private GameCanvas gameCanvas;

    protected void startApp() {
        if (gameCanvas == null) {
            AdData.load();
            try {
                ImageUtil.backImage = ImageUtil.resize(Image.createImage("/res/back.png"),
                        ScreenSize.width / 4, ScreenSize.height / 10);
            } catch (IOException ex) {
                System.out.println("Exception loadImage--MrLalaAndLaddu " + ex);
            }
            gameCanvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The game's back action: a fresh round on the same canvas, in the game state.
     */
    public void goBack() {
        GameCanvas.gameState = GameCanvas.stateGame;
        gameCanvas.resetGame();
    }
}
