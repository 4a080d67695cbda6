package com.midetia.library.zglEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class zglUtils 
{
	private static final String TAG = "zglUtils";
	
	// convert bmp resource to texture
	public static Bitmap getTextureFromBitmapResource(Context context, int resource) 
	{
		// convert bmp to texture
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
    	// Scale y by -1 mirrors rows top to bottom. The decoded source is recycled in finally,
    	// including when the copy throws.
    	matrix.postScale(1f, -1f);
		try {
		    bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
		    // flip bitmap
		    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 
		    				matrix, false);

		} finally {
		    if(bitmap != null) {
		    	bitmap.recycle();
		    }
		}
	}
	
	// convert PNG resource to texture
	public static Bitmap getTextureFromPngResource(Context context, int resource) 
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		// convert bmp to texture
		// Returns null when the resource cannot be decoded; callers check for it.
		return BitmapFactory.decodeResource(context.getResources(), resource, options);
	}
	
	public static Bitmap getScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight, Bitmap.Config config)
	{
		if(bitmap == null || dstWidth <= 0 || dstHeight <= 0) 
			return null;
		
		final int srcWidth  = bitmap.getWidth();
		final int srcHeight = bitmap.getHeight();
		
		// Returns the same object only when its config is the one requested too.
		if(srcWidth == dstWidth && srcHeight == dstHeight && bitmap.getConfig() == config) {
			// nothing to do
			return bitmap;
		}
		
		Log.i(TAG, "getScaledBitmap(): " + srcWidth + " x " + srcHeight + " -> " + dstWidth + " x " + dstHeight);
		
		// scale bitmap
		float scaleX = (float)dstWidth / srcWidth;
		float scaleY = (float)dstHeight / srcHeight;
		
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);

		Bitmap scaledBitmap = null;
		try
		{
			scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, false);
		}
		catch(OutOfMemoryError oome) {
			Log.e(TAG, "getScaledBitmap(): OutOfMemoryError (1)");
			return null;
		}
		
		// The config is changed by drawing onto a new bitmap. On either OutOfMemoryError, no new
		// bitmap is left allocated. For an immutable input of the requested size createBitmap
		// returns the input itself, so it is recycled here; the callers recycle it after the call
		// anyway.
		if(scaledBitmap.getConfig() != config)
		{
			// convert to the requested config
			Bitmap dstBitmap = null;
			try
			{
				dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, config);
			}
			catch(OutOfMemoryError oome) {
				Log.e(TAG, "getScaledBitmap(): OutOfMemoryError (2)");
				scaledBitmap.recycle();
				return null;
			}
			
			Canvas canvas = new Canvas(dstBitmap);
			canvas.drawBitmap(scaledBitmap, 0, 0, null);
			scaledBitmap.recycle();
			scaledBitmap = dstBitmap;
		}
		
		return scaledBitmap;
	}
	
	public static boolean isFileValid(String fileName)
	{
		boolean valid = false;
		if(fileName != null && fileName.length() > 0)
		{
			File imageFile = new File(fileName);
			
			// make sure the target file existed, is a file, can read
			if(imageFile.exists() && imageFile.isFile() && imageFile.canRead()) 
				valid = true;
		}
		
		return valid;
	}
	
	public static int getOrientationFromJpegFile(String fileName)
	{
		// Returns -1 for a missing or unreadable file, and 0 when EXIF cannot be opened. Otherwise
		// it returns the EXIF orientation, which is ORIENTATION_NORMAL when the tag is absent.
		int orientation = -1;
		
		if(zglUtils.isFileValid(fileName))
		{
			orientation = 0;
			ExifInterface exif = null;
			
			try {
				exif = new ExifInterface(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
		}
		
		return orientation;
	}
	
	public static Bitmap getBitmapFromFile(String fileName, Bitmap.Config outputConfig)
	{
		Bitmap bitmap = null;
		
		if(zglUtils.isFileValid(fileName))
		{
			Log.i(TAG, "getBitmapFromFile(): " + fileName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			options.inPreferredConfig = outputConfig;
			options.inDither = false; 	// this will disable dither
			BitmapFactory.decodeFile(fileName, options);	// bounds only, no bitmap is returned
			options.inDither = true;	// restore dither to true
			options.inJustDecodeBounds = false;
			
			try
			{
				bitmap = BitmapFactory.decodeFile(fileName, options);
			}
			catch(OutOfMemoryError oome) {
				Log.e(TAG, "getBitmapFromFile(): OutOfMemoryError (1)");
				bitmap = null;
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap getScaledBitmapFromFile(String fileName, int dstWidth, int dstHeight, Bitmap.Config outputConfig)
	{
		Bitmap bitmap = null;
		
		if(fileName != null && fileName.length() > 0 && dstWidth > 0 && dstHeight > 0)
		{
			// get image original dimension
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			options.inPreferredConfig = outputConfig;
			options.inDither = false; 	// this will disable dither
			BitmapFactory.decodeFile(fileName, options);	// bounds only, no bitmap is returned
			
			int srcWidth  = options.outWidth;
			int srcHeight = options.outHeight;
			
			// set parameter
			options.inDither = true;	// restore dither to true
			options.inJustDecodeBounds = false;
			
			// When the source is taller than the target shape, the width shrinks to keep the
			// source aspect. For 2000x3000 into 400x300, dstWidth becomes 300*2000/3000 = 200.
			float srcAspectRatio = (float)srcWidth / srcHeight;
			float dstAspectRatio = (float)dstWidth / dstHeight;
			if(srcAspectRatio < dstAspectRatio && srcHeight > dstHeight) {
				// too high
				dstWidth = dstHeight * srcWidth / srcHeight;
			}
			
			// Integer division gives 2000/200 = 10. BitmapFactory rounds the sample size down to a
			// power of two (8), decoding 250x375, which the step below scales to 200x300. A source
			// narrower than the target gives 0, which decodes at full size.
			final int ratio = srcWidth / dstWidth;
			
			options.inSampleSize = ratio;
			try
			{
				bitmap = BitmapFactory.decodeFile(fileName, options);
			}
			catch(OutOfMemoryError oome) {
				Log.e(TAG, "getScaledBitmapFromFile(): OutOfMemoryError");
				return null;
			}
			
			// file could not be decoded
			if(bitmap == null)
				return null;
			
			// The sampled decode rarely hits the exact size or config, so it is rescaled and
			// converted here.
			if(dstWidth != bitmap.getWidth() || dstHeight != bitmap.getHeight() || 
					outputConfig != bitmap.getConfig())
			{
				Bitmap scaledBitmap = getScaledBitmap(bitmap, dstWidth, dstHeight, outputConfig);
				bitmap.recycle();
				bitmap = scaledBitmap;
			}
		}
		
		return bitmap;
	}
	
}
