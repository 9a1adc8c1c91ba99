import java.util.Random;

/**
 * Moves an Animator toward an aim point clipped to its own side of the court, and picks
 * interception points on the Projectile's predicted path.
 */
public class Chaser {
    static final int MAX_SPREAD = Fixed.toFixed(3);
	Projectile ball;
	Random	random;

	boolean	specialHeld,	fireHeld, humanControlled;
	/**
	 * True once the aim has been reached
	 */
	boolean	inPosition;

	Court	team;

	Vector3	 aim;

	int	reach = 320<<10;

	/**
	 * AI aggression, 0=easy, 100=hard *
	 */
	byte	aggression = 100;

    byte	character;
    /**
	 * AI difficulty
	 */
    int difficulty = 1;
	
	/**
	 * Stuck count above which canSee stops reporting the ball
	 */
    byte threshold = 5;
	/**
	 * Shot planned for the ball: 0 none, 1 tap, 2 drive or lob *
	 */
	byte	plannedShot;

	/**
	 * Delay before chasing and its random maximum
	 */
	int	delay, baseDelay = 500;
	
	int	step = 1;

	byte	stuckCount;
	Vector3 home;
	String	label;
	
	Animator owner;

    public Chaser(Animator owner, Projectile projectile, Vector3 startPos) {
    	delay = baseDelay;
    	this.owner = owner;
        owner.loopFlag = -1;
		this.ball = projectile;
		this.aim = new Vector3(owner.pos);
		this.startPos = new Vector3(startPos);
		// Home sits just beyond the far edge on the negative-x side (half-width plus 32768), two
		// units along y.
		this.home =  new Vector3(-ball.halfWidth - 32768, Fixed.toFixed(2), 0);
		this.random = new Random();
		random.setSeed(System.currentTimeMillis());
    }
 
    int sampleIndex;
    Vector3 startPos;
    Vector3 delta = new Vector3(), heading = new Vector3(), probe = new Vector3(), probeDelta = new Vector3() ;

    /**
	 *  Find the first reachable point on the ball trajectory
	 *  return range to it
	 */
	public int pickMove(Vector3 bestPos,long now) {
		// The fallback point is altPos projected onto the ground, returned unchanged when nothing
		// on the path can be reached in time.
		Vector3.set(bestPos,ball.altPos);
		bestPos.z = 0;
	
		int	bestRange = 0x7FFFFFFF;
	
		/* See if stationary */
		if (ball.scaledSpeed==0) return 0;

		// Samples the path in 0x14000 steps from forwardRange up to backwardRange; the first
		// sample that can be reached in time wins, not the nearest.
		for(sampleIndex=ball.forwardRange;sampleIndex<ball.backwardRange;sampleIndex+=0x14000) {
			/**
			 *  Create point on trajectory
			 */
			Vector3.scale(probe,ball.savedVelocity,sampleIndex);
			Vector3.add(probe,ball.startPos,probe);

			probe.z=0;

			/**
			 *  Find range to ball
			 */
			Vector3.subtract(probeDelta,probe,owner.pos);
			int	range=Vector3.length(probeDelta);
			/**
			 *  If at actual impact point, we must be already on ball
			 */
			if (range < 65){
				return 0;
			}

			/**
			 *  See if we can get to position in time
			 */
			if (Fixed.div(range, reach) < Fixed.div(sampleIndex, ball.scaledSpeed)) {
				bestRange=range;
				/**
				 *  Set best position
				 */
				Vector3.set(bestPos,probe);
				break;
			}
		}
		/**
		 *  Return default range if no point can be reached in time
		 */
		return (bestRange==0x7FFFFFFF)?655360:bestRange;
	}

	/**
	 *  Get range to ball trajectory
	 */
	public int	bestDistance(long now) {
		int	bestRange = 1179648;
	
		/* Create point on line and get range */
		Vector3.subtract(this.probeDelta,this.owner.pos, this.ball.landingPos);
		this.probeDelta.z = 0 ;
		int	landingRange = Vector3.length(this.probeDelta);
		if (landingRange < bestRange) {
			bestRange = landingRange;
		}

		/* Create point on line and get range */
		Vector3.subtract( this.probeDelta, this.owner.pos, this.ball.altPos);
		this.probeDelta.z = 0;
		int	range = Vector3.length(this.probeDelta);

		/* Choose smallest */
		if (range < bestRange) {
			bestRange = range;
		}
		// Returns the range to altPos, not bestRange; the landing-point comparison above does not
		// affect the result.
		return range;
	}
	
	
	public Vector3 jitter( Vector3 inPos)
	{
		Vector3 pos = new Vector3( inPos ) ;
		if (this.aggression != 100) {
			int range ;
			// Spread shrinks linearly with aggression: 100 gives none, 0 gives the full
			// MAX_SPREAD. 6553600 is 100 in the 65536 scale.
			range = MAX_SPREAD - Fixed.div( Fixed.mul( MAX_SPREAD, Fixed.toFixed( this.aggression ) ), 6553600) ;

			int factor = Fixed.toFixed(1);
			if (this.ball.angle > 0) {
				// Shallower ball angles widen the spread, in proportion to (250 - difficulty) /
				// angle.
				factor = Fixed.mul( 65536, Fixed.div(Fixed.toFixed(250 - this.difficulty), Fixed.toFixed( this.ball.angle)));
			}
			
			range = Fixed.mul(range, factor) ; 
			int dist;

			if (range != 0) {
				// A zero range would throw on the modulo, so it falls back to zero offset.
				dist = Math.abs(this.random.nextInt()) % range;
			} else {
				dist = 0;
			}
			
			// theta covers 0 to 1023 in Fixed.sin/cos angle units; the offset points in that
			// random direction at length dist.
			int theta = Math.abs(this.random.nextInt()) % (4<<8) ; 

			pos.x = Fixed.sin( theta) ;
			pos.y = Fixed.cos( theta) ;
			Vector3.scale(pos, pos, dist) ;
			Vector3.add(pos, inPos, pos) ;
		}

		/* Set random time of lunge */
		this.delay = Math.abs( this.random.nextInt())%this.baseDelay;
		
		return pos;
	}
	
	/**
	 *  Set aim
	 */
	public void setAim(Vector3 pos) { Vector3.set(this.aim, pos);}
	/**
	 *  Reset aim to the start position
	 */
	
	public void resetAim() {
		
		Vector3.set(this.aim, this.startPos);
		this.plannedShot = 0;
	}
	/**
	 *  Check if the ball is low and close
	 *  Return true if in range
	 */
	
	public boolean canSee()
	{
		// Ignores the ball at rest, or a shallow shot once stuckCount exceeds threshold.
		if (this.ball.atRest || (this.ball.angle<this.difficulty && this.stuckCount>this.threshold)) {
			return false;
		}
		
		/* Check if ball is too high */
		if (this.ball.body.pos.z>196608) {
			return false;
		}

		/* Check if close to ball */
		Vector3.subtract(this.delta, this.owner.pos, this.ball.body.pos);
		this.delta.z = 0;
		{
			if (Vector3.length(this.delta)<81920)
				return true;
		}

		return	false;
	}
	
	/**
	 *  Move towards the aim and set animation
	 */
   
	public void	chase(long now,int pace)
	{
		// Movement waits until delay has passed since the ball's start time, unless
		// humanControlled is set.
		if (this.humanControlled || now-this.ball.startTime>=this.delay) {
			/**
			 *  Clip target between table front and back line
			 *  Clip to near and far side
			 */
			if (this.aim.y<-32768)
				this.aim.y=-32768;
			if (this.aim.y>Projectile.height+131072)
				this.aim.y=Projectile.height+131072;
			// direction -1 keeps the aim on the negative-x half, at least two units from the
			// centre line; otherwise it stays on the positive half.
			if (this.team.direction == -1) {
				if (this.aim.x>-131072)
					this.aim.x=-131072;
				if (this.aim.x<-Projectile.halfWidth-131072)
					this.aim.x=-Projectile.halfWidth-131072;
			} else {
				if (this.aim.x<131072)
					this.aim.x=131072;
				if (this.aim.x>Projectile.halfWidth+131072)
					this.aim.x=Projectile.halfWidth+131072;
			}
			/**
			 * Set spacing and in-line to target
			 */
			Vector3.subtract(this.delta, this.aim, this.owner.pos);

			this.delta.z = 0;

			int space = 0;
			int scale = 0;

			// A zero delta leaves space and scale at 0, so the arrival branch runs and normalize
			// never divides by a zero length.
			if (this.delta.x != 0 || this.delta.y != 0) {
				space = Vector3.length(this.delta);
				scale = Fixed.mul( this.reach, pace);
			}

			/**
			 * Seek by clipped amount
			 */
			if (space>scale) {
				// The step is capped at reach * pace per call; any remainder snaps to the aim in a
				// later call.
				Vector3.normalize(this.delta, this.delta);
				this.delta.x = Fixed.mul( this.delta.x, scale);
				this.delta.y = Fixed.mul( this.delta.y, scale);
				
				this.owner.pos.x += this.delta.x ;
				this.owner.pos.y += this.delta.y ;

				/**
				 * Face the direction of movement
				 */
				if (this.delta.x > 0) {
					// facing is -1 when moving toward +x and 1 when moving toward -x.
					this.owner.facing = -1;
				} else if (this.delta.x < 0) {
					this.owner.facing = 1;
				}

				if (this.owner.startFrame == 4) {
					int fractionLeft = Fixed.div( Fixed.mul(196608,this.reach),131072);
					this.owner.setAnimation(0, 4, fractionLeft, true, false);
				
				}

				this.owner.cycle=1;
				this.inPosition=false;

			} else {
				/**
				 * If at target then done!
				 */
				this.owner.pos.x = this.aim.x;
				this.owner.pos.y = this.aim.y;
				this.inPosition=true;
				/**
				 * Set idle animation
				 */
				if (this.owner.startFrame != 4 && (this.owner.startFrame != 0 && this.owner.finished) || (this.owner.startFrame == 0)) {
					this.owner.setAnimation(4, 0, 0, false, false);
				}
				if (!this.team.inPlay &&!this.team.opponent.inPlay) {
					this.owner.facing = this.team.direction;
				}
				if (this.ball.directionSign() != this.team.direction) {
					if (this.ball.body.pos.x - this.owner.pos.x>0) {
						this.owner.facing=-1;
					} else {
						this.owner.facing=1;
					}
				}
				// The active player always faces along the side's direction, overriding the facing
				// set from the ball above.
				if (this.team.players[this.team.activeSide]==this) {
					this.owner.facing=this.team.direction;
				}
				this.owner.cycle=0;
			}

		}
		if (this.owner.startFrame == 5){
			this.owner.facing = this.team.direction;
		}

		if (this.owner.finished)
		{
			this.owner.setAnimation(4,0,0,false,false);
		}

		if (this.ball.hasLanded || this.ball.atRest)
			this.plannedShot=0;
	}
}
