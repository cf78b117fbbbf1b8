package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Stand-in for the old com.sun JPEG codec, which later JDKs dropped: only the members the applet
 * calls, handing the work on to ImageIO's JPEG writer.
 */
public class JPEGCodec {
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
