/*
 * Cuts a bitmap into an xPiece by yPiece grid of equal tiles, writes each tile as a JPEG whose
 * name starts with the given path prefix, and returns the tiles in row-major order as ImagePiece
 * records holding the bitmap and file location.
 */
package com.almetix.iapppdf.util.imagecut;

import android.graphics.Bitmap;

import com.almetix.iapppdf.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSplitter {
	
	public static List<ImagePiece> split(Bitmap bitmap,int xPiece,int yPiece,String path){
		
		List<ImagePiece> pieces = new ArrayList<ImagePiece>(xPiece* yPiece);
		
		// Integer division drops leftover pixels: 1000 pixels across 3 columns gives 333-pixel
		// tiles, so the last pixel column is never copied.
		int pieceWidth = bitmap.getWidth()/xPiece;
		int pieceHeight = bitmap.getHeight()/yPiece;
		
		for(int i=0;i<yPiece;i++){
			
			for(int j=0;j<xPiece;j++){
				
				ImagePiece piece = new ImagePiece();
				piece.setIndex(j + i * xPiece);
				int xValue = j*pieceWidth;
				int yValue = i*pieceHeight;
				Bitmap bitmap2 = Bitmap.createBitmap(bitmap, xValue, yValue, pieceWidth, pieceHeight);
				piece.setBitmap(bitmap2);
				// The tile index keeps two tiles saved within the same millisecond apart.
				String filePath = path + System.currentTimeMillis() + "_" + piece.getIndex();
				FileUtils.saveImage(bitmap2, filePath, Bitmap.CompressFormat.JPEG,null);
				piece.setFileName((new File(filePath)).getName());
				piece.setFilePath(filePath);
				pieces.add(piece);
			}
		}
		
		
		return pieces;
	}

}
