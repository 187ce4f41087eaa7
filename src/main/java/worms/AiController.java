/*
 * Drives one computer-controlled worm through a turn as a state machine held entirely in static
 * fields. setPlayer resets the machine and snapshots the side's counters, and update then runs one
 * step per tick, skipping ticks while timer counts down. In state 0 the planners chain: it first
 * looks for a nearby crate, then plans a building, then picks an enemy object to fire at. Each
 * plan sets a target cell and a walking state. On arrival, the worm moves the weapon-grid cursor
 * step by step and builds or aims. For aiming, it scores enemy cells, solves for a launch velocity
 * by simulating flight, then turns, charges and fires, or steers or pans the shot. When networking
 * is on, each visible action is also queued as a packet.
 */
package worms;

/**
 * Because every field is static, only one worm is controlled at a time. setPlayer must run before
 * update, which reads player without a null check.
 */
public final class AiController {
	public static WormSprite player;
	public static int side;
	public static int enemySide;
	/**
	 * Current step of the machine. 0 plans, 1, 3 and 5 walk to a crate, build site or firing spot,
	 * 8 and 9 turn and charge, 10 pans an air strike, 11 steers a shot, and 16 and 17 move the
	 * grid cursor. Some values, such as 12, have no case in update, so the machine idles in them.
	 */
	public static int state;
	public static int minIndex;
	public static int maxIndex;
	public static int targetIndex;
	public static int tx;
	public static int buildKind;
	public static int weaponItem;
	public static int projectileType;
	public static int maxScore;
	public static int vx;
	public static int vy;
	public static int power;
	public static int angle;
	public static int powerShift;
	public static int slot;
	public static int airStrikeX;
	public static int targetType;
	/**
	 * Number of update calls still to skip before the next step runs. It paces the cursor moves
	 * and the pauses after events.
	 */
	public static int timer;
	/**
	 * State to resume after the back-jump that state 14 starts. onStateChange event 4 restores it.
	 */
	public static int savedState;
	/**
	 * Spread added to aim. Zero or less disables every random jitter applied in update, aimShot
	 * and computeStrikeX.
	 */
	public static int aimError;
	/**
	 * The ammoSlot fields are copies of the side's counters taken once in setPlayer. Later changes
	 * to the counters are not seen by planBuilding.
	 */
	public static int ammoSlot0;
	public static int ammoSlot1;
	public static int ammoSlot2;
	public static int ammoSlot3;
	public static int ammoSlot4;
	public static int ammoSlot5;
	public static int ammoSlot6;
	public static int targetWorldX;
	public static int targetWorldY;
	public static int cursorColumn;
	public static int cursorRow;
	public static boolean hasTarget;
	/**
	 * One score per landscape cell, 48 in all, filled by scoreCells for the enemy cell range only.
	 */
	public static int cellScores[] = new int[48];
	/**
	 * Weight table indexed by scoreCells. Index 0 is per point of worm damage and 1 per point of
	 * object damage. Index 2 is a worm kill, 3 a crate, 4 to 9 pair up with destroying kinds 0, 1
	 * and 2, and 10 to 13 are per-damage weights for object kinds 3 to 6.
	 */
	public static byte scoreWeights[];

	/**
	 * Resets the machine to state 0 for a new worm. It does not clear timer, so a leftover delay
	 * still runs out first.
	 */
	public static final void setPlayer(WormSprite worm) {
		player = worm;
		side = worm.side;

		if (side == 0)
			enemySide = 1;
		else
			enemySide = 0;

		state = 0;
		ammoSlot3 = WormsCanvas.getCounter(side, 3);
		ammoSlot0 = WormsCanvas.getCounter(side, 0);
		ammoSlot1 = WormsCanvas.getCounter(side, 1);
		ammoSlot2 = WormsCanvas.getCounter(side, 2);
		ammoSlot5 = WormsCanvas.getCounter(side, 5);
		ammoSlot4 = WormsCanvas.getCounter(side, 4);
		ammoSlot6 = WormsCanvas.getCounter(side, 6);
	}

	public static final void update() {
		// While the worm is in state 13 the controller does nothing, and the timer does not count
		// down either.
		if( player.state == 13 ) {
			return;
		}

		if( timer > 0 ) {
			timer--;
			return;
		}
		
		switch( state ) {
		// State -1 only hands the camera back to tracking mode on each tick.
		case -1:
			CameraController.enterTrackingMode(true);
			break;
		case 0:
			dispatchState();
			return;
		case 1:
		case 3:
		case 5:
			// A worm standing on an object must first drop off it. Walking resumes on a later tick
			// once platform is null.
			if (player.platform != null) {
				player.startFalling();

				return;
			}

			// Walking stops within 16 world units of tx. Cells are 128 units wide, and world x =
			// cell*128 + 64 - 3072 at a cell centre. For example, x = -2900 gives z = 172 % 128 =
			// 44, which is left of the centre.
			int dx = tx - player.x;

			// horizontal offset of the worm inside its cell
			int z = (player.x + 3072) % 128;

			// Once past the middle of its cell, the worm checks the next cell towards the target.
			// If that cell has state 2 and the target lies beyond it, the walk is paused and a
			// back-jump is queued through state 14 after 7 ticks.
			if (dx > 16) {
				player.steer(3);

				if (z > 64) {
					if (targetIndex > player.segment + 1
							&& player.segment < 47)
					if (Landscape.getCellState( player.segment + 1 ) == 2) {
						savedState = state;
						state = 14;
						player.direction = 2;
						player.setFrame(1, true);
						timer = 7;
						player.state = 0;
					}
				}
			} else if (dx < -16) {
				player.steer(2);

				// This mirrors the rightward case: before the cell centre, it checks the cell to
				// the left. The bounds test keeps segment - 1 at 0 or above.
				if (z < 64) {
					if (targetIndex < player.segment - 1
							&& player.segment > 0)
					if (Landscape.getCellState( player.segment - 1 ) == 2) {
						savedState = state;
						state = 14;
						player.direction = 3;
						player.setFrame(1, true);
						timer = 7;
						player.state = 0;
					}
				}
			} else {
				// On arrival, a build walk opens the item grid (event 1) and a firing walk stops
				// and jumps (event 2). A crate walk only collects pickups and then stays in state
				// 1.
				if (state == 3) {
					onStateChange( player, 1 );
					break;
				}

				if (state == 5) {
					onStateChange( player, 2 );
					break;
				}

				if (state == 1) {
					player.checkCratePickups(true);
				}
				break;
			}
			return;

		case 6:
			player.state = 0;

			if (player.tryStartJump()) {
				state = 13;
				return;
			}
			break;

		// The aim is turned until it lies within 20 degrees of angle, with the sign flipped for
		// side 1 because that side aims between 270 and 360. With networking on, each turn returns
		// early after queuing its packet, which has the same effect as the break.
		case 8:
			int dp = angle - player.aimAngle;
			int m = 20;

			if ((side == 0 && dp > m) || (side == 1 && dp < -m)) {
				player.adjustAim(3);
				if( WormsCanvas.networkEnabled ) {
					MessageQueue.enqueue( PacketCodec.newPacket( 143 ) );
					return;
				}
			} else if ((side == 0 && dp < -m) || (side == 1 && dp > m)) {
				player.adjustAim(2);
				if( WormsCanvas.networkEnabled ) {
					MessageQueue.enqueue( PacketCodec.newPacket( 142 ) );
					return;
				}
			} else {
				state = 9;
				return;
			}

			break;

		// Charges by one step per tick and fires the first time shotCharge exceeds power. The
		// follow-up state depends on the projectile type: type 10 is steered in state 11, type 3
		// may burst in state 18, and all others go to 12.
		case 9:
			player.chargePower();
			if( WormsCanvas.networkEnabled )
				MessageQueue.enqueue( PacketCodec.newPacket( 144 ) );

			if (player.shotCharge > power) {
				WormsCanvas.fireShot(true, vx, vy, false);
				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newFireWithVelocityPacket( WormsCanvas.shot.x, WormsCanvas.shot.y, vx, vy ) );
				
				if (projectileType == 10) {
					state = 11;
				} else if( projectileType == 3 ) {
					state = 18;
				} else {
					state = 12;
				}
				return;
			}
			break;
		// The camera is panned one step per tick until it is within 50 units of airStrikeX. The
		// strike is then dropped at the camera's x, not at airStrikeX itself.
		case 10:
			int scrollX = airStrikeX - CameraController.cameraX;
			System.out.println("airStrikeX = " + airStrikeX + " camX = " + CameraController.cameraX + " (airStrikeX - GameCamera.positionX) = " + scrollX);

			if (scrollX > 50) {
				System.out.println("moving cam right");
				CameraController.adjustPan(3);
				WormsCanvas.strikeMarker.setPositionX(CameraController.cameraX);
			} else if (scrollX < -50) {
				System.out.println("moving cam left");
				CameraController.adjustPan(2);
				WormsCanvas.strikeMarker.setPositionX(CameraController.cameraX);
			} else {
				System.out.println("FIRING AIRSTRIKE");
				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newAirStrikePacket( CameraController.cameraX ) );
				state = 12;
				WormsCanvas.dropAirStrike( weaponItem, CameraController.cameraX );
				return;
			}
			return;

		// Steers a guided shot by at most 12 degrees per tick. da is the shot's current heading,
		// taken from its velocity with y negated.
		case 11:
			int	localAngle = 0,
				shotX = WormsCanvas.shot.x,
				shotY = WormsCanvas.shot.y,
				shotVX = WormsCanvas.shot.velX,
				shotVY = WormsCanvas.shot.velY,
				da = WormsCanvas.angleBetween( 0, 0, shotVX, -shotVY );

			boolean switchDirections;

			// switchDirections is true while the shot is still on the firing side of borderX.
			// Steering towards the target only starts after the shot crosses the border.
			if( side == 0 )
				switchDirections = shotX < WormsCanvas.borderX;
			else
				switchDirections = shotX > WormsCanvas.borderX;
			
			// Homing happens when the shot is 256 or more units from the target horizontally, or
			// when the terrain four velocity steps ahead still lies at or below the shot.
			// Otherwise, and on the own side, the shot is rotated back the other way instead.
			if( !switchDirections
					&& ( Math.abs( shotX - targetWorldX ) >= 256 || Landscape.getHeightAt( shotX + (shotVX << 2) ) <= shotY + (shotVY << 2) ) ) {
				// steer the projectile towards the target
				localAngle = WormsCanvas.angleBetween( shotX, -shotY, targetWorldX, -targetWorldY );
				
				// The jitter is drawn from randomInt(2*aimError) - aimError, which centres it on
				// zero.
				if (aimError > 0) {
					localAngle += WormsCanvas.randomInt(2 * aimError) - aimError;
				}

				int turn;

				if ((turn = turnDirection(da, localAngle)) == 2) {
					WormsCanvas.shot.rotate( 12 );
					return;
				}

				if (turn == 3) {
					WormsCanvas.shot.rotate( -12 );
					return;
				}
				break;
			}

			// otherwise turn the projectile back upwards
			if( da > 90 && da < 180 )
				WormsCanvas.shot.rotate( 12 );
			else if( da > 180 && da < 270 )
				WormsCanvas.shot.rotate( -12 );

			return;

		// The back-jump is started once. State 15 has no case, so the machine waits there for
		// event 4, which restores savedState.
		case 14:
			state = 15;
			player.tryStartBackJump();
			return;

		// Moves the cursor one cell per 3-tick interval through a grid 4 columns wide, columns
		// first and then rows. For example, from cursor 5 (column 1, row 1) to column 3, row 0, it
		// goes 6, 7, then 3. At the target, state 16 places a building (event 5) and state 17
		// starts aiming (event 6).
		case 16:
		case 17:
			int column = WormsCanvas.menuCursor % 4;
			int row = WormsCanvas.menuCursor / 4;

			if (column < cursorColumn) {
				WormsCanvas.menuCursor++;

				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newMenuCursorPacket( WormsCanvas.menuCursor ) );
			} else if (column > cursorColumn) {
				WormsCanvas.menuCursor--;

				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newMenuCursorPacket( WormsCanvas.menuCursor ) );
			} else if (row < cursorRow) {
				WormsCanvas.menuCursor += 4;
				
				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newMenuCursorPacket( WormsCanvas.menuCursor ) );
			} else if (row > cursorRow) {
				WormsCanvas.menuCursor -= 4;
				
				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newMenuCursorPacket( WormsCanvas.menuCursor ) );
			} else {
				if (state == 16) {
					onStateChange( player, 5 );
				} else {
					onStateChange( player, 6 );
				}

				if( WormsCanvas.networkEnabled )
					MessageQueue.enqueue( PacketCodec.newPacket( 131 ) );
			}

			timer = 3;
			WormsCanvas.instance.repaint();
			return;

		// While the shot is over the target cell, it bursts with a one-in-six chance on each tick.
		case 18:
			if( WormsCanvas.cellAt( WormsCanvas.shot.x ) == targetIndex
					&& WormsCanvas.randomInt( 6 ) == 0 ) {
				WormsCanvas.shot.destroy( true );
				return;
			}
			break;

		default:
			break;
		}
	}

	// 0 = close enough, otherwise the shorter way round (2 or 3)
	public static final int turnDirection(int currentAngle, int localAngle) {
		// Angles wrap at 360. Example: current 350 and goal 10 differ by 340, but the way round
		// through 0 is only 20 degrees, so it returns 3. Any difference of 12 or less counts as
		// aimed.
		if (Math.abs(currentAngle - localAngle) > 12) {
			if (localAngle >= currentAngle) {
				if (localAngle - currentAngle <= 360 - localAngle + currentAngle) {
					return 3;
				}

				return 2;
			}

			if (currentAngle - localAngle <= 360 - currentAngle + localAngle) {
				return 2;
			}

			return 3;
		}

		return 0;
	}

	/**
	 * Maps a grid weapon item to the projectile type whose table values drive aiming. Unknown
	 * items fall back to type 1.
	 */
	static int mapWeapon(int ot) {
		switch (ot) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 12;
		case 3:
			return 7;
		case 4:
			return 3;
		case 5:
			return 0;
		case 6:
			return 5;
		case 7:
			return 6;
		case 8:
			return 11;
		case 9:
			return 9;
		case 10:
			return 8;
		case 11:
			return 10;
		default:
			return 1;
		}
	}

	/**
	 * A crate counts only if it lies within the walkable range and at most 8 cells away. Otherwise
	 * planning falls straight through to planBuilding in the same tick.
	 */
	private static void targetNearestCrate() {
		computeRange(7);

		Crate w = findNearestCrate();

		if (w == null || Math.abs(w.patchId - player.segment) > 8) {
			// no crate in range: plan a building

			state = 2;
			dispatchState();
			return;
		}

		setTargetCell(w.patchId);

		state = 1;
	}

	/**
	 * The building checks run in priority order, and the first rule that matches calls beginBuild.
	 * findClearPosition signals "no spot" with 10000. Every failure path ends in state 4, which
	 * picks something to shoot instead.
	 */
	private static void planBuilding() {
		computeRange(5);

		// If the enemy's counter 6 is nonzero and there is no directly reachable spot for kind 1,
		// building is skipped entirely.
		if (WormsCanvas.getCounter(enemySide, 6) > 0
				&& findClearPosition(1, false, false) == 10000) {
			state = 4;
			dispatchState();
			return;
		}

		int clearPos0 = findClearPosition(0, true, false);

		if (ammoSlot3 == 0 || clearPos0 == 10000) {
			state = 4;
			dispatchState();
			return;
		}

		int clearPos1 = findClearPosition(1, true, false);

		// t is true when there is no spot at all for kind 1 and no enemy object in range. In that
		// case, or with no kind-0 counter, kind 0 is built at the first spot.
		boolean t = clearPos1 == 10000
				&& findFiringBlock(false) == null;

		if (ammoSlot0 == 0 || t) {
			beginBuild(clearPos0, 0);
			return;
		}

		if (clearPos1 == 10000) {
			state = 4;
			dispatchState();
			return;
		}

		// hasAmmo returns true for every weapon, so these conditions reduce to the ammoSlot
		// snapshots and canBuild.
		if (ammoSlot1 == 0 && (hasAmmo(1) || ammoSlot2 == 0 && hasAmmo(2))
				&& WormsCanvas.canBuild(1)) {
			beginBuild(clearPos1, 1);
			return;
		}

		if (ammoSlot2 == 0 && hasAmmo(2) && WormsCanvas.canBuild(2)) {
			beginBuild(clearPos1, 2);
			return;
		}

		if (ammoSlot5 == 0 && WormsCanvas.canBuild(5)) {
			beginBuild(clearPos1, 5);
			return;
		}

		if (ammoSlot4 == 0 && WormsCanvas.canBuild(4)) {
			beginBuild(clearPos1, 4);
			return;
		}

		if (ammoSlot6 == 0 && WormsCanvas.canBuild(6)
				&& WormsCanvas.getCounter(side, 9) == 0) {
			beginBuild(clearPos1, 6);
			return;
		}

		int clearPos;

		// Extra kind 2 and kind 1 buildings are added while fewer than 6 exist, and kind 0 only
		// when kind 1 cannot be built. These use only directly reachable spots.
		if (WormsCanvas.canBuild(2)
				&& WormsCanvas.getCounter(side, 2) < 6
				&& (clearPos = findClearPosition(2, false, false)) != 10000) {

			beginBuild(clearPos, 2);
			return;
		}

		if (WormsCanvas.canBuild(1)
				&& WormsCanvas.getCounter(side, 1) < 6
				&& (clearPos = findClearPosition(1, false, false)) != 10000) {

			beginBuild(clearPos, 1);
			return;
		}

		if (!WormsCanvas.canBuild(1)
				&& WormsCanvas.getCounter(side, 0) < 6
				&& (clearPos = findClearPosition(0, false, false)) != 10000) {

			beginBuild(clearPos, 0);
			return;
		}

		state = 4;
		dispatchState();
	}

	/**
	 * Prefers a target whose kind the side has ammunition for, and falls back to any object in
	 * range. The choice sets either a walk (state 5) or an immediate cursor move (state 17).
	 */
	private static void chooseFiringBlock() {
		computeRange(3);

		Block w = findFiringBlock(true);
		if (w == null) {
			w = findFiringBlock(false);
		}

		// With no target at all, a random item 0 or 1 is chosen with slot 0, and the grid cursor
		// is moved to it.
		if (w == null) {
			hasTarget = false;
			
			if (WormsCanvas.randomInt(2) == 0) {
				weaponItem = 0;
			} else {
				weaponItem = 1;
			}

			slot = 0;
			locateCursor(weaponItem);

			WormsCanvas.gameState = 1;

			if( WormsCanvas.networkEnabled )
				MessageQueue.enqueue( PacketCodec.newOpenItemGridPacket( WormsCanvas.weaponSelectIndex ) );

			state = 17;
			timer = 10;

			WormsCanvas.instance.repaint();
			return;
		}

		hasTarget = true;
		targetType = w.kind;

		// already standing on the target object: stay in place
		if (player.platform != null && player.platform == w) {
			// hasTarget was set to true just above, so the weapon is always picked from the
			// target's kind here.
			if (hasTarget)
				weaponItem = pickWeapon(targetType);

			locateCursor(weaponItem);

			WormsCanvas.gameState = 1;

			if( WormsCanvas.networkEnabled )
				MessageQueue.enqueue( PacketCodec.newOpenItemGridPacket( WormsCanvas.weaponSelectIndex ) );

			state = 17;
			timer = 10;

			WormsCanvas.instance.repaint();
			return;
		}

		// The worm walks to the object's centre, offset by a random -25 to 24 units, and arrives
		// through the state 5 branch of update.
		state = 5;

		setTargetBlock(w);
	}

	private static void aimShot() {
		// Uses the item chosen earlier and sets up the aim. slot still holds the column pickWeapon
		// set, or 0 for the fallback items.
		WormsCanvas.useItem(weaponItem, slot);

		if( WormsCanvas.networkEnabled )
			MessageQueue.enqueue( PacketCodec.newUseItemPacket( weaponItem, slot ) );

		player.adjustAim(2);
		projectileType = mapWeapon(weaponItem);
		powerShift = 1;
		int ka = Shot.getTypeValue(projectileType, 6);
		int tl;
		int tr;

		// range of cells on the enemy side
		if (side == 0) {
			tl = WormsCanvas.borderCell;
			tr = 48;

			// For projectiles whose table value 6 is 1 or 2, the range skips 8 cells nearest the
			// border and 4 at the far edge. Example: side 0 with borderCell 24 gives cells 32 to
			// 43.
			if (ka == 1 || ka == 2) {
				tl += 8;
				tr -= 4;
			}
		} else {
			tl = 0;
			tr = WormsCanvas.borderCell;

			if (ka == 1 || ka == 2) {
				tr -= 8;
				tl += 4;
			}
		}

		scoreCells(projectileType, tl, tr);

		int perc = tr - tl;

		// pick a random cell with the best score
		do {
			// This ends once a drawn cell holds maxScore. scoreCells has just made maxScore the
			// largest score in [tl, tr), so such a cell exists; when all scores are 0, any cell
			// matches.
			int random = WormsCanvas.randomInt(perc);
			targetIndex = tl + random;
		} while (cellScores[targetIndex] != maxScore);

		// For table value 2, the aim point moves two cells back towards the firing side.
		if (ka == 2) {
			if (side == 0)
				targetIndex -= 2;
			else
				targetIndex += 2;
		}

		// Converts the cell to the world x of its centre. Cell 0 gives -3008 and cell 47 gives
		// 3008.
		targetWorldX = targetIndex * 128 + 64 - 3072;
		targetWorldY = Landscape.getHeight(targetIndex);

		switch (projectileType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		case 9:
		case 12:
			int wx = WormsCanvas.shot.x;
			int wy = WormsCanvas.shot.y;

			findLaunchVelocity(targetIndex, wx, wy, targetWorldX, targetWorldY);

			if (aimError > 0) {
				vx += WormsCanvas.randomInt(aimError << 5) - (aimError << 4);
				vy += WormsCanvas.randomInt(aimError << 5) - (aimError << 4);
			}

			// Speed is in 1/64 units and is reduced by 2^(6+powerShift). Example: vx 3000, vy 4000
			// gives length 5000, and 5000 >> 7 is 39. The result is capped at 63 because charging
			// compares shotCharge against it.
			power = vx * vx + vy * vy;
			power = WormsCanvas.sqrtApprox( power ) >> ( 6 + powerShift );

			if( power >= 64 ) {
				power = 63;
			}
			
			angle = WormsCanvas.angleBetween( 0, 0, vx, -vy );

			// The velocity heading is mapped into each side's aiming range and clamped: 0 to 90
			// for side 0 and 270 to 360 for side 1.
			if (side == 0)
				angle = 90 - angle;
			else
				angle = 630 - angle;


			if (side == 0) {
				if (angle < 0) {
					angle = 0;
				} else if (angle > 90) {
					angle = 90;
				}
			} else {
				if (angle < 270) {
					angle = 270;
				} else if (angle > 360) {
					angle = 360;
				}
			}

			state = 8;
			break;

		case 5:
		case 6:
		case 11:
			computeStrikeX(targetWorldX, targetWorldY);

			state = 10;
			WormsCanvas.turnMode = 6;
			return;

		// Type 10 is fired at a fixed half power and 45 degrees towards the enemy, then steered in
		// flight by state 11.
		case 10:
			power = 32;

			if (side == 0) {
				angle = 45;
			} else {
				angle = 315;
			}

			vy = vx = 0;

			state = 8;
			return;

		default:
			break;
		}
	}

	/**
	 * The strike x is shifted against the wind by windForce*16*1333/2/64 units, plus jitter. It is
	 * clamped to ±3008, the centres of the outermost cells.
	 */
	private static void computeStrikeX(int targetX, int targetY) {
		int z = 0;
		// wind drift of the strike
		int movement = (WormsCanvas.windForce << 4) * 1333 >> 1;

		airStrikeX = targetX - (movement >> 6);

		if (aimError > 0) {
			airStrikeX += WormsCanvas.randomInt((aimError << 3)) - (aimError << 2);
		}

		if (airStrikeX < -3008) {
			airStrikeX = -3008;
			return;
		}

		if (airStrikeX > 3008) {
			airStrikeX = 3008;
		}
	}

	/**
	 * Searches vertical speeds in steps of 80, from 0 up to 8000, or downwards for table values 1
	 * and 2. For each speed it solves the flight time to reach goalY, derives vx, and simulates
	 * the shot. It works directly on the static vx and vy fields and returns as soon as a shot
	 * lands in the wanted cell.
	 */
	private static void findLaunchVelocity(int cell, int x, int y, int goalX, int goalY) {
		int max;
		int min;
		int inc;

		int type = Shot.getTypeValue(projectileType, 6);

		boolean wind = Shot.getTypeValue(projectileType, 10) == 1;

		boolean dir;
		if (type != 1 && type != 2) {
			max = 0;
			min = 8000;
			inc = 80;
			dir = true;
		} else {
			max = 8000;
			min = 0;
			inc = -80;
			dir = false;
		}

		// The best miss so far, measured in cells. 10000 means no candidate passed the direction
		// and speed checks.
		int bestVx = 4000;
		int bestVy = 4000;
		int closest = 10000;

		int speed;
		speed = max;

		// try vertical velocities and solve for the flight time and horizontal velocity
		for (vy = speed; (!dir || vy < min) && (dir || vy > min); vy += inc) {
			int c = 0;
			speed = vy;
			int dely = goalY - y;
			// Gravity removes 192 from vy each step, in 1/64 units, so the time to reach a height
			// difference comes from a quadratic. 384 is twice the gravity, and dely << 6 puts the
			// height in the same units.
			int d = speed * speed - 384 * (dely << 6);
			d = WormsCanvas.sqrtApprox( d );
			int t1 = (-speed - d) / -192;
			int t2 = (-speed + d) / -192;

			if (t1 == 0 && t2 == 0) {
				continue;
			}

			int t;
			if (t1 > t2) {
				t = t1;
			} else {
				t = t2;
			}

			int delx = (goalX - x) << 6;
			int maxdelx = WormsCanvas.windForce << 3;

			int wf;
			if (wind) {
				wf = maxdelx;
			} else {
				wf = 0;
			}

			// The horizontal speed covers the distance in t steps. Wind-affected projectiles
			// subtract half the total drift that windForce*8 per step would add.
			vx = delx / t - (wf * t >> 1);
			long l = (long) vx * vx + (long) vy * vy;
			// This is 64 << 7 = 8192 squared. A speed above it would exceed 64 after the >> 7 in
			// aimShot.
			long ff = (long) (64 << 6 + powerShift) * (64 << 6 + powerShift);

			boolean goodDirection = (goalX > x && vx >= 0)
					|| (goalX < x && vx <= 0);

			if (!goodDirection || l > ff) {
				continue;
			}

			int psz = traceTrajectory(projectileType, x, y, vx, vy);

			// Note that 20000 from traceTrajectory (a hit on an own object) is so far from any
			// cell that such a shot is never kept as best.
			if (cell == psz) {
				return;
			}

			int dist = Math.abs(cell - psz);

			if (dist < closest) {
				closest = dist;
				bestVx = vx;
				bestVy = vy;
			}
		}

		// The best approximate shot is used only when some candidate was traced.
		if (closest < 10000) {
			vx = bestVx;
			vy = bestVy;
		}
	}

	// returns the cell where the shot lands, or 20000 if it hits an own object
	private static int traceTrajectory(int wt, int startX, int startY, int startvx, int startvy) {
		// Steps the flight in 1/64-unit velocities until the shot falls below the terrain or the
		// top of an object. Type 4 ignores objects.
		int x = startX;
		int y = startY;
		int vy = startvy;
		int vx = startvx;

		boolean wind = Shot.getTypeValue(wt, 10) == 1;

		for (;;) {
			x += vx >> 6;
			y += vy >> 6;
			vy -= 192;

			if (wind) {
				vx += WormsCanvas.windForce << 3;
			}

			int column = WormsCanvas.cellAt( x );
			int th = Landscape.getHeightAt(x);

			Block bi = Landscape.getObjectInCell(column);

			int lh;

			// An object's top is the terrain height plus its topOffset.
			if (bi != null && wt != 4 && (lh = th + bi.topOffset) > y) {
				if (bi.owner == side)
					return 20000;

				return column;
			}

			if (th > y) {
				return column;
			}
		}
	}

	/**
	 * Runs the planner for the current state. update reaches it only from state 0, and the
	 * planners move to the next state by calling it again.
	 */
	private static void dispatchState() {
		switch (state) {
		case 0:
			targetNearestCrate();
			return;
		case 2:
			planBuilding();
			return;
		case 4:
			chooseFiringBlock();
			return;
		case 7:
			aimShot();
			break;
		default:
			break;
		}
	}

	/**
	 * Weapons 7, 9 and 10 are skipped by pickWeapon while the enemy's counter 6 is nonzero.
	 */
	private static boolean isStandardWeapon(int wt) {
		switch (wt) {
		case 7:
		case 9:
		case 10:
			return false;
		}

		return true;
	}

	/**
	 * Picks a weapon for a target kind. It returns 0 for kinds above 2.
	 */
	private static int pickWeapon(int type) {
		if (type > 2) {
			if (WormsCanvas.randomInt(2) == 0) {
				return 0;
			}

			return 0;
		}

		// The grid holds the candidate weapons for kind k in column k+1 of each of the first 4
		// rows. unitCounts is indexed by weapon minus 2.
		boolean canUseFromObject = WormsCanvas.getCounter(enemySide, 6) > 0;

		int anyWeapon = 0;
		int x = 0;

		slot = type + 1;

		for (int i = 0; i < 4; i++) {
			int y = slot + 4 * i;
			y = WormsCanvas.unitTypeTable[0][y];

			if (y == -1)
				continue;

			if (canUseFromObject && !isStandardWeapon(y))
				continue;

			if (WormsCanvas.unitCounts[side][y - 2] > 0) {
				x++;
				anyWeapon = y;
			}
		}

		// With exactly one weapon in stock it is returned directly. With several, random rows are
		// drawn until one passes the same checks, which the count guarantees will happen.
		if (x == 1) {
			if (anyWeapon == -1) {
				System.out.println(" ************ HUGE AI PROBLEM #1");
			}
			
			return anyWeapon;
		}

		if (x > 1) {
			for (;;) {
				int i = WormsCanvas.randomInt(4);
				int weaponSlot = slot + i * 4;
				weaponSlot = WormsCanvas.unitTypeTable[0][weaponSlot];

				if (weaponSlot != -1 && !(canUseFromObject && !isStandardWeapon(weaponSlot))
						&& WormsCanvas.unitCounts[side][weaponSlot - 2] != 0) {
					if (weaponSlot == -1) {
						System.out.println(" ************ HUGE AI PROBLEM #2");
					}
					
					return weaponSlot;
				}
			}
		}

		// With no usable weapon, the slot is reset and item 0 or 1 is chosen at random.
		slot = 0;

		if (WormsCanvas.randomInt(2) == 0) {
			return 0;
		}

		return 1;
	}

	/**
	 * Finds the weapon's position in the 24-entry grid of the current selection page. Example:
	 * index 13 gives column 1, row 3. If the weapon is absent, the previous cursor is kept.
	 */
	private static void locateCursor(int weapon) {
		for (int i = 0; i < 24; i++) {
			if (WormsCanvas.unitTypeTable[WormsCanvas.weaponSelectIndex][i] == weapon) {
				cursorColumn = i % 4;
				cursorRow = i / 4;

				return;
			}
		}
	}

	/**
	 * Building items sit in the grid at kind + 12. The walk ends in state 3, which opens the grid
	 * and moves to this item.
	 */
	private static void beginBuild(int clearPos, int kind) {
		state = 3;
		buildKind = kind;

		locateCursor(kind + 12);
		setTargetCell(clearPos);
	}

	private static boolean hasAmmo(int weapon) {
		return true;
	}

	/**
	 * Scores every cell in [from, to) by expected damage and kills and records the highest score
	 * in maxScore. Types 4, 5 and 6 count triple damage.
	 */
	private static void scoreCells(int type, int from, int to) {
		maxScore = 0;

		int wormDamage = Shot.getTypeValue(type, 13);
		int blockDamage = Shot.getTypeValue(type, 14);

		if (type == 4 || type == 5 || type == 6) {
			wormDamage *= 3;
			blockDamage *= 3;
		}

		for (int cell = from; cell < to; cell++) {
			cellScores[cell] = 0;

			Block bi;

			if ((bi = Landscape.getObjectInCell(cell)) != null) {
				cellScores[cell] += blockDamage * scoreWeights[1];

				// Kinds 3 to 6 add an extra weight at index 10 to 13. Destroying kinds 0 to 2 adds
				// a bonus, and a larger one when it would remove the enemy's last object of that
				// kind.
				if (bi.kind >= 3 && bi.kind <= 6) {
					cellScores[cell] += blockDamage * scoreWeights[10 + bi.kind - 3];
				}

				// object would be destroyed
				if (blockDamage > bi.hitPoints) {
					switch (bi.kind) {
					case 0:
						cellScores[cell] += scoreWeights[4];

						if (WormsCanvas.getCounter(enemySide, 0) == 1 && WormsCanvas.getCounter(enemySide, 1) == 0) {
							cellScores[cell] += scoreWeights[5];
						}
						break;
					case 1:
						cellScores[cell] += scoreWeights[6];

						if (WormsCanvas.getCounter(enemySide, 1) == 1 && WormsCanvas.getCounter(enemySide, 2) == 0) {
							cellScores[cell] += scoreWeights[7];
						}
						break;
					case 2:
						cellScores[cell] += scoreWeights[8];

						if (WormsCanvas.getCounter(enemySide, 2) == 1) {
							cellScores[cell] += scoreWeights[9];
						}
						break;
					default:
						break;
					}
				}
			}

			if (Landscape.getBonus(cell) != null) {
				cellScores[cell] += scoreWeights[3];
			}

			WormSprite[] worms;

			if ((worms = Landscape.getWorms(cell)) != null) {
				int length = worms.length;

				while (--length >= 0) {
					// Worms that are not ready add nothing. Each ready worm adds weighted damage,
					// plus the kill weight if the damage exceeds its health.
					if (!worms[length].ready) {
						continue;
					}

					cellScores[cell] += wormDamage * scoreWeights[0];

					if (worms[length] == null) {
						System.out.println("worm is somehow null!");
						continue;
					}

					if (worms[length].health < wormDamage) {
						cellScores[cell] += scoreWeights[2];
					}
				}
			}

			if (cellScores[cell] > maxScore) {
				maxScore = cellScores[cell];
			}
		}
	}

	/**
	 * Events for other worms are ignored. Within this file, update raises events 1, 2, 5 and 6 on
	 * arrival or at the end of a cursor move.
	 */
	public static final void onStateChange(WormSprite w, int v) {
		if (w != player) {
			return;
		}

		switch (v) {
		case 0:
			timer = 7;
			state = 0;

			dispatchState();
			return;

		case 1:
			WormsCanvas.gameState = 1;

			if( WormsCanvas.networkEnabled )
				MessageQueue.enqueue( PacketCodec.newOpenItemGridPacket( WormsCanvas.weaponSelectIndex ) );

			state = 16;
			timer = 10;

			WormsCanvas.instance.repaint();
			return;

		case 2:
			player.velocityX = 0;
			timer = 5;
			state = 6;

			return;

		case 3:
			// Event 3 only acts when the worm is standing on an object of the chosen target kind.
			// It then opens the grid exactly as chooseFiringBlock does for a worm already on its
			// target.
			if (w.platform.kind != targetType) {
				return;
			}

			if (hasTarget)
				weaponItem = pickWeapon(targetType);

			locateCursor(weaponItem);

			WormsCanvas.gameState = 1;

			if( WormsCanvas.networkEnabled )
				MessageQueue.enqueue( PacketCodec.newOpenItemGridPacket( WormsCanvas.weaponSelectIndex ) );

			state = 17;
			timer = 10;

			WormsCanvas.instance.repaint();
			return;

		case 4:
			timer = 7;
			state = savedState;

			return;

		// Places a building of buildKind at targetIndex for this side, then goes straight on to
		// choosing something to fire at in the same call.
		case 5:
			timer = 10;
			WormsCanvas.gameState = 2;

			if( WormsCanvas.networkEnabled ) {
				switch (buildKind) {
				case 0:
					MessageQueue.enqueue( PacketCodec.newUseItemPacket( 12, slot ) );
					break;
				case 1:
					MessageQueue.enqueue( PacketCodec.newUseItemPacket( 13, slot ) );
					break;
				default:
					break;
				}
			}

			if( WormsCanvas.networkEnabled )
				MessageQueue.enqueue( PacketCodec.newPacket( 138 ) );

			Block placed;
			(placed = WormsCanvas.createObject(0, buildKind, side, false)).place(targetIndex);
			WormsCanvas.addObject(placed);
			WormsCanvas.objectPlaced = true;

			state = 4;
			dispatchState();
			return;

		case 6:
			// After a 5-tick pause is set, aimShot runs at once because dispatchState is called
			// directly.
			timer = 5;
			state = 7;

			dispatchState();
			break;

		default:
			break;
		}
	}

	private static void setTargetBlock(Block w) {
		// This keeps tx and targetIndex consistent by deriving the cell from the randomised x.
		tx = w.x + (w.width >> 1) + WormsCanvas.randomInt(50) - 25;
		targetIndex = WormsCanvas.cellAt(tx);
	}

	private static void setTargetCell(int clearPos) {
		targetIndex = clearPos;
		// The worm walks to the centre of the given cell.
		tx = targetIndex * 128 + 64 - 3072;
	}

	/**
	 * Takes the first crate on each side within [minIndex, maxIndex]. Ties go to the left.
	 * Example: segment 10 with crates at 7 and 12 gives distances 3 and 2, so 12 is chosen.
	 */
	private static Crate findNearestCrate() {
		Crate bi = null;
		int leftDistance = 10000;

		for (int x = player.segment; x >= minIndex; x--) {
			if ((bi = Landscape.getBonus(x)) != null) {
				leftDistance = player.segment - x;
				break;
			}
		}

		for (int x = player.segment; x <= maxIndex; x++) {
			Crate lbi = Landscape.getBonus(x);

			if (lbi == null) {
				continue;
			}

			if (x - player.segment < leftDistance) {
				bi = lbi;
			}

			break;
		}

		return bi;
	}

	private static int findClearPosition(int ot, boolean allowInaccessible, boolean allowNasties) {
		int l = Block.blockScale(ot, 5);
		// lowest holds the nearest usable cell without a worm, and highest the nearest usable cell
		// with one. Both use 10000 for none, and each scan stops at its first free cell.
		int lowest = 10000;
		int lowestDistance = 10000;
		int highest = 10000;
		int highestDistance = 10000;

		// flags: 1 = usable, 2 = occupied by a worm, 4 = damaging
		for (int i = player.segment; i >= minIndex; i--) {
			int ff = Block.getCellFlags(i, l, null);

			if ((ff & 1) == 1) {
				if (allowNasties || (ff & 4) != 4) {
					if ((ff & 2) != 2) {
						lowest = i;
						lowestDistance = player.segment - i;
						break;
					}

					if (highest == 10000) {
						highest = i;
						highestDistance = player.segment - i;
					}
				}
			}
		}

		// A right-side cell replaces a left one only when it is strictly closer.
		for (int i = player.segment; i <= maxIndex; i++) {
			int ff = Block.getCellFlags(i, l, null);

			if ((ff & 1) != 1) {
				continue;
			}

			if (!allowNasties
					&& (ff & 4) == 4) {
				continue;
			}

			if ((ff & 2) == 2) {
				if (i - player.segment < highestDistance) {
					highestDistance = i - player.segment;
					highest = i;
				}

				continue;
			}

			if (i - player.segment < lowestDistance) {
				lowest = i;
			}

			break;
		}

		// When allowInaccessible is false, only a free cell counts and damaging cells stay
		// excluded.
		if (!allowInaccessible) {
			return lowest;
		}

		// The fallback order is a free cell, then a worm-occupied cell, then one more full search
		// that also accepts damaging cells. The recursion stops because allowNasties is true on
		// the second call.
		if (lowest == 10000) {
			if (highest == 10000) {
				if (allowNasties) {
					return 10000;
				}
				return findClearPosition(ot, true, true);

			}

			return highest;
		}

		return lowest;
	}

	/**
	 * Scans [minIndex, maxIndex] for objects. Kinds 0 to 2 win over others, the higher kind wins
	 * among them, and the nearer wins within a kind. Example: kind 1 at distance 2 and kind 2 at
	 * distance 9 gives the kind 2. With worry set, only kinds the side can hit are considered.
	 */
	private static Block findFiringBlock(boolean worry) {
		Block bestWorm = null;
		int bestWormDistance = 10000;

		for (int x = minIndex; x <= maxIndex; x++) {
			Block w;

			if ((w = Landscape.getObjectInCell(x)) == null)
				continue;

			int type = w.kind;

			if (worry && !hasAmmoForType(type))
				continue;

			int d = Math.abs(x - player.segment);

			// Once the best is above kind 2, any nearer object replaces it. Any kind 0 to 2 still
			// displaces it.
			if (bestWorm == null
					|| type <= 2 && (bestWorm.kind < type || bestWorm.kind > 2)
					|| type <= 2 && bestWorm.kind == type && d < bestWormDistance
					|| bestWorm.kind > 2 && d < bestWormDistance) {
				bestWormDistance = d;
				bestWorm = w;
			}
		}

		return bestWorm;
	}

	/**
	 * Uses the same grid column layout as pickWeapon, but without the filter for non-standard
	 * weapons.
	 */
	private static boolean hasAmmoForType(int t) {
		if (t > 2) {
			return false;
		}

		byte[] st = WormsCanvas.unitCounts[side];

		for (int i = 0; i < 4; i++) {
			int weapon = WormsCanvas.unitTypeTable[0][i * 4 + (t + 1)];

			if (weapon != -1 && st[weapon - 2] > 0) {
				return true;
			}
		}

		return false;
	}

	// avoids steep slopes and steps
	private static void computeRange(int dir) {
		// Grows the range from the worm's cell while cells stay walkable. A cell with state 2
		// passes only if the next cell outward is not state 2 and its slope is at most 65. Side 1
		// may not pass left of borderCell and side 0 not right of it. An object of kind 7 also
		// stops the growth.
		minIndex = player.segment;

		Block bi;
		
		while( minIndex >= 0
				&& ( side != 1 || minIndex >= WormsCanvas.borderCell )
				&& ( Landscape.getCellState(minIndex) != 2
					|| minIndex != 0 && Landscape.getCellState(minIndex - 1) != 2
						&& Math.abs(Landscape.getSlope(minIndex - 1)) <= 65 )
				&& Math.abs(Landscape.getSlope(minIndex)) <= 65
				&& ((bi = Landscape.getObjectInCell(minIndex)) == null || bi.kind != 7) ) {

			minIndex--;
		}
		
		// The loop stops one cell past the last walkable cell, so this step makes the range
		// inclusive. Example: segment 20 with cell 17 failing leaves minIndex at 18.
		minIndex++;

		maxIndex = player.segment;

		while( maxIndex < 48
				&& ( side != 0 || maxIndex <= WormsCanvas.borderCell )
				&& ( Landscape.getCellState(maxIndex) != 2
					|| maxIndex != 47 && Landscape.getCellState(maxIndex + 1) != 2
						&& Math.abs(Landscape.getSlope(maxIndex + 1)) <= 65 )
				&& Math.abs(Landscape.getSlope(maxIndex)) <= 65
				&& ((bi = Landscape.getObjectInCell(maxIndex)) == null || bi.kind != 7) ) {

			maxIndex++;
		}
		
		// The same one-cell correction applies on the right, so maxIndex never exceeds 47.
		maxIndex--;
	}
}
