/*
 * Renders a text string into a tightly cropped, transparent PNG and hands the file to a callback,
 * using the text itself as the disk key. render first checks the FileDao store under
 * "/text-render" on the caller's thread. On a miss it queues work on a single-thread executor,
 * which checks again, loads a font through FontRepository, then draws and saves the bitmap. Each
 * hit or save is also registered with CacheRepository as RENDER content before the callback fires.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Base64;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.font.FontRepository;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DateStampRenderer {
    /**
     * One worker thread, so queued renders run one after another and never in parallel.
     */
    public Executor executor;
    public CacheRepository cacheRepository;
    public FileDao fileDao;
    public FontRepository fontRepository;
    /**
     * Display density, used to turn the fixed text size of 16 into pixels.
     */
    public float density;

    public DateStampRenderer(Context context, CacheRepository cacheRepository, FontRepository fontRepository) {
        this.cacheRepository = cacheRepository;
        this.fontRepository = fontRepository;

        this.fileDao = new FileDao(context, "/text-render");

        executor = Executors.newSingleThreadExecutor();

        density = context.getResources().getDisplayMetrics().density;
    }

    public void render(String text, Callback<File> callback) {
        // URL-safe Base64 without line wraps gives a file name with no path separators, and the
        // same text always maps to the same file.
        final String cacheKey = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) + ".png";
        File file = fileDao.getFile(cacheKey);
        if (file == null) {
            executor.execute(() -> {
                // Checked again on the worker, because an earlier queued render of the same text
                // may have saved the file after the first check.
                File cachedFile = fileDao.getFile(cacheKey);
                if (cachedFile == null) {
                    fontRepository.loadFont("Arial", fontRes -> {
                        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        if (fontRes.getStatus() == Resource.Status.SUCCESS) {
                            Typeface typeface = Typeface.createFromFile(fontRes.getData());
                            textPaint.setTypeface(typeface);
                        } else {
                            Typeface typeface = Typeface.SANS_SERIF;
                            textPaint.setTypeface(typeface);
                        }
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        textPaint.setStyle(Paint.Style.FILL);
                        // For example, density 2.0 gives 32 px text.
                        textPaint.setTextSize(16 * density);
                        Rect textBounds = new Rect();
                        textPaint.getTextBounds(text, 0, text.length(), textBounds);
                        // The bitmap is exactly the size of the text's ink bounds, so the glyphs
                        // have no padding around them.
                        Bitmap bitmap = Bitmap.createBitmap(textBounds.width(), textBounds.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.TRANSPARENT);
                        // Bounds are measured from the baseline origin, so top is negative.
                        // Drawing at (-left, -top) moves the ink box to (0,0). With left 2 and top
                        // -24, the text is drawn at (-2, 24), which puts the baseline 24 px down.
                        canvas.drawText(text, -textBounds.left, -textBounds.top, textPaint);
                        File savedFile = fileDao.saveFile(bitmap, Bitmap.CompressFormat.PNG, 100, cacheKey);
                        if (savedFile != null) {
                            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, savedFile.getPath(), null);
                        }
                        // savedFile is null when saving fails, and the callback receives null. On this
                        // path the callback runs off the caller's thread.
                        callback.onComplete(savedFile);
                    });
                } else {
                    cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, cachedFile.getPath(), null);
                    callback.onComplete(cachedFile);
                }
            });
        } else {
            // On a cache hit, the callback runs synchronously on the caller's thread.
            cacheRepository.addOrUpdateCache(0, CacheContent.RENDER, file.getPath(), null);
            callback.onComplete(file);
        }
    }
}
