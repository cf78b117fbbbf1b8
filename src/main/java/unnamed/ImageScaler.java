/*
 * Produces resized, watermarked or grayscale copies of image files in a temporary folder and
 * returns the list to upload in place of the originals. filterFiles reads numbered
 * img_max_width[n]/img_max_height[n] pairs and runs processFiles once per pair, falling back to
 * the unnumbered keys. processFiles sends each file through processFile, which recurses into
 * folders, reads the image, sizes it with computeScaledSize and writes it with writeImage or
 * writeJpeg. setParams must run first, since it sets quality, grayscale, unscaled uploads, output
 * type and the watermark. results, tempDir, progress and the inherited failed flag are shared
 * across passes; results gathers output folders plus originals left unprocessed.
 */
package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageScaler extends UploadContext {
    /**
     * -1 on a side means that side has no limit; filterFiles sets it at the start of each pass.
     */
    public Dimension maxSize = new Dimension();
    public List results;
    /**
     * Set by computeScaledSize and consumed right after it by processFile, so the two calls must
     * stay paired.
     */
    public AffineTransform scaleTransform;
    public boolean jpegQualitySet, hasWatermark, useSizeFolder = false,
            uploadUnscaled = false;
    public int passIndex = 0;
    /**
     * Either the watermark text (a String) or a fully loaded Image, depending on setParams.
     */
    public Object watermark;
    /**
     * Between 0 and 1; used only by writeJpeg.
     */
    public float jpegQuality = 1.0F;
    public boolean grayscale = false;
    public boolean noResizeWatermark = false;
    /**
     * outputType overrides the written format; baseOutputDir is the folder each pass builds its
     * size folder under.
     */
    public String outputType, baseOutputDir;

    public ImageScaler() {
        // Captures the inherited temp folder at construction; processFiles restores tempDir to it
        // after every pass.
        this.baseOutputDir = this.tempDir;
    }

    // Runs one scaling pass per img_max_width[n]/img_max_height[n] pair
    public final List filterFiles(List files) {
        System.currentTimeMillis();

        // With uploadUnscaled, the originals go into results first and size folders are forced on.
        this.results = new ArrayList(files.size() * 2);

        if (this.uploadUnscaled) {
            this.useSizeFolder = true;
            this.results.addAll(files);
        }

        try {
            // Stops at the first index whose width and height are both missing or empty. For
            // example, img_max_width[0]=640 with img_max_height[0]=480, followed by no index 1,
            // gives one pass into a folder named 640X480.
            for (this.passIndex = 0;; this.passIndex += 1) {
                String maxWidth = this.params.getParam("img_max_width[" + this.passIndex + "]");
                String maxHeight = this.params.getParam("img_max_height[" + this.passIndex + "]");

                // Only index 0 falls back to the plain keys, and that case uses no size folder
                // unless uploadUnscaled forced one.
                if (this.passIndex == 0) {
                    if (((maxWidth == null) || (maxWidth.equals(""))) && ((
                            maxHeight == null) || (maxHeight.equals("")))) {
                        maxWidth = this.params.getParam("img_max_width");
                        maxHeight = this.params.getParam("img_max_height");
                    } else {
                        this.useSizeFolder = true;
                    }
                }

                // Anything not a number throws NumberFormatException, which silently ends all
                // passes and returns the results gathered so far.
                this.maxSize.width = (
                        maxWidth != null ?
                                (!maxWidth.equals("")) ?
                                        Integer.parseInt(maxWidth.trim()) : -1 : -1);

                this.maxSize.height = (
                        maxHeight != null ?
                                (!maxHeight.equals("")) ?
                                        Integer.parseInt(maxHeight.trim()) : -1 : -1);

                if ((this.maxSize.height == -1) && (this.maxSize.width == -1))
                    break;
                processFiles(files);
            }

            // Without any size limit, watermarking or grayscale still needs one pass
            if ((this.passIndex == 0) &&
                    ((this.hasWatermark) || (this.grayscale))) {
                processFiles(files);
            }
        } catch (NumberFormatException numberFormatException) {
        }

        System.currentTimeMillis();

        return this.results;
    }

    /**
     * failed is not reset here, so after a failure the remaining files of every pass are sent as
     * they are. tempDir is restored at the end so the next pass builds its folder from the base.
     */
    private void processFiles(List files) {
        // The default message gains a pass number only from the second pass on, and only with size
        // folders.
        this.message = this.params.getParam("scale_message");
        if ((this.message == null) || (this.message.equals(""))) {
            this.message = (Messages.getMessage("mess.scale") +
                    "\n");
            this.message += Messages.getMessage("mess.wait") + "\n";

            if ((this.useSizeFolder) && (this.passIndex > 0)) {
                this.message += "Pass " +
                        Integer.valueOf(this.passIndex + 1) + "\n";
            }
        }
        showProgress();
        this.progressTimer.start();
        Iterator iterator = files.iterator();

        // Each size gets its own folder, named like 640X480
        if (this.useSizeFolder) {
            // With only a width of 800 the folder is "800X"; with only a height of 480 it is
            // "480".
            this.tempDir = (this.baseOutputDir + File.separator);
            if (this.maxSize.width > 0) {
                this.tempDir = (this.tempDir + this.maxSize.width + "X");
            }
            if (this.maxSize.height > 0) {
                this.tempDir += this.maxSize.height;
            }
            this.tempDir += File.separator;
        }

        File outputDir = new File(this.tempDir);
        // mkdirs runs only when the folder is missing, and only then is tempDir switched to its
        // absolute path.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
            this.tempDir = outputDir.getAbsolutePath();
        }
        // The output folder itself, not each file written into it, is what lands in results.
        this.results.add(outputDir);

        while (iterator.hasNext()) {
            File file = (File) iterator.next();

            // A file that was not processed is uploaded as it is; the contains check avoids adding
            // it twice when uploadUnscaled or an earlier pass already listed it.
            if (processFile(file)) continue;
            if (this.results.contains(file)) {
                continue;
            }
            this.results.add(file);
        }

        this.dialog.setVisible(false);
        this.progressTimer.stop();
        this.progress = 0;
        this.tempDir = this.baseOutputDir;
    }

    // Returns true when the file was handled and a processed copy written
    public final boolean processFile(File file) {
        // A false return tells the caller to upload the original file.
        if (this.failed) {
            return false;
        }

        // Folders are mirrored under the temp folder and processed recursively, skipping "." and
        // "..". The folder counts as handled even if some children were added as originals.
        if (file.isDirectory()) {
            if ((file.getName().equals(".")) ||
                    (file.getName().equals(".."))) {
                return false;
            }

            File targetDir = new File(tempPath(file.getName()));
            targetDir.mkdirs();

            File[] children = file.listFiles();
            // A folder that cannot be listed is left to upload as it is
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                File child = children[i];

                if (processFile(child)) continue;
                if (this.results.contains(child)) {
                    continue;
                }
                this.results.add(child);
            }

            return true;
        }

        String absolutePath = file.getAbsolutePath();

        // Files whose type the MIME map doesn't know are left unprocessed.
        String contentType = this.mimeMap.getContentTypeFor(absolutePath);
        if (contentType == null) {
            return false;
        }

        boolean isJpeg = false;

        String targetPath = tempPath(absolutePath);

        // GIF images are written out as JPEG
        String ext = extension(file.getName());
        // "pic.gif" becomes "pic.jpg" in the temp path, matching writeImage's choice of JPEG for
        // gif.
        if ((ext != null) && (ext.equals("gif"))) {
            targetPath = targetPath.substring(0, targetPath.length() -
                    ext.length()) +
                    "jpg";
        }
        if (contentType.equals("image/jpeg")) {
            isJpeg = true;
        }
        try {
            BufferedImage image = readImage(file);
            if (image == null) {
                return false;
            }

            Dimension size = new Dimension(image
                    .getWidth(), image.getHeight());

            // A -1 side always compares as exceeded, so with one limit set every image enters this
            // branch. computeScaledSize returning null then marks an image that needs no
            // shrinking.
            if (((size.height > this.maxSize.height) ||
                    (size.width > this.maxSize.width)) && (
                    (this.maxSize.height != -1) || (this.maxSize.width != -1))) {
                Dimension scaledSize = computeScaledSize(size);

                // With no scaling, an image without a watermark is left as it is, and one with a
                // watermark is written watermarked at full size.
                if (scaledSize == null) {
                    if (!this.hasWatermark) {
                        return false;
                    }
                    File watermarkedFile = createTempFile(targetPath);
                    if (this.hasWatermark) {
                        applyWatermark(image);
                        return writeImage(watermarkedFile, image);
                    }
                }

                File scaledFile = createTempFile(targetPath);

                // BufferedImage can't be built with TYPE_CUSTOM, so such sources are scaled into
                // an ARGB image.
                BufferedImage scaledImage = new BufferedImage(
                        scaledSize.width, scaledSize.height,
                        image.getType() != BufferedImage.TYPE_CUSTOM ?
                                image.getType() : BufferedImage.TYPE_INT_ARGB);

                AffineTransformOp scaleOp =
                        new AffineTransformOp(this.scaleTransform, AffineTransformOp.TYPE_BILINEAR);

                scaleOp.filter(image, scaledImage);

                if (this.hasWatermark) {
                    applyWatermark(scaledImage);
                }

                if (this.grayscale) {
                    toGrayscale(scaledImage);
                }

                // Custom quality applies only to JPEG sources when jpeg_quality was given. A
                // failed ImageIO write leaves the remaining files as they are.
                if ((this.jpegQualitySet) && (isJpeg)) {
                    writeJpeg(scaledFile, scaledImage);
                } else {
                    if (!writeImage(scaledFile, scaledImage)) {
                        this.failed = true;
                        return false;
                    }
                }
                // Only scaled images advance the progress count.
                this.progress += 1;
                return true;
            } else {
                // The image is within limits. Watermarking takes precedence over grayscale, and
                // only one of them is applied. With neither, a copy is written only if an output
                // type forces re-encoding; otherwise the original is used.
                File targetFile = createTempFile(targetPath);
                if (this.hasWatermark) {
                    applyWatermark(image);
                    return writeImage(targetFile, image);
                }

                if (this.grayscale) {
                    toGrayscale(image);
                    return writeImage(targetFile, image);
                }

                if (this.outputType == null) {
                    return false;
                }
                return writeImage(targetFile, image);
            }
        } catch (IOException ioException) {
            System.err.println("IOException in DNDPlus");
            this.failed = true;
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            System.err.println(file.getName());
        }
        return false;
    }

    // Returns null when no scaling is needed or allowed
    public final Dimension computeScaledSize(Dimension size) {
        if (this.noResizeWatermark) {
            return null;
        }
        // The limiting side is chosen as follows. If only width is limited, width decides. If both
        // limits are exceeded, the side furthest over its limit decides. Otherwise whichever side is
        // over decides.
        // Example: 1600x1200 with 800x800 gives scale 0.5 and 800x600. A zero width marks the run
        // failed.
        float aspectRatio = (float) size.width / size.height;
        float maxExtent;
        float currentExtent;
        if (aspectRatio != 0) {
            if (this.maxSize.width != -1) {
                if (this.maxSize.height == -1) {
                    maxExtent = this.maxSize.width;
                    currentExtent = size.width;
                } else if (size.width > this.maxSize.width) {
                    if (size.height > this.maxSize.height) {
                        if ((float) size.width / this.maxSize.width >
                                (float) size.height / this.maxSize.height) {
                            maxExtent = this.maxSize.width;
                            currentExtent = size.width;
                        } else {
                            maxExtent = this.maxSize.height;
                            currentExtent = size.height;
                        }
                    } else {
                        maxExtent = this.maxSize.width;
                        currentExtent = size.width;
                    }
                } else {
                    maxExtent = this.maxSize.height;
                    currentExtent = size.height;
                }
            } else {
                maxExtent = this.maxSize.height;
                currentExtent = size.height;
            }
        } else {
            this.failed = true;
            return null;
        }
        // A scale above 1 means the image already fits on the deciding side, so it is never
        // enlarged. For example, a width-only limit of 800 on a 1000x500 image gives 0.8 and
        // 800x400.
        float scale = maxExtent / currentExtent;

        if (scale > 1.0D) {
            return null;
        }
        this.scaleTransform = AffineTransform.getScaleInstance(scale, scale);

        Dimension scaledSize = new Dimension(
                (int) (size.width * scale),
                (int) (size.height * scale));

        // Very thin images are clamped: 4000x3 limited to width 100 gives a height of 0.075,
        // truncated to 0 and raised to 1.
        if (scaledSize.width == 0) {
            scaledSize.width = 1;
        }
        if (scaledSize.height == 0) {
            scaledSize.height = 1;
        }
        return scaledSize;
    }

    // Text watermarks are tiled over the image; image watermarks sit at the bottom centre
    private void applyWatermark(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();

        Graphics2D graphics =
                (Graphics2D) image.getGraphics();
        if ((this.watermark instanceof String)) {
            // The font size follows the image width per character, clamped to 20–36. For example,
            // 600 px and 10 characters give 60, clamped to 36.
            int charWidth = width / ((String) this.watermark)
                    .length();

            int fontSize = Math.max(Math.min(charWidth, 36), 20);
            Font font = new Font("roman", Font.BOLD, fontSize);

            int opacity = 140;
            // A missing or unparsable watermark.opacity keeps the alpha at 140.
            String opacitySetting = this.params.getParam("watermark.opacity");
            try {
                opacity = Integer.parseInt(opacitySetting);
            } catch (NumberFormatException numberFormatException) {
            }

            graphics.setColor(
                    new Color(255, 255, 255, opacity));
            graphics.setFont(font);
            FontMetrics metrics = graphics.getFontMetrics();
            int lineHeight = metrics.getHeight() + 5;
            int textWidth = metrics.stringWidth((String) this.watermark) + 5;

            // Rows and columns are at least 75 px apart, even for short text.
            int rowStep = Math.max(75, lineHeight * 5);
            int columnStep = Math.max(75, textWidth * 2);

            if (textWidth > width) {
                font = new Font("roman", Font.BOLD, --fontSize);
                graphics.setFont(font);
            }

            int row = 0;
            // Rows start below the first text height; the half-width shift on odd rows staggers
            // the tiles.
            for (int y = fontSize + 10; y < height; y += rowStep) {
                int x = fontSize;

                // Every other row is shifted by half the text width
                if (row % 2 == 1) {
                    x -= textWidth / 2;
                }
                row++;
                for (; x < width; x += columnStep) {
                    graphics.drawString((String) this.watermark, x, y);
                }
            }
        } else {
            Image watermarkImage = (Image) this.watermark;
            // Sits at the bottom edge, centred horizontally, with both offsets clamped to 0 when
            // the watermark is larger than the image.
            int top = Math.max(
                    image.getHeight() -
                            watermarkImage.getHeight(this.parentComponent), 0);
            int left = Math.max((image
                    .getWidth() - watermarkImage
                    .getWidth(this.parentComponent)) / 2, 0);

            graphics.drawImage((Image) this.watermark, left, top, null);
        }
    }

    /**
     * Converts the image's pixels through the gray color space, changing the caller's image in
     * place.
     */
    public static void toGrayscale(BufferedImage img) {
        ColorConvertOp cop = new ColorConvertOp(
                ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

        cop.filter(img, img);
    }

    /**
     * Reads the scaling options after the inherited parameters are set up.
     */
    public final void setParams(AppletSettings settings) {
        super.setParams(settings);

        String jpegQ = settings.getParam("jpeg_quality");
        try {
            if (jpegQ != null) {
                this.jpegQuality = Float.parseFloat(jpegQ);

                // An out-of-range value such as "1.5" becomes 0.75 and still counts as set; an
                // unparsable value leaves quality unset.
                if ((this.jpegQuality > 1.0F) || (this.jpegQuality < 0.0F)) {
                    this.jpegQuality = 0.75F;
                }
                this.jpegQualitySet = true;
            }
        } catch (NumberFormatException numberFormatException) {
            this.jpegQualitySet = false;
        }

        String str = settings.getParam("grayscale");
        if (str != null) {
            // Only "yes" or "1" enables grayscale; any other given value disables it.
            this.grayscale = ((str.equals("yes")) || (str.equals("1")));
        }

        if ((settings.getParam("upload_unscaled") != null) &&
                (settings.getParam("upload_unscaled").equals("yes"))) {
            this.useSizeFolder = true;
            this.uploadUnscaled = true;
        }

        this.outputType = settings.getParam("img_output_type");

        // The watermark is either an image URL or plain text
        String watermarkText = settings.getParam("watermark");
        if ((watermarkText != null) && (!watermarkText.equals(""))) {
            this.hasWatermark = true;
            Object obj = null;

            if (isUrl(watermarkText)) {
                // The image is loaded and waited for before setParams returns. Any failure leaves
                // the watermark null and off.
                try {
                    obj = this.parentComponent
                            .getToolkit()
                            .getImage(
                                    new URL(watermarkText));

                    MediaTracker tracker =
                            new MediaTracker(
                                    this.parentComponent);
                    tracker.addImage((Image) obj, 0);
                    tracker.waitForID(0);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    obj = null;
                    this.hasWatermark = false;
                }
            } else {
                obj = watermarkText;
            }
            this.watermark = obj;

            // With watermark.noresize, computeScaledSize never scales, so watermarked images keep
            // their size.
            this.noResizeWatermark = (settings
                    .isEnabled("watermark.noresize"));
        }
    }

    /**
     * Picks the first ImageIO reader for the MIME type found from the file name, and reads only
     * the first image. The reader and stream are released even if the read throws. No reader, or a
     * NullPointerException, gives null, which processFile treats as not an image.
     */
    public BufferedImage readImage(File file)
            throws Exception {
        try {
            String contentType = this.mimeMap.getContentTypeFor(file.getName());
            Iterator readers = ImageIO.getImageReadersByMIMEType(contentType);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = (ImageReader) readers.next();
            ImageInputStream input =
                    ImageIO.createImageInputStream(file);
            reader.setInput(input, true);
            BufferedImage image;
            try {
                image = reader.read(0);
            } finally {
                reader.dispose();
                input.close();
            }
            return image;
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
        return null;
    }

    /**
     * The format is outputType if set, otherwise jpg for a .gif name, otherwise the file's
     * extension. With no writer for that format, next() throws NoSuchElementException, which
     * reaches processFile's general catch.
     */
    public boolean writeImage(File file, BufferedImage image) throws Exception {
        try {
            String ext = extension(file.getName());

            String formatName = this.outputType != null ?
                    this.outputType :
                    (ext
                            .equals("gif")) ?
                            "jpg" :
                            ext;

            Iterator writers = ImageIO.getImageWritersByFormatName(formatName);

            ImageWriter writer = (ImageWriter) writers.next();

            ImageOutputStream output =
                    ImageIO.createImageOutputStream(file);
            writer.setOutput(output);

            try {
                writer.write(image);
            } finally {
                writer.dispose();
                output.close();
            }
            return true;
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
        return false;
    }

    /**
     * Encodes with the configured jpegQuality. The false flag passed with it leaves the
     * quantisation tables non-baseline-forced. Returns true whenever no exception is thrown.
     */
    public boolean writeJpeg(File file, BufferedImage image)
            throws Exception {
        BufferedOutputStream output =
                new BufferedOutputStream(
                        new FileOutputStream(file));
        JPEGImageEncoder encoder =
                JPEGCodec.createJPEGEncoder(output);

        JPEGEncodeParam encodeParam =
                encoder
                        .getDefaultJPEGEncodeParam(image);

        encodeParam.setQuality(this.jpegQuality, false);

        encoder.setJPEGEncodeParam(encodeParam);

        encoder.encode(image);
        output.close();
        return true;
    }
}
