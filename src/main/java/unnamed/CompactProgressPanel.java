/*
 * Shows upload progress in a narrow window that stacks the status line, a row with the bar and an
 * icon-only action button, and the size, elapsed and remaining lines in one centred column at a
 * slightly smaller font. The superclass constructor calls buildLayout, so this override builds the
 * frame before the formats set in this constructor exist. updateProgress recomputes the rate and
 * times from transferredBytes, totalSize and showTime on each call, and formatSize and abbreviate
 * supply the text.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

public final class CompactProgressPanel extends UploadProgressPanel {
    public CompactProgressPanel() {
        // The duration is formatted as a date counted from the epoch in GMT, so no zone offset
        // shifts it; hours wrap, so 3,725,000 ms shows as 02min 05sec.
        timeFormat = new SimpleDateFormat("mm'min' ss'sec'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    public final boolean updateProgress(long size) {
        super.updateProgress(size);

        elapsedMillis = System.currentTimeMillis() - showTime;
        elapsedLabel.setText(new StringBuffer().append(Messages.getMessage("mess.elapsed")).append(" ").append(timeFormat.format(new Date(elapsedMillis))).toString());
        // The rate keeps its previous value when no time has passed, which avoids dividing by
        // zero; 2,000,000 bytes after 4,000 ms gives 500,000 B/s.
        if(elapsedMillis != 0) {
            bytesPerSecond = transferredBytes * 1000L / elapsedMillis;
        }
        // With no rate yet the remaining time is 0, and a negative result, possible once more than
        // totalSize has been sent, is shown as zero below.
        remainingMillis = bytesPerSecond > 0 ? ((totalSize - transferredBytes) * 1000L) / bytesPerSecond : 0;
        StringBuffer timeString = new StringBuffer(new StringBuffer().append(Messages.getMessage("mess.left")).append(": ").toString());
        timeString.append(timeFormat.format(new Date(remainingMillis < 0 ? 0 : remainingMillis)));
        remainingLabel.setText(timeString.toString());
        progressLabel.setText(new StringBuffer().append(Messages.getMessage("status")).append(": ").append(formatSize(transferredBytes)).append(" ").append(Messages.getMessage("of")).append(" ").append(totalText).toString());

        return running;
    }

    public final void buildLayout() {

        // put content panel
        contentPanel.setLayout(new BoxLayout(contentPanel,BoxLayout.Y_AXIS));
        Dimension sz = new Dimension(230, 115);
        contentPanel.setMaximumSize(sz);
        contentPanel.setMinimumSize(sz);
        contentPanel.setPreferredSize(sz);

        buttonPanel.add(progressBar,  null);
        buttonPanel.add(actionButton,  null);
        buttonPanel.setOpaque(false);
        buttonPanel.setMaximumSize(new Dimension(230, 22));

        contentPanel.add(Box.createRigidArea(new Dimension(0,2)));
        contentPanel.add(statusLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0,2)));
        contentPanel.add(buttonPanel);
        contentPanel.add(Box.createRigidArea(new Dimension(0,2)));
        contentPanel.add(progressLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0,2)));
        contentPanel.add(elapsedLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0,2)));
        contentPanel.add(remainingLabel);

        frame.getContentPane().add(contentPanel);

        // set small font
        Font smallFont = contentPanel.getFont();
        // Labels given a null font fall back to their parent's font, so all four pick up the
        // one-point-smaller panel font.
        contentPanel.setFont(smallFont.deriveFont(Font.PLAIN, smallFont.getSize() - 1));
        statusLabel.setFont(null);
        progressLabel.setFont(null);
        remainingLabel.setFont(null);
        elapsedLabel.setFont(null);

        // centering
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        progressLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        remainingLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        elapsedLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        actionButton.setText("");
        // The icon is loaded from the classpath, so the image must be packaged with the classes.
        actionButton.setIcon(new ImageIcon(getClass().getResource("/images/x.jpg")));
        actionButton.setMargin(new Insets(0,0,0,0));

        progressBar.setForeground(Color.blue);
        progressBar.setMaximumSize(new Dimension(180, 15));
        progressBar.setMinimumSize(new Dimension(180, 15));
        progressBar.setPreferredSize(new Dimension(180, 15));
        progressBar.setFont(null);

        frame.setSize(230,120);
    }

    /**
     * Abbreviate a long file name
     */
    public final String abbreviate(String file, int maxSize) {
        // Names shorter than maxSize pass unchanged; longer ones keep 12 characters from each end,
        // so a 40-character name becomes 27 characters.
        if(file.length() < maxSize) return file;
        // shorten file
        StringBuffer buf = new StringBuffer();
        buf.append(file.substring(0, 12));
        buf.append("...");
        buf.append(file.substring(file.length() - 12, file.length()));
        return buf.toString();
    }

    /**
     * Divides by 1,048,576 and prints exactly two decimals in the default locale, so 5,242,880
     * bytes give 5.00MB and 500,000 give 0.48MB.
     */
    public final String formatSize(long size) {
        // get size in MB
        return new StringBuffer().append(numberFormat.format((float)size / (1024 * 1024))).append("MB").toString();
    }

    public final void showCompletion() {
        super.showCompletion();
        // Clears any text the inherited completion step put on the button, so it keeps showing
        // only its icon.
        actionButton.setText("");
    }
}
