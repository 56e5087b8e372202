package jack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help screen shown after each cleared level. Its text is the resource /res/help.txt; without
 * it content stays null and play resumes straight after the level-clear image.
 */
public final class InfoScreen {

    public static String content;

    private MrLalaAndLaddu midlet;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Vector lines = new Vector();
    private int width, height;

    InfoScreen(MrLalaAndLaddu midlet) {
        this.midlet = midlet;
    }

    /**
     * Loads the help text and breaks it into lines that fit the given width.
     */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        InputStream in = getClass().getResourceAsStream("/res/help.txt");
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            content = new String(out.toByteArray()).trim();
        } catch (IOException ex) {
            System.out.println("Exception loadHelp--InfoScreen " + ex);
            return;
        }
        // Words move to the next line where the line would be wider than the screen.
        String line = "";
        int wordStart = 0;
        for (int i = 0; i <= content.length(); i++) {
            char c = i < content.length() ? content.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                String word = content.substring(wordStart, i);
                wordStart = i + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(joined) > width && line.length() > 0) {
                    lines.addElement(line);
                    joined = word;
                }
                line = joined;
                if (c == '\n') {
                    lines.addElement(line);
                    line = "";
                }
            }
        }
    }

    public void draw(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(255, 255, 255);
        g.setFont(font);
        int top = Math.max(0, (height - lines.size() * font.getHeight()) / 2);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), width / 2, top + i * font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The right soft key goes back to a fresh round; any other key returns to play.
     */
    public void handleKey(int keyCode) {
        if (keyCode == -7) { // raw key code of the right soft key
            midlet.goBack();
        } else {
            resume();
        }
    }

    public void handlePointerReleased(int x, int y) {
        resume();
    }

    private void resume() {
        GameCanvas.gameState = GameCanvas.stateGame;
        GameCanvas.gameActive = true;
    }
}
