package com.pridavo.lormerex.core.image;

import org.opencv.core.CvType;
import org.opencv.core.Point;

import java.lang.reflect.Method;

/**
 * Colour search over an OpenCV Mat given by its native address (8-bit, 1, 3 or 4 channels in
 * R, G, B(, A) order, as Bitmap conversions make them). A pixel matches a colour when each of
 * its R, G and B values is within threshold of the colour's. Results are Points; (-1, -1) means
 * not found.
 */
public final class CvExt {
    private CvExt() {
    }

    /** The pixels of a Mat read through OpenCV's own (private) accessors. */
    public static final class MatPixels {
        public final int rows;
        public final int cols;
        public final int channels;
        public final byte[] data;

        private static Method nRows, nCols, nType, nGetB;

        private MatPixels(int rows, int cols, int channels, byte[] data) {
            this.rows = rows;
            this.cols = cols;
            this.channels = channels;
            this.data = data;
        }

        /**
         * Reads the Mat at nativeAddr without wrapping it in a Mat object, whose finalizer would
         * free a Mat the caller still owns.
         */
        public static MatPixels read(long nativeAddr) {
            try {
                synchronized (MatPixels.class) {
                    if (nGetB == null) {
                        Class<?> mat = org.opencv.core.Mat.class;
                        nRows = access(mat.getDeclaredMethod("n_rows", long.class));
                        nCols = access(mat.getDeclaredMethod("n_cols", long.class));
                        nType = access(mat.getDeclaredMethod("n_type", long.class));
                        nGetB = access(mat.getDeclaredMethod("nGetB", long.class, int.class, int.class, int.class, byte[].class));
                    }
                }
                int rows = (Integer) nRows.invoke(null, nativeAddr);
                int cols = (Integer) nCols.invoke(null, nativeAddr);
                int type = (Integer) nType.invoke(null, nativeAddr);
                if (CvType.depth(type) != CvType.CV_8U) {
                    throw new IllegalArgumentException("only 8-bit mats are supported: " + CvType.typeToString(type));
                }
                int channels = CvType.channels(type);
                byte[] data = new byte[rows * cols * channels];
                byte[] row = new byte[cols * channels];
                for (int r = 0; r < rows; r++) {
                    nGetB.invoke(null, nativeAddr, r, 0, row.length, row);
                    System.arraycopy(row, 0, data, r * row.length, row.length);
                }
                return new MatPixels(rows, cols, channels, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read mat " + nativeAddr, e);
            }
        }

        private static Method access(Method m) {
            m.setAccessible(true);
            return m;
        }

        /** The pixel at (x, y) as an opaque 0xFFRRGGBB colour, or with its alpha for 4 channels. */
        public int argb(int x, int y) {
            int i = (y * cols + x) * channels;
            int r = data[i] & 0xff;
            if (channels < 3) {
                return 0xff000000 | (r << 16) | (r << 8) | r;
            }
            int a = channels == 4 ? data[i + 3] & 0xff : 0xff;
            return (a << 24) | (r << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
        }

        boolean matches(int x, int y, int color, int threshold) {
            if (x < 0 || y < 0 || x >= cols || y >= rows) {
                return false;
            }
            int p = argb(x, y);
            return Math.abs(((p >> 16) & 0xff) - ((color >> 16) & 0xff)) <= threshold
                    && Math.abs(((p >> 8) & 0xff) - ((color >> 8) & 0xff)) <= threshold
                    && Math.abs((p & 0xff) - (color & 0xff)) <= threshold;
        }
    }

    /** Finds the first pixel (row by row, left to right) in the region that matches color. */
    public static Point nativeFindColorOfMat(long mat, int color, int x0, int y0, int width, int height, int threshold) {
        return nativeFindMultiColorsOfMat(mat, color, new int[0], x0, y0, width, height, threshold, 0, 0);
    }

    /**
     * Finds the first pixel in the region that matches firstColor and for which every
     * (dx, dy, color) triple of points matches at (x + dx, y + dy), or, with range > 0, somewhere
     * within range pixels of it. direction orders the scan: bit 0 right to left, bit 1 bottom to
     * top, bit 2 column by column. A width or height <= 0 reaches to the mat's edge.
     */
    public static Point nativeFindMultiColorsOfMat(long mat, int firstColor, int[] points, int x0, int y0, int width,
                                                   int height, int threshold, int direction, int range) {
        if (points.length % 3 != 0) {
            throw new IllegalArgumentException("points must hold (dx, dy, color) triples: " + points.length);
        }
        MatPixels pixels = MatPixels.read(mat);
        int left = Math.max(0, x0), top = Math.max(0, y0);
        int right = width <= 0 ? pixels.cols : Math.min(pixels.cols, x0 + width);
        int bottom = height <= 0 ? pixels.rows : Math.min(pixels.rows, y0 + height);
        int w = right - left, h = bottom - top;
        boolean columns = (direction & 4) != 0;
        int outer = columns ? w : h, inner = columns ? h : w;
        for (int o = 0; o < outer; o++) {
            for (int n = 0; n < inner; n++) {
                int i = columns ? n : o, j = columns ? o : n;
                int x = (direction & 1) != 0 ? right - 1 - j : left + j;
                int y = (direction & 2) != 0 ? bottom - 1 - i : top + i;
                if (pixels.matches(x, y, firstColor, threshold) && matchesAll(pixels, x, y, points, threshold, range)) {
                    return new Point(x, y);
                }
            }
        }
        return new Point(-1, -1);
    }

    private static boolean matchesAll(MatPixels pixels, int x, int y, int[] points, int threshold, int range) {
        for (int k = 0; k < points.length; k += 3) {
            if (!matchesNear(pixels, x + points[k], y + points[k + 1], points[k + 2], threshold, Math.max(0, range))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesNear(MatPixels pixels, int x, int y, int color, int threshold, int range) {
        for (int dy = -range; dy <= range; dy++) {
            for (int dx = -range; dx <= range; dx++) {
                if (pixels.matches(x + dx, y + dy, color, threshold)) {
                    return true;
                }
            }
        }
        return false;
    }
}
