package unnamed;

import java.awt.Dimension;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * Plain progress window: the file name, the bytes sent of the total, and the bar with its button.
 */
public final class SimpleMonitor extends TransferDialog {
    public JLabel progressLabel = new JLabel();

    public SimpleMonitor() {
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setPreferredSize(new Dimension(280, 80));
        statusLabel.setAlignmentX(0.5f);
        progressLabel.setAlignmentX(0.5f);
        buttonPanel.add(progressBar, null);
        buttonPanel.add(actionButton, null);
        contentPanel.add(statusLabel);
        contentPanel.add(progressLabel);
        contentPanel.add(buttonPanel);
        frame.getContentPane().add(contentPanel);
        frame.setSize(300, 120);
    }

    public final void setTotalBytes(long total) {
        totalSize = total;
        totalText = formatSize(total);
    }

    public final void showFile(File file, String fileName) {
        filesSent++;
        statusLabel.setText(abbreviate(file.getName(), 31));
    }

    public final boolean updateProgress(long curSent) {
        super.updateProgress(curSent);
        progressLabel.setText(new StringBuffer().append(formatSize(transferredBytes)).append(" ").append(Messages.getMessage("of")).append(" ").append(totalText).toString());
        return running;
    }
}
