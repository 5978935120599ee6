/*
 * Composites overlay bitmaps onto photos and returns a new bitmap each time. mergeImageAndTemplate
 * scales the photo to the template's width while keeping its aspect ratio, centers it vertically
 * when it is shorter, and draws the template over it. mergeImageAndSticker copies the photo and
 * draws a sticker over it, using a transform built from the sticker page's position, scale and
 * rotation and then turned to match the photo's orientation. mergeImageAndTemplate recycles the
 * passed-in image whenever it rescales it.
 */
package com.pelvovel.goldcamera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.goldcamera.framepager.StickerFramePage;

public class GeoFilterHelper {

    public static Bitmap mergeImageAndTemplate(Bitmap image, Bitmap templateBitmap) {
        int templateBitmapWidth = templateBitmap.getWidth();
        int templateBitmapHeight = templateBitmap.getHeight();
        int oImageWidth = image.getWidth();
        int oImageHeight = image.getHeight();
        // Height that keeps the aspect ratio at the template's width, truncated by integer
        // division; for example, a 4000x3000 image and a 1080-wide template give 1080*3000/4000 =
        // 810.
        int newImageHeight = templateBitmapWidth * oImageHeight / oImageWidth;
        if(oImageWidth!=templateBitmapWidth || oImageHeight!=newImageHeight){
            float scaleWidth = ((float) templateBitmapWidth) / image.getWidth();
            float scaleHeight = ((float) newImageHeight) / image.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleWidth, scaleHeight, 0, 0);
            Bitmap resultBitmap = Bitmap.createBitmap(templateBitmapWidth, newImageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(image, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The caller's bitmap is recycled here, so the caller must not use it after a rescale.
            image.recycle();
            image = resultBitmap;
        }

        Bitmap resultBitmap = Bitmap.createBitmap(templateBitmap.getWidth(), templateBitmap.getHeight(), templateBitmap.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        // A shorter image is centered vertically inside the template
        Rect rect;
        // Example: for a 1080x1920 template and an 810-high image, the top edge is (1920-810)/2 =
        // 555 and the bottom edge is 1920-555 = 1365; an image taller than the template is drawn
        // from the top, and the canvas clips it.
        if(image.getHeight()<templateBitmap.getHeight()){
            rect = new Rect(0, (templateBitmap.getHeight()-image.getHeight())/2, image.getWidth(), templateBitmap.getHeight()-(templateBitmap.getHeight()-image.getHeight())/2);
        }else{
            rect = new Rect(0, 0, image.getWidth(), image.getHeight());
        }
        canvas.drawBitmap(image,null,rect,null);
        Rect newRect = new Rect();
        newRect.set(0, 0, templateBitmap.getWidth(), templateBitmap.getHeight());
        // The template is drawn last so that it covers the photo; the photo shows through only
        // where the template is transparent.
        canvas.drawBitmap(templateBitmap,newRect,newRect,null);
        return resultBitmap;
    }

    public static Bitmap mergeImageAndSticker(Bitmap image, Bitmap stickerBitmap, StickerFramePage stickerFramePage, int orientation) {
        // The sticker is drawn onto a copy, so the input image itself is not modified.
        Bitmap resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(image, 0,0,null);

        Layer layer = new Layer();
        layer.setX(stickerFramePage.getX());
        layer.setY(stickerFramePage.getY());
        layer.setScale(stickerFramePage.getScale());
        layer.setRotationInDegrees(stickerFramePage.getRotation());

        // ImageEntity receives the canvas sizes as short side and long side, whichever one is the
        // width.
        int shortSide;
        int longSide;
        if(canvas.getWidth()<canvas.getHeight()){
            shortSide = canvas.getWidth();
            longSide = canvas.getHeight();
        }else{
            shortSide = canvas.getHeight();
            longSide = canvas.getWidth();
        }
        ImageEntity imageEntity = new ImageEntity(layer, stickerBitmap, stickerFramePage.getFrame(), shortSide, longSide);
        imageEntity.updateMatrix();
        Matrix matrix = imageEntity.getMatrix();
        // Each case rotates the sticker transform about the origin and then translates it back
        // onto the canvas; for 90, a point (x, y) becomes (y, -x), and adding the canvas height to
        // y brings it back into view. Any other orientation value leaves the matrix as ImageEntity
        // computed it.
        if(orientation==90) {
            matrix.postRotate(-90);
            matrix.postTranslate(0,canvas.getHeight());
        }else if(orientation==270) {
            matrix.postRotate(90);
            matrix.postTranslate(canvas.getWidth(),0);
        }else if(orientation==180) {
            matrix.postRotate(180);
            matrix.postTranslate(canvas.getWidth(),canvas.getHeight());
        }
        canvas.drawBitmap(stickerBitmap, matrix, null);
        return resultBitmap;
    }

}
