package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import jack.GameCanvas;
import jack.ImageUtil;

/**
 * The player: one sheet of 8 frames, 0-2 left walk, 3-5 right walk, 6 and 7 catch, laid out
 * 3 x 3 with the last cell unused. MicroEmulator's pixel-level collision finds a frame's cell by
 * the sheet's row count, so its sheets need as many columns as rows. A frame is an eighth of the
 * screen high, so it fits in a lane of a sixth.
 */
public final class Player {

    private GameCanvas canvas;
    private Image image;
    private Sprite sprite;

    public Player(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void loadImage() {
        try {
            image = ImageUtil.resize(Image.createImage("/res/player.png"),
                    3 * (canvas.screenWidth / 8), 3 * (canvas.screenHeight / 8));
        } catch (IOException ex) {
            System.out.println("Exception loadImage--Player " + ex);
        }
    }

    public void createSprite() {
        sprite = new Sprite(image, image.getWidth() / 3, image.getHeight() / 3);
    }

    public Sprite getSprite() {
        return sprite;
    }

    /**
     * Stands the player in the middle of lane 0, whose bottom line is 2 lane heights down.
     */
    public void placeSprite() {
        sprite.setPosition((canvas.screenWidth - sprite.getWidth()) / 2,
                2 * canvas.laneHeight - sprite.getHeight());
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }
}
