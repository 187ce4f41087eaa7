package worms;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController
{
	public static boolean shaking;
	
	public static int yaw, height, distance;
	public static int returnCamState, prevDistance;
	public static int leftBound;
	public static int rightBound;
	public static int leftIndex;
	public static int rightIndex;

	public static int minX, maxX, maxY, minY;
	public static int shakeTimer;
	
	public static int lookX, lookY, lookZ;
	public static int minCameraHeight = -2600;
	public static int baseHeight;

	public static GroundSprite target;
	public static int panStep, camState, panFrames, panHeightStep, yawDiff, initialDistance, panTimer, zoomDiff;
	
	public static int holdFrames;
	public static boolean waiting;
	public static boolean lockBehind;
	public static boolean cameraBusy;
	public static Vec3 cameraPos = new Vec3();
	public static Vec3 focusPos = new Vec3();
	public static Vec3 lookAtPos = new Vec3();
	
	private static Camera camera = new Camera();
	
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
	
	public static final void setLookAt(int x, int y, int z)
	{
		cameraPos.set(x, y, z);
	}
	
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
		final int offsetAngle = distance * WormsCanvas.angleCos / WormsCanvas.angleSin;
		leftBound = yaw - offsetAngle;
		rightBound = yaw + offsetAngle;
		leftIndex = WormsCanvas.cellAt(leftBound);
		rightIndex = WormsCanvas.cellAt(rightBound);
		if (leftIndex < 0)
			leftIndex = 0;
		if (rightIndex >= 48)
			rightIndex = 47;
	}
	
	public static final void setPosition(int x, int y, int z)
	{
		yaw = x;
		height = y;
		distance = z;
		focusPos.set(yaw, height, distance);
		updateBounds();
	}
	
	public static final void panTo(int newX, int newY, int camState, boolean nextTurn)
	{
		startPan(newX, newY, 10 + (Math.abs(newX - yaw) * 60) / 6144, camState, nextTurn);
	}
	
	public static final void startPan(int newX, int newY, int duration, int camState, boolean nextTurn)
	{
		returnCamState = camState;
		waiting = nextTurn;
		int diff = newX - yaw;
		yawDiff = diff;
		if (diff == 0)
		{
			CameraController.camState = returnCamState;
			return;
		}
		panStep = (diff / duration);
		int hDiff = (newY + 100) - baseHeight;
		panHeightStep = (hDiff / duration);
		panTimer = 0;
		initialDistance = distance;
		zoomDiff = 1000 - distance;
		zoomDiff = (zoomDiff * Math.abs(yawDiff)) / 6144;
		CameraController.camState = 1;
		panFrames = duration;
	}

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
			if (yaw > 3071)
				yaw = 3071;
			else if (yaw < -3072)
				yaw = -3072;
			height = Landscape.getHeightAt(yaw);
			height += 100;
			setYawAndHeight(yaw, height);
			adjustZoom(-40);
		}	
	}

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
		if (WormsCanvas.phase != 1)
			holdFrames = 20;
	}
	
	public static final void updateCamera()
	{
		switch (camState)
		{
			case 1:
			{
				yaw += panStep;
				if (yaw > 3071)
					yaw = 3071;
				else if (yaw < -3072)
					yaw = -3072;
				baseHeight += panHeightStep;
				panTimer += panStep;
				int timerProgress = (panTimer * 180) / yawDiff;
				int val = MathUtil.sin(timerProgress);
				distance = initialDistance + ((val * zoomDiff) >> 12);
				
				applyCamera();

				panFrames--;
				if (panFrames == 0)
				{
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
							minX -= 40;
							maxX += 40;
							angle = (minX + maxX) >> 1;
							int diff = angle - yaw;
							if (diff > 20)
								yaw += 20;
							else if (diff < -20)
								yaw -= 20;
							else
								yaw = angle;
							if (yaw >= 3071)
							{
								yaw = 3071;
								height = Landscape.getHeight(48);
								setYawAndHeight(yaw, height);
								return;
							}
							else if (yaw <= -3072)
							{
								yaw = -3072;
								height = Landscape.getHeight(0);
								setYawAndHeight(yaw, height);
								return;
							}
						}

						if (maxY != 100000 && minY != 100000)
						{
							baseHeight = (yaw == 3071 ? Landscape.getHeight(48) : yaw == -3072 ? Landscape.getHeight(0) : ((maxY + minY) >> 1) + 100);
						}
												
						dist = maxX - yaw;
						int dist2 = yaw - minX;
						if (dist2 > dist)
							dist = dist2;
						dist = dist * WormsCanvas.angleSin / WormsCanvas.angleCos;
						if (dist < 400)
							dist = 400;
									
						int diff = dist - distance;
						if (diff > 40)
							adjustZoom(40);
						else if (diff < -40)
							adjustZoom(-40);
						
						applyCamera();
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
				if (panStep != 0)
				{
					yaw += panStep;
					if (yaw > 3071)
						yaw = 3071;
					else if (yaw < -3072)
						yaw = -3072;
					height = Landscape.getHeightAt(yaw);
					height += 100;
					setYawAndHeight(yaw, height);
					if (WormsCanvas.turnMode == 6 && WormsCanvas.networkEnabled)
						MessageQueue.enqueue(PacketCodec.newMapPacket(yaw));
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
				yaw = target.x;
				height = target.y - 100;
				if (yaw > 3071)
					yaw = 3071;
				else if (yaw < -3072)
					yaw = -3072;
				if (lockBehind)
					height -= 100;
				setYawAndHeight(yaw, height);
				break;
			}
		}
		
		if (shaking)
		{
			int dx = WormsCanvas.randomInt((shakeTimer << 2)) - (shakeTimer << 1);
			yaw += dx;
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
		focusPos.set(yaw, height, distance);
	}
	
	public static final void applyCamera()
	{
		height = baseHeight + (distance / 2);

		minCameraHeight = distance + ((distance * 30) / 100);
		if (height < minCameraHeight)
			height = minCameraHeight;
		
		focusPos.set(yaw, height, distance);
		updateBounds();
	}
	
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
	
	public static final void setYawAndHeight(int yaw, int height)
	{
		CameraController.yaw = yaw;
		
		if (CameraController.yaw < -3072)
		{
			CameraController.yaw = -3072;
			height = Landscape.getHeight(0);
		}
		else if (CameraController.yaw > 3071)
		{
			CameraController.yaw = 3071;
			height = Landscape.getHeight(48);
		}
		baseHeight = height + 100;
		applyCamera();
		focusPos.set(CameraController.yaw, CameraController.height, distance);
	}
	
	static final Transform getViewTransform()
	{
		// Calculate view matrix
		eyeVec[0] = focusPos.x;
		eyeVec[1] = focusPos.y;
		eyeVec[2] = focusPos.z;
		
		centerVec[0] = focusPos.x;
		centerVec[1] = focusPos.y;
		centerVec[2] = lookAtPos.z;
		
		upVec[0] = cameraPos.x;
		upVec[1] = cameraPos.y;
		upVec[2] = cameraPos.z;

		viewTransform.setIdentity();
		cameraTransform.setIdentity();
		
		if (WormsCanvas.landscapeMode)
			cameraTransform.postTranslate(yaw, height, distance);
		else
			cameraTransform.postTranslate(yaw, height - 60, distance);
		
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
