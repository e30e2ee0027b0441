/*
 * Wraps one of two camera plane implementations and forwards each call to it. The choice is read
 * once from Preferences in the constructor and held in a final flag. Only the matching field is
 * set, and each method branches on that flag to reach it.
 */
package com.evdator.videoAssist;

import android.content.Context;

import com.google.common.eventbus.EventBus;

public class DeviceCameraPlane
{
	private DeviceCameraPlane1 cameraTexture1 = null;
	private DeviceCameraPlane2 cameraTexture2 = null;
	
	/**
	 * Fixed for the object's lifetime; using the other API takes a new instance.
	 */
	private final boolean useCamera2Api;
	
	public DeviceCameraPlane(	Context context, 
    		VideoSurfaceView surfaceView,
    		EventBus eventBus,
    		int width,
    		int height)
	{
		useCamera2Api = new Preferences(context).useCamera2Api();
		
		if(useCamera2Api)
			cameraTexture2 = new DeviceCameraPlane2(context, surfaceView, eventBus, width, height);
		else
			cameraTexture1 = new DeviceCameraPlane1(context, surfaceView, eventBus, width, height);
	}
	
	/**
	 * Must be the last call: it releases the chosen implementation and nulls its field, which
	 * every other method dereferences.
	 */
	public void release()
	{
		if(useCamera2Api)
		{
			cameraTexture2.release();
			cameraTexture2 = null;
		}
		else
		{
			cameraTexture1.release();
			cameraTexture1 = null;
		}
	}
	
	public boolean isOpen(){
		if(useCamera2Api)
			return cameraTexture2.isOpen();
		else
			return cameraTexture1.isOpen();
	}
	
	public boolean update(){
		if(useCamera2Api)
			return cameraTexture2.update();
		else
			return cameraTexture1.update();
	}

	/**
	 * Reads the implementation's textureName field directly rather than through a method.
	 */
	public int getTextureId()
	{
		if(useCamera2Api)
			return cameraTexture2.textureName;
		else
			return cameraTexture1.textureName;
	}
	
	public TakeOptions getTakeOptions()
	{
		if(useCamera2Api)
			return cameraTexture2.getTakeOptions();
		else
			return cameraTexture1.getTakeOptions();
	}
	
	public void cameraOptionsDialog()
	{
		if(useCamera2Api)
			cameraTexture2.cameraOptionsDialog();
		else
			cameraTexture1.cameraOptionsDialog();
	}
	
	public void showTakeOptionsDialog()
	{
		if(useCamera2Api)
			cameraTexture2.showTakeOptionsDialog();
		else
			cameraTexture1.showTakeOptionsDialog();
	}
}
