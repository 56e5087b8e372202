package jack;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the ad service, which is not part of this project: every bar shows the
 * placeholder /res/add.png and the links point at this machine.
 */
public final class AdData {

    public static Image topAdImage, bottomAdImage, centerAdImage;
    public static String topAdUrl = "http://localhost/top-ad";
    public static String bottomAdUrl = "http://localhost/bottom-ad";

    static void load() {
        try {
            topAdImage = ImageUtil.resize(Image.createImage("/res/add.png"), ScreenSize.width, 50);
        } catch (IOException ex) {
            System.out.println("Exception loadImage--AdData " + ex);
        }
        bottomAdImage = topAdImage;
        centerAdImage = topAdImage;
    }
}
