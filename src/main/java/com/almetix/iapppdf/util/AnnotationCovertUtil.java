/*
 * Converts annotations from two document engines, KgOfdAnnotation and SPAnnotation, into the app's
 * Annotation model. Each method first copies the fields common to all kinds, then compares the
 * numeric subtype with enum ordinals to choose a style name and fill in the fields for that kind.
 * Picture and stamp kinds are rendered to a JPEG file under FILEDIR_PATH/tempsignatures/, and the
 * file path is stored as the content. A subtype that matches no branch returns only the common
 * fields.
 */
package com.almetix.iapppdf.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPRect;
import com.almetix.iapppdf.Annotation;
import com.almetix.ireader.core.KgOfdAnnotSubType;
import com.almetix.ireader.core.KgOfdAnnotation;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注释转换工具类
 *
 */
public class AnnotationCovertUtil {
	private static final String logTag = "AnnotationCovertUtil";
	/**
	 * 将KgOfdAnnotation转换为Annotation工具方法
	 */
	public static Annotation kgAnnot2Annotation(KgOfdAnnotation ofdAnnotation){
		Annotation annotation=new Annotation();
		int annotType = ofdAnnotation.getAnnotType();
		Log.i(logTag,"====kgAnnot type:"+annotType);

		annotation.setCreateTime(ofdAnnotation.getCreationDate());
		annotation.setAuthorName(ofdAnnotation.getTitle());
		annotation.setPageNo(String.valueOf(ofdAnnotation.getPageIndex()));
		float[] annotRect = ofdAnnotation.getAnnotRect();
		annotation.setX(String.valueOf(annotRect[0]));
		annotation.setY(String.valueOf(annotRect[1]));
		annotation.setWidth(String.valueOf(annotRect[2] - annotRect[0]));
		annotation.setHeight(String.valueOf(annotRect[3] - annotRect[1]));
		// The match relies on each enum's declaration order lining up with the integer type the
		// engine returns.
		if(annotType== KgOfdAnnotSubType.KRC_ANNOT_TYPE_FREE_TEXT.ordinal()){
			// FreeText
			annotation.setStyleName("FreeText");
			String content = ofdAnnotation.getAnnotContents();
			Log.i(logTag,"====kgAnnot2Annotation contents:"+content);
			annotation.setAnnoContent(content);
			annotation.setAnnotFontColor(ofdAnnotation.getAnnotFontColor());
			annotation.setAnnotFontSize(ofdAnnotation.getAnnotFontSize());
		}
		else if(annotType== KgOfdAnnotSubType.KRC_ANNOT_TYPE_WM_PICTURE.ordinal() || annotType== KgOfdAnnotSubType.KRC_ANNOT_TYPE_PICTURE.ordinal()){
			// Signature & Picture
			annotation.setStyleName("Stamp");

			String savedPath = AlmetixConstant.FILEDIR_PATH+"/tempsignatures/";
			String imgFormat="yyyyMMddkkmmss";
			// The name is a timestamp followed by three random values from 0 to 99 written without
			// padding, so 7, 42, 5 gives the suffix "7425"; it has no file extension.
			String dateString = DateFormat.format(imgFormat, System.currentTimeMillis()).toString();
			String randomStr="";
			Random random = new Random();
			for(int i=0;i<3;i++){
				randomStr+=random.nextInt(100);
			}
			String fileName=dateString+randomStr;

			File dirFile = new File(savedPath);
			if(!dirFile.exists()){
				dirFile.mkdirs();
			}
			// The branch treats a result of 0 as success; only then are the content path and
			// picTag 0 set, and on any other result the content stays unset.
			long result = ofdAnnotation.saveToJPEG(savedPath+fileName);
			if(result==0){
				annotation.setAnnoContent(savedPath+fileName);
				annotation.setPicTag(0);
			}
		}
		else if(annotType== KgOfdAnnotSubType.KRC_ANNOT_HANDWRITTING.ordinal()){
			// Handwritten annotations copy only the path, with no style name.
			annotation.setAnnotPath(ofdAnnotation.getAnnotPath());
		}

		return annotation;
	}


	/**
	 * 将SPAnnot转换为Annotaiotn工具方法
	 */
	public static Annotation spAnnot2Annotaion(SPAnnotation spAnnot){
		Annotation annotation=new Annotation();

		annotation.setAuthorName(spAnnot.getTitle());
		annotation.setCreateTime(spAnnot.getCreationDate());
		annotation.setCurDateTime(spAnnot.getModifiedDate());
		annotation.setRotate(String.valueOf(spAnnot.getRotation()));
		annotation.setPageNo(String.valueOf(spAnnot.getPageIndex()));
		SPRect spRect = spAnnot.getRect();
		Log.i(logTag,"====spAnnot getRect:("+spRect.llx+","+spRect.lly+","+spRect.urx+","+spRect.ury+")");
		Log.i(logTag,"====spAnnot getRect width:"+spRect.width());
		Log.i(logTag,"====spAnnot getRect height:"+spRect.height());
		annotation.setX(String.valueOf(spRect.llx));
		annotation.setY(String.valueOf(spRect.lly));
		annotation.setUniqueName(spAnnot.getUniqueName());
		annotation.setAnnotId(spAnnot.getAnnotID());

		// style type
		long styleType=spAnnot.getType();
		if(styleType== SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()){
			// 文本注释
			annotation.setStyleName("Text");
			annotation.setAnnoContent(spAnnot.getContents());
			annotation.setWidth(String.valueOf(spRect.width()));
			annotation.setHeight(String.valueOf(spRect.height()));

		}
		else if(styleType== SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()){
			// 语音
			String filename="";
			// The sound file name is the "filename" field of the annotation-info JSON; if parsing
			// fails, the stack trace is printed and the name stays empty.
			String annotInfo =spAnnot.getAnnotInfo();
			try {
				JSONObject json = new JSONObject(annotInfo);
				filename = json.optString("filename");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The file name is stored through setUnType.
			annotation.setUnType(filename);
			annotation.setStyleName("Sound");
			Log.i(logTag,"====sound rect: ("+spRect.llx+", "+spRect.lly+", "+spRect.urx+", "+spRect.ury+")");
			annotation.setWidth(String.valueOf(spRect.width()));
			annotation.setHeight(String.valueOf(spRect.height()));
			annotation.setSoundData(spAnnot.getAnnotSound());
			annotation.setSoundRate(spAnnot.getAnnotSoundRate());
			annotation.setSoundChannels(spAnnot.getAnnotSoundChannels());
			Log.i(logTag,"====sound channels: "+spAnnot.getAnnotSoundChannels());
			annotation.setSoundBitspersample(spAnnot.getAnnotSoundBitspersample());

		}
		else if(styleType== SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()){
			//自由文本
			annotation.setStyleName("FreeText");
			annotation.setWidth(String.valueOf(spRect.width()));
			annotation.setHeight(String.valueOf(spRect.height()));
			annotation.setAnnoContent(spAnnot.getContents());
			annotation.setAnnotFontColor(spAnnot.getFontColor());
			// The font size is truncated to an int, so 12.7 becomes 12.
			annotation.setAnnotFontSize((int)spAnnot.getFontSize());

		}
		else if(styleType== SPAnnotSubtype.SP_ANNOT_STAMP.ordinal()){
			//盖章(加载图片）
			annotation.setStyleName("Stamp");
			annotation.setWidth(String.valueOf(spRect.width()));
			annotation.setHeight(String.valueOf(spRect.height()));
			annotation.setAnnotInfo(spAnnot.getAnnotInfo());

			// 当前盖章图片加载固定存放在FILEDIR_PATH下的tempsignatures目录中
			String srcStampapPath = spAnnot.getSrcStampAP();
			String filepath=null;
			// With no source stamp path, the appearance is rendered to a new JPEG; otherwise that
			// path is used directly, and picTag and the show sizes stay unset.
			if(srcStampapPath==null || srcStampapPath.equals("")){
				String savedPath = AlmetixConstant.FILEDIR_PATH+"/tempsignatures/";
				String imgFormat="yyyyMMddkkmmss";
				String dateString = DateFormat.format(imgFormat, System.currentTimeMillis()).toString();
				String randomStr="";
				Random random = new Random();
				for(int i=0;i<3;i++){
					randomStr+=random.nextInt(100);
				}
				String fileName=dateString+randomStr;

				File dirFile = new File(savedPath);
				if(!dirFile.exists()){
					dirFile.mkdirs();
				}

				// The call fills this array with the rendered image's width at index 0 and height
				// at index 1, and these become the show sizes.
				float[] sizeResultBySrcWithSize = new float[2];
				long result = spAnnot.saveToJPGBySrcWithSize(savedPath+fileName, sizeResultBySrcWithSize);

				Log.i(logTag,"====image w&h:"+sizeResultBySrcWithSize[0]+", "+sizeResultBySrcWithSize[1]);
				annotation.setShowWidth(String.valueOf(sizeResultBySrcWithSize[0]));
				annotation.setShowHeight(String.valueOf(sizeResultBySrcWithSize[1]));

				// filepath is assigned even if the save fails, but the content is set only when
				// the result is 0.
				filepath = savedPath+fileName;
				if(result==0){
					annotation.setAnnoContent(filepath);
					annotation.setPicTag(0);
				}
			}
			else {
				filepath=srcStampapPath;
				annotation.setAnnoContent(filepath);
			}

		}

		return annotation;
	}
}
