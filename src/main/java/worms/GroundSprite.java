package worms;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

/**
 * One textured quad per sprite, built from four vertices in triangle-strip order.
 */
public class GroundSprite extends Mesh
{
	public int halfWidth;
	public int halfHeight;
	public int angle;
	public int frame;
	
	public boolean followGround;
	public boolean leftSlope;
	public boolean rightSlope;
	public boolean visible = true;
	
    public GroundSprite(Texture2D texture, int width, int height, int x, int y, int z, int frame, int maxFrameWidth, int maxFrameHeight, int texWidth, boolean followGround, int xRegPoint, int yRegPoint, boolean easyGround, Appearance a)
    {
		super(texture, maxFrameWidth, maxFrameHeight, texWidth, a);

		this.followGround = followGround;
		this.vertexCount = 1;
		WormsCanvas.quadTotal += vertexCount;
		
    	positions = new short[4 * vertexCount * 3];
    	texCoords = new short[4 * vertexCount * 2];
    	indices = new int[]{4};
			
		setVertexPositions(width, height, xRegPoint, yRegPoint, false);
		this.x = x;
		this.y = y;
		this.z = z;
		if (followGround)
			updateVertices();
		
		setFrame(frame, false, false);
		buildBuffers();
	}
    
    public final void clearVertices()
    {
    	positions = null;
    }

    public final void nextFrame(int startFrame, int lastFrame, boolean clearPreviousFrame)
    {
    	frame++;
    	if (frame > lastFrame)
    		frame = startFrame;
    	// The third argument is used as flipX.
    	setFrame(frame, clearPreviousFrame, true);
	}

    /**
     * The hotspot becomes the origin. A 32×16 sprite with its hotspot at (16,16) spans x -16..16
     * and y 0..16. Values must fit in a short.
     */
    public final void setVertexPositions(int width, int height, int xHotSpot, int yHotSpot, boolean updateVerts)
    {
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		final int l = -xHotSpot;
		final int r = (width - xHotSpot);
		final int t = -(height - yHotSpot);
		final int b = yHotSpot;
				
		positions[0] = (short)l;
		positions[1] = (short)b;
		positions[2] = (short)0;
		positions[3] = (short)l;
		positions[4] = (short)t;
		positions[5] = (short)0;
		positions[6] = (short)r;
		positions[7] = (short)b;
		positions[8] = (short)0;
		positions[9] = (short)r;
		positions[10] = (short)t;
		positions[11] = (short)0;			        	

    	if (updateVerts)
    		updatePositions();
    }
	
    public final void setTexCoords(Texture2D texture, int x1, int y1, int x2, int y2, boolean flipX, boolean updateCoords)
    {
		setTexture(texture);
	  
	    if (flipX)
	    {
	    	int tempX = x1;
	    	x1 = x2;
	    	x2 = tempX;
	    }
	    
	    texCoords[0] = (short)x1;
	    texCoords[1] = (short)y1;
	    texCoords[2] = (short)x1;
	    texCoords[3] = (short)y2;
	    texCoords[4] = (short)x2;
	    texCoords[5] = (short)y1;
	    texCoords[6] = (short)x2;
	    texCoords[7] = (short)y2;
	    
	    if (updateCoords)
	    	updateTexCoords();	    
    }

    public final void setFrame(int frame, boolean flipX, boolean updateCoords)
    {
		this.frame = frame;
	    int x1, x2, y1, y2;
	    // Frames are row-major. If texDepth is 128 and texWidth is 32, there are 4 columns, and
	    // frame 5 maps to x 32..63 on row 1. The end coordinates are inclusive.
	    int cols = texDepth / texWidth;
	    int c = frame % cols;
	    int r = frame / cols;
	    x1 = c * texWidth;
	    y1 = r * texHeight;
	    x2 = (c + 1) * texWidth - 1;
	    y2 = (r + 1) * texHeight - 1;
	    if (flipX)
	    {
	    	int tempX = x1;
	    	x1 = x2;
	    	x2 = tempX;
	    }
	    	    
	    texCoords[0] = (short)x1;
	    texCoords[1] = (short)y1;
	    texCoords[2] = (short)x1;
	    texCoords[3] = (short)y2;
	    texCoords[4] = (short)x2;
	    texCoords[5] = (short)y1;
	    texCoords[6] = (short)x2;
	    texCoords[7] = (short)y2;		    
	    
	    if (updateCoords)
	    	updateTexCoords();	    
    }
    
	public final void setPositionX(int x)
	{
		this.x = x;
		if (followGround)
		{
			updateVertices();
			updateHeight();		
		}
	}
	
	public final void updateHeight()
	{
		// Ground cells are 128 wide, starting at x -3072. Past cell 47 the sprite lies flat.
		int xx = x + 3072;
		int bestTile = xx / 128;
		if (bestTile > 47)
		{
			setAngle(0);
			return;
		}
		
		int bestTileDY = Landscape.getHeight(bestTile);
		int angle1 = (WormsCanvas.angleBetween(0, bestTileDY, 128, Landscape.getHeight(bestTile + 1)) - 90);
		int angle2 = (WormsCanvas.angleBetween(0, Landscape.getHeight(bestTile - 1), 128, bestTileDY) - 90);

		int angle3;
		// Looking two cells ahead is done only when that cell exists.
		if (bestTile < 46)
			angle3 = (WormsCanvas.angleBetween(0, bestTileDY, 128, Landscape.getHeight(bestTile + 2)) - 90);
		else
			angle3 = angle1;
					
		int xSpot = xx % 128;						
		// Within 32 units of a cell edge, when the matching slope flag is set, the angle blends
		// between neighbouring segment slopes instead of snapping.
		if ((xSpot <= 32 && leftSlope) || (xSpot >= 96 && rightSlope))
		{
			if (xSpot <= 32)
			{
				int neighbourAngle = (angle1- angle2) / 2;
				setAngle(angle2 + neighbourAngle + (xSpot * neighbourAngle / 32));
			}
			else if (xSpot >= 96)
			{
				int neighbourAngle = (angle3 - angle1) / 2;
				xSpot = xSpot - 96;
				setAngle(angle1 + (xSpot * neighbourAngle / 32));
			}
		}
		else
			setAngle(angle1);
	}
	
	public final void updateVertices()
	{
		setPosition(x, WormsCanvas.heightAt(x, 0), z);
	}
	
	public void setAngle(int newAngle)
	{
		angle = newAngle;
	}
	
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void render(Graphics3D g3d)
	{
		if (!visible)
			return;
		transform.setIdentity();

		transform.postTranslate(x, y, z);
		
		// Translation comes before rotation, so the quad turns about its hotspot.
		transform.postRotate(angle, 0, 0, 1);
		g3d.render(vertexBuffer, indexBuffer, appearance, transform);
    }
}
