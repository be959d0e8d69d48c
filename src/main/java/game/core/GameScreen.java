/*
 * Runs a scrolling drop game and its menus as one state machine: updateFrame and renderGame branch
 * on pendingScreen, and the init and input methods switch screens by setting it. In play, segments
 * enter at the play area's right edge and scroll left; the player selects one and fires to drop
 * its cargo as effect sprites that damage enemies falling from the top, while enemies crossing the
 * kill line cost health. onLogoError must run first, since it creates the AnimationLoader every
 * sprite and text comes from, and startLevel must precede updateGame, which uses the Vectors it
 * allocates. Menu and text screens share a seven-int list layout handled by the helpers at the
 * end.
 */
package game.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.util.Utils;

/**
 * Methods and fields not declared here, such as consumeKey, selectTrack, stopSfx, pendingScreen
 * and the SCREEN_ and KEY_SLOT_ constants, are reached through GameConfig.
 */
public class GameScreen extends GameConfig {

    static final boolean DEBUG_FLAG=false;

    /**
     * Loaded in this order by loadMidis in onLogoError; the MUSIC_ constants index it, so
     * MUSIC_STAGE_THREE plays the same entry as MUSIC_TITLE.
     */
    public static final String[] soundPaths={"/snd/Copyright","/snd/BG1","/snd/BG2","/snd/win","/snd/false"};

    static final int MUSIC_TITLE=0;
    static final int MUSIC_STAGE_ONE=1;
    static final int MUSIC_STAGE_TWO=2;
    static final int MUSIC_STAGE_THREE=0;
    static final int MUSIC_WIN=3;
    static final int MUSIC_LOSE=4;

    /**
     * Screen ids held in pendingScreen. updateFrame sends STATE_INIT straight to startLevel and
     * renderGame draws nothing for it; neither method has a branch for STATE_RESERVED.
     */
    static final short STATE_INIT=0;
    static final short STATE_LEVEL_SELECT=1;
    static final short STATE_PLAYING=2;
    static final short STATE_RESERVED=3;
    static final short STATE_MENU=4;
    static final short STATE_CREDITS=5;
    static final short STATE_HELP=6;
    static final short STATE_ABOUT=7;
    static final short STATE_RESULT=8;

    AnimationLoader loader;
    Font font;

    static String saveData;

    static final int SAVE_SOUND_SLOT=0;
    static final int SAVE_SCORE_BASE=30;

    /**
     * Indexes into a sprite array from createSprite. The methods below use the literal numbers:
     * [1] x and [2] y (moveEnemy moves enemies through them), [3] the animation id createSegment
     * gives cargo, [4] the action state the hit check compares with 1, [12] the end flag read from
     * the curtain, and [13] the tick read from healthBar.
     */
    static final short SPR_KIND=0;
    static final short KIND_VALUE_0=0;
    static final short KIND_VALUE_1=1;
    static final short KIND_VALUE_2=2;
    static final short KIND_VALUE_3=3;
    static final short KIND_VALUE_4=4;
    static final short KIND_VALUE_5=5;
    static final short KIND_VALUE_6=6;
    static final short KIND_VALUE_7=7;
    static final short SPR_X=1;
    static final short X_VALUE_0=0;
    static final short SPR_Y=2;
    static final short Y_VALUE_0=0;
    static final short SPR_ANIM=3;
    static final short ANIM_VALUE_0=0;
    static final short SPR_ACTION=4;
    static final short ACTION_VALUE_0=0;
    static final short ACTION_VALUE_1=1;
    static final short ACTION_VALUE_2=2;
    static final short SPR_LOOP=5;
    static final short LOOP_VALUE_1=1;
    static final short LOOP_VALUE_3=3;
    static final short SPR_LAYER=6;
    static final short LAYER_VALUE_1=1;
    static final short LAYER_VALUE_2=2;
    static final short LAYER_VALUE_3=3;
    static final short LAYER_VALUE_4=4;
    static final short LAYER_VALUE_5=5;
    static final short SPR_FRAME=8;

    static final short FRAME_VALUE_0=0;
    static final short FRAME_VALUE_1=1;
    static final short FRAME_VALUE_2=2;
    static final short FRAME_VALUE_3=3;
    static final short FRAME_VALUE_5=5;
    static final short SPR_FLIP=9;
    static final short FLIP_VALUE_0=0;
    static final short FLIP_VALUE_1=1;
    static final short SPR_PARAM=10;
    static final short SPR_VISIBLE=11;
    static final short VISIBLE_VALUE_0=0;
    static final short VISIBLE_VALUE_1=1;
    static final short SPR_END_FLAG=12;
    static final short END_FLAG_VALUE_0=0;
    static final short END_FLAG_VALUE_1=1;
    static final short SPR_TICK=13;
    static final short SPR_DURATION=14;
    static final short SPR_DIRECTION=15;
    static final short DIRECTION_VALUE_0=0;
    static final short DIRECTION_VALUE_1=1;
    static final short SPR_LEFT=16;
    static final short LEFT_VALUE_0=0;
    static final short SPR_RIGHT=17;
    static final short RIGHT_VALUE_0=0;
    static final short SPR_TOP=18;
    static final short TOP_VALUE_0=0;
    static final short BOTTOM_VALUE_0=0;
    static final short ELEMENT_VALUE_0=0;
    static final short ELEMENT_VALUE_1=1;
    static final short ELEMENT_VALUE_2=2;
    static final short ELEMENT_VALUE_3=3;
    static final short ELEMENT_VALUE_4=4;
    static final short ELEMENT_VALUE_5=5;
    static final short ELEMENT_VALUE_6=6;
    static final short ELEMENT_VALUE_7=7;
    static final short ELEMENT_VALUE_8=8;
    static final short ELEMENT_VALUE_9=9;
    static final short ELEMENT_VALUE_10=10;
    static final short ELEMENT_VALUE_11=11;
    static final short ELEMENT_VALUE_12=12;
    static final short ELEMENT_VALUE_13=13;
    static final short ELEMENT_VALUE_14=14;
    static final short ELEMENT_VALUE_15=15;
    static final short LINK_VALUE_1=1;
    static final short LINK_VALUE_2=2;
    static final short LINK_VALUE_3=3;
    static final short LINK_VALUE_4=4;
    static final short LINK_VALUE_5=5;
    static final short ANCHOR_VALUE_0=0;
    static final short ANCHOR_VALUE_1=1;
    static final short ANCHOR_VALUE_6=6;

    /**
     * computeBounds writes a sprite's box into these four slots as left, right, top and bottom,
     * and overlaps reads them back; cargo sprites use index 16 to hold their lane index instead.
     */
    static final int BOUNDS_LEFT=16;
    static final int BOUNDS_RIGHT=17;
    static final int BOUNDS_TOP=18;
    static final int BOUNDS_BOTTOM=19;
    static final int BOUNDS_COUNT=4;

    static final short SEGMENT_SINGLE=0;
    static final short SEGMENT_ROW=1;
    static final short SEGMENT_COLUMN=2;

    static final byte SPAWN_TYPE=0;
    static final byte SPAWN_CARGO_COUNT=1;
    static final byte SPAWN_ROWS=2;
    static final byte SPAWN_ANIM=3;
    static final byte SPAWN_EFFECT=4;
    static final byte SPAWN_DELAY=5;

    /**
     * Segment recipes, one picked uniformly per spawn. Columns go to createSegment as type, cargo
     * count, base pieces, damage, effect animation and cooldown. Row {0,1,0,40,3,18}, for example,
     * makes a type 0 segment with one cargo and no base pieces, a damage field of 40 and a fire
     * cooldown of 18 ticks.
     */
    short[][] spawnTable={{0,1,0,40,3,18},{0,1,1,20,2,15},{0,1,2,10,1,12},{2,2,0,40,3,18},{2,2,1,20,2,15},{2,2,2,10,1,12},{2,3,0,40,3,18},{2,3,1,20,2,15},{2,3,2,10,1,12},{1,2,1,20,2,15},{1,2,2,10,1,12},{1,3,1,20,2,15},{1,3,2,10,1,12},{1,4,1,20,2,15},{1,4,2,10,1,12}};

    static final byte LANE_SPEED=0;
    static final byte LANE_FRAME=1;

    /**
     * Speed steps indexed by laneIndex 0 to 4: column 0 is scrollSpeed, the distance segments move
     * left per tick, and column 1 the laneSprite frame. Lane 2 scrolls 3 per tick and shows frame
     * 2.
     */
    short[][] laneTable={{1,0},{2,1},{3,2},{4,3},{5,4}};

    static final byte HEALTH_LIMIT=0;
    static final byte HEALTH_FRAME=1;

    /**
     * Health bar frames: updateHealthBar takes the first row whose limit is at least health.
     * Health 50 passes 0 to 48 and stops at {60,3}, frame 3; health 0 gives frame 8 and 100 gives
     * frame 0.
     */
    short[][] healthTable={{0,8},{12,7},{24,6},{36,5},{48,4},{60,3},{72,2},{84,1},{100,0}};

    /**
     * Lane y values read from sprite group (0,0,0) in startLevel. Cargo sits at these y values,
     * and findGridLine maps the same index into gridLines, so gridLines needs at least as many
     * entries.
     */
    static int[] bonusIds;

    /**
     * Play area rectangle from attributes 1 to 4 of sprite (0,1,0,0). New segments and the idle
     * player sit at its right edge and segments are drawn clipped to it; maxHeight is its bottom
     * minus BASE_BAR_HEIGHT, and createSegment puts a base below its cargo only while that stays
     * above maxHeight.
     */
    static int playAreaLeft;
    static int playAreaTop;
    static int playAreaWidth;
    static int playAreaHeight;
    static int maxHeight;
    /**
     * createSegment places a base below the cargo only when the smallest chosen lane value is less
     * than this.
     */
    static int minBonusX;

    int fontHeight;

    /**
     * Live segments in spawn order. Each spawns at the same right edge and all scroll at one
     * speed, so the order is also left to right, which updateCurrentSegment and the left and right
     * keys rely on.
     */
    Vector segments;

    /**
     * Segment layout written by createSegment: type, cargo count, base pieces, x, width, base y,
     * base slot, damage, effect animation and cooldown, then from index 10 one slots index per
     * cargo. Index 7 holds the damage column from spawnTable.
     */
    static final byte SEG_TYPE=0;
    static final byte SEG_CARGO_COUNT=1;
    static final byte SEG_ROWS=2;
    static final byte SEG_X=3;
    static final byte SEG_WIDTH=4;
    static final byte SEG_BASE_Y=5;
    static final byte SEG_BASE_SLOT=6;
    static final byte SEG_ANIM=7;
    static final byte SEG_EFFECT=8;
    static final byte SEG_DELAY=9;
    static final byte SEG_CARGO=10;
    static final byte SEG_HEADER=10;

    /**
     * Sprites shared by all segments, addressed by index from segment field 6 and fields 10
     * onward. Freed entries are set to null, never removed, so indexes held by other segments stay
     * valid; allocateSlot fills the first null before growing.
     */
    Vector slots;

    static final byte CARGO_LANE=16;
    static final byte CARGO_EXTRA=1;

    /**
     * Falling enemy sprites. Fields from index 20 hold type, hit points, score and speed, then
     * direction at 26 and the wander timer at 27.
     */
    Vector enemies;

    static final byte ENEMY_NORMAL=0;
    static final byte ENEMY_HEAVY=1;
    static final byte ENEMY_FAST=2;
    static final byte ENEMY_TYPE=0;
    static final byte ENEMY_HP=1;
    static final byte ENEMY_SPEED=2;
    static final byte ENEMY_SCORE=3;
    static final byte ENEMY_ANIM=4;

    /**
     * Enemy kinds by row: type id, hit points, fall speed, kill score, animation. A normal enemy
     * has 20 hit points, falls 2 per tick and scores 10; the heavy one has 30, falls 1 and scores
     * 30; the fast one has 10, falls 3 and scores 20.
     */
    short[][] enemyTypes={{0,20,2,10,13},{1,30,1,30,14},{2,10,3,20,15}};

    static final byte EN_TYPE=20;
    static final byte EN_HP=21;
    static final byte EN_SCORE=22;
    static final byte EN_SPEED=23;
    static final byte EN_RESERVED_24=24;
    static final byte EN_RESERVED_25=25;
    static final byte EN_DIRECTION=26;
    static final byte EN_TIMER=27;

    static final byte EN_FIELD_COUNT=8;
    static final byte ENEMY_TYPE_COUNT=3;

    /**
     * Y values read from sprite group (0,6,0). paintGrid draws every second one; findGridLine
     * returns the one at a lane's bonusIds index as a drop's y.
     */
    static int[] gridLines;

    static final byte DIRECTION_LEFT=0;
    static final byte DIRECTION_RIGHT=1;

    /**
     * Drops made by dropCargo. Field 20 holds the stagger step, 21 whether the effect is active
     * (drawn and able to hit), 22 the tick it becomes active, and 23 whether it can still hit.
     */
    Vector effects;

    static final byte FX_FIELD_COUNT=4;
    static final byte FX_SPACING=20;
    static final byte FX_ACTIVE=21;
    static final byte FX_START=22;
    static final byte FX_LIVE=23;
    static final byte FX_ROW_SPACING=6;
    static final byte ENEMY_EXTRA_SIZE=12;

    /**
     * Set to a segment's cooldown by dropCargo. While above zero, updateGame counts it down and
     * skips re-showing the current segment's cargo, and setCurrentSegment leaves a newly chosen
     * segment hidden.
     */
    int pauseTimer;
    int currentLevelState;

    static final byte LEVEL_SPAWN_DELAY=0;
    static final byte LEVEL_ENEMY_COUNT=1;
    static final byte LEVEL_DURATION=2;
    static final byte LEVEL_BONUS=3;
    static final byte LEVEL_BACKGROUND=4;
    static final byte LEVEL_TITLE=5;
    static final byte LEVEL_MUSIC=6;

    /**
     * Nine levels, one row each: ticks between enemy waves, enemies per wave, level length in
     * ticks, clear bonus, background frame, title index into text bank 1, and music track. Level 0
     * sends one enemy every 75 ticks for 600 ticks on track 1.
     */
    short[][] levelTable={{75,1,600,100,0,0,1},{50,1,600,200,0,1,1},{75,2,600,300,0,2,1},{25,1,840,150,1,3,2},{40,2,840,300,1,4,2},{60,3,840,450,1,5,2},{50,3,1080,200,2,6,0},{25,2,1080,400,2,7,0},{25,3,1080,600,2,8,0}};

    static final byte RES_LEVEL=0;
    static final byte RES_BANK=1;
    static final byte RES_DATA=2;

    /**
     * Resource switch points: level index, bank, levelData index. Without preloading, restartLevel
     * on entering level 0, 3 or 6 selects the row's bank and loads levelData at the row's index.
     */
    short[][] levelResources={{0,0,1},{3,6,2},{6,8,3}};

    int levelIndex;

    short[] hudBar;
    short[] playerSprite;
    short[] laneSprite;
    short[] background;
    short[] healthBar;
    short[] frameSprite;
    short[] fireSprite;
    short[] pauseSprite;
    short[] spareSprite;
    short[] curtain;
    short[] titleSprite;
    short[] topPanel;
    short[] bottomPanel;

    /**
     * Ticks left before updateGame next checks whether there is room to spawn a segment.
     */
    int spawnCountdown;
    /**
     * Taken from laneTable column 0 for the current laneIndex; updateGame subtracts it from every
     * segment x each tick and divides the spawn gap by it.
     */
    int scrollSpeed;
    int laneIndex;
    int playerX;
    int playerY;
    /**
     * Kept between 0 and 100. At 0 the run ends once the health bar animation has counted 10
     * ticks.
     */
    int health;
    int enemySpawnDelay;
    /**
     * The y an enemy must pass to cost health, read from attribute 1 of sprite (0,5,0,0).
     */
    int enemyKillLine;
    /**
     * Ticks in the current level; compared with levelTable column 2 and used as the time base for
     * effect start ticks.
     */
    int tickCount;
    /**
     * Fire cooldown, counted down only while bonusActive is set.
     */
    int bonusTimer;
    int score;
    /**
     * Score shown by textId 108 on the result screen; showMainMenu sets it to -1.
     */
    int lastScore;
    /**
     * Rectangle from attributes 2, 3, 6 and 7 of sprite (4,1,0,0), used by paintGame to clip
     * bottomPanel in proportion to health.
     */
    int hudBarX;
    int hudBarY;
    int hudBarWidth;
    int hudBarHeight;
    /**
     * Half of attribute 4 of sprite (8,5,0,0), added to x for the status text paintMenuItem draws
     * with anchor 17.
     */
    int hudOffsetX;

    /**
     * Selected segment or null. Its damage field is taken from enemies on a hit, its cooldown sets
     * the fire delay, and its x sets the player's x.
     */
    short[] currentSegment;

    /**
     * Toggled by the star key; when on, grid lines are drawn, and when off, kills score double.
     */
    boolean gridShown;
    boolean musicOn;
    boolean bonusActive;
    /**
     * True between levels while the curtain runs; updateGame hands those ticks to restartLevel.
     */
    boolean stagePrompt;
    boolean scoreShown;
    boolean gamePaused;
    boolean intro;
    /**
     * Set when the intro curtain's first run ends; before that paintGame draws only the curtain
     * and updateGame returns early.
     */
    boolean playing;
    /**
     * bossSpawned draws pauseSprite and restarts fireSprite; bossReady allows one roll for it per
     * level start.
     */
    boolean bossSpawned;
    boolean bossReady;
    /**
     * True after onLogoError and after a run ends; with it set, the result screen skips its
     * curtain and paintMenuItem shows the end-of-run message. startLevel clears it.
     */
    boolean gameOver;

    /**
     * True from startLevel until the run ends; it puts Continue in the menu and keeps
     * showScoreScreen from saving the score.
     */
    boolean gameInProgress=false;

    short[] menuBackground;
    short[] cursorSprite;

    /**
     * Layout array from computeListLayout: [0] cursor, [1] first index (0), [2] last index, [3]
     * first visible, [4] last visible, [5] line height, [6] lines that fit.
     */
    int[] menuSelection;

    String[] menuItems;

    short[] optionsBackground;
    short[] optionsCursor;
    short[] optionsOverlay;

    int[] optionsTextLayout;

    /**
     * Level chosen on the level select screen, 0 to 8.
     */
    int optionIndex;
    /**
     * Set by initOptions so the next paint of textId 101 wraps text bank 1 and builds
     * optionsTextLayout instead of drawing.
     */
    boolean optionsLoaded;

    /**
     * Score table row drawn in red, or -1 for none.
     */
    int highlightIndex=-1;

    short[] scoreBackground;
    short[] scoreCursor;

    static final int SCORE_ROWS=6;

    String[] scoreLines;

    /**
     * scoreInputOpen keeps the result screen's curtain running and drawn; scoreReady lets the
     * table be drawn.
     */
    boolean scoreInputOpen;
    boolean scoreReady;

    short[] helpBackground;
    short[] helpCursor;
    int[] helpScroll;

    /**
     * Cleared by initHelp; the next paint of textId 109 wraps text bank 3, builds helpScroll and
     * sets it again.
     */
    boolean helpLoaded;

    short[] creditsBackground;
    short[] creditsCursor;
    /**
     * Cleared by initCredits; the next paint of textId 110 wraps text bank 2 and builds
     * creditsScroll.
     */
    boolean creditsLoaded;
    int[] creditsScroll;

    short[] aboutBackground;
    short[] aboutCursor;
    /**
     * Cleared by initAbout; the next paint of textId 111 wraps text bank 4 and builds aboutScroll.
     */
    boolean aboutLoaded;
    int[] aboutScroll;

    /**
     * Bank numbers in loader.texts; the code indexes them by literal: 0 menu labels, 1 level
     * titles, 2 credits, 3 help, 4 about, 5 end-of-run messages, 6 score labels.
     */
    static final int TEXT_LABELS=0;
    static final int TEXT_TITLES=1;
    static final int TEXT_CREDITS=2;
    static final int TEXT_HELP=3;
    static final int TEXT_ABOUT=4;
    static final int TEXT_RESULTS=5;
    static final int TEXT_SCORES=6;
    static final int TEXT_BANK_COUNT=7;

    static final int MENU_NONE=-1;
    static final int MENU_ITEM_1=1;
    static final int MENU_ITEM_2=2;
    static final int MENU_ITEM_3=3;
    static final int MENU_ITEM_4=4;
    static final int MENU_ITEM_5=5;
    static final int MENU_ITEM_6=6;

    public GameScreen(MIDlet midlet){
        super(midlet);
    }

    /**
     * Resets all play state and reads the play area layout from sprites in the loaded data. Play
     * starts at level 0 with health 50 of 100. pendingScreen STATE_PLAYING routes updateFrame and
     * renderGame to the game.
     */
    public void startLevel(){
        this.setPaused(true);
        gameInProgress=true;
        // One lane per sprite in group (0,0,0); attribute 1 of each is its y.
        bonusIds=new int[loader.countSprites(0,0,0)];
        for(int idx=0;idx<bonusIds.length;idx++){
            bonusIds[idx]=loader.getAttr(loader.getSprite(0,0,0,idx),1);
        }
        // minBonusX and playerY each come from attribute 1 of a single sprite.
        minBonusX=loader.getAttr(loader.getSprite(0,2,0,0),1);
        playerY=loader.getAttr(loader.getSprite(0,3,0,0),1);
        short[] sprite3=loader.getSprite(0,1,0,0);
        gridLines=new int[loader.countSprites(0,6,0)];
        for(int idx=0;idx<gridLines.length;idx++){
            gridLines[idx]=loader.getAttr(loader.getSprite(0,6,0,idx),1);
        }
        playAreaLeft=loader.getAttr(sprite3,1);
        playAreaTop=loader.getAttr(sprite3,2);
        playAreaWidth=loader.getAttr(sprite3,3);
        playAreaHeight=loader.getAttr(sprite3,4);
        maxHeight=(playAreaTop+playAreaHeight)-BASE_BAR_HEIGHT;
        segments=new Vector();
        slots=new Vector();
        currentSegment=null;
        spawnCountdown=0;
        hudBar=loader.createSprite(0,0,4,0,2,0,-1,0);
        short[] sprite5=loader.getSprite(4,1,0,0);
        hudBarX=loader.getAttr(sprite5,2);
        hudBarY=loader.getAttr(sprite5,3);
        hudBarWidth=loader.getAttr(sprite5,6);
        hudBarHeight=loader.getAttr(sprite5,7);
        playerSprite=loader.createSprite(0,0,5,1,1,0,-1,0);
        // No segment is selected yet, so the player waits at the play area's right edge.
        playerX=playAreaLeft+playAreaWidth;
        laneSprite=loader.createSprite(0,0,17,0,1,0,-1,0);
        background=loader.createSprite(0,0,3,0,1,0,-1,0);
        laneIndex=0;
        // Lane 0 starts scrolling at 1 per tick.
        scrollSpeed=laneTable[laneIndex][0];
        health=50;
        healthBar=loader.createSprite(0,0,2,0,1,0,-1,0);
        frameSprite=loader.createSprite(0,0,0,4,1,0,-1,0);
        // updateHealthBar sets healthBar's frame, so it has to come after healthBar is created; at
        // 50 health that is frame 3.
        updateHealthBar();
        fireSprite=loader.createSprite(0,0,16,0,1,0,-1,0);
        pauseSprite=loader.createSprite(0,0,0,7,1,0,-1,0);
        // bossReady true allows one boss roll during this level.
        bossSpawned=false;
        bossReady=true;
        tickCount=0;
        levelIndex=0;
        enemies=new Vector();
        // The first wave waits level 0's column 0, 75 ticks.
        enemySpawnDelay=levelTable[levelIndex][0];
        enemyKillLine=loader.getAttr(loader.getSprite(0,5,0,0),1);
        effects=new Vector();
        currentLevelState=0;
        // Grid on, so kills score their base value.
        gridShown=true;
        pauseTimer=0;
        musicOn=true;
        bonusTimer=0;
        bonusActive=false;
        stagePrompt=false;
        curtain=loader.createSprite(0,0,9,0,1,0,-1,0);
        titleSprite=loader.createSprite(0,0,8,5,1,0,-1,0);
        // intro with playing false makes paintGame draw only the curtain and title until the
        // curtain's first run ends.
        intro=true;
        playing=false;
        scoreShown=false;
        score=0;
        gamePaused=false;
        scoreInputOpen=true;
        topPanel=loader.createSprite(0,0,4,2,1,0,-1,0);
        gameOver=false;
        bottomPanel=loader.createSprite(0,0,4,1,1,0,-1,0);
        // Offset for text drawn with anchor 17 in paintMenuItem's status line.
        hudOffsetX=loader.getAttr(loader.getSprite(8,5,0,0),4)>>1;
        // Without preloading, the level data is swapped in here: bank 0 and levelData[1], the same
        // pair levelResources lists for level 0.
        if(!preloadAllLevels){
            loader.selectBank(0);
            System.gc();
            loader.loadLevel(levelData[1]);
        }
        stopSfx();
        // Any sound is stopped before level 0's track, 1, is selected.
        selectTrack(levelTable[levelIndex][6]);
        pendingScreen=STATE_PLAYING;
        this.setPaused(false);
        return;
    }

    /**
     * One play tick. The curtain is checked first, so the intro advances before play starts;
     * between levels and while paused only restartLevel and the soft keys run; a dead player waits
     * for the health bar to settle. Otherwise segments and enemies move, input is read, the
     * selection is refreshed after input so it leaves segments past the left edge, and effects are
     * resolved against enemies last.
     */
    public void updateGame(){
        if(AnimationLoader.isAnimationDone(curtain)){
            if(intro){
                // The curtain runs twice: when a run ends with end flag 1, play starts and the
                // curtain is restarted with -1; when that second run ends with -1, the intro is
                // over.
                if(curtain[12]==1){
                    playing=true;
                    loader.setSpriteState(curtain,0,-1,0,-1,0);
                }else if(curtain[12]==-1){
                    intro=false;
                    loader.setSpriteState(curtain,0,1,0,-1,0);
                }
            }
        }
        if(!playing){
            return;
        }
        // restartLevel plays the between-level curtain and resets the level; handleGameInput here
        // reads only the pause and menu keys, and none while stagePrompt is set.
        if(stagePrompt||gamePaused){
            restartLevel();
            handleGameInput();
            return;
        }
        // After a loss, healthBar[13] counts the bar's animation ticks; at 10 the run is closed
        // and the result screen opens. Until then the tick does nothing else.
        if(health==0){
            if(healthBar[13]>=10){
                gameInProgress=false;
                showScoreScreen();
                gameOver=true;
            }
            return;
        }
        tickCount++;
        // A level ends when tickCount reaches its length, 600 ticks for level 0. stagePrompt then
        // hands the following ticks to restartLevel, which zeroes tickCount.
        if(tickCount==levelTable[levelIndex][2]){
            stagePrompt=true;
            // levelIndex advances first, so the bonus below is the new row's column 3: leaving
            // level 0 adds 200. Reaching 9 means all nine levels are done.
            levelIndex++;
            if(levelIndex==9){
                gameInProgress=false;
                showScoreScreen();
                gameOver=true;
                return;
            }
            score+=levelTable[levelIndex][3]; // stage clear bonus
            if(health==100){
                score*=2; // full health doubles the score
            }
        }
        // Walks backward so removing a segment does not skip the next one. A segment whose x drops
        // below 0 is removed and its slots freed.
        for(int idx=segments.size()-1;idx>=0;--idx){
            short[] segment=(short[])segments.elementAt(idx);
            segment[3]=(short)(segment[3]-scrollSpeed);
            if(segment[3]<0){
                removeSegment(segment);
            }
        }
        // A new segment is made only when the last one's right end, x plus width, has scrolled
        // left of the spawn edge; until then the countdown stays 0 and the check repeats each
        // tick. A type 0 segment has width 0, so at speed 1 a roll of 5 gives (0+5+10)/1 = 15
        // ticks before the next check, and at speed 5 it gives 3.
        if(spawnCountdown==0){
            short[] segment=null;
            if(segments.size()!=0){
                segment=(short[])segments.lastElement();
            }
            if(segment==null||(segment[3]+segment[4])<(playAreaLeft+playAreaWidth)){
                int compositeType=Utils.random(spawnTable.length);
                short[] segmentData=createSegment((int)spawnTable[compositeType][0],(int)spawnTable[compositeType][1],(int)spawnTable[compositeType][2],(int)spawnTable[compositeType][3],(int)spawnTable[compositeType][4],(int)spawnTable[compositeType][5]);
                spawnCountdown=(segmentData[4]+Utils.random(10)+10)/scrollSpeed;
            }
        }else{
            spawnCountdown--;
        }
        // Every column 0 ticks a wave of column 1 enemies of random type at random x from 0 to
        // SCREEN_WIDTH-1 is added; level 5 sends 3 every 60 ticks.
        if(enemySpawnDelay==0){
            for(int idx=0;idx<levelTable[levelIndex][1];idx++){
                spawnEnemy(Utils.random(3),Utils.random(SCREEN_WIDTH));
                enemySpawnDelay=levelTable[levelIndex][0];
            }
        }else{
            enemySpawnDelay--;
        }
        // Backward walk, since enemies are removed. Action 1 is the hit state set by the collision
        // code below: when its animation ends, a dead enemy is removed and a living one returns to
        // action 0.
        for(int idx=enemies.size()-1;idx>=0;--idx){
            short[] enemy=(short[])enemies.elementAt(idx);
            moveEnemy(enemy);
            if(enemy[4]==1&&AnimationLoader.isAnimationDone(enemy)){
                if(enemy[21]<= 0){
                    enemies.removeElement(enemy);
                }else{
                    loader.setSpriteState(enemy,0,1,0,-1,0);
                }
            }
            // An enemy past the kill line costs its remaining hit points in health. An untouched
            // normal enemy (20) takes health from 50 to 30. Health is clamped at 0, which switches
            // to the lose track. A killed enemy still falling in its hit animation costs nothing.
            if(enemy[2]>enemyKillLine){
                enemies.removeElement(enemy);
                if(health>=0&&enemy[21]>0){
                    health=health-enemy[21];
                    if(health<=0){
                        health=0;
                        stopSfx();
                        requestTrack(MUSIC_LOSE);
                    }
                    updateHealthBar();
                }
            }
        }
        // Input runs before the selection refresh, so a left or right press is followed by the
        // left-edge check in updateCurrentSegment. The player then follows the selected segment's
        // x, or waits at the right edge.
        handleGameInput();
        updateCurrentSegment();
        if(currentSegment==null){
            playerX=playAreaLeft+playAreaWidth;
        }else{
            playerX=(int)currentSegment[3];
        }
        // A finished effect is dropped; a waiting one becomes active once tickCount reaches its
        // start tick, making it visible and able to hit.
        if(effects.size()!=0){
            for(int idx=effects.size()-1;idx>=0;--idx){
                short[] effect=(short[])effects.elementAt(idx);
                if(AnimationLoader.isAnimationDone(effect)){
                    effects.removeElement(effect);
                }else if(effect[22]<=tickCount){
                    effect[21]=1;
                }
            }
        }
        // The fire cooldown runs only while bonusActive is set; at 0 firing is allowed again.
        if(bonusActive){
            bonusTimer--;
            if(bonusTimer==0){
                bonusActive=false;
            }
        }
        // Only active effects that have not yet hit are tested, with both boxes rebuilt from frame
        // 0 each time. A hit takes the selected segment's damage field from the enemy, marks the
        // effect spent and puts the enemy in hit action 1; the enemy loop goes on, so one effect
        // can strike several enemies overlapping it in the same tick.
        if(effects.size()!=0){
            for(int idx=0;idx<effects.size();idx++){
                short[] effect2=(short[])effects.elementAt(idx);
                if(effect2[21]==1&&effect2[23]==1){
                    computeBounds(effect2,0);
                    for(int enemyIdx=0;enemyIdx<enemies.size();enemyIdx++){
                        short[] enemy=(short[])enemies.elementAt(enemyIdx);
                        computeBounds(enemy,0);
                        if(overlaps(effect2,enemy)){
                            enemy[21]=(short)(enemy[21]-currentSegment[7]);
                            effect2[23]=0;
                            loader.setSpriteState(enemy,1,1,0,-1,0);
                            if(enemy[21]<=0){
                                // Kills score the enemyTypes score column, doubled while gridShown
                                // is off. Each kill restores 3 health, capped at 100.
                                if(gridShown){
                                    score+=enemyTypes[enemy[20]][3];
                                }else{
                                    score+=(enemyTypes[enemy[20]][3]*2);
                                }
                                health+= 3;
                                if(health>100){
                                    health=100;
                                }
                                updateHealthBar();
                            }
                        }
                    }
                }
            }
        }
        // Once per level start, health above 80 gives a 1 in 5 roll for bossSpawned; bossReady is
        // cleared whether or not the roll succeeds.
        if(health>80&&bossReady){
            if(Utils.random(5)==2){
                bossSpawned=true;
            }
            bossReady=false;
        }
        // bossSpawned waits until fireSprite's animation has finished, then restarts it and clears
        // itself.
        if(AnimationLoader.isAnimationDone(fireSprite)&&bossSpawned){
            loader.setSpriteState(fireSprite,0,1,0,-1,0);
            bossSpawned=false;
        }
        // While a drop's cooldown runs, the selected segment's cargo stays hidden; the first tick
        // after it ends shows it again.
        if(pauseTimer!=0){
            pauseTimer--;
            return;
        }
        setSegmentVisible(currentSegment,true);
    }

    /**
     * Driven each tick during stagePrompt and pause, and acts only when the curtain has finished a
     * run. After a run ending with flag 1 it resets health, timers and lists for the current
     * levelIndex and restarts the curtain with -1; after any other finished run it clears
     * stagePrompt and restarts the curtain with 1.
     */
    public void restartLevel(){
        if(AnimationLoader.isAnimationDone(curtain)){
            if(curtain[12]==1){
                loader.setSpriteState(curtain,0,-1,0,-1,0);
                tickCount=0;
                spawnCountdown=0;
                // Each level starts at 50 health, bar frame 3.
                health= 50;
                updateHealthBar();
                currentSegment=null;
                // Allows one boss roll in the new level.
                bossReady=true;
                playerX=playAreaLeft+playAreaWidth;
                enemies.removeAllElements();
                segments.removeAllElements();
                slots.removeAllElements();
                stopSfx();
                selectTrack(levelTable[levelIndex][6]);
                // Data loads only at levels matching a levelResources row: entering level 3
                // selects bank 6, loads levelData[2] and rebuilds background with level 3's frame,
                // 1.
                if(!preloadAllLevels){
                    for(int idx=0;idx<levelResources.length;idx++){
                        if(levelIndex==levelResources[idx][0]){
                            loader.selectBank((int)levelResources[idx][1]);
                            System.gc();
                            loader.loadLevel(GameConfig.levelData[(int)levelResources[idx][2]]);
                            background=loader.createSprite(0,0,3,levelTable[levelIndex][4],1,0,-1,0);
                        }
                    }
                }
                // The background takes the level's column 4 frame whether or not new data was
                // loaded.
                loader.setSpriteState(background,(int)levelTable[levelIndex][4],1,0,-1,0);
            }else{
                stagePrompt=false;
                loader.setSpriteState(curtain,0,1,0,-1,0);
            }
        }
        return;
    }

    /**
     * Moves an enemy one tick. Types 0 and 1 wander sideways one step per tick for a random spell,
     * then flip direction: 10 to 24 ticks for type 0, 30 to 44 for type 1. Type 2 only falls. A
     * new enemy has timer 0, so its first call only picks a spell and flips the direction
     * spawnEnemy chose.
     */
    public void moveEnemy(short[] enemy){
        if(enemy[20]==0){
            if(enemy[27]<=0){
                enemy[27]=(short)(Utils.random(15)+10);
                enemy[26]=(short)(enemy[26]==0?1:0);
            }else if(enemy[26]==0){
                enemy[1]=(short)(enemy[1]-1);
                enemy[27]=(short)(enemy[27]-1);
            }else{
                enemy[1]=(short)(enemy[1]+1);
                enemy[27]=(short)(enemy[27]-1);
            }
        }else if(enemy[20]==1){
            if(enemy[27]<= 0){
                enemy[27]=(short)(Utils.random(15)+30);
                enemy[26]=(short)(enemy[26]==0?1:0);
            }else if(enemy[26]==0){
                enemy[1]=(short)(enemy[1]-1);
                enemy[27]=(short)(enemy[27]-1);
            }else{
                enemy[1]=(short)(enemy[1]+1);
                enemy[27]=(short)(enemy[27]-1);
            }
        }
        // x wraps across the screen: below 0 it jumps to SCREEN_WIDTH, and past SCREEN_WIDTH to 0.
        if(enemy[1]<0){
            enemy[1]= SCREEN_WIDTH;
        }
        if(enemy[1]>SCREEN_WIDTH){
            enemy[1]=0;
        }
        // Falls by its speed each tick: a heavy enemy at speed 1 takes 120 ticks to drop 120, a
        // fast one 40.
        enemy[2]=(short)(enemy[2]+enemy[23]);
        return;
    }

    /**
     * Makes an enemy of row typeIndex at x and y 0 with its row's animation, passing 12 as the
     * extra size for the fields written below. The direction starts random and the timer at 0, so
     * moveEnemy picks a spell on the first tick.
     */
    public void spawnEnemy(int typeIndex,int x){
        short[] enemy=loader.createSprite(x,0,enemyTypes[typeIndex][4],0,1,0,-1,0,12);
        enemy[20]=enemyTypes[typeIndex][0];
        enemy[21]=enemyTypes[typeIndex][1];
        enemy[22]=enemyTypes[typeIndex][3];
        enemy[23]=enemyTypes[typeIndex][2];
        enemy[26]=(short)Utils.random(2);
        enemy[27]=0;
        enemies.addElement(enemy);
        return;
    }

    /**
     * Applies laneTable's row for laneIndex: at lane 4 segments scroll 5 per tick and laneSprite
     * shows frame 4. Segments already on screen change speed at once, since updateGame reads
     * scrollSpeed every tick.
     */
    public void updatePlayerLane(){
        scrollSpeed=laneTable[laneIndex][0];
        loader.setSpriteState(laneSprite,laneTable[laneIndex][1],1,0,-1,0);
        return;
    }

    /**
     * Health above every limit would leave frame 0, but health is capped at 100, the last limit.
     * Health 37 stops at {48,4}, frame 4.
     */
    public void updateHealthBar(){
        short frame=0;
        for(int idx=0;idx<healthTable.length;idx++){
            if(health<=healthTable[idx][0]){
                frame=healthTable[idx][1];
                break;
            }
        }
        loader.setSpriteState(healthBar,frame,1,0,-1,0);
        return;
    }

    public void updateCurrentSegment(){
        // Advance to the first segment still right of the play area's left edge.
        short[] target=currentSegment;
        while(target==null||target[3]<=playAreaLeft){
            // indexOf gives -1 for null and for a segment updateGame has already removed, so the
            // search then restarts at index 0. Because segments are ordered left to right, the
            // first one past playAreaLeft is the leftmost selectable one.
            int nextIndex=segments.indexOf(target)+1;
            if(nextIndex>=segments.size()){
                target=null;
                break;
            }
            target=(short[])segments.elementAt(nextIndex);
        }
        // Only a change is applied, so cargo is not re-shown or re-hidden every tick.
        if(target!=currentSegment){
            setCurrentSegment(target);
        }
        return;
    }

    /**
     * Hides the old selection's cargo first, then shows the new one's unless a drop cooldown
     * (pauseTimer) is running; updateGame shows it when the cooldown ends. Either segment may be
     * null.
     */
    public void setCurrentSegment(short[] segment){
        setSegmentVisible(currentSegment,false);
        currentSegment=segment;
        if(pauseTimer==0){
            setSegmentVisible(currentSegment,true);
        }
        return;
    }

    /**
     * Does nothing for null or for a segment no longer listed, whose slots may already be freed or
     * reused. Each cargo sprite from index 10 gets state 1 when shown and 0 when hidden.
     */
    public void setSegmentVisible(short[] segment,boolean visible){
        if(segment==null||segments.indexOf(segment)==-1){
            return;
        }
        for(int idx=10;idx<segment.length;idx++){
            short[] cargoSprite=(short[])slots.elementAt((int)segment[idx]);
            if(visible){
                loader.setSpriteState(cargoSprite,1,1,0,-1,0);
            }else{
                loader.setSpriteState(cargoSprite,0,1,0,-1,0);
            }
        }
        return;
    }

    /**
     * Draws play in layers, later calls on top: background, panels, optional grid, frame, HUD,
     * segments, player, enemies, effects, then the curtain and title.
     */
    public void paintGame(Graphics g){
        if(playing){
            g.setColor(255,255,255);
            g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            loader.drawSprite(g,background);
            loader.drawSprite(g,topPanel);
            if(this.gridShown){
                paintGrid(g);
            }
            loader.drawSprite(g,frameSprite);
            if(bossSpawned){
                loader.drawSprite(g,pauseSprite);
            }
            loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            loader.drawSprite(g,hudBar);
            // Clips bottomPanel to a band whose top drops as health falls: with hudBarHeight 80
            // and health 25, the top is hudBarY + 80 - 20 = hudBarY + 60, so only the bar's lowest
            // 20 rows show.
            loader.setClip(hudBarX,hudBarY+(hudBarHeight-((hudBarHeight*health)/100)),hudBarWidth,hudBarHeight);
            loader.drawSprite(g,bottomPanel);
            loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            loader.drawSprite(g,laneSprite);
            // loader's clip fields are set to the play area here; paintSegments applies them to g
            // before its lines and bars.
            loader.setClip(playAreaLeft,playAreaTop,playAreaWidth,playAreaHeight);
            paintSegments(g);
            loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            loader.drawSpriteAt(g,playerSprite,playerX,playerY);
            int idx=0;
            short[] enemy;
            while(idx<enemies.size()){
                enemy=(short[])enemies.elementAt(idx);
                loader.drawSprite(g,enemy);
                // A living enemy in hit action 1 also gets a loader.drawFrame call with its x, y
                // and field 3.
                if(enemy[21]>0&&enemy[4]==1){
                    loader.drawFrame(g,null,(int)enemy[1],(int)enemy[2],(int)enemy[3],0,0);
                }
                idx++;
            }
            int eIdx=0;
            short[] effect;
            while(eIdx<effects.size()){
                effect=(short[])effects.elementAt(eIdx);
                // Effects not yet active are skipped.
                if(effect[21]!=0){
                    loader.drawSprite(g,effect);
                }
                eIdx++;
            }
            // Between levels the curtain is drawn over play, with the title while its end flag is
            // 1.
            if(stagePrompt){
                loader.drawSprite(g,curtain);
                if(curtain[12]==1){
                    loader.drawSprite(g,titleSprite);
                }
            }
            if(gamePaused){
                loader.drawSprite(g,titleSprite);
            }
        }
        // During the intro the curtain is drawn; before play starts it and the title are all that
        // is drawn.
        if(intro){
            loader.drawSprite(g,curtain);
            if(!playing){
                loader.drawSprite(g,titleSprite);
            }
        }
        return;
    }

    /**
     * Draws a full-width grey line at every second gridLines entry: with six entries, at entries
     * 0, 2 and 4.
     */
    public void paintGrid(Graphics g){
        g.setColor(150,150,150);
        for(int idx=0;idx<gridLines.length;idx=idx+2){
            int gridY=gridLines[idx];
            g.drawLine(0,gridY,SCREEN_WIDTH,gridY);
        }
        return;
    }

    /**
     * Turns each cargo of the selected segment into an effect at x 0 and the grid line y matching
     * its lane. Type 1 segments stagger their effects 6 ticks apart and others start all at the
     * current tick: three type 1 cargo fired at tick 100 start at 100, 106 and 112. Effects are
     * created inactive and live; updateGame activates them. The cooldown goes to pauseTimer and
     * the cargo is hidden.
     */
    public void dropCargo(){
        if(currentSegment!=null){
            for(int idx=10;idx<currentSegment.length;idx++){
                int bonusValue;
                if(currentSegment[0]==1){
                    bonusValue=6;
                }else{
                    bonusValue=0;
                }
                short[] cargoSlot=(short[])slots.elementAt(currentSegment[idx]);
                int gridY=findGridLine(cargoSlot[2]);
                short[] effect=loader.createSprite(0,gridY,9,currentSegment[8],1,0,-1,0,8);
                effect[20]=(short)bonusValue;
                effect[21]=0;
                effect[23]=1;
                effect[22]=(short)(tickCount+(bonusValue*(idx-10)));
                effects.addElement(effect);
            }
            pauseTimer=currentSegment[9];
        }
        setSegmentVisible(currentSegment,false);
        return;
    }

    /**
     * Linear search of bonusIds for a lane y, returning gridLines at the same index, or 0 when the
     * y is not a lane. Cargo y values come from bonusIds, so drops find a match.
     */
    public int findGridLine(int laneY){
        for(int idx=0;idx<bonusIds.length;idx++){
            if(laneY==bonusIds[idx]){
                return gridLines[idx];
            }
        }
        return 0;
    }

    /**
     * Left and right pick the previous and next segment. With none selected, right picks the first
     * one and left does nothing, since indexOf gives -1. Up and down step within laneTable's five
     * rows, fire drops cargo, and star toggles gridShown. Pause (right soft key) and menu (left soft
     * key) still work while paused, but not during the stage prompt.
     */
    public void handleGameInput(){
        if(!stagePrompt){
            if(!gamePaused){
                if(consumeKey(KEY_SLOT_LEFT)){
                    int targetIndex=segments.indexOf(currentSegment)-1;
                    if(targetIndex>=0&&targetIndex<segments.size()){
                        setCurrentSegment((short[])segments.elementAt(targetIndex));
                    }
                }else if(consumeKey(KEY_SLOT_RIGHT)){
                    int targetIndex=segments.indexOf(currentSegment)+1;
                    if(targetIndex>=0&&targetIndex<segments.size()){
                        setCurrentSegment((short[])segments.elementAt(targetIndex));
                    }
                }else if(consumeKey(KEY_SLOT_UP)){
                    // Raising laneIndex from 1 to 2 takes scrollSpeed from 2 to 3.
                    if(laneIndex<=3){
                        laneIndex++;
                        updatePlayerLane();
                    }
                }else if(consumeKey(KEY_SLOT_DOWN)){
                    if(laneIndex>=1){
                        laneIndex--;
                        updatePlayerLane();
                    }
                }else if(consumeKey(KEY_SLOT_FIRE)){
                    // Firing needs the cooldown over and a selection; bonusTimer is read from the
                    // segment dropCargo just used, since dropCargo does not change the selection.
                    if(bonusTimer==0&&currentSegment!=null){
                        dropCargo();
                        bonusTimer=currentSegment[9];
                        bonusActive=true;
                    }
                }else if(consumeKey(KEY_SLOT_STAR)){
                    gridShown= !gridShown;
                }
            }
            // Pausing stops sound; unpausing selects the current level's track again.
            if(consumeKey(KEY_SLOT_SOFT_RIGHT)){
                gamePaused= !gamePaused;
                if(gamePaused){
                    stopSfx();
                }else{
                    selectTrack(levelTable[levelIndex][6]);
                }
            }else if(consumeKey(KEY_SLOT_SOFT_LEFT)){
                // gamePaused is set before leaving, so choosing Continue from the menu returns to a
                // paused game.
                gamePaused=true;
                showMainMenu();
            }
        }
    }

    /**
     * When the frame record sprite[7] points to, offset by angle, has attribute 0 equal to 17,
     * attributes 1 and 2 offset the box from x, y and 3 and 4 give its size: x 40, offset -5, size
     * 10 spans 35 to 45. Otherwise the box is inverted, left MAX and right MIN, so overlaps
     * rejects it, and false is returned; a field 7 of -1 takes that path too.
     */
    public boolean computeBounds(short[] sprite,int angle){
        if(sprite[7]!=-1){
            short[] frame=loader.frames[loader.frameBase[sprite[7]]+angle];
            if(loader.getAttr(frame,0)==17){
                sprite[16]=(short)(sprite[1]+loader.getAttr(frame,1));
                sprite[17]=(short)(sprite[16]+loader.getAttr(frame,3));
                sprite[18]=(short)(sprite[2]+loader.getAttr(frame,2));
                sprite[19]=(short)(sprite[18]+loader.getAttr(frame,4));
                return true;
            }
        }
        sprite[16]=Short.MAX_VALUE;
        sprite[17]=Short.MIN_VALUE;
        sprite[18]=Short.MAX_VALUE;
        sprite[19]=Short.MIN_VALUE;
        return false;
    }

    /**
     * Edges are inclusive, so a box whose right edge is 45 meets one whose left edge is 45. Both
     * arrays need fresh computeBounds values.
     */
    public boolean overlaps(short[] a,short[] b){
        boolean overlap=false;
        if(a[16]<=b[17]&&a[17]>=b[16]&&a[18]<=b[19]&&a[19]>=b[18]){
            overlap=true;
        }
        return overlap;
    }

    /**
     * Builds a segment at the spawn edge and appends it to segments; the base sprite and each
     * cargo sprite get slots. Type 1 spreads cargo GRID_COLUMNS apart sideways and is that much
     * wider per cargo; other types stack all cargo at one x with width 0. Cargo lanes are drawn at
     * random from bonusIds, without repeats for type 2.
     */
    public short[] createSegment(int type,int cargoCount,int basePieces,int damage,int effectAnim,int cooldown){
        int rowOffset=0;
        if(type==1){
            rowOffset=GRID_COLUMNS;
        }
        short[] segment=new short[10+cargoCount];
        int[] laneChoices=new int[cargoCount];
        segment[3]=(short)(playAreaLeft+playAreaWidth);
        segment[0]=(short)type;
        segment[7]=(short)damage;
        segment[8]=(short)effectAnim;
        segment[9]=(short)cooldown;
        // 0 marks minLane and maxLane as not yet set.
        int minLane=0;
        int maxLane=0;
        int targetCell=0;
        for(int idx=0;idx<cargoCount;idx++){
            int choice=Utils.random(bonusIds.length);
            int laneValue=bonusIds[choice];
            // type 2 keeps its lanes distinct, retrying on a repeated pick
            if(type==2&&idx>=1){
                int dupCheck=0;
                while(dupCheck<idx&&laneChoices[dupCheck]!=choice){
                    dupCheck++;
                    if(laneChoices[dupCheck-1]<choice){
                        int swap=choice;
                        choice=laneChoices[dupCheck-1];
                        laneChoices[dupCheck-1]= swap;
                    }
                }
                // dupCheck stopping short of idx means a repeat was met, so this pick is redone.
                if(dupCheck!=idx){
                    idx=idx-1;
                    continue;
                }
            }
            if(minLane==0||laneValue<minLane){
                minLane=laneValue;
            }
            if(maxLane==0||laneValue>maxLane){
                maxLane=laneValue;
            }
            laneChoices[idx]=choice;
        }
        short[] baseSprite;
        // The base goes GRID_ROWS below the lowest cargo (the largest y) with base frame 1 when
        // the smallest lane is less than minBonusX and that spot stays above maxHeight; otherwise
        // it goes GRID_ROWS above the highest cargo with frame 0.
        if(minLane<minBonusX&&(maxLane+GameConfig.GRID_ROWS)<maxHeight){
            targetCell=maxLane+GRID_ROWS;
            baseSprite=loader.createSprite(0,0,12,1,2,0,-1,0);
        }else{
            targetCell=minLane-GRID_ROWS;
            baseSprite=loader.createSprite(0,0,12,0,2,0,-1,0);
        }
        // The base takes its slot before the cargo, so on an empty slots list it gets index 0.
        segment[6]=(short)allocateSlot(baseSprite);
        segment[5]=(short)targetCell;
        int lastLaneIndex=-1;
        int lastCargoType=11;
        // Each cargo gets animation 10 or 11, which paintSegments reads back from index 3. The
        // first cargo, every type 1 cargo and a lone cargo take 11 when above the base y and 10
        // otherwise; later stacked cargo take 10 after an 11 or when the lane index falls by more
        // than one from the previous, else 11.
        for(int idx=0;idx<cargoCount;idx++){
            int animation=10;
            if(idx==0||rowOffset!=0||cargoCount<= 1){
                if(bonusIds[laneChoices[idx]]<targetCell){
                    animation=11;
                }
            }else if(lastCargoType==11||(lastLaneIndex-laneChoices[idx])>1){
                animation=10;
            }else{
                animation=11;
            }
            // Cargo x is relative to the segment: rowOffset times its position, 0 for stacked
            // types. Index 16 keeps the lane's bonusIds index.
            short[] cargoSprite=loader.createSprite(rowOffset*idx,bonusIds[laneChoices[idx]],animation,0,2,0,-1,0,1);
            cargoSprite[16]=(short)laneChoices[idx];
            segment[10+idx]=(short)allocateSlot(cargoSprite);
            lastLaneIndex=laneChoices[idx];
            lastCargoType=animation;
        }
        segment[1]=(short)cargoCount;
        segment[2]=(short)basePieces;
        // Width is rowOffset times cargo count, so 0 for types 0 and 2; updateGame uses x plus
        // width to decide when another segment fits.
        segment[4]=(short)(rowOffset*cargoCount);
        segments.addElement(segment);
        return segment;
    }

    /**
     * Drops the segment and frees its cargo and base slots by nulling them, leaving other
     * segments' slot indexes intact.
     */
    public void removeSegment(short[] segment){
        segments.removeElement(segment);
        for(int idx=10;idx<segment.length;idx++){
            slots.setElementAt(null,segment[idx]);
        }
        slots.setElementAt(null,segment[6]);
        return;
    }

    /**
     * Reuses the first null slot, or appends. After an append, indexOf finds the new array at the
     * end, since no null is left and arrays compare by identity.
     */
    public int allocateSlot(short[] cargoSprite){
        int slotIndex=slots.indexOf(null);
        if(slotIndex==-1){
            slots.addElement(cargoSprite);
            slotIndex=slots.indexOf(cargoSprite);
        }else{
            slots.setElementAt(cargoSprite,slotIndex);
        }
        return slotIndex;
    }

    /**
     * Draws each segment in three passes: a line from every cargo's y to the base y at the cargo's
     * x, the cargo sprites offset by the segment x, then the base pieces. The clip from loader's
     * clip fields, the play area set by paintGame, is applied to g before each line and bar.
     */
    public void paintSegments(Graphics g){
        for(int idx=0;idx<segments.size();idx++){
            short[] segment=(short[])segments.elementAt(idx);
            short[] firstCargo=null;
            short[] lastCargo=null;
            for(int cargoIdx=10;cargoIdx<segment.length;cargoIdx++){
                short[] cargoSprite=(short[])slots.elementAt(segment[cargoIdx]);
                int lineX=segment[3]+cargoSprite[1];
                g.setClip(loader.clipX,loader.clipY,loader.clipW,loader.clipH);
                g.setColor(SEGMENT_COLOR);
                g.drawLine(lineX,cargoSprite[2],lineX,segment[5]);
                if(firstCargo==null){
                    firstCargo=cargoSprite;
                }
                lastCargo=cargoSprite;
            }
            for(int cargoIdx=10;cargoIdx<segment.length;cargoIdx++){
                short[] cargoSprite=(short[])slots.elementAt(segment[cargoIdx]);
                loader.drawSpriteAt(g,cargoSprite,segment[3],0);
            }
            int backY=segment[5];
            short[] backSprite=(short[])slots.elementAt(segment[6]);
            // spawnTable cargo counts are 1 to 4, so firstCargo and lastCargo are set by now.
            // Field 2 (0..2) gives how many base pieces are drawn. Each piece steps
            // BASE_PIECE_STEP in a direction set by the first cargo's animation. The base is a
            // filled bar when the cargo x values differ, and a flipped sprite otherwise.
            for(int segCount=0;segCount<segment[2];segCount++){
                if(firstCargo[1]!=lastCargo[1]){
                    g.setClip(loader.clipX,loader.clipY,loader.clipW,loader.clipH);
                    g.setColor(SEGMENT_COLOR);
                    g.fillRect(segment[3]+firstCargo[1],backY,lastCargo[1]-firstCargo[1],BASE_BAR_HEIGHT);
                }else{
                    loader.drawSpriteFlipped(g,backSprite,segment[3]+firstCargo[1],backY,true,true);
                }
                if(firstCargo[3]==10){
                    backY=backY+BASE_PIECE_STEP;
                }else{
                    backY=backY-BASE_PIECE_STEP;
                }
            }
            loader.releaseSprite(backSprite);
        }
        return;
    }

    /**
     * Switches to the menu, reloading levelData[0] when not preloading. The item list is rebuilt
     * each time, so Continue follows gameInProgress; paintMenuItem rebuilds menuSelection only if
     * the item count changed, otherwise the cursor keeps its place.
     */
    public void showMainMenu(){
        if(!preloadAllLevels){
            System.gc();
            loader.loadLevel(levelData[0]);
        }
        pendingScreen=STATE_MENU;
        menuItems=buildMenuItems();
        menuBackground=loader.createSprite(0,0,1,0,1,0,-1,0);
        loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        lastScore=-1;
        cursorSprite=loader.createSprite(0,0,18,0,1,0,-1,0);
        selectTrack(MUSIC_TITLE);
        return;
    }

    public void updateMenu(){
        handleMenuSelect();
        return;
    }

    public void handleMenuSelect(){
        if(consumeKey(KEY_SLOT_UP)){
            moveCursorUp(menuSelection);
        }else if(consumeKey(KEY_SLOT_DOWN)){
            moveCursorDown(menuSelection);
        }else if(consumeKey(KEY_SLOT_FIRE)|consumeKey(KEY_SLOT_SOFT_LEFT)){
            // Items are told apart by comparing their text with bank 0 labels, since positions
            // shift when Continue is added.
            String selectedText=menuItems[menuSelection[0]];
            if(selectedText.equals(loader.texts[0][0])){
                startLevel();
            }else if(selectedText.equals(loader.texts[0][1])){
                // Continue returns to play; gamePaused was set when leaving, so play resumes
                // paused. Without preloading, each levelResources row at or below levelIndex loads
                // in turn, so the current range's data loads last: at level 4, levelData[1] and
                // then levelData[2].
                stopSfx();
                pendingScreen=STATE_PLAYING;
                if(!preloadAllLevels){
                    for(int idx=0;idx<levelResources.length;idx++){
                        if(levelIndex>=levelResources[idx][0]){
                            System.gc();
                            loader.loadLevel(levelData[(int)levelResources[idx][2]]);
                        }
                    }
                }
            }else if(selectedText.equals(loader.texts[0][13])){
                showScoreScreen();
            }else if(selectedText.equals(loader.texts[0][4])){
                initHelp();
            }else if(selectedText.equals(loader.texts[0][12])){
                initAbout();
            }else if(selectedText.equals(loader.texts[0][3])){
                initCredits();
            }else if(selectedText.equals(loader.texts[0][5])){
                markFirstStart();
            }else if(selectedText.equals(loader.texts[0][9])){
                initOptions();
            }else if(selectedText.substring(0,loader.texts[0][2].length()).equals(loader.texts[0][2])){
                setSoundEnabled(!isSoundEnabled());
                saveData=Utils.setFlag(saveData,SAVE_SOUND_SLOT,isSoundEnabled());
                Utils.saveRecord(saveData);
                menuItems[menuSelection[0]]=new String(formatOption(loader.texts[0][2],isSoundEnabled()));
                selectTrack(MUSIC_TITLE);
            }
        }
        return;
    }

    public void paintMenu(Graphics g){
        loader.drawSprite(g,menuBackground);
        return;
    }

    /**
     * Continue (texts[0][1]) goes first only while gameInProgress is set. startLevel sets it, and
     * game over or completing all levels clears it.
     */
    public String[] buildMenuItems(){
        Vector itemVector=new Vector();
        itemVector.addElement(new String(loader.texts[0][0]));
        itemVector.addElement(new String(loader.texts[0][9]));
        itemVector.addElement(new String(formatOption(loader.texts[0][2],isSoundEnabled())));
        itemVector.addElement(new String(loader.texts[0][13]));
        itemVector.addElement(new String(loader.texts[0][3]));
        itemVector.addElement(new String(loader.texts[0][12]));
        itemVector.addElement(new String(loader.texts[0][4]));
        itemVector.addElement(new String(loader.texts[0][5]));
        String firstItem=(String)itemVector.firstElement();
        if(firstItem.equals(loader.texts[0][1])&&!gameInProgress){
            itemVector.removeElementAt(0);
        }
        if(gameInProgress&&!firstItem.equals(loader.texts[0][1])){
            itemVector.insertElementAt(new String(loader.texts[0][1]),0);
        }
        String[] result=new String[itemVector.size()];
        int idx=0;
        while(idx<result.length){
            result[idx]=new String((String)itemVector.elementAt(idx));
            idx++;
        }
        return result;
    }

    /**
     * Joins label, a space, and texts[0][6] when enabled or texts[0][7] when not.
     */
    public String formatOption(String label,boolean enabled){
        StringBuffer sb=new StringBuffer().append(label).append(" ").append(enabled?loader.texts[0][6]:loader.texts[0][7]);
        return sb.toString();
    }

    /**
     * Opens level select at level 0. optionsLoaded makes the next paint of textId 101 wrap text
     * bank 1 and build optionsTextLayout before anything is drawn.
     */
    public void initOptions(){
        pendingScreen=STATE_LEVEL_SELECT;
        optionsBackground=loader.createSprite(0,0,6,1,1,0,-1,0);
        optionsCursor=loader.createSprite(0,0,5,3,1,0,-1,0);
        optionsLoaded=true;
        optionIndex=0;
        return;
    }

    public void updateOptionsScreen(){
        handleOptionsInput();
        return;
    }

    public void paintOptions(Graphics g){
        loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0,0,0);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        loader.drawSprite(g,optionsBackground);
        loader.drawSprite(g,optionsOverlay);
        return;
    }

    public void handleOptionsInput(){
        if(consumeKey(KEY_SLOT_FIRE)){
            // startLevel resets levelIndex to 0, so the chosen level has to be written after it;
            // values startLevel itself read from levelTable, such as the first wave delay and the
            // track, are level 0's.
            startLevel();
            levelIndex=optionIndex;
        }else if(consumeKey(KEY_SLOT_UP)){
            optionIndex--;
            // optionIndex is clamped to 0..8, one per levelTable row.
            if(optionIndex<0){
                optionIndex=0;
            }
        }else if(consumeKey(KEY_SLOT_DOWN)){
            optionIndex++;
            if(optionIndex> 8){
                optionIndex=8;
            }
        }
        return;
    }

    public void showScoreScreen(){
        pendingScreen=STATE_RESULT;
        scoreBackground=loader.createSprite(0,0,6,2,1,0,-1,0);
        lastScore=score;
        // A score is saved only after a run has ended (gameInProgress false) and only if it is
        // non-zero. score is zeroed so a later visit cannot save it again, while lastScore keeps
        // it for display.
        if(!gameInProgress&&score!=0){
            saveScore(score);
            score=0;
        }
        // The lines are rebuilt after saving so a new entry appears.
        buildScoreText();
        curtain=loader.createSprite(0,0,9,0,1,0,-1,0);
        // gameOver is false during a run and set by updateGame only after this call returns, so
        // the curtain plays after a run; it is true after onLogoError and after a finished run,
        // when later visits show the table at once.
        if(!gameOver){
            scoreInputOpen=true;
            scoreReady=false;
        }else{
            scoreInputOpen=false;
            scoreReady=true;
        }
        titleSprite=loader.createSprite(0,0,8,5,1,0,-1,0);
        scoreCursor=loader.createSprite(0,0,8,3,1,0,-1,0);
        return;
    }

    public void updateScoreScreen(){
        // Same two-run curtain as the intro: the end of the run with flag 1 shows the table and
        // restarts the curtain with -1, and the end of the -1 run stops drawing the curtain. Input
        // is read throughout.
        if(AnimationLoader.isAnimationDone(curtain)){
            if(scoreInputOpen){
                if(curtain[12]==1){
                    loader.setSpriteState(curtain,0,-1,0,-1,0);
                    scoreReady=true;
                }else if(curtain[12]==-1){
                    scoreInputOpen=false;
                }
            }
        }
        handleScoreInput();
        return;
    }

    public void paintScoreScreen(Graphics g){
        if(scoreReady){
            loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            g.setColor(0,0,0);
            g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
            loader.drawSprite(g,scoreBackground);
        }
        if(scoreInputOpen){
            loader.drawSprite(g,curtain);
            if(curtain[12]==1){
                loader.drawSprite(g,titleSprite);
            }
        }
        return;
    }

    public void handleScoreInput(){
        if(consumeKey(KEY_SLOT_SOFT_RIGHT)){
            showMainMenu();
        }
        return;
    }

    /**
     * Reads the six saved scores from saveData slots 30 to 35 (missing ones read 0), puts the new
     * score in a seventh cell, sorts with Utils.sort and writes back the first six, so which score
     * drops out follows that sort's order.
     */
    public void saveScore(int playerScore){
        int[] savedScores=new int[SCORE_ROWS+1];
        int idx=0;
        while(idx<SCORE_ROWS){
            savedScores[idx]=Utils.getInt(saveData,idx+SAVE_SCORE_BASE,0);
            idx++;
        }
        savedScores[SCORE_ROWS]=playerScore;
        Utils.sort(savedScores);
        idx=0;
        while(idx<SCORE_ROWS){
            saveData=Utils.setInt(saveData,idx+SAVE_SCORE_BASE,savedScores[idx]);
            idx++;
        }
        highlightIndex=-1;
        idx=0;
        while(idx<SCORE_ROWS){
            // Matches against the score field, which still equals playerScore because
            // showScoreScreen zeroes it only after this call. The first equal row wins, so a tie
            // highlights the earlier row.
            if(savedScores[idx]==score){
                highlightIndex=idx;
                break;
            }
            idx++;
        }
        // The whole record, including the sound flag, is written back.
        Utils.saveRecord(saveData);
        return;
    }

    /**
     * Builds the lines only while scoreShown is false; startLevel clears it.
     */
    public void ensureScoreText(){
        if(!scoreShown){
            buildScoreText();
            scoreShown=true;
        }
        return;
    }

    /**
     * Each line is a bank 6 label, four spaces and the saved score, 0 when missing.
     */
    public void buildScoreText(){
        scoreLines=new String[SCORE_ROWS];
        int idx=0;
        while(idx<SCORE_ROWS){
            scoreLines[idx] = loader.texts[6][idx] +"    " + Utils.getInt(saveData, idx + SAVE_SCORE_BASE, 0);
            idx++;
        }
        return;
    }

    /**
     * helpLoaded false makes the next paint of textId 109 wrap text bank 3 and build helpScroll;
     * no text is drawn on that paint.
     */
    public void initHelp(){
        pendingScreen=STATE_HELP;
        helpBackground=loader.createSprite(0,0,6,3,1,0,-1,0);
        helpCursor=loader.createSprite(0,0,8,1,1,0,-1,0);
        helpLoaded=false;
        return;
    }

    public void paintHelp(Graphics g){
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0,0,0);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        loader.drawSprite(g,helpBackground);
        return;
    }

    public void updateHelpScreen(){
        handleHelpInput();
        return;
    }

    public void handleHelpInput(){
        if(consumeKey(KEY_SLOT_SOFT_RIGHT)){
            showMainMenu();
        }else if(consumeKey(KEY_SLOT_2)||consumeKey(KEY_SLOT_UP)){
            scrollListUp(helpScroll);
        }else if(consumeKey(KEY_SLOT_8)||consumeKey(KEY_SLOT_DOWN)){
            scrollListDown(helpScroll);
        }
        return;
    }

    /**
     * creditsLoaded false makes the next paint of textId 110 build the wrapped credits and
     * creditsScroll.
     */
    public void initCredits(){
        pendingScreen=STATE_CREDITS;
        creditsBackground=loader.createSprite(0,0,6,4,1,0,-1,0);
        creditsCursor=loader.createSprite(0,0,8,2,1,0,-1,0);
        creditsLoaded=false;
        return;
    }

    public void paintCredits(Graphics g){
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0,0,0);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        loader.drawSprite(g,creditsBackground);
        return;
    }

    public void updateCreditsScreen(){
        handleCreditsInput();
        return;
    }

    public void handleCreditsInput(){
        if(consumeKey(KEY_SLOT_SOFT_RIGHT)){
            showMainMenu();
        }else if(consumeKey(KEY_SLOT_2)||consumeKey(KEY_SLOT_UP)){
            scrollListUp(creditsScroll);
        }else if(consumeKey(KEY_SLOT_8)||consumeKey(KEY_SLOT_DOWN)){
            scrollListDown(creditsScroll);
        }
        return;
    }

    /**
     * aboutLoaded false makes the next paint of textId 111 build the wrapped about text and
     * aboutScroll.
     */
    public void initAbout(){
        pendingScreen=STATE_ABOUT;
        aboutBackground=loader.createSprite(0,0,6,5,1,0,-1,0);
        aboutCursor=loader.createSprite(0,0,8,0,1,0,-1,0);
        aboutLoaded=false;
        return;
    }

    public void paintAbout(Graphics g){
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(0,0,0);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        loader.drawSprite(g,aboutBackground);
        return;
    }

    public void updateAboutScreen(){
        handleAboutInput();
        return;
    }

    public void handleAboutInput(){
        if(consumeKey(KEY_SLOT_SOFT_RIGHT)){
            showMainMenu();
        }else if(consumeKey(KEY_SLOT_2)||consumeKey(KEY_SLOT_UP)){
            scrollListUp(aboutScroll);
        }else if(consumeKey(KEY_SLOT_8)||consumeKey(KEY_SLOT_DOWN)){
            scrollListDown(aboutScroll);
        }
        return;
    }

    /**
     * Sets up what the other methods need: the loader and its animations, all level data at once
     * when preloading, the sound files, a frame delay of 100, and the save record with the sound
     * flag (on when absent). gameOver true makes a score screen opened before any game show its
     * table at once. Ends on the main menu.
     */
    public void onLogoError(){
        setPaused(true);
        loader=new AnimationLoader(this);
        loader.loadAnimations(RESOURCE_PATH);
        loader.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        if(preloadAllLevels){
            loader.loadLevel(null);
        }
        loadMidis(soundPaths);
        setFrameDelay(100);
        saveData=Utils.loadRecord();
        setSoundEnabled(Utils.getFlag(saveData,SAVE_SOUND_SLOT,true));
        gameOver=true;
        showMainMenu();
        setPaused(false);
        return;
    }

    public void onRestart(){
        // Leaving during play pauses the game and stops sound, so play resumes only when the
        // player unpauses.
        if(pendingScreen==STATE_PLAYING){
            gamePaused=true;
            stopSfx();
        }
        return;
    }

    public void onResume(){
        // Returning during play also leaves the game paused.
        if(pendingScreen==STATE_PLAYING){
            gamePaused=true;
        }
        return;
    }

    public void onInit(){
        return;
    }

    /**
     * One update per frame for the current screen. STATE_INIT starts a game directly; ids without
     * a branch do nothing.
     */
    public void updateFrame(){
        if(pendingScreen==STATE_INIT){
            startLevel();
        }else if(pendingScreen==STATE_PLAYING){
            updateGame();
        }else if(pendingScreen==STATE_MENU){
            updateMenu();
        }else if(pendingScreen==STATE_LEVEL_SELECT){
            updateOptionsScreen();
        }else if(pendingScreen==STATE_RESULT){
            updateScoreScreen();
        }else if(pendingScreen==STATE_HELP){
            updateHelpScreen();
        }else if(pendingScreen==STATE_CREDITS){
            updateCreditsScreen();
        }else if(pendingScreen==STATE_ABOUT){
            updateAboutScreen();
        }
        return;
    }

    public void renderGame(Graphics g){
        if(font==null){
            // The font is fetched once, on the first paint.
            font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
            fontHeight=font.getHeight();
        }
        if(font!=null){
            g.setFont(font);
        }
        // Paint dispatch mirrors updateFrame, except that STATE_INIT draws nothing.
        if(pendingScreen==STATE_PLAYING){
            paintGame(g);
        }else if(pendingScreen==STATE_MENU){
            paintMenu(g);
        }else if(pendingScreen==STATE_LEVEL_SELECT){
            paintOptions(g);
        }else if(pendingScreen==STATE_RESULT){
            paintScoreScreen(g);
        }else if(pendingScreen==STATE_HELP){
            paintHelp(g);
        }else if(pendingScreen==STATE_CREDITS){
            paintCredits(g);
        }else if(pendingScreen==STATE_ABOUT){
            paintAbout(g);
        }
        return;
    }

    /**
     * Called with a marker id for each placed element: 1 and 2 draw the health bar and fire
     * sprites, 11 to 19 the level select cursor only on the row matching optionIndex (marker 14
     * when optionIndex is 3), and 20 to 23 the help, credits, about and score cursors.
     */
    public void drawEntity(Graphics g,short[] list,int originX,int originY,int drawX,int drawY,int marker,int extra){
        if(marker==1){
            loader.drawSpriteAt(g,healthBar,drawX,drawY);
        }
        if(marker==2){
            loader.drawSpriteAt(g,fireSprite,drawX,drawY);
        }
        for(int idx=11;idx<=19;idx++){
            if(marker==idx&&optionIndex==idx-11){
                loader.drawSpriteAt(g,optionsCursor,drawX,drawY);
                break;
            }
        }
        if(marker==20){
            loader.drawSpriteAt(g,helpCursor,drawX,drawY);
        }
        if(marker==21){
            loader.drawSpriteAt(g,creditsCursor,drawX,drawY);
        }
        if(marker==22){
            loader.drawSpriteAt(g,aboutCursor,drawX,drawY);
        }
        if(marker==23){
            loader.drawSpriteAt(g,scoreCursor,drawX,drawY);
        }
        return;
    }

    /**
     * Parts with flag -1 go to drawFacingEntity with step 2 and minAngle 18, so the menu cursor
     * sprite is drawn at the summed offsets only when marker is 2.
     */
    public void drawEntityPart(Graphics g,short[] list,int x0,int y0,int x1,int y1,int action,int frame,int flag,int marker){
        if(flag==-1){
            drawFacingEntity(g,marker,x0+x1,y0+y1,2,18,cursorSprite);
        }
        return;
    }

    public void drawEntityOverlay(Graphics g,short[] list,int a1,int a2,int a3,int a4,int a5){
        return;
    }

    public void drawEntityEffect(Graphics g,short[] list,int a1,int a2,int a3,int a4,int a5){
        return;
    }

    /**
     * Draws the sprite at bx, by when angle is -step with minAngle 17, or step with minAngle 18;
     * && binds before ||.
     */
    public void drawFacingEntity(Graphics g,int angle,int bx,int by,int step,int minAngle,short[] sprite){
        if(angle==(-step)&&minAngle==17||angle==step&&minAngle==18){
            loader.drawSpriteAt(g,sprite,bx,by);
        }
        return;
    }

    /**
     * Draws text element textId: 1 the main menu, 101 the level list, 102 a bank 0 heading, 103 to
     * 107 score rows, 108 the last score, 109 to 111 help, credits and about, 112 the centred
     * status line, 113 the live score. The wrapped screens use their first paint to wrap text and
     * build a layout, and draw from the next paint on.
     */
    public void paintMenuItem(Graphics g,int frameId,short[] element,int originX,int originY,int x,int y,int maxWidth,int lineHeight,int color1,int color2,int color3,int color4,int textId){
        if(textId==1){
            // The menu layout is rebuilt when missing or when the item count changed, as when 8
            // items grow to 9 with Continue.
            if(menuSelection==null||menuSelection[2]!=(menuItems.length-1)){
                menuSelection=computeListLayout(font,menuItems,maxWidth,lineHeight);
            }
            drawTextList(g,menuItems,menuSelection,x,y,maxWidth,lineHeight,true,color1,color2,color3,color4);
        }
        if(textId==101){
            if(optionsLoaded){
                loader.texts[1]=wrapText(font,loader.texts[1],maxWidth,true);
                optionsTextLayout=computeListLayout(font,loader.texts[1],maxWidth,lineHeight);
                optionsLoaded=false;
            }else{
                g.setColor(0,0,0);
                int drawY=y;
                int idx=0;
                // Draws from first visible index [3] up to report[4]+1 lines, that is as many as
                // fit, stopping at the end of the bank.
                while(idx<=optionsTextLayout[4]&&(idx+optionsTextLayout[3])<loader.texts[1].length){
                    g.drawString(loader.texts[1][idx+optionsTextLayout[3]],x,drawY,20);
                    drawY=drawY+optionsTextLayout[5];
                    idx++;
                }
            }
        }
        if(textId==102){
            loader.drawText(g,loader.texts[0][13],x,y,0,0,0,0,20);
        }
        int baseVal=103;
        // textId 103 to 107 map to scoreLines 0 to 4; the highlighted row is drawn in red,
        // 0xFF0000.
        while(baseVal<=107){
            if(textId==baseVal){
                ensureScoreText();
                if(highlightIndex==textId-103){
                    loader.drawText(g,scoreLines[textId-103],x,y,0,0,0xFF0000,0,20);
                }else{
                    loader.drawText(g,scoreLines[textId-103],x,y,0,0,0,0,20);
                }
            }
            baseVal++;
        }
        if(textId==108){
            // debugOverlay picks label 15 instead of 14 before lastScore.
            if(debugOverlay){
                loader.drawText(g,new StringBuffer().append(loader.texts[0][15]).append("  ").append(lastScore).toString(),x,y,0,0,0,0,20);
            }else{
                loader.drawText(g,new StringBuffer().append(loader.texts[0][14]).append("  ").append(lastScore).toString(),x,y,0,0,0,0,20);
            }
        }
        if(textId==109){
            if(!helpLoaded){
                helpLoaded=true;
                loader.texts[3]=wrapText(font,loader.texts[3],maxWidth,true);
                helpScroll=computeListLayout(font,loader.texts[3],maxWidth,lineHeight);
            }else{
                g.setColor(0,0,0);
                int drawY=y;
                int idx=0;
                // Draws up to helpScroll[6] lines, as many as fit, from the first visible line,
                // one line height apart.
                while(idx<helpScroll[6]&&(idx+helpScroll[3])<loader.texts[3].length){
                    g.drawString(loader.texts[3][idx+helpScroll[3]],x,drawY,20);
                    drawY=drawY+helpScroll[5];
                    idx++;
                }
            }
        }
        if(textId==110){
            if(!creditsLoaded){
                creditsLoaded=true;
                loader.texts[2]=wrapText(font,loader.texts[2],maxWidth,true);
                creditsScroll=computeListLayout(font,loader.texts[2],maxWidth,lineHeight);
            }else{
                g.setColor(0,0,0);
                int drawY=y;
                int idx=0;
                while(idx<creditsScroll[6]&&(idx+creditsScroll[3])<loader.texts[2].length){
                    g.drawString(loader.texts[2][idx+creditsScroll[3]],x,drawY,20);
                    drawY=drawY+creditsScroll[5];
                    idx++;
                }
            }
        }
        if(textId==111){
            if(!aboutLoaded){
                aboutLoaded=true;
                loader.texts[4]=wrapText(font,loader.texts[4],maxWidth,true);
                aboutScroll=computeListLayout(font,loader.texts[4],maxWidth,lineHeight);
            }else{
                g.setColor(0,0,0);
                int drawY=y;
                int idx=0;
                while(idx<aboutScroll[6]&&(idx+aboutScroll[3])<loader.texts[4].length){
                    g.drawString(loader.texts[4][idx+aboutScroll[3]],x,drawY,20);
                    drawY=drawY+aboutScroll[5];
                    idx++;
                }
            }
        }
        if(textId==112){
            // Anchor 17 is HCENTER|TOP, offset by hudOffsetX. In play it shows the pause label or
            // the level title from levelTable column 5; on the result screen after a run, the win
            // text when levelIndex is 9, else the loss text when health is 0.
            if(pendingScreen==STATE_PLAYING){
                if(gamePaused){
                    loader.drawText(g,loader.texts[0][8],x+hudOffsetX,y,color1,color2,color3,color4,17);
                }else{
                    loader.drawText(g,loader.texts[1][levelTable[levelIndex][5]],x+hudOffsetX,y,color1,color2,color3,color4,17);
                }
            }else if(pendingScreen==STATE_RESULT&&gameOver){
                if(levelIndex==9){
                    loader.drawText(g,loader.texts[5][1],x+hudOffsetX,y,color1,color2,color3,color4,17);
                }else if(health<=0){
                    loader.drawText(g,loader.texts[5][0],x+hudOffsetX,y,color1,color2,color3,color4,17);
                }
            }
        }
        if(textId==113){
            loader.drawText(g,new StringBuffer().append(score).append("").toString(),x,y,color1,color2,color3,color4,20);
        }
    }

    public void updateTick(){
        return;
    }

    public void renderFallback(Graphics g){
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        g.setColor(255,255,255);
        g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
        return;
    }

    /**
     * Greedy wrap: each input line is cut into pieces whose summed char widths fit maxWidth. An
     * empty input line yields no piece.
     */
    public String[] wrapText(Font font,String[] lines,int maxWidth,boolean trimPunct){
        String line;
        String buffer;
        char ch;
        int charWidth;
        String checkChars;
        Vector lineVector=new Vector();
        int idx=0;
        while(idx<lines.length){
            line=lines[idx];
            int pos=0;
            while(pos<line.length()){
                int widthSum=0;
                buffer="";
                while(pos<line.length()){
                    ch=line.charAt(pos);
                    charWidth=font.charWidth(ch);
                    if((charWidth+widthSum)>maxWidth){
                        break;
                    }
                    widthSum=widthSum+charWidth;
                    buffer=new StringBuffer().append(buffer).append(ch).toString();
                    pos++;
                }
                // When a cut falls inside the line and trimPunct is set, the cut moves back while
                // the character at it is in checkChars, so no piece starts with one of those
                // marks: if five characters fit and the sixth is a comma, the fifth moves to the
                // next piece with it.
                if(trimPunct&&((pos>0)&&(pos<line.length()))){
                    checkChars=".,!?:\uff0c\u3002\uff01\uff1f\uff1a\u3001\u300b\u201d";
                    while((pos>0)&&(checkChars.indexOf(line.charAt(pos))!=-1)){
                        pos--;
                        buffer=buffer.substring(0,(buffer.length()-1));
                    }
                }
                lineVector.addElement(new String(buffer));
            }
            idx++;
        }
        String[] result=new String[lineVector.size()];
        idx=0;
        while(idx<result.length){
            result[idx]=new String((String)lineVector.elementAt(idx));
            idx++;
        }
        return result;
    }

    /**
     * Builds a layout with cursor and window at the top: [6] is how many lines fit in height and
     * [4] the last visible index, limited by the last item. Height 100 with a 15 pixel font fits
     * 6; ten items give [2] 9 and [4] 5, three items give [4] 2.
     */
    public int[] computeListLayout(Font font,String[] items,int width,int height){
        int[] report=new int[7];
        report[1]=0;
        report[2]=(items.length-1);
        report[3]=0;
        report[6]=height/font.getHeight();
        report[4]=((report[6]-1)>report[2])?report[2]:(report[6]-1);
        report[5]=font.getHeight();
        report[0]=0;
        return report;
    }

    /**
     * Back to the top: first visible and cursor 0, last visible as computeListLayout sets it.
     */
    public void resetListLayout(int[] report){
        report[3]=0;
        report[4]=(report[6]-1)>report[2]?report[2]:(report[6]-1);
        report[0]=0;
        return;
    }

    /**
     * Draws items from the cursor index report[0] through report[4], one line height apart,
     * clipped to the box plus 2 pixels above. Centred text starts at x plus half the spare width:
     * a 60 wide item in 120 starts at x+30.
     */
    public void drawTextList(Graphics g,String[] items,int[] report,int x,int y,int width,int height,boolean centered,int color1,int color2,int color3,int color4){
        g.setClip(x,y-2,width,height+2);
        if(pendingScreen==STATE_MENU){
            g.setColor(0,0,255);
        }else{
            g.setColor(255,255,255);
        }
        int drawY=y;
        int idx=report[0];
        while(idx<=report[4]){
            if(centered){
                loader.drawText(g,items[idx],x+(width-font.stringWidth(items[idx]))/2,drawY,color1,color2,color3,color4,20);
            }else{
                loader.drawText(g,items[idx],x,drawY,color1,color2,color3,color4,20);
            }
            drawY=drawY+report[5];
            idx++;
        }
        return;
    }

    /**
     * Draws the visible window [3] to [4], each row clipped to its own band; the cursor row is
     * green (0xFF00) and the others white.
     */
    public void drawSelectedList(Graphics g,String[] items,int[] report,int x,int y,int width,int height){
        int drawY=y;
        int idx=report[3];
        while(idx<=report[4]){
            g.setClip(x,drawY,width,height);
            g.setColor(16777215);
            if(idx==report[0]){
                g.setColor(0xFF00);
                g.drawString(items[idx],x+((width-font.stringWidth(items[idx]))/2),drawY,20);
                g.setColor(16777215);
            }else{
                g.drawString(items[idx],x+((width-font.stringWidth(items[idx]))/2),drawY,20);
            }
            drawY=drawY+report[5];
            idx++;
        }
        return;
    }

    /**
     * Moves the visible window one line toward the start unless it already begins at report[1];
     * the cursor index is unchanged.
     */
    public void scrollListUp(int[] report){
        if(report[3]>report[1]){
            report[3]=report[3]-1;
            report[4]=report[4]-1;
        }
        return;
    }

    /**
     * Moves the visible window one line toward the end while its last index is below the last
     * item; the cursor index is unchanged.
     */
    public void scrollListDown(int[] report){
        if(report[4]<report[2]){
            report[3]=report[3]+1;
            report[4]=report[4]+1;
        }
        return;
    }

    /**
     * Inside the window the cursor steps up; at the window's top it scrolls with it; at the first
     * item it wraps to the last, with the window ending there. Ten items with 6 lines: from 0 the
     * cursor goes to 9 and the window to 4..9. Short lists keep the window start at 0.
     */
    public void moveCursorUp(int[] report){
        if(report[0]>report[3]&&report[0]<=report[4]){
            report[0]=report[0]-1;
        }else if(report[0]==report[3]&&report[3]>report[1]){
            report[0]=report[0]-1;
            report[3]=report[3]-1;
            report[4]=report[4]-1;
        }else if(report[0]==report[3]&&report[3]==report[1]){
            report[0]=report[2];
            report[3]=report[2]-report[6]+1;
            if(report[3]<0){
                report[3]=0;
            }
            report[4]=report[2];
        }
        return;
    }

    /**
     * Mirror of moveCursorUp: the cursor steps down, scrolls at the window's bottom, and at the
     * last item resets cursor and window to the top.
     */
    public void moveCursorDown(int[] report){
        if(report[0]>=report[3]&&report[0]<report[4]){
            report[0]=report[0]+1;
        }else if(report[0]==report[4]&&report[4]<report[2]){
            report[0]=report[0]+1;
            report[3]=report[3]+1;
            report[4]=report[4]+1;
        }else if(report[0]==report[4]&&report[4]==report[2]){
            resetListLayout(report);
        }
        return;
    }

}
