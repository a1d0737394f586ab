/*
 * Runs a duck-gathering game on a GameCanvas. A thread started by start() loops over Update, which
 * advances play, and Draw, which renders the current screen, with each frame stretched to at least
 * 60 ms. gameStatus and message together form a screen state machine: keyReleased and
 * CheckEndLevel move between states, and SetMessage sets the soft-key labels that keyReleased
 * later reads back through message and lastmessage. PrepareLevel fills spawnData with per-level
 * entries, and SpawnEntities turns them into Duck and Croc objects, either at once or as the
 * collected-duck count rises. Positions are floats measured from the centre of the pool. Update on
 * the game thread and keyReleased on the event thread both read and write the same fields without
 * synchronisation.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds all game state in fields; the movement, collision and drawing methods communicate only
 * through these fields and the shared spawnx/spawny outputs.
 */
public class DucksCanvas extends GameCanvas implements Runnable {

    /**
     * Screen states held in gameStatus; Update only advances play in GAMEPLAYING, and Draw picks
     * what to paint from this value. The field defaults to 0, which is GAMEINIT.
     */
    static final int GAMEINIT = 0;
    static final int GAMEPLAYING = 1;
    static final int GAMEWIN = 2;
    static final int GAMELOOSE = 3;
    static final int GAMEOVER = 4;
    static final int GAMEMENU = 5;
    static final int GAMELEVELINFO = 6;
    
    /**
     * PrepareLevel ignores any level outside 1..MAXLEVELS, and winning level MAXLEVELS leads to
     * GAMEOVER instead of a next level; MAXSOUNDS is how many soundN.wav resources the constructor
     * tries to load.
     */
    static final int MAXLEVELS = 8;
    static final int MAXSOUNDS = 3;

    /**
     * Loop flag for run(); stop() clears it, and the thread then ends after finishing its current
     * frame.
     */
    private boolean isPlay;
    private boolean isPaused;
    /**
     * Millisecond timestamp, truncated to int, taken at the end of the previous frame; run
     * subtracts it from the current time to get the work time of the frame.
     */
    private int timecrt;
    
    /**
     * Sampled frame time, painted in the top-left corner only while drawdeltatick is true; key 0
     * toggles that flag.
     */
    long deltatick;
    boolean drawdeltatick;

    DucksMidlet ducksMidlet;
    
    Sprite gameSplashSpr;
    

    /**
     * Shared random source for spawn points, flower timing, spawn directions and AVERAGECROC
     * turns; MoveDuck and DuckMovement create a fresh Random on every call instead.
     */
    Random gameRandom;
    int gameStatus;
    /**
     * Total score over all levels; CheckEndLevel adds to it on each win and InitGame sets it back
     * to 0.
     */
    int gamePoints;
    int gameLevel;
    Player[] sounds;
    
    /**
     * Start of the second that has not yet been charged against crtEnergy; Update moves it forward
     * by whole seconds and keeps the leftover milliseconds.
     */
    int lastTime; //first when game starts
    /**
     * Seconds of play allowed in the level; crtEnergy counts down from it, and DrawLevel divides
     * by it to scale the energy bar.
     */
    int maxEnergy;
    /**
     * maxScore is the number of ducks to collect, and PrepareLevel sets minScore to the same
     * value, so running out of time below the target is a loss.
     */
    int maxScore;
    int minScore;
    int crtEnergy;
    int crtScore;
    String levelMotto1;
    String levelMotto2;
    String levelMotto3;
    String levelMotto4;
    String keyInfo;
    /**
     * Draw shows keyInfo during the first 10000 ms after this timestamp; StartLevel sets it.
     */
    int keyInfoTimer; //moment the key info started to show
    
    /**
     * Canvas size taken in InitGame; every pool limit and spawn range is computed from half of
     * these values around the centre origin.
     */
    float poolwidth;
    float poolheight;
    
    Sprite wavesSpr;
    
    Sprite duckSpr;
    /**
     * The player moves by duckSpeedD along the unit heading (duckDX, duckDY) plus duckSpeedN along
     * the normal (duckDY, -duckDX), as MoveDuck computes.
     */
    float duckX;
    float duckY; // 0,0 is center
    float duckDX; //direction
    float duckDY; //direction
    float duckSpeedD;
    float duckSpeedN;
    /**
     * True while the last move of the player was clamped at a pool border; duckOutsideTimer
     * records when the player came off the border, so random drift flips can be held back for a
     * second.
     */
    boolean duckOutside;
    int duckOutsideTimer; //moment the duck left the border
    
    /**
     * Pending SpawnData entries; SpawnEntities removes each entry when it spawns, with moment 0
     * spawning at once and any other moment waiting until crtScore reaches it.
     */
    Vector spawnData; 

    Sprite ducksSpr;
    Vector ducks;
    
    Sprite crocSpr;
    Vector crocs;
    /**
     * Unit vector from a croc to the player, written by each SLEEPYCROC as it turns; only the last
     * one written survives, and DrawDebug draws it for every croc.
     */
    float lookatDX; //croc to duck direction
    float lookatDY;
    /**
     * Speed multiplier that SpawnEntities applies only to crocs spawned with moment 0;
     * PrepareLevel resets it to 1.0 before each level.
     */
    float crocSpeed;
    
    Sprite flowerSpr;
    Flower flower;

    /**
     * Output of GetSpawnPoint and GetSpawnPointOut; callers copy these fields right after the
     * call, before the next spawn request overwrites them.
     */
    float spawnx; //spawn point left by GetSpawnPoint and GetSpawnPointOut
    float spawny;

    /**
     * Message ids stored in message; each one maps in SetMessage to a pair of soft-key labels and
     * in keyReleased to the actions of those keys.
     */
    final static int MSG_NONE = -1;
    final static int MSG_PAUSED = 0;
    final static int MSG_PLAY = 1; //in game
    final static int MSG_WIN = 2;
    final static int MSG_LOOSE = 3;
    final static int MSG_QUIT = 4; //yes/no
    final static int MSG_START = 5; //menu
    final static int MSG_ABOUT = 6;
    final static int MSG_EXIT = 7; //yes/no in menu
    final static int MSG_GAMEOVER = 8;
    final static int MSG_LEVELINFO = 9;

    final static int MSGCMDOFFSET = 3;
    
    
    //every message has a left and right command
    int message;
    /**
     * Message shown before the current one; the "No" answer on the quit prompt uses it to go back,
     * and Draw uses it to choose the background behind the prompt.
     */
    int lastmessage;
    /**
     * Has two roles. While paused or asking to quit during play it holds the timestamp at which
     * the pause began. On resume, SetMessage(MSG_PLAY, now - start) turns it into the pause
     * length, which Update subtracts once from elapsed time. Example: a pause from 10000 to 13000
     * gives 3000, so those three seconds do not drain energy; the value returns to 0 after the
     * next whole second is charged.
     */
    int messageTimer; //between start of message and now
    String commandLeft;
    String commandRight;
    
    Sprite shadowSpr;
    Sprite bezelSpr;
    Sprite scoreSpr;
    
    /**
     * Set to 1 when RIGHT is released during play; a later LEFT release during play then sets
     * crtScore to maxScore and clears it again.
     */
    int gameCheat;
    
    /**
     * Energy bar position and height in pixels; DrawLevel computes the bar width from the screen
     * width.
     */
    final static int ENERGYX = 25;
    final static int ENERGYY = 4;
    final static int ENERGYW = 100;
    final static int ENERGYH = 5;
    /**
     * Pixel insets from the screen edges that bound the player, ducks and crocs; POOLINSIDE is a
     * further inset used only for inner spawn points and the debug overlay, and POOLSPEED caps the
     * per-frame push back into the pool.
     */
    final static int POOLLEFT = 15; //real water limits
    final static int POOLRIGHT = 15;
    final static int POOLTOP = 30;
    final static int POOLBOTTOM = 25;
    final static int POOLINSIDE = 25; //border limits
    final static float POOLSPEED = 1.5f; //from border to center
    
    /**
     * Number of random points GetSpawnPoint tries before it settles for the last one.
     */
    static final int SPAWNCHECKS = 32; //max spawn point checks
    
    /**
     * Indices into sounds; each must stay below MAXSOUNDS.
     */
    static final int EATDUCK = 0; //sound indices
    static final int HITCROC = 1; //if duck hits a croc
    static final int EATFLOWER = 2;
    
    /**
     * The player's forward speed is kept between SPEEDMIND and SPEEDMAXD; SPEEDMINN is the
     * sideways drift, which spawned ducks use halved and crocs use quartered.
     */
    static final float SPEEDMIND = 2.2f; //range for ducks speed
    static final float SPEEDMAXD = 5.5f;
    static final float SPEEDMINN = 0.5f;
    
    //spawn skills of ducks, crocs and flower
    static final int SITINGDUCK = 0;
    /**
     * Together with SITINGDUCK, these are the skill codes stored in SpawnData, Duck and Croc;
     * FLOWERPOWER is only passed to the spawn-point checks.
     */
    static final int AVERAGEDUCK = 1;
    static final int SLEEPYCROC = 2;
    static final int AVERAGECROC = 3;
    static final int FLOWERPOWER = 4;
    
    /**
     * All images load inside one try block, so the first failure skips every later sprite and
     * leaves it null, with only a printed message. Sprites given a frame size, such as score.png
     * at 20x26 per frame, are split into frames that setFrame and nextFrame later select, and
     * getWidth on those sprites returns the frame width used in the collision radii. Sound players
     * are prefetched so that start() can begin at once; a failure stops the loop and leaves the
     * later slots null, which every play site checks for.
     */
    public DucksCanvas(DucksMidlet midlet) throws Exception {
        // Passing false keeps key events flowing, so keyReleased is called as well as getKeyStates
        // working.
        super(false);        
        ducksMidlet = midlet;
        try {
            Image img;
            //load in sprites
            img = Image.createImage("/splash.png");
            gameSplashSpr = new Sprite(img);
            img = Image.createImage("/duck.png");
            duckSpr = new Sprite(img, 35, 35);
            img = Image.createImage("/ducks.png");
            ducksSpr = new Sprite(img, 29, 29);
            img = Image.createImage("/crock.png");
            crocSpr = new Sprite(img, 41, 41);
            img = Image.createImage("/wave.png");
            wavesSpr = new Sprite(img, 32, 32);
            img = Image.createImage("/shadow.png");
            shadowSpr = new Sprite(img);
            img = Image.createImage("/bezel.png");
            bezelSpr = new Sprite(img);
            img = Image.createImage("/score.png");
            scoreSpr = new Sprite(img, 20, 26);
            img = Image.createImage("/flower.png");
            flowerSpr = new Sprite(img);
        } catch (Exception e) {
            System.out.println("Image Erorr "+e);
        }
        
        //preload sounds
        sounds = new Player[MAXSOUNDS];
        try {
            for (int i=0; i<MAXSOUNDS; i++) {
                // The name is relative, so it is resolved against the package of this class.
                InputStream inputStream = getClass().getResourceAsStream("sound"+i+".wav");
                sounds[i] = Manager.createPlayer(inputStream, "audio/x-wav"); 
                sounds[i].prefetch();
            }
        } catch (Exception e) {
            System.out.println("Sound Erorr "+e);
        }
        
    }

    /**
     * The flag is set before the thread starts so that run enters its loop. InitGame runs after
     * the thread has started, so early frames can see default field values: gameStatus 0 paints
     * the splash screen, and the null label checks in Draw cover the time before SetMessage runs.
     */
    public void start() {
        isPlay=true;
        
        //start thread
        Thread t = new Thread(this);
        t.start();
        
        timecrt=(int) System.currentTimeMillis();
        deltatick=0;
        
        InitGame();
    }

    public void stop() {
        isPlay=false;
    }
    
    /**
     * Fixed-step loop: if Update plus Draw took less than 60 ms the thread sleeps for the rest, so
     * at most about 16 frames a second run; slower frames are not caught up.
     */
    public void run() {
        int step=60;
        int delta;
        
        while (isPlay) {
            Update(); //game loop
            Draw(this.getGraphics());
            
            // Because timecrt was taken at the end of the previous iteration, after its sleep,
            // delta measures only this frame's Update and Draw.
            delta=(int) (System.currentTimeMillis()-timecrt);
            if (delta<step) {
                // time of the frame smaller than minumum value
                try {
                    Thread.sleep(step - delta);
                } catch (InterruptedException ie) {}
            }

            timecrt=(int) System.currentTimeMillis();//save the current time
            
            // The sample is taken only when the current millisecond count is a multiple of 5,
            // which happens on roughly one frame in five.
            if ((timecrt%5) == 0) //print every 5 display
                deltatick = delta;
        }
        
    }

    /**
     * Per-frame order: charge elapsed seconds, check for the end of the level, spawn, set player
     * speed, move the player, build the collision pushes, handle the flower, then move the ducks
     * and test pickups, then move each croc and test hits.
     */
    void Update() {
        if (gameStatus != GAMEPLAYING) //computes game play logic
            return;
        
        int elapsedTime;
        int crtTime;
        
        // Only whole seconds are charged, and the remainder is carried by moving lastTime back.
        // Example: lastTime 1000, now 3700, messageTimer 0 gives elapsed 2700, energy minus 2, and
        // lastTime 3000, so the next charge comes at 4000.
        crtTime = (int) System.currentTimeMillis();
        elapsedTime = crtTime - lastTime - messageTimer;
        
        if (elapsedTime/1000 > 0) { //every second
            messageTimer = 0;
            crtEnergy -= elapsedTime/1000;
            lastTime = crtTime - elapsedTime%1000;
        }
        
        // Returns true once the state has left GAMEPLAYING, so nothing else moves on the frame
        // that ends the level.
        if (CheckEndLevel()) //energy win
            return;
        
        SpawnEntities(); //ducks and crocs

        //if press 2,7 up, then increase speed for death duck
        if ((this.getKeyStates() & GameCanvas.UP_PRESSED) != 0) {
            // Holding UP adds 1 per frame up to 5.5; releasing multiplies by 0.8 with a floor of
            // 2.2, so from the top the speed falls 4.4, 3.52, 2.816, 2.2528 and then is clamped to
            // 2.2.
            duckSpeedD += 1;
            if (duckSpeedD > SPEEDMAXD)
                duckSpeedD = SPEEDMAXD;
        } else {
            duckSpeedD *= 0.8f;
            if (duckSpeedD < SPEEDMIND)
                duckSpeedD = SPEEDMIND;
        }
        MoveDuck();

        
        //ducks and crocs collision
        UpdateCollisions();

        UpdateFlower();

        // Ducks take their movement step before the pickup test, so a pickup is judged on this
        // frame's positions.
        if (!ducks.isEmpty()) { //if some ducks are left
            for (int i=0; i<ducks.size(); i++) {
                DuckMovement(i);
            }
            
            //duck/duck collision
            float coldist = (duckSpr.getWidth()/2 + ducksSpr.getWidth()/2)/2;
            //compute duck distance from all others
            int i=0;
            // The pickup radius is half the sum of the two half-widths in integer pixels: with 35
            // and 29 wide frames, (17 + 14) / 2 = 15, so centres must be closer than 15 px.
            while (i < ducks.size()) { //when a duck is deleted, we dont increase i
                Duck duck1 = (Duck) ducks.elementAt(i);
                // Each pickup adds one to crtScore, which both ends the level in CheckEndLevel and
                // unlocks delayed spawns in SpawnEntities; sound failures are ignored.
                if (CheckCollision(duckX, duckY, duck1.x, duck1.y, coldist)) {   
                    crtScore ++;
                                
                    //add a sound
                    try {if (sounds[EATDUCK] != null) sounds[EATDUCK].start(); } catch (Exception e) { }   
                    ducks.removeElementAt(i);
                } else 
                    i++;
            }
        }
        
        // The hit radius is computed the same way as the pickup radius: (17 + 20) / 2 = 18 px for
        // a 35 px player and 41 px crocs.
        if (!crocs.isEmpty()) { //if there are any crocs
            //duck/croc collision
            float coldist = (duckSpr.getWidth()/2 + crocSpr.getWidth()/2)/2;
            //compute duck distance from all others
            for (int i=0; i<crocs.size(); i++) {
                // Each croc moves just before its own hit test, inside the same loop.
                CrocMovement(i);
                Croc croc1 = (Croc) crocs.elementAt(i);
                // A timer of 0 means the croc can hit again. The integer seconds must exceed 1, so
                // the timer clears only after at least 2000 ms: a hit at 5000 is still blocking at
                // 6999 (1 s) and clears at 7000 (2 s).
                if (croc1.collisionTimer != 0) //check recently hit
                    if ( (((int) System.currentTimeMillis()-croc1.collisionTimer)/1000) > 1)
                        croc1.collisionTimer = 0;
                if (CheckCollision(duckX, duckY, croc1.x, croc1.y, coldist)) {   
                    if (croc1.collisionTimer == 0) { //hit for first time
                        // Energy is lost only on the first contact within a timer window, so a
                        // croc that stays in contact costs 5 seconds at most once per two seconds.
                        croc1.collisionTimer = (int) System.currentTimeMillis(); //mark first hit

                        //game energy decrease
                        crtEnergy -= 5;

                        //add a sound
                        try {if (sounds[HITCROC] != null) sounds[HITCROC].start(); } catch (Exception e) { }
                    }
                    
                    // Knockback: the unit vector from the croc to the player nudges the player 0.5
                    // px away, points its heading that way, and sets full speed so the next
                    // MoveDuck carries it clear.
                    float edge_dx = duckX - croc1.x;
                    float edge_dy = duckY - croc1.y;
                    float edge_dist = (float) Math.sqrt(edge_dx*edge_dx + edge_dy*edge_dy);
                    //make sure we know direction to set duck as it needs to be attack dir.
                    edge_dx = edge_dx/edge_dist;
                    edge_dy = edge_dy/edge_dist;
                    duckX += edge_dx * 0.5f; //corect impact, so duck glitches stay lower
                    duckY += edge_dy * 0.5f;
                    duckDX = edge_dx;
                    duckDY = edge_dy;
                    duckSpeedD = SPEEDMAXD; //increase speed boost so duck can move away
                }
            }
        }
    }
    
    /**
     * Rebuilds the separation pushes each frame; they are cleared first so pushes never pile up
     * across frames. DuckMovement reads them only for AVERAGEDUCK and CrocMovement only for
     * AVERAGECROC, so sitting ducks and sleepy crocs ignore them.
     */
    void UpdateCollisions() {
        //reset collision map
        for (int i=0; i<ducks.size(); i++) {
            // Clears the buffers of every duck before any pair is summed, since each duck can be
            // touched by many pairs.
            Duck duck1 = (Duck) ducks.elementAt(i);
            duck1.collisiondx = 0;
            duck1.collisiondy = 0;
        }
        for (int i=0; i<crocs.size(); i++) {
            Croc croc1 = (Croc) crocs.elementAt(i); //to move
            croc1.collisiondx = 0;
            croc1.collisiondy = 0;
        }
        
        //duck/duck collision: rather new than old
        for (int i=0; i<ducks.size(); i++) {
            // Each duck is paired with every later duck (j > i), so every pair is handled once and
            // gets equal and opposite pushes.
            Duck duck1 = (Duck) ducks.elementAt(i); //to move
            //duck/duck
            for (int j=i+1; j<ducks.size(); j++) {
                // The push is one tenth of the overlap: two 29 px ducks whose centres are 19 px
                // apart are each pushed 1 px apart along the line between them.
                Duck duck2 = (Duck) ducks.elementAt(j);//no move
                float disdx = duck1.x - duck2.x; //distance
                float disdy = duck1.y - duck2.y;
                float dis = (float) Math.sqrt(disdx*disdx + disdy*disdy);
                // Overlap means the centres are closer than one sprite width.
                if (dis < ducksSpr.getWidth()) {
                    disdx /= dis; //recompute to be normalized
                    disdy /= dis;
                    //correct positions: push the ducks away
                    float coldis = (ducksSpr.getWidth() - dis) / 10; 

                    //add to collisions buffers
                    duck1.collisiondx += disdx*coldis;
                    duck1.collisiondy += disdy*coldis;
                    duck2.collisiondx -= disdx*coldis;
                    duck2.collisiondy -= disdy*coldis;
                }
            }
            //duck/croc, still through duck
            for (int j=0; j<crocs.size(); j++) {
                // For a duck and a croc only the duck is pushed, by a tenth of its overlap with
                // the 41 px croc width; ducks never push crocs.
                Croc croc1 = (Croc) crocs.elementAt(j);
                float disdx = duck1.x - croc1.x; //distance
                float disdy = duck1.y - croc1.y;
                float dis = (float) Math.sqrt(disdx*disdx + disdy*disdy);
                if (dis < crocSpr.getWidth()) {
                    disdx /= dis; //recompute to be normalized
                    disdy /= dis;
                    //correct positions: push the ducks away
                    float coldis = (crocSpr.getWidth()- dis) / 10; 

                    //add to collisions buffers
                    duck1.collisiondx += disdx*coldis;
                    duck1.collisiondy += disdy*coldis;
                }
            }
        }
        
        //croc/croc: new moves
        for (int i=0; i<crocs.size(); i++) {
            // Croc pairs use the same scheme with the croc width, and each croc of a pair is
            // pushed in the opposite direction.
            Croc croc1 = (Croc) crocs.elementAt(i);
            //croc/croc
            for (int j=i+1; j<crocs.size(); j++) {
                Croc croc2 = (Croc) crocs.elementAt(j);
                float disdx = croc1.x - croc2.x; //distance
                float disdy = croc1.y - croc2.y;
                float dis = (float) Math.sqrt(disdx*disdx + disdy*disdy);
                if (dis < crocSpr.getWidth()) {
                    disdx /= dis; //recompute to be normalized
                    disdy /= dis;
                    //correct positions: push the crocs away
                    float coldis = (crocSpr.getWidth() - dis) / 10; 

                    //add to collisions buffers
                    croc1.collisiondx += disdx*coldis;
                    croc1.collisiondy += disdy*coldis;
                    croc2.collisiondx -= disdx*coldis;
                    croc2.collisiondy -= disdy*coldis;
                }
            }
        }
    }
    
    /**
     * The step is duckSpeedD along the heading plus duckSpeedN along the perpendicular normal, and
     * the new heading is taken from that step, so the player keeps curving. With speeds 2.2 and
     * 0.5 the heading turns by atan(0.5 / 2.2), about 12.8 degrees, per frame. The step is clipped
     * to the pool rectangle, but the heading still comes from the step that was attempted, so a
     * player pinned at a wall keeps its intended direction.
     */
    void MoveDuck() {

        //set directions taking care of normal
        float norm_dx = duckDY;
        // The normal is the heading rotated a quarter turn, so the sign of duckSpeedN decides
        // which way the player curves.
        float norm_dy = -duckDX;
        Random r = new Random();
        boolean outsidefix = true;
             
        //if last check was outside, dont randomly change dir
        if (duckOutside) {
            // While the player is on a border, or within one second of leaving it, the drift sign
            // is not flipped at random.
            outsidefix = false;
        } else {
            if (duckOutsideTimer != 0) {
                int timer = (((int) System.currentTimeMillis()-duckOutsideTimer)/1000);
                if (timer < 1) //wait a second after leaving the border
                    outsidefix = false;
                else
                    duckOutsideTimer = 0;
            }
        } 
        
        //change inertial direction radnomly
        if (outsidefix && r.nextInt(20)==0) {
            duckSpeedN = -duckSpeedN;
        }
        
        //move duck  and check for water borders
        boolean outside = false;
        // Attempted displacement for this frame, before any border clipping.
        float newduckx = duckSpeedD * duckDX + duckSpeedN * norm_dx;
        float newducky = duckSpeedD * duckDY + duckSpeedN * norm_dy;
        // Left or right overshoot pins x to that limit and clips y separately, so the player
        // slides along the side wall and stays inside at the corners.
        if (duckX + newduckx < -poolwidth/2 + POOLLEFT) {
            duckX = -poolwidth/2 + POOLLEFT;
            if (duckY + newducky < -poolheight/2 + POOLTOP)
                duckY = -poolheight/2 + POOLTOP;
            else {if (duckY + newducky > poolheight/2 - POOLBOTTOM)
                duckY = poolheight/2 - POOLBOTTOM;
                 else
                duckY = duckY + newducky;
            }
            outside = true;
        }
        // This check runs even if the left limit was already hit; on a pool narrower than its two
        // margins both would apply and the right one would win.
        if (duckX + newduckx> poolwidth/2 - POOLRIGHT) {
            duckX = poolwidth/2 - POOLRIGHT;
            if (duckY + newducky < -poolheight/2 + POOLTOP)
                duckY = -poolheight/2 + POOLTOP;
            else {if (duckY + newducky > poolheight/2 - POOLBOTTOM)
                duckY = poolheight/2 - POOLBOTTOM;
                 else
                duckY = duckY + newducky;
            }
            outside = true;
        }
        // Top and bottom are only tested when neither side was hit, since the side branches
        // already clipped y.
        if (!outside && duckY + newducky < -poolheight/2 + POOLTOP) {
            duckX = duckX + newduckx;
            duckY = -poolheight/2 + POOLTOP;
            outside = true;
        }
        if (!outside && duckY + newducky > poolheight/2 - POOLBOTTOM) {
            duckX = duckX + newduckx;
            duckY = poolheight/2 - POOLBOTTOM;
            outside = true;
        }
                
        if (!outside) {
            duckX = duckX + newduckx;
            duckY = duckY + newducky;
        }

        //outside = duck should not change dir outside pool
        if (duckOutside && !outside) //just got out
            duckOutsideTimer = (int) System.currentTimeMillis();
        // Moving from clamped to free stamps duckOutsideTimer first, which starts the one-second
        // hold on drift flips.
        duckOutside = outside;
        
        //recompute direction
        float norm = (float) Math.sqrt(newduckx*newduckx + newducky*newducky);
        // The step length is sqrt(speedD² + speedN²) because heading and normal are orthogonal
        // unit vectors, e.g. about 2.256 for 2.2 and 0.5, so the new heading is again a unit
        // vector.
        duckDX = newduckx / norm;
        duckDY = newducky / norm;
    }
    
    //circular collisions
    boolean CheckCollision(float x1, float y1, float x2, float y2, float radius) {
        // Compares squared distance with squared radius to avoid a square root; touching exactly
        // at the radius is not a collision.
        return ((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) < radius*radius);
    }
 
    /**
     * Two behaviours chosen by skill. A SLEEPYCROC never changes position and only turns to face
     * the player. An AVERAGECROC wanders with the same inertia, push and pool-return scheme as an
     * AVERAGEDUCK. No other skill value changes the croc.
     */
    void CrocMovement(int i) { //crocs moving
        Croc croc = (Croc) crocs.elementAt(i);

        //set directions taking care of normal
        float norm_dx = croc.dy;
        // Default normal, the heading rotated a quarter turn; the SLEEPYCROC branch replaces it
        // with the look-at vector.
        float norm_dy = -croc.dx;
        // This branch updates only dx and dy, never x or y.
        if (croc.skill == SLEEPYCROC) { //for a croc, direction turns towards the duck
            //vector from croc to duck
            lookatDX = duckX - croc.x;
            lookatDY = duckY - croc.y;
            float lookatLen = (float) Math.sqrt(lookatDX*lookatDX + lookatDY*lookatDY);
            lookatDX /= lookatLen; //so we have a unit vector
            lookatDY /= lookatLen;

            // Because the normal is now the unit look-at vector, dot equals speedN itself, so a
            // negative speedN is made positive and the turn always bends toward the player.
            norm_dx = lookatDX;
            norm_dy = lookatDY;
            float dot = lookatDX * (croc.speedN * norm_dx) + lookatDY * (croc.speedN * norm_dy); 
            if (dot < 0) {
                croc.speedN = -croc.speedN;
            }

            // The new heading blends the old heading, weighted by speedD, with the look-at vector,
            // weighted by speedN; with the defaults 1.65 and 0.125 it turns only a few degrees per
            // frame.
            float newcrocx = croc.speedD * croc.dx + croc.speedN * norm_dx;
            float newcrocy = croc.speedD * croc.dy + croc.speedN * norm_dy;
            float newcrocl = (float) Math.sqrt(newcrocx*newcrocx + newcrocy*newcrocy);
            newcrocx /= newcrocl;
            newcrocy /= newcrocl;

            //restore out direction
            croc.dx = newcrocx;
            croc.dy = newcrocy;
        }
        
        // The step adds last frame's return push and this frame's collision push to the inertial
        // move, and the return push is recomputed from where the croc would end up. So a croc can
        // overshoot a limit and is pulled back on later frames by at most 1.5 px each, which is
        // also how crocs spawned off screen drift in.
        if (croc.skill == AVERAGECROC) { //for a croc, wander and stay inside the pool
            float newcrocx = croc.speedD * croc.dx + croc.speedN * norm_dx;
            float newcrocy = croc.speedD * croc.dy + croc.speedN * norm_dy;

            // Collision push from UpdateCollisions, already reset and recomputed earlier this
            // frame.
            newcrocx += croc.collisiondx;
            newcrocy += croc.collisiondy;
            
            // The previous frame's return push is consumed here and cleared, so each push is
            // applied exactly once.
            newcrocx += croc.insidedx; //such glitches push the croc back in
            newcrocy += croc.insidedy;
            croc.insidedx = 0;
            croc.insidedy = 0;

            // Overshoot past each limit, measured at the predicted position: if the croc would end
            // at 10 px from the left edge with a 15 px limit, lleft is -5, insidedx becomes 5 and
            // is then capped to 1.5.
            float lleft = croc.x + newcrocx - (-poolwidth/2 + POOLLEFT); //current limit
            if (lleft < 0) { //out to the left, push inside
                croc.insidedx = -lleft;
            }
            float lright = croc.x + newcrocx - (poolwidth/2 - POOLRIGHT);
            if (lright > 0) { //out to the right, push inside
                croc.insidedx = -lright;
            }
            float ltop = croc.y + newcrocy - (-poolheight/2 + POOLTOP);
            if (ltop < 0) { //out at the top, push inside
                croc.insidedy = -ltop;
            }
            float lbottom = croc.y + newcrocy - (poolheight/2 - POOLBOTTOM);
            if (lbottom > 0) { //out at the bottom, push inside
                croc.insidedy = -lbottom;
            }

            // Caps the return push to POOLSPEED per axis, so a croc far outside comes back
            // gradually.
            if (croc.insidedx > POOLSPEED)
                croc.insidedx = POOLSPEED;
            if (croc.insidedx < -POOLSPEED)
                croc.insidedx = -POOLSPEED;
            if (croc.insidedy > POOLSPEED)
                croc.insidedy = POOLSPEED;
            if (croc.insidedy < -POOLSPEED)
                croc.insidedy = -POOLSPEED;

            //move
            croc.x += newcrocx;
            // The position moves by the full step before any of the new return push is applied;
            // that push waits for the next frame.
            croc.y += newcrocy;

            //change inertial direction radnomly
            if (gameRandom.nextInt(50)==0) {
                // The drift side flips on average once in 50 frames.
                croc.speedN = -croc.speedN;
            }

            //recompute direction
            float newl = (float) Math.sqrt(newcrocx*newcrocx + newcrocy*newcrocy);
            // The heading follows the full step, pushes included, so crocs turn away after bumping
            // each other or a wall.
            newcrocx /= newl;
            newcrocy /= newl;
            croc.dx = newcrocx;
            croc.dy = newcrocy; 
        }

    }
    
    /**
     * A SITINGDUCK only turns in place; an AVERAGEDUCK wanders with the inertia, collision push
     * and pool-return scheme described for AVERAGECROC. Any other skill leaves the duck unchanged.
     */
    void DuckMovement(int i) { //ducks moving
        Duck duck = (Duck) ducks.elementAt(i);
        
        //set directions
        float norm_dx = duck.dy;
        // Perpendicular to the duck's heading; the sign of speedN picks the turning side.
        float norm_dy = -duck.dx;
        // A new Random seeded afresh each call, separate from gameRandom.
        Random r = new Random();

        // The position never changes; the heading rotates by atan(speedN / speedD) per frame,
        // about 6.5 degrees for the spawn values 0.25 and 2.2, and the direction flips on average
        // once in 50 frames.
        if (duck.skill == SITINGDUCK) { //ducks only turn in place
            float newduckx = duck.speedD * duck.dx + duck.speedN * norm_dx;
            float newducky = duck.speedD * duck.dy + duck.speedN * norm_dy;
            float newduckl = (float) Math.sqrt(newduckx*newduckx + newducky*newducky);
            newduckx /= newduckl;
            newducky /= newduckl;

            //restore out direction
            duck.dx = newduckx;
            duck.dy = newducky;

            //change inertial direction radnomly
            if (r.nextInt(50)==0) {
                duck.speedN = -duck.speedN;
            }
        }

        // Same steps and limits as the AVERAGECROC branch, so a change to one usually needs the
        // same change in the other.
        if (duck.skill == AVERAGEDUCK) { //for a duck, nice move
            float newduckx = duck.speedD * duck.dx + duck.speedN * norm_dx;
            float newducky = duck.speedD * duck.dy + duck.speedN * norm_dy;

            // Sum of the duck-duck and duck-croc pushes from UpdateCollisions.
            newduckx += duck.collisiondx;
            newducky += duck.collisiondy;
            
            newduckx += duck.insidedx; //such glitches push the duck back in
            newducky += duck.insidedy;
            duck.insidedx = 0;
            duck.insidedy = 0;

            float lleft = duck.x + newduckx - (-poolwidth/2 + POOLLEFT); //current limit
            if (lleft < 0) { //out to the left, push inside
                duck.insidedx = -lleft;
            }
            float lright = duck.x + newduckx - (poolwidth/2 - POOLRIGHT);
            if (lright > 0) { //out to the right, push inside
                duck.insidedx = -lright;
            }
            float ltop = duck.y + newducky - (-poolheight/2 + POOLTOP);
            if (ltop < 0) { //out at the top, push inside
                duck.insidedy = -ltop;
            }
            float lbottom = duck.y + newducky - (poolheight/2 - POOLBOTTOM);
            if (lbottom > 0) { //out at the bottom, push inside
                duck.insidedy = -lbottom;
            }

            // Caps the return push to 1.5 px per axis, so ducks spawned off screen swim in over
            // several frames.
            if (duck.insidedx > POOLSPEED)
                duck.insidedx = POOLSPEED;
            if (duck.insidedx < -POOLSPEED)
                duck.insidedx = -POOLSPEED;
            if (duck.insidedy > POOLSPEED)
                duck.insidedy = POOLSPEED;
            if (duck.insidedy < -POOLSPEED)
                duck.insidedy = -POOLSPEED;

            //move
            duck.x += newduckx;
            duck.y += newducky;

            //change inertial direction radnomly
            if (r.nextInt(50)==0) {
                duck.speedN = -duck.speedN;
            }

            //recompute direction
            float newl = (float) Math.sqrt(newduckx*newduckx + newducky*newducky);
            newduckx /= newl;
            newducky /= newl;
            duck.dx = newduckx;
            duck.dy = newducky;       
        }
    }
    
    /**
     * Chooses the screen from gameStatus and, inside GAMEMENU, from message, then paints the
     * soft-key labels and the optional frame time on top. Everything is drawn into the canvas
     * off-screen buffer, so flushGraphics at the end is what makes the frame visible.
     */
    void Draw(Graphics g) {

        // Labels and text rows are spaced by the default font height.
        Font font = g.getFont();
        int fontHeight = font.getHeight();
        
        g.setColor(0xffffff);
        if (gameStatus == GAMEINIT) {
            gameSplashSpr.paint(g);
        } else if (gameStatus == GAMEMENU) {
            // Credits screen reached after game over; its left label is empty and only the right
            // soft key acts, by calling InitGame.
            if (message == MSG_ABOUT) {
                DrawBackground(g);
                g.setColor(0xffffff);
        
                int y = 3 * fontHeight;
                g.drawString("Wadle! Wadle!", getWidth()/2, y, g.HCENTER|g.TOP);
                y += fontHeight;
                g.drawString("octomber 2008", getWidth()/2, y, g.HCENTER|g.TOP);
                y += 2 * fontHeight;
                g.drawString("Programming", getWidth()/2, y, g.HCENTER|g.TOP);
                y += fontHeight;
                g.drawString("Maria Ionescu", getWidth()/2, y, g.HCENTER|g.TOP);
                y += fontHeight;
                g.drawString("Graphics", getWidth()/2, y, g.HCENTER|g.TOP);
                y += fontHeight;
                g.drawString("Andrei Popescu", getWidth()/2, y, g.HCENTER|g.TOP);
                y += 2 * fontHeight;
                g.drawString("www.studio.example", getWidth()/2, y, g.HCENTER|g.TOP);
            } else if (message == MSG_EXIT) {
                gameSplashSpr.paint(g);
                // The shadow image is tiled over the whole screen to dim the scene under the
                // prompt text.
                DucksUtil.DrawFillSprite(g, shadowSpr, (int) poolwidth, (int) poolheight);
                g.setColor(0xffffff);
                g.drawString("Exit Game", getWidth()/2, getHeight()/2, g.HCENTER|g.TOP);
            } else if (message == MSG_QUIT) {
                // A quit prompt opened from a text screen redraws the plain background; one opened
                // from play or pause redraws the frozen level behind the shadow.
                if ((lastmessage == MSG_LEVELINFO) || (lastmessage == MSG_WIN) || (lastmessage == MSG_LOOSE) || (lastmessage == MSG_GAMEOVER) || (lastmessage == MSG_ABOUT)) {
                    DrawBackground(g);
                } else {
                    DrawLevel(g);
                }
                g.setColor(0xffffff);
                DucksUtil.DrawFillSprite(g, shadowSpr, (int) poolwidth, (int) poolheight);
                g.drawString("Quit Game", getWidth()/2, getHeight()/2, g.HCENTER|g.TOP);
            } else if (message == MSG_PAUSED) {
                DrawLevel(g);
                g.setColor(0xffffff);
                DucksUtil.DrawFillSprite(g, shadowSpr, (int) poolwidth, (int) poolheight);
                g.drawString("Game Paused", getWidth()/2, getHeight()/2, g.HCENTER|g.TOP);
            }
        } else if (gameStatus == GAMEOVER) {
            DrawBackground(g);
            g.setColor(0xffffff);
        
            int y = 3 * fontHeight;
            g.drawString("Game Over", getWidth()/2, y, g.HCENTER|g.TOP);
            g.drawString("Score "+gamePoints, getWidth()/2, y + 2 * fontHeight, g.HCENTER|g.TOP);
        } else if (gameStatus == GAMEWIN) {
            DrawBackground(g);
            g.setColor(0xffffff);
        
            int y = 3 * fontHeight;
            g.drawString("All ducks are safe!", getWidth()/2, y, g.HCENTER|g.TOP);
            y += 2 * fontHeight;
            g.drawString("Duck Points "+crtScore*10, getWidth()/2, y, g.HCENTER|g.TOP);
            y += fontHeight;
            g.drawString("Time Points "+crtEnergy, getWidth()/2, y, g.HCENTER|g.TOP);
            y +=  2 * fontHeight;
            g.drawString("Score "+gamePoints, getWidth()/2, y, g.HCENTER|g.TOP);
        } else if (gameStatus == GAMELOOSE) {
            DrawBackground(g);
            g.setColor(0xffffff);
        
            int y = 5 * fontHeight;
            // The number of ducks short of the target picks the singular or plural wording.
            int missing = maxScore-crtScore;
            if (missing == 1)
                g.drawString(missing+" duck missing", getWidth()/2, y, g.HCENTER|g.TOP);
            else
                g.drawString(missing+" ducks missing", getWidth()/2, y, g.HCENTER|g.TOP);
        } else if (gameStatus == GAMEPLAYING) {
            DrawLevel(g);
            // keyInfo is an empty string on every level except the first, so only level 1 shows a
            // hint.
            if (((int) System.currentTimeMillis() - keyInfoTimer) < 10000) { //show info for 10 seconds
                g.setColor(0xffffff);
                g.drawString(keyInfo, getWidth()/2, 5 * fontHeight, g.HCENTER|g.TOP);
            }

        } else if (gameStatus == GAMELEVELINFO) {
            DrawBackground(g);
            g.setColor(0xffffff);

            int y = 3 * fontHeight;
            // crtEnergy still equals maxEnergy here because PrepareLevel has just reset it, so
            // this shows the level's time limit in seconds.
            g.drawString("Level "+gameLevel, getWidth()/2, y, g.HCENTER|g.TOP);
            y += 2 * fontHeight;
            g.drawString("Gather "+maxScore+" Ducks", getWidth()/2, y, g.HCENTER|g.TOP);
            y += fontHeight;
            g.drawString("in "+crtEnergy+" seconds", getWidth()/2, y, g.HCENTER|g.TOP);
            y += 2 * fontHeight;
            g.drawString(levelMotto1, getWidth()/2, y, g.HCENTER|g.TOP);
            y += fontHeight;
            g.drawString(levelMotto2, getWidth()/2, y, g.HCENTER|g.TOP);
            y += fontHeight;
            g.drawString(levelMotto3, getWidth()/2, y, g.HCENTER|g.TOP);
            y += fontHeight;
            g.drawString(levelMotto4, getWidth()/2, y, g.HCENTER|g.TOP);
            y += fontHeight;
            
        }
 
        g.setColor(0xffffff);
        // Left label at x 3 and right label right-aligned 3 px from the edge, both one font height
        // plus 3 px above the bottom; null covers the frames before the first SetMessage.
        if (commandLeft != null) 
            g.drawString(commandLeft, 3, getHeight() - font.getHeight() - 3, 0);
        if (commandRight != null) 
            g.drawString(commandRight, getWidth() - font.stringWidth(commandRight) - 3, getHeight() - font.getHeight() - 3, 0);
        
        // Frame-time overlay toggled by key 0.
        if (drawdeltatick) {
            g.setColor(0xffffff);
            int y=0;
            g.drawString(""+deltatick, 0, y, g.TOP|g.LEFT);
            y+=fontHeight;
        }
        
        // Must stay last so the buffer is pushed to the screen after every layer has been drawn.
        flushGraphics();
    }
    
    /**
     * Debug overlay: red rectangles for the movement limits and for the inner spawn area, then
     * per-entity lines, with screen y computed as poolheight/2 minus the entity y.
     */
    void DrawDebug(Graphics g) {
        //show water limits
        g.setColor(0xff0000);
        // Width and height of the movement rectangle after the four margins; the inner rectangle
        // is POOLINSIDE smaller on every side.
        int w = (int) poolwidth - POOLLEFT - POOLRIGHT;
        int h = (int) poolheight - POOLTOP - POOLBOTTOM;
        g.drawRect(POOLLEFT, POOLTOP, w, h);
        g.drawRect(POOLLEFT + POOLINSIDE, POOLTOP + POOLINSIDE, w - 2*POOLINSIDE, h - 2*POOLINSIDE);

        
        //show ducks collisionmoves
        if (gameStatus == GAMEPLAYING)
            for (int i = 0; i < ducks.size(); i++) {
                Duck duck = (Duck) ducks.elementAt(i);
                // Red shows the pending return push scaled by 10 and green the heading scaled by
                // 10.
                int px1 = (int) (poolwidth/2 + duck.x);
                int py1 = (int) (poolheight/2 - duck.y);
                int px2 = (int) (poolwidth/2 + duck.x + 10*duck.insidedx);
                int py2 = (int) (poolheight/2 - duck.y - 10*duck.insidedy);
                g.setColor(0xff0000);
                g.drawLine(px1, py1, px2, py2);
                px2 = (int) (poolwidth/2 + duck.x + 10*duck.dx);
                py2 = (int) (poolheight/2 - duck.y - 10*duck.dy);
                g.setColor(0x00ff00);
                g.drawLine(px1, py1, px2, py2);
            }
        
        //show crocs direction and attack direction
        if (gameStatus == GAMEPLAYING)
            for (int i = 0; i < crocs.size(); i++) {
                Croc croc = (Croc) crocs.elementAt(i);
                int px1 = (int) (poolwidth/2 + croc.x);
                int py1 = (int) (poolheight/2 - croc.y);
                // Croc heading and the shared look-at vector are scaled by 100 so their directions
                // can be read.
                int px2 = (int) (poolwidth/2 + croc.x + 100*croc.dx);
                int py2 = (int) (poolheight/2 - croc.y - 100*croc.dy);
                g.setColor(0xff0000);
                g.drawLine(px1, py1, px2, py2);

                g.setColor(0x00ff00);
                g.drawLine(px1, py1, (int) (poolwidth/2 + croc.x + 100*lookatDX), (int) (poolheight/2 - croc.y - 100*lookatDY));
                
            }
    }
    
    /**
     * Tiles the wave sprite and advances its frame, so the water animates one frame per Draw; the
     * bezel is painted on top.
     */
    void DrawBackground(Graphics g) {
        DucksUtil.DrawFillSprite(g, wavesSpr, (int) poolwidth, (int) poolheight);
        wavesSpr.nextFrame();
        
        bezelSpr.paint(g);
    }
    
    /**
     * Layers are painted back to front: water, flower, ducks, crocs, player, bezel, then the
     * energy bar and score, so later layers cover earlier ones. Needs the ducks and crocs vectors
     * that PrepareLevel creates.
     */
    void DrawLevel(Graphics g) {
        DucksUtil.DrawFillSprite(g, wavesSpr, (int) poolwidth, (int) poolheight);
        wavesSpr.nextFrame();
        
        // There is no flower on levels 1 to 5; on the others it is drawn only while visible.
        if (flower != null)
            if (flower.visible) {
                DucksUtil.DrawSprite(g, getWidth()/2, getHeight()/2, flower.x, flower.y, flowerSpr);
            }
        
        //draw ducks
        for (int i=0; i<ducks.size(); i++) {
            // Screen centre is passed as the origin, matching the centre-based positions.
            Duck duck = (Duck) ducks.elementAt(i);
            DucksUtil.DrawDirSprite(g, getWidth()/2, getHeight()/2, duck.x, duck.y, duck.dx, duck.dy, ducksSpr);      
        }

        //draw crocs
        for (int i=0; i<crocs.size(); i++) {
            Croc croc = (Croc) crocs.elementAt(i);
            DucksUtil.DrawDirSprite(g, getWidth()/2, getHeight()/2, croc.x, croc.y, croc.dx, croc.dy, crocSpr);      
        }

        //draw player duck
        DucksUtil.DrawDirSprite(g, getWidth()/2, getHeight()/2, duckX, duckY, duckDX, duckDY, duckSpr);

        // The bezel is painted over the entities and under the energy bar and score.
        bezelSpr.paint(g);

        //draw energy bar for all duration
        int osize = scoreSpr.getWidth()*3 + ducksSpr.getWidth() + 50;
        // Bar length is the screen width minus the space kept for the score (3 × 20 + 29 + 50 =
        // 139 px); on a 240 px screen that is 101 px, a black frame 1 px larger is drawn first,
        // and 30 of 60 seconds fills 50 px.
        int energy = (int) (poolwidth - osize);
        g.setColor(0);
        g.fillRect(ENERGYX - 1, ENERGYY - 1, energy + 2, ENERGYH + 2);
        // Multiplying before dividing keeps integer precision; the result shrinks to 0 as
        // crtEnergy reaches 0.
        energy = crtEnergy*energy/maxEnergy;
        g.setColor(0xffff);
        g.fillRect(ENERGYX, ENERGYY, energy, ENERGYH);
        
        
        //ducks scored
        int digit = crtScore%10;
        // The units digit selects the frame of the digit sprite and is drawn 25 px in from the
        // right edge.
        int x = (int) poolwidth - scoreSpr.getWidth() - 25;
        int y = 0;
        scoreSpr.setFrame(digit);
        scoreSpr.setPosition(x, y);
        scoreSpr.paint(g);
        
        // A tens digit is drawn one digit width to the left only from 10 up; no further digits are
        // drawn.
        if (crtScore >= 10) {
            digit = (crtScore/10)%10;
            x -= scoreSpr.getWidth();
            y = 0;
            scoreSpr.setFrame(digit);
            scoreSpr.setPosition(x, y);
            scoreSpr.paint(g);
        }

    }
    
    /**
     * Returns to the splash screen with level 1 and no points, takes the pool size from the
     * canvas, and puts the player at the centre heading (0, 1). The ducks and crocs vectors are
     * not created here, so PrepareLevel must run before anything enters GAMEPLAYING or draws the
     * level.
     */
    void InitGame() {
        gameStatus = GAMEINIT;
        gameLevel = 1;
        gamePoints = 0;
        
        gameRandom = new Random();
        
        // The pool is the full canvas; all margins are inset from these values.
        poolwidth = getWidth();
        poolheight = getHeight();
        
        duckX = 0; //center of the water
        duckY = 0;
        duckDX = 0; //direction
        duckDY = 1;
        duckSpeedD = SPEEDMIND;
        duckSpeedN = SPEEDMINN;
        duckOutside = false;
        duckOutsideTimer = 0;
        
        //prepare message for init screen: press 5 to start
        message = MSG_NONE;        
        // message was set to MSG_NONE first, so the start screen records MSG_NONE as its previous
        // message.
        SetMessage(MSG_START, 0);
        
        gameCheat = 0;
        
        drawdeltatick = false;
    }
    
    /**
     * FIRE moves forward through the screens, RIGHT then LEFT arms and fires the cheat, key 0
     * toggles the frame time, and the two soft keys act on the current message. All handlers run
     * on the event thread and change the fields that Update and Draw use on the game thread.
     */
    protected void keyReleased(int keyCode) {
        // FIRE goes from the splash to level info, from level info into play, and from game over
        // to the credits.
        if (getGameAction(keyCode) == GameCanvas.FIRE) {
            if (gameStatus == GAMEINIT)
                PrepareLevel(gameLevel);
            else
                if (gameStatus == GAMELEVELINFO)
                    StartLevel(gameLevel);
                else
                    if (gameStatus == GAMEOVER) {
                        gameStatus = GAMEMENU;
                        SetMessage(MSG_ABOUT, 0);
                    }
            // Separate checks after the chain: a loss replays the level and a win goes to the next
            // level or, after the last level, to game over; the states set by the chain above
            // never match them.
            if (gameStatus == GAMELOOSE)
                PrepareLevel(gameLevel);
            if (gameStatus == GAMEWIN)
                if (gameLevel < MAXLEVELS)
                    PrepareLevel(gameLevel + 1);
                else {
                    gameStatus = GAMEOVER;                    
                    SetMessage(MSG_GAMEOVER, 0);
                }
        }
        
        // Arming only works during play.
        if (getGameAction(keyCode) == GameCanvas.RIGHT) //arm the cheat
            if (gameStatus == GAMEPLAYING)
                    gameCheat = 1;
        
        // The cheat fires once per arming: crtScore becomes maxScore, and the next CheckEndLevel
        // declares a win.
        if (getGameAction(keyCode) == GameCanvas.LEFT) //activate cheat
            if (gameStatus == GAMEPLAYING)
                if (gameCheat == 1) {
                    crtScore = maxScore;
                    gameCheat = 0; //only one hit
                }
        
        // Compares the raw key code with the number key constant, not a game action.
        if (keyCode == KEY_NUM0) //toggle frame time display
            drawdeltatick = !drawdeltatick;
        
        // Left soft key: "Yes" on the exit and quit prompts, pause and resume during play, next or
        // replay after a level, and about after game over.
        if (keyCode == -6 || keyCode == -21) { // first soft left key
            // Start skips the splash screen and goes straight to level info, just as FIRE does.
            if (message == MSG_START) {
                PrepareLevel(gameLevel);
            } else if (message == MSG_EXIT) {
                ducksMidlet.QuitGame();
            } else if (message == MSG_QUIT) {
                InitGame();
            } else if (message == MSG_LEVELINFO) {
                StartLevel(gameLevel);
            } else if (message == MSG_PLAY) {
                // Pausing stores the current time as the start of the pause in messageTimer.
                gameStatus = GAMEMENU;
                SetMessage(MSG_PAUSED, (int) System.currentTimeMillis());
            } else if (message == MSG_PAUSED) {
                // Resuming passes the pause length, now minus the start, which Update then leaves
                // out of the energy count once.
                gameStatus = GAMEPLAYING;
                SetMessage(MSG_PLAY, (int) System.currentTimeMillis() - messageTimer);
            } else if (message == MSG_WIN) {
                if (gameLevel < MAXLEVELS) {
                    PrepareLevel(gameLevel + 1);
                } else {
                    gameStatus = GAMEOVER;
                    SetMessage(MSG_GAMEOVER, 0);
                }
            } else if (message == MSG_LOOSE) {
                PrepareLevel(gameLevel);
            } else if (message == MSG_GAMEOVER) {
                gameStatus = GAMEMENU;
                SetMessage(MSG_ABOUT, 0);
            }
        }
 
        // Right soft key: "No" on the prompts, quit from play, pause, level info or results, and a
        // return to the splash screen from the credits or game over.
        if (keyCode == -7 || keyCode == -22) { // first soft right key
            if (message == MSG_START) {
                gameStatus = GAMEMENU;
                SetMessage(MSG_EXIT, 0);
            } else if (message == MSG_EXIT) {
                gameStatus = GAMEINIT;
                SetMessage(MSG_START, 0);
            } else if (message == MSG_LEVELINFO) {
                gameStatus = GAMEMENU;
                SetMessage(MSG_QUIT, 0);
            } else if (message == MSG_ABOUT) {
                InitGame();
            } else if (message == MSG_PLAY) {
                gameStatus = GAMEMENU;
                // The pause begins here, and "No" on the Quit prompt turns it back into a pause
                // length in the MSG_QUIT branch below.
                SetMessage(MSG_QUIT, (int) System.currentTimeMillis());
            } else if (message == MSG_PAUSED) {
                // The quit prompt keeps the original pause start, so a later "No" can restore the
                // pause with that timestamp.
                gameStatus = GAMEMENU;
                SetMessage(MSG_QUIT, messageTimer);
            } else if (message == MSG_WIN) {
                // From a result screen messageTimer is 0, since SetMessage(MSG_WIN or MSG_LOOSE,
                // 0) set it; it is carried along unused.
                gameStatus = GAMEMENU;
                SetMessage(MSG_QUIT, messageTimer);
            } else if (message == MSG_LOOSE) {
                gameStatus = GAMEMENU;
                SetMessage(MSG_QUIT, messageTimer);
            } else if (message == MSG_GAMEOVER) {
                InitGame();
            } else if (message == MSG_QUIT) { //back from quit question
                // lastmessage here is the screen the quit prompt was opened from; no branch
                // handles a previous message outside these five.
                if (lastmessage == MSG_LEVELINFO) {
                    gameStatus = GAMELEVELINFO;
                    SetMessage(MSG_LEVELINFO, 0);
                } else if (lastmessage == MSG_PLAY) {
                    gameStatus = GAMEPLAYING;
                    SetMessage(MSG_PLAY, (int) System.currentTimeMillis() - messageTimer);
                } else if (lastmessage == MSG_PAUSED) {
                    gameStatus = GAMEMENU;
                    SetMessage(MSG_PAUSED, messageTimer);
                } else if (lastmessage == MSG_WIN) {
                    gameStatus = GAMEWIN;
                    SetMessage(MSG_WIN, 0);
                } else if (lastmessage == MSG_LOOSE) {
                    gameStatus = GAMELOOSE;
                    SetMessage(MSG_LOOSE, 0);
                }
            }
        }
    }

    /**
     * Builds a level: ignores levels outside 1..MAXLEVELS, replaces the entity and spawn vectors,
     * then per level sets the time limit, duck target, motto lines and spawn list. Ducks take
     * indices 0..maxScore-1 and crocs are appended after them, and a moment other than 0 delays a
     * spawn until that many ducks are collected. The player's position and heading carry over from
     * the previous level. Ends on the level info screen with energy and score reset.
     */
    void PrepareLevel(int level) { //called at start and win/loose
        int i;
        // An invalid level leaves every field unchanged, including gameStatus.
        if ((level<=0) || (level>MAXLEVELS))
            return;

        //setup spawn datas: moment - in ducks scored, 0 means at start
        //skill - entity type (SITINGDUCK..AVERAGECROC)
        //max energy and scor for level

        spawnData = new Vector();
        //new empty vectors for spawn and entities
        ducks = new Vector();
        // New vectors drop every duck and croc left from the previous level.
        crocs = new Vector();
        
        flower = null;
        crocSpeed = 1.0f;

        keyInfo = "";

        // Level 1: three sitting ducks present from the start and 60 seconds.
        if (level == 1) {
            maxEnergy = 60;
            maxScore = 3;
            levelMotto1 = "Little ducks";
            levelMotto2 = "got lost at sea";
            levelMotto3 = "Bring them home";
            levelMotto4 = "or let them be";
            keyInfo = "Hold UP Key to swim";
            //all ducks present spawn
            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = SITINGDUCK;
            } 
        } else if (level == 2) {
            // Level 2: ducks 2 and 3 wait for one pickup; SpawnEntities releases at most one
            // delayed entry per call, so they appear on consecutive frames.
            maxEnergy = 60;
            maxScore = 4;
            levelMotto1 = "Sleeping ducks";
            levelMotto2 = "were in no haste";
            levelMotto3 = "Wake'em up";
            levelMotto4 = "and there's no rest";
            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
           ((SpawnData) spawnData.elementAt(2)).moment = 1;
           ((SpawnData) spawnData.elementAt(3)).moment = 1; //ducks coming after few duck score
            
        } else if (level == 3) {
            // Level 3: one sitting duck, four swimming ducks, three of them delayed until 1 or 2
            // pickups, and two sleepy crocs that only turn to face the player.
            maxEnergy = 40;
            maxScore = 5;
            levelMotto1 = "Water is clean";
            levelMotto2 = "the sky is blue";
            levelMotto3 = "But there's danger";
            levelMotto4 = "watching you";
            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
           ((SpawnData) spawnData.elementAt(0)).skill = SITINGDUCK; //first is a sitting duck
           ((SpawnData) spawnData.elementAt(2)).moment = 1; //they arrive later
           ((SpawnData) spawnData.elementAt(3)).moment = 1;
           ((SpawnData) spawnData.elementAt(4)).moment = 2;
            
            //spawn extra 2 crocs
            for (i=0; i<2; i++) {
                // Croc entries go after all duck entries, so their index is maxScore + i; this
                // arithmetic needs the duck loop to have added exactly maxScore entries first.
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(maxScore + i)).moment = 0;
               ((SpawnData) spawnData.elementAt(maxScore + i)).skill = SLEEPYCROC;
            }
        } else if (level == 4) {
            maxEnergy = 50;
            maxScore = 6;
            levelMotto1 = "Hurry up";
            levelMotto2 = "no time to groove";
            levelMotto3 = "'Cause the crocs";
            levelMotto4 = "are on the move";
            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
           ((SpawnData) spawnData.elementAt(4)).moment = 2; //two ducks spawn later
           ((SpawnData) spawnData.elementAt(5)).moment = 3;
            
            //spawn extra 2 crocs
            for (i=0; i<2; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(maxScore + i)).moment = 0;
               ((SpawnData) spawnData.elementAt(maxScore + i)).skill = AVERAGECROC;
            }
        } else if (level == 5) {
            // Level 5: fifteen swimming ducks all present at once, with no crocs or flower.
            maxEnergy = 50;
            maxScore = 15;
            levelMotto1 = "Many ducks";
            levelMotto2 = "are coming near";
            levelMotto3 = "Oh my god!";
            levelMotto4 = "it's crowded here";
            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
        } else if (level == 6) {
            maxEnergy = 40;
            maxScore = 7;
            levelMotto1 = "Hungry crocs";
            levelMotto2 = "and time runs out";
            levelMotto3 = "Smell the flowers";
            levelMotto4 = "and look out";
            
            //flower
            flower = new Flower();
            // The flower appears 1 to 9 seconds after each pickup or level start; see
            // UpdateFlower.
            flower.spawnMinTime = 1;
            flower.spawnMaxTime = 10;
            
            // Doubles both speeds of the crocs spawned at the start of the level.
            crocSpeed = 2.0f;

            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
           ((SpawnData) spawnData.elementAt(5)).moment = 2; //two ducks spawn later
           ((SpawnData) spawnData.elementAt(6)).moment = 4;
            
            //spawn extra croc
            for (i=0; i<1; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(maxScore + i)).moment = 0;
               ((SpawnData) spawnData.elementAt(maxScore + i)).skill = AVERAGECROC;
            }
        } else if (level == 7) {
            maxEnergy = 50;
            maxScore = 7;
            levelMotto1 = "Just few more";
            levelMotto2 = "to find you must";
            levelMotto3 = "Clock is ticking";
            levelMotto4 = "do it fast";
            
            //flower
            flower = new Flower();
            flower.spawnMinTime = 1;
            flower.spawnMaxTime = 10;
            
            crocSpeed = 2.0f;

            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
           ((SpawnData) spawnData.elementAt(4)).moment = 1; //ducks spawn later
           ((SpawnData) spawnData.elementAt(5)).moment = 2;
           ((SpawnData) spawnData.elementAt(6)).moment = 2;
            
            //spawn extra 3 crocs
            for (i=0; i<3; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(maxScore + i)).moment = 0;
               ((SpawnData) spawnData.elementAt(maxScore + i)).skill = AVERAGECROC;
            }
        } else if (level == 8) {
            // Level 8 leaves crocSpeed at the 1.0 set above and adds five wandering crocs.
            maxEnergy = 60;
            maxScore = 10;
            levelMotto1 = "Last of them";
            levelMotto2 = "are in big trouble";
            levelMotto3 = "Get'em fast";
            levelMotto4 = "and play it double";
            
            //flower
            flower = new Flower();
            flower.spawnMinTime = 1;
            flower.spawnMaxTime = 10;

            for (i=0; i<maxScore; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(i)).moment = 0;
               ((SpawnData) spawnData.elementAt(i)).skill = AVERAGEDUCK;
            }
           ((SpawnData) spawnData.elementAt(0)).skill = SITINGDUCK; //two ducks are sleeping
           ((SpawnData) spawnData.elementAt(1)).skill = SITINGDUCK;
           ((SpawnData) spawnData.elementAt(7)).moment = 2; //ducks spawn later
           ((SpawnData) spawnData.elementAt(8)).moment = 5;
           ((SpawnData) spawnData.elementAt(9)).moment = 5;
            
            //spawn extra 5 crocs
            for (i=0; i<5; i++) {
                SpawnData sdata = new SpawnData();
                spawnData.addElement(sdata);
               ((SpawnData) spawnData.elementAt(maxScore + i)).moment = 0;
               ((SpawnData) spawnData.elementAt(maxScore + i)).skill = AVERAGECROC;
            }
        }
        
        // Setting minScore equal to maxScore means any shortfall when time runs out counts as a
        // loss.
        minScore = maxScore; //game ends
        
        // PrepareLevel only shows the level info; the clock and moment-0 spawns start in
        // StartLevel.
        gameStatus = GAMELEVELINFO;
        gameLevel = level;
        
        //prepare message for level info: press 5 to start
        SetMessage(MSG_LEVELINFO, 0);
        
        //reset the level datas
        crtEnergy = maxEnergy;
        crtScore = 0;
        
        gameCheat = 0;
    }
    
    /**
     * Puts every moment-0 entity in the pool before the first frame of play, starts the per-second
     * energy count and the key hint timer at the same moment, and clears messageTimer through
     * SetMessage.
     */
    void StartLevel(int level) {
        // Only moment-0 entries can spawn here, because crtScore is 0 after PrepareLevel and no
        // other moment is 0.
        SpawnEntities();
        lastTime = (int) System.currentTimeMillis();
        keyInfoTimer = lastTime;  
        SetMessage(MSG_PLAY, 0);
        gameStatus = GAMEPLAYING;
    }
    
    /**
     * Runs in three phases: with no timer it picks a delay and stamps the time; once the delay has
     * passed it shows the flower at a free point; while visible, touching it adds flower.energy
     * capped at maxEnergy and hides it, which restarts the cycle. spawnMaxTime must exceed
     * spawnMinTime, because nextInt rejects a bound of 0.
     */
    void UpdateFlower() {
        if (flower == null)
            return;
        // Both limits at 0 switches the flower off.
        if ((flower.spawnMinTime == 0) && (flower.spawnMaxTime == 0))
            return;
        
        // Radius is half the sum of the flower and player half-widths, as for ducks and crocs.
        if (flower.visible) {
            //duck/flower: collision
            float coldist = (flowerSpr.getWidth()/2 + duckSpr.getWidth()/2)/2;
            if (CheckCollision(duckX, duckY, flower.x, flower.y, coldist)) {
                try {if (sounds[EATFLOWER] != null) sounds[EATFLOWER].start(); } catch (Exception e) { }
                
                //add energy
                crtEnergy += flower.energy;
                if (crtEnergy > maxEnergy)
                    crtEnergy = maxEnergy;

                flower.visible = false;
            }
        } else {
            // A spawnTimer of 0 means no delay has been chosen yet.
            if (flower.spawnTimer != 0) { //timer already setup
                // Compares milliseconds since the stamp with the chosen delay in seconds.
                if ((((int) System.currentTimeMillis()-flower.spawnTimer)) > (flower.spawnTime*1000)) {
                    flower.visible = true;
                    
                    //random position in the water, no duck/croc
                    GetSpawnPoint(FLOWERPOWER);
                    // spawnx and spawny were just set by GetSpawnPoint using the flower distance
                    // rules.
                    flower.x = spawnx;
                    flower.y = spawny;
                    
                    //reset timer: next spawn
                    flower.spawnTime = 0;
                    // Clearing the timer makes the next hidden phase choose a fresh delay.
                    flower.spawnTimer = 0;
                }
            } else {  
                //compute next spawn moment: random number between gven range, using seconds as unit (convenience)
                flower.spawnTime = flower.spawnMinTime + gameRandom.nextInt(flower.spawnMaxTime-flower.spawnMinTime);
                flower.spawnTimer = (int) System.currentTimeMillis(); //mark now
            }
        }
        
    }

    /**
     * Picks random integer points inside the inner rectangle around the centre. On a 240 x 320
     * screen pwidth is 240 − 15 − 15 − 50 = 160 and offx is 120 − 15 − 25 = 80, so x is in
     * −80..79; pheight is 215 and offy 105, so y is in −105..109. Up to 32 points are tried, and
     * if none passes CheckSpawnPoint the last one is used anyway.
     */
    void GetSpawnPoint(int skill) { //inside screen
        float pwidth = poolwidth - POOLLEFT - POOLRIGHT - POOLINSIDE*2;
        float pheight = poolheight - POOLTOP - POOLBOTTOM - POOLINSIDE*2; //real water space
        // Offsets shift the 0-based random values so that the inner rectangle is placed against
        // the left and top margins in centre coordinates.
        float offx = poolwidth/2 - POOLLEFT - POOLINSIDE; //offset for centering orig=0,0
        float offy = poolheight/2 - POOLTOP - POOLINSIDE;

        //random position in the water (if none is accepted, the last one is used)
        float x = 0;
        float y = 0;
        // Stops at the first accepted point; otherwise x and y keep the 32nd attempt.
        for(int i = 0; i < SPAWNCHECKS; i++) {
            x = gameRandom.nextInt((int) pwidth) - offx;
            y = gameRandom.nextInt((int) pheight) - offy;
            if (CheckSpawnPoint(x, y, skill))
                break;
        }
        spawnx = x;
        spawny = y;
    }
    
    /**
     * Picks one of the four sides at random and places the point 82 px (two croc widths) beyond
     * it, at a random position along that side, so late entities enter from off screen and the
     * pool-return push draws them in.
     */
    public void GetSpawnPointOut() { //outside screen
        float size = 2 * crocSpr.getWidth(); //move these outside the screen
       
        // Cases 0 and 1 are the left and right sides, 2 and 3 the two horizontal ones; nextInt(4)
        // only returns 0 to 3, so one case always runs.
        switch (gameRandom.nextInt(4)) { //1 side of the 4
            case 0: {
                spawnx = -poolwidth/2 - size;
                spawny = gameRandom.nextInt((int) poolheight) - poolheight/2;
            }
            break;        
            case 1: {
                spawnx = poolwidth/2 + size;
                spawny = gameRandom.nextInt((int) poolheight) - poolheight/2;
            }
            break;
            case 2: {
                spawnx = gameRandom.nextInt((int) poolwidth) - poolwidth/2;
                spawny = -poolheight/2 - size;
            }
            break;
            case 3: {
                spawnx = gameRandom.nextInt((int) poolwidth) - poolwidth/2;
                spawny = poolheight/2 + size;
            }
            break;
        }

    }

    /**
     * Rejects a point too close to the player or to any duck or croc. The player needs 41 px
     * clearance for every kind; ducks need 29 px from ducks and 41 px from crocs; crocs need 41 px
     * from ducks and 82 px from crocs; the flower needs 29 px from both.
     */
    boolean CheckSpawnPoint(float x, float y, int skill) {
        //check against player
        float range = crocSpr.getWidth(); 
        // The player always gets croc-width clearance, whatever the kind being spawned.
        float dis = (float) Math.sqrt((duckX-x)*(duckX-x) + (duckY-y)*(duckY-y)); //duck reporting
        if (dis < range)
            return false;

        //ducks reporting
        range = ducksSpr.getWidth(); 
        if (skill == SITINGDUCK || skill == AVERAGEDUCK)            
            range =  ducksSpr.getWidth();
        if (skill == SLEEPYCROC || skill == AVERAGECROC)
            range =  crocSpr.getWidth();    
        if (skill == FLOWERPOWER)
            range =  ducksSpr.getWidth();     
        // The first duck closer than the range rejects the point.
        for(int i = 0; i < ducks.size(); i++) {
            Duck duck = (Duck) ducks.elementAt(i);
            dis = (float) Math.sqrt((duck.x-x)*(duck.x-x) + (duck.y-y)*(duck.y-y));
            if (dis < range)
                return false;
        }
        
        //crocs reporting
        if (skill == SITINGDUCK || skill == AVERAGEDUCK)            
            range =  crocSpr.getWidth();
        if (skill == SLEEPYCROC || skill == AVERAGECROC)
            range =  2 * crocSpr.getWidth();    
        if (skill == FLOWERPOWER)
            range =  ducksSpr.getWidth();    
        // Range was reset above for this skill, so an unknown skill keeps the duck-loop range.
        for(int i = 0; i < crocs.size(); i++) {
            Croc croc = (Croc) crocs.elementAt(i);
            dis = (float) Math.sqrt((croc.x-x)*(croc.x-x) + (croc.y-y)*(croc.y-y));
            if (dis < range)
                return false;
        }
        
        return true;
    }
     
    /**
     * Called by StartLevel and on every Update during play. Every moment-0 entry is spawned inside
     * the pool in one pass; delayed entries whose moment is at most crtScore spawn from outside
     * the screen, at most one per call. Sitting ducks and sleepy crocs spawned late are turned
     * into swimming and wandering ones. Example, level 3: after the first pickup, entries 2 and 3
     * qualify and spawn on two consecutive frames, and entry 4 waits for a second pickup.
     */
    public void SpawnEntities() { //called until nothing to spawn
        if (spawnData.isEmpty())
            return;

        int i=0;
        // Allows one delayed spawn per call, so several entries unlocked by the same pickup come
        // in over several frames.
        boolean outlimit = false;
        while (i < spawnData.size()) {
            SpawnData sdata = (SpawnData) spawnData.elementAt(i);
            // A removed entry shifts the next one into slot i, so i only moves on when an entry is
            // kept.
            if (sdata.moment == 0) { //spawn inside the pool
                // Removing the entry before spawning means each entry produces exactly one entity.
                spawnData.removeElementAt(i);
                GetSpawnPoint(sdata.skill);
                if ((sdata.skill == SITINGDUCK) || (sdata.skill == AVERAGEDUCK)) {
                    Duck duck = new Duck();
                    duck.skill = sdata.skill;
                    duck.x = spawnx;
                    duck.y = spawny;
                    // Both components come from nextFloat in [0, 1), so the starting heading
                    // always points into the quadrant where x and y are both non-negative before
                    // it is normalised.
                    duck.dx = gameRandom.nextFloat(); //direction
                    duck.dy = gameRandom.nextFloat();
                    float norm = (float) Math.sqrt(duck.dx*duck.dx + duck.dy*duck.dy);
                    duck.dx /= norm;
                    duck.dy /= norm;
                    duck.speedD = SPEEDMIND; //inertia variables
                    duck.speedN = SPEEDMINN;
                    // Spawned ducks drift at 0.25, half of SPEEDMINN, toward a random side.
                    duck.speedN /= 2;
                    if (gameRandom.nextInt(2)==0) //change to normal side
                        duck.speedN = -duck.speedN;
                    duck.insidedx = 0;
                    duck.insidedy = 0;
                    ducks.addElement(duck);
                }
                if ((sdata.skill == SLEEPYCROC) || (sdata.skill == AVERAGECROC)) {
                    Croc croc = new Croc();
                    croc.skill = sdata.skill;
                    croc.x = spawnx;
                    croc.y = spawny;
                    croc.dx = gameRandom.nextFloat(); //direction
                    croc.dy = gameRandom.nextFloat();
                    float len = (float) Math.sqrt(croc.dx*croc.dx + croc.dy*croc.dy);
                    croc.dx /= len;
                    croc.dy /= len;
                    // Both speeds are multiplied by the level crocSpeed, e.g. a drift of 0.125
                    // becomes 0.25 on levels 6 and 7.
                    croc.speedD = 1.6500001f; //inertia variables
                    croc.speedD *= crocSpeed;
                    croc.speedN = SPEEDMINN / 4;
                    croc.speedN *= crocSpeed;
                    if (gameRandom.nextInt(2)==0) //change to normal side
                        croc.speedN = -croc.speedN ;
                    croc.insidedx = 0;
                    croc.insidedy = 0;
                    crocs.addElement(croc);
                }
            } else { //check and spawn if only one, because of the check centeral
                // Entries whose moment is not yet reached, or any beyond the first spawn of this
                // call, are skipped with i++ and tried again on later calls.
                if ((sdata.moment <= crtScore) && !outlimit) { //only one per update
                    outlimit = true;
                    spawnData.removeElementAt(i);

                    // A late duck always becomes AVERAGEDUCK, because only that skill returns to
                    // the pool from off screen.
                    if ((sdata.skill == SITINGDUCK) || (sdata.skill == AVERAGEDUCK)) {
                        Duck duck = new Duck();
                        duck.skill = sdata.skill;
                        if (duck.skill == SITINGDUCK) //late ducks always swim
                            duck.skill = AVERAGEDUCK;
                        //point is outside spawn now
                        GetSpawnPointOut(); //outside screen
                        
                        duck.x = spawnx;
                        duck.y = spawny;
                        duck.dx = gameRandom.nextFloat(); //direction
                        duck.dy = gameRandom.nextFloat();
                        float norm = (float) Math.sqrt(duck.dx*duck.dx + duck.dy*duck.dy);
                        duck.dx /= norm;
                        duck.dy /= norm;
                        duck.speedD = SPEEDMIND; //inertia variables
                        duck.speedN = SPEEDMINN;
                        duck.speedN /= 2;
                        if (gameRandom.nextInt(2)==0) //change to normal side
                            duck.speedN = -duck.speedN;
                        duck.insidedx = 0;
                        duck.insidedy = 0;
                        ducks.addElement(duck);
                    }
                    if ((sdata.skill == SLEEPYCROC) || (sdata.skill == AVERAGECROC)) {
                        Croc croc = new Croc();
                        croc.skill = sdata.skill;
                        if (croc.skill == SLEEPYCROC) //late crocs always wander
                            croc.skill = AVERAGECROC;
                        
                        //point is outside spawn now
                        GetSpawnPointOut(); //outside screen
                        croc.x = spawnx;
                        croc.y = spawny;
                        // This heading is left unnormalised; since late crocs are always
                        // AVERAGECROC, CrocMovement normalises the heading after the first move.
                        croc.dx = gameRandom.nextFloat(); //direction
                        croc.dy = gameRandom.nextFloat();
                        // Late crocs use fixed speeds 1.1 and 0.125 that crocSpeed does not scale.
                        croc.speedD = 1.1f; //inertia variables
                        croc.speedN = SPEEDMINN / 4;
                        if (gameRandom.nextInt(2)==0) //change to normal side
                            croc.speedN = -croc.speedN ;
                        croc.insidedx = 0;
                        croc.insidedy = 0;
                        crocs.addElement(croc);
                    }
                } else { //nothing to spawn: increase counter
                    i++;
                }
            }
        }
    }
    
    /**
     * Time running out is checked first: below minScore it is a loss, otherwise a win worth only
     * the duck points. Reaching maxScore with time left is a win worth duck points plus the
     * remaining seconds, e.g. 6 ducks with 12 seconds left adds 60 + 12 = 72. Returns whether play
     * has ended.
     */
    boolean CheckEndLevel() {
        // Update charges seconds just before this call, so crtEnergy can be below zero here.
        if (crtEnergy <= 0) {
            if (crtScore < minScore) {
                gameStatus = GAMELOOSE;
                SetMessage(MSG_LOOSE, 0);
            } else {
                gameStatus = GAMEWIN;
                gamePoints += crtScore*10;
                crtEnergy = 0; //no time points this update
                SetMessage(MSG_WIN, 0);
            }
        } else if (crtScore >= maxScore) {
            // The result screen shows crtScore × 10 and crtEnergy, which match the points just
            // added.
            gameStatus = GAMEWIN;
            // Time points are added only on this branch; the branch above sets crtEnergy to 0 so
            // the result screen shows none.
            gamePoints += crtScore*10 + crtEnergy;
            crtScore = maxScore;
            SetMessage(MSG_WIN, 0);
        }
        
        // Both branches leave GAMEPLAYING; with energy left and the target not reached, nothing
        // changes and play continues.
        return (gameStatus != GAMEPLAYING);
    }
    
    /**
     * Records the current message as lastmessage and always overwrites messageTimer, then switches
     * message and both labels; MSG_NONE, or any id not listed, leaves message and the labels as
     * they were.
     */
    void SetMessage(int message_id, int message_timer) {
        // Must run before message is overwritten, or the quit prompt could not go back to the
        // right screen.
        lastmessage = this.message;
        this.messageTimer = message_timer;
        
        // Each case sets the left and right labels that Draw paints and keyReleased reads back
        // through message.
        switch (message_id) {
            case MSG_NONE: { } break;        
            case MSG_PAUSED: { 
                message = MSG_PAUSED;
                commandLeft = "Resume";
                commandRight = "Quit";
            } break;
            case MSG_PLAY: { 
                message = MSG_PLAY;
                commandLeft = "Pause";
                commandRight = "Quit";
            } break;
            case MSG_WIN: { 
                message = MSG_WIN;
                commandLeft = "Next";
                commandRight = "Quit";
            } break;
            case MSG_LOOSE: { 
                message = MSG_LOOSE;
                commandLeft = "Replay";
                commandRight = "Quit";
            } break;
            case MSG_QUIT: { 
                message = MSG_QUIT;
                commandLeft = "Yes";
                commandRight = "No";
            } break;
            case MSG_START: { 
                message = MSG_START;
                commandLeft = "Start";
                commandRight = "Exit";
            } break;
            case MSG_ABOUT: { 
                message = MSG_ABOUT;
                commandLeft = "";
                commandRight = "Quit";
            } break;
            case MSG_EXIT: { 
                message = MSG_EXIT;
                commandLeft = "Yes";
                commandRight = "No";
            } break;
            case MSG_GAMEOVER: { 
                message = MSG_GAMEOVER;
                commandLeft = "About";
                commandRight = "Quit";
            } break;
            case MSG_LEVELINFO: { 
                message = MSG_LEVELINFO;
                commandLeft = "Go";
                commandRight = "Quit";
            } break;
        }
    }

}
