/*
 * Starts the puzzle: builds one board canvas in the constructor and shows it each time startApp
 * runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rondomania extends MIDlet {
    private BoardCanvas canvas;

    public Rondomania ()
	{
	    canvas = new BoardCanvas (this);
	}
    
    public void startApp ()
	{
	    Display.getDisplay (this).setCurrent (canvas);
	}
    
    public void pauseApp () {}
    public void destroyApp (boolean unconditional) {}
}
