/*
 * Loads an icon from a classpath resource path, printing an error and returning null if the lookup
 * or the construction throws.
 */
package unnamed;

import java.net.URL;

import javax.swing.ImageIcon;

public final class ImageLoader {
    public final ImageIcon loadIcon(String imageUrl) {
        ImageIcon img = null;

        try {
            URL url = getClass().getResource(imageUrl);
            img = new ImageIcon(url);
        } catch (Exception e) {
            System.out.println("error loading " + imageUrl);
            img = null;
        }
        return img;
    }
}
