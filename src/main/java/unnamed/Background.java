/*
 * Holds the current level's background image, loaded from a numbered resource and scaled to the
 * canvas's screen size; if loading fails, the error is printed and the earlier image stays.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import jack.GameCanvas;
import jack.ImageUtil;

public final class Background {

    public Image backgroundImage;
    private GameCanvas canvas;

    public Background(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads background number index at screen size.
     */
    public void loadBackground(int index) {
        try {
            backgroundImage = ImageUtil.resize(Image.createImage("/res/background" + index + ".png"),
                    canvas.screenWidth, canvas.screenHeight);
        } catch (IOException ex) {
            System.out.println("Exception loadImage--Background " + ex);
        }
    }
}
