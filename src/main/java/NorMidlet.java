/*
 * Builds one MainCanvas on first start, reuses it when started again, and makes it current;
 * destroying drops the canvas and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class NorMidlet extends MIDlet {
      public Display display = Display.getDisplay(this);
	
    private MainCanvas game;

    protected void pauseApp() {
    }
    
    protected void startApp() throws MIDletStateChangeException {
        // Later startApp calls, such as after a pause, keep the existing canvas.
        if(this.game == null){
        	this.game = new MainCanvas(this);
    		this.game.start(0,2);
        }
        this.display.setCurrent(this.game);
    }

    protected void destroyApp(boolean arg0) throws MIDletStateChangeException{
        this.game = null;
        System.gc();
        this.notifyDestroyed();
    }

}
