package worms;

import java.io.DataOutputStream;

/**
 * Serializes and deserializes game packets exchanged over the
 * link between the host and a remote player.
 *
 * newXXX     = creates a packet to be sent
 * dispatch   = applies a received packet to the game state
 *
 */
public final class PacketCodec {

    /** Scale applied to angles before they are sent. */
    public static double positionScale = 11.37777042388916;

    /** Scale applied to received angles. */
    public static double timeScale = 0.08788999915122986;

    /** True while a received packet is applied: what it makes the game send again is dropped. */
    public static boolean receiving;

    /** Packet size table in bytes. */
    public static final byte[] sizeTable = {

        22,  4,  2,	 1,   2,   3,   1,   1,		// 0-7
	 1,  1,  1,	 1,   5,   5,   1,   1,		// 8-15
	 1, 17,  1,	 1,   5,   5,   3,   3,		// 16-23
	13,  9,  1,	13,  13,   5,  13,   1,		// 24-31
	 1, 17,  1,	 1,   2,   9,   5,   9,		// 32-39
         2
    };


    /**
     * Creates a new outbound packet with all-zero payload.
     */
    public static final byte[] newPacket(int type)
    {
        // Every field starts at zero. The type byte is part of the packet and is counted by
        // sizeOf.
        byte[] ret = new byte[sizeOf(type)];

        // Types of 128 and above become negative bytes, so 153 is stored as -103. writeInt
        // sign-extends it, and receive masks it back to 153.
        ret[0] = (byte)type; return ret;
    }


    /**
     * Creates a shot-destroyed packet carrying the given coordinates.
     */
    public static final byte[] newShotDestroyedPacket(int x, int y)
    {
        byte[] ret = newPacket(153);

        writeInt(ret, x, 1);
        writeInt(ret, y, 5);
	return ret;

    }

    /**
     * Returns the size in bytes of a packet of the given type.
     */
    public static final int sizeOf(int type)
    {
	// Types 129..168 map to entries 1..40, and 0..40 map directly. For example, 153 gives
	// sizeTable[25] = 9: the type byte plus two ints. Type 128 and anything above 168 index past
	// the table and throw.
	if (type > 0x80) return sizeTable[type - 0x80];
	else return sizeTable[type];
    }


    /**
     * Reads a 32-bit big-endian integer from the byte array at offset.
     */
    public static final int readInt(byte[] data, int offset)
    {
	// Each byte is masked to stop sign extension. The shifted parts never overlap, so + works like
	// |. For example, bytes 00 00 01 2C give 300.
	return ((( data[offset++] & 0xff) << 24) +
		((( data[offset++] & 0xff) << 16) +
		((( data[offset++] & 0xff) <<  8) +
		 ( data[offset]    & 0xff))));
    }

    /**
     * Writes a 32-bit big-endian integer into the array at offset
     * and returns the offset position following the write.
     */
    public static final int writeInt(byte[] data, int val, int offset)
    {
	// Big-endian, matching readInt. The returned offset+4 lets calls chain: writeInt(ret, y,
	// writeInt(ret, x, 5)) puts x at 5..8 and y at 9..12.
	data[offset++] = (byte)((val >>> 24) & 0xff);
	data[offset++] = (byte)((val >>> 16) & 0xff);
	data[offset++] = (byte)((val >>> 8 ) & 0xff);
	data[offset++] = (byte)((val) & 0xff);

	return offset;
    }

    /**
     * Applies a received packet to the game state.
     */
    public static final void dispatch(int type, byte[] data)
    {
	// The whole packet is applied under WormsCanvas.renderLock, and receiving stays true until it
	// is done.
	synchronized(WormsCanvas.renderLock) {

            receiving = true;
            try {

	    // Here we need to dispatch according to the packet type received.

	    switch (type) {

		// Synchronizes the full state of a worm.
		case 0:
	
		    // Full worm updates are ignored while turnMode is 3.
		    if (WormsCanvas.turnMode == 3)
			break;

		    // Layout from newStatePacket: worm index at 1; x, y, z and angle at 2, 6, 10 and 14;
		    // then flag, direction, frame and state at 18..21.
		    int wormIndex = data[1];
		    int posX       = readInt(data, 2);
		    int posY       = readInt(data, 6);
		    int posZ       = readInt(data, 10);
		    int angle      = readInt(data, 14);
	
		    WormsCanvas.worms[wormIndex].setPosition(posX, posY, posZ);
		    WormsCanvas.worms[wormIndex].setAngle(angle);
		    WormsCanvas.worms[wormIndex].followGround = data[18] == 1;
		    WormsCanvas.worms[wormIndex].direction = data[19];
	
		    WormsCanvas.worms[wormIndex].setFrame(data[20], false);
		    
		    WormsCanvas.worms[wormIndex].segment = 
			WormsCanvas.cellAt(WormsCanvas.currentWorm.x);
		    WormsCanvas.worms[wormIndex].state = data[21];

		break;
		

		// Loads the level with the seed chosen by the opponent.
		case 129: 

		    // serviceRepaints blocks until the pending repaint is done, so the screen updates
		    // before the level loads.
		    WormsCanvas.instance.repaint();
		    WormsCanvas.instance.serviceRepaints();
	
		    byte level	= data[1];
		    byte fort	= data[2];
	
		    // This is the same signed byte the sender passed to its own setSeed in newSeedPacket,
		    // so both sides draw the same random sequence for the level.
		    WormsCanvas.random.setSeed(data[3]);
	
		    WormsCanvas.loadLevel(level, fort, false);
	
		break;
		
	
		case 130: {
	
		    byte team = data[1];
	
		    // Applies only when the team byte matches the local weaponSelectIndex.
		    if (team != WormsCanvas.weaponSelectIndex) break;
	
		    WormsCanvas.gameState = 1;

		    WormsCanvas.instance.repaint();
	
		break;}


		case 131:
	
		    WormsCanvas.gameState = 2;
	
		break;

		
		// While in game state, the menu cursor follows the opponent.
		case 132:
	
		    // Cursor packets outside game state 1 are ignored.
		    if (WormsCanvas.gameState != 1) 
			break;

		    WormsCanvas.menuCursor = data[1];

			WormsCanvas.instance.repaint();

		break;


		case 133:{
	
		    WormsCanvas.useItem(data[1], data[2]);
	
		break;}
	
	
		case 134: {
	
		    WormsCanvas.endWormAction();
	
		break;}

	
		case 135:
	
		    WormsCanvas.endFortAction();
	
		break;
	
		case 136:
	
		    WormsCanvas.activeFort.setState(2);
	
		break;
	
	
		case 137:
	
		    WormsCanvas.activeFort.setState(3);
	
		break;
	
	
		case 138:
	
		    WormsCanvas.confirmFortAction();
	
		break;
	
	
		case 139:
	
		    WormsCanvas.cancelAction();
	
		break;

	
		case 140:{
	
		    int gain = readInt(data, 1);
	
		    WormsCanvas.dropAirStrike(WormsCanvas.currentItem, gain);
	
		break;}


		// We synchronize the camera with the camera x of the opponent.
		case 141:
	
		    CameraController.cameraX = readInt(data, 1);
		    // Height is worked out locally from the landscape at the received x, plus 100.
		    CameraController.height = Landscape.getHeight(CameraController.cameraX)+100;
	
		    CameraController.setCameraXAndHeight(
			CameraController.cameraX, CameraController.height);
		  
		    WormsCanvas.strikeMarker.setPositionX(CameraController.cameraX);

		break;


		case 142:
	
		    WormsCanvas.currentWorm.adjustAim(2);
	
		break;
	
	
		case 143:
	
		    WormsCanvas.currentWorm.adjustAim(3);
	
		break;
	
		   
		case 144:
	
		    WormsCanvas.currentWorm.chargePower();
	
		break;
	
	
		case 145:
	
		    int posWormX  = readInt(data, 1);
		    int posWormY  = readInt(data, 5);
		    int actionY   = readInt(data, 9);
		    // Power arrives multiplied by positionScale and is scaled back by timeScale, rounding
		    // half up. Power 50 is sent as 568, and 568 * 0.08789 + 0.5 is about 50.4, giving 50.
		    int direction = (int)(readInt(data, 13) * timeScale + 0.5);

		    WormsCanvas.currentWorm.aimAngle = actionY;
		    WormsCanvas.currentWorm.shotCharge = direction;

		    WormsCanvas.shot.x = posWormX;
		    WormsCanvas.shot.y = posWormY;

		    WormsCanvas.fireShot(false, 0, 0, true);

		break;

	    case 148: {
	
		    int objectIndex = readInt(data, 1);

		    // The received value becomes the worm's x and also selects the block, and the worm
		    // lands at that block's y plus offset.
		    WormsCanvas.currentWorm.x = objectIndex;

		    Block object = Landscape.getObjectAt(objectIndex);

		    WormsCanvas.currentWorm.platform = object;

		    int objAltitude = object.y + object.offset;

		    WormsCanvas.currentWorm.land(objAltitude, true);

		break;}

	
		case 149:
	
		    int projectileIndex = readInt(data, 1);
	
		    WormsCanvas.worms[projectileIndex].startFalling();
	
		break;
	
	
		// Starts a new round with the received wind force.
		case 150:

		    WormsCanvas.windForce = data[1];
		    WormsCanvas.noWeaponSwitch = false;
		    WormsCanvas.needsRedraw = true;

		    // Unlike 164, this also resets turnMode and switches team.
		    WormsCanvas.turnMode = 0;
	
		    WormsCanvas.toggleTeam();
	
		break;
	
		case 151:
	
		    // Index and speed are read unsigned, so only 0..255 arrive intact; a velX of -1
		    // arrives as 255.
		    int teamOwner = data[1] & 0xff;

		    WormsCanvas.targetShot = WormsCanvas.shotByIndex(teamOwner);
	
		    WormsCanvas.targetShot.velX = data[2] & 0xff;

		break;
	    
	    
	    case 152:
	
		    WormsCanvas.shot.x = readInt(data, 1);
		    WormsCanvas.shot.y = readInt(data, 5);
	
		    // newUpdatePacket multiplied the angle by positionScale. timeScale is nearly its
		    // reciprocal, so this restores the angle, rounded.
		    int tempAngle = (int)(readInt(data, 9) * timeScale + 0.5);
	
		    WormsCanvas.shot.setAngle(tempAngle);

		break;
	
	
		case 153:
	
		    WormsCanvas.shot.x = readInt(data, 1);
		    WormsCanvas.shot.y = readInt(data, 5);
	
		    WormsCanvas.shot.destroy(true);

		break;
	
	
		case 154: {
	
	        CameraController.enterTrackingMode(true);

		break;}

		
		case 155:
	
		    // Offsets follow newGravePacket: worm index at 1, x at 5, y at 9. The position is set
		    // either way, but the grave is made only when the worm is ready.
		    int projectilePlace = readInt(data, 1);
		    int placePosX       = readInt(data, 5);
		    int placePosZ       = readInt(data, 9);
		    
		    WormsCanvas.worms[projectilePlace].x = placePosX;
		    WormsCanvas.worms[projectilePlace].y = placePosZ;
	
		    if (WormsCanvas.worms[projectilePlace].ready) WormsCanvas.worms[projectilePlace].becomeGrave();

		break;

		case 156:
	
		    // Offsets follow newFinishDeathPacket: worm index at 1, then x at 5 and y at 9, which
		    // is what flightAngle and flightSpeed hold.
		    int projectileFlight = readInt(data, 1);
		    int flightAngle = readInt(data, 5);
		    int flightSpeed = readInt(data, 9);
	
		    WormsCanvas.worms[projectileFlight].x = flightAngle;
		    WormsCanvas.worms[projectileFlight].y = flightSpeed;

		    if (WormsCanvas.worms[projectileFlight].ready) WormsCanvas.worms[projectileFlight].finishDeath();

		break;

	    case 157:
	
		    int stateWorm = readInt(data, 1);

		    // State 14 is set even when the worm is not ready; only the removal waits on ready.
		    WormsCanvas.worms[stateWorm].state = 14;
		    if (WormsCanvas.worms[stateWorm].ready) WormsCanvas.worms[stateWorm].removeFromPlay(false);

		break;
	
	
		case 158:
	
		    // newPositionPacket puts the worm index last, at offset 9, after x and altitude.
		    int boomPosX       = readInt(data, 1);
		    int boomPosY       = readInt(data, 5);
		    int boomWorm = readInt(data, 9);

		    WormsCanvas.worms[boomWorm].x = boomPosX;
		    WormsCanvas.worms[boomWorm].land(boomPosY, false);

		    WormsCanvas.worms[boomWorm].platform = null;

		break;

	    case 159:
		
			WormsCanvas.connectionLost();
		    
		break;


	    case 160:
		
		    WormsCanvas.loadLevel(WormsCanvas.currentLevel, 
				  WormsCanvas.currentFort, false);
	
		break;

	
		case 161:
	
		    int posProjX = readInt(data, 1);
		    int posProjY = readInt(data, 5);
	
		    WormsCanvas.shot.x = posProjX;
		    WormsCanvas.shot.y = posProjY;
	
		    // Offsets follow newFireWithVelocityPacket: x at 1, y at 5, vx at 9, vy at 13.
		    WormsCanvas.fireShot(true, readInt(data, 9), readInt(data, 13), true);
	
		break;
		
		case 162:
		    
		    WormsCanvas.placeTeam(0, 0, WormsCanvas.borderCell);
		    
		break;
		
		case 163:
			
			WormsCanvas.placeTeam(1, WormsCanvas.borderCell, 48);
			
			break;
	
			
		case 164:
	
		    WormsCanvas.windForce = data[1];
		    
		    WormsCanvas.needsRedraw = true;
		    
		break;

	    case 165:
	
		    int projectileRotate = readInt(data, 1);
		    int rotateAngle      = readInt(data, 5);
	
		    WormsCanvas.shotByIndex(projectileRotate).rotate(rotateAngle);
	
		    // A countdown below 1 is clamped to 0 and the shot destroyed. labelTimer is reset in
		    // either case.
		    if (WormsCanvas.shotByIndex(projectileRotate).countdown < 1) {
	
			WormsCanvas.shotByIndex(projectileRotate).countdown = 0;
			WormsCanvas.shotByIndex(projectileRotate).destroy(true);
		    }
	
		    WormsCanvas.shotByIndex(projectileRotate).labelTimer = 0;


		break;


		case 166: {
		    
		    Crate targetBonus;
		    int bonusObject =  readInt(data, 1);
	
		    // A cell with no crate is ignored.
		    if ((targetBonus = Landscape.getBonus(bonusObject)) != null)
			targetBonus.collect(WormsCanvas.currentTeam);

		break;}
	
		
		case 167:

		    int healthWorm = readInt(data, 1);
		    int newHealth  = readInt(data, 5);

		    WormsCanvas.worms[healthWorm].setHealth(newHealth);
	
		    // Health at or below 0 also calls startDying.
		    if(newHealth < 1) WormsCanvas.worms[healthWorm].startDying();

		break;


		case 168:
	
		    byte messageTeam = data[1];

		    WormsCanvas.endGame(messageTeam, WormsCanvas.textStrings[56]); 

		break;

	    }

            } catch (Exception e) { e.printStackTrace(); }
            // The catch above keeps a throwing packet from leaving receiving set; that packet is
            // only printed.
            receiving = false;
	}
    }

    /**
     * Builds a packet that opens the item grid on the given table.
     */
    public static final byte[] newOpenItemGridPacket(int tableIndex)
    {
	byte[] ret = newPacket(130);

	ret[1] = (byte)tableIndex;
	return ret;
	    
    }
		

    /**
     * Builds a round-start packet carrying the wind force.
     */
    public static final byte[] newRoundPacket(int windForce, int turnMode)
    {
	byte[] ret = newPacket(150);

	ret[1] = (byte)windForce;
	ret[2] = (byte)turnMode;

	return ret;	
    }


    /**
     * Builds a wind force packet.
     */
    public static final byte[] newWindPacket(int windForce)
    {
	byte[] ret = newPacket(164);

	ret[1] = (byte)windForce;
	return ret;
    }


    /**
     * Builds a packet saying the given team left the game.
     */
    public static final byte[] newTeamLeftPacket(int team)
    {
	byte[] ret = newPacket(168);
	
	ret[1] = (byte)team;
	return ret;
    }


    /**
     * Builds a packet that sets the x speed of the shot or fragment with the given index.
     */
    public static final byte[] newSetTargetPacket(int shotIndex, int velX)
    {
	byte[] ret = newPacket(151);

	ret[1] = (byte)shotIndex;
	ret[2] = (byte)velX;

	return ret;
    }


    /**
     * Builds a camera x packet.
     */
    public static final byte[] newCameraXPacket(int cameraX)
    {
        byte[] ret = newPacket(141);

        writeInt(ret, cameraX, 1);
	return ret;
    }


    /**
     * Builds an air strike packet for the given x.
     */
    public static final byte[] newAirStrikePacket(int x)
    {
        byte[] ret = newPacket(140);

        writeInt(ret, x, 1);
	return ret;
    }


    /**
     * Builds a projectile rotation packet.
     */
    public static final byte[] newRotateShotPacket(int shotIndex, int angle)
    {
        byte[] ret = newPacket(165);

        writeInt(ret, shotIndex, 1);
	writeInt(ret, angle, 5);
	return ret;
    }


    /**
     * Builds a worm health packet.
     */
    public static final byte[] newHealthPacket(int index, int health)
    {
        byte[] ret = newPacket(167);

        writeInt(ret, index, 1);
	writeInt(ret, health, 5);
	return ret;
    }


    /**
     * Builds a packet that lands the current worm on the structure at x.
     */
    public static final byte[] newLandOnBlockPacket(int x)
    {
        byte[] ret = newPacket(148);

        writeInt(ret, x, 1);
	return ret;
    }


    /**
     * Builds a packet that collects the crate in the given cell.
     */
    public static final byte[] newCollectCratePacket(int cell)
    {
        byte[] ret = newPacket(166);

        writeInt(ret, cell, 1);
	return ret;
    }


    /**
     * Builds a packet that lands the worm with the given index.
     */
    public static final byte[] newPositionPacket(int index, int x, int altitude)
    {
        byte[] ret = newPacket(158);

	writeInt(ret, x, 1);
	writeInt(ret, altitude, 5);
	writeInt(ret, index, 9);
	return ret;
    }


    /**
     * Builds a packet that launches the shot at the given aim angle and scaled power.
     */
    public static final byte[] newLaunchPacket(int x, int y, int aimAngle, int power)
    {
	int off = 0;
	
        byte[] ret = newPacket(145);

        off = writeInt(ret, x     , 1);              
	off = writeInt(ret, y     , off);
	off = writeInt(ret, aimAngle, off);
	    
	// Scaled so that case 145 can restore the power with timeScale.
	writeInt(ret, (int)(power * positionScale), off);

	return ret;	
    }


    /**
     * Builds a packet that fires the shot with the given velocity.
     */
    public static final byte[] newFireWithVelocityPacket(int x, int y, int vx, int vy)
    {
        byte[] ret = newPacket(161);
	    
        writeInt(ret, x, 1);
	// The chained offsets put y at 5, vx at 9 and vy at 13, the order case 161 reads them.
	writeInt(ret, vy, writeInt(ret, vx, writeInt(ret, y, 5)));

	return ret;	
    }


    /**
     * Builds an item use packet.
     */
    public static final byte[] newUseItemPacket(int item, int slot)
    {
        byte[] ret = newPacket(133);

        ret[1] = (byte)item;
        ret[2] = (byte)slot;
	    
	return ret;	
    }


    /**
     * Builds a packet that makes the worm with the given index fall.
     */
    public static final byte[] newStartFallingPacket(int wormIndex)
    {
        byte[] ret = newPacket(149);

	writeInt(ret, wormIndex, 1);
	return ret;
    }


    /**
     * Builds a packet that turns the worm with the given index into a grave.
     */
    public static final byte[] newGravePacket(int wormIndex, int x, int y)
    {
        byte[] ret = newPacket(155);
	    
	writeInt(ret, wormIndex, 1);
	writeInt(ret, y, writeInt(ret, x, 5));
	return ret;
    }


    /**
     * Builds a packet that takes the worm with the given index out of play.
     */
    public static final byte[] newDeadPacket(int wormIndex)
    {
        byte[] ret = newPacket(157);
	    
	writeInt(ret, wormIndex, 1);
	return ret;
    }


    /**
     * Builds a packet that ends the dying of the worm with the given index.
     */
    public static final byte[] newFinishDeathPacket(int wormIndex, int x, int y)
    {
        byte[] ret = newPacket(156);
	    
	writeInt(ret, wormIndex, 1);
	writeInt(ret, y, writeInt(ret, x, 5));
	return ret;
    }


    /**
     * Builds a level load packet with a fresh random seed.
     */
    public static final byte[] newSeedPacket(int level, int fort)
    {
	byte[] ret = newPacket(129);

        ret[1] = (byte)level;
        ret[2] = (byte)fort;
	// The sender seeds its own random with the byte it sends. A value above 127 turns negative,
	// and it does so identically on both sides.
	ret[3] = (byte)WormsCanvas.randomInt(255);

	WormsCanvas.random.setSeed(ret[3]);
	    
	return ret;

    }


    /**
     * Builds a full worm state packet.
     */
    public static final byte[] newStatePacket(int wormIndex, int x, int y, int z, int angle, boolean followGround,
				 	   int direction, int frame, int state)
    {
	int off = 0;
	    
	// Fill up all the data of the worm.
	byte[] ret = newPacket(0);

	// Packet type 0 is the synch packet.
	ret[1] = (byte)wormIndex;

	off = writeInt(ret, x, 2);
	off = writeInt(ret, y, off);
	off = writeInt(ret, z, off);
	off = writeInt(ret, angle, off);

	// off is 18 here, and the four bytes fill 18..21, the last index of the 22-byte type 0 packet.
	ret[off++] = (followGround ? (byte)1 : (byte)0);

	ret[off++] = (byte)direction;
	ret[off++] = (byte)frame;
	ret[off]   = (byte)state;

	return ret;
    }


    /**
     * Builds a shot position update packet.
     */
    public static final byte[] newUpdatePacket(Shot shot)
    {
	int off = 0;
	
	byte[] ret = newPacket(152);

	off = writeInt(ret, shot.x, 1);
	off = writeInt(ret, shot.y, off);
		    
	writeInt(ret, (int)(shot.angle * positionScale), off);

	return ret;	
        
    }


    /**
     * Builds a menu cursor packet.
     */
    public static final byte[] newMenuCursorPacket(int cursor)
    {
	byte[] ret = newPacket(132);

	ret[1] = (byte)cursor;
	return ret;
    }


    /**
     * Writes a packet to the stream, preceded by its type as an int.
     */
    public static final void writePacket(byte[] packet, DataOutputStream output)
    {
        try {
            // The type goes first as an int, then the whole packet including its type byte again,
            // 4 + sizeOf(type) bytes in all. The reader stays in step only if the array length
            // equals sizeOf(type). Write errors are printed and dropped.
            output.writeInt(packet[0]);
	    output.write(packet);
            output.flush();

        } catch (Exception e) { e.printStackTrace(); }
    }
}
