package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import jack.GameCanvas;
import jack.ImageUtil;

/**
 * One cheese to catch; each of the four has its own image.
 */
public final class Cheese {

    private GameCanvas canvas;
    private Image image;
    private Sprite sprite;
    private int index;

    public Cheese(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void loadImage(int index) {
        this.index = index;
        try {
            image = ImageUtil.resize(Image.createImage("/res/cheese" + index + ".png"),
                    canvas.screenWidth / 10, canvas.screenHeight / 12);
        } catch (IOException ex) {
            System.out.println("Exception loadImage--Cheese " + ex);
        }
    }

    public void createSprite() {
        sprite = new Sprite(image);
    }

    public Sprite getSprite() {
        return sprite;
    }

    /**
     * The first place of cheese n is lane n, n quarters of the screen from the left.
     */
    public void placeSprite() {
        sprite.setPosition(index * canvas.screenWidth / 4,
                (index + 2) * canvas.laneHeight - sprite.getHeight());
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }
}
