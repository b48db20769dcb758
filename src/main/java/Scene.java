/*
 * Contract for a screen: update and draw, enter and exit hooks, key-down and key-up handlers that
 * return a boolean, and host events.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void update();

    void draw(Graphics graphics);

    void onEnter();

    void onExit();

    boolean handleKeyDown(int keyCode);

    boolean handleKeyUp(int keyCode);

    void onEvent(TextHost host);
}
