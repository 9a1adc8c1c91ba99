/**
 * Frame stepping: progress is a fixed-point frame position within frameTotal frames from
 * startFrame.
 */
public class Animator {

	boolean wrap, backward, finished, active = true;

	int frameSpeed = 65536;

	int progress, facing;

	int frame;

	/**
	 * Animation start frame
	 */
	byte startFrame;

	/**
	 * Total number of frames *
	 */
	byte frameTotal;

	/**
	 * Elapsed time *
	 */
	int elapsed;

	byte loopFlag;

	Vector3 pos = new Vector3();
	
	int cycle;

	Sprite2 playerSprite ;
	
	Sprite sprite ;
	
	public Animator( Sprite sprite)
	{
		this.sprite = sprite ;
	}

	/**
	 * 
	 * @param start
	 *            start frame
	 * @param total
	 *            total number of frames
	 * @param speed
	 *            frame rate, 65536 normal
	 * @param wrap
	 *            wrap after reaching end
	 * @param backward
	 *            play backwards
	 */
	public final void setAnimation(int start,int total, int speed, boolean wrap, boolean backward) {

		this.startFrame = (byte)start;
		this.frameTotal = (byte)total;

		this.frameSpeed = speed;
		this.wrap = wrap;
		this.backward = backward;
		this.elapsed = 0;
		this.progress = 0;

		// Playing backward starts on the last frame of the range.
		if (!this.backward)
			this.frame = this.startFrame;
		else
			this.frame = this.startFrame + this.frameTotal - 1;

	
		this.finished = false;
	}

	public final void advance(int time) {
		// A zero-frame animation holds startFrame and counts as finished at once, so callers that
		// check finished replace it on the next call.
		if (this.frameTotal == 0) {
			this.frame = this.startFrame;
			this.finished = true;
			return;
		}

		if (!this.finished) {
			
			// Speed 65536 advances one frame per unit of time.
			this.progress += Fixed.mul( this.frameSpeed, time);
			
			if (this.progress >= Fixed.toFixed( this.frameTotal)) 
			{
			
				if (this.wrap){
					// Wrapping keeps the fractional overshoot; without wrap it clamps to the last
					// frame and sets finished.
					this.progress %= Fixed.toFixed( this.frameTotal);
				}
				else 
				{
				 	this.progress = Fixed.toFixed(this.frameTotal-1);

					this.finished=true;
				}
			}

		}

		if (!this.backward) {
			this.frame = this.startFrame + Fixed.toInt( this.progress);	
		} else {
			this.frame = this.startFrame + this.frameTotal - 1 - Fixed.toInt( this.progress);
		}

	}
	
}
