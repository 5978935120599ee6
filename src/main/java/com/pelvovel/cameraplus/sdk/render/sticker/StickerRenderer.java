package com.pelvovel.cameraplus.sdk.render.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.render.FilterRenderUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Draws stickers onto a canvas large enough for their offset, then trims blank borders.
 */
public class StickerRenderer {

    /**
     * render the input frame on top of the input bitmap, cropping the border
     * of the resulting bitmap
     *
     * @param bitmap the image to be rendered
     * @param frame  the frame to render on top of the bitmap
     * @return the frame removing the blank regions on the borders
     */
    public static StickerRenderResult renderSticker(Bitmap bitmap, Frame frame) {
        //with no fonts, so there is nothing to draw and there is no need
        //to crop
        if (frame.getFontMap().size() > 0) {
            // we need to account for the position
            // Calc the best size of the bitmap based on the screen size and the filter position
            int w = frame.getFrameProperties().getWidth();
            int h = frame.getFrameProperties().getHeight();
            float x = frame.getFrameProperties().getStickerX();
            float y = frame.getFrameProperties().getStickerY();
            // Grows the canvas so the bitmap at (x, y) fits; e.g. width 100 at x 50 on a 120
            // canvas gives 150. The cast drops any fraction.
            if (bitmap.getWidth() + x > w) {
                w = (int) (bitmap.getWidth() + x);
            }
            if (bitmap.getHeight() + y > h) {
                h = (int) (bitmap.getHeight() + y);
            }
            Bitmap imageRender = Bitmap.createBitmap(w, h, bitmap.getConfig());
            Canvas canvas = new Canvas(imageRender);
            canvas.drawBitmap(bitmap, x, y, null);

            // Render the text
            for (TextProperties text : frame.getFrameTexts()) {
                // Texts with no content, a font not in the map, or a font file missing on disk are
                // skipped.
                if (text.getText() != null && frame.getFontMap().containsKey(text.getFont())) {
                    File fontFile = frame.getFontMap().get(text.getFont());
                    if (fontFile.exists()) {
                        FilterRenderUtils.drawText(canvas, text, fontFile);
                    }
                }
            }

            // Upper and left are counts of blank lines; bottom and right are exclusive end
            // indices, defaulting to the full size.
            int upperBarThick = 0;
            int bottomBarThick = imageRender.getHeight();
            int leftBarThick = 0;
            int rightBarThick = imageRender.getWidth();
            //upper blank rows
            for (int yy = 0; yy < imageRender.getHeight(); yy++) {
                // A pixel counts as blank only if its color int is 0, i.e. fully transparent.
                int rows[] = new int[imageRender.getWidth()];
                int emptyRow[] = new int[imageRender.getWidth()];
                Arrays.fill(emptyRow, 0);
                imageRender.getPixels(rows, 0, imageRender.getWidth(), 0, yy, imageRender.getWidth(), 1);
                if (Arrays.equals(emptyRow, rows)) {
                    upperBarThick++;
                } else {
                    break;
                }
            }
            //a fully blank image is not cropped
            if (upperBarThick >= imageRender.getHeight()) {
                upperBarThick = 0;
            }
            //bottom blank rows, keeping the exclusive end row
            for (int yy = imageRender.getHeight() - 1; yy >= upperBarThick; yy--) {
                int rows[] = new int[imageRender.getWidth()];
                int emptyRow[] = new int[imageRender.getWidth()];
                Arrays.fill(emptyRow, 0);
                imageRender.getPixels(rows, 0, imageRender.getWidth(), 0, yy, imageRender.getWidth(), 1);
                if (!Arrays.equals(emptyRow, rows)) {
                    bottomBarThick = yy + 1;
                    break;
                }
            }

            //remove the already iterated upper rows
            bottomBarThick = bottomBarThick - upperBarThick;

            // bottomBarThick is now the crop height; e.g. height 100, rows 0-9 blank, last content
            // row 79 gives 10 and 70. Columns are scanned only over these kept rows.
            int currCol[] = new int[bottomBarThick];
            int emptyCol[] = new int[bottomBarThick];
            Arrays.fill(emptyCol, 0);
            // left blank columns
            for (int xx = 0; xx < imageRender.getWidth(); xx++) {
                imageRender.getPixels(currCol, 0, 1, xx, upperBarThick, 1, bottomBarThick);
                if (Arrays.equals(emptyCol, currCol)) {
                    leftBarThick++;
                } else {
                    break;
                }
            }
            //fully blank columns are not cropped
            if (leftBarThick >= imageRender.getWidth()) {
                leftBarThick = 0;
            }
            //right blank columns, keeping the exclusive end column
            for (int xx = imageRender.getWidth() - 1; xx >= leftBarThick; xx--) {
                imageRender.getPixels(currCol, 0, 1, xx, upperBarThick, 1, bottomBarThick);
                if (!Arrays.equals(emptyCol, currCol)) {
                    rightBarThick = xx + 1;
                    break;
                }
            }

            // x + newX equals leftBarThick, so the returned position is the crop's corner in
            // canvas coordinates; e.g. x 20, left 35 gives 35.
            float newX = leftBarThick - x;
            float newY = upperBarThick - y;

            Bitmap croppedImg = Bitmap.createBitmap(
                    imageRender,
                    leftBarThick,
                    upperBarThick,
                    rightBarThick - leftBarThick,
                    bottomBarThick);

            return new StickerRenderResult(
                    croppedImg,
                    new StickerRenderInfo(x + newX, y + newY));
        }

        // Without fonts the input bitmap is returned uncropped at the configured sticker position.
        return new StickerRenderResult(
                bitmap,
                new StickerRenderInfo(
                        frame.getFrameProperties().getStickerX(),
                        frame.getFrameProperties().getStickerY()));
    }
}
