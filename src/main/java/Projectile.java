/**
 * Ball flight: the x/y position is the origin plus the heading times distance, z is worked out
 * from time since start, and every bounce starts a new launch.
 */
public class Projectile {
	static final int	halfWidth = Fixed.toFixed(9);
	static final int	height = Fixed.toFixed(9);
	static final int	friction = Fixed.toFixed(8);
	static final int	damping = Fixed.toFixed(4);

	/**
	 * gravity is stored as 642908 squared, for the speed-loss formula used on a bounce.
	 */
	int gravity = Fixed.mul( 642908, 642908);

	boolean	hasLanded, launched, atRest, pending;
	long startTime,	launchTime;
	
	/**
	 * Animated body moved along the trajectory
	 */
	Animator body ;

	/**
	 * Object passed with the last launch *
	 */
	Object	shooter;
	/**
	 * Precalculated properties for speeding up calculations *
	 */
	int	speed, speedSquared, angle, cosAngle, sinAngle, tanAngle,
			scaledSpeed;

	int	forwardRange, backwardRange;

	int	forwardTime, backwardTime;
	/**
	 * Number of launches *
	 */
	int	shotCount;

	Vector3	 startPos, origin, velocity, savedVelocity;

	Vector3 altPos, landingPos;

	Vector3 lastPos;

	public Projectile( Animator animator)
	{		
		this.body = animator ;
		
		this.startPos = new Vector3();
		this.origin = new Vector3();
		this.velocity = new Vector3();
		this.savedVelocity = new Vector3();
		this.altPos = new Vector3() ;
		this.landingPos = new Vector3() ;
		this.lastPos = new Vector3() ;
	}

	private int computeSpeed(int range, int angle, int zDifference) {
	    int cosAngle = Fixed.cos(angle);
		int cosSquared = Fixed.mul( cosAngle, cosAngle) ;
		int twoCosSquared = Fixed.mul( cosSquared, 131072) ;
		

		// Speed needed to cover range at the angle with height difference zDifference; the
		// quotient is negative for a reachable target, so it is negated before the root.
		int speedTemp = Fixed.div(Fixed.mul(642908,Fixed.mul(range,range)) , Fixed.mul(twoCosSquared,( zDifference - Fixed.mul(Fixed.tan(angle),range))));
		
		speedTemp = Fixed.sqrt(-speedTemp) ;
		
		this.speed = speedTemp ;

		return this.speed ;
	}
	
	private int computeRange( Vector3 outPos, Vector3 startPos, Vector3 velocity, int velocityMagnitude, int angle, int zDifference)
	{
		int r1 = Fixed.mul( this.cosAngle, this.cosAngle) ;

		int r2 = Fixed.div( Fixed.mul( this.tanAngle,
				Fixed.mul( r1, this.speedSquared)), 642908) ;

		// r3 is the discriminant; the larger root r2 + sqrt(r3) is the horizontal distance until
		// the height difference is met.
		int r3 = Fixed.mul(r2,r2) - Fixed.div(Fixed.mul(Fixed.mul(zDifference, 131072), 
				Fixed.mul(r1, this.speedSquared)), 642908);
		
		int range = r2 + Fixed.sqrt(r3);
		
		
		// outPos is startPos plus velocity times range; velocity must already be unit length.
		Vector3.scale( outPos, velocity, range);
		Vector3.add( outPos, startPos, outPos) ;

		return	range;
	}

	public byte directionSign() {
		return this.body.pos.x<0 ? (byte)-1 :  (byte)1;
	}

	public	boolean	isFinished() {
		/* Finished if at rest or out of bounds */
		return (atRest) ? true : isOutOfBounds(body.pos);
	}


	/**
	 * Check if object is out-of-bounds
	 * 
	 * @return true if out of bounds
	 */
	public static boolean isOutOfBounds( Vector3 position){
		
		return (
			(position.x < -halfWidth  ||  position.x >  halfWidth) ||
			(position.y < 0 ||  position.y >  height)
		);
	}
	
	public void checkBounce(long now) {
		
		/* Check for crossing the centre line low down */
		if ((!this.launched) &&
			((this.lastPos.x<=0 && this.body.pos.x>0)||(this.lastPos.x>0 && this.body.pos.x<=0)) &&
			(this.body.pos.z< 146800) )
		{

			/* Set launched flag */
			this .launched=true;

			// Speed is divided by the friction constant and x is mirrored, turning the ball back
			// across the centre line.
			this.speed = Fixed.div( this.speed , friction);
			this.velocity.x=-this.velocity.x;

			this.launch(this.body.pos, this.velocity, this.speed, this.angle, 0, now, this.shooter);
		}
	}
	/**
	 *  Set launch parameters and create trajectory
	 */

	public int launch(Vector3 startPosition, Vector3 impulse,
			int speed, int angle, int zDifference, long now, Object shooter) {

		this.shooter = shooter;
	
		// The new flight starts at body.pos, so the startPosition argument only sets origin.
		Vector3.set(this.startPos, this.body.pos); // Save current position
		this.startTime = now;
		this.speed = speed;
		this.angle = angle ;
		this.speedSquared = Fixed.mul( this.speed, this.speed) ;
		Vector3.set( this.origin, startPosition );
		
		/* Calculate start velocity */
		this.velocity.z = 0; 
		Vector3.normalize(this.velocity, impulse );
		Vector3.set( this.savedVelocity, this.velocity );

		this.cosAngle = Fixed.cos(this.angle) ;
		this.scaledSpeed = Fixed.mul( this.speed, this.cosAngle) ;
		this.sinAngle = Fixed.sin( this.angle ) ;
		this.tanAngle = Fixed.tan( this.angle) ;

		/* Calculate trajectory if not landed */
		if ((this.hasLanded == false && this.atRest == false) && this.launched==false) {

			this.forwardRange = computeRange(this.landingPos, this.origin, this.velocity, speed, angle, zDifference+this.body.pos.z) ;
			this.landingPos.z=0;

			this.backwardRange = computeRange(this.altPos,this.origin,this.velocity,speed,angle,zDifference) ;

			this.forwardTime = Fixed.div(this.forwardRange, this.scaledSpeed);
			this.backwardTime = Fixed.div(this.backwardRange, this.scaledSpeed);
		}

		/* Increment shot count */
		/* Reset start time if this is first shot */
		if (this.shotCount==0){
			this.launchTime=now;
		}
		this.shotCount++;

		this.pending=false;
		Vector3.set(this.lastPos, this.body.pos) ;
		 return this.shotCount;
	}

	/**
	 * Find an angle for the body to reach position and launch it
	 * 
	 * @return number of launches, or 0 if no angle was found
	 */
	public int findAngleFor(Vector3 toPos, int zOffset, long now, Object shooter) {

		int dx = toPos.x - this.body.pos.x;
		int dy = toPos.y - this.body.pos.y;
		
		this.velocity.x = dx;
		this.velocity.y = dy;
		this.velocity.z = 0;
		int dist = Vector3.length(this.velocity);
		
		Vector3.normalize(this.velocity,this.velocity);

		Vector3 position = new Vector3();
		
		position.x = 0;
		// Where the line of travel meets x = 0; a heading with zero x makes the division
		// undefined.
		position.y = this.body.pos.y - Fixed.mul( Fixed.div( this.body.pos.x, this.velocity.x), this.velocity.y);
		position.x -= this.body.pos.x;
		position.y -= this.body.pos.y;
		position.z = 0;
		int sideRange = Vector3.length(position);

		int sideValue = Fixed.mul(sideRange,sideRange);
		int forwardRange = Fixed.mul(642908,Fixed.mul(dist,dist));
		int halfGravity = Fixed.mul(642908,sideValue);

		// Tries angles in steps of 16 until the ball clears zOffset over the side distance, and
		// takes any angle above 180 outright.
		for ( this.angle = 0;this.angle<250;this.angle=this.angle+16) {
			int ca = Fixed.tan(this.angle);
			int cos = Fixed.cos(this.angle);
			int cosSquared = Fixed.mul(cos, cos);
			int d = Fixed.div(forwardRange , Fixed.mul(Fixed.mul(cosSquared, 131072), (-this.body.pos.z)-Fixed.mul(ca, dist)) ) ;
			d = Fixed.sqrt(-d);
			if (this.body.pos.z + Fixed.mul( ca, sideRange) - 
					Fixed.div( halfGravity, Fixed.mul(Fixed.mul(131072, Fixed.mul( d, d)), cosSquared) ) > zOffset || this.angle > 180) {
				break;
			}
		}
		// Reached only if no angle broke out of the loop; 0 tells the caller that nothing was
		// launched.
		if (this.angle >= 250) {
			return 0;
		}
		this.startTime = now;
		Vector3.set( this.origin, toPos) ;
		Vector3.subtract(this.velocity, this.origin, this.body.pos) ;
		int zDifference =  this.velocity.z;
		this.velocity.z = 0;

		int speed1 = Vector3.length(this.velocity);

		speed1 =  computeSpeed(speed1, this.angle, zDifference) ;
		
		Vector3.normalize(this.velocity, this.velocity) ;


		return	launch(this.body.pos,this.velocity,speed1,this.angle,zDifference,now,shooter);
	}

	/**
	 * Launch towards point at the given angle
	 * 
	 * @return number of launches
	 */
	public int	launchTo(Vector3 position, int angle, long now, Object shooter) {
		/* Set start time */
		this.startTime=now;

		/* Save angle */
		this.angle=angle;

		/* Find velocity and distance */
		Vector3.set(this.origin, position) ;
		Vector3.subtract(this.velocity, this.origin, this.body.pos) ;
		int zDifference = this.velocity.z;
		this.velocity.z = 0;

		int	range = Vector3.length(this.velocity) ;
 
		int speed1 = computeSpeed(range, this.angle, zDifference) ;
		Vector3.normalize(this.velocity, this.velocity) ;

		return launch(this.body.pos, this.velocity, speed1, this.angle, zDifference, now, shooter);

	}

	/**
	 * Update position from the time since launch, bouncing on the ground
	 */
	public void update(long now) {
		Vector3.set(this.lastPos, this.body.pos) ;

		/* Check if active (launched with speed) */
		if (this.speed != 0) {

			int delta = (int) (now-this.startTime);
			
			// Milliseconds since start turned into seconds (divided by 1000 in the fixed scale).
			int t = Fixed.div( Fixed.toFixed( delta), 65536000);
			
			int v2 = Fixed.mul(-Fixed.div(642908,131072),Fixed.mul(t,t));

			int v1 = Fixed.mul( this.speed, t);

			int velocityY = v2 + Fixed.mul(v1, this.sinAngle);

			// stepOffset is the horizontal distance travelled so far along the unit velocity.
			this.stepOffset = Fixed.mul(v1, this.cosAngle);

			/* Get XY-position directly */
			Vector3.scale(this.body.pos, this.velocity, this.stepOffset);

			this.body.pos.x += this.origin.x;
			this.body.pos.y += this.origin.y;

			/* Set Z position to above ground level */
			this.body.pos.z =  this.origin.z + velocityY ;
	
			/* Check for crossing the centre line */
			this.checkBounce(now); 

			/* Check for bounce */
			if (this.body.pos.z < 0) {

				/* Place onto table */
				this.body.pos.z = 0;

				/* Reduce speed on bounce */
				this.speed=Fixed.div(Fixed.sqrt(Fixed.mul(this.speed,this.speed)+Fixed.mul(this.gravity,Fixed.mul(t,t))-Fixed.mul(Fixed.mul(Fixed.mul(Fixed.mul(Fixed.toFixed(2),this.speed),642908),t),this.sinAngle)), damping);

				/* If speed below threshold then set stationary flag */
				if (this.speed<8192){
					this.speed=0;
				}

				/* Come to rest when finished */
				if (this.atRest==false && this.isFinished()) {
					this.atRest=true;
				}

				/* Mark as landed if not */
				if ((this.atRest==false) && (this.hasLanded==false)){
					this.hasLanded=true;
				}
			
				// Relaunches from the contact point with zero height difference, which resets
				// startTime and origin for the next arc.
				this.launch(this.body.pos,this.velocity,this.speed,this.angle,0,now,this.shooter);	

			}

		}
	}
	int stepOffset;


}
