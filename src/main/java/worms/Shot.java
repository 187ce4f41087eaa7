/*
 * Models a projectile whose behaviour comes from a 15-column row of TYPE_DATA, advanced one step
 * per frame inside render(). configure() loads the row, frame and countdown. launch() turns angle
 * and power into velocities scaled by 64 and calls fire(). fire() runs predictLanding() to
 * pre-simulate ballistic shots, then makes the camera follow the shot or pan to the predicted
 * impact. render() moves the shot, applies gravity and wind, and dispatches on motionType: 0
 * explodes after the predicted number of frames, 1 and 5 bounce, 2 runs along the ground, 3 flies
 * at a fixed speed along its angle, and 4 turns type 6 into a stationary type -6 effect. destroy()
 * ends the shot and, for type 3, relaunches five shared fragments as type 4.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Shot extends GroundSprite {

    // 15 values per type; configure() shows which columns are read
    public static final int[] TYPE_DATA = {
            64, 64, 0, 0, 0, 2, 1, 0, 1, 0, 0, 1, 2, 50000, 60000,
            96, 96, 1, 1, 1, 2, 0, 2, 0, 0, 1, 0, 0, 28000, 18000,
            64, 64, 0, 0, 0, 2, 1, 2, 0, 0, 0, 1, 2, 28000, 15000,
            96, 96, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 2, 35000, 35000,
            96, 96, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 18000, 10000,
            96, 96, 1, 1, 1, 2, 0, 2, 0, 1, 1, 0, 0, 18000, 8000,
            96, 96, 1, 0, 1, 2, 4, 2, 0, 1, 1, 0, 0, 21000, 5000,
            128, 128, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 32000, 20000,
            160, 160, 3, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 12000, 15000,
            112, 112, 3, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 12000, 28000,
            128, 128, 2, 1, 1, 0, 3, 2, 0, 0, 0, 0, 0, 42000, 35000,
            160, 160, 2, 0, 0, 2, 5, 2, 0, 0, 1, 1, 2, 29000, 25000,
            128, 128, 0, 0, 1, 0, 5, 2, 0, 0, 1, 0, 0, 26000, 25000};

    // Data fields from the table above
    public int type;
    /**
     * 0 or 1; side 1 flips sprites for types whose column 4 is 1 and reverses ground-run and
     * fixed-speed velocities.
     */
    public int side;
    public int width;
    public int height;
    /**
     * 0 spins by horizontal speed, 1 and 3 align with the flight direction (3 adds 90 or 270 by
     * side), and 2 (set on landing for motionType 2) leaves the angle alone.
     */
    public int rotationMode;
    public int trailMode;
    /**
     * Chooses the branch in render(); see the overview for each value.
     */
    public int motionType;
    public int damage;
    /**
     * Doubles the wind added each frame, because the shift count becomes 4 instead of 3.
     */
    public boolean strongWind;
    public boolean windAffected;
    public boolean sideCollision;
    /**
     * True only when column 12 equals 2.
     */
    public boolean topCollision;
    public boolean flipped;

    // Movement / gameplay state
    public boolean inWater;
    /**
     * Frames the prediction stepped before impact; -1 when no prediction is made, which stops the
     * motionType 0 fuse from ever matching.
     */
    public int groundSteps;
    /**
     * Frames flown since prediction; a motionType 0 shot explodes when this equals groundSteps.
     */
    public int fuseTimer;
    public int landX;
    public int landY;
    /**
     * Velocity in 1/64 units per frame; stepX and stepY hold the whole-unit move of the current
     * frame.
     */
    public int velX;
    public int velY;
    public int stepX;
    public int stepY;
    /**
     * For motionType 2: 0 in flight, 2 running along the ground, 1 airborne again after a type 8
     * block hit.
     */
    public int groundState;
    /**
     * Seconds shown on the label for timed shots, or block hits left for type 8.
     */
    public int countdown;
    public int labelTimer;
    public int animTimer;

    /**
     * Block from the most recent lookup; predictLanding, checkCollision and the ground run each
     * overwrite it.
     */
    public Block hitBlock;

    // Rendering / appearance
    public TextLabel label = new TextLabel(WormsCanvas.textures[7], true, 16, 16, 1);
    public int frame;

    public boolean shown = false;

    /**
     * This frame's movement segment, tested against edge in checkCollision.
     */
    public Line2D path = new Line2D(0, 0, 0, 0);
    /**
     * Block side, block top or ground segment currently tested; bounce() reflects off its (nx,
     * ny).
     */
    public Line2D edge = new Line2D(0, 0, 0, 0);

    /**
     * Set when the predicted path ends inside a block; the explosion then also damages hitBlock.
     */
    public boolean hitBuilding;
    /**
     * Set by fire() and cleared by destroy(); while false, render() only draws and runs idle
     * animation.
     */
    public boolean active;

    public Shot(int index, Texture2D texture, int width, int height, int frame, int frameWidth, int frameHeight, int textureSize, Appearance appearance) {
        super(texture, width, height, 0, 0, 0, frame, frameWidth, frameHeight, textureSize, false, width >> 1, height >> 1, false, appearance);
    }

    /**
     * Rows are 15 values wide. Example: type 3, index 6 reads TYPE_DATA[51] = 1. Only types 0 to
     * 12 have rows.
     */
    public static final int getTypeValue(int type, int index) {
        return TYPE_DATA[(type * 15) + index];
    }

    /**
     * Must run before launch(); columns 5, 7, 13 and 14 are not read here.
     */
    public final void configure(int type, int side) {
        this.type = type;
        this.side = side;

        width = getTypeValue(type, 0);
        height = getTypeValue(type, 1);

        flipped = getTypeValue(type, 4) == 1 && side == 1;
        rotationMode = getTypeValue(type, 2);
        trailMode = getTypeValue(type, 3);
        motionType = getTypeValue(type, 6);

        damage = getTypeValue(type, 8);
        strongWind = getTypeValue(type, 9) == 1;
        windAffected = getTypeValue(type, 10) == 1;
        sideCollision = getTypeValue(type, 11) == 1;
        topCollision = getTypeValue(type, 12) == 2;

        // motionType 2 passes the full height as the vertical anchor instead of half, unlike the
        // other types.
        if (motionType == 2)
            super.setVertexPositions(width, height, width >> 1, height, false);
        else
            super.setVertexPositions(width, height, width >> 1, height >> 1, false);

        // Types 0 to 6 use 32x32 frames 34 + type of texture 7; higher types use 64x64 frames of
        // texture 9 chosen below.
        if (type < 7) {
            super.setTextureAndSize(WormsCanvas.textures[7], 32, 32, 256);
            frame = type;
            super.setFrame(34 + type, flipped, false);
        } else {
            super.setTextureAndSize(WormsCanvas.textures[9], 64, 64, 256);

            switch (type) {
                case 7:
                    frame = 0;
                    break;
                case 8:
                    frame = 1;
                    // For type 8 this is the number of block hits before it explodes.
                    countdown = 5;
                    break;
                case 9:
                    frame = 8;
                    break;
                case 10:
                    frame = 5;
                    break;
                case 11:
                    frame = 12;
                    break;
                case 12:
                    frame = 13;
                    break;
                default:
                    break;
            }
            super.setFrame(frame, flipped, false);
        }

        super.setAngle(0);

        // motionType 1 shots and type 9 show a countdown label: 9 for type 9, otherwise 5.
        if (motionType == 1 || type == 9) {
            if (type == 9)
                countdown = 9;
            else
                countdown = 5;

            labelTimer = 0;
            label.reset();
            label.setText(Integer.toString(countdown), 1);
        }

        rightSlope = true;
        leftSlope = true;
        active = false;
        shown = true;
        updateBuffers();
    }

    /**
     * Example: velX = ((cos(angle) * power) >> 11) << 6 keeps the velocity in 1/64 units. Type 10
     * only takes the angle and gets zero velocity.
     */
    public final void launch(int angle, int power) {
        int unused = 0;

        if (type == 10) {
            setAngle(angle);
            power = 0;
        }

        velX = (((MathUtil.cos(angle) * power) >> 11) << 6);
        velY = (((MathUtil.sin(angle) * power) >> 11) << 6);

        // For angles over 90 both components are negated, except for types 4, 5 and 6.
        if (type == 4 || type == 5 || type == 6 || angle <= 90) {

        } else {
            velX *= -1;
            velY *= -1;
        }

        fire(velX, velY);
    }

    /**
     * Velocity must be set before predictLanding(), and the prediction must run before the camera
     * pan that uses landX, landY and groundSteps.
     */
    public final void fire(int incX, int incY) {
        velX = incX;
        velY = incY;

        hitBuilding = false;

        predictLanding();

        final int soundIndex;

        switch (type) {
            case 9:  soundIndex = 21; break;
            case 7:  soundIndex = 20; break;
            case 11: soundIndex = 22; break;
            default: soundIndex = 19; break;
        }
        WormsCanvas.playSound(soundIndex, 1);
        WormsCanvas.vibrate(false);

        // Raising 0 to 1 lets the fuse match on the first frame and gives the pan a positive frame
        // count.
        if (groundSteps == 0)
            groundSteps++;

        // Types that move on their own logic are followed; ballistic motionType 0 and 4 shots
        // instead pan to the predicted impact over groundSteps frames.
        if (motionType == 3 || motionType == 1 || motionType == 2 || motionType == 5)
            CameraController.setTarget(this, type == 10, true);
        else
            CameraController.startPan(landX, landY, groundSteps, 2, true);

        active = true;
    }

    /**
     * Type 10 and motionTypes 1, 2 and 5 get groundSteps = -1 and no prediction. Otherwise the
     * loop replays render()'s gravity and wind from the current position until the point is below
     * terrain or within a block.
     */
    public final void predictLanding() {
        fuseTimer = 0;
        groundSteps = 0;
        inWater = false;

        if (type == 10) {
            groundSteps = -1;
            return;
        }

        if (motionType == 1 || motionType == 5) {
            groundSteps = -1;
            return;
        }

        if (motionType == 2) {
            groundSteps = -1;
            groundState = 0;
            return;
        }

        int rx = this.x;
        int ry = this.y;
        int vx = velX;
        int vy = velY;

        // Step the flight path until it meets a building or the ground
        do {
            rx += vx >> 6;
            ry += vy >> 6;

            // Same gravity of 192 per frame as render() applies, so the predicted frame count
            // matches the real flight.
            vy = vy - 192;

            // Because + binds tighter than <<, the shift is by 3 or 4, adding windForce * 8 or
            // windForce * 16.
            if (windAffected)
                vx += WormsCanvas.windForce << 3 + (strongWind ? 1 : 0);

            int terrainCell = WormsCanvas.cellAt(rx);
            int terrainHeight = Landscape.getHeightAt(rx);
            hitBlock = Landscape.getObjectInCell(terrainCell);

            // Type 4 and motionType 1 ignore blocks here; a block counts when the point is below
            // terrain height plus block height.
            if (hitBlock != null
                    && type != 4
                    && (terrainHeight + hitBlock.height) > ry
                    && motionType != 1) {
                landY = ry;
                landX = rx;
                hitBuilding = true;
                return;
            }

            if (terrainHeight > ry) {
                landX = rx;
                landY = terrainHeight;

                // A landing in a state-2 cell makes the fuse splash instead of exploding.
                if (Landscape.getCellState(terrainCell) == 2)
                    inWater = true;

                return;
            }

            groundSteps++;

        } while (true);
    }

    public final void splash() {
        inWater = true;
        WormsCanvas.splashAt(x, y + 10);
    }

    public final void keepInView() {
        CameraController.expandBounds(x - halfWidth, y + halfHeight, x + halfWidth, y - halfHeight);
    }

    /**
     * Reflects the velocity by removing twice the projection of this frame's step onto (nx, ny)
     * divided by dSquare, scaled by 64 to velocity units; damp then halves the result.
     */
    public final void bounce(boolean damp) {
        int dot = edge.nx * stepX + edge.ny * stepY;
        int reflectX = -dot * edge.nx / edge.dSquare;
        int reflectY = -dot * edge.ny / edge.dSquare;

        velX += reflectX << 1 << 6;
        velY += reflectY << 1 << 6;

        if (damp) {
            velX >>= 1;
            velY >>= 1;
        }

        // motionType 5 deals area damage at every bounce.
        if (motionType == 5)
            WormsCanvas.damageArea(type, side, x, y, true, false);

        // Below 2 units horizontally and 7 units upward per frame the shot stops; a motionType 5
        // shot then explodes.
        if (velX < 128 && velX > -128 && velY < 448) {
            velY = 0;
            velX = 0;

            if (motionType == 5)
                destroy(true);
        }
    }

    /**
     * Needs a non-null hitBlock. Tests the left side, then the mirrored right side, then the top;
     * the first hit wins and places the shot one unit outside.
     */
    public final void checkCollision(boolean bounce) {
        path.set(x - stepX, y - stepY, stepX, stepY);
        edge.set(hitBlock.x, hitBlock.y, hitBlock.slant, hitBlock.height);

        if (sideCollision) {
            int[] hit1 = edge.intersect(path);

            if (hit1 != null) {
                bounce(false);

                x = hitBlock.x - 1;

                // Forces the velocity away from the side just hit so the next frame doesn't
                // re-enter the block.
                if (velX >= 0)
                    velX = -1;

                if (bounce) {
                    velX >>= 2;
                    velY >>= 2;
                }

                return;
            }

            edge.set(hitBlock.x + hitBlock.width, hitBlock.y, -hitBlock.slant, hitBlock.height);
            int[] hit2 = edge.intersect(path);

            if (hit2 != null) {
                bounce(false);

                x = hitBlock.x + hitBlock.width + 1;

                if (velX <= 0)
                    velX = 1;

                if (bounce) {
                    velX >>= 2;
                    velY >>= 2;
                }

                return;
            }
        }

        if (topCollision) {
            // The top edge starts at x + slant, at height y + height, and spans topWidth.
            edge.set(hitBlock.x + hitBlock.slant, hitBlock.y + hitBlock.height, hitBlock.topWidth, 0);
            int[] hit1 = edge.intersect(path);

            if (hit1 != null) {
                bounce(false);

                y = hitBlock.y + hitBlock.height + 1;

                if (velY <= 0)
                    velY = 1;

                if (bounce) {
                    velX >>= 2;
                    velY >>= 2;
                }

                return;
            }
        }
    }

    public final void render(Graphics3D g) {

        if (shown)
            super.render(g);

        // An unfired shot only idles; type 10 toggles between frames 5 and 6 every 5 frames.
        if (!active) {
            switch (type) {
                case 8:
                    break;

                case 10:
                    animTimer++;

                    if (animTimer > 4) {
                        animTimer = 0;

                        if (frame == 5)
                            frame = 6;
                        else
                            frame = 5;

                        setFrame(frame, flipped, true);
                    }
                    break;
            }

            return;
        }

        if (type == 4 || type == 5 || type == 6)
            keepInView();

        // The countdown drops every 21 frames. Starting at 5, the label shows 5 down to 0, and the
        // shot explodes when the countdown reaches -1 after 126 frames.
        if (motionType == 1 || (type == 9 && groundState != 0)) {
            label.draw(x, y + (type != 9 ? 128 : 160), 0);
            label.render(g);

            labelTimer++;

            if (labelTimer > 20) {
                labelTimer = 0;

                countdown--;

                if (countdown == -1) {
                    destroy(true);
                    return;
                }

                label.reset();
                label.setText(Integer.toString(countdown), 1);
            }
        }

        // In gameMode 1 during the computer's turn, a type 10 shot is not moved by its velocity.
        if (WormsCanvas.gameMode != 1 || !WormsCanvas.isComputerTurn || type != 10) {
            stepX = velX >> 6;
            stepY = velY >> 6;

            x += stepX;
            y += stepY;
        }

        // Leaving the band from -3584 to 3584, or going below 0, ends the shot without a blast.
        if (y < 0 || x > 3584 || x < -3584)
            destroy(false);

        if (trailMode == 1) {
            // Three smoke particles per frame, placed at random within this frame's step behind
            // the shot.
            for (int i = 3; --i >= 0;) {
                int vx = WormsCanvas.randomInt(Math.abs(stepX) + 1);

                if (stepX < 0)
                    vx = -vx;

                int vy = WormsCanvas.randomInt(Math.abs(stepY) + 1);

                if (stepY < 0)
                    vy = -vy;

                WormsCanvas.spawnParticles(3, 4, x - stepX - vx, y - stepY - vy, 0, 0, 0, 0, false, false);
            }
        }

        if (WormsCanvas.networkEnabled && type == 10)
            MessageQueue.enqueue(PacketCodec.newUpdatePacket(this));

        // No gravity for types 10 and -6, or for a motionType 2 shot while groundState is 2.
        if (type != 10 && type != -6 && ((motionType == 2 && groundState <= 1) || motionType != 2))
            velY = velY - 192;

        if (type != -6 && windAffected)
            velX += WormsCanvas.windForce << 3 + (strongWind ? 1 : 0);

        // Bouncing shots test the block in the current cell, then the ground; a water cell
        // destroys the shot and splashes.
        if (motionType == 1 || motionType == 5) {
            int terrainCell = WormsCanvas.cellAt(x);
            int terrainHeight = Landscape.getHeightAt(x);

            hitBlock = Landscape.getObjectInCell(terrainCell);
            if (hitBlock != null)
                checkCollision(true);

            if (terrainHeight > y) {
                if (Landscape.getCellState(terrainCell) == 2) {
                    y = terrainHeight;
                    destroy(false);
                    splash();
                    return;
                }

                y = terrainHeight;

                path.set(x - stepX, y - stepY, stepX, stepY);

                // The ground edge runs 128 units from the cell's left x = cell * 128 - 3072,
                // between this cell's height and the next cell's.
                int blockX2 = terrainCell * 128 - 3072;
                int h2 = Landscape.getHeight(terrainCell);
                int h1 = Landscape.getHeight(terrainCell + 1);

                edge.set(blockX2, h2, 128, h1 - h2);
                bounce(true);

                if (motionType == 5) {
                    WormsCanvas.playSound(8 + (x & 1), 1);
                    WormsCanvas.vibrate(true);
                }
            }
        }

        switch (rotationMode) {
            case 0:
                rotate(-(stepX << 3));
                break;

            case 1:
            case 3:
                int angleRad = WormsCanvas.angleBetween(stepX, stepY, 0, 0);

                // Ground runners are clamped: angles 91 to 180 become 90 and 181 to 269 become
                // 270.
                if (motionType == 2) {
                    if (angleRad > 90 && angleRad <= 180)
                        angleRad = 90;
                    else if (angleRad > 180 && angleRad < 270)
                        angleRad = 270;
                }

                if (rotationMode == 3) {
                    if (side == 0)
                        angleRad += 90;
                    else
                        angleRad += 270;
                }

                super.setAngle(angleRad * 1);
                break;

            default:
                break;
        }

        if (motionType == 2) {
            int terrainHeight = Landscape.getHeightAt(x);

            switch (groundState) {
                case 0:
                case 1:
                    if (terrainHeight > y) {
                        rotationMode = 2;
                        groundState = 2;
                        velY = 0;

                        // 960 is 15 units per frame for type 8, 256 is 4 units for type 9; both
                        // are reversed for side 1.
                        if (type == 8)
                            velX = 960;
                        else if (type == 9) {
                            velX = 256;

                            WormsCanvas.playSound(24, 0);

                            hitBlock = Landscape.getObjectAt(x);

                            if (hitBlock != null && hitBlock.kind == 7)
                                destroy(true);
                        }

                        if (side == 1)
                            velX *= -1;

                        this.followGround = true;
                    }
                    break;

                case 2:
                    super.setPositionX(x);

                    int terrainCell = WormsCanvas.cellAt(x);

                    // Only cells 1 to 46 are valid for a ground run; outside them the shot
                    // explodes.
                    if (terrainCell >= 1 && terrainCell < 47) {

                        if (Landscape.getCellState(terrainCell) == 2) {
                            splash();
                            destroy(false);
                            return;
                        }

                        int slope = Landscape.getSlope(terrainCell);

                        // A slope steeper than 65 against the direction of travel makes the shot
                        // explode.
                        if ((flipped && slope < -65) || (!flipped && slope > 65)) {
                            destroy(true);
                            return;
                        }

                        // Skips worms that are not ready, are on a platform or have no health; a
                        // hit means the worm lies within half the shot's width ahead of it.
                        for (int i = WormsCanvas.wormCount; --i >= 0;) {
                            WormSprite wormEntity = WormsCanvas.worms[i];

                            if (!wormEntity.ready || wormEntity.platform != null || wormEntity.health < 1) {
                                continue;
                            }

                            boolean hit = false;

                            if (flipped) {
                                if (x > wormEntity.x && x - (width >> 1) < wormEntity.x)
                                    hit = true;
                            } else if (x < wormEntity.x && x + (width >> 1) > wormEntity.x)
                                hit = true;

                            if (hit) {
                                WormsCanvas.playSound(4, 1);
                                wormEntity.applyBlast(type, false, 0, 0, 0);
                                wormEntity.state = 8;
                                wormEntity.setFrame(14, false);

                                // Type 8 pushes worms opposite its own step; other types push 15
                                // units in the direction of travel.
                                if (type == 8)
                                    wormEntity.velocityX = -stepX;
                                else if (velX < 0)
                                    wormEntity.velocityX = -15;
                                else
                                    wormEntity.velocityX = 15;

                                wormEntity.velocityY = 30;
                            }
                        }

                        if (type == 8) {
                            WormsCanvas.spawnParticles(1, 2,
                                    x + (flipped ? width >> 1 : -(width >> 1)), y + 30,
                                    -stepX - 5, -stepX + 5, 20, 50, true, true);
                        }

                        // Checks the block in the next cell in the direction of travel.
                        hitBlock = Landscape.getObjectInCell(terrainCell + (flipped ? -1 : 1));

                        if (hitBlock != null) {
                            if (hitBlock.kind == 7) {
                                destroy(true);
                                break;
                            }

                            if (type == 8) {
                                boolean collision = false;
                                int lx;

                                if (flipped) {
                                    lx = hitBlock.x + hitBlock.width;
                                    if (x - (width >> 1) < lx)
                                        collision = true;
                                } else {
                                    lx = hitBlock.x;
                                    if (x + (width >> 1) > lx)
                                        collision = true;
                                }

                                // A damaging hit throws the shot up and back at half speed, and
                                // groundState 1 lets gravity act until it lands again; after 5
                                // hits it explodes.
                                if (collision && hitBlock.damage(8)) {
                                    WormsCanvas.vibrate(true);
                                    velY = 960;
                                    velX = -(velX >> 1);
                                    WormsCanvas.spawnParticles(10, 0, lx, y, velX - 20, velX + 20, 20, 60, true, true);
                                    this.followGround = false;
                                    groundState = 1;
                                    setAngle(0);
                                    WormsCanvas.playSound(8 + (countdown & 1), 1);
                                    WormsCanvas.vibrate(true);

                                    countdown--;

                                    if (countdown == 0) {
                                        destroy(true);
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        destroy(true);
                        return;
                    }
                    break;

                default:
                    break;
            }
        } else if (motionType == 3) {
            // Fixed speed along the current angle, reversed for side 1. Only a terrain hit sends a
            // network packet; a block hit just explodes.
            velX = (MathUtil.cos(angle) * 60) >> 6;
            velY = (MathUtil.sin(angle) * 60) >> 6;

            if (side == 1) {
                velX *= -1;
                velY *= -1;
            }

            int terrainHeight = Landscape.getHeightAt(x);

            if (terrainHeight > y) {
                destroy(true);

                if (WormsCanvas.networkEnabled)
                    MessageQueue.enqueue(PacketCodec.newShotDestroyedPacket(x, y));

                return;
            }

            hitBlock = Landscape.getObjectAt(x);

            if (hitBlock != null && (terrainHeight + hitBlock.height) + height > y) {
                destroy(true);
                return;
            }

        } else if (motionType == 4) {
            switch (type) {
                case -6:
                    countdown--;

                    if (countdown < 0) {
                        destroy(false);
                        WormsCanvas.setFlash(x, y);
                    }
                    break;

                case 6:
                    int terrainHeight = Landscape.getHeightAt(x);
                    Block tempModel = Landscape.getObjectAt(x);

                    boolean aboveBlock = false;

                    if (tempModel != null && (y < terrainHeight + tempModel.height))
                        aboveBlock = true;

                    // Type 6 becomes the stationary type -6 on touching terrain or a block top,
                    // damages the area, and expires after 40 frames with a flash.
                    if (terrainHeight > y || aboveBlock) {
                        int segment = WormsCanvas.cellAt(x);

                        // Outside cells 0 to 47 the shot is hidden and deactivated without an
                        // effect.
                        if (segment >= 0 && segment < 48) {

                            type = -6;
                            velY = 0;
                            velX = 0;
                            frame = 9;
                            flipped = false;
                            setFrame(43, flipped, true);

                            if (!aboveBlock)
                                y = terrainHeight;
                            else
                                y = tempModel.height + terrainHeight;

                            WormsCanvas.effects.start(2, side, type, x, y, -100, 0, false);

                            countdown = 40;

                            WormsCanvas.damageArea(6, side, x, y, false, false);

                        } else {
                            shown = false;
                            active = false;
                            return;
                        }
                    }
                    break;

                default:
                    break;
            }
        } else if (motionType == 0) {
            // The fuse only counts frames; the explosion happens at the predicted landX and landY,
            // not at the current position.
            fuseTimer++;

            if (fuseTimer == groundSteps) {
                if (inWater)
                    splash();
                else {
                    if (motionType == 1)
                        WormsCanvas.spawnExplosion(damage, side, type, x, y, super.z, 0, hitBuilding);
                    else
                        WormsCanvas.spawnExplosion(damage, side, type, landX, landY, super.z, 0, hitBuilding);

                    // hitBlock still holds the block found by predictLanding.
                    if (hitBuilding)
                        hitBlock.damage(type);
                }

                destroy(false);
                return;
            }
        }

        // Frame cycles: -6 loops 9 to 11, 6 loops 6 to 8, 8 loops 2 to 4 except while bouncing,
        // and 9 loops 8 to 10 every second frame.
        switch (type) {
            case -6:
                CameraController.expandBounds(x, y, x, y);
                frame++;

                if (frame > 11)
                    frame = 9;

                setFrame(34 + frame, flipped, true);
                break;

            case 6:
                frame++;

                if (frame > 8)
                    frame = 6;

                setFrame(34 + frame, flipped, true);
                break;

            case 8:
                if (groundState != 1) {
                    frame++;

                    if (frame > 4)
                        frame = 2;

                    setFrame(frame, flipped, true);
                }
                break;

            case 9:
                animTimer++;

                if (animTimer > 1) {
                    animTimer = 0;
                    frame++;
                    if (frame > 10)
                        frame = 8;

                    setFrame(frame, flipped, true);
                }
                break;

            default:
                break;
        }

        // Ground runners are drawn at depth -40, other shots at -100.
        super.setPosition(x, y, motionType == 2 ? -40 : -100);
    }

    public final void destroy(boolean withBlast) {
        if (type == 9)
            WormsCanvas.stopMoleSound();

        if (WormsCanvas.tutorialActive)
            WormsCanvas.triggerTutorial(10);

        if (withBlast)
            WormsCanvas.spawnExplosion(damage, side, type, x, y, super.z, 0, hitBuilding);

        active = false;
        shown = false;

        // A type 3 shot out of water relaunches the five shared fragments as type 4, stacked 10
        // apart, at angles 80 to 96 with power 25.
        if (type == 3 && !inWater) {
            for (int i = 5; --i >= 0;) {
                Shot fragment = WormsCanvas.fragments[i];

                fragment.configure(4, side);
                fragment.setPosition(x, y + (i * 10), super.z);
                fragment.launch(80 + (i * 4), 25);
            }
        }

        CameraController.resetView(true);

        // The current worm's state is not reset for types 5, -6, 11 and 3.
        if (type != 5 && type != -6 && type != 11 && type != 3)
            WormsCanvas.currentWorm.resetState();

        WormsCanvas.turnMode = 0;
    }

    /**
     * Keeps the angle within 0 to 360. Example: 350 + 20 gives 10, and 5 - 20 gives 345.
     */
    public final void rotate(int by) {
        angle += by;

        if (angle < 0)
            angle = 360 + angle;
        else if (angle > 360)
            angle -= 360;

        super.setAngle(angle);
    }
}
