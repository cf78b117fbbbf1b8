package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Re-encodes images and carries the APP0 and APP1 segments captured from the source file into the
 * written JPEG. The segments are kept on the instance between readImage and the write calls.
 */
public final class JpegScaler extends ImageScaler {
    public ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    public byte[] jpegBytes = null;
    public byte[] app1Segment = null;
    public byte[] app0Segment = null;

    public JpegScaler() {
        System.out.println("using ScaleUtilExt");
    }

    public final BufferedImage readImage(File sourceFile) throws Exception {
        BufferedImage image = super.readImage(sourceFile);
        // look for app segments in the source file
        if(image != null) {
            // buffered, as the scan reads up to the whole file a byte at a time
            InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));

            // read markers
            int last = -1;
            int ch;
            // Bytes are consumed one at a time. Scanning stops once both segment fields are set;
            // they are cleared first so that each file carries only its own segments.
            app1Segment = app0Segment = null;
            while((app1Segment == null || app0Segment == null) && (ch = in.read()) != -1) {
                // 0xFF 0xE1 is the JPEG APP1 marker; its length field follows directly.
                if(last == 0xff && ch == 0xe1 && app1Segment == null) {
                    app1Segment = readSegment(in);
                }
                else if(last == 0xff && ch == 0xe0 && app0Segment == null) {
                    app0Segment = readSegment(in);
                }
                else if(last == 0xff && ch == 0xf2 && app0Segment == null) {
                    System.out.println("HAS IPTC MARKER");
                }
                last = ch;
            }
            in.close();
        }

        return image;
    }

    /**
     * Extract segment data
     */
    private static byte[] readSegment(InputStream in) throws IOException {
        // read length, 16 bit
        byte[] segmentData = new byte[(in.read() << 8) + in.read() - 2];
        // The length counts its own two bytes, hence the -2: 0x01 0x10 gives 272 - 2 = 270 data
        // bytes.
        int read = in.read(segmentData, 0, segmentData.length);
        // A single read that comes back short yields null, so a partial segment is never stored.
        if(read == segmentData.length) {
            return segmentData;
        }

        return null;
    }

    /**
     * Encodes with the com.sun JPEG codec at jpegQuality into outputBuffer. saveFile then adds the
     * captured segment, and the buffer is cleared so the next image starts empty.
     */
    public final boolean writeJpeg(File destinationFile, BufferedImage image) throws Exception {
        System.out.println("JPEG using scale util");

        // encode image into the buffer using the jpeg encoder, from empty even after a failed write
        outputBuffer.reset();
        BufferedOutputStream out = new BufferedOutputStream(outputBuffer);
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
        param.setQuality(jpegQuality, false);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(image);

        // create stream with app segments
        saveFile(destinationFile);

        // reset buffer
        outputBuffer.reset();

        return true;
    }

    public final boolean writeImage(File destinationFile, BufferedImage image) throws Exception {
        // Only an extension equal to "jpg" takes the ImageIO path; every other name goes to the
        // superclass.
        String ext = extension(destinationFile.getName());

        if(ext.equals("jpg")) {
            try {
                // write image to outputBuffer, from empty even after a failed write
                outputBuffer.reset();
                Iterator writers = ImageIO.getImageWritersByFormatName("jpg");
                // Takes the first registered JPEG writer. With none, next() throws
                // NoSuchElementException, which the catch below does not handle.
                ImageWriter writer = (ImageWriter)writers.next();
                ImageOutputStream ioStream = ImageIO.createImageOutputStream(outputBuffer);
                writer.setOutput(ioStream);
                writer.write(image);
                writer.dispose();
                ioStream.close();

                // create stream with app segments
                saveFile(destinationFile);

                // reset buffer
                outputBuffer.reset();
                return true;
            }
            catch(NullPointerException e) {
                e.printStackTrace();
                return false;
            }

        }
        else {
            return super.writeImage(destinationFile, image);
        }
    }

    /**
     * Save to file
     */
    private void saveFile(File destinationFile) throws Exception {
        // From here on jpegBytes holds the encoded file; replaceSegment and insertSegment each
        // swap it for a new array.
        jpegBytes = outputBuffer.toByteArray();
        // replace or insert APP1 segment
        if(app1Segment != null) {
            // An APP1 segment already written by the encoder is replaced; otherwise one is
            // inserted right after SOI and the APP0 segment that must come first.
            if(!replaceSegment(0xff, 0xe1, app1Segment)) {
                insertSegment(0xff, 0xe1, app1Segment);
            }
        }
        if(app0Segment != null) {
            if(replaceSegment(0xff, 0xe0, app0Segment)) {
                app0Segment = null;
            }
        }

        // save file
        FileOutputStream out = new FileOutputStream(destinationFile);
        try {
            out.write(jpegBytes);
        }
        finally {
            out.close();
        }
    }

    /**
     * Insert a segment into jpeg byte array
     */
    private void insertSegment(int bit1, int bit2, byte[] segmentData) throws IOException {
        // write segment at start, after SOI and an APP0 segment there
        int start = 2;
        if((jpegBytes[2] & 0xff) == 0xff && (jpegBytes[3] & 0xff) == 0xe0) {
            start += 2 + ((jpegBytes[4] & 0xff) << 8) + (jpegBytes[5] & 0xff);
        }
        ByteArrayOutputStream destination = new ByteArrayOutputStream();
        destination.write(jpegBytes, 0, start); // SOI marker and APP0
        // write marker
        destination.write(bit1);
        destination.write(bit2);
        // write length
        int length = segmentData.length + 2;
        // Big-endian length including its own two bytes, e.g. 270 data bytes give 0x01 0x10.
        destination.write(length >> 8);
        destination.write(length & 0xff);
        // write data
        destination.write(segmentData, 0, segmentData.length);
        destination.write(jpegBytes, start, jpegBytes.length - start);
        jpegBytes = destination.toByteArray();
    }

    /*
      Replace segment of same type, if it exists
     */
    private boolean replaceSegment(int bit1, int bit2, byte[] segmentData) throws IOException {
        // find segment
        int len = jpegBytes.length - 1;
        // len stops one short of the end so that index+1 stays in bounds.
        for (int index=0; index < len; index++) {
            if((jpegBytes[index+1] & 0xff) == bit2 && (jpegBytes[index] & 0xff) == bit1) {
                // read segment size, which counts its own two bytes
                int segmentSize = ((jpegBytes[index + 2] & 0xff) << 8) + (jpegBytes[index + 3] & 0xff);
                // replace segment
                ByteArrayOutputStream destination = new ByteArrayOutputStream();
                // copy all bytes before segment
                destination.write(jpegBytes, 0, index);
                // write new segment
                destination.write(bit1);
                destination.write(bit2);
                int newSegmentLength = segmentData.length + 2;
                destination.write(newSegmentLength >> 8);
                destination.write(newSegmentLength & 0xff);
                destination.write(segmentData, 0, segmentData.length);
                // write remaining bytes
                int rest = index + 2 + segmentSize;
                destination.write(jpegBytes, rest, jpegBytes.length - rest);
                jpegBytes = destination.toByteArray();
                return true;
            }
        }

        return false; // no segment found
    }
}
