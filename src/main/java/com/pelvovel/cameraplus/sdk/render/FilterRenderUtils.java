/*
 * Static helpers for compositing frame images. canReuseBuffer compares a bitmap buffer's byte size
 * with the pixel size of an image file. The two hex parsers turn colour strings without "#" into
 * ints. createBitmapWithText copies a bitmap and runs drawText for each text property of a Frame;
 * drawText fits, truncates, aligns and centres the text, then paints a fill pass followed by a
 * stroke pass. renderIntoOrientation rotates, aligns and scales a frame image to fit the screen
 * orientation and the photo's shape.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frameproperties.HorizontalAlignment;
import com.pelvovel.cameraplus.sdk.frameproperties.Orientation;
import com.pelvovel.cameraplus.sdk.frameproperties.TextProperties;
import com.pelvovel.cameraplus.sdk.frameproperties.VerticalAlignment;

import java.io.File;

import timber.log.Timber;

public class FilterRenderUtils {
    /**
     * Returns whether buffer holds enough bytes to decode the image at path, found by comparing
     * its allocation size with width × height × bytes per pixel.
     */
    public static boolean canReuseBuffer(Bitmap buffer, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read, so no pixel memory is allocated just to learn the
        // dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;

        boolean can = true;
        int size = buffer.getAllocationByteCount();
        int required = w * h;
        Bitmap.Config config = buffer.getConfig();
        // Bytes per pixel come from the buffer's config. For a 1000×800 image and an ARGB_8888
        // buffer, 3,200,000 bytes are needed. A config not listed here keeps a multiplier of 1.
        if (config == Bitmap.Config.ARGB_8888) {
            required *= 4;
        } else if (config == Bitmap.Config.RGB_565) {
            required *= 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            required *= 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            required *= 1;
        }
        if (size < required) {
            can = false;
        }
        return can;
    }

    /**
     * Takes a hex colour without the leading "#" and returns a colour int, or BLACK when
     * Color.parseColor rejects the string. Short forms are widened by doubling each digit: "f0a"
     * becomes "#ff00aa", and "f0a8" becomes "#ff00aa88", which parseColor reads as #AARRGGBB, so
     * the first pair is alpha. Any other length is passed through unchanged.
     */
    public static int parseHexColor(String hex) {
        StringBuilder v = new StringBuilder("#");
        if (hex.length() == 3) {
            v.append(hex.charAt(0));
            v.append(hex.charAt(0));
            v.append(hex.charAt(1));
            v.append(hex.charAt(1));
            v.append(hex.charAt(2));
            v.append(hex.charAt(2));
        } else if (hex.length() == 4) {
            v.append(hex.charAt(0));
            v.append(hex.charAt(0));
            v.append(hex.charAt(1));
            v.append(hex.charAt(1));
            v.append(hex.charAt(2));
            v.append(hex.charAt(2));
            v.append(hex.charAt(3));
            v.append(hex.charAt(3));
        } else {
            v.append(hex);
        }
        try {
            return Color.parseColor(v.toString());
        } catch (Exception e) {
            Timber.e(e);
            return Color.BLACK;
        }
    }

    /**
     * Builds an #AARRGGBB string by putting an alpha byte in front of the hex colour. Alpha is
     * expected in 0..1 and is truncated, so 0.5 gives (int)127.5 = 127, written "7F", and "333"
     * becomes "#7F333333". Only the 3-digit short form is widened here. A parse failure is logged
     * and returns BLACK.
     */
    public static int parseHexColorWithAlpha(String hex, float alpha) {
        StringBuilder v = new StringBuilder("#");
        v.append(String.format("%02X", (int) (alpha * 255f)));
        if (hex.length() == 3) {
            v.append(hex.charAt(0));
            v.append(hex.charAt(0));
            v.append(hex.charAt(1));
            v.append(hex.charAt(1));
            v.append(hex.charAt(2));
            v.append(hex.charAt(2));
        } else {
            v.append(hex);
        }
        try {
            return Color.parseColor(v.toString());
        } catch (Exception e) {
            Timber.e(e);
            return Color.BLACK;
        }
    }

    /**
     * Draws the frame's texts onto a fresh copy of bitmap and returns the copy, leaving the input
     * untouched.
     */
    public static Bitmap createBitmapWithText(Bitmap bitmap, Frame frame) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(bitmap, 0.f, 0.f, null);

        // Texts are drawn only when the frame has fonts and no sticker file. A text is also
        // skipped when its string is null, its font has no entry in the font map, or the font file
        // is absent on disk.
        if (frame.getFontMap().size() > 0 && frame.getStickerFile() == null) {
            for (TextProperties textProperties : frame.getFrameTexts()) {
                if (textProperties.getText() != null && frame.getFontMap().containsKey(textProperties.getFont())) {
                    File fontFile = frame.getFontMap().get(textProperties.getFont());
                    if (fontFile.exists()) {
                        drawText(canvas, textProperties, fontFile);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Paints one text at (x, y), where y is the vertical centre and x is an anchor that depends on
     * alignment. A size of zero or less draws nothing.
     */
    public static void drawText(Canvas canvas, TextProperties textProperties, File fontFile) {
        float size = textProperties.getSize();

        if (size > 0) {
            String text = textProperties.getText();

            float x = textProperties.getX();
            float y = textProperties.getY();
            float minSize = textProperties.getMinimumSize();

            float tw;

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            Typeface typeface = Typeface.createFromFile(fontFile);
            textPaint.setTypeface(typeface);
            textPaint.setColor(parseHexColor(textProperties.getColor()));
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setStyle(Paint.Style.FILL);
            // Android removes the shadow layer when the blur radius is 0, so a blur of 0 is raised
            // to 1 to keep an unblurred shadow.
            textPaint.setShadowLayer(
                    textProperties.getShadowBlur() == 0 ? textProperties.getShadowBlur() + 1 : textProperties.getShadowBlur(),
                    textProperties.getShadowOffsetX(),
                    textProperties.getShadowOffsetY(),
                    parseHexColorWithAlpha(textProperties.getShadowColor(), textProperties.getShadowOpacity()));
            textPaint.setTextSize(size);

            tw = textPaint.measureText(text);

            // With a minimum size set, the text is scaled so its measured width fills the box, but
            // it is never enlarged, and the result is clamped at minSize. For size 40, width 300
            // and length 200 with no line break, s = 200×40/300 ≈ 26.7. A minSize of 30 then
            // raises that to 30.
            if (minSize > 0) {
                float box = textProperties.getLength();
                if (textProperties.hasLineBreak()) {
                    // Counts lines by rounding width/box up, and the box grows to hold all of
                    // them. With width 300 and box 200 this gives 2 lines and a box of 400, so s =
                    // 400×40/300 ≈ 53 exceeds 40 and the size stays at 40.
                    int numLines = (int) (tw / box) + (tw % box > 0 ? 1 : 0);
                    box *= numLines;
                }
                float s = box * size / tw;
                if (!(s > size)) {
                    size = s;
                }
                if (size < minSize) {
                    size = minSize;
                }
                textPaint.setTextSize(size);
                tw = textPaint.measureText(text);
            }


            if (!textProperties.hasLineBreak()) {
                // For single-line text, the size drops one unit at a time until the text fits or
                // minSize is reached.
                while (tw > textProperties.getLength() && size > minSize) {
                    size--;
                    if (size < minSize) {
                        size = minSize;
                    }
                    textPaint.setTextSize(size);
                    tw = textPaint.measureText(text);
                }

                if (tw > textProperties.getLength()) {
                    // If the text still does not fit, it is shortened one character at a time with
                    // "..." appended. Any earlier ellipsis is stripped before each cut, so "Hello"
                    // becomes "Hell..." and then "Hel...". The loop stops once a single character
                    // remains, and that character is drawn without an ellipsis.
                    while (tw > textProperties.getLength()) {
                        if (text.endsWith("...")) {
                            text = text.substring(0, text.length() - 3);
                        }
                        if (text.length() == 1) {
                            tw = textPaint.measureText(text);
                            break;
                        }
                        text = text.substring(0, text.length() - 1) + "...";
                        tw = textPaint.measureText(text);
                    }
                }
            } else if (tw > textProperties.getLength()) {
                // Multi-line text is capped at the box length, which then becomes the StaticLayout
                // width.
                tw = textProperties.getLength();
            }

            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            // Moves x from the anchor to the left edge: by half the width for center and by the
            // full width for right. Any other value keeps left alignment, and the same Layout
            // alignment is applied to each wrapped line.
            switch (textProperties.getAlignment().toLowerCase()) {
                case "center":
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    x -= tw / 2.0f;
                    break;
                case "right":
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    x -= tw;
                    break;
            }

            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // This offset from y to the baseline centres the text's ascent and descent around y.
            // With ascent -30 and descent 8 it is 15 - 4 = 11, so the text spans about y-19 to
            // y+19.
            float baseline = Math.abs(fontMetrics.ascent) / 2.f - Math.abs(fontMetrics.descent) / 2.f;

            if (textProperties.hasLineBreak()) {
                StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) tw, alignment, 1.0f, 0.0f, false);
                canvas.save();
                // Shifts up by half the layout height (integer division) so the block of wrapped
                // lines is centred on y.
                canvas.translate(x, y - staticLayout.getHeight() / 2);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawText(text, x, y + baseline, textPaint);
            }

            // A second pass draws the outline over the fill, using the same text, position and
            // shadow.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(textProperties.getStrokeWidth());
            // A stroke width of 0 would still draw a one-pixel hairline, so the colour is made
            // transparent to hide the outline.
            textPaint.setColor(textProperties.getStrokeWidth() == 0 ? Color.TRANSPARENT : parseHexColor(textProperties.getStrokeColor()));
            textPaint.setShadowLayer(
                    textProperties.getShadowBlur() == 0 ? textProperties.getShadowBlur() + 1 : textProperties.getShadowBlur(),
                    textProperties.getShadowOffsetX(),
                    textProperties.getShadowOffsetY(),
                    parseHexColorWithAlpha(textProperties.getShadowColor(), textProperties.getShadowOpacity()));

            if (textProperties.hasLineBreak()) {
                StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) tw, alignment, 1.0f, 0.0f, false);
                canvas.save();
                canvas.translate(x, y - staticLayout.getHeight() / 2);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawText(text, x, y + baseline, textPaint);
            }
        }
    }

    /**
     * Returns a bitmap of the same size as the input with the frame image rotated, aligned and
     * scaled. The result depends on the frame's orientation, the screen orientation, and whether
     * the photo is landscape.
     */
    public static Bitmap renderIntoOrientation(Bitmap bitmap, Frame frame,
                                               ScreenOrientation orientation,
                                               boolean photoLandscape) {
        Bitmap result;
        Orientation frameOrientation = frame.getFrameProperties().getOrientation();
        HorizontalAlignment ha = frame.getFrameProperties().getHorizontalAlignment();
        VerticalAlignment va = frame.getFrameProperties().getVerticalAlignment();
        Matrix matrix;
        Canvas canvas;
        // A landscape photo on a portrait screen with a vertical frame is rotated -90° about its
        // centre and scaled by width/height. A 1000×1500 image turns into 1500×1000, then shrinks
        // by 0.667 to 1000×667 so it fits the width.
        if (photoLandscape && orientation.isPortrait() && frameOrientation == Orientation.VERTICAL) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            canvas = new Canvas(result);
            matrix = new Matrix();
            float cx = bitmap.getWidth() / 2.0f;
            float cy = bitmap.getHeight() / 2.0f;
            float scale = (float) bitmap.getWidth() / bitmap.getHeight();
            matrix.postRotate(-90, cx, cy);
            matrix.postScale(scale, scale, cx, cy);
            canvas.drawBitmap(bitmap, matrix, null);
        } else if ((frameOrientation == Orientation.VERTICAL) ||
                (frameOrientation == Orientation.HORIZONTAL) ||
                (orientation.isPortrait() && frameOrientation == Orientation.VERTICAL_HORIZONTAL) ||
                (!orientation.isPortrait() && frameOrientation == Orientation.HORIZONTAL_VERTICAL)) {
            // same orientation
            if (orientation == ScreenOrientation.REVERSE_LANDSCAPE && (frameOrientation == Orientation.HORIZONTAL || frameOrientation == Orientation.HORIZONTAL_VERTICAL)) {
                // Reverse landscape with a horizontal frame gets a plain 180° turn, with
                // filtering.
                matrix = new Matrix();
                matrix.postRotate(180);
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else if (photoLandscape && orientation.isPortrait() && frameOrientation == Orientation.VERTICAL_HORIZONTAL) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                canvas = new Canvas(result);
                matrix = new Matrix();
                // No rotation here. The image is shrunk about its centre by the square of
                // width/height, so 1000×1500 scales by 0.444.
                float scale = (float) bitmap.getWidth() / bitmap.getHeight();
                scale *= scale;
                matrix.postScale(scale, scale, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
                canvas.drawBitmap(bitmap, matrix, null);
            } else {
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        } else {
            // Covers frame orientations that do not match the screen, such as HORIZONTAL_VERTICAL
            // on a portrait screen or VERTICAL_HORIZONTAL on a landscape one. The image is rotated
            // about (width/2, width/2), then x and y offsets push it to the frame's alignment.
            // After rotation, width and height trade places, so each offset is the difference of
            // the two sides.
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            canvas = new Canvas(result);
            matrix = new Matrix();
            int x = 0, y = 0;

            if (frameOrientation == Orientation.HORIZONTAL_VERTICAL) {
                // rotate
                matrix.postRotate(-90, bitmap.getWidth() / 2, bitmap.getWidth() / 2);
                // horizontal align
                if (ha == HorizontalAlignment.CENTER) {
                    // For a 1080×1920 bitmap, CENTER gives x = -420 and RIGHT gives x = -840. LEFT
                    // and TOP leave the offsets at 0.
                    x = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                } else if (ha == HorizontalAlignment.RIGHT) {
                    x = bitmap.getWidth() - bitmap.getHeight();
                }
                // vertical align
                if (va == VerticalAlignment.MIDDLE) {
                    y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                } else if (va == VerticalAlignment.BOTTOM) {
                    y = bitmap.getHeight() - bitmap.getWidth();
                }
            } else {
                // In reverse landscape the rotation is -90°, so horizontal alignment drives y and
                // vertical alignment drives x.
                if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                    // rotate
                    matrix.postRotate(-90, bitmap.getWidth() / 2, bitmap.getWidth() / 2);
                    // horizontal align
                    if (ha == HorizontalAlignment.LEFT) {
                        y = bitmap.getHeight() - bitmap.getWidth();
                    } else if (ha == HorizontalAlignment.CENTER) {
                        y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    }
                    // vertical align
                    if (va == VerticalAlignment.MIDDLE) {
                        x = (bitmap.getWidth() - bitmap.getHeight()) / 2;
                    } else if (va == VerticalAlignment.BOTTOM) {
                        x = bitmap.getWidth() - bitmap.getHeight();
                    }
                } else {
                    // rotate
                    matrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getWidth() / 2);
                    // horizontal align
                    if (ha == HorizontalAlignment.CENTER) {
                        y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    } else if (ha == HorizontalAlignment.RIGHT) {
                        y = bitmap.getHeight() - bitmap.getWidth();
                    }
                    // vertical align
                    if (va == VerticalAlignment.MIDDLE) {
                        x = (bitmap.getHeight() - bitmap.getWidth()) / 2;
                    } else if (va == VerticalAlignment.BOTTOM) {
                        x = bitmap.getHeight() - bitmap.getWidth();
                    }
                }
            }
            // move to aligned location
            matrix.postTranslate(x, y);

            // A landscape photo on a portrait screen is also shrunk about the centre by
            // width/height after the alignment offset has been applied.
            if (photoLandscape && orientation.isPortrait()) {
                // scale
                float scale = (float) bitmap.getWidth() / bitmap.getHeight();
                matrix.postScale(scale, scale, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            }

            // Anything the matrix places outside the same-size canvas is clipped.
            canvas.drawBitmap(bitmap, matrix, null);
        }
        return result;
    }
}
