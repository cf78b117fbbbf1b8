/*
 * Shows upload progress in a two-column grid, with right-aligned titles on the left and
 * left-aligned live values on the right, above a row holding the progress bar and the action
 * button. The constructor calls buildLayout, which a subclass may override to build a different
 * window. showFileName advances filesSent once per file, updateProgress refreshes the time, rate
 * and byte labels, and showCompletion reuses the remaining-time row to report the file count.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class UploadProgressPanel extends TransferDialog {
    public GridBagLayout layout = new GridBagLayout();
    public JLabel actionLabel = new JLabel();
    public JLabel elapsedLabel = new JLabel();
    public JLabel remainingLabel = new JLabel();
    public JLabel progressLabel = new JLabel();
    public JLabel remainingTitleLabel = new JLabel();
    public JLabel statusTitleLabel = new JLabel();
    public JLabel elapsedTitleLabel = new JLabel();

    /**
     * buildLayout runs here, after this class's label fields are created; an override in a
     * subclass runs before that subclass's own constructor body.
     */
    public UploadProgressPanel() {
        buildLayout();
    }

	/**
	 * Each call counts as one more file, so it must run once per file. The label reads like
	 * "name.jpg (3 of 10)", with totalFiles as the second number and the name shortened by
	 * abbreviate to a limit of 31.
	 */
	public void showFileName(String fileName) {
		filesSent++;
		StringBuffer label = new StringBuffer();
		label.append(abbreviate(fileName, 31));
        label.append(" (");
        label.append(filesSent);
        label.append(new StringBuffer().append(" ").append(Messages.getMessage("of")).append(" ").toString());
        label.append(totalFiles);
        label.append(")");
        statusLabel.setText(label.toString());
	}

    /**
     * dir 1 shows the localised download title and every other value the upload title; the value
     * is then passed on to the inherited handler.
     */
    public final void setDirection(int dir) {
        actionLabel.setText(dir == 1 ? new StringBuffer().append(Messages.getMessage("download")).append(":").toString() :
            new StringBuffer().append(Messages.getMessage("upload")).append(":").toString());
        super.setDirection(dir);
    }

    /**
     * Only the file's own name is shown, so fileName is ignored, and each call counts as another
     * file through showFileName.
     */
    public final void showFile(File file, String fileName) {
        showFileName(file.getName());
    }

    /**
     * Recomputes the elapsed time, the rate and the remaining time. For example, 5,000,000 bytes
     * after 10,000 ms gives 500,000 B/s, and with totalSize 15,000,000 the remaining time is 20,000
     * ms.
     */
    public boolean updateProgress(long bytesDone) {
        super.updateProgress(bytesDone);

        elapsedMillis = System.currentTimeMillis() - showTime;
        // When no time has passed, the rate from the previous call is kept, which avoids a
        // division by zero.
        if(elapsedMillis != 0) {
            bytesPerSecond = transferredBytes * 1000L / elapsedMillis;
        }
        // With no rate yet the remaining time is 0; if transferredBytes exceeds totalSize the
        // result is negative and is clamped to zero when formatted.
        remainingMillis = bytesPerSecond > 0 ? ((totalSize - transferredBytes) * 1000L) / bytesPerSecond : 0;
        elapsedLabel.setText(timeFormat.format(new Date(elapsedMillis)));
        StringBuffer buf = new StringBuffer();
        buf.append(timeFormat.format(new Date(remainingMillis < 0 ? 0 : remainingMillis)));
        buf.append(" ( at ");
        buf.append(formatSize(bytesPerSecond));
        buf.append("/s )");
        remainingLabel.setText(buf.toString());
        // totalText comes from setTotalBytes and already ends in a space.
        progressLabel.setText(new StringBuffer().append(formatSize(transferredBytes)).append(" of ").append(totalText).toString());

        return running;
    }

    /**
     * Grid rows: 0 holds the action title and file status, 1 the status title and byte count, 2
     * elapsed and 3 remaining time; row 4 stays empty, and row 5 spans both columns with the bar
     * and button.
     */
    public void buildLayout() {
        contentPanel.setLayout(layout);
        Dimension sz = new Dimension(340, 150);
        contentPanel.setMaximumSize(sz);
        contentPanel.setPreferredSize(sz);

        actionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        actionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.setPreferredSize(new Dimension(125, statusLabel.getHeight()));
        progressLabel.setHorizontalAlignment(SwingConstants.LEFT);
        progressLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        elapsedTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        elapsedTitleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        elapsedTitleLabel.setText(new StringBuffer().append(Messages.getMessage("mess.elapsed")).append(":").toString());
        remainingTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        remainingTitleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        remainingTitleLabel.setText(new StringBuffer().append(Messages.getMessage("mess.left")).append(":").toString());
        elapsedLabel.setHorizontalAlignment(SwingConstants.LEFT);
        elapsedLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        remainingLabel.setHorizontalAlignment(SwingConstants.LEFT);
        remainingLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        statusTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        statusTitleLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        statusTitleLabel.setText(new StringBuffer().append(Messages.getMessage("status")).append(":").toString());

        // add components

        contentPanel.add(statusLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(actionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 4, 0, 4), 0, 0));
        contentPanel.add(progressLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        if(UploadContext.isMac()) {
            // on Mac the progress bar gets its own panel with a top border
            JPanel progressPanel = new JPanel();
            progressPanel.setLayout(new BoxLayout(progressPanel,BoxLayout.X_AXIS));
            progressPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
            progressPanel.add(progressBar);
            buttonPanel.add(progressPanel);
        } else {
            buttonPanel.add(progressBar,  null);
        }
        // The action button follows the bar in the same button panel on every platform.
        buttonPanel.add(actionButton,  null);
        buttonPanel.setOpaque(false);
        contentPanel.add(elapsedTitleLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
        contentPanel.add(remainingTitleLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
        contentPanel.add(elapsedLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(remainingLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
        contentPanel.add(statusTitleLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(4, 0, 0, 4), 0, 0));
        contentPanel.setOpaque(false);
        frame.getContentPane().add(contentPanel);
        // The frame is slightly larger than the 340 by 150 content panel.
        frame.setSize(375, 161);
    }

    /**
     * Must precede updateProgress: totalSize drives the remaining-time estimate and totalText the
     * "of" total.
     */
    public final void setTotalBytes(long total) {
        totalSize = total;
        // Formatted once here, so updateProgress does not reformat the total on every call.
        totalText = new StringBuffer().append(formatSize(total)).append(" ").toString();
    }

    /**
     * Blanks the remaining-time title and reuses its value label for the count, such as "3 File(s)
     * Transferred" after three calls to showFileName.
     */
    public void showCompletion() {
        super.showCompletion();

        remainingTitleLabel.setText("");
        remainingLabel.setText(new StringBuffer().append(filesSent).append(" File(s) Transferred").toString());
    }
}
