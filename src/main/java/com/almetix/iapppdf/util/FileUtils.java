/*
 * Provides helpers for external storage state, cropping empty borders from bitmaps, timestamped
 * file names and writing bitmaps to disk. saveImage writes only to a path that does not yet exist.
 * For JPEG it first draws the bitmap onto a white canvas, optionally centered within a camera
 * preview size. savePdfWriteImage exports the handwriting view's area to a bitmap and saves it as
 * JPEG with no preview size.
 */
package com.almetix.iapppdf.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * 文 件 名:  FileUtils.java
 */

public class FileUtils
{
	
	/**
	 * This value is read once, when the class loads.
	 */
	public static final String PATH_SDROOT = Environment.getExternalStorageDirectory().toString();
	
	/**
	 * 检查SD卡是否存在.
	 * @return boolean
	 */
	public static boolean checkSDCard()
	{
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * A pixel counts as empty only when its ARGB int is 0; each side scans inward and stops at the
	 * first column or row holding a nonzero pixel, so a single pass can call getPixel up to width
	 * × height times.
	 */
	public static Bitmap cutImage(Bitmap image)
	{
		int top = 0;
		int left = 0;
		int right = image.getWidth() - 1;
		int bottom = image.getHeight() - 1;
		
		int i, j, mark;
		
		// 先确定左边那条裁剪线
		for (i = 0; i < image.getWidth(); i++)
		{
			mark = 0;
			for (j = 0; j < image.getHeight(); j++)
			{
				if (image.getPixel(i, j) != 0)
				{
					mark = image.getPixel(i, j);
					break;
				}
			}
			if (mark != 0)
			{
				break;
			}
			else
			{
				// left ends on the last empty column before content: with columns 0 to 4 empty it
				// is 4, and with content in column 0 it stays 0; the other three sides follow the
				// same pattern.
				left = i;
			}
		}
		
		// 接着确定上边那条裁剪线.
		for (j = 0; j < image.getHeight(); j++)
		{
			mark = 0;
			for (i = 0; i < image.getWidth(); i++)
			{
				if (image.getPixel(i, j) != 0)
				{
					mark = image.getPixel(i, j);
					break;
				}
			}
			if (mark != 0)
			{
				break;
			}
			else
			{
				top = j;
			}
		}
		
		// 接着确定右边那条裁剪线.
		for (i = image.getWidth() - 1; i >= 0; i--)
		{
			mark = 0;
			for (j = 0; j < image.getHeight(); j++)
			{
				if (image.getPixel(i, j) != 0)
				{
					mark = image.getPixel(i, j);
					break;
				}
			}
			if (mark != 0)
			{
				break;
			}
			else
			{
				right = i;
			}
		}
		
		// 最后确定底边那条裁剪线.
		for (j = image.getHeight() - 1; j >= 0; j--)
		{
			mark = 0;
			for (i = 0; i < image.getWidth(); i++)
			{
				if (image.getPixel(i, j) != 0)
				{
					mark = image.getPixel(i, j);
					break;
				}
			}
			if (mark != 0)
			{
				break;
			}
			else
			{
				bottom = j;
			}
		}
		
		// The width is right minus left plus 1, so a 100x100 image with no empty edges stays
		// 100x100. An all-empty image leaves right below left and is returned uncropped.
		if (right < left || bottom < top)
		{
			return image;
		}
		Bitmap result = Bitmap.createBitmap(image, left, top, right - left + 1, bottom - top + 1);
		
		return result;
	}

	public static boolean mkDirs(String path)
	{
		File file = new File(path);
		return file.mkdirs();
	}
	
	public static String obtainFileName(String folderPath, Bitmap.CompressFormat format)
	{
		
		// Names have one-second resolution, so two calls for the same folder within one second
		// give the same path, and saveImage then returns false.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.SIMPLIFIED_CHINESE);
		String formatString = null;
		if (format.equals(Bitmap.CompressFormat.JPEG))
		{
			formatString = sdf.format(new Date()).concat(".jpg");
		}
		else if (format.equals(Bitmap.CompressFormat.PNG))
		{
			formatString = sdf.format(new Date()).concat(".png");
		}
		else
		{
			// Any format other than JPEG and PNG, such as WEBP, still gets ".jpg".
			formatString = sdf.format(new Date()).concat(".jpg");
		}
		
		StringBuilder fileName = new StringBuilder();
		fileName.append(folderPath);
		fileName.append(File.separator);
		fileName.append(formatString);
		
		return fileName.toString();
		
	}
	
	/**
	 * Returns false without writing if the file already exists, if createNewFile fails, or if any
	 * exception occurs, so an existing file is never overwritten.
	 */
	public static boolean saveImage(Bitmap bitmap, String fileName, Bitmap.CompressFormat format, Camera.Size previewSize)
	{
		File picFile = new File(fileName);		
		if (!picFile.exists())
		{
			try
			{
				if(picFile.getParent() != null)
				{
					mkDirs(picFile.getParent());
				}
				if(picFile.createNewFile())
				{
				    FileOutputStream fos = new FileOutputStream(picFile);
				    
				    // JPEG has no alpha channel, so the bitmap is drawn over white first, which
				    // makes transparent areas come out white.
				    if (format.equals(Bitmap.CompressFormat.JPEG))
				    {   
				    	     
				        Bitmap newBitmap = null;
				        if (previewSize != null)
				        {
				            newBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, bitmap.getConfig());
				        }
				        else
				        {
				            newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), 
				                bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
				        }
				        Canvas canvas = new Canvas(newBitmap);
				        canvas.drawColor(Color.WHITE);
				        if (previewSize != null)
				        {
				            int fWidth, fHeight, left, top;
				            
				            // 图像在预览尺寸中居中显示
				            fWidth = bitmap.getWidth();
				            fHeight = bitmap.getHeight();
				            // With a 640×480 preview and a 200×100 bitmap, the offsets are 220 and
				            // 190; a bitmap larger than the preview gets negative offsets and is
				            // clipped at the edges.
				            left = (previewSize.width - fWidth) / 2;
				            top = (previewSize.height - fHeight) / 2;
				            
				            canvas.drawBitmap(bitmap, left, top, null);
				        }
				        else
				        {
				            canvas.drawBitmap(bitmap, 0, 0, null);
				        }
				        
				        // The compression quality of 100 is the highest.
				        newBitmap.compress(format, 100, fos);
				    
				    }
				    else
				    {				
				    	
					    bitmap.compress(format, 100, fos);
				    }
				    
				    fos.close();	
				    
				    return true;
				}
				return false;
			}
			catch (Exception e)
			{				
				Log.e("FileUtils", "saveImage error:" + e.toString());
				return false;
			}
		}
		else
		{
			return false;
		}
	}

    public static boolean savePdfWriteImage(PDFHandWriteView view, String path)
    {
        // The area is taken at a scale of 1.0 and saved as JPEG with no preview size, so the
        // output matches the exported bitmap's own size on a white background.
        Bitmap bitmap = view.exportToBitmapArea(view.getAdjustiveCoordinatesRect(1.0f));
        
        if(saveImage(bitmap, path, Bitmap.CompressFormat.JPEG, null))
        {
            return true;
        }
        
        return false;
    }
    
}
