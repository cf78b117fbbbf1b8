/*
 * Upload progress window built on TransferDialog: an icon beside three text lines, above a strip
 * holding the progress bar and action button. The constructor sets the frame size before
 * buildLayout, whose panel sizes are derived from frameWidth. During a transfer showFile announces
 * each file and shows it as a thumbnail. setTotalBytes fills the total line and sets the size that
 * updateProgress divides by, and updateProgress also refreshes the transferred line.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class UploadDialog extends TransferDialog {
    /**
     * Thumbnail box; loadScaledIcon scales images to its width.
     */
    public Dimension iconSize = new Dimension(57, 57);

    private GridBagLayout layout = new GridBagLayout();
    private JPanel iconPanel = new JPanel();
    private JLabel iconLabel = new JLabel();

    private GridBagLayout detailLayout = new GridBagLayout();
    private JLabel totalLabel = new JLabel();
    private JLabel transferredLabel = new JLabel();

    private JPanel detailPanel = new JPanel();

    public UploadDialog() {
        super();
        // Text other than English gets 10 extra pixels of width.
        frameWidth = Messages.getLanguage().equals("en") ? 300 : 310;
        frameHeight = 151;

        frame.setSize(frameWidth, frameHeight);
        buildLayout();
    }

    public final void showFile(File file, String str) {
        ImageIcon icon;

        // Each call counts one more file in filesSent.
        filesSent++;
        // Names of 31 or more characters are cut to 31 by abbreviate.
        statusLabel.setText(new StringBuffer().append(Messages.getMessage("upload")).append(" ").append(abbreviate(file.getName(), 31)).toString());

        icon = loadScaledIcon(file.getAbsolutePath());
        // A width of -1 means the file could not be read as an image, so the last icon is cleared.
        if (icon != null && icon.getIconWidth() != -1) iconLabel.setIcon(icon);
        else iconLabel.setIcon(null);
    }

    public final boolean updateProgress(long curSent) {
        // The superclass stores transferredBytes and moves the bar first. The label reads that stored
        // value.
        super.updateProgress(curSent);
        transferredLabel.setText(new StringBuffer().append(formatSize(transferredBytes)).append(" ").append(Messages.getMessage("transferred")).toString());
        return running;
    }

    private void buildLayout() {
        contentPanel.setLayout(layout);
        // Panel widths follow frameWidth, so it must be set before this runs; 300 gives 295 for
        // the button strip and 288 for the content.
        buttonPanel.setMinimumSize(new Dimension(frameWidth - 5, 37));
        buttonPanel.setPreferredSize(new Dimension(frameWidth - 5, 37));
        contentPanel.setMinimumSize(new Dimension(frameWidth - 12, 97));
        contentPanel.setPreferredSize(new Dimension(frameWidth - 12, 97));
        iconLabel.setMinimumSize(iconSize);
        iconLabel.setPreferredSize(iconSize);
        iconLabel.setIconTextGap(0);
        statusLabel.setPreferredSize(new Dimension(200, 17));
        statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        totalLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        transferredLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        detailPanel.setLayout(detailLayout);
        detailPanel.setMinimumSize(new Dimension(220, 60));
        detailPanel.setPreferredSize(new Dimension(220, 60));
        iconPanel.setMinimumSize(new Dimension(288, 70));
        iconPanel.setPreferredSize(new Dimension(288, 70));
        // Row 1 of contentPanel is the bar-and-button strip, and row 0, added below, holds the
        // icon and detail text.
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Status panel
        if (System.getProperty("os.name").equals("Mac OS X")) {
            JPanel progressPanel = new JPanel();

            progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
            progressPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            progressPanel.add(progressBar);
            buttonPanel.add(progressPanel);
        }
        else buttonPanel.add(progressBar, null);
        buttonPanel.add(actionButton, null);
        contentPanel.add(iconPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // statusLabel, totalLabel and transferredLabel stack in rows 0 to 2 with 3 pixels below
        // each.
        detailPanel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
        detailPanel.add(totalLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        detailPanel.add(transferredLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        iconPanel.add(iconLabel, null);
        iconPanel.add(detailPanel, null);
        frame.getContentPane().add(contentPanel);
    }

    public final void setTotalBytes(long totalSize) {
        // This is the denominator of updateProgress; until it is set above zero the bar does not
        // move.
        this.totalSize = totalSize;
        totalLabel.setText(new StringBuffer().append(formatSize(totalSize)).append(" ").append(Messages.getMessage("total")).append(" ").toString());
    }

    private ImageIcon loadScaledIcon (String fileName) {
        Image iconImage;

        // The image is wrapped without checking that it decoded, and showFile tests its width
        // instead. Height -1 keeps the aspect ratio, so a 114x200 image becomes 57x100.
        if ((iconImage = frame.getToolkit().createImage(fileName)) != null)
            return new ImageIcon(iconImage.getScaledInstance(iconSize.width, -1, 0));
        return null;
    }
}
