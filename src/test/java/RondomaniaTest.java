/*
 * Each test starts Rondomania on MicroEmulator's headless device, waits for the board canvas to
 * become current, then drives it by feeding key codes to keyPressed and commands to commandAction.
 * The results are checked by reading the canvas's private fields through reflection. start must
 * run first in every test, because it fills midlet and canvas, which every helper uses. In the
 * assertions, state is 0 before a game, 1 while playing, 2 with a chip selected and -1 once the
 * game has ended.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * One test for each job of JOBS.md, each on a Rondomania that MicroEmulator's headless device
 * starts as the phone does; the game's state is read by reflection.
 */
public class RondomaniaTest
{
    /**
     * Both are null until start sets them, and each test starts its own MIDlet.
     */
    private Rondomania midlet;
    private BoardCanvas canvas;

    private void start () throws Exception
    {
        // The system class loader loads the MIDlet, so the cast to Rondomania on the next line
        // sees the same class the test was compiled against.
        Headless.main (new String[] {"--appclassloader", "system", "Rondomania"});
        midlet = (Rondomania) MIDletBridge.getCurrentMIDlet();
        canvas = (BoardCanvas) waitForCurrent (BoardCanvas.class);
    }

    private Displayable waitForCurrent (Class<?> type) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about five seconds, before failing; the return after
        // fail is never reached because fail throws.
        for (int i = 0; i < 100; ++i)
        {
            Displayable d = Display.getDisplay (midlet).getCurrent();
            if (type.isInstance (d)) return d;
            Thread.sleep (50);
        }
        fail ("no " + type.getSimpleName() + " shown");
        return null;
    }

    private Object get (String name) throws Exception
    {
        // Reads by field name, so renaming a BoardCanvas field makes this throw
        // NoSuchFieldException rather than fail an assertion.
        Field f = BoardCanvas.class.getDeclaredField (name);
        f.setAccessible (true);
        return f.get (canvas);
    }

    private int getInt (String name) throws Exception
    {
        // Throws ClassCastException if the field is not an int.
        return ((Integer) get (name)).intValue();
    }

    private void press (int action)
    {
        // Goes through the game action, so the test does not depend on which key code the device
        // maps to it.
        canvas.keyPressed (canvas.getKeyCode (action));
    }

    /** A new game with the board set to t, the cursor on the top-left chip. */
    private void newGame (int[] t) throws Exception
    {
        // FIRE on the start screen begins a scrambled game with the cursor on chip 0. The copy
        // then overwrites the same array the canvas holds, which gives later swaps a known board.
        press (Canvas.FIRE);
        System.arraycopy (t, 0, (int[]) get ("tile"), 0, 9);
    }

    /** Selects the chip under the cursor, moves by the given action and swaps. */
    private void swap (int action)
    {
        press (Canvas.FIRE);
        press (action);
        press (Canvas.FIRE);
    }

    @Test
    public void startShowsTheRingPictureUnscrambled () throws Exception
    {
        start();
        assertArrayEquals (new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, (int[]) get ("tile"));
        assertEquals (0, getInt ("state"));
    }

    @Test
    public void anyKeyStartsAScrambledGame () throws Exception
    {
        start();
        press (Canvas.LEFT);
        int[] t = ((int[]) get ("tile")).clone();
        // Sorting a copy proves the scramble is a permutation of 0 to 8 without depending on its
        // order.
        Arrays.sort (t);
        assertArrayEquals (new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, t);
        assertEquals (1, getInt ("state"));
        assertEquals (0, getInt ("cursorTile"));
        assertEquals (0, getInt ("moveCount"));
    }

    @Test
    public void arrowsMoveTheCursorAndStopAtEachEdge () throws Exception
    {
        start();
        press (Canvas.FIRE);
        // From 0, UP and LEFT stay at 0, RIGHT gives 1 and DOWN adds a row of 3 to give 4. Then
        // RIGHT 5, DOWN 8, and a further RIGHT and DOWN stay at 8. UP 5 and LEFT 4 follow.
        press (Canvas.UP);
        press (Canvas.LEFT);
        assertEquals (0, getInt ("cursorTile"));
        press (Canvas.RIGHT);
        assertEquals (1, getInt ("cursorTile"));
        press (Canvas.DOWN);
        assertEquals (4, getInt ("cursorTile"));
        press (Canvas.RIGHT);
        press (Canvas.DOWN);
        press (Canvas.RIGHT);
        press (Canvas.DOWN);
        assertEquals (8, getInt ("cursorTile"));
        press (Canvas.UP);
        press (Canvas.LEFT);
        assertEquals (4, getInt ("cursorTile"));
    }

    @Test
    public void fireSelectsAndFireAgainCancels () throws Exception
    {
        start();
        press (Canvas.FIRE);
        // DOWN takes the cursor from 0 to 3, so FIRE selects chip 3.
        press (Canvas.DOWN);
        press (Canvas.FIRE);
        assertEquals (2, getInt ("state"));
        assertEquals (3, getInt ("selectedTile"));
        // the cursor passes over the selected chip and comes back to it
        press (Canvas.UP);
        press (Canvas.DOWN);
        press (Canvas.FIRE);
        assertEquals (1, getInt ("state"));
        assertEquals (0, getInt ("moveCount"));
    }

    @Test
    public void fireOnAnotherChipSwapsAndCounts () throws Exception
    {
        start();
        newGame (new int[] {8, 7, 6, 5, 4, 3, 2, 1, 0});
        // Selects chip 8 at 0, moves to 1 and swaps, leaving the cursor on 1.
        swap (Canvas.RIGHT);
        assertArrayEquals (new int[] {7, 8, 6, 5, 4, 3, 2, 1, 0}, (int[]) get ("tile"));
        assertEquals (1, getInt ("moveCount"));
        assertEquals (1, getInt ("state"));
    }

    @Test
    public void thirdMoveEndsTheDemoWithTheEnlargedResult () throws Exception
    {
        start();
        newGame (new int[] {8, 7, 6, 5, 4, 3, 2, 1, 0});
        swap (Canvas.RIGHT);
        // Swapping back from 1 to 0 restores the reversed board as move 2. The DOWN swap from 0 to
        // 3 is move 3 and ends the demo.
        swap (Canvas.LEFT);
        assertEquals (1, getInt ("state"));
        swap (Canvas.DOWN);
        assertEquals (-1, getInt ("state"));
        // the blue message box fills the whole board, its last row too
        int w = getInt ("width");
        int h = getInt ("height");
        Image shot = Image.createImage (canvas.getWidth(), canvas.getHeight());
        canvas.paint (shot.getGraphics());
        int[] row = new int[w];
        // Reads the bottom row, h - 1, of a full-canvas snapshot; masking off the alpha byte
        // leaves each pixel's RGB, which must be pure blue.
        shot.getRGB (row, 0, w, 0, h - 1, w, 1);
        for (int x = 0; x < w; ++x) assertEquals (0x0000FF, row[x] & 0xFFFFFF);
        // FIRE after the end returns to the start screen with the board solved; a second FIRE
        // starts a new game.
        press (Canvas.FIRE);
        assertEquals (0, getInt ("state"));
        assertArrayEquals (new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, (int[]) get ("tile"));
        press (Canvas.FIRE);
        assertEquals (1, getInt ("state"));
    }

    @Test
    public void solvingTheBoardEndsTheGame () throws Exception
    {
        start();
        // One swap from solved: exchanging chips 0 and 1 ends the game while moveCount stays 0.
        newGame (new int[] {1, 0, 2, 3, 4, 5, 6, 7, 8});
        swap (Canvas.RIGHT);
        assertEquals (-1, getInt ("state"));
        assertEquals (0, getInt ("moveCount"));
    }

    @Test
    public void infoShowsTheHelpAndReturnsToTheGame () throws Exception
    {
        start();
        // Calls commandAction directly, as the device would when the command is chosen.
        canvas.commandAction ((Command) get ("infoCommand"), canvas);
        Alert info = (Alert) waitForCurrent (Alert.class);
        assertEquals ("Rondomania 1.2.1 (demo)", info.getTitle());
        assertTrue (info.getString().startsWith ("\nArrow keys: move the cursor"));
        assertTrue (info.getString().endsWith ("\n\n(c) 2005-2009 Jane Doe\nwww.jdoe.example\nmail@jdoe.example"));
        assertNotNull (info.getImage());
        // Reflection reaches the alert's own listener, so passing it DISMISS_COMMAND acts like the
        // user closing the alert.
        Method listener = Displayable.class.getDeclaredMethod ("getCommandListener");
        listener.setAccessible (true);
        ((CommandListener) listener.invoke (info)).commandAction (Alert.DISMISS_COMMAND, info);
        assertSame (canvas, waitForCurrent (BoardCanvas.class));
    }

    @Test
    public void endEndsTheMidlet () throws Exception
    {
        start();
        canvas.commandAction ((Command) get ("exitCommand"), canvas);
        // After exit the bridge no longer reports this MIDlet as current.
        assertNotSame (midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void germanLocaleReadsInGerman () throws Exception
    {
        // The locale must be set before start; it is cleared at once so later tests in the same
        // JVM start in the default locale.
        System.setProperty ("microedition.locale", "de-DE");
        start();
        System.clearProperty ("microedition.locale");
        assertEquals ("ENDE", ((Command) get ("exitCommand")).getLabel());
        assertEquals ("Demo", get ("title"));
        canvas.commandAction ((Command) get ("infoCommand"), canvas);
        Alert info = (Alert) waitForCurrent (Alert.class);
        assertTrue (info.getString().startsWith ("\nPfeile: Cursor bewegen"));
    }

    @Test
    public void resumeShowsTheSameGame () throws Exception
    {
        start();
        press (Canvas.FIRE);
        int[] t = ((int[]) get ("tile")).clone();
        // Pausing and starting again acts as a resume, which must bring back the same canvas
        // object and board.
        midlet.pauseApp();
        midlet.startApp();
        assertSame (canvas, waitForCurrent (BoardCanvas.class));
        assertArrayEquals (t, (int[]) get ("tile"));
        assertEquals (1, getInt ("state"));
    }
}
