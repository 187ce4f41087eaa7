/*
 * Models one worm as a ground sprite run by a per-frame state machine. render draws it, applies
 * its integer velocities, keeps track of the landscape cell it is in, and advances states such as
 * idle, turning, the three jumps, landing, sliding, falling, knockback, drowning, dying and grave.
 * Jumps are planned before they happen: the launch methods set velocities and scanGround simulates
 * the arc under a gravity of 5 per step to find the landing point and the step count, which the
 * jump cases in render count toward before calling land. With networking on, changes go out as
 * packets through MessageQueue, and sendState skips sending when the last sent values, held in
 * static fields shared by all worms, are unchanged.
 */
package worms;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

/** A single worm. */
public final class WormSprite extends GroundSprite {

  /** Value passed to setHealth when the worm is placed. */
  private static final int FULL_HEALTH = 99;

  /** Falling. */
  private static final byte STATE_FALLING = 7;
  /** Knocked back by a blast. */
  private static final byte STATE_BOUNCING = 8;
  /** A grave. */
  private static final byte STATE_GRAVE = 12;
  /** A grave falling to the ground. */
  private static final byte STATE_GRAVE_FALLING = 16;


  /** Index in WormsCanvas.worms */
  public int playerIndex;
  /** Player state */
  public int state;
  /** Animation frame counter */
  public int animFrame;
  /** State timer */
  public int stateTimer;
  /** x speed */
  public int velocityX;
  /** y speed */
  public int velocityY;
  /** Direction the sprite faces (and walks) */
  public int direction;
  /** Landscape segment the worm stands on */
  public int segment;
  /** y position of the landscape at current x */
  public int groundY;
  /** Target aim angle */
  public int aimAngle;
  /**
   * Shot power. chargePower raises it by 2 per call up to 64, and placeAt and showResult reset it
   * to 0.
   */
  public int shotCharge;
  /** Texture set currently used by the sprite (0, 1 or 2) */
  public int spriteSet;

  /**
   * Loop counter shared by the panic and hard-landing animations. Panic ends once it exceeds 3 and
   * the hard landing ends once it reaches 5.
   */
  public int bounceCount;
  /**
   * x saved by showResult before it moves the worm onto its platform. resetState restores it.
   * 10000 means nothing is saved.
   */
  public int savedX;

  /**
   * Landing point found by scanGround. targetY is also set by tryStartJump and planLanding, and it
   * is the y passed to land.
   */
  public int targetX;
  public int targetY;
  /**
   * Step of a vertical jump at which the worm lands on targetEntity. planLanding computes it.
   */
  public int endFrame;
  /**
   * Slope at the landing x found by scanGround. launchForwardJump spreads the change from the
   * current angle to this value over the flight.
   */
  public int groundLevel;
  /**
   * Degrees added to angle on each flight step of the forward and backward jumps.
   */
  public int rotationStep;
  /**
   * Slope of the worm's cell, set by updateTerrain. Past ±65 the worm slides (checkSlopeFall), and
   * past ±90 steer refuses to walk that way off a block.
   */
  public int tilt;
  /**
   * Filled by setAngle from MathUtil values of the sprite angle.
   */
  public int cosBuffer;
  public int sinBuffer;
  /** Step at which the landing frames of a jump are shown */
  public int landFrame;

  /** Number of steps of the computed flight */
  public int airTime;
  /** Step after which a jump may land on the target block */
  public int hitFrame;

  /** Team index */
  public int side;
  /** Value shown on the worm's label */
  public int health;
  /**
   * MathUtil values of aimAngle, refreshed whenever placeAt or adjustAim changes the angle.
   */
  public int aimSin, aimCos;
  /**
   * Damage not yet taken off health. Outside gameMode 1, render removes one point per frame while
   * the worm is idle.
   */
  public int pendingDamage;
  /** Frames during which the camera bounds still include the worm after its turn ended */
  public int fireDelay;
  /** Block the worm is flying to. */
  public Block targetEntity;
  /** Block the worm rests on. Null if the worm is not anchored to a block. */
  public Block platform;
  /** Label drawn above the worm */
  public TextLabel sprite;

  /**
   * ready turns false once the worm leaves play, after which render only handles fireDelay and
   * graves. obstacleAhead comes from scanGround and makes land choose a hard landing. canMoveLeft
   * and canMoveRight come from the neighbouring cells' slopes.
   */
  public boolean ready, hasLanded, obstacleAhead, canMoveLeft, canMoveRight;

  /** Last state sent over the network */
  private static int cacheX, cacheY, cacheZ, cacheDirection, cacheAngle, cacheFrame, cacheSpriteSet, cacheState;
  /**
   * These are static, so one cache serves all worms. Only the current worm sends, so the cache
   * holds whatever that worm last sent.
   */
  private static boolean cacheFlag;


  /**
   * Starts facing direction 3 with a two-digit label drawn from textures[7]. side, segment, health
   * and state stay at their defaults until placeAt sets them.
   */
  public WormSprite( int playerIndex, Texture2D texture, int width, int height,
    int x, int y, int z, int frame,
    int frameWidth, int frameHeight, int textureSize )
  {
    super( texture, width, height, x, y,
      z, frame, frameWidth, frameHeight, textureSize, true, width >> 1, height, true, null );
    this.playerIndex = playerIndex;
    direction = 3;
    sprite = new TextLabel( WormsCanvas.textures[ 7 ], false, 16, 16, 2 );
  }


  /**
   * True only when every value packed into the state packet equals the copy stored at the last
   * send.
   */
  private boolean isCacheValid() {
    // all values sent by sendState are compared with the last sent ones
    return cacheX == x && cacheY == y && cacheZ == z
      && direction == cacheDirection && cacheFlag == followGround
      && cacheAngle == angle && cacheFrame == frame && cacheSpriteSet == spriteSet && cacheState == state;
  }

  /** Sends the position, angle and animation state of the current worm when they changed. */
  public final void sendState() {
    // Other worms never send from here, because the receiving side learns about them from their
    // own phones.
    if ( WormsCanvas.networkEnabled && this == WormsCanvas.currentWorm ) {
      if ( !isCacheValid() ) {
        // frame and spriteSet share one value, with spriteSet four bits above the frame. For
        // example, frame 5 of set 2 gives 5 + 32 = 37.
        MessageQueue.enqueue( PacketCodec.newStatePacket( playerIndex, x, y, z, angle, followGround, direction, ( frame + ( spriteSet << 4 ) ), state ) );
        // The cache is updated only after the packet is queued, so the next call with the same
        // values sends nothing.
        cacheX = x;
        cacheY = y;
        cacheZ = z;
        cacheDirection = direction;
        cacheAngle = angle;
        cacheFlag = followGround;
        cacheFrame = frame;
        cacheSpriteSet = spriteSet;
        cacheState = state;
      }
    }
  }

  /** Starts state 9 when the cell under the worm has state 2. */
  public final void drownIfInWater() {
    // Snaps y to the cell's height and stops all motion. State 9 is then played out by render for
    // 32 steps before finishDeath.
    if ( Landscape.getCellState( segment ) == 2 ) {
      y = Landscape.getHeight( segment );
      setFrame( 20 + 1, false );

      state = 9;
      velocityY = 0;
      velocityX = 0;
      stateTimer = 0;
      setAngle( 0 );
      WormsCanvas.playSound( 7, 1 );
    }
  }

  /** Starts the animation played after a hard landing (state 15). */
  public final void startHardLanding() {
    // The camera is widened first so the landing stays visible. Case 15 of render then loops
    // frames 18 to 20, and the starting animFrame 19 is only the first shown frame.
    keepInView();
    state = 15;
    animFrame = 19;
    stateTimer = 0;
    bounceCount = 0;
    setFrame( animFrame, false );
    WormsCanvas.playSound( 26, 1 );
  }

  /** plays celebration animation */
  public final void startCelebrate() {
    // State 10 makes render pick a new frame from 26 upward every third step, while velocityX = 0
    // stops any walking drift.
    velocityX = 0;
    state = 10;
    animFrame = 26;
    setFrame( animFrame, false );
  }

  /** Starts a vertical jump if the worm is idle or panicking. */
  public final boolean tryStartJump() {
    // Only an idle worm (0) or a panicking one (13) may jump. Otherwise nothing changes and false
    // is returned.
    if ( ( state == 0 ) || ( state == 13 ) ) {
      // A worm on the ground looks for a block at its x to land on. A worm on a block keeps
      // whatever targetEntity already holds.
      if ( platform == null ) { targetEntity = Landscape.getObjectAt( x ); }
      // With no block target, the jump ends once the worm comes back down below its starting
      // height, because case 2 lands when targetY > y.
      targetY = y;
      state = 2;
      setFrame( 12, true );
      velocityX = 0;
      velocityY = 0;
      stateTimer = 0;
      return true;
    }
    return false;
  }


  /**
   * Only queues the jump as state 3. The actual launch happens when render reaches step 4 through
   * launchForwardJump.
   */
  public final void tryStartForwardJump() {
    if ( ( state == 0 ) || ( state == 13 ) ) {
      state = 3;
      setFrame( 12, true );
      velocityX = 0;
      velocityY = 0;
      stateTimer = 0;
    }
  }

  /** Starts the forward jump along the slope the worm stands on. */
  public final void launchForwardJump() {
    // Builds the launch speed as 20 along the slope (negated for direction 2) plus 22 at right
    // angles to it, with >>12 removing MathUtil's fixed-point scale. On flat ground this gives vx
    // ±20 and vy 22.
    setFrame( 16, true );
    int aw = 20;
    if ( direction == 2 ) { aw *= -1; }
    int vx = ( aw * MathUtil.cos( tilt ) ) >> 12;
    int vy = ( aw * MathUtil.sin( tilt ) ) >> 12;
    aw = 22;
    vx += ( ( -aw * MathUtil.sin( tilt ) ) >> 12 );
    vy += ( aw * MathUtil.cos( tilt ) ) >> 12;

    velocityX = vx;
    velocityY = vy;

    scanGround();
    // An airTime of 0 means ground was reached on the first simulated step. It is raised to 1 so
    // the division is skipped and the landing step 4 + airTime still lies ahead. Otherwise the
    // angle turns evenly toward groundLevel: from angle 0 to slope 30 over 10 steps gives 3 per
    // step.
    if ( airTime == 0 ) { rotationStep = 0; airTime = 1; } else { rotationStep = ( groundLevel - angle ) / airTime; }

    // Comes after scanGround because scanGround may set targetEntity, and detach leaves the
    // platform only when there is no block to land on.
    detach();
    // Half the flight plus 4. With airTime 10, landFrame is 9, so render shows frame 14 at step 7
    // and frame 15 at step 9.
    landFrame = 7 - 3 + ( airTime >> 1 );

    WormsCanvas.playSound( 4, 1 );
  }

  /**
   * Leaving a block without another block ahead: the worm moves back to ground depth z -40 and
   * follows the ground again.
   */
  public final void detach() {
    if ( ( platform != null ) && ( targetEntity == null ) ) {
      z = -40;
      platform = null;
      followGround = true;
    }
  }

  /**
   * Graves (12), dying worms (11) and sliding worms (6) ignore blasts. The blast strength is the
   * shot type's value 13 minus damageLoss.
   */
  public final void applyBlast( int type, boolean push, int fromX, int fromY, int damageLoss ) {
    if ( state != STATE_GRAVE && state != 11 && state != 6 ) {
        // Runs before the strength test, so even a blast too weak to matter puts the worm back in
        // its base pose. A bouncing worm keeps its state, because resetState returns early for it.
        resetState();
        int netDamagePossibility = Shot.getTypeValue( type, 13 ) - damageLoss;
        if ( netDamagePossibility < 1 ) {
            return;
        }
        if ( push ) {
          // The push comes from the blast point, with the worm's y raised by four times
          // halfHeight.
          Vec3 ag = WormsCanvas.pushDirection( fromX, fromY + ( halfHeight << 2 ), 0 );
          if ( WormsCanvas.gameMode == 1 ) {
            // gameMode 1 scales by 2^-21. Other modes take >>21 minus >>23, about three quarters
            // of that: a product of 8388608 gives 4 - 1 = 3.
            velocityX = ag.x * netDamagePossibility >> 21;
            velocityY = ag.y * netDamagePossibility >> 21;
          } else {
            int pushX = ag.x * netDamagePossibility;
            int pushY = ag.y * netDamagePossibility;
            velocityX = ( pushX >> 21 ) - ( pushX >> 23 );
            velocityY = ( pushY >> 21 ) - ( pushY >> 23 );
          }
          // y grows upward (gravity lowers it), so negative speeds are cleared and a blast never
          // drives the worm down into the ground.
          if ( velocityY < 0 ) {
            velocityY = 0;
          }
          // Bouncing starts only if some speed is left after scaling and clamping.
          if ( velocityX != 0 || velocityY != 0 ) {
            state = STATE_BOUNCING;
            setFrame( 14, false );
          }
          // Unlike detach, this leaves a block even when targetEntity is set.
          if ( platform != null ) {
            z = -40;
            platform = null;
            followGround = true;
          }

        }
        // One point per 1024 of strength, so 5120 gives 5 points, or 10 with doubleDamage.
        int damage = netDamagePossibility >> 10;
        if ( WormsCanvas.doubleDamage ) { damage = damage << 1; }

        if ( WormsCanvas.gameMode == 1 ) {
          // the phone whose turn it is deals the damage and sends it
          if ( !WormsCanvas.networkEnabled || WormsCanvas.isComputerTurn ) {
            return;
          }
          // Health drops at once here, the label is redrawn, and a packet carries the new value,
          // instead of the slow drain used in other modes.
          health -= damage;
          if ( health < 1 ) {
            health = 0;
            startDying();
          }
          setHealth( health );
          if ( WormsCanvas.networkEnabled ) { MessageQueue.enqueue( PacketCodec.newHealthPacket( playerIndex, health ) );}
          keepInView();
          return;
        }
        // In other modes damage piles up and render removes it one point per idle frame.
        pendingDamage += damage;
    }
  }

  /** Simulates the flight with the current speed until the worm hits the ground or a block. */
  public final void scanGround() {
    // Moves a copy of the position step by step with the current speed and a gravity of 5 per
    // step, counting steps in airTime. The worm itself does not move. The loop ends only on
    // reaching the ground or the top of a block.
    airTime = 0;
    int tx = x;
    int ty = y;
    int delayvx = velocityX;
    int delayvy = velocityY;
    obstacleAhead = false;


    while ( true ) {
      tx += delayvx;
      ty += delayvy;
      delayvy -= 5;
      groundY = Landscape.getHeightAt( tx );
      Block ent;
      if ( ( ent = Landscape.getObjectAt( tx ) ) != null ) {
        // Blocks of kind 7 undo this step's x move, so the simulated path does not advance through
        // them.
        if ( ent.kind == 7 ) tx -= delayvx;
        int localGround = groundY + ent.topOffset;
        int dy = ty - localGround;
        // Lands on the block when its top lies between the current y and the next drop: dy > 0
        // means the path is still above the top, and dy <= -delayvy means the next step crosses
        // it. For example, with delayvy -12 and dy 8 it lands.
        if ( dy <= -delayvy && dy > 0 ) {
          targetY = localGround;
          targetX = tx;
          targetEntity = ent;
          // A block landing keeps angle 0 and leaves groundLevel unchanged.
          followGround = false;
          setAngle( 0 );
          return;
        }
      }
      // Below the ground. A drop of more than 256 from the starting y sets obstacleAhead, which
      // makes land play the hard landing.
      if ( groundY > ty ) {
        targetX = tx;
        targetY = groundY;
        groundLevel = Landscape.getSlopeAt( targetX );

        if ( y - targetY > 256 ) {
          obstacleAhead = true;
          return;
        }
        return;
      }
      airTime++;
    }
  }

  /** Starts the backward jump with a full turn in the air. */
  public final void launchBackJump() {

    // Uses angle 0 rather than tilt, so the jump ignores the slope: 14 backward (vx -14 facing
    // direction 3, +14 facing 2) and 40 upward.
    setFrame( 16, true );
    int aim = -14;
    if ( direction == 2 ) { aim = 14; }
    int vx = ( aim * MathUtil.cos( 0 ) ) >> 12;
    int vy = ( aim * MathUtil.sin( 0 ) ) >> 12;
    aim = 40;
    vx += ( ( -aim * MathUtil.sin( 0 ) ) >> 12 );
    vy += ( aim * MathUtil.cos( 0 ) ) >> 12;

    velocityX = vx;
    velocityY = vy;

    scanGround();
    // One full turn spread over the flight. With airTime 24 that is 15 degrees per step, and the
    // sign is flipped for direction 2 below.
    if ( airTime == 0 ) { rotationStep = 0; airTime = 1; } else { rotationStep = 360 / airTime; }

    // Depth -100 is the depth land uses for a worm resting on a block.
    if ( targetEntity != null ) { z = -100; }

    if ( direction == 2 ) {
      rotationStep = -rotationStep;
    }

    landFrame = 7 - 3 + ( airTime >> 1 );
    detach();

    setAngle( 0 );
    WormsCanvas.playSound( 4, 1 );
  }

  public final void planLanding() {
    // A vertical jump starts at speed 50. With gravity 5, the height fromY is reached when 2.5t² -
    // 50t + fromY = 0, so t = (50 ± √(2500 - 10·fromY)) / 5. hitFrame is the rising crossing and
    // endFrame the falling one, each plus the 4 wind-up steps. For fromY 160 the root is 30,
    // giving hitFrame 8 and endFrame 20.
    velocityY = 50;
    if ( targetEntity != null ) {

      int fromY = Block.blockScale( targetEntity.kind, 2 );

      int root = WormsCanvas.sqrtApprox( 2500 + ( -5 * fromY * 2 ) );
      hitFrame = 4 + ( root - 50 ) / -5;
      endFrame = 4 + ( -root - 50 ) / -5;
      z = -100;
      targetY = y + fromY;
      followGround = false;
    } else if ( platform == null ) { followGround = true; }
    WormsCanvas.playSound( 4, 1 );
  }


  /**
   * Queues the backward jump as state 4. launchBackJump runs at render step 4.
   */
  public final void tryStartBackJump() {
    if ( ( state == 0 ) || ( state == 13 ) ) {
      state = 4;

      setFrame( 12, true );
      velocityX = 0;
      velocityY = 0;
      stateTimer = 0;
    }
  }

  /**
   * Places the worm at the given position for the given side, resets its state
   * and puts it on a block when one is in the cell. */
  public final void placeAt( int mx, int gy, int side ) {
    // Side 1 faces direction 2 and aims at 315. Side 0 faces direction 3 and aims at 45.
    this.side = side;
    setPosition( mx, gy, -40 );
    // The links are cleared before updateTerrain removes the worm from its old cell and adds it to
    // the new one.
    next = null;
    prev = null;
    updateTerrain();
    if ( side == 1 ) direction = 2; else direction = 3;
    setFrame( 1, true );
    if ( side == 0 ) aimAngle = 45;
    else aimAngle = 315;

    aimSin = MathUtil.cos( aimAngle );
    aimCos = MathUtil.sin( aimAngle );
    segment = WormsCanvas.cellAt( mx );
    targetEntity = null;
    platform = null;
    Block ent;
    // If the cell holds a block, the worm stands on it at its top, offset by half its width, at
    // depth -100.
    if ( ( ent = Landscape.getObjectInCell( segment ) ) != null ) {
      platform = ent;
      setPosition( mx + ( ent.width >> 1 ), gy + ent.topOffset, -100 );
      followGround = false;
    } else
    { followGround = true; }

    setHealth( FULL_HEALTH );
    spriteSet = 0;
    fireDelay = 0;
    pendingDamage = 0;
    bounceCount = 0;
    shotCharge = 0;
    velocityY = 0;
    velocityX = 0;
    stateTimer = 0;
    // Restores texture set 0 so it matches the spriteSet = 0 set just above.
    super.setTextureAndSize( WormsCanvas.textures[ 5 ], 64, 64, 256 );
    obstacleAhead = false;
    hasLanded = false;
    savedX = 10000;		//10000 is "no valid position saved"

    // savedX was just set to 10000, so resetState leaves x alone here.
    resetState();

    ready = true;
    state = 0;
    // A steep starting cell can switch the worm to sliding straight away.
    checkSlopeFall();
    updateBuffers();
  }

  /**
   * The label always shows at least two digits: 5 becomes "05" and 99 stays "99".
   */
  public final void setHealth( int amount ) {
    health = amount;
    sprite.reset();
    String str = Integer.toString( amount );
    if ( amount < 10 ) { str = "0" + str; }
    sprite.setText( str, 1 );
  }

  /**
   * While idle, counts stateTimer down to 0, then keeps showing frame 0 with aiming applied.
   */
  public final void tickIdle(){
    if (state==0) {
      if (stateTimer>0) {
        --stateTimer;
      }
      else {
        setFrame(0,true);
      }
    }
  }

  /**
   * sm is the landing y. remove = true means landing on platform, which must already be set, at
   * depth -100. false means landing on the ground at depth -40.
   */
  public final void land( int sm, boolean remove ) {
    if ( WormsCanvas.tutorialActive ) {
      if ( state == 3 ) {WormsCanvas.triggerTutorial( 3 );} else if ( state == 4 ) {WormsCanvas.triggerTutorial( 4 );}
    }
    y = sm;
    if ( remove ) {
      z = -100;
      setAngle( 0 );
      if ( WormsCanvas.networkEnabled ) {
        if ( this == WormsCanvas.currentWorm ) { MessageQueue.enqueue( PacketCodec.newLandOnBlockPacket( x ) ); }
      }
      if ( platform.kind == 0 ) { WormsCanvas.triggerTutorial( 8 ); }
    } else {
      z = -40;
      super.updateHeight();
      if ( WormsCanvas.networkEnabled ) {
        MessageQueue.enqueue( PacketCodec.newPositionPacket( playerIndex, x, sm ) );
      }

    }
    // Lets the AI react once a backward jump has landed.
    if ( state == 4 ) { AiController.onStateChange( this, 4 ); }

    // By operator precedence, a block landing is always soft. A ground landing is soft only when
    // no large drop was seen and the worm falls no faster than 75 per step.
    if ( !obstacleAhead && velocityY >= -75 || remove ) {
      state = 5;

      setFrame( 17, false );
      stateTimer = 0;
    } else { startHardLanding(); }
    WormsCanvas.vibrate(false);

    velocityX = 0;
    velocityY = 0;


    // Speeds are cleared before the cell update, so checkSlopeFall and drownIfInWater can still
    // replace state 5. The landing sound plays only if state 5 survives them.
    super.setPosition( x, y, z );
    updateTerrain();

    checkSlopeFall();
    drownIfInWater();

    if ( state == 5 ) {
      WormsCanvas.playSound( 5, 1 );
    }
  }

  /**
   * State 7. scanGround fills groundY, and render lands the worm once the ground rises above y.
   */
  public final void startFalling() {
    resetState();
    state = STATE_FALLING;
    velocityX = 0;
    velocityY = 0;
    setFrame( 16, true );
    platform = null;
    scanGround();
    z = -40;
    followGround = true;
    if ( WormsCanvas.networkEnabled ) {
      MessageQueue.enqueue( PacketCodec.newStartFallingPacket( playerIndex ) );
    }
  }

  /**
   * State 16 is handled in render's branch for worms not ready, which drops the grave until it
   * meets the ground.
   */
  public final void startSink() {
    state = STATE_GRAVE_FALLING;
    velocityX = 0;
    velocityY = 0;
    platform = null;
    z = -40;
    followGround = true;
  }

  /** Starts sliding when the slope under the worm is too steep. */
  public final void checkSlopeFall() {
    // A slope above 65 pushes the worm left at 12 per step, and one below -65 pushes it right.
    // Case 6 of render keeps it sliding until the slope is back within ±65.
    boolean slide = false;
    if ( tilt > 65 ) {
      velocityX = -12;
      slide = true;
    } else if ( tilt < -65 ) {
      velocityX = 12;
      slide = true;
    }

    if ( slide ) {
      velocityY = 0;
      platform = null;
      state = 6;
      setFrame( 15, false );
      followGround = true;
      WormsCanvas.playSound( 27, 1 );
    }
  }




  /**
   * Case 11 of render holds frame 30 until stateTimer passes 30, then shows 31 with a sound. Since
   * stateTimer is not reset, the next step already turns the worm into a grave.
   */
  public final void startDying() {
    state = 11;
    setFrame( 20 + 10, false );
    velocityY = 0;
    velocityX = 0;
  }

  public final void setAngle( int a ) {
    // Also fills cosBuffer and sinBuffer from MathUtil values of the new angle.
    super.setAngle( a );
    cosBuffer = MathUtil.sin( a );
    sinBuffer = MathUtil.cos( a );
  }

  /** Removes the worm from play and updates the team's counter. */
  public final void removeFromPlay( boolean resetSky )
  {
    // Uses the team counter 7 for this side. When it drops below 1, the other side is passed to
    // endGame and nothing else here runs.
    WormsCanvas.decrementCounter( side, 7 );

    ready = false;


    if ( WormsCanvas.getCounter( side, 7 ) < 1 ) {
      WormsCanvas.endGame( ( side == 0 ? 1 : 0 ), WormsCanvas.textStrings[ 55 ] );
      return;
    }

    // The turn ends if the worm that is playing leaves play during phase 0.
    if ( this == WormsCanvas.currentWorm && WormsCanvas.phase == 0 ) { WormsCanvas.endWormAction(); }
    if ( CameraController.camState == 0 ) { CameraController.enterTrackingMode( true ); }
    // Graves (resetSky true) stay registered in their cell. Drowned or fallen worms are removed
    // from it.
    if ( !resetSky ) {
      Landscape.removeFromCell( this, segment, true );
    }


    // render keeps the worm in the camera bounds for 40 more frames.
    fireDelay = 40;
  }

  /** Extends the camera bounds to the worm's area. */
  public final void keepInView() {
    // The box spans x ± halfWidth horizontally and y up to y + 2·halfHeight vertically.
    CameraController.expandBounds( x - halfWidth, y + ( halfHeight << 1 ), x + halfWidth, y );
  }

  public final void startPanic() {
    // Panic never overrides a grave or a dying worm.
    if ( state == STATE_GRAVE || state == 11 ) return;
    state = 13;
    animFrame = 25;
    velocityX = 0;
    bounceCount = 0;
    setFrame( animFrame, false );
    WormsCanvas.playSound( 28, 1 );
  }

  /**
   * An explosion is spawned at the worm, then it becomes a static grave at depth -42.
   * removeFromPlay(true) keeps it in its cell so it stays drawn.
   */
  public final void becomeGrave()
  {
    WormsCanvas.spawnExplosion( 0, side, 1, x, y, z, 0, false );
    state = STATE_GRAVE;
    setFrame( 20 + 18 + 1, false );
    z = -42;
    removeFromPlay( true );
    if ( WormsCanvas.networkEnabled ) {
      MessageQueue.enqueue( PacketCodec.newGravePacket( playerIndex, x, y ) );
    }
  }

  /** Ends the sequence of state 9 and removes the worm from play. */
  public final void finishDeath() {
    // Ends a drowning: the worm leaves its cell, bubbles appear and, with networking, the other
    // phone is told.
    removeFromPlay( false );
    WormsCanvas.spawnBubbles( x, y + 10 );
    if ( WormsCanvas.networkEnabled ) {
      MessageQueue.enqueue( PacketCodec.newFinishDeathPacket( playerIndex, x, y ) );
    }
  }

  /** Renders the worm and advances its state. */
  public final void render( Graphics3D g3d ) {
    // Worms out of play only keep the camera on them while fireDelay lasts, draw their grave and
    // drop falling graves.
    if ( !ready )
    {
      if ( fireDelay > 0 ) {
        keepInView();
        --fireDelay;
      }
      if ( state == STATE_GRAVE ) {
        super.render( g3d );
        return;
      }
      if ( state == STATE_GRAVE_FALLING ) {
        super.render( g3d );
        // A grave falls with gravity 5 per frame until the ground is above it, then snaps to the
        // ground and stops.
        y += velocityY;
        velocityY -= 5;
        int groundHeight = Landscape.getHeightAt( x );
        if ( groundHeight > y ) {
          y = groundHeight;
          setPosition( x, y, -42 );
          state = STATE_GRAVE;
        }
      }
      return;
    }

    // Removes one point of pending damage per idle frame. Health 0 also enters here, so an idle
    // worm at 0 starts dying. With 10 pending, health falls over 10 frames and only one packet is
    // sent, at the end.
    if ( ( pendingDamage > 0 && health > 0 ) || ( health == 0 ) ) {
      if ( state == 0 && WormsCanvas.gameMode != 1 ) {
        --pendingDamage;

        health--;
        if ( health < 1 ) { health = 0; startDying(); }
        setHealth( health );
        if ( WormsCanvas.networkEnabled && pendingDamage == 0 ) {
          MessageQueue.enqueue( PacketCodec.newHealthPacket( playerIndex, health ) );
        }
        keepInView();
      }
    }
    // Idle worms and graves lying more than 255 outside the camera bounds skip drawing and
    // everything after it.
    if ( state == 0 || ( state == STATE_GRAVE ) ) {
      if ( ( x + 255 < CameraController.leftBound ) || ( ( x - 255 ) > CameraController.rightBound ) ) {
        return;
      }
    }
    super.render( g3d );
    if ( !ready )
    {
    	return;
    }

    // The health label is hidden after hasLanded, in gameState 11 and at 0 health.
    if ( !hasLanded ) {
      if ( WormsCanvas.gameState != 11 ) {
        if ( health > 0 ) {
          sprite.draw( x, y + ( 5 << 5 ), 0 );
          sprite.render( g3d );
        }
      }
    }
    // the computer's own worm is not moved here
    if ( WormsCanvas.gameMode == 1 && WormsCanvas.isComputerTurn && WormsCanvas.currentWorm == this );

    else {
      x += velocityX;
      y += velocityY;

      // Beyond ±3072 the worm falls out of the world. It is not pushed back, and the fall later
      // ends its play once y reaches 0.
      if ( x < -3072 || x > 3072 ) {
        if ( state == STATE_BOUNCING ) { WormsCanvas.playSound( 26, 1 ); }
        state = STATE_FALLING;
        setFrame( 16, true );
      }
      groundY = Landscape.getHeightAt( x );
      // Crossing into a new cell while off a block is blocked by a too steep neighbour or a kind 7
      // block. Idle worms step back, and a kind 7 block pushes back any state. Other blocked
      // states keep moving but keep their old cell.
      if ( platform == null ) {
        int seg = WormsCanvas.cellAt( x );
        if ( seg != segment ) {
          boolean smash_lock = false;
          {
            Block ent;
            if ( ( ent = Landscape.getObjectInCell( seg ) ) != null ) {
              if ( ent.kind == 7 ) { smash_lock = true; }
            }
          }
          if ( ( velocityX < 0 && !canMoveLeft ) || ( velocityX > 0 && !canMoveRight ) || smash_lock ) {
            if ( ( state == 0 ) || ( smash_lock ) ) { x -= velocityX; }
          } else {
            updateTerrain();
            if ( state == 0 ) {
              checkSlopeFall();
              drownIfInWater();
            }
          }
        }
      } else if ( state == 0 ) {
        int seg = WormsCanvas.cellAt( x );
        if ( seg != segment ) { updateTerrain(); }
        int mx = platform.x;
        int width = platform.width;
        if ( x < mx - 8 || x > mx + width + 8 ) {
          startFalling();
        }
      }
      boolean updateOnline = false;
      switch ( state ) {
        case 0://NORMAL

          updateOnline = true;
          checkCratePickups( false );
          // Halving acts as friction: 16, 8, 4, 2, 1, 0. -1 is cleared by hand because -1 >> 1
          // stays -1.
          velocityX = velocityX >> 1;
          if ( velocityX == -1 ) velocityX = 0;
          super.setPositionX( x );
          break;

        case 1://TURNING

          updateOnline = true;
          checkCratePickups( false );
          // Turning lasts 3 frames, then the worm is idle again.
          stateTimer++;
          if ( stateTimer == 3 ) {
            stateTimer = 0;
            state = 0;
            setFrame( 0, true );
          }

          break;
        case 2://JUMP

          updateOnline = true;
          stateTimer++;
          // Step 1 shows the crouch, step 4 launches through planLanding, and later steps apply
          // gravity.
          if ( stateTimer == 1 ) { setFrame( 13, true ); }

          if ( stateTimer == 4 ) {

            setAngle( 0 );
            setFrame( 14, true );
            planLanding();
          }
          else if ( stateTimer > 4 ) {
            velocityY -= 5;
            if ( targetEntity != null ) {
              // Lands on the block only at endFrame, the falling crossing of the block's height.
              // The hitFrame check rules out the rising crossing.
              if ( ( stateTimer > hitFrame ) && ( stateTimer == endFrame ) ) {
                platform = targetEntity;
                targetEntity = null;
                land( targetY, true );
              }
            } else if ( targetY > y ) { land( targetY, platform != null ); }
          }
          super.setPosition( x, y, z );

          break;

        case 3:  //forward jump

          updateOnline = true;
          stateTimer++;
          if ( stateTimer == 1 ) { setFrame( 13, true ); }

          if ( stateTimer == 4 ) {
            launchForwardJump();
          } else if ( stateTimer > 4 ) {
            velocityY -= 5;
            // The landing step is fixed by the earlier simulation, which used the same speeds and
            // gravity, instead of being detected by collision.
            if ( stateTimer == 4 + airTime ) {
              boolean remove = false;
              if ( targetEntity != null ) {
                remove = true;
                platform = targetEntity;
                targetEntity = null;
              }
              land( targetY, remove );
            }

            if ( stateTimer == landFrame - 2 ) { setFrame( 14, true ); } else if ( stateTimer == landFrame ) { setFrame( 15, true ); }
            angle += rotationStep;
            super.setAngle( angle );
          }
          super.setPosition( x, y, z );

          break;
        case 4:  //backward jump
          updateOnline = true;
          stateTimer++;
          if ( stateTimer == 1 ) { setFrame( 13, true ); }

          if ( stateTimer == 4 ) {
            launchBackJump();
          } else if ( stateTimer > 4 ) {
            velocityY -= 5;
            if ( stateTimer == 4 + airTime ) {
              boolean remove = false;
              if ( targetEntity != null ) {
                remove = true;
                platform = targetEntity;
                targetEntity = null;
              }
              land( targetY, remove );
              // Breaks before the rotation, so the angle reset made by land is kept.
              break;
            }
            { angle += rotationStep; super.setAngle( angle ); }
          }
          super.setPosition( x, y, z );

          break;

        case 5: //Land.

          checkCratePickups( false );
          keepInView();
          updateOnline = true;
          stateTimer++;
          // The landing pose lasts 5 frames. A worm that landed on a block then notifies the AI.
          if ( stateTimer > 4 ) {
            stateTimer = 0;
            state = 0;
            setFrame( 1, true );

            if ( platform != null ) {
              AiController.onStateChange( this, 3 );
            }

          }

          break;
        case 6://Slides
          checkCratePickups( false );
          keepInView();
          updateOnline = true;
          super.setPositionX( x );
          super.setAngle( 0 );
          // Sliding stops once the slope is within ±65, and the new cell is checked for state 2.
          if ( tilt < 65 && tilt > -65 ) {

            state = 0;
            setFrame( 1, true );
            drownIfInWater();
          }
          break;

        case STATE_FALLING:
          keepInView();
          updateOnline = true;

          velocityY -= 5;
          // Falls until the ground rises above y. If y reaches 0 first, in mode 0 or when
          // networked, the worm leaves play as state 14.
          if ( groundY > y ) {
            land( groundY, false );
          }
          if ( y <= 0 && ( WormsCanvas.gameMode == 0 || WormsCanvas.networkEnabled ) ) {
            state = 14;

            removeFromPlay( false );
            if ( WormsCanvas.networkEnabled ) { MessageQueue.enqueue( PacketCodec.newDeadPacket( playerIndex ) ); }
          }

          super.setPosition( x, y, z );


          break;

        case STATE_BOUNCING:
          keepInView();
          updateOnline = true;

          velocityY -= 5;
          // The sprite is turned to point along its current velocity.
          super.setAngle( WormsCanvas.angleBetween( velocityX, velocityY, 0, 0 ) );
          // Looks one step ahead, so the worm lands before its next move would take it under the
          // ground.
          if ( groundY > y + velocityY ) {

            land( groundY, false );
          }
          // event when the worm leaves the world bounds in this step
          if ( ( x < -3072 ) && ( x - velocityX >= -3072 ) || ( ( x > 3072 ) && ( x - velocityX <= 3072 ) ) ) {
            WormsCanvas.playSound( 26, 1 );
          }
          break;
        case 9:
          keepInView();
          updateOnline = true;
          stateTimer++;
          // For 30 steps frames 21 and 22 alternate every 2 steps while the worm sinks in z and
          // particles spawn; steps 2 and 3 give frame 22. Frames 23 and 24 follow, then
          // finishDeath runs in mode 0 or when networked.
          if ( stateTimer < 30 ) {
            setFrame( 20 + 1 + ( ( stateTimer >> 1 ) & 1 ), false );
            z += 2;
            WormsCanvas.spawnParticles( 1, 3, x, y + 10, -20, 20, 10, 30, true, false );
          } else if ( stateTimer < 30 + 1 + 1 ) {
            setFrame( 20 + 3 + ( stateTimer - 30 ), false );
          }
          else if ( WormsCanvas.gameMode == 0 || WormsCanvas.networkEnabled ) {
            finishDeath();
          }


          break;
        case 10://Celebration

          updateOnline = true;
          stateTimer++;
          // Every third step a new frame is drawn from 26 upward using WormsCanvas.randomInt(3).
          if ( stateTimer > 2 ) {
            stateTimer = 0;
            setFrame( 20 + 6 + WormsCanvas.randomInt( 3 ), false );
          }

          break;
        case 11://dying

          keepInView();
          updateOnline = true;
          stateTimer++;
          if ( ( ( animFrame == 40 - 10 ) && ( stateTimer > 5 + 25 ) ) || ( ( animFrame != 40 - 10 ) && ( stateTimer > 6 ) ) ) {
            animFrame++;
            if ( animFrame == 31 ) WormsCanvas.playSound( 6, 1 );
            if ( animFrame > 40 - 9 ) {
              if ( WormsCanvas.gameMode == 0 || WormsCanvas.networkEnabled ) {
                becomeGrave();
              }
            } else { setFrame( animFrame, false ); }
          }
          break;


        case 13://panic animation

          updateOnline = true;
          stateTimer++;

          if ( stateTimer > 1 ) {
            stateTimer = 0;
            // Frames run 25, 29, 46, 47, then repeat 46 and 47. Each wrap counts a loop, and after
            // the fourth the worm is idle again unless gameState is 11. The return skips
            // sendState.
            if ( animFrame == 25 ) { animFrame = 29; } else if ( animFrame == 29 ) { animFrame = 46; } else { animFrame++; }
            if ( animFrame > 47 ) {
              animFrame = 46;
              bounceCount++;
              if ( bounceCount > 3 ) {
                if ( WormsCanvas.gameState != 11 ) {
                  state = 0;
                  setFrame( 1, true );
                  return;
                }
              }
            }
            setFrame( animFrame, false );
          }
          break;
        case 15: //after a hard landing

          keepInView();
          updateOnline = true;

          stateTimer++;
          // stateTimer cycles 1, 2, 3, 0, showing frames 19, 20, 19, 18, and each wrap counts a
          // loop. After 5 loops the worm is idle, the camera tracks again and 10 damage points are
          // set for render to drain.
          if ( bounceCount < 5 ) {
            if ( stateTimer > 3 ) { stateTimer = 0; bounceCount++; }
            if ( stateTimer < 3 )
            { setFrame( 18 + ( stateTimer ), false ); }
            else
            { setFrame( 19, false ); }
          } else {
            state = 0;
            setFrame( 1, true );
            if ( CameraController.camState == 0 || CameraController.camState == 3 ) {
              CameraController.enterTrackingMode( true );
              if ( WormsCanvas.networkEnabled ) {
                if ( WormsCanvas.currentWorm == this ) { MessageQueue.enqueue( PacketCodec.newPacket( 154 ) ); }
              }
            }
            pendingDamage = 10;
          }
          break;

        default:
          break;
      }
      if ( updateOnline )
      { sendState(); }
    }
  }


  /** Lets the dropped crates check whether the worm picks them up. */
  public final void checkCratePickups( boolean crateExplosive ) {
    // Skipped when pending damage will kill the worm. Otherwise all 10 crate slots are checked
    // from index 9 down to 0.
    if ( ( health - pendingDamage ) < 1 ) { return; }
    int i = 10;
    while ( --i >= 0 ) {
      Crate crate;
      if ( ( crate = WormsCanvas.crates[ i ] ).dropped ) {
        crate.checkPickup( this, crateExplosive );
      }
    }
  }

  /** Frames 0-15 use texture 5, frames 16-31 texture 6 and frames from 32 on texture 9.
   *
   *  @param frame number of the frame
   *  @param enableAiming whether frames for a tilted worm are chosen while idle or turning
   */
  public final void setFrame( int frame, boolean enableAiming ) {
    // animFrame keeps the unadjusted number. While idle or turning with aiming on, a tilt past 30
    // degrees adds 4 or 8 to the frame depending on direction: frame 1 becomes 9 when facing 3
    // with angle above 30.
    animFrame = frame;

    if ( enableAiming && ( ( state == 0 ) || ( state == 1 ) ) ) {


      if ( direction == 3 && angle < -30 || direction == 2 && angle > 30 ) { frame += 4; } else if ( direction == 3 && angle > 30 || direction == 2 && angle < -30 ) { frame += 8; }
    }

    // A texture is switched only when the set changes. Frame 39, for example, becomes frame 7 of
    // set 2.
    if ( frame > 31 ) {
      if ( spriteSet != 2 ) { super.setTextureAndSize( WormsCanvas.textures[ 9 ], 64, 64, 256 ); spriteSet = 2; }
      frame -= 32;
    } else if ( frame > 15 ) {
      if ( spriteSet != 1 ) { super.setTextureAndSize( WormsCanvas.textures[ 6 ], 64, 64, 256 ); spriteSet = 1; }
      frame -= 16;
    } else {
      if ( spriteSet != 0 ) {
        super.setTextureAndSize( WormsCanvas.textures[ 5 ], 64, 64, 256 );
        spriteSet = 0;
      }
    }
    // The frame is mirrored when facing direction 2.
    super.setFrame( frame, direction == 2, true );
  }

  /** Moves the worm to the landscape cell at its x position and updates slope and movement limits. */
  public final void updateTerrain() {
    // Re-registers the worm in the cell at its x. The last cell, 47, and cell 0 block movement
    // past them, and each neighbour blocks it when its slope passes ±90.
    Landscape.removeFromCell( this, segment, true );
    segment = WormsCanvas.cellAt( x );
    Landscape.addToCell( this, segment, true );
    tilt = Landscape.getSlope( segment );
    if ( segment == 0 ) {
      canMoveLeft = false;
    } else {
      canMoveLeft = ( Landscape.getSlope( segment - 1 ) > -90 );
    }
    if ( segment >= 47 ) {
      canMoveRight = false;

    } else {
      canMoveRight = ( Landscape.getSlope( segment + 1 ) < 90 );
    }

  }

  public final void showResult( boolean win ) {
    // Shows the win or lose picture from texture 8, mirrored for side 1. It saves x in savedX and
    // stands the worm at the middle of its platform, which must be set.
    setAngle( 0 );
    if ( win ) {
      super.setVertexPositions( 144, 160, 72, 160, false );
      super.setTexCoords( WormsCanvas.textures[ 8 ], 128, 128, 223, 223, side == 1, false );
    } else {
      super.setVertexPositions( 192, 160, 96, 140, false );
      super.setTexCoords( WormsCanvas.textures[ 8 ], 0, 128, 128, 223, side == 1, false );
    }
    updateBuffers();
    savedX = x;
    super.setPosition( platform.x + ( platform.width >> 1 ), y, z );
    shotCharge = 0;
    velocityX = 0;
  }

  /** Puts a grave back on the ground under it. */
  public final void resetGrave() {
    // Only y changes. The sprite is repositioned later, for example by refreshPlacement.
    y = Landscape.getHeightAt( x );
  }

  public final void refreshPlacement() {
    // Runs the current position through setPosition again so the sprite matches x, y and z.
    setPosition( x, y, z );
  }

  /** Brings the worm back to its base state */
  public final void resetState() {
    // Geometry and texture set 0 are always restored. Only a bouncing worm keeps its state and
    // skips the rest.
    super.setVertexPositions( 96, 96, 48, 96, false );
    super.setTextureAndSize( WormsCanvas.textures[ 5 ], 64, 64, 256 );
    if ( state == STATE_BOUNCING ) return;
    state = 0;
    animFrame = 1;
    setFrame( animFrame, false );
    hasLanded = false;
    // restore the position saved by showResult
    if ( savedX != 10000 ) { x = savedX; }
    savedX = 10000;
    updateBuffers();
  }

  /**
  * @param dir value 2 or 3; turns the aim angle by 20 degrees, mirrored for side 1 */
  public final void adjustAim( int dir ) {
    int d = dir;
    // For side 1 the two directions swap, so the same input turns the aim the other way.
    if ( side == 1 ) { if ( d == 2 ) { d = 3; } else d = 2; }
    // Side 0 stays within 0 to 90 and side 1 within 270 to 360. From 45, direction 2 gives 25,
    // then 5, then clamps at 0.
    if ( d == 2 ) {
      aimAngle -= 20;
      if ( side == 0 ) {
        if ( aimAngle < 0 ) { aimAngle = 0; }
      } else if ( aimAngle < 270 ) { aimAngle = 270; }
    } else {
      aimAngle += 20;
      if ( side == 0 ) {
        if ( aimAngle > 90 ) { aimAngle = 90; }
      } else if ( aimAngle > 360 ) { aimAngle = 360; }
    }
    aimSin = MathUtil.cos( aimAngle );
    aimCos = MathUtil.sin( aimAngle );
    // Only the display for the current mode is refreshed: the homing rig, or the aim rig with or
    // without power.
    if ( WormsCanvas.homingMode ) {
      WormsCanvas.homingRig.setAngle( WormsCanvas.currentWorm.aimAngle );
    } else if ( WormsCanvas.targetTeam == 0 ) {
      WormsCanvas.aimRigAndPowerUpdate();
    } else if ( WormsCanvas.targetTeam == 1 ) {
      WormsCanvas.aimRigUpdate();
    }
  }

  public final void chargePower() {

    // Adds 2 per call up to 64. The aim rig receives double, 0 to 128. While below the cap, shots
    // whose type value 7 is 0 also turn a step, in a direction that depends on side.
    shotCharge += 2;
    if ( shotCharge > 64 ) {
      shotCharge = 64;
    }
    else if ( Shot.getTypeValue( WormsCanvas.shot.type, 7 ) == 0 ) {
      WormsCanvas.shot.rotate( side == 0 ? 1 : -1 );
    }
    WormsCanvas.aimRig.updatePower( shotCharge << 1 );
    if ( WormsCanvas.homingMode ) {
      // The sound plays only on the first call of a charge, when shotCharge has just reached 2.
      if ( shotCharge == 2 ) { WormsCanvas.playSound( 18, 1 ); }
      WormsCanvas.homingRig.updatePower( shotCharge );
    }
  }


  public final void steer( int dir ) {
    // Steering interrupts panic and brings the worm back to idle first.
    if ( state == 13 )
    {
      state = 0;
      animFrame = 0;
    }
    if ( state != 0 ) { return; }
    if ( platform == null ) {
      // Off a block, steer refuses to walk into a slope past ±90.
      if ( dir == 2 && tilt < -90 ) { return; }
      if ( dir == 3 && tilt > 90 ) { return; }
    }

    int oldDirection = direction;
    direction = dir;
    // A new direction only starts the 3-frame turn. The worm moves on later calls.
    if ( dir != oldDirection ) {
      state = 1;
      stateTimer = 0;

      setFrame( 3, true );
      return;
    }
    // Every second call moves the walk cycle on through frames 0, 1, 2. Speed follows the frame
    // (16, 8, 4) and is negated for direction 2, and render's halving slows it between steps.
    stateTimer += 1;
    if ( stateTimer > 1 ) {
      stateTimer = 0; animFrame++;

      if ( animFrame > 2 ) { animFrame = 0; WormsCanvas.triggerTutorial( 2 ); }
      setFrame( animFrame, true );
    }

    switch ( animFrame ) {
      case 0:
        velocityX = 16;
        break;
      case 1:
        velocityX = 8;
        break;
      case 2:
        velocityX = 4;
        break;
    }
    if ( dir == 2 ) { velocityX = -velocityX; }
  }
}
