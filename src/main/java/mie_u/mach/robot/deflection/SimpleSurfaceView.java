/*
 * Runs a grid deflection game on a transparent SurfaceView: a ball steps one cell per frame across
 * a 20 by 28 field ringed by walls, reverses at the walls, turns at slash and backslash mirrors
 * the player places, and clears each target cell it enters. surfaceCreated starts a loop thread
 * that takes one queued placement event, moves the ball, draws, sleeps out the 50 ms frame and
 * adds to timeSpent. Status and game-over reports go to MainActivity through post. field, pos, dlt
 * and isGameOver are shared between the loop thread and the UI thread. Nothing moves until
 * initGame runs, because init leaves isGameOver true.
 */
package mie_u.mach.robot.deflection;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Acts as its own render loop (Runnable) and surface listener, so the thread's lifetime follows
 * the surface's lifetime.
 */
public class SimpleSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
    /**
     * Set by casting the constructor's context, so the view must be inflated by a MainActivity or
     * init throws ClassCastException.
     */
    private MainActivity mainAct = null;

    /**
     * Volatile because both the loop thread and UI-thread callers write it. While it is true, run
     * skips events and movement, and queueEvent drops new events.
     */
    public volatile boolean isGameOver = false;
    /**
     * Milliseconds of play, checked against mainAct.timeLimit.
     */
    public int timeSpent = 0;
    /**
     * Mirrors placed so far, checked against mainAct.reflectLimit in checkReflector.
     */
    public int reflector = 0;
    /**
     * Targets still on the field; the game is complete when moveBall brings this to zero.
     */
    public int target = NUM_TARGET;

    private static final long FPS = 20;
    /**
     * 1000 / 20 gives 50 ms per frame.
     */
    private static final long FRAME_TIME = 1000 / FPS;
    private static final String TAG = "Deflection";

    private static final int NUM_TARGET = 5;
    private static final int DEFALUT_BLOCK_SIZE = 24;

    /**
     * Playable cells use indices 1..MAX_X and 1..MAX_Y; the extra two in MAX_X2 and MAX_Y2 hold
     * the wall ring at index 0 and at the last index.
     */
    private static final int MAX_X = 20;
    private static final int MAX_Y = 28;
    private static final int MAX_X2 = MAX_X + 2;
    private static final int MAX_Y2 = MAX_Y + 2;
    /**
     * Cell codes; draw uses code - 1 as the index into bmpObject, so the objectBmp array order
     * must match.
     */
    private static final int CH_SPACE = 0;
    private static final int CH_TARGET = 1;
    private static final int CH_SLASH = 2;
    private static final int CH_BKSLASH = 3;
    private static final int CH_HBOUND = 4;
    private static final int CH_VBOUND = 5;
    /**
     * Grid size in pixels at scale 1: 20 * 24 = 480 by 28 * 24 = 672.
     */
    private static final int DEFAULT_WIDTH = MAX_X * DEFALUT_BLOCK_SIZE;
    private static final int DEFAULT_HEIGHT = MAX_Y * DEFALUT_BLOCK_SIZE;

    /**
     * Indexed [x][y]. savedField holds the layout snapshot taken by saveGame, so a round can be
     * replayed.
     */
    private int[][] field = new int[MAX_X2][MAX_Y2];
    private int[][] savedField = new int[MAX_X2][MAX_Y2];
    /**
     * pos is the ball's cell and dlt its per-frame step. dlt starts as (0, ±1), and every turn or
     * bounce keeps one component 0 and the other ±1.
     */
    private Point pos = new Point();
    private Point dlt = new Point();
    private Point savedPos = new Point();
    private Point savedDlt = new Point();

    private int width, height;
    private Paint paint;
    private Bitmap[] bmpObject;
    private RectF rectObj = new RectF();
    private SurfaceHolder surfaceHolder = null;
    private volatile Thread thread = null;
    private float scale = 1.0f;
    private int blockSize;
    /**
     * Pixel offsets that centre the grid on the surface; set in recalcLayout.
     */
    private float ofsX, ofsY;
    private int ballRad = 10;
    private ShapeDrawable ballShape;
    private int ballColor;

    /**
     * t1 is the frame start time, t2 the time the frame's work took, and t3 the value of timeSpent
     * when the frame began.
     */
    private long t1 = 0, t2 = 0, t3 = 0;

    private SoundPool soundPool = null;
    /**
     * Maps SOUND_ERROR, SOUND_COMPLETE and SOUND_GET to SoundPool sample ids.
     */
    private int[] soundId = new int[3];
    private int soundBuzzer2, soundPinpon, soundPo;

    public static final int SOUND_ERROR = 0;
    public static final int SOUND_COMPLETE = 1;
    public static final int SOUND_GET = 2;

    /**
     * Static, so it is shared by every instance of the view. UI-thread touches fill it through
     * queueEvent and the loop thread drains it through getEvent.
     */
    private static final Queue<EventData> events = new LinkedList<EventData>();

    /**
     * id is the mirror kind as R.id.btnSlash or R.id.btnBkslash. x and y are surface pixels; a
     * negative value makes processEvent place the mirror on the cell just ahead of the ball.
     */
    public class EventData
    {
        public int id;
        public float x;
        public float y;

        public EventData(int id, float x, float y)
        {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }

    public SimpleSurfaceView(Context context)
    {
        super(context);
        init(context);
    }

    public SimpleSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SimpleSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors. Bitmaps are decoded with inScaled false, so no density
     * scaling is applied; draw later stretches them to blockSize.
     */
    private void init(Context context)
    {
        mainAct = (MainActivity) context;

        surfaceHolder = getHolder();
        // A translucent format on top of other views lets the CLEAR fill in draw show the layout
        // underneath.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        surfaceHolder.addCallback(this);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

        TypedArray typedArray = getResources().obtainTypedArray(R.array.objectBmp);
        bmpObject = new Bitmap[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            bmpObject[i] = BitmapFactory.decodeResource(context.getResources(), typedArray.getResourceId(i, -1), opts);
        }
        typedArray.recycle();

        isGameOver = true;

        initSound(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A pool released by surfaceDestroyed is rebuilt here, and each new surface gets a fresh
        // loop thread.
        initSound(getContext());
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        this.width = width;
        this.height = height;

        recalcLayout();
    }

    /**
     * Example in portrait, 1080x1920: scale = min(1080/480, 1920/672) = min(2.25, 2.857) = 2.25,
     * so blockSize is 54, ofsX is (1080 - 1080)/2 = 0 and ofsY is (1920 - 1512)/2 = 204. In
     * landscape the grid lies rotated, 28 cells wide and 20 high, so the default sizes swap.
     */
    private void recalcLayout()
    {
        // Before the first surfaceChanged, or on a zero-size surface, the previous layout is kept.
        if (width * height == 0) return;

        if (width < height) {
            scale = Math.min(width / ((float) DEFAULT_WIDTH), height / ((float) DEFAULT_HEIGHT));
            scale = rfloor(scale, 0.05f);
            blockSize = (int) (DEFALUT_BLOCK_SIZE * scale);
            ofsX = (width - MAX_X * blockSize) / 2.0f;
            ofsY = (height - MAX_Y * blockSize) / 2.0f;
        } else {
            scale = Math.min(width / ((float) DEFAULT_HEIGHT), height / ((float) DEFAULT_WIDTH));
            scale = rfloor(scale, 0.05f);
            blockSize = (int) (DEFALUT_BLOCK_SIZE * scale);
            ofsX = (width - MAX_Y * blockSize) / 2.0f;
            ofsY = (height - MAX_X * blockSize) / 2.0f;
        }

        rectObj.set(0, 0, blockSize, blockSize);
        ballRad = blockSize / 2;
        ballColor = getResources().getColor(R.color.ball);
        makeBall();
    }

    /**
     * Rounds d down to a multiple of mod. Without the tolerance, 2.25 / 0.05 can come out as
     * 44.9999, which floors to 2.20 instead of 2.25.
     */
    float rfloor(float d, float mod)
    {
        // added 1e-5 for tolerance
        return (float) (Math.floor((d + 1e-5) / mod) * mod);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // run exits when thread no longer equals itself, so clearing the field ends the loop and
        // join waits for it.
        Thread loop = thread;
        thread = null;
        // The loop must stop drawing and playing before the surface and the sound pool go.
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException e) {
                // Re-sets the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Reached from the loop thread, so the status update is posted to the UI thread.
     */
    public void showStaus()
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                mainAct.showStatus();
            }
        });
    }

    /**
     * Focus is dropped on the UI thread before the game-over callback. initGame restores it.
     */
    public void showMessgae(final int mesID)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                setFocusable(false);
                mainAct.gameOver(mesID);
            }
        });
    }

    /**
     * With isNewGame false, the current field, ball and counters are kept, for example after
     * resumeGame, and only the running state is restored.
     */
    public void initGame(boolean isNewGame)
    {
        // Stops the loop from moving the ball or accepting events while the field is rebuilt.
        isGameOver = true;
        events.clear();
        if (isNewGame) {
            for (int i = 0; i < MAX_X2; i++) {
                for (int j = 0; j < MAX_Y2; j++) {
                    field[i][j] = CH_SPACE;
                }
            }
            for (int i = 0; i < MAX_X2; i++) {
                // Top and bottom rows become horizontal walls. The column loop below runs second,
                // so the four corners end up as vertical walls.
                field[i][0] = field[i][MAX_Y2 - 1] = CH_HBOUND;
            }
            for (int j = 0; j < MAX_Y2; j++) {
                field[0][j] = field[MAX_X2 - 1][j] = CH_VBOUND;
            }

            for (int i = 0; i < NUM_TARGET; i++) {
                int x;
                int y;
                do {
                    // x falls in 2..17 and y in 3..24, keeping targets off the cells next to the
                    // walls. Occupied picks are retried, so the five targets take distinct cells.
                    x = (int) (Math.random() * (MAX_X - 4)) + 2;
                    y = (int) (Math.random() * (MAX_Y - 6)) + 3;
                } while (field[x][y] != CH_SPACE);
                field[x][y] = CH_TARGET;
            }

            // Picks a ball column with no target in rows 1..28, so the opening vertical run hits
            // nothing. With only five targets among sixteen candidate columns, one always exists.
            boolean isOk = false;
            while (!isOk) {
                pos.x = (int) (Math.random() * (MAX_X - 4)) + 2;
                isOk = true;
                for (int i = 1; i <= MAX_Y; i++) {
                    if (field[pos.x][i] != CH_SPACE) {
                        isOk = false;
                        break;
                    }
                }
            }
            // y in 3..24; the direction is straight up or straight down at random.
            pos.y = (int) (Math.random() * (MAX_Y - 6)) + 3;
            dlt.x = 0;
            dlt.y = ((int) (Math.random() * 2) == 0) ? 1 : -1;
            timeSpent = 0;
            reflector = 0;
            target = NUM_TARGET;
            // Snapshots the fresh layout so resumeGame can replay this round.
            saveGame();
        }
        showStaus();
        setFocusable(true);
        isGameOver = false;
    }

    /**
     * Returns null when the queue is empty; synchronized with queueEvent on this view.
     */
    public synchronized EventData getEvent()
    {
        return events.poll();
    }

    public synchronized void queueEvent(int data, float x, float y)
    {
        // Events raised while the game is over are discarded rather than kept for later.
        if (!isGameOver) {
            EventData event = new EventData(data, x, y);
            events.offer(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch placement is active only when reflectPos is REFLECT_TOUCHED. The mirror is placed on
        // release, using the current slash or backslash choice.
        if (!isGameOver && mainAct.reflectPos == MainActivity.REFLECT_TOUCHED) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // do nothing
                    break;
                case MotionEvent.ACTION_UP:
                    queueEvent(mainAct.isSlash ? R.id.btnSlash : R.id.btnBkslash, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // do nothing
                    break;
            }
            // The gesture is consumed so the view keeps receiving the same touch through
            // ACTION_UP.
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Game loop at about 20 frames per second, 50 ms per frame. It stops when surfaceDestroyed
     * clears thread (and waits for it) or when the sleep is interrupted. timeSpent counts only
     * frames that started and ended while the game was running, including the sleep.
     */
    @Override
    public void run()
    {
        while (thread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
            // t3 lets the end of the frame spot a whole-second boundary: with timeSpent going from
            // 950 to 1000, 1000/1000 - 950/1000 = 1, so the status is refreshed once per second.
            t3 = timeSpent;
            t1 = System.currentTimeMillis();
            if (!isGameOver) {
                processEvent();
                moveBall();
            }
            draw();
            t2 = System.currentTimeMillis() - t1;
            // Sleeps only for the rest of the 50 ms frame. A frame that ran longer is not caught
            // up.
            if (t2 < FRAME_TIME) {
                try {
                    Thread.sleep(FRAME_TIME - t2);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // The whole frame, sleep included, counts only if the game is still running after the
            // sleep.
            if (!isGameOver) {
                timeSpent += (System.currentTimeMillis() - t1);
                // A timeLimit of zero or less means no time limit.
                if (mainAct.timeLimit > 0 && mainAct.timeLimit <= timeSpent) {
                    isGameOver = true;
                    showMessgae(MainActivity.MES_MISS);
                } else if ((timeSpent / 1000 - t3 / 1000) > 0) {
                    showStaus();
                }
            }
        }
        thread = null;
    }

    /**
     * Returns true only when a mirror was placed on an empty cell.
     */
    private boolean processEvent()
    {
        EventData event = getEvent();
        int x, y;
        if (event != null) {
            if (event.x < 0 || event.y < 0) {
                // The cell ahead of the ball. If it is a wall or an object, the field check below
                // rejects it.
                x = pos.x + dlt.x;
                y = pos.y + dlt.y;
            } else {
                // This local shadows the ball's pos field.
                Point pos = getPos(event.x, event.y);
                x = pos.x;
                y = pos.y;
            }
            // getPos returns (-1, -1) for touches outside the grid.
            if (x < 0 || y < 0) return false;
            // check there is no other obstructer
            if (field[x][y] == CH_SPACE) {
                switch (event.id) {
                    case R.id.btnSlash:
                        field[x][y] = CH_SLASH;
                        checkReflector();
                        return true;
                    case R.id.btnBkslash:
                        field[x][y] = CH_BKSLASH;
                        checkReflector();
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private void checkReflector()
    {
        // Example: with reflectLimit 3, the third mirror ends the game with the error sound.
        reflector++;
        if (mainAct.reflectLimit > 0 && mainAct.reflectLimit <= reflector) {
            isGameOver = true;
            playSound(SOUND_ERROR);
            showMessgae(MainActivity.MES_MISS);
        } else {
            showStaus();
        }
    }

    /**
     * Each frame resolves up to four collisions from the candidate cell; after four, the last
     * computed cell is taken as is. A target cell is emptied and then entered on the next pass.
     */
    private void moveBall()
    {
        int x = pos.x + dlt.x;
        int y = pos.y + dlt.y;
        int i;
        for (i = 0; i < 4; i++) {
            if (field[x][y] == CH_SPACE) break;
            switch (field[x][y]) {
                case CH_TARGET:
                    field[x][y] = CH_SPACE;
                    if (--target == 0) {
                        isGameOver = true;
                        playSound(SOUND_COMPLETE);
                        showMessgae(MainActivity.MES_COMPLETE);
                    } else {
                        playSound(SOUND_GET);
                    }
                    break;
                case CH_SLASH:
                    // For a slash, (dx, dy) becomes (-dy, -dx): moving down (0, 1) turns left (-1,
                    // 0). The ball then steps past the mirror cell into the cell beside it.
                    int tmp = dlt.x;
                    dlt.x = -dlt.y;
                    dlt.y = -tmp;
                    x += dlt.x;
                    y += dlt.y;
                    break;
                case CH_BKSLASH:
                    // For a backslash, the components swap: moving down (0, 1) turns right (1, 0).
                    tmp = dlt.x;
                    dlt.x = dlt.y;
                    dlt.y = tmp;
                    x += dlt.x;
                    y += dlt.y;
                    break;
                case CH_HBOUND:
                    // bound top/bottom
                    dlt.y = -dlt.y;
                    // Steps stay on one axis, so a wall is only hit head-on. Resetting to the
                    // current cell makes the ball stay put for this frame and head back on the
                    // next.
                    y = pos.y;
                    break;
                case CH_VBOUND:
                    // bound left/right
                    dlt.x = -dlt.x;
                    x = pos.x;
                    break;
            }
        }
        pos.x = x;
        pos.y = y;
    }

    /**
     * Converts surface pixels to a 1-based field cell, or (-1, -1) when the point is outside the
     * grid.
     */
    private Point getPos(float x, float y)
    {
        Point pos = new Point(-1, -1);
        int ix = (int) Math.floor((x - ofsX) / blockSize);
        int jy = (int) Math.floor((y - ofsY) / blockSize);

        if (width >= height) {
            // landscape
            // rotate CCW 90 around origin and flip new origin
            int t = ix;
            // In landscape, screen columns follow field y and screen rows run field x backwards. A
            // tap in the top screen row (jy 0) maps to ix 19, which is field x 20 after the +1,
            // matching draw's y = blockSize * (MAX_X - i).
            ix = MAX_X - 1 - jy;
            jy = t;
        }

        if (0 <= ix && ix < MAX_X && 0 <= jy && jy < MAX_Y) {
            pos.set(ix + 1, jy + 1);
        }

        return pos;
    }

    private void draw()
    {
        // lockCanvas can return null when the surface is not ready; that frame is then skipped.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            // The surface is translucent, so each frame starts fully transparent instead of being
            // drawn over the last one.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.border));

            if (width < height) {
                canvas.drawRect(ofsX, ofsY, blockSize * MAX_X + ofsX, blockSize * MAX_Y + ofsY, paint);
                for (int i = 1; i <= MAX_X; i++) {
                    float x = blockSize * (i - 1) + ofsX;
                    for (int j = 1; j <= MAX_Y; j++) {
                        if (field[i][j] != CH_SPACE) {
                            canvas.save();
                            float y = blockSize * (j - 1) + ofsY;
                            canvas.translate(x, y);
                            canvas.drawBitmap(bmpObject[field[i][j] - 1], null, rectObj, paint);
                            canvas.restore();
                        }
                    }
                }
                canvas.save();
                canvas.translate(blockSize * (pos.x - 1) + ofsX, blockSize * (pos.y - 1) + ofsY);
            } else {
                // X -> H, Y -> W
                // landscape
                canvas.drawRect(ofsX, ofsY, blockSize * MAX_Y + ofsX, blockSize * MAX_X + ofsY, paint);
                for (int i = 1; i <= MAX_X; i++) {
                    // Mirrors are rotated -90 degrees so the slash and backslash still turn the
                    // ball the way they look on the rotated grid. Targets are drawn unrotated.
                    float y = blockSize * (MAX_X - i) + ofsY;
                    for (int j = 1; j <= MAX_Y; j++) {
                        if (field[i][j] != CH_SPACE) {
                            canvas.save();
                            float x = blockSize * (j - 1) + ofsX;
                            canvas.translate(x, y);
                            if (field[i][j] != CH_TARGET) {
                                canvas.rotate(-90, blockSize / 2.0f, blockSize / 2.0f);
                            }
                            canvas.drawBitmap(bmpObject[field[i][j] - 1], null, rectObj, paint);
                            canvas.restore();
                        }
                    }
                }
                canvas.save();
                canvas.translate(blockSize * (pos.y - 1) + ofsX, blockSize * (MAX_X - pos.x) + ofsY);
            }
            // The canvas is already translated to the ball's cell, so the shape is drawn at that
            // cell's top-left.
            ballShape.draw(canvas);
            canvas.restore();

            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void makeBall()
    {
        // Create a shape drawable
        OvalShape circle = new OvalShape();
        circle.resize(ballRad * 2, ballRad * 2);
        ballShape = new ShapeDrawable(circle);

        // Get the color
        int red = Color.red(ballColor);
        int green = Color.green(ballColor);
        int blue = Color.blue(ballColor);

        // Create the darker shade
        int darkColor = Color.rgb(red / 3, green / 3, blue / 3);
        int lightColor = ballColor;
        if (red + green + blue < 16) {
            lightColor = Color.GRAY;
        }

        // Create the RadialGradient
        RadialGradient gradient = new RadialGradient(
                ballRad / 2, ballRad / 2, ballRad * 2,
                lightColor, darkColor, Shader.TileMode.CLAMP);

        // Set the shader
        Paint paint = ballShape.getPaint();
        paint.setShader(gradient);
    }

    /**
     * Copies only the layout and the ball's position and direction; the counters are left
     * unchanged.
     */
    public void saveGame()
    {
        for (int i = 0; i < MAX_X2; i++) {
            for (int j = 0; j < MAX_Y2; j++) {
                savedField[i][j] = field[i][j];
            }
        }
        savedPos.set(pos.x, pos.y);
        savedDlt.set(dlt.x, dlt.y);
    }

    /**
     * Restores the snapshot and resets the counters as for a new round.
     */
    public void resumeGame()
    {
        for (int i = 0; i < MAX_X2; i++) {
            for (int j = 0; j < MAX_Y2; j++) {
                field[i][j] = savedField[i][j];
            }
        }
        pos.set(savedPos.x, savedPos.y);
        dlt.set(savedDlt.x, savedDlt.y);
        timeSpent = 0;
        reflector = 0;
        target = NUM_TARGET;
        isGameOver = false;
    }

    /**
     * A Bundle holds only one-dimensional int arrays, so each field column is stored under its own
     * key, field0 through field21.
     */
    public void saveInstanceState(Bundle outState)
    {
        outState.putBoolean("isGameOver", isGameOver);
        outState.putInt("timeSpent", timeSpent);
        outState.putInt("reflector", reflector);
        outState.putInt("target", target);
        outState.putParcelable("pos", pos);
        outState.putParcelable("dlt", dlt);
        outState.putParcelable("savedPos", savedPos);
        outState.putParcelable("savedDlt", savedDlt);
        for (int i = 0; i < MAX_X2; i++) {
            outState.putIntArray("field" + i, field[i]);
        }
        for (int i = 0; i < MAX_X2; i++) {
            outState.putIntArray("savedField" + i, savedField[i]);
        }
    }

    /**
     * Must use the same keys as saveInstanceState. pos, dlt, savedPos and savedDlt are replaced by
     * the Point objects read from the bundle.
     */
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        isGameOver = savedInstanceState.getBoolean("isGameOver");
        timeSpent = savedInstanceState.getInt("timeSpent");
        reflector = savedInstanceState.getInt("reflector");
        target = savedInstanceState.getInt("target");
        pos = savedInstanceState.getParcelable("pos");
        dlt = savedInstanceState.getParcelable("dlt");
        savedPos = savedInstanceState.getParcelable("savedPos");
        savedDlt = savedInstanceState.getParcelable("savedDlt");
        for (int i = 0; i < MAX_X2; i++) {
            field[i] = savedInstanceState.getIntArray("field" + i);
        }
        for (int i = 0; i < MAX_X2; i++) {
            savedField[i] = savedInstanceState.getIntArray("savedField" + i);
        }
    }

    public void playSound(int soundNo)
    {
        if (soundPool != null) {
            // Plays at full volume on both channels, with priority 0, no looping and normal rate.
            // When the pool has been released, nothing plays.
            soundPool.play(soundId[soundNo], 1, 1, 0, 0, 1);
        }
    }

    /**
     * Sound ids are indexed by SOUND_ERROR, SOUND_COMPLETE and SOUND_GET. The pool is created when
     * there is none: in init, and again in surfaceCreated after surfaceDestroyed has released it.
     */
    private void initSound(Context context)
    {
        if (soundPool == null) {
            // Create new SoundPool
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            // Load sounds
            soundBuzzer2 = soundPool.load(context, R.raw.buzzer2, 0);
            soundPinpon = soundPool.load(context, R.raw.pinpon, 0);
            soundPo = soundPool.load(context, R.raw.po, 0);
        }
        // Runs even when the pool already exists, keeping soundId in step with the loaded sample
        // ids.
        soundId[SOUND_ERROR] = soundBuzzer2;
        soundId[SOUND_COMPLETE] = soundPinpon;
        soundId[SOUND_GET] = soundPo;
    }
}
