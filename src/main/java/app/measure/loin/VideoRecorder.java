/*
 * Renders a fixed number of frames into an H.264 MP4 file on a background thread. EncodeTask
 * creates the output file on the UI thread, then its background thread configures a MediaCodec AVC
 * encoder and a MediaMuxer. For each frame it calls publishProgress, so the UI thread captures a
 * bitmap from the owner and hands it over through the single-slot BitmapSlot with wait and
 * notifyAll, and capture and encoding take turns one frame at a time. Each bitmap is converted
 * from ARGB to YUV 4:2:0 in the encoder's layout, queued and drained into the muxer, and at the
 * end the media scanner and the owner are notified.
 */
package app.measure.loin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dravevik.v1.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class VideoRecorder {
    /**
     * Supplies frame bitmaps through captureBitmap and receives onVideoComplete. It must be set
     * before frames are requested, because onProgressUpdate calls it.
     */
    public MainActivity.VideoFrameListener owner;
    /**
     * Its patientId and breed prefix the file name. When it is null, videoNameGenerate catches the
     * NullPointerException and the name is only the timestamp.
     */
    public PatientRecord info = null;
    public static VideoRecorder instance = null;

    /**
     * width and height start at -1 and frameCount at 0, and all are used as they stand, so they
     * and bitmapSlot must be set before execute.
     */
    public class EncodeTask extends AsyncTask<Void, Integer, Void> {
        public File outputFile;
        public int frameCount;
        public int frameLimit;
        public int width =-1;
        public int height =-1;
        /**
         * Set in doInBackground to width*height*2, so 640x480 gives 614400 bits per second.
         */
        public int bitrate=-1;
        public File tempFile=null;

        public MediaCodec encoder;
        /**
         * The encoder and muxer are created in encodeVideo. trackIndex and muxerStarted are set by
         * drainEncoder when the encoder first reports its output format.
         */
        public MediaMuxer muxer;
        public int trackIndex;
        public boolean muxerStarted;
        /**
         * Both threads lock on this object, so it must be non-null before the first frame is
         * requested.
         */
        public BitmapSlot bitmapSlot ;

        /**
         * Indexed by gray level 0 to 255 and filled once, on the first frame, while lookupReady is
         * false.
         */
        public int []yLookup=new int[256];
        public int []uLookup=new int[256];
        public int []vLookup=new int[256];
        public boolean lookupReady=false;

        // Hands a single bitmap from the UI thread to the encoder thread
        public class BitmapSlot {
            /**
             * Null means the slot is empty. Both threads read and write it only while holding the
             * slot's monitor.
             */
            public Bitmap bitmap = null;

            public synchronized boolean hasBitmap() {
                return bitmap != null;
            }
        }


        /**
         * Pulls every ready output buffer from the encoder and writes the encoded samples to the
         * muxer. With endOfStream false it returns as soon as no output is ready. With endOfStream
         * true it keeps polling until the end-of-stream flag arrives.
         */
        public final void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {

            if (endOfStream) {
                // An exception from the end-of-input signal is printed and draining still goes on.
                try {
                    encoder.signalEndOfInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            while (true) {
                // Each poll waits at most 10000 microseconds, which is 10 ms.
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                    // The buffer array can be replaced by the codec, so indices after this point
                    // refer to the new array.
                    encoderOutputBuffers = encoder.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format arrives once, before any data. The muxer can only start
                    // after its track is added, so a sample that came earlier would fail the check
                    // at the size test below.
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // other negative status codes are ignored
                }
                else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec config data is carried by the format given to addTrack, so its size is
                    // zeroed to skip writing it. The buffer is still released.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // Narrows the buffer to the valid bytes that bufferInfo describes before
                        // they are handed to the muxer.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        try {
                            muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        }
                        catch (Exception ex) {
                            Log.i("INFO","Too many frames");
                        }
                    }

                    // Every dequeued buffer is returned so that the codec can reuse it; otherwise
                    // the encoder would run out of output buffers.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }


        /**
         * Sets up the encoder and muxer, then feeds frameLimit frames and one empty end-of-stream
         * buffer. It returns false if no AVC encoder is found or setup throws, and true after the
         * loop ends and both objects are released.
         */
        public boolean encodeVideo() {
            MediaCodecInfo codecInfo = null;

            // The first encoder that lists video/avc wins, and the labelled break leaves both
            // loops at once.
            countCodec:
            for (int i = 0, len = MediaCodecList.getCodecCount(); i < len; i++) {
                MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
                if (mci.isEncoder()) {
                    for (String t : mci.getSupportedTypes()) {
                        if (t.equalsIgnoreCase("video/avc")) {
                            codecInfo = mci;
                            break countCodec;
                        }
                    }
                }
            }

            if (codecInfo == null) {
                Log.e("INFO", "Unable to find an appropriate codec for video/avc");
                if (null != encoder) {
                    encoder.stop();
                    encoder.release();
                }
                if (null != muxer) {
                    muxer.stop();
                    muxer.release();
                }
                return false;
            }

            Log.d("INFO", "Found Codec: " + codecInfo.getName());

            int colorFormat;
            try {
                // Takes whichever of planar or semi-planar YUV420 the codec lists first.
                // colorFormat stays 0 if neither is listed, and if querying the capabilities
                // throws it falls back to semi-planar.
                colorFormat = 0;
                for (int c : codecInfo.getCapabilitiesForType("video/avc").colorFormats) {
                    if (c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || c == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        colorFormat = c;
                        break;
                    }
                }
            }catch (Exception ex)
            {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }

            final int TIMEOUT_USEC = 10000;
            try {

                Log.d("INFO", "COLOR FORMAT: " + colorFormat);
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                        "video/avc",
                        width,
                        height);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                // The frame rate of 10 matches the timestamp step below. The I-frame interval is
                // in seconds, so a key frame comes every 10 seconds, that is every 100 frames.
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                encoder = MediaCodec.createByCodecName(codecInfo.getName());
                encoder.configure(
                        mediaFormat,
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();

                // The muxer writes to tempFile, which doInBackground points at the file created in
                // onPreExecute.
                muxer = new MediaMuxer(tempFile.getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Throwable ignored) {
                if (null != encoder) {
                    encoder.stop();
                    encoder.release();
                }
                if (null != muxer) {
                    muxer.stop();
                    muxer.release();
                }
                return false;
            }




            ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int frameIndex;
            int inputBufferIndex;
            boolean encodeDone = false;

            // A 4:2:0 frame holds a full Y plane plus two quarter-size chroma planes. For 640x480
            // that is 307200 + 153600 = 460800 bytes.
            int len = width * height * 3 / 2;
            byte[] yuvBuffer = new byte[len];
            frameIndex = 0;
            // frameIndex advances only when an input buffer was obtained, so a timeout retries the
            // same frame.
            while (!encodeDone) {

                inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);

                if (inputBufferIndex >= 0) {
                    // timestamps in microseconds at 10 frames per second
                    long presentationTimeUs = frameIndex * 1000000L / 10L + 132L;

                    // After frameLimit frames have been queued, an empty buffer carries the
                    // end-of-stream flag, and drainEncoder(true) then blocks until the last output
                    // is written.
                    if (frameIndex >= frameLimit) {
                        encoder.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                0,
                                presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        drainEncoder(true, bufferInfo);
                        encodeDone = true;
                    } else {
                        try {
                            fillYuvFrame(frameIndex, colorFormat, yuvBuffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("INFO","meet a different type of image");

                            // A zero-filled frame keeps the buffer full-sized and the frame count
                            // and timestamps in step.
                            Arrays.fill(yuvBuffer, (byte)0);
                        }

                        ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(yuvBuffer);
                        encoder.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                yuvBuffer.length,
                                presentationTimeUs,
                                0);
                        // Draining after each frame frees output buffers before the next input is
                        // queued.
                        drainEncoder(false, bufferInfo);
                    }
                    frameIndex++;
                }
            }

            if (null != encoder) {
                encoder.stop();
                encoder.release();
            }
            if (null != muxer) {
                muxer.stop();
                muxer.release();
            }

            return true;
        }

        /**
         * Fetches one bitmap through the UI thread and writes it into yuv in the given layout. yuv
         * must hold width*height*3/2 bytes, and the bitmap must have at least width*height pixels,
         * since k walks that many.
         */
        public final void fillYuvFrame(int frameIndex, int colorFormat, byte[] yuv ) {
            // publishProgress makes onProgressUpdate run on the UI thread with this index, and
            // that method pushes the captured bitmap into the slot.
            publishProgress(frameIndex);
            Bitmap bitmap = null;
            synchronized (bitmapSlot) {
                // The loop re-checks after every wakeup. An interrupted wait is printed and
                // waiting goes on.
                while (!bitmapSlot.hasBitmap()) {
                    try {
                        Log.d("INFO", "wait for pop.");
                        bitmapSlot.wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                Log.d("INFO", "popBitmap: "+frameIndex);
                bitmap = bitmapSlot.bitmap;
                // Emptying the slot and then calling notifyAll wakes onProgressUpdate if it is
                // waiting to push the next bitmap.
                bitmapSlot.bitmap = null;
                bitmapSlot.notifyAll();
            }
            // precomputed YUV values for gray pixels
            if (!lookupReady) {
                int r,g,b,y,v,u;
                for (int i=0;i<256;i++)
                {
                    r=i;
                    g=i;
                    b=i;
                    // For gray, U and V coefficients each sum to 0, so every gray level maps to U
                    // = V = 128. Y runs from 16 at level 0 to 235 at level 255, and level 128
                    // gives ((220*128+128)>>8)+16 = 126.
                    y = (( 66 * r + 129 * g +  25 * b + 128) >> 8) +  16;
                    u = (( -38 * r -  74 * g + 112 * b + 128) >> 8) + 128;
                    v = (( 112 * r -  94 * g -  18 * b + 128) >> 8) + 128;

                    if (y < 0) y = 0; if (y > 255) y = 255;
                    if (u < 0) u = 0; if (u > 255) u = 255;
                    if (v < 0) v = 0; if (v > 255) v = 255;
                    yLookup[i]= y;
                    uLookup[i]=u;
                    vLookup[i]=v;
                }
                lookupReady = true;
            }
            Log.d("INFO","Color Format: "+ colorFormat);
            Log.d("INFO","mWidth: " + width+" mHeight: " + height);
            Log.d("INFO","Bmp: " + bitmap.getWidth()+" x "+bitmap.getHeight());

            int bmpSize = bitmap.getWidth() * bitmap.getHeight() ;
            int [] pixels = new int[bmpSize];
            bitmap.getPixels(pixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
            int u, v, y1;
            int i,j,rgb,r,g,b;
            int k = 0;
            Integer verticalPos=0;
            // isGray is 1 for a pixel with equal channels and null otherwise, and it selects the
            // table or the full formula.
            Integer isGray;
            // Semi-planar: the full Y plane comes first, then interleaved U,V byte pairs, one pair
            // per 2x2 block taken from its top-left pixel.
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {


                int frameSize = width * height;
                int yIndex = 0;
                int uvIndex = frameSize;
                for (j = 0; j < height; j++) {
                    for ( i = 0; i < width; i++) {
                        rgb = pixels[k++];


                        // The channels are read from the packed ARGB int, and alpha is ignored.
                        r = (rgb & 0XFF0000) >>16;
                        g = (rgb & 0X00FF00) >>8;
                        b = (rgb & 0X0000FF) >>0;
                        isGray = r == g && g == b ? 1 : null;

                        if (isGray != null)
                        {
                            y1 = yLookup[r];
                        }
                        else {
                            y1 = (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                            y1 = y1 < 0 ? 0 : y1;
                            y1 = y1 > 255 ? 255 : y1;
                        }
                        yuv[yIndex++] = (byte) (y1);

                        // For a 4x2 frame, 8 Y bytes are followed by pairs from (0,0) and (2,0), 4
                        // bytes, so the total is 12 = 4*2*3/2.
                        if ((i % 2 == 0)&&(j % 2) == 0) {
                            if (isGray != null)
                            {
                                u=uLookup[r];
                                v=vLookup[r];
                            }
                            else {
                                u = (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                                u = u < 0 ? 0 : u;
                                u = u > 255 ? 255 : u;

                                v = (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                                v = v < 0 ? 0 : v;
                                v = v > 255 ? 255 : v;
                            }
                            yuv[uvIndex++] = (byte) u;
                            yuv[uvIndex++] = (byte) v;

                        }
                    }
                }

            }

            else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {


                // Planar: U starts right after the Y plane and V one quarter further on, so for
                // 640x480 U starts at 307200 and V at 384000.
                int frameSize = width * height;
                int quarter=frameSize/4;
                int u_index = frameSize ;
                int v_index = frameSize +quarter ;
                int yIndex = 0;


                for (j = 0; j < height; j++) {
                    verticalPos = j;
                    for ( i = 0; i < width; i++) {
                        rgb = pixels[k++];

                        r = (rgb & 0XFF0000) >>16;
                        g = (rgb & 0X00FF00) >>8;
                        b = (rgb & 0X0000FF) >>0;
                        isGray=((r==g )&& (g==b)?1:null);
                        if (isGray != null) {
                            y1=yLookup[r];
                        }

                        else {
                            y1 = (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                            y1 = y1 < 0 ? 0 : y1;
                            y1 = y1 > 255 ? 255 : y1;
                        }
                        // U is sampled from even rows, V from odd rows
                        if (i % 2 == 0 && verticalPos % 2 == 0)
                        {
                            if (isGray != null)
                            {
                                u=uLookup[r];
                            }
                            else {
                                u = (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                                u = u < 0 ? 0 : u;
                                u = u > 255 ? 255 : u;
                            }
                            yuv[u_index++] = (byte) (u);


                        } else if (i % 2 == 0)
                        {
                            // Odd rows at even columns feed V, so for even dimensions each plane
                            // receives width/2 values from every second row, exactly quarter
                            // bytes.
                            if (isGray != null)
                            {
                                v=vLookup[r];
                            }
                            else {
                                v = (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                                v = v < 0 ? 0 : v;
                                v = v > 255 ? 255 : v;
                            }
                            yuv[v_index++] = (byte) (v);

                        }


                        // The Y index advances on its own, so writing Y after the chroma values
                        // does not change the layout.
                        yuv[yIndex++] = (byte) (y1);

                    }
                }

            }
        }
        /**
         * Runs on the background thread after onPreExecute, so outputFile already exists. Any
         * exception from encoding is printed, and onPostExecute still follows.
         */
        @Override
        public Void doInBackground(Void... voids) {
            // 0 or less records nothing. At 10 fps, for example, 30 gives 30 frames, which is 3
            // seconds of video.
            if (frameCount > 0) {

                // encodeVideo stops feeding frames when frameIndex reaches this limit.
                frameLimit = frameCount;

                // tempFile aliases outputFile, so the muxer writes straight into the file made in
                // onPreExecute.
                tempFile = outputFile;



                bitrate = width * height * 2;
                try {
                    boolean ok = encodeVideo();
                    if (!ok) Log.d("INFO","Ecode failed.");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Log.d("INFO","Ecode end.");
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread before the background work. It creates a folder named SmartVUS
         * under the external storage root, where mkdir makes only that one level, and an empty
         * file named by videoNameGenerate. A failure is only logged, and the task goes on.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            File videoDir = new File(Environment.getExternalStorageDirectory(), "SmartVUS");
            if (!videoDir.exists()) {
                if (!videoDir.mkdir()) Log.d("INFO", "创建视频文件夹失败.");
            }
            String fileName=videoNameGenerate();
            outputFile = new File(videoDir, fileName);
            try {
                outputFile.createNewFile();

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("INFO", "file Generate Failed.");
            }
            Log.d("INFO", "file Generate Yet.");
        }

        /**
         * The UI-thread half of the frame handoff. It captures the bitmap for the published index
         * at width by height, waits while the slot is still full, then fills it and wakes the
         * encoder thread.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Bitmap bitmap = owner.captureBitmap(values[0],width,height);

            synchronized (bitmapSlot) {
                while (bitmapSlot.hasBitmap()) {
                    try {
                        Log.d("INFO", "wait for push.");
                        bitmapSlot.wait();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                Log.d("INFO", "push "+values[0]);
                bitmapSlot.bitmap = bitmap;
                bitmapSlot.notifyAll();
            }
            Log.d("INFO"," "+values[0]);
        }

        /**
         * Runs on the UI thread after doInBackground, whether or not encoding succeeded. It sends
         * the scan broadcast through MainActivity.instance with a file URI.
         */
        @Override
        public void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            // let the media scanner pick up the new video
            MainActivity.instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + outputFile.getAbsolutePath())));
            if (null != owner) {
                owner.onVideoComplete();
            }
        }


        /**
         * Builds patientId_breed_ followed by a yyyyMMddHHmmss timestamp and .mp4, leaving out
         * empty or null parts. For example, patientId P7 with an empty breed gives P7_ then the 14
         * digits, then .mp4.
         */
        private String videoNameGenerate() {
            StringBuilder builder = new StringBuilder();
            try {
                if(info.patientId!=null&&!"".equals(info.patientId)){
                    builder.append(info.patientId).append("_");
                }
                if(info.breed!=null&&!"".equals(info.breed)){
                    builder.append(info.breed).append("_");
                }
            }catch (NullPointerException e){
                Log.e("TAG", "videoNameGenerate: 不存在");
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            String videoName = builder.append(simpleDateFormat.format(new Date())).append(".mp4").toString();
            return videoName;
        }

    }
}
