/*
 * Runs one piece of flying debris. launch sets its kind, velocity, frame and lifetime, and each
 * render call draws it and then advances it one step. Non-bouncing particles live for a fixed
 * number of frames, while bouncing ones fall under gravity until they meet the landscape. Clearing
 * active is how a particle signals that it has ended.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Particle extends GroundSprite
{

    public int velX;
    public int velY;
	public int timer;
    public int kind;  
    public boolean active;
    public boolean stopsAtWater;
    public boolean bounces;
    public int debrisFrame;


    public Particle(Texture2D texture, int width, int height, int colspan, int rowspan, int maxColOffset, Appearance appearance)
    {
        // The pivot sits at the centre of the sprite.
        super(texture, width, height, 0, 0, 0, 0, colspan, rowspan, maxColOffset, false, width >> 1, height >> 1, false, appearance);
        active = false;
        clearVertices();
    }

    public final void render(Graphics3D graphics3D)
    {
        // The particle is drawn before it moves, so each position change shows on the next frame.
        super.render(graphics3D);
        // A timer of 0 means no time limit. A running timer ends the particle on the frame it
        // reaches 0, without moving it that frame.
        if(timer > 0)
        {
            timer--;
            if(timer == 0)
            {
                active = false;
                return;
            }
        }
        x += velX;
        y += velY;
        switch(kind)
        {
        case 0:
        case 1:
        case 2:
            // Kinds 0 to 2 spin 10 per frame, with the direction set by the sign of velX.
            if(velX < 0)
                angle += 10;
            else
                angle -= 10;
            super.setAngle(angle);
            break;

        case 3:
            super.setAngle(WormsCanvas.angleBetween(velX, velY, 0, 0));
            break;

        case 4:
            // Cycles debrisFrame through 5, 6, 7, 5, and so on, showing frames 25 to 27.
            debrisFrame++;
            if(debrisFrame > 7)
                debrisFrame = 5;
            super.setFrame(20 + debrisFrame, false, true);
            break;

        case 5:
            // Kind 5 turns with its horizontal speed and gets a vertical nudge that varies with x.
            angle -= velX << 4;
            super.setAngle(angle);
            velY += MathUtil.sin(x << 4) >> 10;
            break;
        }
        if(bounces)
        {
            // Gravity lowers velY by 8 each frame, and upward speed is capped at 200.
            velY -= 8;
            if(velY > 200)
                velY = 200;
            boolean collision = false;
            // Contact means the landscape height at x lies above the particle's y.
            if(Landscape.getHeightAt(x) > y)
                collision = true;
            if(collision)
                if(stopsAtWater)
                {
                    if(Landscape.getCellStateAt(x) == 2)
                    {
                        active = false;
                        return;
                    }
                    // Only a falling particle bounces: its speed reverses and is quartered, so -40
                    // becomes 10, while -6 becomes 1 and ends it. A rising particle below the
                    // surface is left alone.
                    if(velY < 0)
                    {
                        velY = -velY;
                        velY >>= 2;
                        if(velY < 2)
                        {
                            active = false;
                            return;
                        }
                    }
                } else
                {
                    // Without stopsAtWater, any contact ends the particle.
                    active = false;
                }
        }
    }

    public final void launch(int deltaX, int deltaY, int velocityX, int velocityY, int attributes, boolean bounceFlag, boolean waterFlag)
    {
        super.setPosition(deltaX, deltaY, -40);
        kind = attributes;
        bounces = bounceFlag;
        stopsAtWater = waterFlag;
        // Kinds 0 to 3 use their own number as the frame offset; kinds 4 and 5 start at a random
        // offset above 5 and 8; any other kind keeps the previous offset.
        switch(attributes)
        {
        case 0:
            debrisFrame = 0;
            break;

        case 1:
            debrisFrame = 1;
            break;

        case 2:
            debrisFrame = 2;
            break;

        case 3:
            debrisFrame = 3;
            break;

        case 4:
            debrisFrame = 5 + WormsCanvas.randomInt(3);
            break;

        case 5:
            debrisFrame = 8 + WormsCanvas.randomInt(3);
            break;
        }
        super.setFrame(20 + debrisFrame, false, true);
        velX = velocityX;
        velY = velocityY;
        // Non-bouncing particles last 4 frames, or 50 for kind 5; bouncing ones get no timer and
        // end only on contact.
        if(!bounceFlag)
        {
            if(attributes == 5)
                timer = 50;
            else
                timer = 4;
        } else
        {
            timer = 0;
        }
        active = true;
    }

}
