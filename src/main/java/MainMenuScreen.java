/*
 * Shows a four-item menu on a black screen and turns menu selections into navigator actions. The
 * menu is built in onEvent, which the constructor calls, so every later call to onEvent rebuilds
 * it. handleKeyDown passes keys to the menu and acts on the item id the menu returns.
 */
import javax.microedition.lcdui.Graphics;

// Main menu screen with four options and navigation logic.
final class MainMenuScreen implements Scene {
        // Estas son las variables mas importantes

        protected Menu menu;
        protected TextHost navigator;

        public MainMenuScreen(TextHost navigator, boolean newgame){
                if(this.navigator == null)
                        this.navigator = navigator;
                onEvent(navigator);
        }

        public final void onEvent(TextHost navigator) {
                if(this.navigator == null)
                        this.navigator = navigator;
                // Places the menu 20 pixels above mid-height but keeps at least 50 pixels below
                // it. A 200-pixel canvas gives an offset of 80, while a 40-pixel canvas gives 0,
                // which is then changed to -10.
                int offset = GameHelper.getCanvasHeight()/2 - 20;
                if((GameHelper.getCanvasHeight() - offset) < 50) offset = GameHelper.getCanvasHeight() - 50;

                Rect bounds = new Rect(GameHelper.createViewport());
                bounds.y += offset;
                bounds.height -= offset;
                menu = new Menu(bounds, 0x888888, 0xff00ff, GameHelper.loadFont(1));
                // Item ids 0 to 3 are the values that handleKeyDown switches on.
                menu.addItem(LocalStrings.getInstance().getWords(60), 0);
                menu.addItem(LocalStrings.getInstance().getWords(10), 1);
                menu.addItem(LocalStrings.getInstance().getWords(9), 2);
                menu.addItem(LocalStrings.getInstance().getWords(61), 3);
                GameHelper.showHint(LocalStrings.getInstance().getWords(36));
        }

        public final void draw(Graphics graphics) {
        	
                graphics.setColor(0);

        	graphics.fillRect(0, 0, GameHelper.getCanvasWidth(), GameHelper.getCanvasHeight());
        	
                menu.paint(graphics, Graphics.TOP | Graphics.HCENTER);

        }

        public final void update() {

        }

        public final void onEnter() {

        }

        public final void onExit() {

        }

        public final boolean handleKeyDown(int keyCode) {
                if (keyCode == 7){
                        navigator.close();
                        return true;
                }
        	// Only keys 4 and 12 act on a selection: item 0 closes the screen like key 7, and the
        	// other items open a message by name.
        	if (keyCode == 4 || keyCode == 12) {
        		switch (menu.handleKey(keyCode)) {
        		case 0:
                                navigator.close();
                                return true;
        		case 1: //help
                                navigator.showMessage("gs_Help");
                                return true;
        		case 2: //options
                                navigator.showMessage("gs_Options");
        			return true;
        		case 3: //exit
                                navigator.showMessage("gs_QuitConfirm");
        			return true;
        		}
        		return false;
                }
                else
                	menu.handleKey(keyCode);
        	return false;
        }

        public final boolean handleKeyUp(int keyCode) {
        	return false;
        }

}
