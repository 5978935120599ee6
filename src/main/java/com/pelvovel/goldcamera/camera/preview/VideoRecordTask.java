/*
 * Records the camera preview to an MP4 file with FFmpeg through JavaCV, together with microphone
 * audio. start() builds the filter graph and the recorder on the session's processing handler.
 * onImageAvailable then converts each YUV image to NV21, pushes it through the filter and writes
 * the filtered frames. After more than 12 frames it starts the clock, confirms the start and
 * launches an audio loop on a single-thread executor. pause, resume and stop only move the
 * volatile state, which the image path, the audio loop and the handler tasks all read. The stop
 * task waits for the audio thread before closing the filter and the recorder.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Range;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import app.camera.capture.CameraSessionHolder;
import app.camera.capture.NoOpCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

import timber.log.Timber;

/**
 * 视频录制任务，使用FFmpeg进行滤镜处理和编码
 */
public class VideoRecordTask {

    /**
     * Reused for every image: its first image buffer is overwritten with the converted bytes of
     * each preview frame before the frame is pushed into the filter.
     */
    public Frame frame;

    /**
     * Created in start() on the processing handler and then used from two places, the image path
     * for video and the audio thread for samples.
     */
    public FFmpegFrameRecorder recorder;
    /**
     * Rebuilt by initFilter on start and on resume; the stop task stops whichever instance is
     * current.
     */
    public FFmpegFrameFilter filter;

    public CameraSessionHolder holder;

    public File outputFile;
    public File overlayFile;
    public ScreenOrientation orientation;
    public Callback<Boolean> startCallback; // 开始前，异步调用
    public Callback<Void> stopCallback; // 停止后，异步调用

    /**
     * Stays 0 through the warm-up frames, and while it is 0 nothing is encoded and the audio loop
     * has not started; video timestamps are measured from it in microseconds.
     */
    public long startTimeNanos; // 视频开始生成的时间，纳秒

    /**
     * Single thread that runs the audio loop; stop() shuts it down and waits for the loop to end.
     */
    public ExecutorService executor;

    /**
     * Volatile because it is written by the caller and the processing handler and polled by the
     * audio thread and the image callback.
     */
    public volatile RecordState state;
    public long durationMs;

    /**
     * Counts RECORDING frames, first toward the warm-up threshold and then, after the reset, the
     * frames seen since the clock started, which the stop task logs as FPS.
     */
    public int frameCount;

    public VideoRecordTask(CameraSessionHolder holder,
                           File outputFile, File overlayFile, ScreenOrientation orientation,
                           Callback<Boolean> startCallback, Callback<Void> stopCallback) {
        this.holder = holder;
        this.outputFile = outputFile;
        this.overlayFile = overlayFile;
        this.orientation = orientation;
        this.startCallback = startCallback;
        this.stopCallback = stopCallback;

        this.state = RecordState.IDLE;

        Size previewSize = holder.previewSize;
        // Sized for YUV_420_888 at 12 bits per pixel, e.g. 1920x1080 gives 3,110,400 bytes;
        // onImageAvailable grows it if an image needs more.
        yuvBuffer = new byte[previewSize.getWidth() * previewSize.getHeight() //
                * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        frame = new Frame(previewSize.getWidth(), previewSize.getHeight(),
                Frame.DEPTH_UBYTE, 2);

        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds the filter graph for the current camera and orientation and starts it, taking
     * preview-sized NV21 input. crop=ih*4/3:ih keeps the full height and a centred 4:3 width, e.g.
     * 1920x1080 becomes 1440x1080.
     */
    public final void initFilter() throws FrameFilter.Exception {
        Size previewSize = holder.previewSize;
        StringBuilder filterDescription = new StringBuilder("[in]crop=ih*4/3:ih");

        // 前置摄像头的图像是镜像的，需要水平翻转
        if (holder.previewConfig.isFrontFacing()) {
            filterDescription.append(",hflip");
        }
        if (overlayFile != null) {
            // The overlay file is read as a movie source, turned counterclockwise, scaled with
            // scale2ref to the cropped video's 4:3 size and drawn centred on it.
            filterDescription.append("[video]; movie=")
                    .append(overlayFile.getAbsolutePath())
                    .append(" [overlay]; [overlay]transpose=cclock" +
                            "[overlay]; [overlay][video]scale2ref=w=ih*4/3:h=ih[overlay][video]" +
                            "; [video][overlay]overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2");
        }
        // Portrait output gets a quarter turn clockwise, so 1440x1080 becomes 1080x1440, the size
        // the recorder is given in start(). Reverse landscape gets two quarter turns, i.e. 180
        // degrees. Each step labels its output [video] so the next step can read it.
        if (orientation.isPortrait()) {
            filterDescription.append("[video]; [video]transpose=clock");
        }
        else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            filterDescription.append("[video]; [video]transpose=clock,transpose=clock");
        }

        String filter = filterDescription.toString();
        Timber.d("Filter: %s", filter);
        Timber.d("Display: %d, Sensor: %d, Orientation: %s",
                holder.previewConfig.getDisplayRotation(),
                holder.altCameraConfig.getCameraInfo().getSensorOrientation(),
                orientation);

        this.filter = new FFmpegFrameFilter(filter,
                previewSize.getWidth(), previewSize.getHeight());
        // Must match the bytes onImageAvailable writes into frame, which are NV21.
        this.filter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
        this.filter.start();
    }

    public byte[] yuvBuffer;
    public byte[] rowBuffer;

    /**
     * Frames that arrive in any state other than RECORDING are dropped, PAUSED and RESUMING
     * included, so nothing reaches the filter while it is being rebuilt.
     */
    public void onImageAvailable(Image image) {
        if (state != RecordState.RECORDING) return;
        Rect rect = image.getCropRect();
        int format = image.getFormat();
        int width = rect.width();
        int height = rect.height();
        Image.Plane[] planes = image.getPlanes();
        // 可用的数组总长度
        int availableLen = width * height
                * ImageFormat.getBitsPerPixel(format) / 8;
        if (yuvBuffer.length < availableLen) {
            yuvBuffer = new byte[availableLen];
        }

        // Scratch row sized to the luma row stride, which can exceed the width because of padding;
        // it is reused across frames.
        if (rowBuffer == null || rowBuffer.length < planes[0].getRowStride()) {
            rowBuffer = new byte[planes[0].getRowStride()];
        }

        PreviewUtil.Yuv420ImageToNV21Data(image, yuvBuffer, rowBuffer);

        ((ByteBuffer) frame.image[0].position(0)).put(yuvBuffer, 0, availableLen);

        if (startTimeNanos > 0) {
            try {
                // Microseconds since the clock started. A frame is written only if this is later
                // than the recorder's current timestamp, which keeps timestamps strictly
                // increasing; two frames within the same microsecond yield one write.
                long timestamp = (System.nanoTime() - startTimeNanos) / 1000;
                if (timestamp > recorder.getTimestamp()) {
                    recorder.setTimestamp(timestamp);
                    this.filter.push(frame);
                    Frame filteredFrame;
                    // The filter may hold back or release several frames, so pull until it returns
                    // null and record each one produced.
                    while ((filteredFrame = this.filter.pull()) != null) {
                        recorder.record(filteredFrame);
                    }
                }
            } catch (FrameRecorder.Exception | FrameFilter.Exception e) {
                Timber.e(e);
            }
        }

        // Warm-up: while the clock is not running, the 13th RECORDING frame (count > 12) confirms
        // the start, resets the counter and starts the clock. That frame and the ones before it
        // are never encoded.
        frameCount ++;
        if (startTimeNanos == 0 && frameCount > 12) {
            if (startCallback != null) {
                startCallback.onComplete(true);
            }
            frameCount = 0;
            startTimeNanos = System.nanoTime();
            // 语音跟随视频同时开始
            executor.submit(() -> {
                // Runs on the executor thread at urgent-audio priority and opens the mic at the
                // recorder's sample rate, mono and 16-bit, with the platform's minimum buffer
                // size.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                int bufferSize = AudioRecord.getMinBufferSize(recorder.getSampleRate(),
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord audioRecord;
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        recorder.getSampleRate(),
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize
                );
                ShortBuffer audioData = ShortBuffer.allocate(bufferSize);
                audioRecord.startRecording();
                // Keeps reading while the task is RECORDING, PAUSED or RESUMING and ends once
                // stop() sets STOPPING, so samples read during PAUSED are still written.
                while (state == RecordState.RECORDING
                        || state == RecordState.PAUSED
                        || state == RecordState.RESUMING) {
                    // read returns how many 16-bit values it filled; setting the limit to that
                    // count makes recordSamples write only the fresh samples.
                    int byteRead = audioRecord.read(audioData.array(), 0, audioData.capacity());
                    if (byteRead > 0) {
                        audioData.limit(byteRead);
                        try {
                            recorder.recordSamples(audioData);
                        } catch (FrameRecorder.Exception e) {
                            Timber.e(e);
                        }
                    }
                }
                // Releases the mic before the executor thread ends; the stop task waits up to one
                // second for this.
                audioRecord.stop();
                audioRecord.release();
            });
        }
    }

    /**
     * Only acts from IDLE. State turns RECORDING only after the filter and recorder have started
     * on the processing handler; if either fails, the task ends as DONE.
     */
    public void start() {
        if (state == RecordState.IDLE) {
            state = RecordState.STARTING;
            holder.processingHandler.post(() -> {
                try {
                    initFilter();

                    Size previewSize = holder.previewSize;
                    Range<Integer> fpsRange = holder.altCameraConfig.getBestFpsRange();
                    // Midpoint of the camera's best FPS range with integer division, e.g. [15, 30]
                    // gives 22.
                    int fps = (fpsRange.getLower() + fpsRange.getUpper()) / 2;
                    Timber.d("FPS %d", fps);
                    // The size matches the filter output: a 4:3 crop of the preview height, turned
                    // upright for portrait. A 1080-high preview records 1080x1440 in portrait and
                    // 1440x1080 otherwise. The last argument is one audio channel, matching the
                    // mono mic.
                    if (orientation.isPortrait()) {
                        recorder = new FFmpegFrameRecorder(outputFile,
                                previewSize.getHeight(),
                                previewSize.getHeight() * 4 / 3, 1);
                    } else {
                        recorder = new FFmpegFrameRecorder(outputFile,
                                previewSize.getHeight() * 4 / 3,
                                previewSize.getHeight(), 1);
                    }
                    recorder.setFormat("mp4");
                    recorder.setFrameRate(fps);
                    recorder.setVideoBitrate(holder.previewConfig.getBitrate());
                    recorder.setAudioBitrate(128000);
                    recorder.setSampleRate(44100);
                    recorder.start();

                    // Set last, so onImageAvailable takes frames only once the filter and the
                    // recorder are both running.
                    state = RecordState.RECORDING;
                } catch (FrameFilter.Exception | FrameRecorder.Exception e) {
                    Timber.e(e);
                    // Not started (e.g. the output can't be written): the filter is let go, the
                    // caller hears false and the task ends, so a new recording can start.
                    try {
                        if (filter != null) filter.stop();
                    } catch (FrameFilter.Exception e2) {
                        Timber.e(e2);
                    }
                    state = RecordState.DONE;
                    if (startCallback != null) startCallback.onComplete(false);
                    stopCallback.onComplete(null);
                }
            });
        }
    }

    /**
     * Only changes the state: onImageAvailable then drops frames, while the recorder, the filter
     * and the audio loop stay as they are.
     */
    public void pause() {
        if (state == RecordState.RECORDING) {
            state = RecordState.PAUSED;
        }
    }

    /**
     * Moves PAUSED to RESUMING and rebuilds the filter on the processing handler before frames
     * flow again. If the rebuild fails the task is stopped, which stop() accepts from RESUMING.
     */
    public void resume() {
        if (state == RecordState.PAUSED) {
            state = RecordState.RESUMING;
            holder.processingHandler.post(() -> {
                try {
                    // 需要重新创建Filter; the one of the previous camera is released first
                    filter.stop();
                    initFilter();

                    state = RecordState.RECORDING;
                } catch (FrameFilter.Exception e) {
                    Timber.e(e);
                    stop(NoOpCallback.INSTANCE);
                }
            });
        }
    }

    /**
     * Accepts RECORDING, PAUSED and RESUMING; from any other state, STARTING included, the
     * callback gets 0 at once. The teardown runs on the processing handler in a fixed order:
     * duration, audio thread, filter, recorder, then the callbacks.
     */
    public void stop(Callback<Long> callback) {
        if (state == RecordState.RECORDING || state == RecordState.PAUSED
                || state == RecordState.RESUMING) {
            state = RecordState.STOPPING;
            holder.processingHandler.post(() -> {
                // 录制时长，毫秒; 0 when stopped before the warm-up frames started the clock, and
                // then the start, never confirmed, is answered false
                durationMs = startTimeNanos > 0 ? (System.nanoTime() - startTimeNanos) / 1000000L : 0L;
                if (startTimeNanos == 0 && startCallback != null) startCallback.onComplete(false);
                Timber.d("FPS: %f", frameCount * 1000F / durationMs);
                // Shutting down and then waiting lets the audio loop, which already sees STOPPING,
                // finish and release the mic; after one second the teardown goes on regardless.
                executor.shutdown();
                try {
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Timber.e(e);
                }
                try {
                    filter.stop();
                } catch (FrameFilter.Exception e) {
                    Timber.e(e);
                }
                try {
                    recorder.stop();
                } catch (FrameRecorder.Exception e) {
                    Timber.e(e);
                }
                // Set before the callbacks run, so isStopping() already reports true inside them.
                state = RecordState.DONE;
                callback.onComplete(durationMs);
                stopCallback.onComplete(null);
            });
        } else {
            // 未在录制
            callback.onComplete(0L);
        }
    }

    /**
     * True from the moment stop() is accepted, and also after a failed start, which sets DONE
     * directly.
     */
    public boolean isStopping() {
        return state == RecordState.STOPPING || state == RecordState.DONE;
    }

    public enum RecordState {
        IDLE, // 闲置，初始状态
        STARTING, // 正在开始
        RECORDING, // 开始录制
        PAUSED, // 暂停
        RESUMING, // 恢复录制中
        STOPPING, // 停止录制中
        DONE, // 录制完成
    }
}
