package game3;

import javax.microedition.midlet.MIDlet;

// The MIDlet the game runs in: its display and application properties.
public class AppContext {
   // Set by the MIDlet before the game's canvas is created.
   public static MIDlet instance;
}
