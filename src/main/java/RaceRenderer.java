/*
 * Runs one race: it loads models, horizon tiles and track data through SceneRenderer and
 * ResourceLoader, steps a race state machine once per tick, and draws the world. The calls are
 * expected in this order: configure, then loadAssets and loadModels (which create car and rival
 * and read the segment definitions), then startRace, then update and render repeatedly. update
 * moves raceState from the intro swoop (1) to racing (2), then to the post-finish coast (3) and
 * finally to 0; finishRace switches to state 4. raceTime advances 50 per tick and decides the
 * intro camera, the backdrop models and the end timing. The camera fields are shared by the chase,
 * intro, backdrop and banner code, and each fixed-view drawing step sets the chase camera again
 * afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class RaceRenderer
{
	public Chase3D game;
	
	/** Player-controlled car */
	public Car car;
	/**
	 * Opponent, created together with car in loadModels.
	 */
	private Racer rival;
	
	/** Backdrop models shown during the intro and the finish banner */
	private FigureNode mountainModel, hillModel, treeModel, cloudModel, bannerModel;

	/**
	 * horizonY is 48 plus an eighth of the height, and roadHeight is the rest below it; clipY is
	 * the top edge of the clip used for the background.
	 */
	private int viewWidth, viewHeight, horizonY, roadHeight, clipY;
	private int skyColor, groundColor;
	/**
	 * Twelve horizon images for the current track; tileStride is the width of all twelve laid side
	 * by side.
	 */
	private Image[] groundTiles;
	private int tileStride, tileWidth, tileHeight;
	/**
	 * Twelve image resource ids per track, read at i + trackId*12, so the four rows serve trackId
	 * 0 to 3.
	 */
	private static final int imageList[] = {
27,26,27,26,27,26,27,26,27,26,27,26,
29,28,29,28,29,28,29,28,29,28,29,28,
31,30,31,30,31,30,31,30,31,30,31,30,
27,26,27,26,27,26,27,26,27,26,27,26 };
	
	/** Race configuration */
	public int maxLaps, timeLimit, carCount;
	private int trackId;
	/**
	 * -1 means no track is loaded; startRace reloads only when this differs from trackId.
	 */
	public int loadedTrackId = -1; 
	/**
	 * Bit flags from viewmode that decide the rival marker and how the rival starts.
	 */
	public int renderFlags;
	private float speedScale;
	/** Road strips along the track */
	public RoadStrip[] nodes;
	private UpdateGroup[] sections;
	private TrackSegment[] objectDefs;
	/**
	 * Strip index the car must reach to finish, set by linkNodes.
	 */
	private int lastNodeIndex;
	
	/** Camera parameters */
	private float camX, camY, lookLerp;
	private float camZ, angle;
	
	/**
	 * 1 intro, 2 racing, 3 coasting after the finish, 4 after finishRace; 0 makes update do
	 * nothing.
	 */
	private int raceState;
	
	private int raceTime;
	
	
	public RaceRenderer(Chase3D game, int width, int height) {
		this.game = game;
		viewWidth = width;
		// Example: height 208 gives horizonY 48+26=74 and roadHeight 134.
		horizonY = 48 + height /8;
		roadHeight = height - horizonY;
		viewHeight = height;
		SceneRenderer.init(horizonY,viewWidth,viewHeight);
		SceneRenderer.loadTexture(-2147483604);
	}
	
	public final void configure(int trackID, int laps, int timelimit, int numcpu, int cpuacc, int aspectoffset, int viewmode) {
		// cpuacc 100 gives a speedScale of 1.0, which is passed to rival.start.
		speedScale = (float)cpuacc/100f;
		maxLaps = laps;
		timeLimit = timelimit;
		carCount = numcpu;
		trackId = trackID;
		renderFlags = viewmode;
		clipY = aspectoffset;
	
	}
	
	/**
	 * Loads five model packs and reports progress from 10 to 25; a false result from
	 * updateProgress stops loading and is returned.
	 */
	public final boolean loadAssets() {
		if(!game.updateProgress(10)) return false;
		int szAssets[] = {
				201, 202, 203, 204, 205, 206
		};
		SceneRenderer.loadModel(-2147483611);
		if(!game.updateProgress(13)) return false;
		int szAssets1[] = {
				501, 502, 503, 504, 505, 506
		};
		SceneRenderer.loadModel(-2147483605);
		if(!game.updateProgress(18)) return false;
		int szAssets2[]  = {
				401, 402, 403, 404, 405, 406, 407, 408, 409, 410,
				411, 412, 413, 414, 415, 416, 417, 418, 419, 420,
				421, 422, 423, 424, 425, 426, 427, 428, 429, 430,
				431, 432, 433, 434, 435, 436, 437
		};
		SceneRenderer.loadModel(-2147483609);
		if(!game.updateProgress(22)) return false;
		int szAssets3[] = {
				302, 301, 303, 304
		};
		SceneRenderer.loadModel(-2147483610);
		if(!game.updateProgress(25)) return false;
		int szAssets4[] = {
				101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
				111, 112, 113, 114, 115, 116, 117, 118, 119
		};
		SceneRenderer.loadModel(-2147483606);
		return true;
	}
	
	public final boolean startRace() {
		if(!game.updateProgress(50)) return false;
		try {
			// The track is parsed again only when the requested id changed since the last
			// successful load.
			if(loadedTrackId != trackId) {
				// Cleared first so that a failed or cancelled load forces a reload on the next
				// call.
				loadedTrackId = -1;
				loadTiles();
				if(!game.updateProgress(55)) return false;
				DataInputStream dis = ResourceLoader.openStream(-2147483607);
				if(!loadTrack(dis,trackId)) {
					dis.close();
					return false;
				}
				dis.close();
				loadedTrackId = trackId;
			}
		} catch(IOException ioe) {
			return false;
		}
		// Player starts at segment 8 and the rival at 11, ahead of it.
		car.placeAtSegment(8);
		rival.resetTo(11);
		// 9 tests bits 1 and 8, so either one turns on the rival marker.
		rival.markerEnabled = (renderFlags&9) != 0;
		// Any of bits 8 and 16 starts the rival with false; only a value of exactly 32 starts it
		// with true; otherwise the rival is not started here.
		if((renderFlags&24) != 0) rival.start(speedScale,false);
		else
			if(renderFlags == 32) rival.start(speedScale,true);
		resetCamera();
		raceState = 1;
		raceTime = 0;
		// Barrier state is set up for all sections, then one update runs so the first frame
		// already uses the intro camera.
		applySectionEffects();
		update();
		return true;
	}
	
	public final void finishRace() {
		raceState = 4;
		// 5115 keeps update from advancing raceTime and hides the backdrop in render.
		raceTime = 5115;
	}
	
	/**
	 * Scales speed so that Car.maxSpeed maps to 33333; half of maxSpeed reports 16666.
	 */
	public final int getSpeed() {
		float scale = (33333f/Car.maxSpeed);
		return (int)(scale * car.speed); 
	}
	
	private final void resetCamera() {
		lookLerp = car.dirX;
		angle = car.dirY;
		// The camera sits 425 units behind the car along its direction and 200 above it.
		camX = car.posX - lookLerp * 425f;
		camY = car.posY - angle * 425f;
		camZ = car.height + 200f;
		SceneRenderer.lookAt(camX,camY,camZ,lookLerp,angle,0,0,0,1);
		SceneRenderer.setFov(60f);
	}
	
	public final void setCamera(float x, float y, float z, float tx, float ty) {
		camX = x;
		camY = y;
		camZ =z;
		lookLerp = tx;
		angle = ty;
		SceneRenderer.lookAt(camX,camY,camZ,lookLerp,angle,0,0,0,1);
		SceneRenderer.setFov(60f);
	}
	
	/**
	 * Direction and height follow the car with 0.8/0.2 smoothing per tick, so the camera lags
	 * behind turns and jumps.
	 */
	private final void updateCamera() {
		/* Chase cam */
		lookLerp = ( lookLerp * 0.8f ) + (car.dirX * 0.19999999f);
		angle = (angle * 0.8f ) + (car.dirY * 0.19999999f);
		camX = car.posX - (lookLerp * 425f);
		camY = car.posY - (angle * 425f);
		camZ = (camZ*0.8f) + (0.19999999f*(car.height + 200f));
		float vel = car.speed;
		// Speeds below 0.01, negative ones included, count as zero, so the field of view widens
		// only when moving forward.
		if(vel<0.01f) vel = 0f;
		vel *= 1f / Car.maxSpeed;
		// Field of view grows with the square of the speed fraction: half speed gives 60+40*0.25 =
		// 70, full speed 100.
		SceneRenderer.setFov(60f + 40f * vel * vel);
		SceneRenderer.lookAt(camX,camY,camZ,lookLerp,angle,car.wobble(),0,0,1);
	}
	
	private final void updateIntroCamera() {
		// val runs from 0 to 1 over the intro; the direction turns half a circle from (-1,0)
		// through (0,1) to (1,0) while the distance shrinks from 850 to 425. At val 0.5 the view
		// points along (0,1) from 637.5 units away.
		float val = (float)raceTime / 4092f;
		lookLerp = -(float)Math.cos(val * Math.PI);
		angle = (float)Math.sin(val * Math.PI);
		camX = car.posX - (lookLerp * 425f) * (2-val);
		camY = car.posY - (angle * 425f) * (2-val);
		camZ = car.height + 200f;
		SceneRenderer.lookAt(camX,camY,camZ,lookLerp,angle,0,0,0,1);
	}
	
	public final void setInput(boolean l, boolean r) {
		car.drive(l, r, false);
	}
	
	public final void update() {
		switch(raceState) {
		case 1: /* Initial swoop */
			updateIntroCamera();
			raceTime += 50;
			// At 50 per tick the intro lasts 82 ticks (82*50 = 4100).
			if(raceTime >= 4092) {
				raceState = 2;
			}
			break;
		case 2:
		case 4:
			// raceTime stops advancing once it reaches 5115, which also ends the backdrop drawing.
			if(raceTime < 5115) raceTime += 50;
			// Barrier and car-to-car impulses are applied before the cars update, so they take
			// effect in the same tick.
			applyBarrierForces();
			applyRivalBarriers();
			resolveCarCollisions();
			car.update();
			rival.update();
			updateCamera();
			// Only state 2 fires the finish event, so a race ended by finishRace never raises
			// event 0.
			if(raceState == 2  && car.segmentIndex >= lastNodeIndex) {
				game.onRaceEvent(0, 0);
				raceState = 3;
			}
			break;
		case 3:
			// Player input is replaced each tick by a fixed drive call; barriers are no longer
			// tested in this state.
			car.drive(false, false, true);
			resolveCarCollisions();
			car.update();
			rival.update();
			updateCamera();
			raceTime += 50;
			// The coast runs until raceTime reaches 7161, then event 9 is sent and the machine
			// stops in state 0.
			if(raceTime >= 7161) {
				game.onRaceEvent(9, 0);
				raceState = 0;
			}
			break;
		}
	}

	/**
	 * Results of computeBounce, read by resolveCarCollisions right after it returns true.
	 */
	private float bounceX;
	private float bounceY;
	/**
	 * A positive dot product of the normal and relative velocity means the cars are separating, so
	 * no impulse is made. Otherwise the impulse is 1.9/(massA+massB)*(dot-20) along the normal;
	 * the -20 still pushes when the approach speed is zero. With masses 5 and 1 and dot -10 this
	 * gives 0.3167*(-30) = -9.5.
	 */
	private boolean computeBounce(float nx, float ny, float dvx, float dvy, float massA, float massB) {
		float dot = nx * dvx + ny * dvy;
		if((dot)>0) {
			bounceX = 0;
			bounceY = 0;
			return false;
		}
		float impulse = 1.9f / (massA + massB);
		dot = impulse * (dot - 20f);
		bounceX = dot * nx;
		bounceY = dot * ny;
		return true;
	}
	/**
	 * Scratch point arrays reused on every call.
	 */
	private float[][] carPoints = new float[2][2];
	private float[][] rivalPoints = new float[2][2];
	
	/** Car to Car collision */
	private void resolveCarCollisions()
	{
		// A rival that is done takes no part in collisions.
		if(rival.done) return;
		
		/* Check z elevation */
		if( Math.abs(car.height-rival.height) > 200f) return;
		
		/* Check horizontal distance */
		float clsDx = car.posX-rival.posX;
		float clsDy = car.posY-rival.posY;
		float dist = (clsDx * clsDx) + (clsDy*clsDy);
		
		// Coincident centres are skipped because the normal below divides by the distance.
		if(dist<0.001f) return;
		
		if(dist > (440f*440f)) return;
		// Inverse length that turns the centre difference into a unit normal pointing from rival
		// to car.
		dist = 1f / (float)Math.sqrt(dist);
		float nX = clsDx * dist;
		float nY = clsDy * dist;
		
		/* Place two points on each car and test every pair */
		
		carPoints[0][0] = car.getNoseX() + clsDx;
		// The car's nose and rear offsets are shifted by the centre difference so both pairs are
		// measured from the rival's position.
		carPoints[0][1] = car.getNoseY() + clsDy;
		carPoints[1][0] = car.getRearX() + clsDx;
		carPoints[1][1] = car.getRearY() + clsDy;
		
		rivalPoints[0][0] = rival.getNoseX();
		rivalPoints[0][1] = rival.getNoseY();
		rivalPoints[1][0] = rival.getRearX();
		rivalPoints[1][1] = rival.getRearY();
		
		// All four point pairs are tested, and each hit adds its own impulse, so up to four can be
		// applied in one tick.
		for(int i = 0; i < 2; i++) {
			for(int j = 0; j < 2; j++) {
				float dx = carPoints[i][0] - rivalPoints[j][0];
				float dy = carPoints[i][1] - rivalPoints[j][1];
				
				float pointDist = (dx * dx) + (dy * dy);
				
				/* Compute hit */
				if(!(pointDist < 0.001f) && pointDist < (206f*206f)
						&& computeBounce(nX,nY,
						car.getVelocityX() - rival.getVelocityX(),
						car.getVelocityY() - rival.getVelocityY(),5f,1f)) {
					// The sign of the cross product of the car's direction and the centre offset
					// tells the rival which way to turn.
					boolean clockwise = (0 > FastMath.cross2(car.dirX,car.dirY,clsDx,clsDy));
					// The rival gets five times the impulse and the car the opposite of it; with a
					// negative dot the car is pushed along the normal, away from the rival.
					rival.steerBy(bounceX * 5f, bounceY * 5f,clockwise);
					car.pushBy(-bounceX, -bounceY);
				}
			}
		}
	}
	
	/** Tests the car against the barriers of its current section */
	private final void applyBarrierForces() {
		// The barriers come from the strip behind the car, so index 0 has no section to test.
		if(car.segmentIndex<=0) return;
		
		int b;
		
		Barrier[] objects = nodes[car.segmentIndex-1].group.barriers;
		
		// Midpoint between nose and rear, moved into world space by adding the car position.
		float centerX = 0.5f * (car.getNoseX() + car.getRearX());
		float centerY = 0.5f * (car.getNoseY() + car.getRearY());
		
		centerX += car.posX;
		centerY += car.posY;
		for(b=objects.length-1;b>=0;b--) {
			Barrier obj = objects[b];
			if(!obj.visible) continue;
			/* Check for bounds */
			if(car.height < obj.z + obj.sizeY){
				float reach = obj.sizeX + 150f;
				float clsDx = centerX - obj.x;
				float clsDy = centerY - obj.y;
				if((clsDx*clsDx) + (clsDy*clsDy)<reach*reach) {
					obj.collide(car);
				}
			}
		}
	}
	
	/** Tests the opponent against the barriers of its current section */
	private final void applyRivalBarriers() {
		if(rival.done) return;
		if(rival.segmentIndex<=0) return;
		
		Barrier[] objects = nodes[rival.segmentIndex-1].group.barriers;
		
		for(int b=objects.length-1;b>=0;b--) {
			Barrier obj = objects[b];
			if(!obj.visible) continue;
			/* Types 1 and 3 are skipped */
			int type = obj.typeId;
			// typeId 1 and 3 never affect the rival.
			if(type==1 || type ==3) continue;
			/* Check for bounds */
			if(rival.height < obj.z + obj.sizeY){
				float reach = obj.sizeX + 150f;
				// The rival is tested from its position, not from a nose-rear midpoint, and a hit
				// calls launch instead of collide.
				float clsDx = rival.posX - obj.x;
				float clsDy = rival.posY - obj.y;
				if((clsDx*clsDx) + (clsDy*clsDy)<reach*reach) {
					rival.launch();
				}
			}
		}
	}
	
	public static int drawnCount;
	
	/**
	 * Five projected points of four floats each (x, y, z, w), filled and projected in place by
	 * drawHorizonFill.
	 */
	private float[] screenPoints = new float[20];
	
	/** Renders the world */
	public final void render(Object g) {
		// The 2D sky, tiles and horizon fill go first so the 3D scene draws over them.
		drawBackground((Graphics)g);
		SceneRenderer.bindGraphics(g);
		
		/* Determine drawing range */
		int start = car.segmentIndex - 3;
		if(raceState==1) {
			if(raceTime<4092) start = 0;
		}
		int end = start + 15;
		if(raceState==4) {
			// After finishRace strips 0 to 44 are drawn.
			start = 0;
			end = 45;
		}
		drawnCount = 0;
		UpdateGroup group = null;
		for(int i = start;i<end;i+=3)
		{
			if(i<0) continue;
			if(i>=nodes.length) break;
			
			RoadStrip node = nodes[i];
			if(node==null) break;
			// Only a group equal to the one drawn just before is skipped, so a group reached again
			// later would be drawn again.
			if(node.group == group) continue;
			group = node.group;
			group.renderAll();
		}
		/* Draw both cars */
		car.render();
		rival.draw();
		// Backdrop models show only while raceTime is below 5115.
		if(raceTime<5115) drawBackdrop();
 
		if( (raceState==3 || raceState==0) && game.targetReached) drawBanner();
		
		SceneRenderer.releaseGraphics(g);
		((Graphics)g).setClip(0,0,viewWidth,viewHeight);
	}
	
	private final void drawBackdrop() {
		FigureNode m = null;
		// Each 1023-unit band of raceTime picks one model: none, mountain, hill, tree, then cloud
		// from 4092 on.
		if(raceTime<1023) return;
		else if(raceTime<2046) m = mountainModel;
		else if(raceTime<3069) m = hillModel;
		else if(raceTime<4092) m = treeModel;
		else m = cloudModel;
		float prevFOV = SceneRenderer.getFov(); 
		SceneRenderer.setFov(60f);
		SceneRenderer.lookAt(0,200,0,0,-1,0,0,0,1);
		if(m!=null) {
			m.resetPose();
			// Within each band the value sweeps from 0.75 down to about 0.25; raceTime 1500 gives
			// 0.75 - 476/2048 = 0.518.
			m.rotate(0.75f - (float)(raceTime&1023) * 0.00048828125f,0,0,1);
			m.render();
			
		}
		// Field of view and the chase camera are restored so the rest of the frame keeps its
		// projection.
		SceneRenderer.setFov(prevFOV);
		SceneRenderer.lookAt(camX,camY,camZ,lookLerp,angle,0,0,0,1);
	}
	
	private final void drawBanner() {
		float prevFOV = SceneRenderer.getFov(); 
		SceneRenderer.setFov(60f);
		SceneRenderer.lookAt(0,-150,0,0,1,0,0,0,1);
		
		bannerModel.resetPose();
		bannerModel.translate(0,0,35f);
		bannerModel.rotate(0.05f, 1,0,0);
		// millis&2047 times 2π/2048 gives one full sine sway every 2048 ms, with an amplitude of
		// 0.025.
		bannerModel.rotate((float)Math.sin( (float)(System.currentTimeMillis()&2047) * 3.1415927f * 2f / 2048f) * 0.025f, 0,0,1);
		bannerModel.render();
		
		SceneRenderer.setFov(prevFOV);
		SceneRenderer.lookAt(camX,camY,camZ,lookLerp,angle,car.wobble(),0,0,1);
	}
	
	/**
	 * Loads figure 506 on every call and spins it once every 360*16 = 5760 ms.
	 */
	public final void drawLogo(Graphics g) 
	{
		FigureNode m = SceneRenderer.loadFigureSet(506,-2147483605,true);
		SceneRenderer.setFov(60f);
		SceneRenderer.lookAt(0,-100,0,0,1,0,0,0,1);
		SceneRenderer.bindGraphics(g);
		m.resetPose();
		m.rotate((float)((System.currentTimeMillis()>>4)%360)/360f,0,0,1);
		m.render();
		SceneRenderer.releaseGraphics(g);
		g.setClip(0,0,viewWidth,viewHeight);
	}
	
	/**
	 * Per sampled point, whether its section has groundType 1 and should be filled.
	 */
	boolean[] sectionSolid = new boolean[5];
	
	private final void drawHorizonFill(Graphics g) {
		/* Project road edge coordinates onto screen for filling */
		UpdateGroup temp=null, curr=null;
		// Starts at the first strip of the car's section, using the tag that loadTrack stores.
		int index = nodes[car.segmentIndex].group.tag;
		for(int i = 0; i<5;i++)
		{
			RoadStrip info = null;
			// Walks forward until the group changes, so each pass takes the first strip of the
			// next distinct section; if the track ends first, nothing is drawn.
			while(temp==curr)
			{
				if(index>=nodes.length) return; 
				info = nodes[index];
				if(info==null) return;
				curr = info.group;
				index++;
			}
			temp = curr;
			
			// Point three quarters of the way from the strip's start to its end.
			float px = ((info.endX*3f)+info.startX) * 0.25f;
			float py = ((info.endY*3f)+info.startY) * 0.25f;
			float pz = info.height;
			sectionSolid[i] = (curr.groundType==1);
			screenPoints[i*4+0] = px;
			screenPoints[i*4+1] = py;
			screenPoints[i*4+2] = pz;
			screenPoints[i*4+3] = 1;
		}
		SceneRenderer.projectVertices(screenPoints);
		
		/* Now draw from nearest vertex to farthest... */
		int lastY = viewHeight;
		int screenX;
		int screenY;
		float depth;
		int leftX;
		int rightX;
		int bottomY;
		int topY;
		
		g.setColor(308688);
		for(int i = 0; i<5;i++)
		{
			depth = screenPoints[i*4+3];
			if(depth<0.01f) continue;
			
			// Maps normalized device x to pixels: x/depth 0.5 with width 176 gives 44+88 = 132.
			screenX = (int)(0.5f * viewWidth * screenPoints[i*4+0] / depth) + viewWidth/2;
			screenY = (int)(-0.5f * roadHeight * screenPoints[i*4+1] / depth) + roadHeight/2 + horizonY;
			
			leftX = Math.min(screenX,viewWidth);
			rightX = Math.max(leftX,0);
			
			bottomY = Math.min(screenY, viewHeight);
			topY = Math.max(bottomY,0);
			
			// Points are taken nearest first, so each fill covers only the band between this point
			// and the last higher one; points that do not rise are skipped.
			if(topY < lastY) {
				if(sectionSolid[i]) g.fillRect(rightX,topY,viewWidth-rightX,lastY-topY);
				lastY = topY;
			}
		}
	}
	
	private void drawBackground(Graphics g) {
		g.setClip(0,clipY,viewWidth,viewHeight);
		g.setColor(skyColor);
		// Sky stops above the tile row, whose bottom edge sits at the middle of the road area.
		g.fillRect(0,0,viewWidth,viewHeight-(roadHeight>>1)-tileHeight);
		g.setColor(groundColor);
		g.fillRect(0,horizonY + (roadHeight>>1),viewWidth,(roadHeight>>1));
		
		/* Draw the horizon tiles */
		float tileDir = FastMath.atan2Approx(lookLerp,angle);
		// tileDir scaled by 12 picks the first tile, and the fractional part becomes a pixel
		// offset in (-tileWidth, 0]. Example: tileDir 0.52 with tileWidth 20 gives start 6 and
		// startPos 120 - 124 = -4.
		int start = (int)(tileDir*12f);
		int startPos;
		if(start>=12) {
			start = 0;
			tileDir = 0;
		}
		startPos = (start*tileWidth) - (int)(tileDir * tileStride);
		for(int i = 0; startPos<viewWidth;i++,start++,startPos+=tileWidth) {
			// Anchor 36 is Graphics.BOTTOM|LEFT; the tile index wraps with the modulo as the row
			// moves right.
			g.drawImage(groundTiles[start%groundTiles.length],startPos,(roadHeight>>1)+horizonY,36);
		}
		
		/* Fill in the horizon */
		drawHorizonFill(g);
		g.setClip(0,0,viewWidth,viewHeight);
	}

	private final void loadTiles() {
		// Old tiles are dropped and collected before the new twelve are loaded.
		groundTiles = null;
		System.gc();
		groundTiles = new Image[12];
		for(int i = 0; i<12; i++) {
			groundTiles[i] = ResourceLoader.loadImage(imageList[i + trackId * 12]);
		}
		// All tiles are measured from the first, so they are taken to share one size.
		tileWidth = groundTiles[0].getWidth();
		tileHeight = groundTiles[0].getHeight();
		tileStride = tileWidth * groundTiles.length;
		// A trackId outside 0 to 3 leaves the previous colors in place.
		switch(trackId) {
		case 0:
		case 3:
			groundColor = 3455775;
			skyColor = 15358583;
			break;
		case 1:
			groundColor = 3455775;
			skyColor = 5358559;
			break;
		case 2:
			groundColor = 16771218;
			skyColor = 4550357;
			break;
		}
	}
	
	/**
	 * Each group of models is loaded only when its field is still null, so repeated calls reuse
	 * what exists.
	 */
	public final boolean loadModels() throws Exception
	{
		if(mountainModel==null) {
			mountainModel = SceneRenderer.loadFigureSet(501,-2147483605,true);
			hillModel = SceneRenderer.loadFigureSet(502,-2147483605,true);
			treeModel = SceneRenderer.loadFigureSet(503,-2147483605,true);
			cloudModel = SceneRenderer.loadFigureSet(504,-2147483605,true);
			bannerModel = SceneRenderer.loadFigureSet(505,-2147483605,true);
		}
		if(!game.updateProgress(30)) return false;
		if(car==null)
		{
			car = new Car(this);
			rival = new Racer(this);
			car.initEffects();
			car.renderer = SceneRenderer.loadFigureSet(201,-2147483611,true);
			car.shadowRenderer = SceneRenderer.loadFigureSet(205,-2147483611,true);
			car.wheelRenderer = SceneRenderer.loadFigureSet(204,-2147483611,true);
			FigureNode[] rivalModels = new FigureNode[3];
			rivalModels[0] = SceneRenderer.loadFigureSet(202,-2147483611,true);
			rivalModels[1] = SceneRenderer.loadFigureSet(206,-2147483611,true);
			rivalModels[2] = SceneRenderer.loadFigureSet(203,-2147483611,true);
			rival.setModels(rivalModels);
			rival.marker = SceneRenderer.loadFigureSet(303,-2147483610,true).duplicate();
		}
		if(!game.updateProgress(40)) return false;
		
		if(objectDefs == null) {
			DataInputStream dis = ResourceLoader.openStream(-2147483608);
			objectDefs = TrackSegment.readSegments(dis);
			dis.close();
		}
		return true;
	}
	
	/** Applies the effect of every barrier in every section */
	private void applySectionEffects()
	{
		int sec,obj;
		UpdateGroup sect;
		for(sec=sections.length-1;sec>=0;sec--)
		{
			sect = sections[sec];
			for(obj=sect.barriers.length-1;obj>=0;obj--)
			{
				// Run once per startRace so every barrier sets its state before the first tick.
				sect.barriers[obj].updateState(this);
			}
		}
	}
	
	/** Reads one track object: barriers go to the first vector, scenery models to the second. */ 
	private final void readObject(DataInputStream dis, Vector barriers, Vector models) throws IOException
	{
		// Types 0 to 3 read four floats and a flag byte into barrier objects; any other type reads
		// four floats only and places scenery model 397+type, so type 5 uses model 402.
		int type = dis.read();
		float x,y,z,rx;
		byte flag;
		switch (type) {
		
		/* Obstacles */
		case 0:
			x = dis.readFloat();
			y = dis.readFloat();
			z = dis.readFloat();
			// Stored rotation is in degrees and becomes a fraction of a turn.
			rx = dis.readFloat()/360f;
			flag = dis.readByte();
			Scenery obj = new Scenery(x,y,z,rx,type);
			obj.type = flag;
			barriers.addElement(obj);
			break;
		case 1:
			x = dis.readFloat();
			y = dis.readFloat();
			z = dis.readFloat();
			rx = dis.readFloat()/360f;
			flag = dis.readByte();
			RotatingSprite obj1 = new RotatingSprite(x,y,z,rx,type);
			obj1.type = flag;
			barriers.addElement(obj1);
			break;
		case 2:
			x = dis.readFloat();
			y = dis.readFloat();
			z = dis.readFloat();
			rx = dis.readFloat()/360f;
			flag = dis.readByte();
			Obstacle obj2 = new Obstacle(x,y,z,rx,type);
			obj2.type = flag;
			barriers.addElement(obj2);
			break;
		case 3:
			x = dis.readFloat();
			y = dis.readFloat();
			z = dis.readFloat();
			rx = dis.readFloat()/360f;
			flag = dis.readByte();
			BouncingBall spec = new BouncingBall(x,y,z,rx,type);
			spec.type = flag;
			barriers.addElement(spec);
			break;
		/* Objects */
		default:
			x = dis.readFloat();
			y = dis.readFloat();
			z = dis.readFloat();
			rx = dis.readFloat()/360f;
			FigureNode item = SceneRenderer.loadFigureSet(397 + type,-2147483609,false);
			// The floats are read even when no model is found, so the stream stays aligned for the
			// next object.
			if(item!=null) {
				item = item.duplicate();
				item.resetPose();
				item.translate(x,y,z);
				item.rotate(rx,0,0,-1f);
				item.rotate(0.25f,1,0,0);
				models.addElement(item);
			}
			break;
		}
		
	}
	
	
	/** Links each road strip to the previous one */
	private final boolean linkNodes()
	{
		int i;
		RoadStrip info;
		for(i=0;i<nodes.length;i++)
		{
			// Progress runs from 80 to 100, checked every fourth strip.
			if( ((i&3)==3)  && !game.updateProgress(80 + (i*20/nodes.length)) ) return false;
			info = nodes[i];
			if(info==null) {
				// Counts only the nodes before the first null, less nodesAfterFinish, which is the
				// index the car must reach to finish.
				lastNodeIndex = i - nodesAfterFinish;
				break;
			}
			 if(i>0)
			 {
				 info.link(nodes[i-1]);
			 }
		}
		return true;
	}
	
	private final int nodesAfterFinish = 15;
	
	/** Loads entire track id .
	 * expects the DataInputStream to be at the beginning of the file. */
	private boolean loadTrack(DataInputStream dis,int id)
	{
		try 
		{
			// Drops the old track before allocating the new one.
			clearTrack();
			Transform m = new Transform();
			
			// The track file starts with one byte, then a table of four-byte offsets, one per
			// track id.
			dis.read();

			/* Skip until we reach the desired track */
			dis.skip(id * 4);
			int offset = dis.readInt();
			// The offset counts from the end of this track's table entry.
			dis.skip(offset);
			
			short pointTotal = dis.readShort();
			short sectionCount = dis.readShort();
			
			// Strips are written at numVerts, which grows by pointCount-1 per section, so
			// neighbouring sections share their joining point.
			nodes = new RoadStrip[(pointTotal - sectionCount) + 1];
			sections = new UpdateGroup[sectionCount];
			int numVerts = 0; 
			
			/* Temp vectors for dynamic use */
			Vector oc=new Vector(16), sc=new Vector(16);
			for(short i = 0; i < sectionCount; i++)
			{	
				if( ((i&3) == 3) && !game.updateProgress(60 + (i*20/sectionCount)) ) return false;
				
				short section = dis.readShort();
				boolean reversed = dis.readBoolean();
				
				float x = dis.readFloat();
				float y = dis.readFloat();
				float z = dis.readFloat();
				// Quaternion parts are stored as shorts scaled by Short.MAX_VALUE; 16384 reads as
				// about 0.5.
				float q1 = (float)dis.readShort()/(float)Short.MAX_VALUE;
				float q2 = (float)dis.readShort()/(float)Short.MAX_VALUE;
				float q3 = (float)dis.readShort()/(float)Short.MAX_VALUE;
				float q4 = (float)dis.readShort()/(float)Short.MAX_VALUE;
				
				dis.read();
				int surfaceType = dis.read();
				int lapTest = dis.read();
				int objectCount = dis.read();
				sc.removeAllElements();
				oc.removeAllElements();
				// The temp vectors are cleared and refilled for each section.
				for(int o=0;o<objectCount;o++) readObject(dis,oc,sc);
				
				Barrier[] cueArray = new Barrier[oc.size()];
				for(int j=cueArray.length-1;j>=0;j--) cueArray[j] = (Barrier)oc.elementAt(j);
				// Slot 0 holds the section's track model, and the scenery follows it.
				FigureNode[] sceneArray = new FigureNode[sc.size()+1];
				
				/* Obtain the track model */
				sceneArray[0] = SceneRenderer.loadFigureSet(section,-2147483606,true).duplicate();
				sceneArray[0].resetPose();
				sceneArray[0].translate(x,y,z);
				sceneArray[0].rotateByQuaternion(q1, q2, q3, q4);
				sceneArray[0].rotate(0.25f,1,0,0);
				
				/* Place scenery */
				for(int j=sc.size()-1;j>=0;j--) sceneArray[j+1] = (FigureNode)sc.elementAt(j);
				UpdateGroup info = new UpdateGroup(sceneArray,surfaceType,lapTest);
				sections[i] = info;
				info.barriers = cueArray;
				// First strip index of this section, used later by drawHorizonFill.
				info.tag = numVerts;
				
				/* Build the road strips from the matching segment definition */
				m.setIdentity();
				m.postTranslate(x,y,z);
				m.postRotateQuat(q1, q2, q3, q4);
				TrackSegment data = null;
				for(int st = 0; st < objectDefs.length; st++) {
					if(section == objectDefs[st].segmentId) {
						data = objectDefs[st];
						break;
					}
				}
				data.buildStrips(nodes,numVerts,m,reversed,info); 
				numVerts += data.pointCount-1;
			}
			
			System.gc();
		}
		
		catch (IOException e) 
		{
			return false;
		}
		// Links are made only after every section has been parsed.
		if(!linkNodes()) return false;
		return true;
	}
	
	private void clearTrack() 
	{
		// References are cleared before collecting so the old track can be freed.
		nodes = null;
		sections = null;
		System.gc();
	}

}
