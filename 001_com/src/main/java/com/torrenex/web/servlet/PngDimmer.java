/*
 * Darkens an image by decoding it with ImageIO, scaling each colour component of each pixel by
 * 0.80, and encoding the result as PNG. Input that cannot be decoded, or that fails with an
 * IOException, is returned unchanged.
 */
package com.torrenex.web.servlet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

public class PngDimmer implements ByteTransform {

    @Override
    public byte[] transform(@NotNull byte[] input) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(input));
            if (image == null) {
                // ImageIO.read returns null when no reader recognises the bytes.
                return input;
            }
            BufferedImage transformed = dimImage(image, 0.80f);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ImageIO.write(transformed, "png", outputStream);
            return outputStream.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return input;
        }
    }

    @NotNull
    private BufferedImage dimImage(@NotNull BufferedImage image, float factor) {
        // Palette images store indices in the raster, so scaling those would pick other palette
        // entries; drawing into an ARGB copy first gives real colour values.
        if (image.getColorModel() instanceof IndexColorModel) {
            BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = converted.createGraphics();
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();
            image = converted;
        }
        // Alpha is not counted as a colour component, so transparency stays as it was; the
        // four-slot array holds up to four bands.
        int colourBands = image.getColorModel().getNumColorComponents();
        WritableRaster raster = image.getRaster();
        int[] pixels = new int[4];
        for (int x = 0; x < raster.getWidth(); x++) {
            for (int y = 0; y < raster.getHeight(); y++) {
                raster.getPixel(x, y, pixels);
                for (int b = 0; b < colourBands; b++) {
                    // The cast truncates: with 0.80, 255 becomes 204 and 101 becomes 80 (80.8 cut
                    // down).
                    pixels[b] = (int) (pixels[b] * factor);
                }
                raster.setPixel(x, y, pixels);
            }
        }
        return image;
    }
}
