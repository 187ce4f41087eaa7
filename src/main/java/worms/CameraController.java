/*
 * Drives a single static 3D camera over a side-on level 48 cells wide, with x kept between -3072
 * and 3071. camState selects what each updateCamera call does: 1 is a timed pan with a sine-shaped
 * zoom, 2 tracks a box gathered through expandBounds, 3 is a manual pan with friction, and 4
 * follows a sprite. setCameraXAndHeight sets baseHeight; applyCamera then derives height from
 * baseHeight and distance and refreshes focusPos and the visible cell range; getViewTransform
 * turns this into a matrix. Pans and holds can call back into WormsCanvas to advance the turn. The
 * constructor must run before getViewTransform, because it creates the transforms that method
 * fills.
 */
package worms;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController
{
	/**
	 * While set, updateCamera adds random jitter, counted down by shakeTimer.
	 */
	public static boolean shaking;
	
	/**
	 * distance is the zoom along z; adjustZoom keeps it between 300 and 1000.
	 */
	public static int cameraX, height, distance;
	/**
	 * returnCamState is the mode restored after a pan or hold; prevDistance is the distance
	 * update() zooms back toward.
	 */
	public static int returnCamState, prevDistance;
	/**
	 * World x at the left edge of the view, recomputed by updateBounds.
	 */
	public static int leftBound;
	public static int rightBound;
	public static int leftIndex;
	public static int rightIndex;

	/**
	 * Bounding box that expandBounds builds up for tracking mode; the values 100000 and -100000
	 * mark it empty, and it is reset after each tracking step.
	 */
	public static int minX, maxX, maxY, minY;
	public static int shakeTimer;
	
	public static int lookX, lookY, lookZ;
	public static int minCameraHeight = -2600;
	/**
	 * Reference height before the distance-based lift that applyCamera adds.
	 */
	public static int baseHeight;

	public static GroundSprite target;
	/**
	 * panStep is the x speed per frame in modes 1 and 3; panHeightStep is the baseHeight change
	 * per frame; panTimer sums panStep; panDistance is the total x travel; initialDistance is
	 * restored when the pan ends; zoomDiff is the peak extra distance.
	 */
	public static int panStep, camState, panFrames, panHeightStep, panDistance, initialDistance, panTimer, zoomDiff;
	
	/**
	 * Frames update() waits before restoring returnCamState.
	 */
	public static int holdFrames;
	/**
	 * When true, the end of a hold advances the turn phase, and a pan ending in tracking mode
	 * passes it on.
	 */
	public static boolean waiting;
	public static boolean lockBehind;
	/**
	 * Set by update() and cleared by expandBounds; the tracking step is skipped while it is set.
	 */
	public static boolean cameraBusy;
	public static Vec3 upVector = new Vec3();
	public static Vec3 focusPos = new Vec3();
	public static Vec3 lookAtPos = new Vec3();
	
	private static Camera camera = new Camera();
	
	/**
	 * Scratch arrays reused by every getViewTransform call.
	 */
	protected static float[] eyeVec = new float[3];
	protected static float[] centerVec = new float[3];
	protected static float[] upVec = new float[3];
	public static Transform cameraTransform;
	public static Transform viewTransform;

	public CameraController()
	{
		cameraTransform = new Transform();
		viewTransform = new Transform();
		new Transform();
		new Transform();
	}
	
	public static final void setUpVector(int x, int y, int z)
	{
		upVector.set(x, y, z);
	}
	
	/**
	 * Switches to follow mode; keepInFrame lowers the camera a further 100 units.
	 */
	public static final void setTarget(GroundSprite sprite, boolean keepInFrame, boolean nextTurn)
	{
		waiting = nextTurn;
		target = sprite;
		camState = 4;
		lockBehind = keepInFrame;
	}
	
	public static final void resetView(boolean nextTurn)
	{
		enterTrackingMode(nextTurn);
	}
	
	public static final void updateBounds()
	{
		// Half the visible width: distance scaled by angleCos/angleSin. For example, distance 600
		// with angleCos twice angleSin gives 1200, so a camera at x 0 sees -1200 to 1200.
		final int offsetAngle = distance * WormsCanvas.angleCos / WormsCanvas.angleSin;
		leftBound = cameraX - offsetAngle;
		rightBound = cameraX + offsetAngle;
		leftIndex = WormsCanvas.cellAt(leftBound);
		rightIndex = WormsCanvas.cellAt(rightBound);
		// Clamps the visible cell range to 0..47.
		if (leftIndex < 0)
			leftIndex = 0;
		if (rightIndex >= 48)
			rightIndex = 47;
	}
	
	public static final void setPosition(int x, int y, int z)
	{
		cameraX = x;
		height = y;
		distance = z;
		focusPos.set(cameraX, height, distance);
		updateBounds();
	}
	
	public static final void panTo(int newX, int newY, int camState, boolean nextTurn)
	{
		// Duration is 10 frames plus 60 per 6144 units of travel; a 3072-unit pan takes 10 + 30 =
		// 40 frames.
		startPan(newX, newY, 10 + (Math.abs(newX - cameraX) * 60) / 6144, camState, nextTurn);
	}
	
	public static final void startPan(int newX, int newY, int duration, int camState, boolean nextTurn)
	{
		returnCamState = camState;
		waiting = nextTurn;
		int diff = newX - cameraX;
		panDistance = diff;
		// No horizontal travel means no pan: the mode changes immediately and the pan fields keep
		// their old values.
		if (diff == 0)
		{
			CameraController.camState = returnCamState;
			return;
		}
		// Integer division: a 1000-unit pan over 40 frames moves 25 per frame. Any remainder is
		// dropped, so the camera can stop slightly short.
		panStep = (diff / duration);
		// The pan aims baseHeight at 100 above newY.
		int hDiff = (newY + 100) - baseHeight;
		panHeightStep = (hDiff / duration);
		panTimer = 0;
		initialDistance = distance;
		zoomDiff = 1000 - distance;
		// The zoom bulge grows with travel: distance 600 and a 3072-unit pan give (400 * 3072) /
		// 6144 = 200.
		zoomDiff = (zoomDiff * Math.abs(panDistance)) / 6144;
		CameraController.camState = 1;
		panFrames = duration;
	}

	/**
	 * Grows the tracking box; top is compared with maxY and bottom with minY. Clearing cameraBusy
	 * lets the next tracking step run.
	 */
	public static final void expandBounds(int left, int top, int right, int bottom)
	{
		if (left < minX)
			minX = left;
		if (right > maxX)
			maxX = right;
		if (bottom < minY)
			minY = bottom;
		if (top > maxY)
			maxY = top;
		
		WormsCanvas.boundsDirty = false;
		cameraBusy = false;
	}
	
	public static final void update()
	{
		cameraBusy = true;
		// Once distance is within 40 of prevDistance, or prevDistance is under 300, holdFrames
		// counts down and then the saved mode returns.
		if (prevDistance < 300 || distance - prevDistance <= 40)
		{
			if (holdFrames > 0)
			{
				holdFrames--;
				return;
			}

			camState = returnCamState;
			
			if (waiting)
				WormsCanvas.advanceTurnPhase();
		}
		else
		{
			// Otherwise the camera re-centres on the terrain at cameraX and zooms in 40 per call
			// toward prevDistance.
			if (cameraX > 3071)
				cameraX = 3071;
			else if (cameraX < -3072)
				cameraX = -3072;
			height = Landscape.getHeightAt(cameraX);
			height += 100;
			setCameraXAndHeight(cameraX, height);
			adjustZoom(-40);
		}	
	}

	/**
	 * The box and prevDistance reset only when entering from another mode. Coming from a pan,
	 * prevDistance takes the pre-pan distance, because the pan's zoom is temporary.
	 */
	public static final void enterTrackingMode(boolean nextTurn)
	{
		if (camState != 2)
		{
			minX = 100000;
			maxX = -100000;
			maxY = -100000;
			minY = 100000;
			if (camState == 1)
				prevDistance = initialDistance;
			else
				prevDistance = distance;
		}

		waiting = nextTurn;
		camState = 2;
		// Outside phase 1, the camera holds for 20 frames before moving on.
		if (WormsCanvas.phase != 1)
			holdFrames = 20;
	}
	
	public static final void updateCamera()
	{
		switch (camState)
		{
			case 1:
			{
				cameraX += panStep;
				if (cameraX > 3071)
					cameraX = 3071;
				else if (cameraX < -3072)
					cameraX = -3072;
				baseHeight += panHeightStep;
				panTimer += panStep;
				// panTimer and panDistance share a sign, so progress runs from 0 to 180 across the
				// pan. The sine rises and falls over that span, shifted right 12 bits as fixed
				// point, so distance bulges by up to zoomDiff mid-pan and returns to
				// initialDistance.
				int timerProgress = (panTimer * 180) / panDistance;
				int val = MathUtil.sin(timerProgress);
				distance = initialDistance + ((val * zoomDiff) >> 12);
				
				applyCamera();

				panFrames--;
				if (panFrames == 0)
				{
					// On the last frame the saved mode returns, and a pending turn start begins
					// the current worm's panic and the wind particles.
					camState = returnCamState;
					if (returnCamState == 2)
						enterTrackingMode(waiting);
					distance = initialDistance;
					applyCamera();
					if (WormsCanvas.turnStartPending)
					{
						WormsCanvas.turnStartPending = false;
						WormsCanvas.currentWorm.startPanic();
						WormsCanvas.spawnWindParticles();
					}
				}
				break;
			}
			case 2:
			{
				if (!cameraBusy)
				{
					if (!WormsCanvas.levelComplete)
					{
						int dist = 0, angle = 0;
						if (minX != 100000 && maxX != 100000)
						{
							// Adds a 40-unit margin on each side. A box from -500 to 700 becomes
							// -540 to 740, with centre 100; a camera at 0 moves to 20, since each
							// step moves at most 20.
							minX -= 40;
							maxX += 40;
							angle = (minX + maxX) >> 1;
							int diff = angle - cameraX;
							if (diff > 20)
								cameraX += 20;
							else if (diff < -20)
								cameraX -= 20;
							else
								cameraX = angle;
							// At either edge the camera snaps to the edge cell's height and skips
							// zooming for this frame.
							if (cameraX >= 3071)
							{
								cameraX = 3071;
								height = Landscape.getHeight(48);
								setCameraXAndHeight(cameraX, height);
								return;
							}
							else if (cameraX <= -3072)
							{
								cameraX = -3072;
								height = Landscape.getHeight(0);
								setCameraXAndHeight(cameraX, height);
								return;
							}
						}

						if (maxY != 100000 && minY != 100000)
						{
							baseHeight = (cameraX == 3071 ? Landscape.getHeight(48) : cameraX == -3072 ? Landscape.getHeight(0) : ((maxY + minY) >> 1) + 100);
						}
												
						dist = maxX - cameraX;
						int dist2 = cameraX - minX;
						if (dist2 > dist)
							dist = dist2;
						// Converts the box half-width back into a distance (the inverse of
						// updateBounds), at least 400. The camera zooms in 40-unit steps only when
						// it is more than 40 away from that distance.
						dist = dist * WormsCanvas.angleSin / WormsCanvas.angleCos;
						if (dist < 400)
							dist = 400;
									
						int diff = dist - distance;
						if (diff > 40)
							adjustZoom(40);
						else if (diff < -40)
							adjustZoom(-40);
						
						applyCamera();
						// Empties the box so the next frame's expandBounds calls start fresh.
						minX = 100000;
						maxX = -100000;
						maxY = -100000;
						minY = 100000;
					}
				}
				break;
			}
			case 3:
			{
				// Manual pan: friction takes 20 off the speed each frame until it stops.
				if (panStep != 0)
				{
					cameraX += panStep;
					if (cameraX > 3071)
						cameraX = 3071;
					else if (cameraX < -3072)
						cameraX = -3072;
					height = Landscape.getHeightAt(cameraX);
					height += 100;
					setCameraXAndHeight(cameraX, height);
					// In turn mode 6 with networking on, each move queues a packet holding the new
					// cameraX.
					if (WormsCanvas.turnMode == 6 && WormsCanvas.networkEnabled)
						MessageQueue.enqueue(PacketCodec.newCameraXPacket(cameraX));
					if (panStep > 20)
						panStep -= 20;
					else if (panStep < -20)
						panStep += 20;
					else
						panStep = 0;
				}
				break;
			}
			case 4:
			{
				// Follows the sprite at 100 below its y, clamped to the level's x range.
				cameraX = target.x;
				height = target.y - 100;
				if (cameraX > 3071)
					cameraX = 3071;
				else if (cameraX < -3072)
					cameraX = -3072;
				if (lockBehind)
					height -= 100;
				setCameraXAndHeight(cameraX, height);
				break;
			}
		}
		
		if (shaking)
		{
			// Jitter is randomInt(4t) minus 2t for the remaining count t; for t = 7 that is
			// randomInt(28) - 14, applied to both x and distance.
			int dx = WormsCanvas.randomInt((shakeTimer << 2)) - (shakeTimer << 1);
			cameraX += dx;
			int dy = WormsCanvas.randomInt((shakeTimer << 2)) - (shakeTimer << 1);
			distance += dy;
			applyCamera();
			shakeTimer--;
			if (shakeTimer == 0)
			{
				shaking = false;
				applyCamera();
			}
		}
	}

	/**
	 * Starts a 7-frame shake.
	 */
	public static final void shake()
	{
		shaking = true;
		initialDistance = distance;
		shakeTimer = 7;
	}
	
	public static final void setLookTarget(int x, int y, int z)
	{
		lookX = x;
		lookY = y;
		lookZ = z;
		lookAtPos.set(lookX, lookY, lookZ);
	}

	public static final void adjustZoom(int zoom)
	{
		distance += zoom;
		if (distance > 1000)
			distance = 1000;
		else if (distance < 300)
			distance = 300;

		applyCamera();	
		focusPos.set(cameraX, height, distance);
	}
	
	/**
	 * height is baseHeight plus half the distance, but at least 1.3 times the distance. baseHeight
	 * 200 at distance 600 gives 500, which is raised to 780.
	 */
	public static final void applyCamera()
	{
		height = baseHeight + (distance / 2);

		minCameraHeight = distance + ((distance * 30) / 100);
		if (height < minCameraHeight)
			height = minCameraHeight;
		
		focusPos.set(cameraX, height, distance);
		updateBounds();
	}
	
	/**
	 * Direction 2 adds speed toward negative x and any other value toward positive x, 30 per call,
	 * capped at 50.
	 */
	public static final void adjustPan(int direction)
	{
		if (direction == 2)
		{
			panStep -= 30;
			if (panStep < -50)
				panStep = -50;
		}
		else
		{
			panStep += 30;
			if (panStep > 50)
				panStep = 50;
		}
	}
	
	/**
	 * An x outside the level is clamped, and the edge cell's height (cell 0 or cell 48) replaces
	 * the given height.
	 */
	public static final void setCameraXAndHeight(int cameraX, int height)
	{
		CameraController.cameraX = cameraX;
		
		if (CameraController.cameraX < -3072)
		{
			CameraController.cameraX = -3072;
			height = Landscape.getHeight(0);
		}
		else if (CameraController.cameraX > 3071)
		{
			CameraController.cameraX = 3071;
			height = Landscape.getHeight(48);
		}
		baseHeight = height + 100;
		applyCamera();
		focusPos.set(CameraController.cameraX, CameraController.height, distance);
	}
	
	/**
	 * Eye and centre share x and y and differ only in z, so the view looks straight along z; the
	 * camera translation is then multiplied by that look-at matrix. The shared cameraTransform is
	 * returned and is overwritten by the next call.
	 */
	static final Transform getViewTransform()
	{
		// Calculate view matrix
		eyeVec[0] = focusPos.x;
		eyeVec[1] = focusPos.y;
		eyeVec[2] = focusPos.z;
		
		centerVec[0] = focusPos.x;
		centerVec[1] = focusPos.y;
		centerVec[2] = lookAtPos.z;
		
		upVec[0] = upVector.x;
		upVec[1] = upVector.y;
		upVec[2] = upVector.z;

		viewTransform.setIdentity();
		cameraTransform.setIdentity();
		
		// Outside landscape mode the camera sits 60 units lower.
		if (WormsCanvas.landscapeMode)
			cameraTransform.postTranslate(cameraX, height, distance);
		else
			cameraTransform.postTranslate(cameraX, height - 60, distance);
		
		MathUtil.lookAt(viewTransform, eyeVec, centerVec, upVec);

		cameraTransform.postMultiply(viewTransform);
		return cameraTransform;	
	}
	
	public final void setPerspective(float fovy, float aspectRatio, float znear, float zfar)
	{
		camera.setPerspective(fovy, aspectRatio, znear, zfar);
	}
	
	public static final Camera getCamera()
	{
		return camera;
	}
}
