/*
 * Holds an image as width, height and a flat array of pixels.
 */
package app.scan.decode;

public class PixelGrid {
    public int width;
    public int height;
    public int[] pixels;
}
