package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;

class ImageFilterTest {
    // A w x h red JPEG, 72 dpi, with an APP1 segment ("Exif\0\0" + note) inserted after its APP0
    static File jpeg(File file, int w, int h, String note) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 40, 40));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] bytes = out.toByteArray(), exif = ("Exif\0\0" + note).getBytes("ISO-8859-1");
        bytes[13] = 1; // JFIF density 72 dpi
        bytes[15] = bytes[17] = 72;
        out.reset();
        out.write(bytes, 0, 20);
        out.write(new byte[] { (byte) 0xff, (byte) 0xe1, 0, (byte) (exif.length + 2) });
        out.write(exif);
        out.write(bytes, 20, bytes.length - 20);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    void droppedImagesArriveScaledGrayWatermarkedWithTheirOwnExif() throws Exception {
        AppletHarness harness = AppletHarness.start("scale_images=yes", "img_max_width=800", "watermark=SAMPLE", "grayscale=yes", "jpeg_quality=0.9", "translate_path=yes");
        try {
            File photos = harness.dir.resolve("in/photos").toFile();
            jpeg(new File(photos, "a.jpg"), 1600, 1200, "camera one");
            jpeg(new File(photos, "b.jpg"), 1000, 1000, "camera two");
            ImageIO.write(ImageIO.read(new File(photos, "b.jpg")), "gif", new File(photos, "c.gif"));
            harness.drop(photos);

            File a = new File(harness.uploads, "photos/a.jpg"), b = new File(harness.uploads, "photos/b.jpg");
            BufferedImage image = ImageIO.read(a);
            assertEquals(800, image.getWidth());
            assertEquals(600, image.getHeight());
            assertTrue(text(a).contains("Exif\0\0camera one"));
            assertTrue(text(b).contains("Exif\0\0camera two"));
            assertFalse(text(b).contains("camera one"));
            int brightest = 0;
            for (int y = 0; y < 600; y += 2) {
                for (int x = 0; x < 800; x += 2) {
                    Color c = new Color(image.getRGB(x, y));
                    assertTrue(Math.abs(c.getRed() - c.getBlue()) < 10, "gray");
                    brightest = Math.max(brightest, c.getRed());
                }
            }
            // the red source turns a dark gray; the white text shows above it
            int dark = new Color(image.getRGB(5, 5)).getRed();
            assertTrue(dark < 150 && brightest > dark + 40);
            assertTrue(text(new File(harness.uploads, "photos/c.jpg")).startsWith("\u00ff\u00d8"));
        } finally {
            harness.close();
        }
    }

    @Test
    void droppedFilesArriveGzipped() throws Exception {
        AppletHarness harness = AppletHarness.start("gzip=yes");
        try {
            File a = harness.file("g/a.bin", 70000), b = harness.file("g/sub/b.txt", 10);
            harness.drop(a.getParentFile());
            for (File file : new File[] { a, b }) {
                InputStream in = new GZIPInputStream(new FileInputStream(new File(harness.uploads, file.getName() + ".gz")));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int c; (c = in.read()) != -1;) {
                    out.write(c);
                }
                in.close();
                assertArrayEquals(Files.readAllBytes(file.toPath()), out.toByteArray());
            }
        } finally {
            harness.close();
        }
    }

    @Test
    void droppedFilesArriveAsOneZipWithTheirRelativePaths() throws Exception {
        AppletHarness harness = AppletHarness.start("zip=yes");
        try {
            File a = harness.file("z/a.bin", 70000), b = harness.file("z/sub/b.txt", 10), c = harness.file("c.dat", 500);
            harness.drop(a.getParentFile(), c);
            assertEquals("file userfile z.zip", harness.log().replaceAll(" \\d+\n", ""));
            ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(harness.uploads, "z.zip")));
            Map entries = new HashMap();
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i; (i = zip.read()) != -1;) {
                    out.write(i);
                }
                entries.put(entry.getName(), Arrays.toString(out.toByteArray()));
            }
            zip.close();
            assertEquals(3, entries.size());
            assertEquals(Arrays.toString(Files.readAllBytes(a.toPath())), entries.get("z/a.bin"));
            assertEquals(Arrays.toString(Files.readAllBytes(b.toPath())), entries.get("z/sub/b.txt"));
            assertEquals(Arrays.toString(Files.readAllBytes(c.toPath())), entries.get("c.dat"));
        } finally {
            harness.close();
        }
    }

    static ImageScaler scaler(String... params) {
        AppletSettings settings = new AppletSettings();
        settings.properties = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            settings.setValue(params[i], params[i + 1]);
        }
        ImageScaler scaler = new JpegScaler();
        scaler.setParams(settings);
        return scaler;
    }

    static Dimension scaled(ImageScaler scaler, int width, int height, int maxWidth, int maxHeight) {
        scaler.maxSize = new Dimension(maxWidth, maxHeight);
        return scaler.computeScaledSize(new Dimension(width, height));
    }

    @Test
    void theLimitingSideSetsTheScale() {
        ImageScaler scaler = scaler();
        assertEquals(new Dimension(800, 600), scaled(scaler, 1600, 1200, 800, -1));
        assertEquals(new Dimension(300, 400), scaled(scaler, 1200, 1600, -1, 400));
        assertEquals(new Dimension(600, 800), scaled(scaler, 1200, 1600, 800, 800));
        assertEquals(new Dimension(800, 400), scaled(scaler, 1000, 500, 800, 600));
        assertEquals(new Dimension(300, 600), scaled(scaler, 500, 1000, 800, 600));
        assertEquals(new Dimension(1, 100), scaled(scaler, 5, 1000, -1, 100));
        assertEquals(new Dimension(400, 200), scaled(scaler, 2000, 1000, 1000, 200));
        assertNull(scaled(scaler, 640, 480, 800, -1));
        assertNull(scaled(scaler("watermark", "x", "watermark.noresize", "1"), 1600, 1200, 800, -1));
    }

    @Test
    void eachIndexedPassArrivesInItsOwnSizeFolder() throws Exception {
        AppletHarness harness = AppletHarness.start("scale_images=yes", "img_max_width[0]=800", "img_max_width[1]=400", "upload_unscaled=yes");
        try {
            File source = jpeg(harness.file("a.jpg", 0), 1600, 1200, "");
            harness.drop(source);
            assertEquals(1200, ImageIO.read(new File(harness.uploads, "a.jpg")).getHeight());
            assertEquals(600, ImageIO.read(new File(harness.uploads, "800X/a.jpg")).getHeight());
            assertEquals(300, ImageIO.read(new File(harness.uploads, "400X/a.jpg")).getHeight());
        } finally {
            harness.close();
        }
    }

    @Test
    void aScaledJpegKeepsTheSourceJfifAndExifAndReads() throws Exception {
        AppletHarness harness = AppletHarness.start("scale_images=yes", "img_max_width=400");
        File cache = harness.dir.resolve("cache").toFile();
        cache.mkdirs();
        ImageIO.setCacheDirectory(cache);
        try {
            File source = jpeg(harness.file("a.jpg", 0), 800, 600, "camera one"), a = new File(harness.uploads, "a.jpg");
            harness.drop(source);
            ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
            reader.setInput(ImageIO.createImageInputStream(a));
            assertEquals(300, reader.read(0).getHeight());
            reader.getImageMetadata(0); // throws unless JFIF APP0 comes first
            // SOI, then the source's APP0 (72 dpi) and APP1 as they were
            assertEquals(text(source).substring(0, 40), text(a).substring(0, 40));
            assertEquals(0, cache.list().length);
        } finally {
            ImageIO.setCacheDirectory(null);
            harness.close();
        }
    }

    @Test
    void aGrayPngWithAlphaArrivesScaled() throws Exception {
        AppletHarness harness = AppletHarness.start("scale_images=yes", "img_max_width=100");
        try {
            ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
            File png = harness.file("g.png", 0);
            ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(200, 50), false, null), "png", png);
            harness.drop(png);
            assertEquals(100, ImageIO.read(new File(harness.uploads, "g.png")).getWidth());
        } finally {
            harness.close();
        }
    }

    @Test
    void filesAfterAnUnreadableImageAreStillSent() throws Exception {
        AppletHarness harness = AppletHarness.start("scale_images=yes", "img_max_width=400");
        try {
            harness.drop(harness.file("bad.jpg", 100), jpeg(harness.file("b.jpg", 0), 800, 600, ""));
            assertTrue(new File(harness.uploads, "b.jpg").exists());
        } finally {
            harness.close();
        }
    }

    @Test
    void imagesAreScaledWhenTheWatermarkUrlIsMistyped() throws Exception {
        AppletHarness harness = AppletHarness.start("scale_images=yes", "img_max_width=400", "watermark=http://127.0.0.1:8o/w.png");
        try {
            harness.drop(jpeg(harness.file("a.jpg", 0), 800, 600, ""));
            assertEquals(300, ImageIO.read(new File(harness.uploads, "a.jpg")).getHeight());
        } finally {
            harness.close();
        }
    }
}
