import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    private Vector items = new Vector(2, 1);
    private Vector choiceIds = new Vector(2, 1);
    int offset = 0;
    private int width;
    private int rowHeight;
    private BitmapFont style;

    private void addOffset(int pos) {
        choiceIds.addElement(new Integer(pos));
    }

    public OptionMenu(String text, int icon, int width, BitmapFont nfont) {
        this.width = width;
        this.style = nfont;
        ScrollText item = new ScrollText(text, this.width, this.style);
        this.rowHeight = item.contentHeight + 2;
        this.items.addElement(item);
        this.addOffset(icon);
    }

    public final int navigate(int direction) {
        switch (direction) {
            case 2:
                if (this.hasChoices()) {
                    this.offset--;
                    if (this.offset < 1) {
                        this.offset = this.choiceIds.size() - 1;
                    }
                    return (Integer) this.choiceIds.elementAt(this.offset);
                }
            case 3:
                if (this.hasChoices()) {
                    this.offset++;
                    if (this.offset == this.choiceIds.size()) {
                        this.offset = 1;
                    }
                    return (Integer) this.choiceIds.elementAt(this.offset);
                }
            case 4:
                if (this.hasChoices()) {
                    this.offset++;
                    if (this.offset == this.choiceIds.size()) {
                        this.offset = 1;
                    }
                }
                return (Integer) this.choiceIds.elementAt(this.offset);
            default:
                return -1;
        }
    }

    public final boolean hasChoices() {
        if (this.choiceIds.size() > 1) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics gfx, int x, int y, int align) {
        ScrollText item = (ScrollText) this.items.elementAt(0);
        item.drawText(gfx, x, y, align);
        if (this.hasChoices()) {
            y += item.contentHeight + 2;
            item = (ScrollText) this.items.elementAt(this.offset);
            item.drawText(gfx, x, y, align);
        }
    }

    public final int getRowHeight() {
        return this.rowHeight;
    }
}
