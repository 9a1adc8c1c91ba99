/*
 * Runs one side of a two-sided rally: two Chaser players, a Projectile shared with the other side,
 * and that side in opponent, which must be set before serve, returnShot or lobShot run. A side
 * owns the half whose x sign equals its direction. serve parks the ball at the server, and
 * returnShot, hitBall and lobShot launch it and pass inPlay, activeSide and plannedShot to
 * whichever side receives it. update runs each tick: while this side is in play it steers the
 * active chaser, checks for blocks at the net, times swing animations and picks a pass or a lob
 * from hitCount, then moves both chasers.
 */
import java.util.Random;
import java.util.Vector;

// Court represents one player's side of the field; it handles
// positioning and serve logic, points to its opponent, and contains references to both chasers on its side.
public class Court {
    /**
     * Shared by every Court; resetPositions moves both chasers of a side to this one point.
     */
    static Vector3 homePosition = new Vector3(Fixed.toFixed(0), Fixed.toFixed(15), 0);
    /**
     * When true, this side picks serve targets and the receiver's shot type at random instead of
     * leaving them to input.
     */
    boolean autoPlay = true;
    public Projectile ball;
    Random random = new Random();
    public Court opponent;
    public Chaser[] players;
    public boolean inPlay;
    /**
     * Touches made on this side in the current rally; update uses 0, 1 and 2 to choose first pass,
     * second pass or lob, and a shot that crosses the net resets it.
     */
    public byte hitCount;
    public byte activeSide; // index of active chaser
    /**
     * Holds the value returned by findAngleFor or launchTo for this side's last shot; the opponent
     * clears it when it launches.
     */
    int lastResult;
    byte score, servingSide;
    public byte direction;    // 1 or -1
    /**
     * Scratch point reused by update for a human chaser's trial move, so pickMove can adjust it
     * before the move is accepted.
     */
    Vector3 tempPoint = new Vector3();

    public Court(Animator p1, Animator p2, Projectile ball, byte direction) {
        players = new Chaser[2];
        Vector3 spawnPoint1, spawnPoint2;
        // Spawn x is mirrored by direction, so direction -1 puts both chasers at negative x, the
        // half this side owns.
        if (direction == -1) {
            spawnPoint1 = new Vector3(Fixed.toFixed(-4), 180224, 0);
            spawnPoint2 = new Vector3(Fixed.toFixed(-5), 491520, 0);
        } else {
            spawnPoint1 = new Vector3(Fixed.toFixed(4), 180224, 0);
            spawnPoint2 = new Vector3(Fixed.toFixed(5), 491520, 0);
        }
        this.ball = ball;
        players[0] = new Chaser(p1, ball, spawnPoint1);
        players[1] = new Chaser(p2, ball, spawnPoint2);
        this.direction = direction;
        Vector3.set(players[0].aim, spawnPoint1);
        Vector3.set(players[1].aim, spawnPoint2);
        players[0].team = this;
        players[1].team = this;
    }

    // compares best distances; returns 0 if the first chaser is closer
    public byte nearerSide(long time) {
        // Ties go to chaser 1: equal best distances return 1.
        if (players[0].bestDistance(time) < players[1].bestDistance(time)) {
            return 0;
        } else
            return 1;
    }

    // chooses a random target on this side, away from this court's players
    public void pickTarget(Vector3 target) {
        // The x loop sets the y offset through x >> 1, so x = 0 and 1 give the base y and x = 2
        // and 3 give the base plus one unit. Together with the three x offsets of 0 to 2 units,
        // that makes six distinct points, each tested twice, so a clear point enters the list
        // twice.
        Vector3 potentialTarget = new Vector3();
        Vector3 delta = new Vector3();
        int tooClose;
        tooClose = 0x00038000; // distance the players need to stand from a target
        Vector viablePoints = new Vector();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                potentialTarget.x = 0x00050000 + Fixed.toFixed(y);
                if (direction == -1) {
                    potentialTarget.x = -potentialTarget.x;
                }
                potentialTarget.y = 0x00018000 + Fixed.toFixed(x >> 1);
                // Clearance is measured in the ground plane only; z is zeroed so height does not
                // count.
                delta.x = players[0].owner.pos.x - potentialTarget.x;
                delta.y = players[0].owner.pos.y - potentialTarget.y;
                delta.z = 0;
                int d1 = Vector3.length(delta);
                delta.x = players[1].owner.pos.x - potentialTarget.x;
                delta.y = players[1].owner.pos.y - potentialTarget.y;
                delta.z = 0;
                int d2 = Vector3.length(delta);
                if (d1 > tooClose && d2 > tooClose) // check for clearance from both players
                {
                    viablePoints.addElement(new Vector3(potentialTarget)); // add qualifying point
                }
            }
        }
        if (viablePoints.size() > 0) {
            Vector3.set(target, (Vector3) viablePoints.elementAt(Math.abs(random.nextInt()) % viablePoints.size()));
            viablePoints.removeAllElements();
        } else {
            // When every grid point is too near a chaser, the fallback takes x of 3 to 8 units and
            // y of 1 to 8 units, with x negated when the opponent faces +1, so x gets the opposite
            // sign to the opponent's direction.
            target.x = Fixed.toFixed(3 + Math.abs(players[0].random.nextInt()) % 6);
            if (opponent.direction == 1) {
                target.x = -target.x;
            }
            target.y = Fixed.toFixed(1 + Math.abs(players[0].random.nextInt()) % 8);
        }
    }

    /**
     * serve clears the server's inPosition, so this is false right after a serve.
     */
    public boolean bothReady() {
        return (players[0].inPosition && players[1].inPosition);
    }

    /**
     * A human-controlled chaser keeps its aim unless force is true.
     */
    public void updateSides(boolean force) {
        // returnShot passes true so human aims are reset too; serve, hitBall and lobShot pass
        // false.
        if (!players[0].humanControlled || force) {
            players[0].resetAim();
        }
        if (!players[1].humanControlled || force) {
            players[1].resetAim();
        }
    }

    /**
     * Both chasers are put on the one shared home point, and the score goes back to zero.
     */
    public void resetPositions() {
        Vector3.set(players[0].owner.pos, homePosition);
        Vector3.set(players[1].owner.pos, homePosition);
        score = 0;
    }

    public void serve(byte side) {
        servingSide = side;
        updateSides(false);
        // The server's aim becomes its home with x multiplied by -direction; the ball is placed at
        // that aim, moved 32468 further along -direction and lifted to a fixed height.
        Vector3.set(players[side].aim, players[side].home);
        players[side].aim.x *= -direction;
        Vector3.set(ball.body.pos, players[side].aim);
        ball.body.pos.x += 32468 * -direction;
        ball.body.pos.z = 78643;
        players[side].inPosition = false;
        servingSide = side;
        // Clearing these flags and deactivating the body leaves the ball waiting for returnShot,
        // with neither side in play.
        ball.hasLanded = false;
        ball.atRest = false;
        ball.launched = false;
        ball.speed = 0;
        ball.body.active = false;
        inPlay = false;
        hitCount = 0;

        opponent.updateSides(false);
        opponent.inPlay = false;
        opponent.hitCount = 0;
        // Each opponent chaser gets a random delay from 0 to baseDelay - 1; a baseDelay of zero
        // would make the modulo throw ArithmeticException.
        opponent.players[0].delay = Math.abs(random.nextInt()) % opponent.players[0].baseDelay;
        opponent.players[1].delay = Math.abs(random.nextInt()) % opponent.players[1].baseDelay;
    }

    // computes serve trajectory and sends it to the opponent
    public void returnShot(long time, Vector3 target) {
        Vector3 t = new Vector3(Fixed.toFixed(5), Fixed.toFixed(3), Fixed.toFixed(0));
        t.x *= -direction;
        if (autoPlay) {
            // Autoplay draws x of 3 to 8 units on the opponent's half, and y of 1 to 4 or, half
            // the time, 5 to 8 by mirroring with 9 - y. The opponent's pickTarget then chooses the
            // point away from its chasers, and the server's jitter perturbs it.
            t.x = Fixed.toFixed(3 + Math.abs(players[0].random.nextInt()) % 6);
            if (opponent.direction == -1) {
                t.x = -t.x;
            }
            t.y = 1 + Math.abs(players[0].random.nextInt()) % 4;
            if (Math.abs(players[0].random.nextInt()) % 2 == 0) {
                t.y = 9 - t.y;
            }
            t.y = Fixed.toFixed(t.y);
            opponent.pickTarget(t);
            ball.angle = 0;
            t = players[servingSide].jitter(t);
        } else {
            Vector3.set(t, target);
        }
        ball.shotCount = 0;
        int angle = 0;
        // The added arc is 3 × 100 / (100 - step) units, e.g. 3 at step 0 and 6 at step 50; the
        // divisor reaches zero at step 100.
        int arc = 0x00026666 + (Fixed.multiply(Fixed.divide(Fixed.toFixed(3), Fixed.toFixed(100 - players[servingSide].step)), Fixed.toFixed(100)));
        if (players[servingSide].humanControlled) {
            // For a human server, r below thresholdA lowers the arc or sends the ball 10 to 13
            // units deep with a higher arc, and r below thresholdB gives a high arc. At step 0 the
            // thresholds are 70 and 30, so 70 percent deviate and the high-arc branch never fires.
            // At step 50 they are 5 and 20, so 5 percent deviate and 15 percent go high.
            int thresholdA = 70 - ((130 * players[servingSide].step) / 100);
            if (thresholdA < 0) {
                thresholdA = 0;
            }
            int thresholdB = 30 - ((20 * players[servingSide].step) / 100);
            int r = Math.abs(random.nextInt()) % 100;
            if (r < thresholdA) {
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    arc = 0x00026666 - 0x10000;
                } else {
                    // x is set to 10 to 13 units on the opponent's side, given by -direction.
                    t.x = -direction * (655360 + Math.abs(random.nextInt()) % 196608);
                    arc = 0x00026666 + 0x10000;
                }
            } else if (r < thresholdB) {
                // A high arc is twice the base plus up to 19999.
                arc = 2 * 0x00026666 + Math.abs(Math.abs(random.nextInt()) % 20000);
            }
        }
        ball.body.pos.z = 0x00028000;
        lastResult = ball.findAngleFor(t, arc, time, players[servingSide]);
        players[servingSide].plannedShot = 0;
        // Forcing also resets human aims now that the serve has been played.
        updateSides(true);
        opponent.inPlay = true;
        opponent.hitCount = 0;
        opponent.lastResult = 0;
        // The opponent's receiver is its chaser with the smaller bestDistance, and its stuck
        // counters are rerolled before the shot type is set.
        opponent.activeSide = opponent.nearerSide(time);
        opponent.randomizeTiming(); // randomize stuck counters
        Chaser receiver = opponent.players[opponent.activeSide];
        receiver.plannedShot = 0;
        // A planned shot of 2 gives a drive or lob and 1 gives a tap; autoplay picks 2 four
        // times in ten.
        if (opponent.autoPlay) {
            if (Math.abs(random.nextInt()) % 10 < 4) {
                receiver.plannedShot = 2;
            } else {
                receiver.plannedShot = 1;
            }
        } else
        if (!receiver.humanControlled) {
            receiver.plannedShot = 1;
        }
    }

    public void hitBall(int index, long time) {
        players[index].plannedShot = 0;
        Chaser hitter = players[index];
        Chaser other = players[(index + 1) % 2];
        // The hitter passes to its teammate, aiming at the teammate's current position run through
        // jitter.
        Vector3 aimPoint = hitter.jitter(new Vector3(other.owner.pos));
        lastResult = ball.launchTo(aimPoint, 184, time, players[index]);
        if (players[index].humanControlled) {
            players[index].step = 0;
        }
        int side = -1;
        // A landing x of zero or more counts as side 1. When that differs from direction the ball
        // is crossing, so this side leaves play, its count restarts and the opponent's nearer
        // chaser becomes the receiver.
        if (ball.landingPos.x >= 0) {
            side = 1;
        }
        if (direction != side) {
            inPlay = false;
            opponent.inPlay = true;
            opponent.activeSide = opponent.nearerSide(time);
            other = opponent.players[opponent.activeSide];
            hitCount = 0;
            updateSides(false);
            System.out.println("*** Situation X");
        }
        // hitCount is read before update increments it, and after a crossing it has just been
        // reset. Under autoplay a first touch gives the receiver a 40 percent chance of
        // plannedShot 2 and any later touch always gives 2. A computer receiver without autoplay
        // gets 1 after a first touch and 2 after that, and a human gets 0.
        if (autoPlay) {
            if (hitCount == 0) {
                if (Math.abs(random.nextInt()) % 10 < 4) {
                    other.plannedShot = 2;
                } else {
                    other.plannedShot = 1;
                }
            } else {
                other.plannedShot = 2;
            }
        } else if (!other.humanControlled) {
            if (hitCount >= 1) {
                other.plannedShot = 2;
            } else {
                other.plannedShot = 1;
            }
        } else {
            other.plannedShot = 0;
        }
        // sampleIndex restarts at zero for the new receiver.
        other.sampleIndex = 0;
    }

    public void lobShot(byte side, int power, long time) {
        Vector3 target = new Vector3();
        if (direction == -1) {
            target.x = -target.x;
        }
        // The opponent's pickTarget fills the target, so the lob lands on the opponent's half
        // clear of its chasers.
        opponent.pickTarget(target);
        target = players[side].jitter(target);
        // The arc grows as power nears 100, where the divisor becomes zero; update passes 66 plus
        // a third of step.
        int arc = 0x00026666 + (Fixed.multiply(Fixed.divide(0x40000, Fixed.toFixed(100 - power)), 0x640000));
        // Shooters farther than 360448 from x = 0 lose up to 65535 of arc.
        if (Math.abs(players[side].owner.pos.x) > 360448) {
            arc -= Math.abs(Math.abs(random.nextInt()) % (65536));
        }
        lastResult = ball.findAngleFor(target, arc, time, players[side]);
        if (players[side].humanControlled) {
            players[side].step = 0;
        }
        ball.pending = true;
        // Unlike hitBall, a lob always hands play to the opponent, whatever its landing point, and
        // resets this side's count.
        inPlay = false;
        opponent.inPlay = true;
        opponent.activeSide = opponent.nearerSide(time);
        opponent.randomizeTiming();
        hitCount = 0;
        players[side].plannedShot = 0;
        Chaser receiver = opponent.players[opponent.activeSide];
        receiver.plannedShot = 0;
        if (opponent.autoPlay) {
            if (Math.abs(random.nextInt()) % 10 < 4) {
                receiver.plannedShot = 2;
            } else {
                receiver.plannedShot = 1;
            }
        } else if (!receiver.humanControlled) {
            receiver.plannedShot = 1;
        }
        receiver.sampleIndex = 0;
        updateSides(false);
    }

    public void randomizeTiming() {
        // Each chaser gets a stuck count from 0 to 9.
        players[0].stuckCount = (byte) (Math.abs(random.nextInt()) % 10);
        players[1].stuckCount = (byte) (Math.abs(random.nextInt()) % 10);
    }

    // per-tick update; the rally logic runs while the projectile is in play
    public void update(long time, int tick) {
        // The active chaser is read once, before any shot below changes activeSide.
        Chaser chaser = players[activeSide];
        if (inPlay && !ball.hasLanded && !ball.atRest) {
            // A computer chaser gives up on a first ball whose altPos is out of bounds and stands
            // still by aiming at its own position; humans, and any later touch, keep chasing.
            if (chaser.humanControlled || (!Projectile.isOutOfBounds(ball.altPos)) || hitCount != 0) {
                if (chaser.humanControlled) {
                    // A human pressing fire or special with no planned shot asks pickMove for a
                    // move toward the aim. Only a result under 124518 is accepted: fire plans a
                    // tap, and special or a third touch at hitCount 2 plans a drive and resets
                    // step.
                    if (chaser.plannedShot == 0 && (chaser.fireHeld || chaser.specialHeld)) {
                        Vector3.set(tempPoint, chaser.aim);
                        int distance = chaser.pickMove(tempPoint, time);
                        if (distance < 124518) {                // bailout threshold
                            Vector3.set(chaser.aim, tempPoint);
                            if (chaser.fireHeld) {
                                chaser.plannedShot = 1;
                            }
                            if (chaser.specialHeld || hitCount == 2) {
                                chaser.plannedShot = 2;
                                chaser.step = 0;
                            }
                        }
                    }
                } else {
                    // Computer chasers head for the predicted landing point, sampling from the
                    // ball's forwardRange.
                    chaser.setAim(ball.landingPos);
                    chaser.sampleIndex = ball.forwardRange;
                }
            } else
                Vector3.set(chaser.aim, chaser.owner.pos);

            // look for balls that are popping over the net
            if (hitCount == 0 && (ball.body.pos.x * direction <= (32768) && ball.body.pos.x * direction > 0)) {
                // The block window covers the first touch only: the ball must be within 32768 of x
                // = 0 on this side, at a height from 0x00023d70 to 65536 above it. A chaser within
                // 131072 of x = 0 and within 65536 of the ball in y lobs it back at once.
                if ((ball.body.pos.z - 0x00023d70) >= 0 && (ball.body.pos.z < (0x00023d70 + 65536))) {
                    for (byte b = 0; b < 2; b++) {
                        if ((autoPlay || (players[b].humanControlled && players[b].specialHeld)) && Math.abs(players[b].owner.pos.x) <= (131072) && Math.abs(players[b].owner.pos.y - ball.body.pos.y) < 65536) {
                            lobShot(b, players[b].step, time);
                            System.out.println("***blocked***");
                            players[b].owner.setAnimation(5, 3, (10 << 16), false, false);
                            // Returning here skips this tick's chase calls for both chasers.
                            return;
                        }
                    }
                }
            }
            // adjust jumpspot height to make sure jumping players intercept the ball
            if (chaser.owner.finished) {
                // The scaled time since launch is compared with the predicted contact sampleIndex
                // × speed / cosAngle. When the gap is positive and at most 25000, the swing starts
                // at a rate divided by jh, so a shorter gap gives a faster swing.
                int elapsed = (int) (time - ball.startTime);
                int t = Fixed.toFixed(elapsed);
                t = Fixed.multiply(t, 0x03e80000);
                int tt = Fixed.multiply(chaser.sampleIndex, Fixed.divide(ball.speed, ball.cosAngle));
                int delta = tt - t;
                if (delta > 0 && delta <= 25000) {
                    int jh = Fixed.multiply(25000, delta);
                    if (chaser.plannedShot == 2) {
                        chaser.owner.setAnimation(5, 3, Fixed.divide((6 << 16), jh), false, false); // drive animation
                    }
                    if (chaser.plannedShot == 1) {
                        chaser.owner.setAnimation(8, 1, Fixed.divide((1 << 16), jh), false, false); // tap animation
                    }
                }
            }
            if (chaser.canSee()) {
                if (!chaser.humanControlled || (chaser.humanControlled && (chaser.fireHeld || chaser.specialHeld || chaser.plannedShot != 0))) {
                    // Only balls whose direction sign matches this side's direction are played.
                    if (ball.directionSign() == direction) {
                        // A special press or a planned drive lobs straight over, whatever the
                        // touch count.
                        if (chaser.specialHeld || chaser.plannedShot == 2) {
                            lobShot(activeSide, (66 + (chaser.step / 3)), time);
                        } else {
                            // Touches 0 and 1 pass to the teammate and switch activeSide, and
                            // touch 2 lobs over. For example, a computer side at hitCount 0 calls
                            // hitBall, the count becomes 1, the hitter aims 1 to 2 units from x =
                            // 0 on its half, and activeSide flips.
                            switch (hitCount) {
                                case 0:
                                    hitBall(activeSide, time);
                                    // A touch that crosses the net ends this side's count, which
                                    // hitBall has already reset.
                                    if (inPlay) {
                                        hitCount++;
                                    }
                                    if (!chaser.humanControlled) {
                                        Vector3 aimPoint = new Vector3(chaser.owner.pos);
                                        aimPoint.x = (direction * Fixed.toFixed(1 + Math.abs(players[0].random.nextInt()) % 2));
                                        chaser.setAim(aimPoint);
                                    }
                                    activeSide++;
                                    activeSide %= 2;
                                    break;
                                case 1:
                                    hitBall(activeSide, time);
                                    if (inPlay) {
                                        hitCount++;
                                    }
                                    activeSide++;
                                    activeSide %= 2;
                                    break;
                                case 2:
                                    hitCount++;
                                    lobShot(activeSide, (66 + (chaser.step / 3)), time);
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // advance movement states for both players
        players[0].chase(time, tick);
        players[1].chase(time, tick);
    }
}
