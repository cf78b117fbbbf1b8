/*
 * Base of a transfer progress window, owning the frame, a progress bar counted 0 to 1000, a status
 * label and one action button. Subclasses lay out contentPanel and size the frame. The transfer
 * code calls updateProgress, whose return value, running, tells it whether to go on. Pressing the
 * button clears running, and after showCompletion the same button becomes an exit button.
 * detachContentPanel lets the panel be embedded elsewhere, after which setVisibleState no longer
 * shows the frame.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public abstract class TransferDialog implements ProgressListener {
    public boolean isDownload = false;

    public long bytesPerSecond;
    /**
     * showTime holds System.currentTimeMillis from the last setVisibleState(true).
     */
    public long elapsedMillis, remainingMillis, showTime;

    public boolean panelDetached;
    public String totalText = "";

    public long totalSize, transferredBytes, totalFiles, filesSent;

    public JFrame frame;

    /**
     * When true, hiding without cancellation switches the window to its finished state instead of
     * closing it.
     */
    public boolean completionShown = false;
    public boolean cancelled = false;
    public boolean buttonPressed = false;
    public JButton actionButton = new JButton();

    /**
     * Cleared by the action button. updateProgress returns it so the transfer can stop, and while
     * it stays true the close box is ignored.
     */
    public boolean running = true;
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public NumberFormat numberFormat;
    public JProgressBar progressBar = new JProgressBar();

    public JLabel statusLabel = new JLabel("Gathering data ...");
    public JPanel contentPanel = new JPanel();
    public Messages messages = new Messages();

    public int frameHeight, frameWidth;
    public JPanel buttonPanel = new JPanel();

    public TransferDialog () {
        frame = new JFrame();
        frame.setResizable(false);
        // The close box does nothing by itself. The window listener below decides what happens.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // In GMT a millisecond count such as 3723000 formats as 01:02:03 with no local offset
        // added.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        actionButton.setText(Messages.getMessage("cancel"));
        actionButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                onButtonPressed(event);
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent event) {
                // Closing is refused while running; afterwards it marks the dialog cancelled so
                // setVisibleState hides the frame rather than showing completion.
                if (!running) {
                    cancelled = true;
                    setVisibleState(false);
                }
            }
        });
        progressBar.setMaximumSize(new Dimension(200, 25));
        progressBar.setMinimumSize(new Dimension(200, 25));
        progressBar.setPreferredSize(new Dimension(200, 25));
        progressBar.setStringPainted(true);
        // The bar counts thousandths of the total, matching the per-mille value computed in
        // updateProgress.
        progressBar.setMaximum(1000);
    }

    public void setDirection(final int direction) {
        // 1 selects the download direction
        if (direction == 1) {
            isDownload = true;
            frame.setTitle(Messages.getMessage("title.download"));
        }
        else frame.setTitle(Messages.getMessage("title.upload"));
    }

    public final void onButtonPressed(ActionEvent event) {
        running = false;
        buttonPressed = true;

        // Only the button left by showCompletion carries the Exit command. During the transfer the
        // command is cancel, so a press stops the transfer without setting cancelled.
        if (event.getActionCommand().equals("Exit")) {
            cancelled = true;
        }
        setVisibleState(false);
    }

    public boolean updateProgress(long curSent) {
        int perMille;
        transferredBytes = curSent;

        // Per-mille of the total: 250 of 1000 bytes gives 250. A zero total is skipped to avoid
        // dividing by zero, and a zero result leaves the bar as it was.
        if (totalSize > 0 && (perMille = (int) (transferredBytes * 1000L / totalSize)) > 0) {
            progressBar.setValue(perMille);
        }
        return running;
    }

    public String formatSize(long size) {
        // Above 10000000 bytes it gives whole megabytes of 1000000, above 10240 whole kilobytes of
        // 1024, and otherwise the byte count: 20480 gives 20 followed by the kb message.
        return size > 10000000 ? new StringBuffer().append(Long.toString(size/1000000)).append(Messages.getMessage("mb")).toString() : size > 10240 ? new StringBuffer().append(Long.toString(size/1024)).append(Messages.getMessage("kb")).toString() : new StringBuffer().append(Long.toString(size)).append(" ").append(Messages.getMessage("bytes")).toString();
    }

    public final void setVisibleState(boolean state) {
        if (state) {
            // A detached panel is shown in another container, so the frame stays hidden.
            if (!panelDetached) frame.setVisible(state);

            showTime = System.currentTimeMillis();
            cancelled = false;
            // Restores the transfer-time command after an earlier completion set it to Exit.
            actionButton.setActionCommand("cancel");
        }
        else if (completionShown && (!cancelled)) {
            showCompletion();
        }
        else frame.setVisible(state);
    }

    public void showCompletion() {
        StringBuffer titleStringBuf = new StringBuffer();

        titleStringBuf.append(Messages.getMessage(isDownload ? "download" : "upload"));
        titleStringBuf.append(" ");

        // If running is still true the transfer ended on its own, and the bar is forced to full.
        if (running) {
            updateProgress(totalSize);
            titleStringBuf.append("Completed");
            statusLabel.setText(Messages.getMessage("completed"));
        }
        else {
            titleStringBuf.append("Cancelled");
            statusLabel.setText(Messages.getMessage("cancelled"));
        }
        // Label and frame title both end up as the direction message followed by Completed or
        // Cancelled.
        statusLabel.setText(titleStringBuf.toString());

        actionButton.setText(new StringBuffer().append(" ").append(Messages.getMessage("exit")).append(" ").toString());
        // With Exit as the command, the next press marks the dialog cancelled, so the following
        // hide really closes it.
        actionButton.setActionCommand("Exit");

        frame.setTitle(titleStringBuf.toString());
    }

    public String abbreviate(String str, int len) {
        if (str.length() < len) return str;
        StringBuffer sb = new StringBuffer();

        // A string at least len long keeps its first 14 and last 14 characters joined by an
        // ellipsis, giving 31 characters.
        sb.append(str.substring(0, 14));
        sb.append("...");
        sb.append(str.substring(str.length() - 14, str.length()));
        return sb.toString();
    }

    public final JPanel detachContentPanel() {
        if (frame != null) {
            frame.getContentPane().remove(contentPanel);
        }
        // Recorded so that later setVisibleState(true) calls leave the frame hidden.
        panelDetached = true;
        return contentPanel;
    }

    public final void positionWindow(String align) {
        int x = 0, y =0;

        // Null leaves the frame where it is, and TL also returns without moving it.
        if (align == null) return;
        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Dimension frameDim = frame.getSize();
        Rectangle maxWindowBounds = graphicsEnvironment.getMaximumWindowBounds();

        // Matching is case-insensitive over TL, TR, BL, BR, CENTER or an explicit (x,y) pair.
        align = align.toUpperCase();
        if (align.equals("TL")) return;
        else if (align.equals("TR")) x = maxWindowBounds.width - frameDim.width;
        else if (align.equals("BL")) y = maxWindowBounds.height - frameDim.height;
        else if (align.equals("BR")) {
            y = maxWindowBounds.height - frameDim.height;
            x = maxWindowBounds.width - frameDim.width;
        }
        else if (align.equals("CENTER")) {
            Point maxCenter = graphicsEnvironment.getCenterPoint();
            Point centerFrame = new Point(frameDim.width/2, frameDim.height/2);

            // Half the frame size is subtracted from the screen centre, so a 300x151 frame on a
            // centre of (640,400) lands at (490,325).
            x = maxCenter.x - centerFrame.x;
            y = maxCenter.y - centerFrame.y;
        }
        else {
            // A bad pair is swallowed: (10,abc) parses x as 10, then fails and leaves y at 0,
            // placing the frame at (10,0).
            if (align.startsWith("(") && align.endsWith(")")) {
                try {
                    String str = align.substring(1, align.length() - 1);
                    String [] values = str.split(",");
                    x = Integer.parseInt(values[0]);
                    y = Integer.parseInt(values[1]);
                }
                catch (Exception e) {}
            }
        }
        // Unrecognised strings reach here with x and y still 0, so the frame moves to the origin.
        frame.setLocation(x, y);
    }
}
