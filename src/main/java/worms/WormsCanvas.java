/*
 * Runs the whole game on one canvas. The constructor loads text, tables, textures and HUD images,
 * reads the saved progress and builds fixed pools of worms, crates, shots, blasts and particles
 * that levels reuse. A thread started by startThread repeats, about every 50 ms, tick (queued
 * keys, landscape, banner, computer player) and draw into an off-screen frame, both under
 * renderLock; paint only copies that frame to the screen. Key events are sent on by gameState to
 * the menu, turn, grid or placing handlers, which call useItem, fireShot, dropAirStrike or
 * confirmFortAction and, when networkEnabled, mirror each step as a packet. A turn starts in
 * toggleTeam, ends with phase 1 from endWormAction or a shot, and advanceTurnPhase may drop a
 * crate before it gives the turn to the other team.
 */
package worms;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: loads the resources, runs the game loop, draws the 3D scene, the HUD and the
 * menus, and holds the state of the level and of the turn.
 *
 * gameState: 0 playing, 1 selection grid, 2 item chosen (placing or aiming), 11 game over,
 * 15 main menu, 16 pause menu, 17 message screen.
 * phase: 0 a worm's turn, 1 its action runs, 2 between turns, 3 a crate is falling.
 */
public final class WormsCanvas extends Canvas implements Runnable
{
    /**
     * Set in the constructor before anything else; open() needs it to find resources through
     * getClass().
     */
    public static WormsCanvas instance;
    private static WormsForts3D midlet;
    /**
     * startThread creates a thread only while this is null, and run clears it on exit, so the loop
     * can be started again later.
     */
    private static Thread thread;
    /**
     * Cleared by the exit menu action; the loop checks it once per frame, so the current frame
     * still finishes.
     */
    private static boolean running;

    /**
     * Held by run around each tick and draw, and by loadLevel and connectionLost, so a level is
     * never rebuilt halfway through a frame. Java locks are reentrant, so loadLevel called from
     * inside tick (through menuAction) does not block itself.
     */
    public static final Object renderLock = new Object();
    public static final Random random = new Random();

    /**
     * Physical size of the screen; viewWidth and viewHeight hold the same two numbers swapped on a
     * portrait screen.
     */
    public static int screenWidth, screenHeight;
    /** The screen as the game sees it: turned when the screen is taller than wide. */
    private static int viewWidth, viewHeight;
    /**
     * landscapeMode is true when the screen is at least as wide as it is tall; drawText and fill
     * turn their coordinates when it is false.
     */
    public static boolean landscapeMode, bluetoothAvailable, networkEnabled, connected, hostPlayer;
    public static boolean soundOn = true, vibrationOn = true;

    // resources
    public static Texture2D[] textures = new Texture2D[10];
    public static Texture2D[] panelTextures = new Texture2D[9];
    public static Image[] hudImages = new Image[27];
    /**
     * The lines of /text.txt, looked up by index for banners, team names, tutorial hints and item
     * names.
     */
    public static String[] textStrings;
    public static BitmapFont font;
    /**
     * A single row parsed from /tables.txt, indexed by weaponSelectIndex and then by grid cell
     * 0..23. A negative entry is an empty cell, 0 and 1 are items with no stock, 2..11 draw on
     * unitCounts at item - 2, and 12 or more are structures of kind item - 12.
     */
    public static byte[][] unitTypeTable;
    public static byte[] soundPriorities;
    /**
     * Starting stock of each counted item; loadLevel copies it for both sides.
     */
    private static byte[] startCounts;
    private static String[] menuItems;
    /**
     * Two numbers per line of /menu.txt, at 2i and 2i + 1, handed to PopupMenu together with
     * menuItems.
     */
    private static byte[] menuData;
    /**
     * Shared by readByteArray, so that method only works while loadResources has a file open in
     * it.
     */
    private static DataInputStream dataStream;
    /** The frame, drawn by the game loop under renderLock and shown by paint. */
    private static Image frame;
    private static Graphics frameGraphics;

    // game and turn state
    public static int gameState = 15, gameMode, phase, turnMode, currentTeam, currentLevel, currentFort, currentItem,
        unlockedLevel, victoryCount, menuCursor, weaponSelectIndex, targetTeam, windForce, borderCell, borderX,
        flashTicks, quadTotal, wormCount, cratesOnGround, angleSin, angleCos;
    public static boolean isComputerTurn, tutorialActive, levelComplete, turnStartPending, boundsDirty, needsRedraw,
        needsRepaint, noWeaponSwitch, objectPlaced, homingMode, doubleDamage, storedRecord;
    /**
     * The gameState saved by pauseGame; menu action 9 or the back key puts it back.
     */
    private static int pausedState, bannerTicks;
    private static String banner;
    private static boolean charging;
    /**
     * Per team, the index 0..2 of the worm that last had a turn; -1 after loadLevel, so the first
     * step picks worm 0.
     */
    private static int[] teamWorm = new int[2];
    /**
     * One flag per hint 0..10, so each hint text is shown once per level.
     */
    private static boolean[] tutorialShown = new boolean[11];

    // the world
    public static Landscape landscape;
    public static WormSprite[] worms;
    public static WormSprite currentWorm;
    private static WormSprite hitWorm;
    public static Crate[] crates = new Crate[10];
    public static Shot shot, targetShot;
    public static Shot[] fragments = new Shot[5];
    public static EffectPlayer effects;
    private static EffectPlayer[] blasts = new EffectPlayer[4];
    private static Particle[] particles = new Particle[24];
    /**
     * Placed structures; paintGame renders them, and addObject and removeObject keep counters in
     * step with them.
     */
    private static Vector objects = new Vector();
    public static Block activeFort;
    /** Marks where an air strike will fall. */
    public static GroundSprite strikeMarker;
    public static AimRig aimRig, homingRig;
    /** The charge of the shot being aimed, a wedge in the aim's direction. */
    private static GaugeMesh gauge;
    /**
     * Ten counters per side. Indices 0..7 count placed structures by kind (addObject,
     * removeObject), toggleTeam sets counter 3 to 1 for the side taking its turn, and placeTeam
     * adds one to counter 7 for each worm it places.
     */
    public static int[][] counters = new int[2][10];
    /**
     * Per side, stock of items 2 and up at index item - 2; copied fresh from startCounts on every
     * loadLevel.
     */
    public static byte[][] unitCounts = new byte[2][];

    public WormsCanvas(WormsForts3D midlet)
    {
        setFullScreenMode(true);
        instance = this;
        WormsCanvas.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        landscapeMode = screenWidth >= screenHeight;
        // Example: on a 240x320 portrait screen landscapeMode is false, viewWidth is 320 and
        // viewHeight 240, so the game lays out a 320-wide view and turns it onto the screen.
        viewWidth = landscapeMode ? screenWidth : screenHeight;
        viewHeight = landscapeMode ? screenHeight : screenWidth;
        new MessageQueue();
        // The Bluetooth API class is looked up by name; on a device without it the lookup throws,
        // Throwable catches both the exception and the linkage error, and networked play is then
        // refused in menuAction.
        try
        {
            Class.forName("javax.bluetooth.LocalDevice");
            bluetoothAvailable = true;
        }
        catch (Throwable t)
        {
            bluetoothAvailable = false;
        }
        // A failing resource load is only printed and construction continues with whatever was
        // loaded.
        try
        {
            loadResources();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        loadProgress();

        // Built after loadResources because it needs textures[0]. The cell maths in this class
        // uses 48 cells 128 units wide, from world x -3072 to 3072.
        landscape = new Landscape(textures[0], 128, 48, 400, 64, 64, 256);
        Landscape.setLandscapeMode(landscapeMode);
        new CameraController().setPerspective(60, (float) screenWidth / screenHeight, 50, 10000);
        angleSin = MathUtil.sin(60);
        angleCos = MathUtil.cos(60);
        // Worms 0..2 belong to side 0 and 3..5 to side 1, matching side * 3 + k in placeTeam and
        // team * 3 + index in toggleTeam.
        worms = new WormSprite[6];
        for (int i = worms.length; --i >= 0;)
            worms[i] = new WormSprite(i, textures[5], 96, 96, 0, 0, -40, 1, 64, 64, 256);
        for (int i = crates.length; --i >= 0;)
            crates[i] = new Crate(textures[7], 96, 96, 32, 32, 256, null);
        // The shot gets index 0 and the fragments 1..5, matching shotByIndex.
        shot = new Shot(0, textures[7], 64, 64, 0, 32, 32, 256, null);
        for (int i = fragments.length; --i >= 0;)
            fragments[i] = new Shot(i + 1, textures[7], 64, 64, 0, 32, 32, 256, null);
        effects = new EffectPlayer(textures[7]);
        for (int i = blasts.length; --i >= 0;)
            blasts[i] = new EffectPlayer(textures[7]);
        for (int i = particles.length; --i >= 0;)
            particles[i] = new Particle(textures[7], 48, 48, 32, 32, 256, null);
        strikeMarker = new GroundSprite(textures[7], 64, 64, 0, 0, -40, 46, 32, 32, 256, true, 32, 64, true, null);
        aimRig = new AimRig(panelTextures[8]);
        homingRig = new AimRig(panelTextures[8]);
        gauge = new GaugeMesh(32, 8, 48, 4);
        // Needs menuItems and menuData, so it must come after loadResources.
        PopupMenu.load(menuItems, menuData);
        // The off-screen frame that draw fills and paint copies; it has the physical screen size
        // in both orientations.
        frame = Image.createImage(screenWidth, screenHeight);
        frameGraphics = frame.getGraphics();
    }

    // ---------------------------------------------------------------- resources

    private static InputStream open(String name)
    {
        return instance.getClass().getResourceAsStream(name);
    }

    /**
     * Reads the whole resource as UTF-8 one char at a time and splits it on '\n'. A last line
     * without a newline is kept, nothing is added after a final newline, and '\r' is not removed.
     * Example: "a\nb" gives {"a", "b"}, and "a\n" gives {"a"}.
     */
    private static String[] readLines(String name) throws IOException
    {
        InputStreamReader reader = new InputStreamReader(open(name), "UTF-8");
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1)
            text.append((char) c);
        reader.close();
        Vector lines = new Vector();
        int start = 0, end;
        String all = text.toString();
        while ((end = all.indexOf('\n', start)) != -1)
        {
            lines.addElement(all.substring(start, end));
            start = end + 1;
        }
        if (start < all.length())
            lines.addElement(all.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Splits on single spaces. The appended space ends the last token, and the end > start test
     * skips runs of spaces. Each token goes through parseInt and is cut to a byte, so 200 would be
     * stored as -56. Example: " 1  -2 3" gives {1, -2, 3}.
     */
    private static byte[] parseBytes(String line)
    {
        Vector values = new Vector();
        int start = 0, end;
        line = line.trim() + " ";
        while ((end = line.indexOf(' ', start)) != -1)
        {
            if (end > start)
                values.addElement(line.substring(start, end));
            start = end + 1;
        }
        byte[] result = new byte[values.size()];
        for (int i = result.length; --i >= 0;)
            result[i] = (byte) Integer.parseInt((String) values.elementAt(i));
        return result;
    }

    private static Texture2D loadTexture(String name) throws IOException
    {
        return new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(name)));
    }

    /** Reads the next length-prefixed block of the resource file being read. */
    public static final byte[] readByteArray() throws IOException
    {
        // Each block is a 4-byte big-endian length followed by that many bytes; readFully throws
        // EOFException when the file ends early.
        byte[] data = new byte[dataStream.readInt()];
        dataStream.readFully(data);
        return data;
    }

    private static void loadResources() throws IOException
    {
        // Each menu line is "<number> <number> <text>". Example: "3 21 Level 2" stores 3 and 21 in
        // menuData and "Level 2" as the item text. menuItems[0] is also drawn as the menu title.
        textStrings = readLines("/text.txt");
        String[] menu = readLines("/menu.txt");
        menuItems = new String[menu.length];
        menuData = new byte[menu.length << 1];
        for (int i = 0; i < menu.length; i++)
        {
            int a = menu[i].indexOf(' '), b = menu[i].indexOf(' ', a + 1);
            menuData[i << 1] = (byte) Integer.parseInt(menu[i].substring(0, a));
            menuData[(i << 1) + 1] = (byte) Integer.parseInt(menu[i].substring(a + 1, b));
            menuItems[i] = menu[i].substring(b + 1);
        }
        String[] tables = readLines("/tables.txt");
        unitTypeTable = new byte[][] {parseBytes(tables[0])};
        soundPriorities = parseBytes(tables[1]);
        AiController.scoreWeights = parseBytes(tables[2]);
        startCounts = parseBytes(tables[3]);

        // The font is set up for the screen's orientation; drawText turns only the coordinates.
        font = new BitmapFont("/font.bin", landscapeMode ? 0 : 1);
        // Only these texture slots are loaded, and the other slots stay null.
        int[] used = {0, 5, 6, 7, 8, 9};
        for (int i = used.length; --i >= 0;)
            textures[used[i]] = loadTexture("/t" + used[i] + ".png");
        panelTextures[8] = loadTexture("/p8.png");

        // /hud.bin holds 27 PNG images one after another, each length-prefixed as readByteArray
        // expects.
        dataStream = new DataInputStream(open("/hud.bin"));
        for (int i = 0; i < hudImages.length; i++)
        {
            byte[] png = readByteArray();
            hudImages[i] = Image.createImage(png, 0, png.length);
        }
        dataStream.close();
        // dataStream points at /sounds.bin while SoundPlayer.init runs, so any readByteArray call
        // made during it reads from that file; the stream is closed right after.
        dataStream = new DataInputStream(open("/sounds.bin"));
        SoundPlayer.init(soundPriorities.length);
        dataStream.close();
    }

    /**
     * The first byte of record 1 is the highest unlocked level. openRecordStore with true creates
     * the store if it is missing, and any failure only prints, leaving unlockedLevel at 0.
     */
    private static void loadProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0)
            {
                unlockedLevel = store.getRecord(1)[0];
                storedRecord = true;
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a single one-byte record, overwriting record 1 if one exists and otherwise adding it.
     */
    private static void saveProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            byte[] record = {(byte) unlockedLevel};
            if (store.getNumRecords() > 0)
                store.setRecord(1, record, 0, 1);
            else
                store.addRecord(record, 0, 1);
            store.closeRecordStore();
            storedRecord = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- loop

    public final void startThread()
    {
        if (thread == null)
        {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Each frame gets a 50 ms budget and sleeps for whatever is left, but never less than 5 ms.
     * Example: a frame taking 30 ms sleeps 20 ms, and one taking 48 ms sleeps 5 ms.
     * serviceRepaints returns only after paint has copied the frame, so the next draw cannot
     * overwrite a frame that is still being shown.
     */
    public final void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            synchronized (renderLock)
            {
                tick();
                draw(frameGraphics);
            }
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
        // Lets startThread create a new thread after the loop has stopped.
        thread = null;
    }

    /**
     * Keys are handled in every state, but the game world is left alone while a menu or the
     * message screen (states 15 and up) is showing.
     */
    private static void tick()
    {
        processKeys();
        if (gameState >= 15)
            return;
        landscape.update();
        // In menus paintMenu counts the banner down instead, because tick returns early there.
        if (bannerTicks > 0)
            bannerTicks--;
        // the computer also steers its homing shot and bursts its cluster bomb while they fly
        if (isComputerTurn && !networkEnabled && (phase == 0 || shot.active) && gameState != 11 && CameraController.camState != 1)
            AiController.update();
    }

    /**
     * Key callbacks only queue the event; processKeys consumes it on the game thread under
     * renderLock.
     */
    protected final void keyPressed(int keyCode)
    {
        KeyInput.keyDown(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        KeyInput.keyUp(keyCode);
    }

    /**
     * Only states below 11 are paused, so the game-over screen and menus stay as they are.
     * releaseAll runs in every case so that no key stays held while the game is paused.
     */
    public static final void pauseGame()
    {
        if (gameState < 11)
        {
            pausedState = gameState;
            gameState = 16;
            PopupMenu.keyPressed(42);
        }
        KeyInput.releaseAll();
    }

    private static void toMainMenu()
    {
        networkEnabled = isComputerTurn = false;
        gameMode = 0;
        gameState = 15;
        PopupMenu.keyPressed(0);
    }

    /** A menu action (the value of a menu item of kind 3). */
    public static final void menuAction(int action)
    {
        // Menu action values: 1 starts level 0 offline, 3 hosts and 4 joins a Bluetooth game, 5
        // and 6 switch sound and vibration, 8 quits, 9 resumes, 10 leaves to the main menu, and 20
        // or more load level action - 20.
        switch (action)
        {
            case 1:
                loadLevel(0, 0, false);
                break;
            case 2:
                PopupMenu.keyPressed(38);
                break;
            case 3:
            case 4:
                // Without the Bluetooth API, hosting or joining only shows a banner and nothing
                // else changes.
                if (!bluetoothAvailable)
                {
                    showBanner(textStrings[44], false);
                    break;
                }
                hostPlayer = action == 3;
                // State 17 shows the waiting text until setRunning or connectionLost changes the
                // state.
                gameState = 17;
                banner = textStrings[hostPlayer ? 42 : 43];
                MessageQueue.open(hostPlayer);
                break;
            case 5:
                soundOn = !soundOn;
                if (!soundOn)
                    SoundPlayer.stopAll();
                showBanner(textStrings[soundOn ? 34 : 35], false);
                break;
            case 6:
                vibrationOn = !vibrationOn;
                showBanner(textStrings[vibrationOn ? 36 : 37], false);
                break;
            case 8:
                running = false;
                midlet.exit();
                break;
            case 9:
                gameState = pausedState;
                break;
            case 10:
                // The other phone is told before leaving, so it can drop out as well.
                if (networkEnabled)
                    MessageQueue.enqueue(PacketCodec.newPacket(159));
                toMainMenu();
                break;
            default:
                // Example: action 21 loads level 1, announced to the other phone when a link is
                // up.
                if (action >= 20)
                    loadLevel(action - 20, 0, networkEnabled);
                break;
        }
    }

    /**
     * Drains every queued event each tick until KeyInput returns -66. Keys 5, 12 or 13 leave the
     * game-over screen, and key 12 pauses and stops the loop, so later events stay queued for the
     * pause menu. During the computer's turn, or once phase has left 0, events are consumed and
     * dropped rather than kept.
     */
    private static void processKeys()
    {
        int key;
        while ((key = KeyInput.pollEvent()) != -66)
        {
            if (gameState >= 15)
            {
                menuKey(key);
                continue;
            }
            if (gameState == 11)
            {
                if (key == 5 || key == 12 || key == 13)
                    toMainMenu();
                continue;
            }
            if (key == 12)
            {
                pauseGame();
                return;
            }
            if (isComputerTurn || phase != 0)
                continue;
            switch (gameState)
            {
                case 0:
                    turnKey(key);
                    break;
                case 1:
                    gridKey(key);
                    break;
                case 2:
                    // While an item is chosen: 13 cancels; with a structure preview, 4 and 6 move
                    // it a cell and 5 places it; in air-strike mode 5 drops the strike under the
                    // camera.
                    if (key == 13)
                    {
                        cancelAction();
                        send(139);
                    }
                    else if (activeFort != null)
                    {
                        if (key == 4 || key == 6)
                        {
                            activeFort.setState(key == 4 ? 2 : 3);
                            send(key == 4 ? 136 : 137);
                        }
                        else if (key == 5)
                        {
                            send(138);
                            confirmFortAction();
                        }
                    }
                    else if (turnMode == 6 && key == 5)
                    {
                        // The packet carries the camera x so that both phones drop the strike at
                        // the same place.
                        if (networkEnabled)
                            MessageQueue.enqueue(PacketCodec.newAirStrikePacket(CameraController.cameraX));
                        dropAirStrike(currentItem, CameraController.cameraX);
                    }
                    break;
            }
        }
        if (gameState < 11 && !isComputerTurn)
            heldKeys();
    }

    /**
     * On the message screen, 5 or 13 leave it. Otherwise 2, 8 and 5 become PopupMenu moves 0, 1
     * and 2, and 13 resumes a paused game or goes back to the menu. Exceptions are caught and
     * printed here, because one thrown out of run would end the game loop.
     */
    private static void menuKey(int key)
    {
        try
        {
            if (gameState == 17)
            {
                if (key == 5 || key == 13)
                    toMainMenu();
            }
            else if (key == 2)
                PopupMenu.handleKey(0);
            else if (key == 8)
                PopupMenu.handleKey(1);
            else if (key == 5)
                PopupMenu.handleKey(2);
            else if (key == 13)
            {
                if (gameState == 16)
                    gameState = pausedState;
                else
                    PopupMenu.keyPressed(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keys 1..3 start the three jumps. 5 opens the selection grid, only while the worm is in state
     * 0 or 13 and the camera is not in state 1. 0 ends the turn.
     */
    private static void turnKey(int key)
    {
        WormSprite worm = currentWorm;
        switch (key)
        {
            case 2:
                worm.tryStartJump();
                break;
            case 1:
                worm.tryStartBackJump();
                break;
            case 3:
                worm.tryStartForwardJump();
                break;
            case 5:
                if ((worm.state == 0 || worm.state == 13) && CameraController.camState != 1)
                {
                    gameState = 1;
                    triggerTutorial(1);
                    if (networkEnabled)
                        MessageQueue.enqueue(PacketCodec.newOpenItemGridPacket(weaponSelectIndex));
                }
                break;
            case 0:
                send(134);
                endWormAction();
                break;
        }
    }

    /**
     * The grid is 4 columns by 6 rows (cells 0..23), and moves stop at the edges. Example: from
     * cursor 7, right stays at 7 and down goes to 11; from 21, down stays at 21.
     */
    private static void gridKey(int key)
    {
        int cursor = menuCursor;
        switch (key)
        {
            case 4:
                if (cursor % 4 > 0)
                    cursor--;
                break;
            case 6:
                if (cursor % 4 < 3)
                    cursor++;
                break;
            case 2:
                if (cursor >= 4)
                    cursor -= 4;
                break;
            case 8:
                if (cursor < 20)
                    cursor += 4;
                break;
            case 13:
                send(139);
                cancelAction();
                return;
            case 5:
                // Checks run in order. A structure needs no structure placed yet this turn and its
                // required kind standing. Items 2 and up need the worm on a structure whose kind +
                // 1 equals the column, and then some stock. Items 0 and 1 pass both checks.
                // Example: a worm on a kind 1 structure can use items from column 2 only.
                int item = unitTypeTable[weaponSelectIndex][cursor];
                if (item < 0)
                    return;
                if (item >= 12)
                {
                    if (objectPlaced || !canBuild(item - 12))
                    {
                        showBanner(textStrings[39], false);
                        return;
                    }
                }
                else if (item >= 2 && (currentWorm.platform == null || cursor % 4 != currentWorm.platform.kind + 1))
                {
                    showBanner(textStrings[38], false);
                    return;
                }
                else if (item >= 2 && unitCounts[currentTeam][item - 2] <= 0)
                {
                    showBanner(textStrings[39], false);
                    return;
                }
                send(131);
                if (networkEnabled)
                    MessageQueue.enqueue(PacketCodec.newUseItemPacket(item, cursor % 4));
                useItem(item, cursor % 4);
                // the press that chose the item does not charge: a new press of fire does
                KeyInput.pressed[5] = false;
                return;
        }
        // A packet is sent only when the cursor actually moved.
        if (cursor != menuCursor)
        {
            menuCursor = cursor;
            if (networkEnabled)
                MessageQueue.enqueue(PacketCodec.newMenuCursorPacket(menuCursor));
        }
    }

    /**
     * Handles keys that act while held, checked every tick. During a turn, 7 or 9 pan the camera
     * and 4 or 6 walk the worm, putting the camera back to tracking first if it was panning. In
     * air-strike mode the marker follows the camera x. While aiming, 2 and 8 turn the aim. A
     * homing shot in flight turns 12 per tick, positive for left.
     */
    private static void heldKeys()
    {
        boolean left = KeyInput.isPressed(4), right = KeyInput.isPressed(6);
        if (gameState == 0 && phase == 0)
        {
            if (KeyInput.isPressed(7) || KeyInput.isPressed(9))
            {
                CameraController.camState = 3;
                CameraController.adjustPan(KeyInput.isPressed(7) ? 2 : 3);
            }
            else if (left || right)
            {
                if (CameraController.camState == 3)
                    CameraController.enterTrackingMode(false);
                currentWorm.steer(left ? 2 : 3);
            }
            else
                currentWorm.tickIdle();
        }
        else if (gameState == 2 && turnMode == 6)
        {
            if (left || right)
                CameraController.adjustPan(left ? 2 : 3);
            strikeMarker.setPositionX(CameraController.cameraX);
        }
        else if (gameState == 2 && activeFort == null && phase == 0)
        {
            if (KeyInput.isPressed(2) || KeyInput.isPressed(8))
            {
                // Key 2 maps to direction 3 and key 8 to direction 2; packets 143 and 142 carry
                // the same choice.
                int dir = KeyInput.isPressed(2) ? 3 : 2;
                currentWorm.adjustAim(dir);
                send(dir == 3 ? 143 : 142);
            }
            // charging records that fire was down on the last tick, so the shot goes off once, on
            // the first tick after fire is released, with the charge built up while it was held.
            if (KeyInput.isPressed(5))
            {
                if (!charging)
                    triggerTutorial(7);
                charging = true;
                currentWorm.chargePower();
                send(144);
            }
            else if (charging)
            {
                charging = false;
                fireShot(false, 0, 0, false);
            }
        }
        else if (phase == 1 && shot.active && shot.type == 10 && (left || right))
        {
            shot.rotate(left ? 12 : -12);
        }
    }

    private static void send(int type)
    {
        if (networkEnabled)
            MessageQueue.enqueue(PacketCodec.newPacket(type));
    }

    // ---------------------------------------------------------------- drawing

    protected final void paint(Graphics g)
    {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The redraw flags are cleared at the start of every frame.
     */
    private static void draw(Graphics g)
    {
        needsRepaint = needsRedraw = false;
        if (gameState >= 15)
            paintMenu(g);
        else
            paintGame(g);
    }

    /**
     * On a portrait screen the view is turned: view point (x, y) is drawn at screen point (y,
     * screenHeight - x). Example with screenHeight 320: view (10, 5) becomes screen (5, 310).
     */
    private static void drawText(Graphics g, String text, int x, int y, int align)
    {
        if (landscapeMode)
            font.drawString(g, text, x, y, align, false, -1, -1);
        else
            font.drawString(g, text, y, screenHeight - x, align, false, -1, -1);
    }

    /**
     * The same turn for rectangles: view rectangle (x, y, w, h) becomes (y, screenHeight - x - w,
     * h, w). Example with screenHeight 320: (10, 5, 40, 4) becomes (5, 270, 4, 40).
     */
    private static void fill(Graphics g, int color, int x, int y, int width, int height)
    {
        g.setColor(color);
        if (landscapeMode)
            g.fillRect(x, y, width, height);
        else
            g.fillRect(y, screenHeight - x - width, height, width);
    }

    private static void paintMenu(Graphics g)
    {
        g.setColor(0x331100);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawText(g, menuItems[0], viewWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
        if (gameState == 17)
            drawText(g, banner, viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        else
            PopupMenu.paint(g, screenWidth, screenHeight, viewWidth >> 1, 1, 2, 1, BitmapFont.charHeight + 2, font, 4);
        if (bannerTicks > 0 && banner != null)
        {
            bannerTicks--;
            drawText(g, banner, viewWidth >> 1, viewHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * The background is white while flashTicks is above zero and counts down one per frame.
     * releaseTarget sits in finally because Graphics3D refuses a new bindTarget while a target is
     * still bound, which would stop every later frame.
     */
    private static void paintGame(Graphics g)
    {
        g.setColor(flashTicks > 0 ? 0xffffff : 0x6699cc);
        if (flashTicks > 0)
            flashTicks--;
        g.fillRect(0, 0, screenWidth, screenHeight);
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.bindTarget(g);
        try
        {
            g3d.setCamera(CameraController.getCamera(), CameraController.getViewTransform());
            // Set before rendering; if it is still true afterwards and the camera is in state 2
            // and waiting, CameraController.update runs once more after the frame.
            boundsDirty = true;
            if (phase == 0 && !CameraController.waiting)
                currentWorm.keepInView();
            landscape.render(g3d);
            // Draw order: landscape, sprites of cells in state 3 or 4, placed structures, the
            // structure preview, worms, dropped crates, aiming aids, shot and fragments, then
            // effects, blasts and particles.
            for (int i = 48; --i >= 0;)
                if (Landscape.cellStates[i] == 3 || Landscape.cellStates[i] == 4)
                    Landscape.cellSprites[i].render(g3d);
            for (int i = objects.size(); --i >= 0;)
                ((Block) objects.elementAt(i)).render(g3d);
            if (activeFort != null)
                activeFort.render(g3d);
            for (int i = 0; i < wormCount; i++)
                worms[i].render(g3d);
            for (int i = crates.length; --i >= 0;)
                if (crates[i].dropped)
                    crates[i].render(g3d);
            if (gameState == 2 && activeFort == null)
            {
                if (turnMode == 6)
                    strikeMarker.render(g3d);
                else
                {
                    (homingMode ? homingRig : aimRig).render(g3d);
                    // The gauge sits 48 units above the worm. For side 1 its angle is turned by
                    // 180 degrees to match the worm facing the other way, and it is filled to
                    // twice the charge.
                    gauge.setPosition(currentWorm.x, currentWorm.y + 48, -140);
                    gauge.angle = currentWorm.side == 0 ? currentWorm.aimAngle : currentWorm.aimAngle - 180;
                    gauge.setProgress(currentWorm.shotCharge << 1);
                    gauge.render(g3d);
                }
            }
            shot.render(g3d);
            for (int i = fragments.length; --i >= 0;)
                fragments[i].render(g3d);
            if (effects.active)
                effects.render(g3d);
            for (int i = blasts.length; --i >= 0;)
                if (blasts[i].active)
                    blasts[i].render(g3d);
            for (int i = particles.length; --i >= 0;)
                if (particles[i].active)
                    particles[i].render(g3d);
        }
        finally
        {
            g3d.releaseTarget();
        }
        // The camera moves after the scene is drawn, so its new place shows in the next frame.
        CameraController.updateCamera();
        if (boundsDirty && CameraController.camState == 2 && CameraController.waiting)
            CameraController.update();
        paintHud(g);
    }

    /**
     * The minimap goes top left on a landscape screen and 98 pixels above the bottom on a portrait
     * one.
     */
    private static void paintHud(Graphics g)
    {
        int ch = BitmapFont.charHeight;
        g.drawImage(Landscape.renderMinimap(), 2, landscapeMode ? 2 : screenHeight - 98, Graphics.TOP | Graphics.LEFT);
        drawText(g, textStrings[31], viewWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
        int mid = viewWidth - 26;
        // The wind bar grows 4 pixels per unit from a centre 26 pixels in from the right,
        // leftwards for negative wind. Example: wind -3 fills from mid - 12 with width 13, and
        // wind 2 from mid with width 9.
        fill(g, 0xffcc00, windForce < 0 ? mid + windForce * 4 : mid, ch + 6, Math.abs(windForce * 4) + 1, 4);
        drawText(g, textStrings[53 + currentTeam], 2, 26, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < wormCount; i++)
        {
            WormSprite w = worms[i];
            if (w.ready)
                fill(g, w.side == 0 ? 0x66ccff : 0xff3333, 2 + i * 16, 28 + ch, w.health * 14 / 99 + 1, 3);
        }
        if (gameState == 1)
            paintGrid(g);
        if ((bannerTicks > 0 || gameState == 11) && banner != null)
            drawText(g, banner, viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (gameState == 11)
            drawText(g, textStrings[47], viewWidth >> 1, (viewHeight >> 1) + ch + 4, Graphics.HCENTER | Graphics.TOP);
    }

    /** The selection grid is drawn upright, as KeyInput leaves its keys unturned. */
    private static void paintGrid(Graphics g)
    {
        // The font's layout direction is forced to 0 while the grid is drawn and restored at the
        // end.
        int direction = BitmapFont.layoutDirection;
        BitmapFont.layoutDirection = 0;
        // Six item rows and a seventh row for the name of the selected item. Example: on a
        // 240-wide screen each cell is (240 - 8) / 4 = 58 pixels wide.
        int cell = (screenWidth - 8) / 4, rowHeight = BitmapFont.charHeight + 4;
        int top = screenHeight - rowHeight * 7 - 2;
        g.setColor(0x333333);
        g.fillRect(2, top, screenWidth - 4, rowHeight * 7);
        for (int i = 0; i < 24; i++)
        {
            int item = unitTypeTable[weaponSelectIndex][i];
            int x = 4 + (i % 4) * cell, y = top + (i / 4) * rowHeight;
            if (i == menuCursor)
            {
                g.setColor(0x000000);
                g.fillRect(x, y, cell, rowHeight);
            }
            if (item < 0)
                continue;
            // Structures show "#" and their number from 1 (item 12 shows "#1"), items 0 and 1 show
            // "*", and counted items show the current side's stock.
            String mark = item >= 12 ? "#" + (item - 11) : item < 2 ? "*" : Integer.toString(unitCounts[currentTeam][item - 2]);
            font.drawString(g, mark, x + (cell >> 1), y + 2, Graphics.HCENTER | Graphics.TOP, false, -1, -1);
        }
        int item = unitTypeTable[weaponSelectIndex][menuCursor];
        if (item >= 0)
            font.drawString(g, textStrings[item], screenWidth >> 1, top + rowHeight * 6 + 2, Graphics.HCENTER | Graphics.TOP, false, -1, -1);
        BitmapFont.layoutDirection = direction;
    }

    // ---------------------------------------------------------------- level and turns

    public static final void loadLevel(int level, int fort, boolean announce)
    {
        // Rebuilds the whole level under renderLock. When announce is set and a link is up, the
        // seed packet is queued before anything else.
        synchronized (renderLock)
        {
            if (announce && networkEnabled)
                MessageQueue.enqueue(PacketCodec.newSeedPacket(level, fort));
            currentLevel = level;
            currentFort = fort;
            try
            {
                DataInputStream in = new DataInputStream(open("/l" + level + ".dat"));
                landscape.readState(in);
                in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            objects.removeAllElements();
            activeFort = null;
            for (int side = 0; side < 2; side++)
            {
                // Each side gets its own fresh arrays, so one side using an item never changes the
                // other side's stock.
                counters[side] = new int[10];
                unitCounts[side] = new byte[startCounts.length];
                System.arraycopy(startCounts, 0, unitCounts[side], 0, startCounts.length);
            }
            // borderCell 24 puts borderX at world x 0; side 0 gets cells 0..23 and side 1 cells
            // 24..47.
            borderCell = 24;
            borderX = borderCell * 128 - 3072;
            wormCount = worms.length;
            placeTeam(0, 0, borderCell);
            placeTeam(1, borderCell, 48);
            for (int i = crates.length; --i >= 0;)
                crates[i].dropped = false;
            cratesOnGround = 0;
            shot.active = shot.shown = false;
            for (int i = fragments.length; --i >= 0;)
                fragments[i].active = fragments[i].shown = false;
            effects.active = false;
            for (int i = blasts.length; --i >= 0;)
                blasts[i].active = false;
            for (int i = particles.length; --i >= 0;)
                particles[i].active = false;
            // randomInt(11) gives 0..10, so the wind is -5..5.
            windForce = randomInt(11) - 5;
            levelComplete = doubleDamage = false;
            tutorialActive = level == 0 && !networkEnabled;
            for (int i = tutorialShown.length; --i >= 0;)
                tutorialShown[i] = false;
            CameraController.setPosition(0, Landscape.getHeight(24) + 100, 1000);
            CameraController.setCameraXAndHeight(0, Landscape.getHeight(24));
            CameraController.camState = 0;
            // Team 1 and worm index -1 are set so that the toggleTeam call below switches to team
            // 0 and picks its worm 0 as the first to play.
            currentTeam = 1;
            teamWorm[0] = teamWorm[1] = -1;
            KeyInput.clearEvents();
            toggleTeam();
        }
    }

    /** Puts the three worms of a side on dry cells between the two cells. */
    public static final void placeTeam(int side, int from, int to)
    {
        // Splits the range into three equal parts and starts each worm at a random cell 1..step -
        // 2 into its part, moving right past water (state 2) and blocked cells and wrapping back
        // to from. Example for side 1 (24..48): step 8, so worm k = 2 starts at 24 + 16 + 1 +
        // 0..5, cells 41..46.
        int step = (to - from) / 3;
        for (int k = 0; k < 3; k++)
        {
            int cell = from + k * step + 1 + randomInt(step - 2);
            while (Landscape.getCellState(cell) == 2 || Landscape.blocked[cell])
                cell = cell + 1 < to ? cell + 1 : from;
            // The centre of the cell: cell 41 gives 41 * 128 - 3072 + 64 = 2240.
            int x = cell * 128 - 3072 + 64;
            worms[side * 3 + k].placeAt(x, Landscape.getHeightAt(x), side);
            counters[side][7]++;
        }
    }

    /** Gives the turn to the next worm of the other team. */
    public static final void toggleTeam()
    {
        currentTeam ^= 1;
        // Tries up to three worms of the team in turn. If none is ready, three steps bring the
        // index back to the worm that played that team's last turn.
        for (int n = 3; --n >= 0;)
        {
            teamWorm[currentTeam] = (teamWorm[currentTeam] + 1) % 3;
            if (worms[currentTeam * 3 + teamWorm[currentTeam]].ready)
                break;
        }
        currentWorm = worms[currentTeam * 3 + teamWorm[currentTeam]];
        // In a networked game, the host plays team 0 and the joiner team 1, and the other team is
        // moved by the remote phone. Offline, team 1 is the computer.
        isComputerTurn = networkEnabled ? currentTeam != (hostPlayer ? 0 : 1) : currentTeam == 1;
        // Every turn starts in phase 0 with nothing chosen and the grid cursor back at cell 0.
        phase = turnMode = gameState = menuCursor = 0;
        objectPlaced = noWeaponSwitch = charging = false;
        // scorched ground heals over two turns
        landscape.swapMarkedStates(0, 48);
        // counter 3: the side may build this turn
        counters[currentTeam][3] = 1;
        if (isComputerTurn && !networkEnabled)
            AiController.setPlayer(currentWorm);
        turnStartPending = true;
        CameraController.panTo(currentWorm.x, currentWorm.y, 2, false);
        showBanner(textStrings[isComputerTurn ? (networkEnabled ? 49 : 33) : 32], false);
        triggerTutorial(0);
    }

    /** Called by the camera when the scene has come to rest after an action. */
    public static final void advanceTurnPhase()
    {
        // Ignored while a crate falls (phase 3) or after the game ended.
        if (phase == 3 || gameState == 11)
            return;
        if (phase < 2)
        {
            phase = 2;
            // Scans down from the last crate; slot ends at the highest free crate, or -1 if all
            // ten are dropped.
            int slot = crates.length;
            while (--slot >= 0 && crates[slot].dropped);
            // a crate's place is not sent to the other phone
            if (slot >= 0 && !networkEnabled && randomInt(3) == 0)
            {
                // A crate falls with a one-in-three chance, and only if the random cell is neither
                // water nor under a structure. The method then returns without switching team, and
                // further calls do nothing while phase stays 3.
                int cell = randomInt(48);
                if (Landscape.getCellState(cell) != 2 && Landscape.getObjectInCell(cell) == null)
                {
                    phase = 3;
                    cratesOnGround++;
                    crates[slot].drop(randomInt(10), cell);
                    return;
                }
            }
        }
        // In a networked game only the phone whose player had the turn picks the new wind and
        // switches; the other phone returns here.
        if (networkEnabled && isComputerTurn)
            return;
        windForce = randomInt(11) - 5;
        if (networkEnabled)
            MessageQueue.enqueue(PacketCodec.newRoundPacket(windForce, turnMode));
        toggleTeam();
    }

    /** The worm whose turn it is ends it. */
    public static final void endWormAction()
    {
        // Phase 1 makes processKeys drop turn keys while the camera follows what happens.
        phase = 1;
        gameState = 0;
        banner = textStrings[48];
        bannerTicks = 20;
        CameraController.enterTrackingMode(true);
    }

    // ---------------------------------------------------------------- items

    public static final Block createObject(int texture, int kind, int side, boolean preview)
    {
        // A preview is highlighted until confirmFortAction turns it off.
        Block block = new Block(textures[texture], kind, side);
        block.setHighlight(preview);
        return block;
    }

    public static final void addObject(Block block)
    {
        objects.addElement(block);
        counters[block.owner][block.kind]++;
    }

    /** Takes a destroyed structure out of play; worms standing on it fall, graves on it sink. */
    public static final void removeObject(Block block)
    {
        // The structure's counter goes down, so canBuild may refuse kinds that need this one.
        // Worms still in play on it fall, and the others sink.
        objects.removeElement(block);
        counters[block.owner][block.kind]--;
        for (int i = wormCount; --i >= 0;)
            if (worms[i].platform == block)
            {
                if (worms[i].ready)
                    worms[i].startFalling();
                else
                    worms[i].startSink();
            }
    }

    public static final boolean canBuild(int kind)
    {
        // Column 6 of kindTable names the kind that must stand first: -1 means none. Example: kind
        // 2 needs a kind 1 of the current team, and kind 0 can always be built.
        int needed = Block.kindTable[kind * 12 + 6];
        return needed < 0 || counters[currentTeam][needed] > 0;
    }

    public static final int getCounter(int side, int counter)
    {
        return counters[side][counter];
    }

    public static final void decrementCounter(int side, int counter)
    {
        counters[side][counter]--;
    }

    /** The item chosen from the selection grid: a structure to place or a weapon to aim. */
    public static final void useItem(int item, int slot)
    {
        // A structure choice makes a preview at the worm's segment + 1, and setState(2) then tries
        // to move it one cell left onto the segment itself; the move only happens if those cells
        // are usable.
        gameState = 2;
        currentItem = item;
        if (item >= 12)
        {
            activeFort = createObject(0, item - 12, currentTeam, true);
            activeFort.level = currentWorm.segment + 1;
            activeFort.setState(2);
            return;
        }
        // Stock is taken when the item is chosen; cancelAction gives it back if the player
        // cancels.
        if (item >= 2)
            unitCounts[currentTeam][item - 2]--;
        int type = AiController.mapWeapon(item);
        shot.configure(type, currentTeam);
        // Types 5, 6 and 11 fall from the sky: the camera pans freely and fire drops the strike
        // where it points.
        if (type == 5 || type == 6 || type == 11)
        {
            turnMode = 6;
            CameraController.camState = 3;
            CameraController.panStep = 0;
            showBanner(textStrings[41], false);
            return;
        }
        homingMode = type == 10;
        // Column 7 of the weapon type's values decides which team counts as the target.
        targetTeam = Shot.getTypeValue(type, 7) == 0 ? 1 : 0;
        currentWorm.shotCharge = 0;
        AimRig rig = homingMode ? homingRig : aimRig;
        rig.setup(currentTeam, currentTeam == 0, shot);
        Block fort = currentWorm.platform;
        // A worm on a structure aims from the structure's middle.
        rig.setPosition(fort == null ? currentWorm.x : fort.x + (fort.width >> 1), currentWorm.y);
        rig.setAngle(currentWorm.aimAngle);
        triggerTutorial(6);
    }

    public static final void aimRigUpdate()
    {
        aimRig.setAngle(currentWorm.aimAngle);
    }

    public static final void aimRigAndPowerUpdate()
    {
        aimRigUpdate();
        aimRig.updatePower(currentWorm.shotCharge << 1);
    }

    /** Fires the loaded weapon: with the given velocity, or at the worm's aim and charge. */
    public static final void fireShot(boolean withVelocity, int vx, int vy, boolean remote)
    {
        // remote is true when the launch came from the other phone, so it is not sent back. A
        // local aimed launch sends its start point, angle and charge first.
        phase = 1;
        turnMode = 1;
        gameState = 0;
        if (!withVelocity && !remote && networkEnabled)
            MessageQueue.enqueue(PacketCodec.newLaunchPacket(shot.x, shot.y, currentWorm.aimAngle, currentWorm.shotCharge));
        if (withVelocity)
            shot.fire(vx, vy);
        else
            shot.launch(currentWorm.aimAngle, currentWorm.shotCharge);
        // The charge goes back to 0, ready for the next aim.
        currentWorm.shotCharge = 0;
    }

    /** Drops the strike of the chosen item from the sky above x. */
    public static final void dropAirStrike(int item, int x)
    {
        // The strike starts 1200 units above the camera height. Type 5 adds two fragments 96 units
        // to each side and 64 higher. Example: x = 500 drops fragments at 404 and 596.
        int type = AiController.mapWeapon(item);
        phase = 1;
        gameState = 0;
        turnMode = 1;
        int top = CameraController.height + 1200;
        shot.configure(type, currentTeam);
        shot.setPosition(x, top, -100);
        shot.fire(0, 0);
        if (type == 5)
            for (int i = 2; --i >= 0;)
            {
                fragments[i].configure(type, currentTeam);
                fragments[i].setPosition(x + (i == 0 ? -96 : 96), top + 64, -100);
                fragments[i].fire(0, 0);
            }
        CameraController.enterTrackingMode(true);
    }

    public static final void confirmFortAction()
    {
        Block fort = activeFort;
        // Side 0 must end at or before the border cell and side 1 must start on it or after.
        // Example: a 2-cell structure of side 0 may stand at cell 22 (22 + 2 = 24) but not at 23.
        boolean ownHalf = fort.owner == 0 ? fort.level + fort.cells <= borderCell : fort.level >= borderCell;
        if (!ownHalf || (Block.getCellFlags(fort.level, fort.cells, null) & 1) == 0)
        {
            // A refused place only shows the banner, and the preview stays so it can still be
            // moved.
            showBanner(textStrings[40], false);
            return;
        }
        fort.setHighlight(false);
        fort.place(fort.level);
        addObject(fort);
        objectPlaced = true;
        playSound(15, 1);
        triggerTutorial(8);
        endFortAction();
    }

    public static final void endFortAction()
    {
        activeFort = null;
        gameState = 0;
    }

    public static final void cancelAction()
    {
        // Only a counted weapon (items 2..11) is refunded, as those are the only items whose stock
        // useItem took; a structure preview took none.
        if (gameState == 2 && activeFort == null && currentItem >= 2 && currentItem < 12)
            unitCounts[currentTeam][currentItem - 2]++;
        if (turnMode == 6)
        {
            turnMode = 0;
            CameraController.enterTrackingMode(false);
        }
        shot.shown = false;
        charging = false;
        endFortAction();
    }

    /** The projectile with that index: 0 the weapon in flight, then the fragments. */
    public static final Shot shotByIndex(int index)
    {
        // Index 1..5 maps to fragments 0..4.
        return index == 0 ? shot : fragments[index - 1];
    }

    // ---------------------------------------------------------------- hits and effects

    /** Hurts and pushes the worms in reach of an explosion of the weapon type and digs a crater. */
    public static final void damageArea(int type, int side, int x, int y, boolean push, boolean smoky)
    {
        // A negative type is counted as the same type. The reach is twice column 0 of its values,
        // and only ready worms are checked.
        if (type < 0)
            type = -type;
        int radius = Shot.getTypeValue(type, 0) << 1;
        for (int i = wormCount; --i >= 0;)
        {
            WormSprite w = worms[i];
            if (!w.ready)
                continue;
            int dx = w.x - x, dy = w.y - y;
            int d = sqrtApprox(dx * dx + dy * dy);
            if (d < radius)
            {
                // hitWorm is set before applyBlast, so pushDirection measures from this worm while
                // the blast is applied.
                hitWorm = w;
                // The last value is column 13 scaled by the distance, 0 at the centre and growing
                // towards the edge. Example: column 13 of 40, radius 100 and distance 50 give 20.
                w.applyBlast(type, push, x, y, Shot.getTypeValue(type, 13) * d / radius);
            }
        }
        int cell = cellAt(x);
        // A crater is dug only for pushing blasts inside the 48 cells, on ground that is not water
        // and not under a structure. The cell is lowered by column 14 shifted right by 9.
        if (push && cell >= 0 && cell < 48 && Landscape.getCellState(cell) != 2 && Landscape.getObjectInCell(cell) == null)
        {
            landscape.applyDamage(x, y, radius, true);
            landscape.onHeightChange(cell, -(Shot.getTypeValue(type, 14) >> 9));
        }
    }

    /** Direction from the point to the worm being hit, x away from it and y up, 4096 long. */
    public static final Vec3 pushDirection(int x, int y, int z)
    {
        // dy counts upwards from the point to the worm. A zero vector is turned into straight up,
        // and the parts are scaled by 64 before normalizing.
        Vec3 v = new Vec3();
        int dx = hitWorm.x - x, dy = y - hitWorm.y;
        if (dx == 0 && dy == 0)
            dy = 1;
        v.set(dx << 6, dy << 6, z);
        v.normalize();
        return v;
    }

    public static final void spawnExplosion(int kind, int side, int type, int x, int y, int z, int frameOffset, boolean smoky)
    {
        // Takes the first idle blast from the end of the pool; if all four are busy, no explosion
        // is shown.
        for (int i = blasts.length; --i >= 0;)
            if (!blasts[i].active)
            {
                blasts[i].start(kind, side, type, x, y, z, frameOffset, smoky);
                return;
            }
    }

    public static final void spawnParticles(int count, int kind, int x, int y, int minVX, int maxVX, int minVY, int maxVY,
        boolean bounces, boolean stopsAtWater)
    {
        // Fills at most count idle particles; when the pool is busy, fewer start. Each velocity is
        // picked evenly from min..max inclusive: -10..10 gives 21 values, and equal bounds give
        // exactly that value.
        for (int i = particles.length; --i >= 0 && count > 0;)
            if (!particles[i].active)
            {
                particles[i].launch(x, y, minVX + randomInt(maxVX - minVX + 1), minVY + randomInt(maxVY - minVY + 1), kind,
                    bounces, stopsAtWater);
                count--;
            }
    }

    /** A splash where something fell into the water. */
    public static final void splashAt(int x, int y)
    {
        spawnParticles(6, 2, x, y, -10, 10, 20, 50, true, false);
        showBanner(textStrings[50], false);
    }

    /** The flash at the end of a burning fire. */
    public static final void setFlash(int x, int y)
    {
        flashTicks = 1;
        spawnParticles(4, 4, x, y, -10, 10, 10, 30, true, false);
    }

    /** Bubbles where a worm drowned. */
    public static final void spawnBubbles(int x, int y)
    {
        spawnParticles(5, 5, x, y, -4, 4, 4, 10, false, false);
    }

    public static final void spawnWindParticles()
    {
        // Wind particles start at the camera and all move sideways at windForce * 8.
        if (windForce != 0)
            spawnParticles(6, 3, CameraController.cameraX, CameraController.height, windForce << 3, windForce << 3, -4, 4, false, false);
    }

    public static final void playSound(int sound, int mode)
    {
        if (soundOn)
            SoundPlayer.play(sound, mode);
    }

    public static final void stopMoleSound()
    {
        SoundPlayer.stop(24);
    }

    public static final void vibrate(boolean strong)
    {
        // Vibration length in milliseconds: 300 strong, 100 weak.
        if (vibrationOn)
            midlet.display.vibrate(strong ? 300 : 100);
    }

    // ---------------------------------------------------------------- messages

    public static final void showBanner(String text, boolean longer)
    {
        banner = text;
        // Counted down once per tick in the game and once per frame in menus.
        bannerTicks = longer ? 60 : 30;
    }

    /** The game ends with a message for the team; worms on forts show the result, the other winners celebrate. */
    public static final void endGame(int team, String text)
    {
        // The banner starts with the team's name. State 11 then ignores every key except those
        // that return to the menu.
        showBanner(textStrings[53 + team] + " " + text, true);
        gameState = 11;
        levelComplete = true;
        for (int i = wormCount; --i >= 0;)
        {
            WormSprite w = worms[i];
            if (w.ready && w.platform != null)
                w.showResult(w.side == team);
            else if (w.ready && w.side == team)
                w.startCelebrate();
        }
        // Progress is saved only offline, after team 0 wins the level it has reached or a later
        // one, up to level 2. Example: winning level 0 with nothing unlocked saves 1; winning
        // level 0 again later saves nothing.
        if (!networkEnabled && team == 0 && currentLevel >= unlockedLevel && currentLevel < 2)
        {
            unlockedLevel = currentLevel + 1;
            saveProgress();
        }
    }

    public static final void triggerTutorial(int hint)
    {
        if (tutorialActive && !tutorialShown[hint])
        {
            tutorialShown[hint] = true;
            // Hint texts start at index 20.
            showBanner(textStrings[20 + hint], true);
        }
    }

    /** The link is lost or the opponent quit: back to the menu with a message. */
    public static final void connectionLost()
    {
        // Under renderLock, so the return to the menu cannot land in the middle of a frame.
        synchronized (renderLock)
        {
            connected = false;
            toMainMenu();
            showBanner(textStrings[45], true);
        }
    }

    /** Called when the Bluetooth link is up (true) or could not be made (false). */
    public static final boolean setRunning(boolean ok)
    {
        if (!ok)
        {
            connectionLost();
            return false;
        }
        networkEnabled = connected = true;
        // the other phone moves its own worms: gameMode 1
        gameMode = 1;
        // The host picks and announces level 0; the joiner waits for the host's seed packet.
        if (hostPlayer)
            loadLevel(0, 0, true);
        return true;
    }

    // ---------------------------------------------------------------- maths

    public static final int randomInt(int n)
    {
        // Returns 0 for n of zero or less, where Random.nextInt would throw.
        return n > 0 ? random.nextInt(n) : 0;
    }

    /** World x to landscape cell 0..47 (48 at the right edge). */
    public static final int cellAt(int x)
    {
        // Example: x = -3072 gives 0, x = 0 gives 24, x = 3071 gives 47 and x = 3072 gives 48. x
        // below -3072 gives a negative cell through the arithmetic shift.
        return (x + 3072) >> 7;
    }

    /** Direction from the first point to the second in degrees: 0 towards -y, 90 towards +x. */
    public static final int angleBetween(int x1, int y1, int x2, int y2)
    {
        // dy is positive when the second point lies towards -y. The loop finds the angle a from
        // that axis, rounded up to a whole degree, as the first a with sin(a) * ay >= cos(a) * ax.
        // The quadrant checks then place it on the full circle. The long casts keep the products
        // from overflowing.
        int dx = x2 - x1, dy = y1 - y2;
        int ax = Math.abs(dx), ay = Math.abs(dy);
        int a = 0;
        while (a < 90 && MathUtil.sinTable[a] * (long) ay < MathUtil.cosTable[a] * (long) ax)
            a++;
        // Example: (dx 1, dy 1) stops at 45; straight towards +x (dy 0) runs to 90; equal points
        // give 0.
        if (dx >= 0)
            return dy >= 0 ? a : 180 - a;
        return dy < 0 ? 180 + a : (360 - a) % 360;
    }

    public static final int sqrtApprox(int n)
    {
        return (int) integerSqrt(n);
    }

    public static final long integerSqrt(long n)
    {
        // Newton's method started at n. It stops when a step no longer gets smaller and returns
        // the floor of the square root. Example: n = 10 steps 10, 5, 3, 3 and returns 3.
        if (n <= 0)
            return 0;
        long r = n, last;
        do
        {
            last = r;
            r = (r + n / r) >> 1;
        }
        while (r < last);
        return last;
    }

    /**
     * z is not used; the height depends on x alone.
     */
    public static final int heightAt(int x, int z)
    {
        return Landscape.getHeightAt(x);
    }
}
