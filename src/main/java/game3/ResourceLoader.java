package game3;

import java.io.InputStream;

// Opens the game's resources from the application jar.
public class ResourceLoader {
   // The resource at path ("/o", "/f7", ...); a missing resource throws.
   public static InputStream open(String path) {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      // getResourceAsStream gives null when absent; the exception names the path instead.
      if(in == null) {
         throw new RuntimeException("missing resource " + path);
      }

      return in;
   }
}
