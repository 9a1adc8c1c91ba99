/*
 * Reads the localized strings table from the bundled sr.ini resource when constructed, then on
 * start creates a single game canvas, makes it the current display and runs it on a new thread.
 * Destroying the app sets the canvas's running field to 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public static long seed = 0x12345678;
	
	boolean stringsLoaded = false; 
		
	static GameCanvas canvas = null;
	
	String[] strings = new String[0];
	
	
	public GameMIDlet() {
		InputStream raw = getClass().getResourceAsStream("sr.ini");
		DataInputStream stream = new DataInputStream( raw );
		loadStrings( stream );
		try {
			stream.close();
		} catch (Exception e) {
			System.out.println("ERROR: close " + e);
		}
		// Set even when loadStrings caught an error, so startApp still builds the canvas with
		// whatever strings were read.
		stringsLoaded = true;
	}
	
	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
		if(this.canvas != null ) {
			this.canvas.running = 0;
		}
	}

	public void quit() {
		destroyApp(false) ;
		notifyDestroyed() ;
	}
	   
   public synchronized void loadStrings( 
    		DataInputStream iStream) {
        try
        {
            String currentLocale = System.getProperty("microedition.locale");
            if(currentLocale == null) currentLocale = "";
            System.out.println("locale:" + currentLocale);

            // Header is a locale count, then pairs of UTF locale name and int offset; with device
            // locale en-US and entries de, en, de fails, en matches and the loop stops after 2
            // entries.
            int localesCount = iStream.readInt();
            int loadStringsCount = 0;
            String locale;
            int offset;
            // take the first matching locale, or the last one listed
            do {
                locale = iStream.readUTF();
                offset = iStream.readInt();
            } while(++loadStringsCount < localesCount && !currentLocale.startsWith(locale));
            // Skips the matched entry's offset less 8 bytes per entry read and 4 bytes for the
            // count.
            iStream.skip(offset - loadStringsCount * 8 - 4);
            int stringsCount = iStream.readInt();
            int maxId = iStream.readInt();
            // check size of string container
            if(maxId > strings.length - 1) {
                String[] aStrings = strings;
                strings = new String[maxId + 1];
                System.arraycopy(aStrings, 0, strings, 0, aStrings.length);
            } 

            // load strings
            for(int j = 0; j < stringsCount; j++) {
                // Each record is an int index then its UTF text; an index above maxId or a read
                // error ends loading in the catch, keeping earlier strings.
                int ind = iStream.readInt();
                strings[ind] = iStream.readUTF();
                System.gc();
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR: loadString " + e);
        }
    }

	protected final void startApp() {
		if(stringsLoaded) {
	        try { 
	            // canvas is static, so a later startApp after a pause creates no second canvas or
	            // thread.
	            if (canvas == null) {
	            	canvas = new GameCanvas( this );
	            	Display.getDisplay(this).setCurrent( canvas );  
	            	new Thread( canvas ).start();
	            } 
	        } catch (Exception e) { 
	            destroyApp(false) ;
	            notifyDestroyed();
	        }

	}
}
}
