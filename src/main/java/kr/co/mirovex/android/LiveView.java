/*
 * Shows live or recorded video from a DVR client on a SurfaceView, either as a 2x2, 3x3 or 4x4
 * grid or as one channel that can be panned and pinch-zoomed. The client calls the ClientListener
 * methods to step through a login and information chain and to deliver frames, which are queued in
 * frameQueue. A render thread started in surfaceCreated loops in run: drawFrame takes one frame,
 * decodes it into pixelBuffer through XDecoder, copies the pixels into that channel's bitmap,
 * draws the layout with an on-screen timestamp, and returns how long to sleep. UI calls do not
 * change the shown layout, page, channel or sound directly. They set pending fields, and
 * updateLayoutState copies them at the start of the next draw and re-requests the stream. Status
 * reaches the UI as integer message codes posted to handler.
 */
package kr.co.mirovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class is at once the gesture listener, the surface callback, the render thread body and the
 * client listener. Client callbacks and the render thread share its fields. Apart from the holder
 * lock around each draw, only the Vector methods on frameQueue and pendingFrames are synchronized.
 */
final class LiveView extends SurfaceView 
implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, Runnable, ClientListener
{
	/**
	 * Static, so every instance shares it. Touch handling changes it and fitMatrix clamps it, and
	 * drawLayout uses it for a single channel whenever fitFlag is 0.
	 */
	public static Matrix displayMatrix = new Matrix(); 
	/**
	 * Snapshot taken when a drag or pinch starts. Each move restores displayMatrix from it and
	 * then applies the total offset or scale, so movements do not add up from one event to the
	 * next.
	 */
	static Matrix savedMatrix = new Matrix();
	/**
	 * Result of the last fitMatrix call. fitMatrix restores scale and translation from it when a
	 * pinch pushes either scale above 8.
	 */
	private static Matrix lastFitMatrix = new Matrix();
    
	private Context context = null;
    
    Thread renderThread = null;
    boolean running = false;
    
    Handler handler = null;
    
    /**
     * Decoder output buffer, allocated on the first draw at surfaceWidth * surfaceHeight = 1920 *
     * 1080 = 2,073,600 ints. All channels share it, so each decoded frame is copied into its own
     * bitmap right after decoding.
     */
    int[] pixelBuffer = null;
    
    int surfaceWidth = 1920;
    int surfaceHeight = 1080;
    
    /**
     * Fixes the size of zones and of the bitmap arrays, and the bit range used by channelMask,
     * videoLossMask and the paging arithmetic.
     */
    static int channelCount = 16;
    Bitmap[] channelBitmaps = null;
    
    /**
     * Source timestamp of the previous live frame. A value of 0 means there is no reference yet,
     * so the next live frame is drawn with no pacing delay.
     */
    int lastFrameTime = 0;
    
    /**
     * Each requested or pending value is paired with a current one. UI code writes the first of
     * the pair, and updateLayoutState copies it into the second on the next draw.
     */
    int requestedLayout = 0;
    int currentLayout = 0;
    /**
     * One bit per channel. The starting value 65535 sets all 16 bits. onFrame drops a frame whose
     * channel bit is clear, and updateChannelMask rebuilds the mask from the layout before each
     * request.
     */
    int channelMask = 65535;
    int pendingPageOffset = 0;
    int pageOffset = 0;
    int channelTotal = 16;
    /**
     * Bit n set means channel n reports video loss. drawLayout then paints that channel black
     * unless loginState is nonzero.
     */
    int videoLossMask;
    int[] bitmapWidths;
    int[] bitmapHeights;
	/**
	 * A value of -1 means the grid is shown. Zero or more selects that single channel.
	 */
	int selectedChannel = -1;
	int pendingChannel = -1;
    
    int osdMode = 1;
    int ptzMode = 0;
    int pauseState = 0;
    int flagA = 0;
    int flagB = 0;
    int audioFollows = 0;
    int listening = 0;
    int reserved;
    
    int flagD = 0;
    int zoomFlag = 0;
    int zoomEnabled = 0;
    int fitFlag = 0;
    int loginState = 0;
    
    int playbackMode;
    
    /**
     * Touch state in zoom mode: 0 after a finger goes down, 1 while dragging, 2 while pinching, 3
     * when idle.
     */
    int touchState = 3;
    float startDistance = 1.0F;
    float currentDistance = 1.0F;
    PointF downPoint = new PointF();
    PointF midPoint = new PointF();
    float scale = 1.0F;
    
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    Rect cellRect = new Rect();
    
    Date liveTime = null;
    Date playbackTime = null;
    SimpleDateFormat osdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    
    Paint bigTextPaint = null;
    Paint textPaint = null;
    Paint blackPaint = null;
    DvrClient client = null;
    Hashtable camInfo = null;
    Hashtable ptzInfo = null;
    /**
     * Frames waiting to be drawn. onFrame adds to it, the draw methods remove one per draw, and
     * updateLayoutState clears it after a stream change.
     */
    Vector frameQueue = new Vector(150);
    /**
     * onPreviewFrame and onPlaybackFrame add to it. In this class it is otherwise only cleared.
     */
    Vector pendingFrames = new Vector(20);
    
    int modelCode = 0;
    int modelSub = 0;
    int modelRev = 0;
    int streamFlag = 0;
    int aliveCount = 0;
    boolean gestureLock = false;
    /**
     * One privacy zone per channel, filled by onZoneInfo. When hasPrivateZones is set,
     * drawChannelFrame paints the zone onto each decoded picture.
     */
    ZoneInfo[] zones = new ZoneInfo[channelCount];
    int svcLevel = 0;
    boolean hasPrivateZones = false;
    Date playEnd = null;
    Date playStart = null;
    int terminateCode = -1;
    boolean requestedSound = false;
    boolean currentSound = false;
    
    /**
     * Mode 2 is the paused state. enterPause sets it, and while it holds drawPlaybackFrame takes
     * no frames and startPlaybackRequest leaves pause before requesting.
     */
    int playMode = 2;
    int prevPlayMode = 2; 
    int modeArg = 0;
    /**
     * 128 is normal speed. cycleFastForward and cycleFastReverse step through 130 to 133, which
     * drawTimestamp shows as x2 to x16.
     */
    int forwardSpeed = 128;
    int reverseSpeed = 128;
    long lastShotTime = 0L;
    
    int initCount = 0;
    int decoderType = 1;
    /**
     * Playback flow control in pollRequests. A batch of 1000 is requested once the queue drops
     * below 250 frames, and a request of 0 is sent once 1000 frames are queued.
     */
    public static int requestBatch = 1000;
    public static int queueLowWater = 250;
    int reqCount = 0;
    /**
     * Milliseconds by which live drawing has fallen behind the source timing. Later positive
     * delays spend it to catch up.
     */
    private long lagCredit = 0L;
    private long lastDrawTime = 0L;
    private long lastDelay = 0L;
    boolean playing = false;
    
    byte[] bufA = new byte[LiveView.channelCount / 2 * 1024];
    byte[] bufB = new byte[LiveView.channelCount * 2 * 640];

    private long firstFrameTime = 0L;
    /**
     * Playback time by which drawing overran the 33 ms marker interval. It is subtracted from the
     * next interval's wait.
     */
    private long carryDelay = 0L;
    private long drawStamp = 0L;
    /**
     * Value of the last 4-byte playback marker frame. Each incoming frame resets it to 0, and
     * drawPlaybackFrame uses it to show the end-of-stream message.
     */
    private int playbackMarker = 0;
    long lastActivity = 0L;
    long lastAlive = 0L;
    long lastRequest = 0L;
    int pendingReq = 0;
    int redrawFlag = 0;
    int idleFlag = 0;
    Date seekDate = null;
    int playSeq = 0;
    int loginCount = 0;
    DvrHost host = null;
    
    // 핀치 줌 제스쳐 후 동작시 제스쳐 막기
    long lastZoomTime = 0L;
    /**
     * -1 until the first onVideoReady call. After that it holds the state that call reported.
     */
    int loadState = -1;
    
    GestureDetector gestureDetector;
    
    PlaybackTask playbackTask;
    StreamTask streamTask;
    
    /**
     * Building the client with this view as its listener means every protocol reply comes back
     * through the ClientListener methods below. Registering the surface callback lets
     * surfaceCreated start the render thread.
     */
    public LiveView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.client = new DvrClient(this, this.context);
        getHolder().addCallback(this);
        this.gestureDetector = new GestureDetector(this);
        setOnTouchListener(new TouchListener(this)); 
		gestureDetector.setOnDoubleTapListener(new DoubleTapListener(this));        
        setFocusable(true);
    }
    
    private void sendAlive() 
    {
        // aliveCount becomes nonzero in onModelInfo and onError sets it back to 0, so keepalives
        // are sent only while a session is established.
        if (aliveCount != 0)
        {
            try
            {
                client.sendAlive();
            }
            catch (Exception e)
            {
                System.out.println("ALIVE:" +  e);
                e.printStackTrace();
            }
        }
    }
    
    private void stopPlayback()
    {
        try
        {
        	client.stopPlayback();
        }
        catch (Exception e)
        {
            System.out.println("STOP PB:" + e);
            e.printStackTrace();
        }  
    }
    
    private void initPaints()
    {
        if (textPaint == null)
        {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setARGB(255, 255, 255, 255);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.argb(255, 255, 255, 255));
            
			float density = getResources().getDisplayMetrics().density;
			textPaint.setTextSize((12 * density));
        }
        
        if (bigTextPaint == null)
        {
            bigTextPaint = new Paint();
            bigTextPaint.setAntiAlias(true);
            bigTextPaint.setARGB(255, 255, 255, 255);
            bigTextPaint.setStyle(Paint.Style.FILL);
            bigTextPaint.setColor(Color.argb(255, 255, 255, 255));
            
			float density = getResources().getDisplayMetrics().density;
			bigTextPaint.setTextSize((20 * density));
        }        
    }    
    
    /**
     * Called at the start of every live and playback draw, so queue resets and pending layout
     * changes are applied on the render thread and never halfway through a draw.
     */
    private void updateLayoutState()
    {
        if (pixelBuffer == null) 
        {
            pixelBuffer = new int[surfaceWidth * surfaceHeight];
        }
        
        // reqCount is raised whenever a stream is stopped, and playSeq whenever playback is
        // re-requested. Either one makes the next draw throw away queued frames from the earlier
        // stream and reset the pacing state.
        if (reqCount > 0 || playSeq != 0)
        {
            frameQueue.removeAllElements();
            reqCount = 0;
            playSeq = 0;
            carryDelay = 0L;
            firstFrameTime = 0L;
            lagCredit = 0L;
        }
        
        // Pending layout, page, channel and sound toggle are applied together. They must be copied
        // before refreshView, because the stream request reads currentLayout, selectedChannel and
        // currentSound.
        if (selectedChannel == pendingChannel 
        		&& pageOffset == pendingPageOffset
        		&& currentLayout == requestedLayout
        		&& currentSound == requestedSound)
        {
        	return;
        }
        
        currentSound = requestedSound;
        currentLayout = requestedLayout;
        pageOffset = pendingPageOffset;
        selectedChannel = pendingChannel;
        refreshView();
        // Pacing values are cleared so the first frame of the new stream is drawn at once and not
        // delayed by timing from the old one.
        lastFrameTime = 0;
        carryDelay = 0L;
        firstFrameTime = 0L;
        lagCredit = 0L;
        lastActivity = System.currentTimeMillis();
    }
   
    private void requestPlaybackData()
    {
        try
        {
        	client.requestPlaybackData(this.pendingReq);
        }
        catch (Exception e)
        {
            System.out.println("REQ PB DATA:" + e);
            e.printStackTrace();
        }    	
    }
    
    /**
     * Runs after each draw in run. In playback it keeps the frame queue within the batch
     * thresholds. In live mode with idleFlag set, it re-requests a live stream that has delivered
     * nothing.
     */
    private void pollRequests()
    {
        if (this.playbackMode > 0)
        {
            // Example: pendingReq 0 and 240 queued frames is below 250, so a batch of 1000 is
            // asked for. Once 1000 or more are queued, a request of 0 is sent and pendingReq
            // returns to 0, so the next low-water crossing starts a new batch.
            if ((this.pendingReq == 0)
                    && (this.frameQueue.size() < LiveView.queueLowWater))
            {
                this.pendingReq = LiveView.requestBatch;
                requestPlaybackData();
            }
            if ((this.pendingReq == LiveView.requestBatch)
                    && (this.frameQueue.size() >= LiveView.requestBatch))
            {
                this.pendingReq = 0;
                requestPlaybackData();
            }
        }
        else if (this.idleFlag == 1)
        {
            if ((this.pauseState != 1)
            	&& (frameQueue != null)
            	&& (frameQueue.isEmpty()))
            {
            	// live stream stalled: request it again after 3 seconds without frames
            	if (System.currentTimeMillis() - lastRequest >= 3000L)
            	{
            		this.lastRequest = System.currentTimeMillis();
            		requestStream(0);
            	}
            }
            else
            {
            	// While frames keep arriving, or while paused, the reference time moves forward,
            	// so the 3-second wait counts from the moment the queue goes empty.
            	this.lastRequest = System.currentTimeMillis();
            }
        }          
    }
    
    /**
     * Picks the value passed as the length argument of requestPlayback. It starts at 10. Model 255
     * rev 16 gives 0. Playback modes with bit 0x20 or 0x200 give 0 for a single channel, 2 for the
     * quad and 4 for other grids. Otherwise streamFlag and currentSound decide: for example a
     * single channel gives 6 with streamFlag set and no sound, and 2 without streamFlag.
     */
    private int selectStreamMode()
    {
        int mode = 10;
        if ((modelCode == 255) 
    		&& (modelRev == 16))
        {
        	mode = 0;
        }
        else if ((playMode & 0x220) != 0)
        {
            if (selectedChannel >= 0)
            {
                mode = 0;
            }
            else if (currentLayout == 1)
            {
                mode = 2;
            }
            else
            {
                mode = 4;
	        }
        }
        else if (selectedChannel >= 0)
        {
            if (streamFlag == 1)
            {
                if (!currentSound)
                {
                    mode = 6;
                }
            }
            else
            {
                mode = 2;
            }
        }
        else if (currentLayout == 1)
        {
            if (streamFlag == 1)
            {
                if (currentSound)
                {
                    mode = 15;
                }
            }
            else
            {
                mode = 4;
            }
        }
        else if (currentLayout == 2)
        {
            if (streamFlag == 1)
            {
                mode = 30;
            }
        }
        else
        {
            mode = 30;
        }
        return mode;
    }
    
    private float distance(float x0, float y0, float x1, float y1)
    {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Maps the absolute fling velocity from GestureDetector into PTZ speed bands 1 to 6. For
     * example, 750 falls in the third band and returns 3, and anything from 2000 up returns 6.
     */
    private int ptzSpeedFor(float speed) 
    {
        if (speed < 400)
        {
            return 1;
        }
        else if (speed < 600)
        {
            return 2;
        }
        else if (speed < 1000)
        {
            return 3;
        }
        else if (speed < 1500)
        {
            return 4;
        }
        else if (speed < 2000)
        {
            return 5;
        }
        return 6;
    }
    
    /**
     * Returns the decoder result, which drawChannelFrame reads as width * 10000 + height whenever
     * it is positive. It returns 0 for a channel index outside zones, and when a single channel is
     * selected and the frame belongs to another channel.
     */
    private int decodeFrame(Frame frame)
    {
    	int result = 0;
    	int mode = 0;
    	// The reset flag passed to the H.264 decoder is 1 unless attribute bit 0x2 is set.
    	// Attribute bit 0x40 chooses the negative decode modes.
    	int reset = (frame.attributes & 2) != 0 ? 0 : 1;
    	boolean altMode = (frame.attributes & 64) != 0;
    	if ((frame.channel < 0) || (frame.channel >= zones.length))
    	{
    		return 0;
    	}
        // In the grid the mode is 0 for the 2x2 layout and 1 for the others, and -100 overrides
        // both when altMode is set.
        if (selectedChannel < 0)
        {
            mode = 0;
            if (currentLayout != 1)
            {
                mode = 1;
            }
            
            if (altMode)
            {
            	mode = -100;
            }
            
            if (this.decoderType == 1)
            {
            	result = XDecoder.decode_h264(frame.channel, frame.data.toByteArray(), frame.length,
            			this.pixelBuffer, mode, reset);
            }
            else
            {
                result = XDecoder.decode(frame.channel, frame.data.toByteArray(), frame.length,
                		this.pixelBuffer, mode);
            }
        }
        else if (selectedChannel == frame.channel)
        {
            if (this.decoderType == 1)
            {
                // Outside one-channel playback with streamFlag and no sound, the selected channel
                // decodes in mode -1, or -100 with altMode. Inside that case, model 255 rev 16
                // uses mode 2 and other models use mode 0, and both use -50 with altMode.
                if ((streamFlag != 1)
                		|| (playbackMode != 1)
                		|| (currentSound))
                {
                	if (altMode)
                	{
                		mode = -100;
                	}
                	else
                	{
                		mode = -1;
                	}
                	result = XDecoder.decode_h264(frame.channel, frame.data.toByteArray(), frame.length,
                			this.pixelBuffer, mode, reset);
                }
                else
                {
                    if ((modelCode == 255)
                    		&& (modelRev == 16))
                    {
                    	if (altMode)
                    	{
                    		mode = -50;
                    	}
                    	else
                    	{
                    		mode = 2;
                    	}
						result = XDecoder.decode_h264(frame.channel, frame.data.toByteArray(), frame.length,
								this.pixelBuffer, mode, reset);                               
                    }
                    else
                    {
                    	if (altMode)
                    	{
                    		mode = -50;
                    	}
                    	else
                    	{
                    		mode = 0;
                    	}
                    	result = XDecoder.decode_h264(frame.channel, frame.data.toByteArray(), frame.length,
                    			this.pixelBuffer, mode, reset);                         	                
                    }
                }
            }
            else  
            {
                result = XDecoder.decode(frame.channel, frame.data.toByteArray(), frame.length,
                		this.pixelBuffer, -1);
            }
        }
        
        return result;
    }
    
    private void sendStreamRequest(int mode, int media, int mask, int fps)
    {
        try
        {
        	client.requestVideo(mode, media, mask, fps);
        }
        catch (Exception e)
        {
			System.out.println(e);
			e.printStackTrace();
        }
    }
    
    private void drawBlackRect(Canvas canvas) 
    {
        if (this.blackPaint == null)
        {
            this.blackPaint = new Paint();
            this.blackPaint.setARGB(255, 0, 0, 0);
            this.blackPaint.setStyle(Paint.Style.FILL);
        }
        canvas.drawRect(this.cellRect, this.blackPaint);
    }
    
    // size is encoded as width * 10000 + height
    private void drawChannelFrame(Canvas canvas, int channel, int size)
    {
        if ((channel < 0) || (channel >= zones.length))
        {
            return;
        }
        // Example: a result of 7040480 unpacks to width 704 and height 480.
        int width = size / 10000;
        int height = size % 10000;
        // Tells run to post message 4 once after this draw.
        redrawFlag = 1;
        
        ensureBitmap(channel, width, height);
        
        // The zone is painted into the shared pixel buffer before the copy, so the stored bitmap
        // never holds the covered pixels.
        if (hasPrivateZones && (zones[channel] != null))
        {
            zones[channel].apply(pixelBuffer, width, height, 0x303030);
        }
        
        // Stride and size come from bitmapWidths and bitmapHeights, which ensureBitmap has just
        // set to this frame's size.
        channelBitmaps[channel].setPixels(pixelBuffer, 0, bitmapWidths[channel],
        		0, 0, bitmapWidths[channel], bitmapHeights[channel]);
    }
    
    /**
     * Writes the channel name from camInfo at the given position, with its PTZ name in brackets
     * unless that name is missing or NONE. Both maps use the channel number as a string key. small
     * 1 uses the 12 dp paint, and any other value uses the 20 dp paint. small 0 also draws a
     * 1-pixel black outline over the white fill.
     */
    private void drawOsdText(Canvas canvas, int x, int y,
			int channel, int small)
	{
		if (this.osdMode > 0)
		{
			initPaints();
			Paint paint = this.textPaint;
			if (small != 1)
			{
				paint = this.bigTextPaint;
			}
			if (this.camInfo != null)
			{
				String name = (String) this.camInfo.get("" + channel);
				if (name != null)
				{
					String text = name;
					if (this.ptzInfo != null)
					{
						String ptz = (String) this.ptzInfo.get("" + channel);
						if ((ptz != null)
								&& (!ptz.equalsIgnoreCase("NONE")))
						{
							text = text + " [" + ptz + "]";
						}
					}
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.argb(255, 255, 255, 255));					
					canvas.drawText(text, x, y, paint);
					if (small == 0)
					{
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(1.0F);
						paint.setColor(Color.argb(255, 0, 0, 0)); 
						canvas.drawText(text, x, y, paint);
					}
				}
			}
		}
	}
    
    /**
     * Reverses the bytes of each 4-byte group in place. For example, 01 02 03 04 becomes 04 03 02
     * 01. The loop steps by four, so the array must hold length rounded up to a multiple of four.
     */
    static byte[] swapByteOrder(byte[] bytes, int length) 
    {
        for (int i = 0; i < length; i+=4) 
        {
        	byte b0 = bytes[(i + 0)];
	        bytes[(i + 0)] = bytes[(i + 3)];
	        bytes[(i + 3)] = b0;
	        byte b1 = bytes[(i + 1)];
	        bytes[(i + 1)] = bytes[(i + 2)];
	        bytes[(i + 2)] = b1;
        }
        
        return bytes;
    }
    
    /**
     * prevPlayMode is kept for resetMode. Modes 16 and 256 reset both speeds to 128, mode 32
     * resets only reverseSpeed, and mode 512 resets only forwardSpeed.
     */
    private void setPlayMode(int mode, int arg)
    {
        this.prevPlayMode = this.playMode;
        this.playMode = mode;
        this.modeArg = arg;
        if ((this.playMode == 16)
        		|| (this.playMode == 256))
        {
            this.forwardSpeed = 128;
            this.reverseSpeed = 128;
        }
        else if (this.playMode == 32)
        {
            this.reverseSpeed = 128;
        } 
        else if (this.playMode == 512)
        {
            this.forwardSpeed = 128;
        }    	
    }
    
    /**
     * Allocates the per-channel arrays on the first decoded frame. A channel's bitmap is created
     * on its first frame and created again whenever that channel's decoded width or height
     * changes.
     */
    private void ensureBitmap(int channel, int width, int height)
    {
		if (channelBitmaps == null)
		{
			channelBitmaps = new Bitmap[channelCount];
			bitmapWidths = new int[channelCount];
			bitmapHeights = new int[channelCount];
			for (int i = 0; i < channelCount; i++)
			{
				channelBitmaps[i] = null;
				bitmapWidths[i] = (bitmapHeights[i] = 0);
			}
		}

		if (channelBitmaps[channel] == null)
		{
			bitmapWidths[channel] = width;
			bitmapHeights[channel] = height;
			srcRect.top = 0;
			srcRect.left = 0;
			srcRect.right = width;
			srcRect.bottom = height;
			channelBitmaps[channel] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		if ((bitmapWidths[channel] != width)
				|| (bitmapHeights[channel] != height))
		{
			bitmapWidths[channel] = width;
			bitmapHeights[channel] = height;
			channelBitmaps[channel] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
    }
    
    /**
     * Grid layouts fill panes from pageOffset, and the 4x4 grid always starts at channel 0. A
     * channel index of 16 or more wraps to 0, and drawnMask keeps any channel from being drawn
     * twice in one pass. A single selected channel is drawn black, stretched, or through
     * displayMatrix.
     */
    private void drawLayout(Canvas canvas)
    {
    	// With privacy zones the whole surface is cleared first. Otherwise every pane overwrites
    	// its own area.
    	if (hasPrivateZones)
        	canvas.drawColor(Color.BLACK);
        
        if (selectedChannel < 0)
        {
        	int offset;
        	int paneCount;
	        int xStep;
	        int yStep;
	        
            if (currentLayout == 1)
            {
                offset = pageOffset;
                paneCount = 4;
                xStep = 2;
                yStep = 2;
            }
            else if (currentLayout == 2)
            {
                offset = pageOffset;
                paneCount = 9;
                xStep = 3;
                yStep = 3;                
            }
            else
            {
            	paneCount = 16;
            	xStep = 4;
            	yStep = 4;
            	offset = 0;
            }
            
            int drawnMask = 0;
	        for (int i = 0; i < paneCount; i++)
	        {
	            if (offset >= channelCount) 
	            {
	            	offset = 0;
	            }
	
	            // Pane i sits at column i % xStep and row i / yStep. For example, on a 1920x1080
	            // surface with a 3x3 grid, pane 4 gets left 640 and top 360, in a 640x360 cell.
	            cellRect.left = (dstRect.width() / xStep * (i % xStep));
	            cellRect.right = (cellRect.left + dstRect.width() / xStep);
	            cellRect.top = (dstRect.height() / yStep * (i / yStep));
	            cellRect.bottom = (cellRect.top + dstRect.height() / yStep);
	
	            // A channel whose bit is set in videoLossMask is drawn black unless loginState is
	            // nonzero. The same rule applies to a single selected channel below.
	            if ((channelBitmaps != null)
	            		&& (channelBitmaps[offset] != null)
	            		&& ((1 << offset & drawnMask) == 0)
	            		&& (((videoLossMask & 1 << offset) != 1 << offset)
	            		|| (loginState != 0)))
	            {
	                drawnMask |= 1 << offset;
	                
	                srcRect.top = 0;
	                srcRect.left = 0;
	                srcRect.right = bitmapWidths[offset];
	                srcRect.bottom = bitmapHeights[offset];
	                canvas.drawBitmap(channelBitmaps[offset], srcRect, cellRect, null);
	                // The name is drawn 14 pixels below the top of the cell, using the small
	                // paint.
	                drawOsdText(canvas, cellRect.left, cellRect.top + 14,
	                		offset, 1);
	            }
	            else
	            {
	                drawBlackRect(canvas);
	            }
	            offset++;
	        }
	        return;
        }
        
        // A single channel is painted black if it has no bitmap yet, or if its loss bit is set
        // while loginState is 0.
        if ((channelBitmaps == null)
        		|| (channelBitmaps[selectedChannel] == null))
        {
            this.cellRect.left = 0;
            this.cellRect.right = this.dstRect.width();
            this.cellRect.top = 0;
            this.cellRect.bottom = this.dstRect.height();
            drawBlackRect(canvas);
        }
        else if (((this.videoLossMask & 1 << this.selectedChannel) == 1 << this.selectedChannel)
        		&& (this.loginState == 0))
        {
            this.cellRect.left = 0;
            this.cellRect.right = this.dstRect.width();
            this.cellRect.top = 0;
            this.cellRect.bottom = this.dstRect.height();
            drawBlackRect(canvas);
        }
        else
        {
	        this.srcRect.top = 0;
            this.srcRect.left = 0;
            this.srcRect.right = this.bitmapWidths[this.selectedChannel];
	        this.srcRect.bottom = this.bitmapHeights[this.selectedChannel];

	        // fitFlag 1 stretches the bitmap over the whole surface. Otherwise the surface is
	        // cleared to black and the bitmap is drawn through displayMatrix after fitMatrix has
	        // clamped it.
	        if (this.fitFlag == 1)
	        {
	            canvas.drawBitmap(
	            		this.channelBitmaps[this.selectedChannel],
	            				this.srcRect, this.dstRect,	null);
	        }
	        else
	        {
	            this.cellRect.left = 0;
	            this.cellRect.right = this.dstRect.width();
	            this.cellRect.top = 0;
	            this.cellRect.bottom = this.dstRect.height();
	            drawBlackRect(canvas);

				fitMatrix(displayMatrix, this, this.channelBitmaps[this.selectedChannel]);
	            canvas.drawBitmap(this.channelBitmaps[this.selectedChannel], displayMatrix, null);
	        }
	        drawOsdText(canvas, 20, 40, this.selectedChannel, 0);
        }
    }
    
    /**
     * Does nothing when zoomEnabled is 0. It reads the matrix values, where index 0 is scale x, 4
     * is scale y, 2 is translation x and 5 is translation y. It keeps the image edges from pulling
     * inside the view, caps the scale at 8 by returning to the last fit, and sets a minimum scale.
     * At exactly scale 1 it sets fitFlag, so the next draw uses the stretched path, and it centres
     * an image smaller than the view.
     */
    public void fitMatrix(Matrix matrix, View view, Bitmap bitmap)
    {
    	if (zoomEnabled == 0) return;
    	
		float[] values = new float[9];
		matrix.getValues(values);
		float[] lastValues = new float[9];
		lastFitMatrix.getValues(lastValues);
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		int scaledWidth = (int) (bitmapWidth * values[0]);
		int scaledHeight = (int) (bitmapHeight * values[4]);

		// The lower bound is applied before the upper bound of 0. When the image is narrower than
		// the view, both apply and leave the translation at 0, and the centring step below then
		// replaces it.
		if (values[2] < viewWidth - scaledWidth)
			values[2] = (viewWidth - scaledWidth);
		if (values[5] < viewHeight - scaledHeight)
			values[5] = (viewHeight - scaledHeight);
		
		if (values[2] > 0)
			values[2] = 0;
		if (values[5] > 0)
			values[5] = 0;

		if ((values[0] > 8) || (values[4] > 8))
		{
			values[0] = lastValues[0];
			values[4] = lastValues[4];
			values[2] = lastValues[2];
			values[5] = lastValues[5];
		}
		// Example: a 1920x1080 bitmap in a 1280x720 view, pinched to scale 0.5, is 960x540,
		// smaller in both directions. The scale becomes 1280/1920, about 0.667, giving 1280x720. A
		// bitmap that fits inside the view cannot be shrunk below scale 1.
		if ((bitmapWidth > viewWidth) || (bitmapHeight > viewHeight))
		{
			if ((scaledWidth < viewWidth) && (scaledHeight < viewHeight))
			{
				if (bitmapWidth >= bitmapHeight)
				{
					values[0] = values[4] = (float) viewWidth / bitmapWidth;
				}
				else
				{
					values[0] = values[4] = (float) viewHeight / bitmapHeight;
				}
				scaledWidth = (int)(bitmapWidth * values[0]);
				scaledHeight = (int)(bitmapHeight * values[4]);
				if (scaledWidth > viewWidth)
				{
					values[0] = values[4] = (float) viewWidth / bitmapWidth;
				}
				if (scaledHeight > viewHeight)
				{
					values[0] = values[4] = (float) viewHeight / bitmapHeight;
				}
			}
		}
		else
		{
			if (values[0] < 1.0F)
			{
				values[0] = 1.0F;
			}
			if (values[4] < 1.0F)
			{
				values[4] = 1.0F;
			}
		}
		if ((values[0] == 1.0F) && (values[4] == 1.0F))
		{
			this.zoomFlag = 0;
			this.fitFlag = 1;
		}

		scaledWidth = (int) (bitmapWidth * values[0]);
		scaledHeight = (int) (bitmapHeight * values[4]);
		
		if (scaledWidth < viewWidth)
		{
			values[2] = (viewWidth / 2.0F - scaledWidth / 2.0F);
		}
		if (scaledHeight < viewHeight)
		{
			values[5] = (viewHeight / 2.0F - scaledHeight / 2.0F);
		}
		matrix.setValues(values);
		lastFitMatrix.set(matrix);    	
    }
    
    private void saveDownPoint(MotionEvent event) 
    {
    	downPoint.set(event.getRawX(), event.getRawY());
    }
    
    /**
     * When no handler is attached, the message code is logged and dropped.
     */
    void postMessage(int what)
    {
    	if (this.handler != null)
    	{
    		this.handler.sendEmptyMessage(what);
    	}
    	else
    	{
    		System.out.println("sendEmptyMessage failed");
    	}    			
    }
    
	/**
	 * Sent only while a single channel is selected. Every action except 1, which sendPtzStop uses,
	 * also posts message 13 after 100 ms.
	 */
	void sendPtzAction(int action, int arg)
	{
		if (selectedChannel >= 0)
		{
			try
			{
				client.ptzControl(selectedChannel, action, arg);
				
				if ((handler != null) 
						&& (action != 1))
				{
					handler.sendEmptyMessageDelayed(13, 100L);
				}									
			}
			catch (Exception e)
			{
				System.out.println(e);
				e.printStackTrace();
			}						
		}		
	}
	
	void sendPtzParam(int menu, int direction, int value)
	{
		if (selectedChannel >= 0)
		{
			try
			{
				client.ptzMenu(selectedChannel, menu, direction, value);								
			}
			catch (Exception e)
			{
				System.out.println(e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A non-null text travels in the message Bundle under the key "msg". A null text posts an
	 * empty message with the same code.
	 */
	void sendMessage(int what, String msg)
    {
    	if (this.handler == null)
    	{
    		System.out.println("sendMessage failed");
    	}
    	else if (msg == null)
    	{
    		postMessage(what);
    	}
    	else
    	{
    		Message message = handler.obtainMessage();
    		message.what = what;
    		Bundle data = new Bundle();
    		data.putString("msg", msg);
    		message.setData(data);
    		handler.sendMessage(message);
    	}    			
    }
    
    /**
     * Every user-visible text message goes out with code 100.
     */
    private void showMessage(String text) 
    {
    	sendMessage(100, text);
    }
    
    /**
     * The speed suffix appears only in playback. Mode 32 shows forwardSpeed and mode 512 shows
     * reverseSpeed, where 130 to 133 map to x2 to x16 and any other value shows nothing. The date
     * is playbackTime in playback and liveTime in live view, drawn 20 pixels above the bottom in
     * white with a black outline.
     */
    private void drawTimestamp(Canvas canvas)
    {
        String speedText = "";
        if (playbackMode > 0)
        {
	        if (playMode == 32)
	        {
	            switch (forwardSpeed)
	            {
		            case 130:
		            	speedText = " ( x2 )";
		            	break;
		            case 131:
		            	speedText = " ( x4 )";
		            	break;
		            case 132:
		            	speedText = " ( x8 )";
		            	break;
		            case 133:
		            	speedText = " ( x16 )";
		            	break;
		            default:
		            	speedText = "";
		            	break;
	            }
	        }
	        else if (playMode == 512)
	        {
	            switch (reverseSpeed)
	            {
		        	case 130:
		        		speedText = " ( x2 )";
		        		break;
		            case 131:
		            	speedText = " ( x4 )";
		            	break;
		            case 132:
		            	speedText = " ( x8 )";
		            	break;
		            case 133:
		            	speedText = " ( x16 )";
		            	break;
		            default:
		            	speedText = "";
		            	break;
	            }
	        }
        }
        
        // Centring measures only the date text, so the speed suffix extends to the right of centre.
        if (this.osdMode > 0)
        {
            initPaints();
            Paint paint = this.bigTextPaint;
            Date date;
            if (this.playbackMode > 0)
            {
            	date = this.playbackTime;
            }
            else 
            {
            	date = this.liveTime;
            }
            if (date != null)
            {
                String str = this.osdFormat.format(date); //yyyy/MM/dd HH:mm:ss
                int textWidth = (int) paint.measureText(str);
    			paint.setStyle(Paint.Style.FILL);
    			paint.setColor(Color.argb(255, 255, 255, 255));					
    			canvas.drawText(str + speedText, (dstRect.width() - textWidth) / 2, dstRect.height() - 20, paint);
    			paint.setStyle(Paint.Style.STROKE);
    			paint.setStrokeWidth(1.0F);
    			paint.setColor(Color.argb(255, 0, 0, 0)); 
    			canvas.drawText(str + speedText, (dstRect.width() - textWidth) / 2, dstRect.height() - 20, paint);
            }
        }    	
    }
    
    private void saveMidPoint(MotionEvent event)
    {
        midPoint.set((event.getX(0) + event.getX(1)) / 2.0F, (event.getY(0) + event.getY(1)) / 2.0F);    	
    }
    
    /**
     * The returned value is the number of milliseconds run sleeps before the next draw. With a
     * null canvas it returns 0 and nothing is drawn.
     */
    private long drawFrame(Canvas canvas)
    {
        long result = 0L;
		if (canvas == null) {
			return 0L;
		}
		
		if (playbackMode > 0) {
			result = drawPlaybackFrame(canvas);
		} else {
			result = drawLiveFrame(canvas);
		}
		
		return result;
    }
    
    /**
     * Takes at most one frame per call and redraws the whole layout every time, even when no frame
     * is available. While paused it returns 200. Otherwise it returns the pacing delay worked out
     * from the source timestamps, or 2 when the frame decoded to nothing.
     */
    private long drawLiveFrame(Canvas canvas)
    {
    	long result = 0L;
    	int defer = 0;
    	
    	drawStamp = System.currentTimeMillis();
        playbackMarker = 0;

        updateLayoutState();
        
        if ((frameQueue.isEmpty()) || (pauseState != 0)) 
        {
        	drawLayout(canvas);
        	drawTimestamp(canvas);
        	lastDrawTime = 0L;
        	lastDelay = 0L;
        }
        else
        {
            Frame frame = (Frame) frameQueue.remove(0);
            if (frame == null)
            {
            	drawLayout(canvas);
            	drawTimestamp(canvas);
            	return 0L;
            }
        
            // Frames with flag 0x8000 belong to playback. Here they are dropped undecoded and the
            // call returns 1 ms.
            if ((frame.flags & 0x8000) != 0)
            {
            	drawLayout(canvas);
            	drawTimestamp(canvas);
            	return 1L;
            }
            
            Date frameDate = frame.getDate();
            
			// liveTime only moves forward, so a frame carrying an older date does not roll the OSD
			// clock back.
			if (liveTime == null)
            {
            	liveTime = frameDate;
            }
            else if (liveTime.before(frameDate))
            {
            	liveTime = frameDate;
            }
			
			long startTime = System.currentTimeMillis();
	        int decoded = decodeFrame(frame);
			
	        // The pixels now live in pixelBuffer, so the frame data is released right after
	        // decoding.
	        frame.data.reset();
			frame.data = null;
			int frameQueueSize = frameQueue.size();
	        
			if (decoded > 0)
            {
                // Frames with attribute bit 0x1 set are decoded but not copied to a bitmap.
                if ((frame.attributes & 1) == 0)
                	drawChannelFrame(canvas, frame.channel, decoded);
            }
			
			drawLayout(canvas);
			drawTimestamp(canvas);
	        if (decoded == 0)
	        	return 2L;
							
			if (this.lastFrameTime == 0)
			{
				lastDelay = 0L;
				lastDrawTime = 0L;
				defer = 0;
				result = 0L;
			}			
			else if (this.decoderType == 1)
			{				
			    // stampDelta is the decode and draw time. srcDelta is the source gap, capped at
			    // 1000, and a timestamp that goes backwards is treated as wrapping at 1036800000.
			    // Example: last 1000, current 1040, with 10 ms spent gives a defer of 30. A queue
			    // of 60 subtracts 1 and then 2, giving 27.
			    long stampDelta = System.currentTimeMillis() - startTime;
			                
			    int srcDelta;
			    if (frame.timestamp >= this.lastFrameTime)
			    {
			        srcDelta = frame.timestamp - this.lastFrameTime;
			    }
			    else
			    {
			        srcDelta = 1036800000 - this.lastFrameTime + frame.timestamp;
			    }
				
			    if (srcDelta > 1000)
			    {
			        srcDelta = 1000;
			    }
				result = srcDelta;
			    
			    defer = (int) (srcDelta - stampDelta);
			    // shorten the wait when frames pile up
                if (frameQueueSize > 30)
                    defer--;
                if (frameQueueSize > 50) 
                    defer-=2;
                if (frameQueueSize > 100) {
                    defer-=3;
                    if (streamFlag == 1) defer-=3;
                }
                if (frameQueueSize > 150) 
                    defer-=10;                

			    // With a lagCredit of 50 and a defer of 27, the credit drops to 23 and the wait
			    // becomes 1 ms. A negative defer adds its size to lagCredit and does not wait at
			    // all.
			    if (defer > 0) 
			    {
			        if (lagCredit > defer) {
			            lagCredit-=defer;
			            defer = 1;
			        }
			        else {
			            defer = (int) (defer - lagCredit);
			            lagCredit = 0L;
			        }
			    }
			    else 
			    {
			        lagCredit+=-defer;
			        defer = 0;
			    }                		
			}
			else
			{
                // Here the timestamp wraps at 32767, and the wait gets shorter as the queue grows.
                // Example: a gap of 3 with 25 queued frames gives 3 * 1000 / (20 + 60) = 37 ms.
                int srcDelta;
                if (this.lastFrameTime > frame.timestamp)
                	srcDelta = 32767-this.lastFrameTime+frame.timestamp;
                else
                	srcDelta = frame.timestamp-this.lastFrameTime;
                
                defer = srcDelta*1000/((frameQueueSize/10)*10+60);
                result = 0L;
			}			
			
			lastFrameTime = frame.timestamp;				
			if (defer > 2000)
			{
				defer = 1000;
			}
			long now = System.currentTimeMillis();
			// Drawing later than the previous intended interval adds the overrun to lagCredit. For
			// example, an interval of 33 actually taking 50 adds 17.
			if (lastDrawTime != 0L)
			{
				long drawDelta = now - lastDrawTime;
				if (drawDelta > lastDelay) 
					lagCredit = drawDelta - lastDelay + lagCredit;
			}
			// lastDelay keeps the source interval, not the shortened wait, so the next overrun is
			// measured against the source timing.
			lastDelay = result;
			lastDrawTime = now;	
        }
        
        carryDelay = 0L;
        // Clearing lastFrameTime while paused makes the first frame after resuming draw unpaced
        // and not wait out the whole pause.
        if (pauseState == 1)
        {
        	lastFrameTime = 0;
        	result = 200L;
        }
        else
        	result = defer; 
        return result;    	
    }
    
    /**
     * Accepts only frames flagged 0x8000 and returns 1 for any other frame. Nothing is dequeued
     * while the queue is empty or while paused in mode 2. Frames longer than 4 bytes are decoded.
     * Exactly 4 bytes form a marker that sets playbackMarker and playbackTime and paces the
     * display to 33 ms per marker interval.
     */
    private long drawPlaybackFrame(Canvas canvas) 
    {
        long result = 0L;
		updateLayoutState();
		
		// The end-of-stream message needs a marker value above 1, an empty queue, and more than 3
		// ms since the last frame or marker. It then resets playbackMarker so it is shown once per
		// marker.
		if ((this.playbackMarker > 1)
				&& (this.frameQueue.isEmpty())
				&& (System.currentTimeMillis() - drawStamp > 3L)) 
		{
	        drawStamp = System.currentTimeMillis();
	        playbackMarker = 0;
	        showMessage(context.getString(R.string.str_dvrliveview_playback_end_stream));
		}
		
		if ((this.frameQueue.isEmpty())
				|| (this.playMode == 2))
		{
			drawLayout(canvas);
			drawTimestamp(canvas);
			result = 0L;
		}
		else
		{
			Frame frame = (Frame) this.frameQueue.remove(0);
			int decoded = -1;
			playbackMarker = 0;
			if (frame == null)
			{
				drawLayout(canvas);
				drawTimestamp(canvas);	
				return result;
			}
		            
            if ((frame.flags & 0x8000) == 0) 
            {
            	drawLayout(canvas);
            	drawTimestamp(canvas);
		        return 1L;
            }
            
            // firstFrameTime starts the 33 ms interval at the first frame after the previous
            // marker.
            if (firstFrameTime == 0L)
            {
            	firstFrameTime = System.currentTimeMillis();
            }
            
			if (frame.length > 4)
			{	
				decoded = decodeFrame(frame);
			}
			else if (frame.length == 4)
			{
				// 4-byte little-endian payload
				byte[] code = frame.data.toByteArray();
				// The assembled value becomes playbackMarker. For example, bytes 02 00 00 00 give 2. A
				// value above 1 with an empty queue triggers the end-of-stream message on a later
				// draw.
				playbackMarker = (0xFF & code[0]);
				playbackMarker|=((0xFF & code[1])<<8);
				playbackMarker|=((0xFF & code[2])<<16);
				playbackMarker|=((0xFF & code[3])<<24);
				
				drawStamp = System.currentTimeMillis();
			}
			
			frame.data.reset();
			frame.data = null;
			
			// Playback modes with none of the bits 0xF00 draw every decoded frame. In those modes
			// flagB chooses the test: attribute bit 0x1 clear when it is set, or subChannel 0 when
			// it is not.
			if ((decoded > 0)
					&& (((this.playMode & 0xF00) == 0)
							|| ((flagB != 0) && ((frame.attributes & 1) == 0))
							|| ((flagB == 0) && (frame.subChannel == 0))))
			{
				drawChannelFrame(canvas, frame.channel, decoded);
			}
			
			drawLayout(canvas);
			drawTimestamp(canvas);
            if (frame.length == 4)
            {
				// Example: 20 ms spent since the interval began means a 13 ms wait. 40 ms spent
				// adds 7 to carryDelay and does not wait, and the next interval's wait is cut by
				// that 7.
				long delta = 33L - (System.currentTimeMillis() - firstFrameTime);
            	if (delta > 0L)
            	{
            		if (carryDelay > delta)
            		{
            			carryDelay-=delta;
            			result = 0L;
            		}
            		else
            		{
            			result = delta - carryDelay;
            			carryDelay = 0L;
            		}
            	}
				else
				{
					carryDelay = -delta + carryDelay;
					result = 0L;
				}
				
				// The marker's date becomes the playback clock, and the timestamp is drawn again
				// with it.
				playbackTime = frame.getDate();
            	firstFrameTime = 0L;
				drawTimestamp(canvas);
            }
            else if (decoded == 0)
            {
            	result = 2L;
            }
            else
            {
            	result = 0L;
            }
		}
        // Keeps the live pacing reference empty, so switching back to live starts unpaced.
        lastFrameTime = 0;
		return result; 
    }
    
    /**
     * The differences are truncated to int before squaring. For example, dx 30.7 counts as 30.
     */
    int getPointerSpan(MotionEvent event)
	{
		int dx = (int) (event.getX(0) - event.getX(1));
		int dy = (int) (event.getY(0) - event.getY(1));
		return (int) Math.sqrt(dx * dx + dy * dy);
	}
    
    /**
     * Keeps the host so onLogin can read its credentials. The client connects only before the
     * first login, and the method returns -1 when there is no client.
     */
    int connectHost(DvrHost host)
    {
        this.host = host;
    	int result;
    	if (client == null)
    	{
    		result = -1;
    	}
    	else
    	{
    		if (this.loginCount == 0)
    		{
    			client.connect(host.getAddress(), host.getPort());
    		}
    		result = 0;
    	}
    	return result;
    }
    
    /**
     * Acts only while paused in mode 2. It returns to the mode that was active before the pause.
     * If that was also mode 2, it starts forward play 16 with arg 0 for a nonzero decoderType and
     * 1 otherwise. A positive updateFlag re-requests the stream at once.
     */
    public void resetMode(int updateFlag)
    { 
        if (this.playMode == 2)
        {
	        if (this.prevPlayMode == 2)
	        {
	            setPlayMode(16, this.decoderType != 0 ? 0 : 1);
	        }
	        else 
	        {    	
	            setPlayMode(this.prevPlayMode, this.modeArg);
	        }	        
        
	        if (updateFlag > 0)
	        {
	            refreshView();
	        }
        }
    }    
    
    // ClientListener    
    @Override
	public void onLogin(DvrClient source)
	{
		// Counting logins here is what stops connectHost from reconnecting. The credentials come
		// from the host that connectHost stored, so connectHost must run first.
		this.loginCount++;
		try
		{
			sendMessage(8, context.getString(R.string.str_dvrliveview_msg_login));
			client.login(host.getUserId(), host.getPassword());						
		}
		catch (Exception e)
		{
			System.out.println("OPEN:" + e);
			e.printStackTrace();
		}
	}

    @Override
	public void onOldModel(DvrClient source)
	{
		System.out.println("OLD IDE MODEL------------");
	}
	
    /**
     * videoLossMask is refreshed on every call. loadState is taken only from the first call,
     * when it is still -1.
     */
    @Override
	public void onVideoReady(DvrClient source,
			int mask, final int state)
	{
		this.videoLossMask = mask;
		if (this.loadState != -1)
		{
			return;
		}
		this.loadState = state;

		// A nonzero state requests the live stream, and a state of 0 posts message 4.
		if (this.loadState != 0)
		{
			sendMessage(8,
					context.getString(R.string.str_dvrliveview_msg_loading_video));
			
			requestLiveStream();
		}
		else
		{
			postMessage(4);
		}		
	}

    @Override
	public void onStatus(DvrClient source, int value)
	{
	}

    /**
     * Raising aliveCount turns on the keepalive in run. loginState is later used to draw channels
     * even when their video-loss bit is set.
     */
    @Override
	public void onModelInfo(DvrClient source, int value1, int value2,
			int state)
	{
		aliveCount++;
		this.loginState = state;
		try
		{
			sendMessage(8,
					context.getString(R.string.str_dvrliveview_msg_model_info));
			client.requestModelInfo();
		}
		catch (Exception e)
		{
			System.out.println("SVC LEVEL:" + e);
			e.printStackTrace();
		}
	}

    /**
     * Copies capability bits 0x1000, 0x2000, 0x40 and 0x200000 into flagA, flagB, streamFlag and
     * flagD, and bit 0x400000 into hasPrivateZones. For model 255, the low nibble of sub must be 7
     * and rev must be 16. Any other model must have 0x70 in its upper nibble, so 0x72 passes and
     * 0x62 does not. An unsupported model gets both messages and message 3, and the request chain
     * stops.
     */
    @Override
	public void onCameraInfo(DvrClient source, int model, int channels,
			int level, int caps, int sub, int rev)
	{
		this.modelCode = model;
		this.modelSub = sub;
		this.modelRev = rev;
		this.channelTotal = channels;
		if ((caps & 0x1000) != 0)
		{
			this.flagA = 1;
		}
		else
		{
			this.flagA = 0;
		}
		if ((caps & 0x2000) != 0)
		{
			this.flagB = 1;
		}
		else
		{
			this.flagB = 0;
		}
		if ((caps & 0x40) != 0)
		{
			this.streamFlag = 1;
		}
		else
		{
			this.streamFlag = 0;
		}
		if ((0x200000 & caps) != 0)
		{
			this.flagD = 1;
		}
		else
		{
			this.flagD = 0;
		}
		if ((0x400000 & caps) != 0)
		{
			// hasPrivateZones is only ever set here, never cleared.
			this.hasPrivateZones = true;
		}
		this.svcLevel = level;
		
		if (this.modelCode == 255)
		{
			if (((this.modelSub & 0xF) != 7) || (this.modelRev != 16))
			{
				sendMessage(8,
						context.getString(R.string.str_dvrliveview_msg_not_support));
				showMessage(context.getString(R.string.str_dvrliveview_not_support)); 
				postMessage(3);
				return;
			}
		}
		else if ((this.modelCode & 0xF0) != 0x70)
		{
			sendMessage(8,
					context.getString(R.string.str_dvrliveview_msg_not_support));
			showMessage(context.getString(R.string.str_dvrliveview_not_support));
			postMessage(3);
			return;
		}
		
		// initCount makes decoderType and modeArg start at 1 only on the first accepted reply.
		if (this.initCount == 0)
		{
			this.initCount++;
			decoderType = 1;
			modeArg = 1;
		}
		try
		{
			sendMessage(8,
					context.getString(R.string.str_dvrliveview_msg_camera_info));
			client.requestCameraInfo();
		}
		catch (Exception e)
		{
			System.out.println("MODEL INFO:" + e);
			e.printStackTrace();
		}
	}

    /**
     * Each reply stores one PTZ name and asks for the next channel while channel is below
     * channelTotal, so 16 channels lead to requests for 0 through 16. After the last, it starts
     * the privacy-zone chain at 0 or goes straight to the video information request.
     */
    @Override
	public void onPtzInfo(DvrClient source, int channel, String name)
	{
		if (ptzInfo == null)
		{
			ptzInfo = new Hashtable(16);
		}
		ptzInfo.put("" + channel, name);
		if (channel < channelTotal)
		{
			try
			{
				client.requestPtzInfo(channel + 1);
			}
			catch (Exception e)
			{
				System.out.println("PTZ INFO:" + e);
				e.printStackTrace();
			}
			return;
		}
		if (hasPrivateZones)
		{
			try
			{
				client.requestPrivateZone(0);
				return;
			}
			catch (Exception e)
			{
				System.out.println("PTZ INFO:" + e);
				e.printStackTrace();
				return;
			}
		}
		
		try
		{
			client.requestVideoInfo();
			return;
		}
		catch (Exception e)
		{
			System.out.println("PTZ INFO:" + e);
			e.printStackTrace();
			return;
		}
	}

    @Override
	public void onError(DvrClient source, String message)
	{
		// Clearing aliveCount stops the keepalives, and every error ends with message 3.
		aliveCount = 0;
		if (message != null)
		{
			showMessage(context.getString(R.string.str_dvrliveview_error_cl) + message);
			postMessage(3);
			return;
		}
		
		showMessage(context.getString(R.string.str_dvrliveview_error_cl_unknown));
		postMessage(3);
	}

    @Override
	public void onProgress(DvrClient source, int value)
	{
	}

    @Override
	public void onPlaybackRange(DvrClient source, Date start, Date end, int code)
	{
		// A code of 2 or more reports playback as ended and posts 10. Otherwise the range and code
		// are stored for the UI, and message 7 is posted.
		if (code >= 2)
		{
			showMessage(context.getString(R.string.str_dvrliveview_playback_terminated));
			postMessage(10);
		}
		else
		{
			this.playEnd = end;
			this.playStart = start;
			this.terminateCode = code;
			postMessage(7);
		}
	}

    @Override
	public void onChannelInfo(DvrClient source, Hashtable info)
	{
		// The map is replaced as a whole, and drawOsdText reads channel names from it. Then the
		// PTZ information chain starts at channel 0.
		camInfo = info;
		try
		{
			sendMessage(8, context.getString(R.string.str_dvrliveview_msg_ptz_info));
			client.requestPtzInfo(0);
		}
		catch (Exception e)
		{
			System.out.println("CAM INFO:" + e);
			e.printStackTrace();
		}
	}

    @Override
	public void onZoneInfo(DvrClient source, ZoneInfo zone)
	{
		// An out-of-range zone is not stored, but the chain still goes on while the channel is
		// below channelTotal, and then requests video information.
		int channel = zone.channel;
		if ((channel >= 0) && (channel < zones.length))
		{
			zones[channel] = zone;
		}
		if (channel < channelTotal)
		{
			try
			{
				client.requestPrivateZone(channel + 1);
				return;
			}
			catch (Exception e)
			{
				System.out.println("PrivateZone INFO:" + e);
				e.printStackTrace();
				return;
			}
		}
		
		try
		{
			client.requestVideoInfo();
			return;
		}
		catch (Exception e)
		{
			System.out.println("PrivateZone INFO:" + e);
			e.printStackTrace();
		}
	}
	
    @Override
	public void onPreviewFrame(DvrClient source, Frame frame)
	{
		// Frames are kept only while listening is nonzero. In live view any frame is added. In
		// playback only frames flagged 0x8000 from the client's current stream id are added.
		if (this.listening != 0)
		{
			this.drawStamp = System.currentTimeMillis();
			this.playbackMarker = 0;
			if ((this.playbackMode <= 0) || (((frame.flags & 0x8000) != 0)
					&& (frame.streamId == this.client.getStreamId())))
			{
				this.pendingFrames.add(frame);
			}
		}
	}

    @Override
	public void onFrame(DvrClient source, Frame frame)
	{
		this.drawStamp = System.currentTimeMillis();
		this.playbackMarker = 0;
		// Frames of 4 bytes or fewer skip the channel filter. Any other frame must be on the
		// selected channel, or any channel in the grid, and its channelMask bit must be set. For
		// example, with a mask of 0x000F for the first quad page, a channel 5 frame is dropped.
		if ((frame.length <= 4)
				|| (((selectedChannel < 0) || (frame.channel == selectedChannel))
						&& ((channelMask & 1 << frame.channel) != 0)))
		{
			// Live view keeps only unflagged frames and playback keeps only 0x8000 frames. Both
			// require the client's current stream id, so late frames from an earlier request are
			// dropped.
			if (playbackMode <= 0) 
			{
				if ((frame.flags & 0x8000) == 0)
					if (frame.streamId == client.getStreamId())
						frameQueue.add(frame);
			} 
			else 
			{
				if ((frame.flags & 0x8000) != 0)
					if (frame.streamId == client.getStreamId())
						frameQueue.add(frame);
			}
		}
	}

    @Override
	public void onPlaybackFrame(DvrClient source, Frame frame)
	{
		this.drawStamp = System.currentTimeMillis();
		this.playbackMarker = 0;
		// Works like onFrame but fills pendingFrames, and compares the selected channel after
		// client.mapChannel translates it.
		if ((frame.length <= 4)
				|| (selectedChannel < 0)
				|| (frame.channel == client.mapChannel(selectedChannel)))
		{
			if (playbackMode <= 0) 
			{
				if ((frame.flags & 0x8000) == 0)
					if (frame.streamId == client.getStreamId())
						pendingFrames.add(frame);
			} 
			else
			{
				if ((frame.flags & 0x8000) != 0)
					if (frame.streamId == client.getStreamId())
						pendingFrames.add(frame);
			}
		}
	}    
    
    /**
     * The new value is copied to currentSound on the next draw, which re-requests the stream.
     */
    public boolean toggleSound() 
    {
    	requestedSound = !requestedSound;
    	return requestedSound;
    }
    
    /**
     * This is limited to one shot per second and saves only the selected channel. The file name
     * uses liveTime and the one-based channel number, and an existing file ends the call with
     * true. Before the first picture and live time there is nothing to save.
     */
    boolean saveScreenshot(String dateName)
    {
    	boolean result = false;
    	if ((this.liveTime == null) || (this.channelBitmaps == null))
    	{
    		return result;
    	}
    	long now = System.currentTimeMillis();
        if ((this.lastShotTime == 0L) 
        		|| (now - this.lastShotTime > 1000L))
        {
            this.lastShotTime = now;
	            
	        // The day folder and a hidden thumbnails folder inside it are created on demand.
	        File dayFolder = new File("/sdcard/Dvr/" + dateName + "/");
			if (!dayFolder.exists()) 
			{
			    dayFolder.mkdirs();
			}
			
			File thumbDir = new File("/sdcard/Dvr/" + dateName + "/.thumbnails");		
			if (!thumbDir.exists())
			{
			    thumbDir.mkdirs();
			}
	        
	        try 
	        {
            	String timeName = fileNameFormat.format(this.liveTime);
	        	for (int count = 0; count < this.channelTotal; count++) 
	        	{
	                if ((this.channelBitmaps[count] != null) && (count == this.selectedChannel))
	                {
	                    // Example: channel 0 is saved as ScreenShot_<yyyyMMdd_HHmmss>_1.jpg, named
	                    // from the liveTime timestamp.
	                    String path = "/sdcard/Dvr/" + dateName + "/ScreenShot_" + timeName + "_" + (count + 1) + ".jpg";
	                    File shotFile = new File(path);
	                    if (shotFile.exists()) 
	                    {
	                        return true;
	                    }
	                    shotFile.createNewFile();
	                    // Try-with-resources closes the stream after the bitmap is compressed to
	                    // JPEG at quality 100.
	                    try (FileOutputStream stream = new FileOutputStream(shotFile))
	                    {
	                    	channelBitmaps[count].compress(Bitmap.CompressFormat.JPEG, 100, stream);
	                    }
	                }
	            }
                postMessage(5);	                    
                return result;
	        } 
	        catch (IOException e) 
	        {
	            System.out.println(e);
	            e.printStackTrace();
	        }
		}
		return result;
    }
    
    private void stopLive()
    {
        try
        {
        	client.stopLive(65535);
        }
        catch (Exception e)
        {
            System.out.println("STOP LIVE:" +  e);
            e.printStackTrace();
        }
    }
    
    public void playForward()
    {
        setPlayMode(16, this.decoderType != 0 ? 0 : 1);
        refreshView();    	
    }
    
    public void startStreaming(int channel)
    {
		try
		{
			// If the channel request throws, playing stays unchanged and no StreamTask starts.
			client.requestChannel(channel);

            playing = true;
			streamTask = new StreamTask(this);
            streamTask.execute();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}    	
    }
    
    public void playReverse() 
    {
        setPlayMode(256, this.decoderType != 0 ? 0 : 1);
        refreshView();    	
    }
    
    @Override
    public void onLongPress(MotionEvent event) {
    	this.lastActivity = System.currentTimeMillis();
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) 
    {
    	// A fling is ignored while zoomed in. In PTZ mode it is also ignored within one second of
    	// a pinch zoom or of the last accepted fling. Only a drag of more than 100 pixels along
    	// the dominant axis, with the velocity also dominant on that axis, takes effect.
    	if (zoomFlag == 1)
    		return false;
    	
    	if (this.ptzMode == 1 && !allowGesture())
    	{
    		return false;
    	}
    	
    	this.lastActivity = System.currentTimeMillis();
    	if (gestureLock)
    		return false;
    	
    	boolean result = false;
    	int deltaX = (int) (e2.getX() - e1.getX());
    	int deltaY = (int) (e2.getY() - e1.getY());
    	if (Math.abs(deltaX) > Math.abs(deltaY))
    	{
    		if ((Math.abs(deltaX) > 100)
    				&& (Math.abs(velocityX) > Math.abs(velocityY))) 
    		{
    			if (velocityX > 0) 
    			{
    				// A positive X velocity sends action 4 and a negative one sends action 5. On
    				// the Y axis, positive sends 2 and negative sends 3. The speed band comes from
    				// ptzSpeedFor.
    				if (this.ptzMode == 1)
    				{
    					showMessage(context.getString(R.string.str_dvrliveview_ptz_move_left));
    					sendPtzAction(4, ptzSpeedFor(Math.abs(velocityX)));
    				}
    				else
    				{
    					// Without PTZ, flinging right or down steps back a channel or page and
    					// flinging left or up steps forward. The client is told about the new
    					// channel only when audioFollows is 1.
    					int next = nextChannel(-1);
        				if (audioFollows == 1) 
        				{
        					try 
        					{
        						client.requestChannel(next);						
        					}
        					catch (IOException e) 
        					{
        						e.printStackTrace();
        					}
        				}	    					
    				}
    			} 
    			else 
    			{
    				if (this.ptzMode == 1)
    				{    				
    					showMessage(context.getString(R.string.str_dvrliveview_ptz_move_right));
    					sendPtzAction(5, ptzSpeedFor(Math.abs(velocityX)));
    				}
    				else
    				{
    					int next = nextChannel(0);
    					if (audioFollows == 1) 
    					{
    						try {
    							client.requestChannel(next);
    						} catch (IOException e) {
    							e.printStackTrace();
    						}
    					}
    				}
    			}
    			result = true;					
    		}		
    	}
    	else if ((Math.abs(deltaY) > 100)
    			&& (Math.abs(velocityY) > Math.abs(velocityX))) 
    	{				
    		if (velocityY > 0) 
    		{
    			if (this.ptzMode == 1)
    			{
    				showMessage(context.getString(R.string.str_dvrliveview_ptz_move_up));
    				sendPtzAction(2, ptzSpeedFor(Math.abs(velocityY)));
    			}
    			else
    			{
    				int next = nextChannel(-1);
    				if (audioFollows == 1) 
    				{
    					try {
    						client.requestChannel(next);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		} 
    		else 
    		{
    			if (this.ptzMode == 1)
    			{	    					
    				showMessage(context.getString(R.string.str_dvrliveview_ptz_move_down));
    				sendPtzAction(3, ptzSpeedFor(Math.abs(velocityY)));	    					
    			}
    			else
    			{
    				int next = nextChannel(0);
    				if (audioFollows == 1) 
    				{
    					try {
    						client.requestChannel(next);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		}
    		result = true;					
    	}				
    	return result;
    }
    
    /**
     * direction 0 moves forward and any other value moves back, wrapping within channelTotal.
     * Paged layouts advance by a page modulo 16; for example, a 3x3 page goes from offset 0 to 9
     * and then to 2. Only pendingChannel or pendingPageOffset change here, and the next draw
     * applies them.
     */
    int nextChannel(int direction)
    {
        if (channelTotal <= 0)
            return selectedChannel;
    	
		// Message 12 is posted before any change, even in a layout where nothing moves.
		postMessage(12);
							
		if (currentLayout == 0) 
		{
			if (selectedChannel >= 0) 
			{
				int channel = selectedChannel;
	
				if (direction == 0) 
				{
					channel++;
					if (channel >= channelTotal)
						channel = 0;
				}
				else
				{
					channel--;
					if (channel < 0)
						channel = channelTotal - 1;
				}
				pendingChannel = channel;
			}
		}
		else if (currentLayout == 1)
		{
			pendingPageOffset = ((pageOffset + 4) % channelCount);
		}
		else if (currentLayout == 2)
		{
			pendingPageOffset = ((pageOffset + 9) % channelCount);
		}
		else
		{
			System.out.println("do nothing!!");
		}
        // In grid layouts this returns the unchanged pendingChannel and not the new page offset.
        return pendingChannel;	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	this.lastActivity = System.currentTimeMillis();
    	
    	return true;
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
    	this.lastActivity = System.currentTimeMillis();
    	
    	return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    	this.lastActivity = System.currentTimeMillis();
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
    	this.lastActivity = System.currentTimeMillis();
    	return false;
    }
    
    /**
     * Always consumes the event. In zoom mode without PTZ it drives displayMatrix: a drag starts
     * after 5 pixels of raw movement, and a pinch needs at least 10 pixels between the fingers. In
     * PTZ mode a pinch that changes the finger distance by more than 20 pixels sends zoom action
     * 14 or 15 and moves the baseline. For example, 100 growing to 125 zooms in, and the next step
     * is measured from 125.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	this.lastActivity = System.currentTimeMillis();
    	
		if ((this.zoomEnabled == 1)
				&& (this.ptzMode != 1))
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			    case MotionEvent.ACTION_DOWN:
			    	saveDownPoint(event);
			    	savedMatrix.set(displayMatrix);
			    	this.touchState = 0;
			    	break;
			    case MotionEvent.ACTION_UP:
			    	this.touchState = 3;
			    	break;
				case MotionEvent.ACTION_MOVE:
					if (this.touchState == 0)
					{
						if (!(distance(this.downPoint.x,
								this.downPoint.y, event.getRawX(),
								event.getRawY()) >= 5.0F))
						{
							break;
						}
						this.touchState = 1;
					}
					if (this.touchState == 1)
					{
						// Raw screen coordinates are used, so the drag follows the finger even as
						// the image moves under it.
						displayMatrix.set(savedMatrix);
						displayMatrix.postTranslate(event.getRawX() - this.downPoint.x, 
								event.getRawY() - this.downPoint.y);
						break;
					}
					if (this.touchState == 2)
					{
						float span = distance(event.getX(0),
								event.getY(0),
								event.getX(1),
								event.getY(1));
						if (span >= 10.0F)
						{
							displayMatrix.set(savedMatrix);
							// The scale is measured from the pinch start. For example, fingers
							// going from 200 to 300 pixels apart scale by 1.5 about the saved
							// midpoint.
							scale = (span / startDistance);
							displayMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
							this.zoomFlag = 1;
							this.fitFlag = 0;
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					this.startDistance = getPointerSpan(event);
					if (this.startDistance < 10.0F)
					{
						this.touchState = 3;
						break;
					}
					this.touchState = 2;
					saveMidPoint(event);
					savedMatrix.set(displayMatrix);
					break;
				case MotionEvent.ACTION_POINTER_UP:
				    this.touchState = 3;
				    break;
				default:
					break;					
			}
		}
		else if ((this.zoomEnabled == 1)
				&& (this.ptzMode == 1))
		{
			this.zoomFlag = 0;

			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					this.touchState = 3;
					break;
				case MotionEvent.ACTION_MOVE:
					if (this.touchState == 2)
					{
						this.currentDistance = getPointerSpan(event);
						if (this.currentDistance - this.startDistance > 20.0F)
						{
							this.startDistance = this.currentDistance;
							showMessage(context.getString(R.string.str_dvrliveview_ptz_zoom_in));
							this.lastZoomTime = System.currentTimeMillis();
							sendPtzAction(14, 1);
							break;
						}
						if (this.startDistance - this.currentDistance > 20.0F)
						{
							this.startDistance = this.currentDistance;
							showMessage(context.getString(R.string.str_dvrliveview_ptz_zoom_out));
							this.lastZoomTime = System.currentTimeMillis();
							sendPtzAction(15, 1);
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					this.touchState = 2;
					this.currentDistance = getPointerSpan(event);
					this.startDistance = getPointerSpan(event);
					break;
				default:
					break;
			}
		}
		
		return true;
    }
    
    @Override
    public boolean onDown(MotionEvent e) 
    {
    	this.lastActivity = System.currentTimeMillis();
    	return false;
    }
    
    void refreshView()
    {
    	// Sends a new request for whichever mode is active. updateLayoutState relies on this after
    	// it applies pending changes.
    	if (playbackMode > 0)
    	{
    		startPlaybackRequest();
    	}
        else
        {
            requestLiveStream();
        }    	
    }
    
    public void requestPlaybackInfo()
    {
		try
		{
			client.requestPlaybackInfo();
		}
		catch (Exception e)
		{
			System.out.println("PB INFO:" + e);
			e.printStackTrace();
			// A failed request still posts message 7, the same code onPlaybackRange posts after a
			// successful reply.
			postMessage(7);
		}    	
    }
    
    void startPlaybackRequest()
    {
        try 
        {
        	Date date;
        	// seekDate is used once and then cleared. Without it, playback resumes from
        	// playbackTime and then from playStart. With none of them set, a message is shown and
        	// nothing is requested.
        	if (seekDate == null)
        		date = playbackTime;
        	else
        		date = seekDate;
        	seekDate = null;
        	
            if (date == null)
            {
                date = this.playStart;
            } 
            if (date == null) 
            {
            	showMessage(context.getString(R.string.str_dvrliveview_playback_start_error));
            	return;
            }

            // The day and time are sent as decimal integers. For example, a time of 13:05:09
            // becomes the string 130509 and then the integer 130509.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
            String day = dayFormat.format(date);
            
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            String time = timeFormat.format(date);
            
            updateChannelMask();
            
            // A paused state would be sent as the play mode, so pause is left first.
            if (playMode == 2)
            	leavePause();
            
            // Raising playSeq makes the next draw throw away frames queued before this request.
            // After the request the first 1000-frame batch is asked for at once, so pollRequests
            // starts from a pending request.
            playSeq++;
			int len = selectStreamMode();
			client.requestPlayback(2, Integer.parseInt(day, 10), Integer.parseInt(time, 10), channelMask, playMode, modeArg, len, selectedChannel);
			pendingReq = LiveView.requestBatch;
			requestPlaybackData();
        }
        catch (Exception e)
        {
            System.out.println("REQ PB:" + e);
            e.printStackTrace();
        }    	
    }
    
    /**
     * Loops until surfaceDestroyed clears running. Each pass locks the canvas, draws one step
     * under the holder lock and sleeps for the returned time, with fixed fallbacks for a negative
     * value. Then it polls requests and sends a keepalive every 5 seconds, skipping the first
     * pass. The canvas is posted in finally, after the sleep, so each frame appears at the end of
     * its wait, and it is posted even when drawing throws.
     */
    @Override
	public void run() 
	{
		long sleepTime;
		
		this.lastRequest = (this.lastActivity = System.currentTimeMillis());
		while (this.running) {
			SurfaceHolder holder = getHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas(null);
	 
				synchronized (holder) 
				{
					sleepTime = drawFrame(canvas);
				}
				if (sleepTime >= 0L) 
				{
					Thread.sleep(sleepTime);
				} 
				else if (this.frameQueue == null)
				{
					Thread.sleep(200L);
				} 
				else if (this.frameQueue.isEmpty())
				{
					Thread.sleep(33L);
				}
				else
				{
					Thread.sleep(10L);
				}
				pollRequests();
			}
			catch (Exception e) 
			{
				System.out.println("exception in run :" + e);
				e.printStackTrace();
			} finally {
				if (canvas != null) 
					holder.unlockCanvasAndPost(canvas);
			}
			if (System.currentTimeMillis() - this.lastAlive > 5000L) 
			{
				if (this.lastAlive != 0L) 
				{
					sendAlive();
				}
				this.lastAlive = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - this.lastActivity > 5000L) 
			{
				this.lastActivity = System.currentTimeMillis();
			}
			// drawChannelFrame sets this for every frame copied to a bitmap, so message 4 goes out
			// at most once per pass.
			if (this.redrawFlag == 1) 
			{
				this.redrawFlag = 0;
				postMessage(4);
			}
		}    	
    }
	
    /**
     * Builds the mask of channels that the current layout shows, wrapping past 15 to 0. For
     * example, a 3x3 page at offset 9 covers channels 9 to 15 plus 0 and 1, which is 0xFE03.
     * Single channel 3 gives 0x8.
     */
    void updateChannelMask()
    {
        if (selectedChannel < 0)
        {
			int paneCount;
			int channel;
			if (currentLayout == 1)
			{
			    paneCount = 4;
			    channel = this.pageOffset;
			}
			else if (currentLayout == 2)
			{
			    paneCount = 9;
			    channel = this.pageOffset;
			}
			else
			{
			    paneCount = 16;
			    channel = 0;
			}
			int pane = 0;
			int mask = 0;
			for (;;)
			{
				if (pane >= paneCount)
				{
					channelMask = mask;
					return;
				}
				if (channel >= channelCount)
				{
					channel = 0;
				}
				mask|=(1<<channel);
				pane++;
				channel++;
			}
		}
		this.channelMask = (1 << this.selectedChannel);   	
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
		// dstRect is the full surface, and drawLayout, drawTimestamp and the stretched single view
		// all measure against it.
		dstRect.top = 0;
		dstRect.left = 0;
		dstRect.right = width;
		dstRect.bottom = height;    	
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
    	// running must be true before the thread starts, or run would exit straight away.
    	running = true;
        this.renderThread = new Thread(this);
        this.renderThread.start();
        this.redrawFlag = 0;
        postMessage(0);
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	running = false;
		try
		{
			if (client != null) 
			{
				// Clearing the listener first stops further callbacks into this view during
				// shutdown. The stream is then stopped, reqCount is raised, a final keepalive is
				// sent and the client is closed before the render thread is joined.
				client.listener = null;
				restartStream();
				reqCount++;
				sendAlive();
				client.close();
			}
			
			this.renderThread.join();
			this.renderThread.stop();
		}
		catch (Exception e)
		{
			System.out.println("surfaceDestroyed:" + e);
			e.printStackTrace();
		}
		frameQueue.removeAllElements();
		client = null;
		frameQueue = null;
		if (playing)
		{
			playing = false;
		}
		pendingFrames.removeAllElements();
		pendingFrames = null;
		// Native decoder state is released after the render thread has been joined, so no decode
		// can still be running.
		XDecoder.clean();
		postMessage(3);    	
    }
    
    int isGridShown()
    {
    	int result = 0;
    	if (selectedChannel < 0)
    	{
    		result = 1;
    	}
    	return result; 
    }
    
    /**
     * Pausing stops the live stream and raises reqCount, so the next draw discards any queued
     * frames. Resuming calls requestStream(0), which does not stop anything first. It returns the
     * new pause state.
     */
    int togglePause()
    {
    	if (this.pauseState == 1)
    	{
    		requestStream(0);
    		this.pauseState = 0;    		
    	}
    	else
    	{
	    	stopLive();
	    	this.reqCount += 1;
	    	this.pauseState = 1;    		
    	}
    	return this.pauseState;    	
    }
    
    void setBrightness(int value)
    {
    	if (this.selectedChannel >= 0)
    	{
    		XDecoder.setBrightness(this.selectedChannel, value, 0);        
    	}    	
    }
    
    void setContrast(int value)
    {
    	if (selectedChannel >= 0)
    	{
    		XDecoder.setContrast(selectedChannel, value, 0);        
    	}    	
    }
    
    /**
     * Calling the setter with flag 1 reads the current value, which is 50 when no channel is
     * selected. getContrast works the same way.
     */
    int getBrightness()
    {
    	int result = 50;
    	if (selectedChannel >= 0)
    	{
    		result = XDecoder.setBrightness(selectedChannel, 0, 1);        
    	}
    	return result;
    }
    
    int getContrast()
    {
    	int result = 50;
    	if (selectedChannel >= 0)
    	{
    		result = XDecoder.setContrast(selectedChannel, 0, 1);        
    	}
    	return result;
    }
    
    void sendPtzStop()
    {
    	sendPtzAction(1, 0);
    }

	public void setChannel(int layout) 
	{
		// Only the layout request is stored. The stream stops at once, and the next draw copies
		// the layout and re-requests through refreshView.
		requestedLayout = layout;
		restartStream();
		this.reqCount += 1;
	}
	
	/**
	 * fps starts at 7. It becomes 15 for a single channel without streamFlag, 2 for a 3x3 grid and
	 * 1 for the 16-way grid. The later overrides win in order: 4 for a single channel with
	 * streamFlag and currentSound, then 30 for model 255 rev 16 with a channel selected.
	 */
	void requestStream(int mode)
	{
        if (client == null) return;
        
        // Mode 1 stops the current live stream first, and raising reqCount makes the next draw
        // drop its queued frames.
        if (mode == 1)
        {
	        stopLive();
	        reqCount += 1;
        }
        
        int fps = 7;
        if ((this.modelCode != 22) 
        		&& (this.modelCode != 23)
        		&& (this.modelCode != 25))
        {
            if (this.selectedChannel >= 0)
            {
                if (this.streamFlag != 1)
                {
                	fps = 15;
                }
            }
            else if (this.currentLayout != 1)
            {
                if (this.currentLayout == 2)
                {
                	fps = 2;
                }
                else 
                {
                	fps = 1;
                }
            }
        }
        else if (this.selectedChannel < 0)
        {
            if (this.currentLayout != 1)
            {
                if (this.currentLayout == 2)
                {
                	fps = 2;
                }
                else
                {
                	fps = 1;
                }
            }
        }
        else if (this.streamFlag != 1)
        {
        	fps = 15;
        }
        
        if ((this.streamFlag == 1)
        		&& (this.currentSound)
        		&& (this.selectedChannel >= 0))
        {
        	fps = 4;
        }
        
        if ((this.modelCode == 255) 
        		&& (this.modelRev == 16)
        		&& (selectedChannel >= 0))
        {
            fps = 30;
        }

        updateChannelMask();

        this.idleFlag = 0;
        // With streamFlag the media value is 3, or 1 when sound is on. Without streamFlag it is
        // always 1. Each request clears idleFlag and the pause state.
        if (this.streamFlag == 1)
        {
        	int media = 3;
            if (this.currentSound)
            {
            	media = 1;
            }
        	sendStreamRequest(0, media, this.channelMask, fps);
        }
        else
        {
        	sendStreamRequest(0, 1, this.channelMask, fps);
        }
        this.pauseState = 0;		
	}
    
    void requestLiveStream()
    {
    	requestStream(1);
    }

	public void leavePause() 
	{
		resetMode(0);
	}

	public void enterPause() 
	{
        if (playMode != 2)
        	setPlayMode(2, modeArg);		
	}

	public void enterPlayback()
	{
        // Only switches mode and stops live video. The playback request itself comes from a later
        // refreshView.
        if (this.playbackMode <= 0)
        {
            this.playbackMode = 1;
            stopLive();
        }
	}

	public void exitPlayback()
	{
        // Returning to live view stops playback and asks for the live stream at once.
        if (this.playbackMode != 0)
        {
            this.playbackMode = 0;
            stopPlayback();
            requestLiveStream();
        }		
	}

	public void stopStreams() 
	{
		try
		{
			// playing and pendingFrames are reset only if closing the stream does not throw.
			client.closeStream();
			playing = false;
			pendingFrames.removeAllElements();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
	}

	public void startPlayback()
	{
        playing = true;		
        playbackTask = new PlaybackTask(this);
        playbackTask.execute();
	}

	public void stopPlaybackFrames() 
	{
		playing = false;
		pendingFrames.removeAllElements();		
	}

	public void restartStream()
	{
        if (playbackMode > 0)
        {
        	stopPlayback();
        }
        else
        {
        	stopLive();
        }
	}

	public void cycleFastForward() 
	{
        // Cycles 128, 130, 131, 132, 133 and then back to 130, so after the first step it never
        // returns to 128. Any other value resets to 128. The new speed is then sent as the mode
        // argument of mode 32.
        switch (this.forwardSpeed)
        {
        	case 128:
        		this.forwardSpeed = 130;
        		break;
	        case 130:
	            this.forwardSpeed = 131;
	            break;
	        case 131:
	            this.forwardSpeed = 132;
	            break;
	        case 132:
	            this.forwardSpeed = 133;
	            break;
	        case 133:
	            this.forwardSpeed = 130;
	            break;
	        default:
	            this.forwardSpeed = 128;
	            break;
        }

        setPlayMode(32, this.forwardSpeed);
        refreshView();    	
	}

	public void cycleFastReverse() 
	{
	    // Same cycle as forward, applied to reverseSpeed and sent with mode 512.
	    switch (this.reverseSpeed)
	    {
	        case 128:
	            this.reverseSpeed = 130;
	            break;
	        case 130:
	            this.reverseSpeed = 131;
	            break;
	        case 131:
	            this.reverseSpeed = 132;
	            break;
	        case 132:
	            this.reverseSpeed = 133;
	            break;
	        case 133:
	            this.reverseSpeed = 130;
	            break;
	        default:
	            this.reverseSpeed = 128;
	            break;
	    }

	    setPlayMode(512, this.reverseSpeed);
	    refreshView();
	}

	public void togglePlayPause()
	{
	    // Neither branch sends a request. leavePause calls resetMode with 0, so the change reaches
	    // the DVR on the next request.
	    if (this.playMode == 2)
	    {
	    	leavePause();
	    }
	    else
	    {
	        setPlayMode(2, this.modeArg);		    	
	    }
	}
	
	/**
	 * A passing call also stamps lastZoomTime, so accepted gestures are spaced at least one second
	 * apart, just as after a pinch zoom.
	 */
	public boolean allowGesture()
	{
		boolean result = true;
		if (System.currentTimeMillis() - lastZoomTime < 1000L)		
		{
			result = false;
		}
		else
		{
			lastZoomTime = System.currentTimeMillis();
		}
		
		return result;
	}
}
