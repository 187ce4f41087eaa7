/*
 * Drives a dropped supply crate through a small per-frame state machine: descend while swinging,
 * fall freely, then rest on the ground where a worm in the same patch can pick it up. drop()
 * resets and places the crate and pans the camera. render() advances the state. land() settles the
 * crate on the terrain slope. checkPickup() tests a worm and calls collect(), which credits the
 * worm's side and removes the crate from its landscape cell. The static sharedCrateSprite is
 * created by the first constructor call and reused by every crate.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Crate extends GroundSprite {

    /**
     * 0 while descending with the companion sprite, 1 while falling freely, 2 once landed; only
     * state 2 can be collected.
     */
    public int state;
    /**
     * Index of the contents, used as the column of unitCounts and to pick the banner text at
     * textStrings[2 + slot].
     */
    public int slot;
    /**
     * Per-frame vertical step in state 1; starts at -6 and is lowered by 15 every frame, so the
     * crate moves -6, -21, -36 and so on.
     */
    public int fallSpeed;

    public int startX;
    public int groundY;
    /**
     * Height at which the swinging descent ends, 100 above groundY.
     */
    public int openY;
    public int swingAngle;

    /**
     * Set by drop() and cleared by collect() or a water landing; if cleared before touchdown, the
     * crate is not added to its cell.
     */
    public boolean dropped;
    public int patchId;

    public static GroundSprite sharedCrateSprite;

    public Crate(Texture2D texture, int width, int height, int frameWidth, int frameHeight, int textureSize, Appearance appearance) {
        super(texture, width, height, 0, 0, 0, 47, frameWidth, frameHeight, textureSize, false, width >> 1, 0, false, appearance);

        // Created only once, so every later crate uses the texture and frame sizes passed to the
        // first constructor call.
        if (sharedCrateSprite == null)
            sharedCrateSprite = new GroundSprite(texture, 96, 96, 0,
                    0, 0, 46, frameWidth, frameHeight, textureSize, false, 48, 96, false, null);

        dropped = false;

        this.clearVertices();
        sharedCrateSprite.clearVertices();
    }

    /**
     * Example: patch 10 gives startX = 1280 - 3072 + 64 = -1728, the centre of a 128-wide patch
     * whose left edge is patch * 128 - 3072.
     */
    public final void drop(int contents, int patch) {
        // Unlinks the crate from any list so Landscape.addToCell can link it again after landing.
        next = null;
        prev = null;

        state = 0;
        slot = contents;
        startX = (patch * 128 - 3072) + 64;
        groundY = Landscape.getHeightAt(startX) + 64;
        patchId = patch;
        super.setPosition(startX, groundY + 400, -40);
        sharedCrateSprite.setPosition(startX, groundY + 400, -40);
        sharedCrateSprite.setVisible(false);
        fallSpeed = -6;
        openY = (groundY + 100);
        sharedCrateSprite.setAngle(0);
        dropped = true;
        // rate grows with horizontal distance from the camera: 10 at distance 0 and 70 at 6144;
        // the pan target is where the crate will be after rate frames of descending 6 per frame.
        int rate = 10 + ((Math.abs(x - CameraController.cameraX) * 60) / 6144);
        CameraController.startPan(startX, groundY + 400 + -6 * rate, 20, 2, true);
        WormsCanvas.playSound(15, 1);
    }

    public final void collect(int side) {
        WormsCanvas.unitCounts[side][this.slot]++;

        WormsCanvas.cratesOnGround--;

        dropped = false;

        Landscape.removeFromCell(this, patchId, false);

        WormsCanvas.showBanner(WormsCanvas.textStrings[2 + slot], false);

        WormsCanvas.playSound(16 + WormsCanvas.randomInt(2), 1);
    }

    public final void render(Graphics3D g) {
        super.render(g);

        switch (state) {
            case 0:
                swingAngle += 10;

                if (swingAngle > 360)
                    swingAngle -= 360;

                // Divides the sine result by 128 to give one tilt that both sprites share.
                int angleRad = MathUtil.sin(swingAngle) >> 7;
                sharedCrateSprite.setAngle(angleRad);
                this.setAngle(angleRad);
                sharedCrateSprite.render(g);
                y -= 6;

                // Below openY the crate starts to fall freely; within 12 units above it the
                // companion is shown and stops following the crate.
                if (y < openY) {
                    state = 1;
                    this.setAngle(0);
                } else if (y - 12 < openY)
                    sharedCrateSprite.setVisible(true);
                else
                    sharedCrateSprite.setPosition(x, y, -40);

                this.setPosition(x, y, -40);
                break;

            case 1:
                y += fallSpeed;
                fallSpeed -= 15;

                if (y < groundY) {
                    WormsCanvas.phase = 2;
                    CameraController.enterTrackingMode(true);

                    // Cell state 2 is reported as water; the crate splashes and breaks out before
                    // the landing and the position update.
                    if (Landscape.getCellStateAt(x) == 2) {
                        System.out.println("crate at " + patchId + " fell in water");
                        WormsCanvas.splashAt(x, y + 10);
                        dropped = false;
                        break;
                    }
                    WormsCanvas.playSound(29, 1);
                    if (!dropped) {
                        break;
                    }
                    // The crate is added to its cell before land() so pickup checks in that patch
                    // can find it.
                    Landscape.addToCell(this, patchId, false);

                    land();
                    state = 2;
                }
                this.setPosition(x, y, -40);
                break;
        }
    }

    /**
     * Rests the crate at terrain height + 64 and tilts it to the slope; x is shifted from startX
     * by sin(angle) * 64 / 4096.
     */
    public final void land() {
        y = Landscape.getHeightAt(x) + 64;
        int angleRad = Landscape.getSlopeAt(x);

        this.setAngle(angleRad);

        if (angleRad != 0)
            x = startX - ((MathUtil.sin(angleRad) << 6) >> 12);

        this.setPosition(x, y, -40);
    }

    /**
     * Does nothing unless the worm is in the same patch, is not on a platform, is within 96 units
     * horizontally and the crate is in state 2; verbose only adds log output.
     */
    public final void checkPickup(WormSprite worm, boolean verbose) {
        if (verbose) {
            System.out.println(WormsCanvas.hostPlayer + " checking crate at " + patchId + " against worm at " + worm.segment);
        }

        if (worm.segment != patchId || worm.platform != null) {
            if (verbose && worm.segment != patchId) {
                System.out.println(WormsCanvas.hostPlayer + "  patch ids don't match");
            }
            if (verbose && worm.platform != null) {
                System.out.println(WormsCanvas.hostPlayer + "  worm is on building");
            }
            return;
        }

        if (Math.abs(worm.x - x) < 96) {
            if (state == 2) {
                if (verbose) {
                    System.out.println(WormsCanvas.hostPlayer + "  collecting crate.");
                }
                collect(worm.side);

                // The collected patch is sent to the other player so their copy of the crate is
                // removed too.
                if (WormsCanvas.networkEnabled)
                    MessageQueue.enqueue(PacketCodec.newCollectCratePacket(patchId));

                AiController.onStateChange(worm, 0);
            } else if (verbose) {
                System.out.println(WormsCanvas.hostPlayer + "  crate is not on ground");
            }
        } else if (verbose) {
            System.out.println("x check failed, worm positionX = " + worm.x
                    + " positionX = " + x + " Math.abs(worm.positionX - positionX) = "
                    + Math.abs(worm.x - x));
        }
    }
}
