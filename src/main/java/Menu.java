/*
 * Keeps the owner's scoreNames and scoreValues vectors as a table of at most five rows, highest
 * score first, and takes a player's name for a new score. isHighScore decides whether a score
 * qualifies. enterScore switches to name entry, keyPressed edits the name one letter at a time,
 * and storeScore ranks the name, trims the table and rewrites record store "B". Whether name is
 * null decides which view paint draws and which keys keyPressed honors.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// The high-score table (record store "B") and the name entry for a new high score; GameScreen draws its parts.
public class Menu extends Canvas {

    /**
     * Layout in pixels. The box holds the title band, titleHeight high, and the rows, which begin
     * listTop below boxY.
     */
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int titleHeight;
    public int listX;
    public int listWidth;
    public int inputX;
    public int inputWidth;
    /**
     * First row drawn; scrollToSelected moves it so the selected row stays in view.
     */
    public int scrollOffset;
    public int selectedIndex;
    /**
     * The message lines end at messageY and the name field begins just below it.
     */
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int frameColor;

    private String title;
    private GameScreen owner;
    private Font font;
    private int leftKey;
    private int rightKey;
    private int rowGap;
    private int listTop;
    /**
     * Row drawn as pressed; -1 marks none until storeScore sets it to the new row's rank.
     */
    private int pressedIndex = -1;
    private int score;
    // the name being entered; null while the table is shown
    private StringBuffer name = null;

    /**
     * The list and the name field start as wide as the box; titleHeight and listTop stay 0 until
     * their setters run.
     */
    public Menu(String title, GameScreen owner, Font font, int leftKey, int rightKey, int rowGap, int boxX, int boxY, int boxWidth, int boxHeight) {
        this.setFullScreenMode(true);
        this.title = title;
        this.owner = owner;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.rowGap = rowGap;
        this.boxX = boxX;
        this.boxY = boxY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.listX = boxX;
        this.listWidth = boxWidth;
        this.inputX = boxX;
        this.inputWidth = boxWidth;
    }

    public void setTitleHeight(int height) {
        this.titleHeight = height;
    }

    public void setListTop(int top) {
        this.listTop = top;
    }

    /**
     * A score qualifies while fewer than five rows exist, else only when it is strictly above the
     * last, lowest row, so a tie with the fifth does not count. The size test also keeps
     * lastElement from running on an empty table. Example: with 20000 down to 10000, 11000
     * qualifies and 9000 does not.
     */
    public boolean isHighScore(int score) {
        final Vector values = this.owner.scoreValues;
        return values.size() < 5 || score > ((Integer) values.lastElement()).intValue();
    }

    public void enterScore(int score) {
        this.score = score;
        this.name = new StringBuffer("A");
    }

    public void show() {
        this.repaint();
    }

    /**
     * Font height plus padding above and below, e.g. a 12-pixel font with padding 3 gives 18.
     */
    private int getRowHeight() {
        return this.font.getHeight() + 2 * this.owner.getPaddingY();
    }

    /**
     * Counts the whole rows, height plus gap, that fit below listTop and moves scrollOffset only
     * as far as needed. Example: 3 rows, offset 0, selectedIndex 4 gives offset 4 - 3 + 1 = 2,
     * showing rows 2 to 4.
     */
    private void scrollToSelected() {
        final int rows = (this.boxHeight - this.listTop) / (this.getRowHeight() + this.rowGap);
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        }
        if (this.selectedIndex >= this.scrollOffset + rows) {
            this.scrollOffset = this.selectedIndex - rows + 1;
        }
    }

    protected void paint(Graphics g) {
        this.owner.drawMenuTitle(g);
        g.setFont(this.font);
        // The clip is widened to the whole canvas whatever drawMenuTitle left.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.drawString(this.title, this.boxX + this.boxWidth / 2, this.boxY + (this.titleHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        final int rowHeight = this.getRowHeight();
        if (this.name == null) {
            final int bottom = this.boxY + this.boxHeight;
            int y = this.boxY + this.listTop;
            // Rows start at scrollOffset and stop once a whole row no longer fits above the box
            // bottom, so no partial row is drawn.
            for (int i = this.scrollOffset; i < this.owner.scoreNames.size() && y + rowHeight <= bottom; ++i) {
                this.owner.drawRow(g, this.listX, y, this.listWidth, rowHeight, i == this.selectedIndex, i == this.pressedIndex);
                // Ranks are one-based; the score is right-aligned on the same row.
                final String rank = new StringBuffer().append(i + 1).append(". ").append(this.owner.scoreNames.elementAt(i)).toString();
                g.drawString(rank, this.listX + this.owner.getPaddingX(), y + this.owner.getBorderWidth(), Graphics.TOP | Graphics.LEFT);
                g.drawString(this.owner.scoreValues.elementAt(i).toString(), this.listX + this.listWidth - this.owner.getPaddingX(), y + this.owner.getBorderWidth(), Graphics.TOP | Graphics.RIGHT);
                y += rowHeight + this.rowGap;
            }
            this.owner.drawButton(g, this.owner.getMenuText(10));
            return;
        }
        // the message stands above messageY, the name field below it
        final String[] lines = {
            this.owner.getMenuText(2), this.owner.getMenuText(3), String.valueOf(this.score)
        };
        // Long message lines are cut at the message column; the clip is widened again after the
        // loop.
        g.setClip(this.messageX, 0, this.messageWidth, this.getHeight());
        for (int i = 0; i < lines.length; ++i) {
            // Line i sits (3 - i) font heights above messageY; with a 10-pixel font the lines
            // start at messageY - 30, - 20 and - 10, so the score line ends at messageY.
            g.drawString(lines[i], this.messageX + this.messageWidth / 2, this.messageY - (lines.length - i) * this.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        final int fieldY = this.messageY + this.owner.getPaddingY();
        this.owner.drawFrame(g, this.inputX, fieldY, this.inputWidth, rowHeight);
        g.drawString(this.name.toString(), this.inputX + this.owner.getPaddingX() + this.owner.getBorderWidth(), fieldY + this.owner.getPaddingY(), Graphics.TOP | Graphics.LEFT);
        this.owner.drawButton(g, this.owner.getMenuText(0));
        this.owner.drawLabelOnly(g, this.owner.getMenuText(1));
    }

    protected void keyPressed(int keyCode) {
        // Soft-key codes are kept out of getGameAction, so they never act as a direction or FIRE;
        // 2 and 8 also count as up and down.
        final int action = (keyCode == this.leftKey || keyCode == this.rightKey) ? 0 : this.getGameAction(keyCode);
        final boolean up = keyCode == Canvas.KEY_NUM2 || action == Canvas.UP;
        final boolean down = keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN;
        if (this.name == null) {
            if (keyCode == this.leftKey) {
                this.owner.onMenuClosed();
                return;
            }
            // Selection is clamped to 0..size-1; on an empty table size-1 is -1, so down never
            // moves it.
            if (up && this.selectedIndex > 0) {
                --this.selectedIndex;
            }
            if (down && this.selectedIndex < this.owner.scoreNames.size() - 1) {
                ++this.selectedIndex;
            }
            this.scrollToSelected();
        } else {
            // last is -1 for an empty name, and every branch checks it before touching a letter.
            final int last = this.name.length() - 1;
            if (keyCode == this.leftKey) {
                // An empty name is not stored, and the entry stays open.
                if (last >= 0) {
                    this.storeScore();
                }
            } else if (keyCode == this.rightKey) {
                if (last >= 0) {
                    this.name.setLength(last);
                }
            } else if (up || down) {
                if (last >= 0) {
                    char letter = this.name.charAt(last);
                    // Only the last letter changes, wrapping within A..Z. Example: "A", up,
                    // append, down, append, right soft key gives "B", "BA", "BZ", "BZA", "BZ".
                    if (up) {
                        letter = (letter >= 'Z') ? 'A' : (char) (letter + 1);
                    } else {
                        letter = (letter <= 'A') ? 'Z' : (char) (letter - 1);
                    }
                    this.name.setCharAt(last, letter);
                }
            } else if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM5 || action == Canvas.RIGHT || action == Canvas.FIRE) {
                // The name plus one 'W' must fit inside padding and border on both sides; a 'W' is
                // reserved rather than the appended 'A' because that letter can still be changed.
                final int room = this.inputWidth - 2 * (this.owner.getPaddingX() + this.owner.getBorderWidth());
                if (this.font.stringWidth(this.name.toString()) + this.font.charWidth('W') <= room) {
                    this.name.append('A');
                }
            }
        }
        this.repaint();
    }

    // inserts the entered name at its rank, keeps five rows and rewrites record store "B" as GameScreen.loadScores reads it
    private void storeScore() {
        final Vector names = this.owner.scoreNames;
        final Vector values = this.owner.scoreValues;
        int rank = 0;
        // Rank is the first row with a lower score, so equal scores stay ahead. Example: 20000,
        // 15000, 10000, 5000, 1000 and 12000 gives rank 2.
        while (rank < values.size() && ((Integer) values.elementAt(rank)).intValue() >= this.score) {
            ++rank;
        }
        names.insertElementAt(this.name.toString(), rank);
        values.insertElementAt(new Integer(this.score), rank);
        // Both vectors lose the same rows, keeping names and values paired by index.
        while (values.size() > 5) {
            names.removeElementAt(5);
            values.removeElementAt(5);
        }
        // Deleting first makes the records written next replace the old table instead of adding to
        // it; an error here, as when no store exists yet, is ignored.
        try {
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("B", true);
            // One record per row in rank order: a UTF name, then an int score.
            for (int i = 0; i < values.size(); ++i) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(os);
                dos.writeUTF((String) names.elementAt(i));
                dos.writeInt(((Integer) values.elementAt(i)).intValue());
                final byte[] bytes = os.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        // Back to the table view, with the new row selected, drawn as pressed and scrolled into
        // view.
        this.name = null;
        this.selectedIndex = rank;
        this.pressedIndex = rank;
        this.scrollToSelected();
    }
}
