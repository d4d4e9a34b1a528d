/*
 * Shows a full-screen dialog where the user takes a camera picture under an overlay image and gets
 * back a screenshot of the result. The static show and close calls keep at most one dialog alive.
 * The constructor turns the pipe-separated params into flags, and onCreate builds the image layers
 * and then either shows a given background image or opens a camera through loadCamera. Taking a
 * picture turns the live preview into a still in the background panel and frees the camera. Done
 * then saves the content layer as a JPEG and passes its path, or null on failure, to
 * WJUtils.ardialogCallback.
 */
package wj.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import wj.utils.base.R;

//AR相机对话框

public class WJARCameraDialog extends Dialog {
	/**
	 * The one live dialog. show replaces it, and dismiss clears it, so close never dismisses a
	 * dialog that has already gone.
	 */
	private static WJARCameraDialog dialog = null;
	
	/**
	 * When set, onCreate shows this image in the background panel and never opens a camera at
	 * start.
	 */
	private Uri             	backgroundImageUri;
	private String				popImageFileName;
	
	/**
	 * These defaults stay in force when params has fewer than five fields.
	 */
	private boolean				popImageTouchAble		= true;
	private boolean				popImageFullscreen 		= false;
	private boolean				bgImageTouchAble 		= false;
	private boolean				bgImageFullscreen 		= false;
	private boolean				haveFrame			 	= false;
	private WJImageViewPanel 	popImagePanel;
	private WJImageViewPanel 	bgImagePanel;
	private WJCameraPreview  	cameraPreview;
	private Camera           	camera;
	/**
	 * Index last passed to Camera.open; the capture callback reads it back to learn whether the
	 * picture came from a front-facing camera.
	 */
	private int					openedCameraNo			= 0;
	private int                 screenWidth,screenHeight;
	
	public static boolean show(Context context, Uri image, String params)
	{
		// Any earlier dialog is dismissed first, which releases its camera before a new one can be
		// opened.
		close();
		
		// Null or empty params returns false and builds no dialog.
		if(params == null || (params != null && params.length() == 0))
		{
			WJLog.LOGD("show arcamera: params is null.");
			return false;
		}
		dialog  = new WJARCameraDialog(context, image, params);
		dialog.show();
		return true;
	}
	
	public static void close()
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
	
	//params格式：pop image，pop touch able，pop not touch able fullscreen，bg touch able, bg not touch able fullscreen, frame"|"分隔
	public WJARCameraDialog(Context context, Uri image, String params) {
		super(context,R.style.wj_dialog_style);

		backgroundImageUri = image;
		// Example: "pop.png|0|1|1|0|1" gives pop file pop.png, pop not touchable but fullscreen,
		// background touchable and so not fullscreen, and frames on.
		String[] par = params.split("\\|"); 
		if (par.length >= 5){
			popImageFileName = par[0];
			popImageTouchAble = "1".equals(par[1]);
			// Fullscreen is honoured only for a panel that is not touchable; a touchable one keeps
			// its own scale type.
			popImageFullscreen = !popImageTouchAble && "1".equals(par[2]);
			bgImageTouchAble = "1".equals(par[3]);
			bgImageFullscreen = !bgImageTouchAble && "1".equals(par[4]);
			if (par.length >= 6){
				haveFrame = "1".equals(par[5]);
			}
		}else{
			// With fewer than five fields, only the pop image file name is read.
			popImageFileName = par[0];
		}
	}		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		window.setContentView(R.layout.wjcamera_layout);
    	WindowManager.LayoutParams wl = window.getAttributes();
		
		// The window is stretched to the full screen, and the size is kept in fields for scaling
		// the capture and sizing the preview.
		Point screenSize = WJUtils.getScreenSize();
		wl.width = screenSize.x;
		wl.height = screenSize.y;
		window.setAttributes(wl);
		screenWidth = screenSize.x;
		screenHeight = screenSize.y;
		
		this.setCanceledOnTouchOutside(false);
		
		ImageButton btnBack = findViewById(R.id.btnCameraBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		final ImageButton btnTake = findViewById(R.id.btnCameraTake);
		btnTake.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot start another takePicture while one is
				// pending.
				btnTake.setEnabled(false);
				camera.takePicture(null, null, new Camera.PictureCallback(){

					@Override
					public void onPictureTaken(byte[] data, Camera arg1) {
						findViewById(R.id.btnCameraTake).setVisibility(View.INVISIBLE);

						Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

						// In portrait the camera frame lies long side across, so width and height
						// are swapped before comparing with the screen.
						float width, height,scale,scale_x,scale_y;
						boolean isLandscape = WJUtils.isLandscape();
						if(!isLandscape)
						{
							width  = image.getHeight();
							height = image.getWidth();
						}
						else
						{
							width  = image.getWidth();
							height = image.getHeight();
						}
						scale_x = screenWidth/width;
						scale_y = screenHeight/height;
						// The larger factor makes the still cover the screen. Example: portrait
						// 1080x1920 screen, 1600x1200 frame: width 1200 and height 1600 give
						// scale_x 0.9 and scale_y 1.2, so scale is 1.2 and the still becomes
						// 1440x1920.
						scale = Math.max(scale_x,scale_y);
						Bitmap screen = null;
						Matrix mtx = new Matrix();
						Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
						Camera.getCameraInfo(openedCameraNo, cameraInfo);
						//89机型使用反向的旋转方向
						boolean is89Fire = WJUtils.isFire89();
						int orient = is89Fire ? -1:1;
						// The negative x scale mirrors front-camera shots so they match the
						// mirrored preview the user saw.
						if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
							mtx.setScale(-scale, scale);
							if(!isLandscape)
							{
								if(WJUtils.isFireKFJWI()) {
                                    mtx.postRotate(-90);
                                }
								else {
                                    mtx.postRotate(90);
                                }
							}
							else
							{
								if(is89Fire)
								{
									// orient*180 is either 180 or -180, which is the same half
									// turn.
									mtx.postRotate(orient*180);//89手机
								}
							}
						}
						else
						{
							mtx.setScale(scale, scale);
							if(!isLandscape) {
                                mtx.postRotate(90);
                            }
						}

						// The matrix scales and turns the frame in one pass, after which the
						// decoded frame is recycled because only the transformed copy is kept.
						screen = Bitmap.createBitmap(image,0,0,image.getWidth(), image.getHeight(), mtx, true);
						image.recycle();
						bgImagePanel.setImageBitmap(screen);
						bgImagePanel.setVisibility(View.VISIBLE);
						// The camera is freed here. The preview view is also removed from its
						// panel when the background is touchable; otherwise it stays there,
						// stopped, under the still.
						releaseCamera(bgImageTouchAble);
						
						findViewById(R.id.btnCameraDone).setVisibility(View.VISIBLE);
					}					
				});
			}
		});
		
		ImageButton btnDone = findViewById(R.id.btnCameraDone);
		btnDone.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Disabled so repeat taps cannot save and report the screenshot twice.
				btnDone.setEnabled(false);
				
				// The toolbar and gesture image are hidden first so the drawing cache below leaves
				// them out of the screenshot.
				View toolbar = findViewById(R.id.toolbarCameraBottom);
				toolbar.setVisibility(View.INVISIBLE);
				View iv = findViewById(R.id.imageViewCameraGesture);
				iv.setVisibility(View.INVISIBLE);
				//截屏
				RelativeLayout layer = findViewById(R.id.cameraContent);
				layer.setDrawingCacheEnabled(true);
				layer.buildDrawingCache();
				Bitmap bitmap = layer.getDrawingCache();

				// Quality 90 JPEG at a fixed name in the writable path. Any failure sets the path
				// to null, and that null is what the callback receives.
				String filePath = WJUtils.getWriteablePath() + "screenshot2cpp.jpg"; 
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(filePath);
					if (fos != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.flush();
						fos.close();fos = null;
					}
					bitmap.recycle();
				} catch (Exception e) {
					WJLog.LOGD("save screenshot error:" + e.getMessage());
					filePath = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}

				layer.destroyDrawingCache();
				layer.setDrawingCacheEnabled(false);

				// Dismissing first frees the camera before the callback gets the file path.
				dismiss();
				WJUtils.ardialogCallback(filePath);
			}
		});

		ImageButton btnSwitch = findViewById(R.id.btnCameraSwitch);
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between cameras 0 and 1; loadCamera falls back to 0 if index 1 does not
				// exist.
				if (openedCameraNo == 0) {
					loadCamera(1);
				} else {
					loadCamera(0);
				}
			}
		});
		
		RelativeLayout layer = findViewById(R.id.cameraContent);
		bgImagePanel = new WJImageViewPanel(this.getContext());
		bgImagePanel.setVisibility(View.INVISIBLE);
		// Inserted just before the layout's last two children, so those two stay drawn above the
		// background panel.
		layer.addView(bgImagePanel, layer.getChildCount() - 2);
		//如果有背景图直接就加载背景图
		if (backgroundImageUri != null) {
			loadBackgroundImage();
		} else {
			loadCamera(0);
		}
		
		if (popImageFileName != null){
			popImagePanel = new WJImageViewPanel(this.getContext());
			Bitmap bitmap = BitmapFactory.decodeFile(popImageFileName);	
			popImagePanel.setImageBitmap(bitmap);
			// Added at the same index after the background panel, so the pop image sits above it
			// and still below the last two children.
			layer.addView(popImagePanel, layer.getChildCount() - 2);
		}
		
		//为手势贴图放置到最前面
		ImageView iv = findViewById(R.id.imageViewCameraGesture);
		// The gesture image is raised above both panels just added.
		iv.bringToFront();
		
		bgImagePanel.setEnabled(bgImageTouchAble);
		popImagePanel.setEnabled(popImageTouchAble);
		
		// CENTER_CROP fills the whole panel, cropping whatever overflows.
		if (bgImageFullscreen) {
			bgImagePanel.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		if (popImageFullscreen){
			popImagePanel.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		if (haveFrame){
			ImageButton btnFrame = findViewById(R.id.btnCameraFrame);
			btnFrame.setVisibility(View.VISIBLE);			
			btnFrame.setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View arg0) {
    				HorizontalScrollView fl = findViewById(R.id.camera_frame_scrollview);
    				// Toggling both visibility and height (100 dp or 0 dp) makes the frame strip
    				// take space only while it is shown.
    				if (fl.getVisibility() == View.INVISIBLE){
    					fl.setVisibility(View.VISIBLE);
    					fl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WJUtils.dip2px(getContext(), 100)));
    				}else{
    					fl.setVisibility(View.INVISIBLE);
    					fl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WJUtils.dip2px(getContext(), 0)));
    				}
    			}    				
    		});
			
			LinearLayout ll = findViewById(R.id.camera_frame_layout);
			AssetManager am = this.getContext().getAssets();
			// If listing the assets fails, this empty array leaves the strip with no icons.
			String[] icons = new String[0];
			try {				
				icons = am.list("frame/icons");
			} catch (IOException e) {}
			// One params object, 110 dp wide, is shared by every icon.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			        WJUtils.dip2px(this.getContext(), 110), ViewGroup.LayoutParams.WRAP_CONTENT);
			for (String icon : icons) {
				ImageView il = new ImageView(this.getContext());
				try (InputStream in = am.open("frame/icons/" + icon)) {
					il.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (IOException e) {
					// An icon that cannot be read is skipped and gets no view.
					continue;
				}
				// Each icon maps to the same file name under frame/frames, e.g. frame/icons/a.png
				// to frame/frames/a.png, which a tap loads into the frame overlay.
				il.setTag("frame/frames/" + icon);
				il.setLayoutParams(lp);
				il.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
		    			String fname = (String)v.getTag();
		    			AssetManager am = getContext().getAssets();
		    			ImageView il = findViewById(R.id.camera_frame_image);
		    			il.setVisibility(View.VISIBLE);
		    			try (InputStream in = am.open(fname)) {
							il.setImageDrawable(Drawable.createFromStream(in, fname));
						} catch (IOException e) {}
		    		}
		    	});
				ll.addView(il);
			}
		}		 
	}
	
	private void releaseCamera(boolean releasePreview) {
		// The switch button is hidden because, once freed, there is no live camera to switch.
		findViewById(R.id.btnCameraSwitch).setVisibility(View.INVISIBLE);
		
		if (camera != null) {
			// The preview is stopped before the camera is released. cameraPreview is null when
			// setting the camera up failed after it opened.
			camera.stopPreview();
			camera.release();
			camera = null;
			
			if (cameraPreview != null) {
				cameraPreview.stopPreview();
			}
		}
		
		// The preview view leaves its panel only when asked, so a caller can keep the stopped
		// preview in place.
		if (cameraPreview != null && releasePreview){
			RelativeLayout previewPanel = findViewById(R.id.cameraPreviewPanel);
		    previewPanel.removeView(cameraPreview);
		    cameraPreview = null;
		}
	}

	private void loadCamera(int cameraNo) {
		ImageButton btnTake = findViewById(R.id.btnCameraTake);
		ImageButton btnDone = findViewById(R.id.btnCameraDone);
		
		// The held camera must be freed first, since the new one is opened below.
		releaseCamera(true);
		
		int cameraCount = Camera.getNumberOfCameras();
		// With no camera, the dialog moves straight to the Done state, showing the background
		// image if one was given.
		if (cameraCount == 0) {
			btnTake.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.VISIBLE);		
			loadBackgroundImage(null);
		} else {
			// An index past the last camera falls back to camera 0.
			if (cameraNo >= cameraCount){
				cameraNo = 0;
			}
			openedCameraNo = cameraNo;
			//Kindle Fire上不打开相机，直接显示原图
			String deviceModel = WJUtils.getDeviceModel();
			// On these two device models no camera is opened, and the dialog acts as if none
			// existed.
			if("Kindle Fire".equals(deviceModel) || "KFOT".equals(deviceModel)){
				btnTake.setVisibility(View.INVISIBLE);
				btnDone.setVisibility(View.VISIBLE);		
				loadBackgroundImage(null);
			}else{
				try
				{
					camera = Camera.open(cameraNo);
					//竖屏时预览旋转90或者270度
					if(!WJUtils.isLandscape()){
						if(WJUtils.isFireKFJWI()) {
                            camera.setDisplayOrientation(270);
                        }else {
                            camera.setDisplayOrientation(90);
                        }
					}else if (WJUtils.isFire89()) {
						//89机型旋转180度
						camera.setDisplayOrientation(180);
					}
					Point screenSize = WJUtils.getScreenSize();
					FrameLayout.LayoutParams lp = setupCamera(camera, screenSize.x, screenSize.y);
			
					cameraPreview = new WJCameraPreview(this.getContext(), camera);
					cameraPreview.setLayoutParams(lp);
			
					RelativeLayout previewPanel = findViewById(R.id.cameraPreviewPanel);
					previewPanel.addView(cameraPreview);

					btnTake.setVisibility(View.VISIBLE);
					btnDone.setVisibility(View.INVISIBLE);
				
					// The switch button appears only when there is a second camera to switch to.
					if (cameraCount > 1){
						findViewById(R.id.btnCameraSwitch).setVisibility(View.VISIBLE);
					}
				}
				catch(Exception e)
				{
					// Any failure while opening or setting up the camera falls back to the Done
					// state with the background image.
					WJLog.LOGD("open camera:" + e.getMessage());
					btnTake.setVisibility(View.INVISIBLE);
					btnDone.setVisibility(View.VISIBLE);
					loadBackgroundImage(null);
				}
			}
		}
	}
	
    /**
     * Sets continuous focus when offered, picks preview and picture sizes whose ratio matches the
     * screen, and returns centred layout params for the preview view.
     */
    private FrameLayout.LayoutParams setupCamera (Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        
        float screenRatio;
		boolean isLandscape = true;
         // screenRatio is always long side over short side, so it is at least 1 in either
         // orientation.
         if(width > height) //横屏
        {
         	isLandscape = true;
         	screenRatio = (float)width /(float)height;
        }
        else
        {
        	isLandscape = false;
        	screenRatio = (float)height /(float)width;
        }
        
        // Sizes are set as the camera lists them, long side across, in either orientation; in
        // portrait setDisplayOrientation turns the preview.
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        Camera.Size previewSize = getProperSize(sizeList, screenRatio);
		parameters.setPreviewSize(previewSize.width, previewSize.height);
        WJLog.LOGE("camera PreviewSize:" + previewSize.width+": "+ previewSize.height);

        sizeList = parameters.getSupportedPictureSizes();
        Camera.Size pictureSize = getProperSize(sizeList, screenRatio);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
        WJLog.LOGE("camera PictureSize:" + pictureSize.width +": "+ pictureSize.height);

        // Highest JPEG quality, since the still is scaled and saved again later.
        parameters.setJpegQuality(100);
        camera.setParameters(parameters);
        
        FrameLayout.LayoutParams lp ;
		// Height comes from the picture size, and the width from the field set in onCreate.
		// Example: landscape width 1920 with a 1600x1200 picture gives 1920*1200/1600 = 1440. The
		// multiply comes before the integer divide to keep precision.
		if(isLandscape)
			lp = new FrameLayout.LayoutParams(screenWidth ,screenWidth*pictureSize.height/pictureSize.width);
		else
			lp = new FrameLayout.LayoutParams(screenWidth ,screenWidth*pictureSize.width/pictureSize.height);
        lp.gravity = Gravity.CENTER;
        return lp;
    }
    
    /**
     * Returns the first size whose width/height exactly equals screenRatio, else the first exact
     * 4:3 size, else null. Example: a 1920x1080 screen (about 1.7778) matches 1280x720.
     */
    private Camera.Size getProperSize(List<Camera.Size> sizeList, float screenRatio){
        Camera.Size size = null;
        for(Camera.Size s : sizeList)
        {
            float ratio = (float)s.width / (float)s.height;
            // The float compare must be exact, so ratios that differ only by rounding do not
            // match.
            if((ratio - screenRatio) == 0)
            {
                size = s;
                break;
            }
        }
        if (size == null){
			for(Camera.Size s : sizeList)
            {
				float ratio = (float)s.width / (float)s.height;
				if(ratio == 4.0f/3f)
                {
					size = s;
					break;
				}
			}
		}
		return size;
    }
    
    private void loadBackgroundImage()  {
    	loadBackgroundImage(null);
    }
	
	/**
	 * A file path takes precedence over the URI. The buttons switch to the Done state even when
	 * neither is set and the panel stays hidden.
	 */
	private void loadBackgroundImage(String fileName) {
		ImageButton btnTake = findViewById(R.id.btnCameraTake);
		ImageButton btnDone = findViewById(R.id.btnCameraDone);	
		
		btnTake.setVisibility(View.INVISIBLE);
		btnDone.setVisibility(View.VISIBLE);

		if (fileName != null){
			Drawable bg = Drawable.createFromPath(fileName);
			bgImagePanel.setImageDrawable(bg);
			bgImagePanel.setVisibility(View.VISIBLE);
		} else if (backgroundImageUri != null) {
			bgImagePanel.setImageURI(backgroundImageUri);
			bgImagePanel.setVisibility(View.VISIBLE);
		}
	}
	
	@Override  
	public void dismiss() {
		// The camera is freed, but the preview view is left in its panel because the whole window
		// is going away.
		releaseCamera(false);
		bgImagePanel = null;
        if(popImagePanel != null) {
			popImagePanel = null;
		}
		
        super.dismiss();
        // Clearing the static reference lets a later show or close act as if no dialog were open.
        dialog = null;
    }
}
