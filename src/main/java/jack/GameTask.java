package jack;

import java.util.TimerTask;

/**
 * Runs on the game timer; the game advances inside paint, so each run asks for a repaint.
 */
final class GameTask extends TimerTask {

    private GameCanvas canvas;

    GameTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
    }
}
