/*
 * Draws frames from one sprite-sheet image, clipped to a rectangle. The constructor reads a frame
 * table from a resource stream, and setClip sets the visible rectangle. draw trims the frame's
 * size to that rectangle, sets the Graphics clip and draws the whole sheet offset so only the
 * frame shows, flipped through Nokia DirectGraphics when mirror is nonzero. The working values are
 * static and shared by all instances.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {
    static int clipH;
    static int offY;
    static int drawX;
    static int drawY;
    static int offX;

    byte[] frames;
    byte frameCount;
    int clipX;
    int clipRight;
    int clipTop;
    int clipBottom;
    Image image;
    static int clipW;

    public Sprite2(Image img, String resource) {
        DataInputStream s = new DataInputStream(this.getClass().getResourceAsStream(resource));
        load(img, s);
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each frame is 4 bytes: origin x, origin y, width and height.
     */
    public final boolean draw(Graphics g, byte frameIndex, int posX, int posY, int mirror) {
        // Width and height come from the frame's third and fourth bytes and are trimmed below to
        // the clip edges.
        clipW = frames[(frameIndex << 2) + 2];
        clipH = frames[(frameIndex << 2) + 3];
        offX = 0;
        offY = 0;
        drawX = posX - offX;
        drawY = posY - offY;
        // Overhang past the left or top edge is cut from the size and the start moved in, e.g.
        // drawX 3 left of clipX with width 10 leaves width 7 at clipX.
        if (drawX < clipX) {
            clipW -= (clipX - drawX);
            drawX = clipX;
        }
        if (drawY < clipTop) {
            clipH -= (clipTop - drawY);
            drawY = clipTop;
        }
        if (drawX + clipW > clipRight) {
            clipW -= ((drawX + clipW) - clipRight);
        }
        if (drawY + clipH > clipBottom) {
            clipH -= ((drawY + clipH) - clipBottom);
        }
        // A frame lying fully outside the clip draws nothing and returns false.
        if (clipW > 0 && clipH > 0) {
            g.setClip(drawX, drawY, clipW, clipH);
            int originX = frames[(frameIndex << 2)] & 255;
            int originY = frames[(frameIndex << 2) + 1] & 255;
            if (mirror == 0) {
                // The whole sheet is shifted by the frame origin, so the clipped window shows just
                // this frame at posX, posY.
                g.drawImage(image, posX - offX - originX, posY - offY - originY, 0);
            } else {
                DirectGraphics dG = DirectUtils.getDirectGraphics(g);
                // The flipped sheet puts the frame at sheet width minus origin minus frame width,
                // so this x also lands the mirrored frame at posX.
                dG.drawImage(image, (posX - offX - image.getWidth()) + originX + frames[(frameIndex << 2) + 2], posY - offY - originY, 0, DirectGraphics.FLIP_HORIZONTAL);
            }
            return true;
        }
        return false;
    }

    public void load(Image img, DataInputStream s) {
        image = img;
        try {
            // The stream holds one count byte, then four bytes per frame; read errors are only
            // printed.
            frameCount = (byte) s.read(); // read number of frames
            frames = new byte[frameCount * 4]; // populate bounds values
            s.readFully(frames, 0, frameCount * 4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * right and bottom are edges, not width and height.
     */
    public void setClip(int left, int top, int right, int bottom) {
        clipX = left;
        clipRight = right;
        clipTop = top;
        clipBottom = bottom;
    }
}
