/*
 * Draws one frame of a grid-sliced sheet image, repeated side by side repeatX times, with each
 * copy limited to the clip rectangle set by setClipBounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	
	public Sprite( Image image, int horizontalFrames, int verticalFrames) {
		this.columns = horizontalFrames;
		this.rows = verticalFrames;
		this.image = image ;
		// Integer division, so leftover pixels at the right or bottom edge belong to no frame.
		this.frameWidth = this.image.getWidth() / horizontalFrames;
		this.frameHeight = this.image.getHeight() / verticalFrames;
		this.frameCount = this.columns * this.rows ;
		System.out.println( "Sprite: created ["+this.frameCount+" frames]" ) ;
	}

	public Sprite( Image image) {
		this.image = image ;
		this.frameWidth = this.image.getWidth();
		this.frameHeight = this.image.getHeight();
		this.rows = 1; 
		this.columns = 1;
		this.frameCount = 1;
		System.out.println( this+": created [1 frame]" ) ;
	}
	
	byte	repeatX = 1, repeatY = 1;
	
	int frameCount ;

	int frameWidth;

	int frameHeight;

	int columns;

	int rows ;

	Image image ;
	
	int frameIndex ;

	int anchorY;

	int drawX, drawY;

	int clipLeft;
	int clipRight;
	int clipTop;
	int clipBottom;

	public final int draw(Graphics g) {
		

		int count = 0 ;
		
		for (char x=0;x<this.repeatX;x++) {
			
			// Frames are numbered row by row: with 4 columns, frameIndex 6 starts 2 frame widths
			// across and 1 frame height down.
			int frameXpos = this.frameIndex % this.columns * frameWidth ;
			int frameYpos = this.frameIndex / this.columns * frameHeight ;			
			
			int w = this.frameWidth;			
			int h = this.frameHeight;

			int sx = this.drawX;
			int sy = this.drawY;

			if( sx < clipLeft ) {
				int delta = clipLeft - sx;
				sx += delta ;
				w -= delta ;
			}
			if( sy < clipTop ) {
				int delta = clipTop - sy ;
				sy += delta ;
				h -= delta ;				
			}
			// When sx lies past the right edge, w becomes zero or negative and that copy is
			// skipped below; the bottom edge works the same way.
			if( sx > clipRight - w ) {
				int delta = clipRight - sx ;
				w = delta;			
			}
			if( sy > clipBottom - h ) {
				int delta = clipBottom - sy ;
				h = delta ;
			}
			
			if ( w > 0 && h > 0  ) {
				g.setClip(sx, sy, w, h);
				// The whole sheet is drawn shifted so the chosen frame sits at drawX, drawY, and
				// the clip hides every other frame.
				g.drawImage( this.image, this.drawX-frameXpos, this.drawY-frameYpos, 0);
				count++;
			}
			// drawX is left advanced by repeatX frame widths when the call returns.
			this.drawX += frameWidth;
		}
		
		return count ;
	}

	public void setClipBounds(int left, int top, int right, int bottom) {
		this.clipLeft = left;
		this.clipTop = top;
		this.clipRight = right;
		this.clipBottom = bottom;		
	}

}
