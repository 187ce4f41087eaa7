/*
 * Positions an aiming gauge, made of two sprites, together with the Shot it aims, all drawn from
 * one texture panel. setup must run first: it stores the Shot and fills the static offsets for the
 * player and side. setAngle, setPosition and updatePower each recompute placement from those
 * shared values. setAngle rotates a fixed arm to get the Shot's offset, and updatePower slides the
 * lower sprite and the Shot together along the direction perpendicular to that angle. The offsets
 * are static, so every AimRig sees the values left by the most recent setup.
 */
package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class AimRig
{

    private GroundSprite topSprite;
    private GroundSprite bottomSprite;
    private Shot player;
    public int screenX;
    public int screenY;
    public int angle;
    public int offsetX;
    public int offsetY;
    public int side;
    public int power;
    public static int barOffsetX;
    public static int barOffsetY;
    public static int barWidth;
    public static int spriteX;
    public static int spriteY;
	public static boolean isHuman;
	/**
	 * Static and shared by every instance, so each constructor call re-points texture unit 0 for
	 * all of them.
	 */
	public static Appearance appearance = new Appearance();

    public AimRig(Texture2D texture)
    {

        appearance.setTexture(0, texture);
        topSprite = new GroundSprite(texture, 200, 80, 0, 0, 0, 0, 128, 48, 128, false, 79, 40, false, appearance);
        bottomSprite = new GroundSprite(texture, 200, 80, 0, 0, 0, 0, 128, 48, 128, false, 79, 40, false, appearance);
    }

    public final void setup(int side, boolean isLeftPlayer, Shot player)
    {
        this.player = player;
        this.side = side;
        isHuman = Shot.getTypeValue(player.type, 5) == 0;
        barWidth = 28;
        // A Shot with motionType 2 shortens the arm by half its height; for example, height 10
        // gives 28 - 5 = 23.
        if(player.motionType == 2)
            barWidth -= player.height >> 1;
        if(isLeftPlayer)
        {
            spriteX = 160;
            barOffsetY = 120;
            spriteY = 30;
        } else
        {
            spriteX = 110;
            barOffsetY = 50;
            spriteY = 0;
        }
        barOffsetX = 16;
        // Side 1 mirrors the rig: both bar offsets flip sign, and the sprite pivot moves from 79
        // to 121, its mirror across the 200-wide sprite.
        if(side == 1)
        {
            barOffsetX = -barOffsetX;
            barOffsetY = -barOffsetY;
            topSprite.setVertexPositions(200, 80, 121, 40, true);
            bottomSprite.setVertexPositions(200, 80, 121, 40, true);
        } else
        {
            topSprite.setVertexPositions(200, 80, 79, 40, true);
            bottomSprite.setVertexPositions(200, 80, 79, 40, true);
        }
        if(isLeftPlayer)
        {
            topSprite.setTexCoords(WormsCanvas.panelTextures[8], 128, 64, 249, 111, side == 1, true);
            bottomSprite.setTexCoords(WormsCanvas.panelTextures[8], 0, 0, 120, 47, side == 1, true);
        } else
        {
            topSprite.setTexCoords(WormsCanvas.panelTextures[8], 0, 64, 127, 111, side == 1, true);
            bottomSprite.setTexCoords(WormsCanvas.panelTextures[8], 96, 0, 223, 47, side == 1, true);
        }
        updatePower(0);
    }

    public final void setAngle(int newAngle)
    {
        angle = newAngle;
        topSprite.setAngle(angle);
        bottomSprite.setAngle(angle);
        // The offsets rotate the vector (barOffsetY, barWidth) by the angle, and the >>12 shifts
        // scale the sin/cos products back down. At an angle where cos gives 4096 and sin gives 0,
        // offsetX = barOffsetY and offsetY = barWidth, for example 120 and 28.
        int dx = MathUtil.cos(angle) * barOffsetY >> 12;
        int dy = MathUtil.sin(angle) * barOffsetY >> 12;
        int dx2 = MathUtil.cos(angle) * barWidth >> 12;
        int dy2 = -(barWidth * MathUtil.sin(angle)) >> 12;
        offsetX = dx + dy2;
        offsetY = dy + dx2;
        // Re-run so the Shot picks up the new arm offsets at the current power.
        updatePower(power);
        if(isHuman)
            player.setAngle(angle);
    }

    public final void setPosition(int newX, int newY)
    {
        screenX = newX;
        screenY = newY;
        // spriteX is added to the vertical coordinate, here and in updatePower.
        topSprite.setPosition(newX + barOffsetX, newY + spriteX, -80);
        updatePower(power);
    }

    public final void updatePower(int newPower)
    {
        power = newPower;
        // spriteY biases the power and side 1 negates it; the result is the distance moved along
        // (-sin, cos) of angle + 90. For example, power 10 for a left player on side 0 gives a
        // distance of 40.
        newPower += spriteY;
        if(side == 1)
            newPower = -newPower;
        int dx = -(newPower * MathUtil.sin(angle + 90) >> 12);
        int dy = newPower * MathUtil.cos(angle + 90) >> 12;
        bottomSprite.setPosition(screenX + barOffsetX + dx, screenY + spriteX + dy, -100);
        // The Shot gets the same power displacement as the lower sprite, plus the arm offset
        // computed in setAngle.
        player.setPosition(screenX + barOffsetX + offsetX + dx, screenY + spriteX + offsetY + dy, -140);
    }

    public final void render(Graphics3D graphics3D)
    {
        topSprite.render(graphics3D);
        bottomSprite.render(graphics3D);
    }


}
