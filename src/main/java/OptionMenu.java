/*
 * Holds one text row, drawn by ScrollText, and a list of choice ids that navigate cycles through.
 * Index 0 of the ids is the id given to the constructor; the choices sit at index 1 and up. paint
 * draws the text and, when choices exist, the item at the current offset one row below.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu {
    private Vector items = new Vector(2, 1);
    private Vector choiceIds = new Vector(2, 1);
    /**
     * Current choice index; navigation wraps it within 1 to size-1, so index 0 is skipped.
     */
    int offset = 0;
    private int width;
    private int rowHeight;
    private BitmapFont font;

    private void addChoice(int id) {
        choiceIds.addElement(new Integer(id));
    }

    public OptionMenu(String text, int icon, int width, BitmapFont font) {
        this.width = width;
        this.font = font;
        ScrollText item = new ScrollText(text, this.width, this.font);
        // The row height is the text height plus the same 2-pixel gap paint leaves between rows.
        this.rowHeight = item.contentHeight + 2;
        this.items.addElement(item);
        this.addChoice(icon);
    }

    /**
     * Directions 2 and 3 step back and forward with wrap: with three ids, 1 back gives 2 and 2
     * forward gives 1. Without choices, 2 and 3 fall through to 4, which returns the id at the
     * unchanged offset; any other direction gives -1.
     */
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
        // Needs at least two ids, since index 0 is not a choice.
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
