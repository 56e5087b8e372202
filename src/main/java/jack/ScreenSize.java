package jack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen size, read once from a full-screen canvas when the class is first used.
 */
public final class ScreenSize extends Canvas {

    public static final int width, height;

    static {
        Canvas canvas = new ScreenSize();
        canvas.setFullScreenMode(true);
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    private ScreenSize() {
    }

    protected void paint(Graphics g) {
    }
}
