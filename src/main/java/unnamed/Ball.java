package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import jack.GameCanvas;
import jack.ImageUtil;

/**
 * The ball that rolls in from the right; a sheet of 4 frames laid out 2 x 2 (see Player).
 */
public final class Ball {

    // The ball steps to its next frame every frameInterval paints; at 0 it steps on every paint.
    public int frameInterval;
    private int paintCount;
    private GameCanvas canvas;
    private Image image;
    private Sprite sprite;

    public Ball(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void loadImage() {
        try {
            image = ImageUtil.resize(Image.createImage("/res/ball.png"),
                    2 * (canvas.screenWidth / 10), 2 * (canvas.screenHeight / 10));
        } catch (IOException ex) {
            System.out.println("Exception loadImage--Ball " + ex);
        }
    }

    public void createSprite() {
        sprite = new Sprite(image, image.getWidth() / 2, image.getHeight() / 2);
    }

    public Sprite getSprite() {
        return sprite;
    }

    /**
     * Places the ball just past the right edge, in lane laneIndex.
     */
    public void placeSprite() {
        sprite.setPosition(canvas.maxX, (canvas.laneIndex + 2) * canvas.laneHeight - sprite.getHeight());
    }

    public void paint(Graphics g) {
        sprite.paint(g);
        paintCount++;
        if (paintCount >= frameInterval) {
            paintCount = 0;
            sprite.nextFrame();
        }
    }
}
