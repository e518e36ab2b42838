/*
 * Runs a 3x3 tile-swap puzzle on a game canvas. A concentric-circle picture in random colors is
 * painted into an off-screen image, cut into nine tiles and shuffled on screen. The state field
 * drives key handling: -1 shows a result, 0 waits to start, 1 moves the cursor, 2 holds a first
 * selected tile. A move swaps two entries of the tile array and redraws both positions. All
 * drawing goes to the canvas buffer and appears only after flushGraphics.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class BoardCanvas extends GameCanvas implements
							    CommandListener
{
    private MIDlet midlet;
    private Display display;
    /**
     * Draws into the off-screen board image that holds the unshuffled picture.
     */
    private Graphics g;
	/**
	 * Draws into the canvas buffer; nothing drawn here is visible until flushGraphics is called.
	 */
	private Graphics s;
	private Image board;
    private Image cursor;
    private Image selected;
    private int moveCount;
    /**
     * -1 result shown, 0 waiting for a new game, 1 cursor moving, 2 first tile selected.
     */
    private int state;
    private int width;
    private int height;
    private int lineHeight;
    private int htile;
    private int wtile;
    private int cursorTile;
    private int selectedTile;
    /**
     * tile[p] is the index of the source tile drawn at screen position p, with positions counted
     * row by row from 0 to 8.
     */
    private int tile[];

	private Command exitCommand;
	private Command infoCommand;

	// begin localized strings
	private String title = "demo";
	private String readyText;
	private String scoreText;
	private String infoText;
	private String endofText;
	// end localized strings

    public BoardCanvas (MIDlet m)
	{
	    // Passing false keeps ordinary key events flowing to keyPressed.
	    super (false);
	    lineHeight = Font.getDefaultFont().getHeight();

	    // determine locale
	    s = this.getGraphics();
	    midlet = m;
	    display = Display.getDisplay (midlet);
	    String locale = System.getProperty("microedition.locale");
	    if (locale != null && locale.startsWith("de"))
		{
		    exitCommand = new Command ("ENDE", Command.EXIT, 0);
		    // localize strings
		    readyText = "Fertig";
		    scoreText = "Züge: ";
		    infoText = 
			"\n" +
			"Pfeile: Cursor bewegen\n" +
			"Zentrum: Auswahl des Chips\n" +
			"Pfeile: Cursor bewegen\n" +
			"Zentrum: Chips tauschen";
		    endofText = "Ende der";
		    // localize the demo splash screen text (empty means none)
		    if (title == "demo") title = "Demo";
		}
	    else
		{
		    exitCommand = new Command ("END", Command.EXIT, 0);
		    readyText = "Ready";
		    scoreText = "Score: ";
		    infoText = 
			"\n" +
			"Arrow keys: move the cursor\n" +
			"Select: select a chip\n" +
			"Arrows: move to new location\n" +
			"Select: change chips";
		    endofText = "end of";
		}

		infoCommand = new Command ("INFO", Command.HELP, 1);

	    addCommand (exitCommand);
		addCommand (infoCommand);

	    setCommandListener (this);

	    // initialize graphics
	    width = getWidth();
	    height = getHeight();
	    // Rounding the size down to multiples of three makes nine tiles cover the board exactly; a
	    // 176x208 canvas gives 58x69 tiles and a 174x207 board.
	    wtile = width / 3;
	    htile = height / 3;
	    width = 3 * wtile;
	    height = 3 * htile;

	    board = Image.createImage (width, height);
	    g = board.getGraphics();

	    try
		{
		    // If loading fails, the cursor image is left null.
		    cursor = Image.createImage ("/cr1.png");
		}
	    catch (java.io.IOException e)
		{
		    cursor = null;
		}
	    try
		{
		    selected = Image.createImage ("/cr2.png");
		}
	    catch (java.io.IOException e)
		{
		    selected = null;
		}

	    // initialize game
	    tile = new int[9];
	    // Fills tile with the identity order and paints the picture, so the first screen shows the
	    // solved board.
	    drawBackground();
	    state = 0;
	}

    /**
     * EXIT ends the MIDlet; HELP shows an alert with the key help until the user dismisses it.
     */
    public final void commandAction (Command c, Displayable s)
	{
	    if (c.getCommandType() == Command.EXIT)
		{
		    midlet.notifyDestroyed();
		}
		if (c.getCommandType() == Command.HELP)
		{
			Alert info = new Alert ("Rondomania 1.2.1 (demo)");

			info.setTimeout (Alert.FOREVER);
			try
			{
				info.setImage (Image.createImage ("/info.png"));
			}
			catch (java.io.IOException e)
			{
			}
			info.setString (infoText + 
				"\n\n(c) 2005-2009 Jane Doe\nwww.jdoe.example\nmail@jdoe.example");
			display.setCurrent (info);
		}
	}

    /**
     * Paints filled circles from the outside in, all centred at one third of the board's width and
     * height, in a square that shrinks by 2*d per step, so each ring is d pixels thick.
     */
    private void drawBackground ()
	{
	    final int circleColor[] = 
	    {   0x000000, 0x00FF00, 0xFFFF00, 
		0xFF0000, 0x0000FF, 0xFFFFFF };
	    int dim;
	    int x;
	    int y;
	    int d;
	    // initialize background
	    for (int t = 0; t < tile.length; ++t)
		{
		    tile[t] = t;
		}
	    
	    // draw concentric circles
	    x = width / 3;
	    y = height / 3;
	    dim = height;
	    if (dim < width) 
		{
		    dim = width;
		    // d is one twentieth of the shorter side, at least 4; a 174x207 board gives d = 8.
		    d = height / 20;
		}
	    else
		{
		    d = width / 20;
		}
	    if (d < 4) d = 4;
			
	    int k = 0;
	    int m = 0; // previous color
	    int sx, sy;
	    Random r = new Random ();

	    for (sx = x - dim, sy = y - dim, dim = 2 * dim; 
		 dim >= d; sx += d, sy += d, dim = dim - 2 * d)
		{
		    // choose color different from previous
		    while (k == m)
			{
			    // k and m both start at 0, so this loop always runs at least once. Each new colour
			    // differs from the previous one, so neighbouring rings stay distinct.
			    k = Math.abs(r.nextInt()) % circleColor.length;
			}
		    m = k;
		    g.setColor (circleColor[k]);
					
		    g.fillArc (sx, sy, dim, dim, 0, 360);
		}
		    
	    // copy to screen
	    s.drawImage (board, 0, 0, 0);
	    flushGraphics();
	}

    private void redrawBoard ()
	{
	    for (int i = 0; i < tile.length; ++i)
		{
		    drawTile (tile[i], i);
		}
	}

    private void drawTile (int t, int p)
	{
	    int tx, ty, px, py;
	    // t picks the source rectangle in the board image and p picks the destination on screen.
	    tx = (t % 3) * wtile;
	    ty = (t / 3) * htile;
	    px = (p % 3) * wtile;
	    py = (p / 3) * htile;
	    s.drawRegion (board,
			  tx, ty, wtile, htile,
			  Sprite.TRANS_NONE, 
			  px, py, 
			  0);
	}

    public final void keyPressed (int keyCode)
	{
	int i;
	int tmp;
	    // Any key on the result screen paints a fresh picture and goes back to waiting.
	    if (state == -1)
		{
		    drawBackground();
		    state = 0;
		}
	    else if (state == 0)
		{
		    // new game; scramble the tiles
		    for (i = 0; i < tile.length; ++i) tile[i] = -1;
		    Random r = new Random ();
		    i = 0;
		    while (i < tile.length)
			{
			    int j;
			    j = Math.abs(r.nextInt()) % tile.length;
			    if (tile[j] == -1) tile[j] = i++;
			}
		    cursorTile = 0;
		    selectedTile = 0;
		    state = 1;
					
		    moveCount = 0;
		    redrawBoard ();
		    drawCursor (cursor, cursorTile);
		    flushGraphics();
		}
	    else
		switch (getGameAction (keyCode))
		    {

		    // Each arrow case restores the picture under the old cursor, puts the selection marker
		    // back if it stood there, moves the cursor within the grid, and clears the marker
		    // under the new spot before drawing the cursor.
		    case UP: 
			{
				int x = cursorTile % 3;
				int y = cursorTile / 3;
				if (y!= 0)
				{
					drawTile (tile[cursorTile], cursorTile);
					if (state == 2 && cursorTile == selectedTile)
						drawCursor (selected, selectedTile);
					cursorTile = x + (y - 1) * 3;
					if (state == 2 && cursorTile == selectedTile)
						drawTile (tile[cursorTile], cursorTile);
					drawCursor (cursor, cursorTile);
					flushGraphics();
				}
			}
			break;
			
		    // Same as UP, but stops at the bottom row (y == 2).
		    case DOWN: 
			{
				int x = cursorTile % 3;
				int y = cursorTile / 3;
				if (y!= 2)
				{
					drawTile (tile[cursorTile], cursorTile);
					if (state == 2 && cursorTile == selectedTile)
						drawCursor (selected, selectedTile);
					cursorTile = x + (y + 1) * 3;
					if (state == 2 && cursorTile == selectedTile)
						drawTile (tile[cursorTile], cursorTile);
					drawCursor (cursor, cursorTile);
					flushGraphics();
				}
			}
			break;
			
		    // Same pattern; position x + 1 + y*3 is the tile to the right.
		    case RIGHT: 
			{
				int x = cursorTile % 3;
				int y = cursorTile / 3;
				if (x != 2)
				{
					drawTile (tile[cursorTile], cursorTile);
					if (state == 2 && cursorTile == selectedTile)
						drawCursor (selected, selectedTile);
					cursorTile = x + 1 + y * 3;
					if (state == 2 && cursorTile == selectedTile)
						drawTile (tile[cursorTile], cursorTile);
					drawCursor (cursor, cursorTile);
					flushGraphics();
				}
			}
			break;
			
		    // Same pattern; position x - 1 + y*3 is the tile to the left.
		    case LEFT: 
			{
				int x = cursorTile % 3;
				int y = cursorTile / 3;
				if (x != 0)
				{
					drawTile (tile[cursorTile], cursorTile);
					if (state == 2 && cursorTile == selectedTile)
						drawCursor (selected, selectedTile);
					cursorTile = x - 1 + y * 3;
					if (state == 2 && cursorTile == selectedTile)
						drawTile (tile[cursorTile], cursorTile);
					drawCursor (cursor, cursorTile);
					flushGraphics();
				}
			}
			break;
			
		    // The first press marks the tile under the cursor; the second press either cancels the
		    // selection or swaps the two tiles.
		    case FIRE:
				if (state == 1)
			    {
					// first tile selected
					selectedTile = cursorTile;
					drawTile (tile[cursorTile], cursorTile);
					drawCursor (selected, selectedTile);
					state = 2;
					flushGraphics();
			    }
			else if (state == 2)
			    {
					// second tile selected
					if (cursorTile == selectedTile)
					{
						// Pressing fire again on the selected position cancels the selection
						// without counting a move.
						drawTile (tile[cursorTile], cursorTile);
						state = 1;
						drawCursor (cursor, cursorTile);
						flushGraphics();
					}
					else
					{
						// Swaps the source indices, so the two positions now show each other's
						// tiles.
						tmp = tile[cursorTile];
						tile[cursorTile] = tile[selectedTile];
						tile[selectedTile] = tmp;
						moveCount++;
						drawTile (tile[cursorTile], cursorTile);
						drawTile (tile[selectedTile], selectedTile);
						if (isSolved (tile))
						{
							showResult (s, moveCount);
							flushGraphics();
							state = -1;
						}
						else
							if (title != "" && moveCount == 3)
							{
								// With a non-empty title, the game ends after the third move even
								// if the board is unsolved; showResult flushes the screen itself.
								showResult (s, moveCount);
								state = -1;
							}
							else
							{
								drawCursor (cursor, cursorTile);
								state = 1;
								flushGraphics();
							}
					}
				}
			break;
			}
	}

    private void drawCursor (Image cursor, int p)
	{
	    // Centres the image in tile p; for 58x69 tiles, p = 4 gives (87, 103).
	    int px = wtile / 2 + (p % 3) * wtile;
	    int py = htile / 2 + (p / 3) * htile;
	    s.drawImage (cursor,
			 px, py, 
			 Graphics.VCENTER | Graphics.HCENTER);
	}

    /**
     * Solved means every position holds its own tile index.
     */
    private static boolean isSolved (int[] t)
	{
	    for (int i = 0; i < t.length; ++i)
		{
		    if (t[i] != i) return false;
		}
	    return true;
	}

    /**
     * Writes two text lines centred in the top-left quarter, then wipeScreen enlarges that quarter
     * to the full board. Also resets the move counter.
     */
    private void showResult (Graphics s, int moveCount)
	{
	    s.setColor (0x0000FF);
	    s.fillRect (0, 0, width / 2, height / 2);
	    s.setColor (0xFFFFFF);
	    if (title != "")
		{
		    s.drawString (endofText, 
				  width / 4, height / 4 - lineHeight,
				  Graphics.TOP | Graphics.HCENTER);
		    s.drawString (title,
				  width / 4, height / 4,
				  Graphics.TOP | Graphics.HCENTER);
		}
	    else
		{
		    s.drawString (readyText, 
				  width / 4, height / 4 - lineHeight,
				  Graphics.TOP | Graphics.HCENTER);
		    String moveString = scoreText + Integer.toString(moveCount);
		    s.drawString (moveString,
				  width / 4, height / 4,
				  Graphics.TOP | Graphics.HCENTER);
		}
			
	    wipeScreen (width / 2, height / 2);

	    this.moveCount = 0;
	    flushGraphics();		
	}

    /**
     * Doubles the x-by-y top-left area, first horizontally and then vertically, by copying each
     * column i to 2i+1 and 2i. The loop runs from the last column down, so no source column is
     * overwritten before it is copied. For x = 87, column 86 goes to 173 and 172.
     */
    private void wipeScreen (int x, int y)
	{
	    for (int i = x - 1; i >= 0; --i)
		{
		    s.copyArea (i, 0, 1, y, 2 * i + 1, 0, Graphics.TOP | Graphics.LEFT);
		    s.copyArea (i, 0, 1, y, 2 * i, 0, Graphics.TOP | Graphics.LEFT);
		}
	    // Rows are then doubled the same way across the full width of 2*x.
	    for (int i = y - 1; i >= 0; --i)
		{
		    s.copyArea (0, i, 2 * x, 1, 0, 2 * i + 1, Graphics.TOP | Graphics.LEFT);
		    s.copyArea (0, i, 2 * x, 1, 0, 2 * i, Graphics.TOP | Graphics.LEFT);
		}
	}
}
