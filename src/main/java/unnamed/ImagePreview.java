/*
 * Shows a thumbnail of the file selected in a JFileChooser, as its property-change listener.
 * propertyChange records the selected file and resets the icon to the bundled no-preview image.
 * Only while the component is on screen does it then load the file as an image, scaled to fit.
 * paintComponent centres whichever icon is current.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ImagePreview extends JComponent implements PropertyChangeListener, ListSelectionListener {
    public ImageIcon defaultIcon;
    public ImageIcon previewIcon = null;
    public File selectedFile = null;
    public Dimension previewSize = new Dimension(120, 120);

    public ImagePreview() {
        setPreferredSize(previewSize);
        defaultIcon = new ImageIcon(getClass().getResource("/images/nopreview.gif"));
        previewIcon = defaultIcon;
    }

    public final void propertyChange(PropertyChangeEvent e) {
        String propertyString = e.getPropertyName();
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propertyString)) selectedFile = null;
        else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyString)) {
            selectedFile = (File) e.getNewValue();
        }
        // The reset comes first, so a file that does not load as an image (height 0 or less)
        // leaves the default showing and not the previous picture.
        previewIcon = defaultIcon;
        if (isShowing()) loadPreview(selectedFile);
        repaint();
    }

    private void loadPreview(File file) {
        if (file != null) {
            ImageIcon fileIcon = new ImageIcon(file.getPath());
            if (fileIcon.getIconHeight() > 0) {
                // Only wider images are scaled, to 10 pixels under the preview width, with height
                // -1 keeping the aspect ratio: a 400x200 image becomes 110x55.
                previewIcon = (fileIcon.getIconWidth() > previewSize.width - 10) ? new ImageIcon(fileIcon.getImage().getScaledInstance(previewSize.width - 10, -1, Image.SCALE_DEFAULT)) : fileIcon;
            }
        }
    }

    /**
     * List selection events are ignored; the preview follows chooser property changes only.
     */
    public final void valueChanged(ListSelectionEvent listselectionevent) {}

    public final void paintComponent(Graphics graphics) {
        if (previewIcon != null) {
            int x = (getWidth() / 2) - (previewIcon.getIconWidth() / 2);
            int y = (getHeight() / 2) - (previewIcon.getIconHeight() / 2);

            // An icon bigger than the component is drawn from the top edge and 5 pixels from the
            // left, not at a negative offset.
            if (y < 0) y = 0;
            if (x < 5) x = 5;
            previewIcon.paintIcon(this, graphics, x, y);
        }
    }
}
