/*
 * Static glue between a native engine, reached through long handles, and Android's WebRTC video
 * classes. All state is static and shared: one EglBase, the local and remote renderers, the camera
 * capturer with its texture helper, and two proxy sinks that native code writes frames into. The
 * expected order is InitialiseCodecFactories (EGL context and codecs), createRemoteRenderView
 * (which also records the host container), createLocalRenderView (which needs that container),
 * then InitVideoCapturer. StopCapturer or RemoveRemoteRenderView tear the capture and renderer
 * state down. Most UI work is posted with runOnUiThread, and several callers block on the posted
 * Runnable until it calls notify.
 */
package co.norvelix.video;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;

public class CreateRenderView {
	public static String RENDER_TAG = "Render";
	private static Activity _activity;
	private static EglBase rootEglBase;
	private static SurfaceViewRenderer localSurfaceView;
	private static SurfaceViewRenderer remoteSurfaceView;
	private static FrameLayout _remoteSurface;
	private static VideoCapturer capturer_;
	static VideoDecoderFactory decoderFactory;
	static VideoEncoderFactory encoderFactory;
	static SurfaceTextureHelper surfaceTextureHelper_;
	/**
	 * The proxy sinks are created once and reused across sessions; native code is given the proxy,
	 * and only its target changes when a renderer is created.
	 */
	private static final ProxyVideoSink remoteProxyVideoSink = new ProxyVideoSink();
	private static final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
	/**
	 * Used by startCapture in InitVideoCapturer together with 30 frames per second.
	 */
	private static final int HD_VIDEO_WIDTH = 1280;
	private static final int HD_VIDEO_HEIGHT = 720;

	/**
	 * Implemented in native code; the long arguments are opaque handles that this class only
	 * forwards.
	 */
	public static native void SetRenderRemoteView(long instance, int sesid,ProxyVideoSink remoteProxyRenderer);
	public static native void SetLocalRenderView(long instance, VideoSink sink_);
	public static native void InitVideoDecoderFactory(long instance,VideoDecoderFactory decoderFactory);
	public static native void InitVideoEncoderFactory(long instance,VideoEncoderFactory encoderFactory);
	public static native long CreateVideoSource(long instance, boolean is_screencast);
	public static native void SetNativeTrackSource(long instance, long videoTrackSource);


	/**
	 * Stores the activity and creates the shared EGL context if none exists. Both codec factories
	 * are built on that context so hardware codecs can share textures with the renderers. If a
	 * constructor throws, its field is set to null and that factory is not passed to native code.
	 */
	public static void InitialiseCodecFactories(long instance,Object activity_)
	{
		
		_activity=(Activity)activity_;
	
		
		if(rootEglBase==null)
		{
			rootEglBase = EglBase.create();
			Log.i(RENDER_TAG, "InitialiseCodecFactories created rootEglBase " );
		}
		
		 try {
			    decoderFactory =new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
		 } catch (Exception e) {
	          decoderFactory=null;
	     }
	
		if(decoderFactory!=null)
			InitVideoDecoderFactory(instance,decoderFactory);

        try {
        	// The boolean arguments enable the Intel VP8 encoder and leave H.264 High profile off.
        	encoderFactory =new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, false);    
		 } catch (Exception e) {
	          encoderFactory=null;
	     }
	
		if(encoderFactory!=null)
			InitVideoEncoderFactory(instance,encoderFactory);

	}

	/**
	 * Posts the work and returns without waiting, so the remote renderer may not exist yet when
	 * this method returns.
	 */
	public static void createRemoteRenderView(final long instance,final int sesid,final  Object remote,final Object activity_,final Object appcontext) {
		_activity = (Activity) activity_;

		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.i(RENDER_TAG, " createRemoteRenderView on main thread ");

					_remoteSurface= (FrameLayout) remote;
					if (_remoteSurface == null)
						return;   
					
					Context applicationcontext = (Context)appcontext;
					
					if (applicationcontext == null)
						return;
		
					Log.i(RENDER_TAG, "cast RelativeLayout ");
					
					if(rootEglBase==null)
					{
						rootEglBase = EglBase.create();
						Log.i(RENDER_TAG, "createRemoteRenderView created rootEglBase " );
					}
					
					 if(applicationcontext!=null)	
					 {
						// The renderer is built only on the first call. Later calls skip to the
						// native registration, so a new sesid reuses the same proxy and view.
						if(remoteSurfaceView==null)
						{
							remoteSurfaceView = new SurfaceViewRenderer(applicationcontext.getApplicationContext());
							remoteSurfaceView.init(rootEglBase.getEglBaseContext(), null);
							remoteSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
							remoteSurfaceView.setEnableHardwareScaler(false /* enabled */);
							remoteSurfaceView.setVisibility(View.VISIBLE);
				
							// Later children of a FrameLayout draw over earlier ones. Adding the
							// renderer between removing and re-adding the button layout puts the
							// video beneath the buttons.
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
							LinearLayout btnlayout = (LinearLayout) _remoteSurface.findViewWithTag("btnview_tag");

							// Re-add the button layout so it stays above the video surface
							_remoteSurface.removeView(btnlayout);
							_remoteSurface.addView(remoteSurfaceView, layoutParams);
							
							_remoteSurface.addView(btnlayout);
							
							_remoteSurface.setVisibility(View.VISIBLE);
							
							// The target is set before the proxy is handed to native code, so
							// frames that arrive are forwarded to this renderer.
							remoteProxyVideoSink.setTarget(remoteSurfaceView);
					
							
						}
						
						SetRenderRemoteView(instance,sesid ,remoteProxyVideoSink);   
					 
					 }

					// Wakes any thread blocked on this Runnable's monitor. The catch block does
					// the same, so a failure does not leave a waiter blocked.
					synchronized (this) {
						this.notify();
					}
				} catch (Exception e) {
					Log.i(RENDER_TAG, Log.getStackTraceString(e));
					synchronized (this) {
						this.notify();
					}
				}
			
			}
		};
		synchronized (remoterenderRunnable) {
			try {
					_activity.runOnUiThread(remoterenderRunnable);
				
			} catch (Exception e) {
				Log.i(RENDER_TAG, Log.getStackTraceString(e));
			}
		}

	}
	

	/**
	 * Does nothing unless createRemoteRenderView has already stored the container, and it uses the
	 * EGL context created earlier. The Runnable still notifies in that case, so the caller is
	 * released.
	 */
	public static void createLocalRenderView(final long instance,final int sesid,final long adm) {
		Log.i(RENDER_TAG, " entering createRenderView " );
		Runnable renderRunnable = new Runnable() {
			public void run() {
				try {
					Log.i(RENDER_TAG, " createRenderView on main thread ");
                    
					if (_remoteSurface != null) {
						LinearLayout plocalview = (LinearLayout) _remoteSurface.findViewWithTag("localview_tag");

						// Removing and re-adding the child with its own layout params moves it to
						// the end of the FrameLayout's child order, so it draws above the remote
						// video.
						ViewGroup.LayoutParams relLparams = plocalview.getLayoutParams();
						_remoteSurface.removeView(plocalview);
						_remoteSurface.addView(plocalview, relLparams);

						if(localSurfaceView==null)
						{
							localSurfaceView = new SurfaceViewRenderer(_activity.getApplicationContext());
							localSurfaceView.setVisibility(View.VISIBLE);
						
							localSurfaceView.init(rootEglBase.getEglBaseContext(), null); 
							// Both renderers are SurfaceViews. This places the preview's surface
							// above the remote renderer's surface instead of in the same layer.
							localSurfaceView.setZOrderMediaOverlay(true);
							localSurfaceView.setEnableHardwareScaler (true /* enabled */);
							plocalview.addView(localSurfaceView); 
							plocalview.setVisibility(View.VISIBLE);
							Log.i(RENDER_TAG, " added localsurfaceview ");	
							localProxyVideoSink.setTarget(localSurfaceView);
							
							// Registered under the adm handle, and only when the preview is first
							// created.
							SetLocalRenderView(adm,localProxyVideoSink);
						}
					}
					synchronized (this) {
						this.notify();
					}
				} catch (Exception e) {
					Log.i(RENDER_TAG, Log.getStackTraceString(e));
					synchronized (this) {
						this.notify();
					}
				}
			}
		};
		// The lock is taken before posting. The UI thread's synchronized block cannot run notify
		// until wait releases the monitor, so the wake-up cannot be missed.
		synchronized (renderRunnable) {
			try {
				
				_activity.runOnUiThread(renderRunnable);
				renderRunnable.wait();
			} catch (InterruptedException e) {
				Log.i(RENDER_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.i(RENDER_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}

	}
	
	
	/**
	 * The view calls here run on the calling thread, unlike the other methods, which post their
	 * work to the UI thread.
	 */
	public static void RemoveRemoteRenderView(final long instance,final int sesid,final Object remote){
		try {
		Log.i(RENDER_TAG, " RemoveRemoteRenderView on main thread ");
		FrameLayout remoteLayout = (FrameLayout) remote;

		// The remote container and its local view may be missing; the release below still runs.
		LinearLayout localview = _remoteSurface != null ? (LinearLayout) _remoteSurface.findViewWithTag("localview_tag") : null;
		if (localSurfaceView != null && localview != null){
			localview.removeView(localSurfaceView);
			localview.setVisibility(View.GONE);
		}
		

		if (remoteLayout != null) {
			remoteLayout.removeView(remoteSurfaceView);
			remoteLayout.setVisibility(View.GONE);
		}
		
		// Only the Java references are cleared; nothing is sent to native code.
		if(decoderFactory!=null)
			decoderFactory=null;
		if(encoderFactory!=null)
			encoderFactory=null;
		
		
		
		// Renderers are detached from their layouts first and released afterwards. rootEglBase is
		// kept, so a later initialisation reuses it.
		if(remoteSurfaceView!=null)
		{	
			remoteSurfaceView.release();
			remoteSurfaceView=null;
		}
		
		if(localSurfaceView!=null)
		{	
			localSurfaceView.release();
			localSurfaceView=null;
		}
		
		// Capture is stopped before the capturer is disposed, and the texture helper the capturer
		// was initialised with is disposed after it.
		if (capturer_ != null) {
			capturer_.stopCapture();
			capturer_.dispose();
			capturer_ = null;
		}
		
		
		if (surfaceTextureHelper_ != null) {
			surfaceTextureHelper_.stopListening();
			surfaceTextureHelper_.dispose();
			surfaceTextureHelper_ = null;
		}

		// Later posting calls need the activity to be set again by InitialiseCodecFactories or
		// createRemoteRenderView. Without that, runOnUiThread on null throws, and the exception is
		// caught and logged.
		_activity = null;

		} catch (Exception e) {
		}

	}
	
	/**
	 * Blocks the caller until the UI-thread work finishes. The capturer is opened once. If
	 * createVideoCapturer returns null, the isScreencast call throws, and the catch still wakes
	 * the caller.
	 */
	public static void InitVideoCapturer(final long adm)
	{

		Runnable capturerRunnable = new Runnable() {
			public void run() {
				try {
					Log.i(RENDER_TAG, "InitVideoCapturer");
					if(capturer_ ==null)
					{
						capturer_ = createVideoCapturer(_activity);
						Log.i(RENDER_TAG, "finished createVideoCapturer");
						rootEglBase.getEglBaseContext();
						long video_source_ptr = CreateVideoSource(adm,capturer_ .isScreencast());
						Log.i(RENDER_TAG, "CreateVideoSource");

						// A zero pointer means native code could not create a source. The capturer
						// stays assigned but is never started.
						if(video_source_ptr!=0)
						{
							// Wrapping the native pointer lets the capturer deliver frames to the
							// source through its CapturerObserver. The helper supplies a
							// "CaptureThread" handler and a SurfaceTexture on the shared EGL
							// context.
							VideoSource videosrc=new VideoSource(video_source_ptr);
							surfaceTextureHelper_ = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
							capturer_ .initialize(surfaceTextureHelper_,_activity, videosrc.getCapturerObserver());
						
							// start capturing
							capturer_ .startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, 30);

							// The source is handed to native code only after capture has started.
							SetNativeTrackSource(adm,video_source_ptr);
						}
						else
							Log.i(RENDER_TAG, "Camera init failed");
					}
						
					synchronized (this) {
						this.notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						this.notify();
					}
				}
			}
		};
		
		synchronized (capturerRunnable) {
			try {
				
				_activity.runOnUiThread(capturerRunnable);
			
				capturerRunnable.wait();
			} catch (InterruptedException e) {
				Log.i(RENDER_TAG, "Capturer InterruptedException ");	
			} catch (Exception e) {

				Log.i(RENDER_TAG, Log.getStackTraceString(e));
			}
		}
		

	}
	
	 /**
	  * Prefers Camera2 when the device supports it and otherwise uses Camera1 with texture output.
	  * A null activity is only logged and is still passed on. Failure or any exception yields
	  * null.
	  */
	 public static  VideoCapturer createVideoCapturer(Activity activity_) {
		 try{
			 if(activity_==null)
			 {
				 Log.i(RENDER_TAG, "warning activity not set" );
			 }
			final VideoCapturer videoCapturer;
			Log.i(RENDER_TAG, "createVideoCapturer" );
		      
		     if (useCamera2(activity_)) {
		        Log.i(RENDER_TAG,"Creating capturer using camera2 API." );
		        videoCapturer = createCameraCapturer(new Camera2Enumerator(activity_));
		      } else {
		    	Log.i(RENDER_TAG,"Creating capturer using camera1 API." );
		        videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
		      }
		      
		     if (videoCapturer == null) {
		        Log.i(RENDER_TAG, "Failed to open camera");
		        return null;
		      }
		     return videoCapturer; 
		 } catch (Exception e) {
			 Log.i(RENDER_TAG, Log.getStackTraceString(e));
		     return null;
		 }
	        }
	 
	 /**
	  * Makes two passes over the device list. Front-facing devices are tried first, then all
	  * others, and the first non-null capturer is returned. For devices [back, front], the first
	  * pass picks front. An empty list, or a list where no device yields a capturer, returns null.
	  */
	 private static  VideoCapturer createCameraCapturer(
		      CameraEnumerator enumerator) {
		    final String[] deviceNames = enumerator.getDeviceNames();

		    // First, try to find front facing camera
		    Logging.d("", "Looking for front facing cameras.");
		    for (String deviceName : deviceNames) {
		      if (enumerator.isFrontFacing(deviceName)) {
		        Logging.d("", "Creating front facing camera capturer.");
		      CameraVideoCapturer videoCapturer= enumerator.createCapturer(deviceName, null);

		        if (videoCapturer != null) {
		            return videoCapturer;
		        }
		      }
		    }

		    // Front facing camera not found, try something else
		    Logging.d("", "Looking for other cameras.");
		    for (String deviceName : deviceNames) {
		      if (!enumerator.isFrontFacing(deviceName)) {
		        Logging.d("", "Creating other camera capturer.");
		        CameraVideoCapturer videoCapturer =  enumerator.createCapturer(deviceName, null);

		        if (videoCapturer != null) {
		        	return videoCapturer;
		        }
		      }
		    }

		    return null;
		  }

	private static boolean useCamera2(Activity context_) {
		 return Camera2Enumerator.isSupported(context_);
	 }
	/**
	 * A constant true makes Camera1 deliver frames as textures rather than byte buffers.
	 */
	private static boolean captureToTexture() {
		 return true;
	 }
	
	/**
	 * An instance method, unlike the rest, but it works only on the static state. It blocks like
	 * InitVideoCapturer and then passes a zero source to native code to detach it.
	 */
	public void StopCapturer(final long adm)
	{
		Runnable stopRunnable = new Runnable() {
			public void run() {
				try {
					if(capturer_!=null)
					{
						capturer_.stopCapture();
						capturer_.dispose();
						capturer_=null;
						
					}
						if(surfaceTextureHelper_!=null)
						{
							surfaceTextureHelper_.stopListening();
							surfaceTextureHelper_.dispose();
							surfaceTextureHelper_=null;
						}
						
					SetNativeTrackSource(adm,0);
					synchronized (this) {
						this.notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						this.notify();
					}
				}
			}
		};
		synchronized (stopRunnable) {
			try {
				_activity.runOnUiThread(stopRunnable);
				stopRunnable.wait();
			} catch (InterruptedException e) {
				Log.i(RENDER_TAG, Log.getStackTraceString(e));
			} catch (Exception e) {
				Log.i(RENDER_TAG, Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * A null capturer fails the instanceof test, so it returns early here.
	 */
	private static void switchCameraInternal() {
	    if (!(capturer_ instanceof CameraVideoCapturer)) {
	      Log.d("", "Will not switch camera, video caputurer is not a camera");
	      return;
	    }

	    if( capturer_ ==null)
	    	return;
	    
	    Log.d("", "Switch camera");
	    CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) capturer_;
	    // Switches to the next camera asynchronously; the null handler means no completion
	    // callback.
	    cameraVideoCapturer.switchCamera(null);
	}

		/**
		 * Runs on the caller's thread and does not post to the UI thread.
		 */
		public static void switchCamera() {
		    switchCameraInternal();
		  }
   
   }
