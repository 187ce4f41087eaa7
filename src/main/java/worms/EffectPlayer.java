/*
 * Animates one explosion in M3G from two flash sprites, eight particle sprites and three coloured
 * fragment quads, all allocated once by the constructor and repositioned by start() for each use.
 * Once start() sets active, render() is meant to be called once per frame, and each call advances
 * frameCount. For kinds 0 and 1 the fragments grow until frameCount reaches startFrame, which
 * fires the impact (vibration, shake, sound, damage, particles). The flashes then step through
 * FRAME_SEQUENCE while the particles drift outward, and the effect ends when every particle has
 * finished. Kind 2 instead cycles its particles on widening rings for 90 frames.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class EffectPlayer
{
    /**
     * Pairs of base frames for flash 0 and flash 1, one pair per stage, with 8 added before use;
     * the trailing -1 reaches flash 1 only as stage becomes 6, after flash 1 stopped drawing at
     * stage 5.
     */
    public static final int[]
        FRAME_SEQUENCE = {10,13, 11,14, 12,15, 12,14, 11,13, 10,-1};

    private int
        frameCount, posX, posY, baseY, spread, stage, stepCounter,
        spreadStep, tick, power, kind, startFrame, type, subtype, duration;
    private GroundSprite
        particles[], flashes[] = new GroundSprite[2];
    private ColoredQuad
        fragments[];
    private int
        particleStates[], particleAngles[], fragmentX[], particleTimers[];
    /**
     * These tables are static, so each new EffectPlayer rebuilds them and all instances share the
     * latest copy; entries are multiplied by a radius and shifted right by 12.
     */
    private static int
        particleSin[], particleCos[], fragmentSin[], fragmentCos[];

    public boolean active, smoky;
    /**
     * Shared by every instance; each constructor call re-points both textures to its own atlas.
     */
    public static Appearance
        particleAppearance = new Appearance(),
        flashAppearance = new Appearance();

    public EffectPlayer(Texture2D atlasTexture)
    {
        flashAppearance.setTexture(0, atlasTexture);
        for (int i=2; --i>=0;)
        {
            flashes[i] = new GroundSprite(atlasTexture, 128,128, posX, posY, baseY, 0,
                32, 32, 256, false, 64, 128, (i==1), flashAppearance);
            flashes[i].clearVertices();
        }

        particles = new GroundSprite[8];
        particleStates = new int[8];
        particleAngles = new int[8];
        particleTimers = new int[8];
        fragments = new ColoredQuad[3];
        particleSin = new int[8];
        particleCos = new int[8];
        fragmentSin = new int[3];
        fragmentCos = new int[3];
        fragmentX = new int[3];
        particleAppearance.setTexture(0, atlasTexture);
        for (int i=8; --i>=0;)
        {
            particles[i] = new GroundSprite(atlasTexture, 80,80, 0,0,0,0,
                32, 32, 256, false, 40, 40, false, particleAppearance);
            particles[i].clearVertices();
            int angle = 51*i;
            particleSin[i] = MathUtil.sin(angle);
            particleCos[i] = MathUtil.cos(angle);
        }
        for (int i=3; --i>=0;)
        {
            fragments[i] = new ColoredQuad(0,0,0, 10, 150, 100);
            int angle = 120*i;
            fragmentSin[i] = MathUtil.sin(angle);
            fragmentCos[i] = MathUtil.cos(angle);
        }
        active = false;
    }

    public final void start(int type, int subtype, int explodingType, int x, int y, int z,
        int frameOffs, boolean smoky)
    {
        this.smoky = smoky;

        kind = type;
        this.subtype = subtype;
        this.type = explodingType;

        // The explosion type only picks a sound, because duration is later the sound index given
        // to playSound: randomInt(2) plus 8 for the listed types, plus 10 otherwise.
        switch (explodingType)
        {
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 9:
            duration = WormsCanvas.randomInt(2) + 8;
            break;
            default:
            duration = WormsCanvas.randomInt(2) + 10;
            break;
        }

        // startFrame is the render() count on which the impact fires; a type outside 0 to 2 keeps
        // the previous value.
        switch (type)
        {
            case 0:
            startFrame = 1;
            break;
            case 1:
            startFrame = 30;
            break;
            case 2:
            startFrame = 0;
            break;
        }

        frameCount = 0;
        power = 0;
        posX = x;
        posY = y;
        baseY = z;
        active = true;
        spread = 30;
        spreadStep = 16;
        stage = 0;

        for (int i=2; --i>=0;)
        {
            flashes[i].setFrame(FRAME_SEQUENCE[0+i]+8, false, true);
            flashes[i].setPosition(x, y+0, z);
        }

        // Particles start on a ring of radius spread (30); kind 2 gives each a random ring timer
        // and starts its state at 2, part-way through its frame sequence.
        for (int i=8; --i>=0;)
        {
            particles[i].setPosition(posX+((particleSin[i]*spread)>>12), posY,
                baseY-((particleCos[i]*spread)>>12));
            if (type == 2)
            {
                particleStates[i] = 2;
                particleTimers[i] = WormsCanvas.randomInt(120);
            } else
            {
                particleStates[i] = 0;
            }
            particles[i].setFrame(8, false, true);
            particles[i].setHighlight(false);
            particleAngles[i] = WormsCanvas.randomInt(2048);
        }
        for (int i=3; --i>=0;)
        {
            // Fragments sit 15 units out at 120-unit spacing and are scaled to zero, so nothing
            // shows until render() grows power.
            fragments[i].setPosition(posX+((fragmentSin[i]*15)>>12), y+10,
                baseY-((fragmentCos[i]*15)>>12));
            fragments[i].angle = i*120;
            fragmentX[i] = i*120;
            fragments[i].scale(0);
        }
    }

    public final void render(Graphics3D g3d)
    {
        int modX, modY, explodeX, explodeY;

        frameCount++;

        modX = posX-20;
        modY = posY-0;
        explodeX = posX+20;
        explodeY = posY+0;

        CameraController.expandBounds(modX-0, modY-0, explodeX+0, explodeY+0);

        // frameCount is incremented just above, so with startFrame 30 the impact fires exactly
        // once, on the 30th render() after start().
        if (frameCount == startFrame)
        {
            WormsCanvas.vibrate(true);
            CameraController.shake();
            WormsCanvas.playSound(duration, 1);

            WormsCanvas.damageArea(type, subtype, posX, posY, true, smoky);
            WormsCanvas.flashTicks = 2;

            WormsCanvas.spawnParticles(30, 4, posX, posY, -30, 30, 40, 80, true, false);
        }

        // Each particle's radius equals its timer, which grows by 5 per frame and wraps to 0 once
        // past 120, restarting that particle at state 2.
        if (kind == 2)
        {
            if (frameCount > 90)
            {
                active = false;
                return;
            }
            for (int i=8; --i>=0;)
            {
                particles[i].setPosition(posX+((particleSin[i]*particleTimers[i])>>12), posY,
                    baseY-((particleCos[i]*particleTimers[i])>>12));
                particles[i].render(g3d);
                particleAngles[i] += 5;
                particles[i].setAngle(particleAngles[i]);
                particleTimers[i] += 5;
                if (particleTimers[i] > 120)
                {
                    particleTimers[i] = 0;
                    particleStates[i] = 2;
                    particles[i].setFrame(8, false, true);
                    particles[i].setHighlight(false);
                }
                // States advance only below 9 and only when randomInt(3) returns 0, so the frame
                // 8+state stops at 17, with highlight from state 8.
                if (particleStates[i] >= 9 || WormsCanvas.randomInt(3) != 0) continue;
                particleStates[i]++;
                particles[i].setFrame(8+particleStates[i], false, true);
                if (particleStates[i] == 8)
                    particles[i].setHighlight(true);
            }
        } else if (frameCount > startFrame)
        {
            for (int i=2; --i>=0;)
            {
                if (!(i==0 && stage<6 || i==1 && stage<5)) continue;
                flashes[i].render(g3d);
            }
            // tick is always positive after its increment, so spreadStep drops by one every frame:
            // spread goes 30, 46, 61, ... and stops at 30+16+15+...+1 = 166 after 16 frames.
            spread += spreadStep;
            tick++;
            if (spreadStep > 0 && tick>0)
            {
                tick = 0;
                spreadStep--;
            }
            stepCounter++;
            // stepCounter is likewise positive every time, so the stage advances every frame until
            // it reaches 6.
            if (stage<6 && stepCounter>0)
            {
                stepCounter = 0;
                flashes[0].setFrame(FRAME_SEQUENCE[0+(stage<<1)]+8, false, true);
                flashes[1].setFrame(FRAME_SEQUENCE[1+(stage<<1)]+8, false, true);
                stage++;
            }
        } else
        {
            if (frameCount == 2 && kind==1)
                WormsCanvas.playSound(23, 1);

            // Before the impact power grows by 200 per frame, capped at 2048 on the 11th frame,
            // and fragment i shows once frameCount/3 exceeds i: fragment 0 from frame 3, 1 from 6,
            // 2 from 9.
            power += 200;
            if (power > 2048) power = 2048;
            for (int i=3; --i>=0;)
            {
                if ((frameCount/3) > i)
                    fragments[i].render(g3d);
                fragments[i].scale(power);
                fragmentX[i] += 5;
                fragments[i].angle = fragmentX[i];
            }
        }
        boolean end = true;
        if (kind != 2)
        {
            for (int i=8; --i>=0;)
            {
                // A state of 10 or more marks a finished particle, which is no longer drawn; once
                // all eight are finished the effect goes inactive.
                if (particleStates[i] >= 10) continue;
                end = false;
                particles[i].render(g3d);
                particleAngles[i] += 5;
                particles[i].setAngle(particleAngles[i]);
                // Particles hold still until the impact, then follow spread; they gain one state
                // every frame up to 2, afterwards only when randomInt(3) returns 0, and highlight
                // at state 7.
                if (frameCount <= startFrame) continue;
                particles[i].setPosition(posX+((particleSin[i]*spread)>>12), posY,
                    baseY-((particleCos[i]*spread)>>12));
                if (particleStates[i] >= 2 && WormsCanvas.randomInt(3) != 0) continue;
                particleStates[i]++;
                particles[i].setFrame(8+particleStates[i], false, true);
                if (particleStates[i] == 7)
                    particles[i].setHighlight(true);
            }

            if (end) active = false;
        }
    }
}
