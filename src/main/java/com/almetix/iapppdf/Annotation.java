package com.almetix.iapppdf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释对象，用于向文档添加注释。
 */
public class Annotation implements Parcelable {

	private long annotHandle; // 注释句柄

	private String annotId; // 注释标识

	private String authorId; // 创建者标识

	private String authorName; // 创建者名称

	private String pageNo; // 页号

	private String positionX; // 注释x坐标

	private String positionY; // 注释y坐标

	private String height; // 注释高度

	private String styleName; // 样式名称

	private String createTime; // 创建时间

	private String curDateTime; // 注释更新时间

	private String annoContent; // 显示内容

	private String unType; // PDF 内置签章类型

	private int annotFontColor = 0xFF000000; // 注释文字颜色

	private int annotFontSize = 12; // 注释文字大小

	private int picTag = 1; // 非手写类型注释的默认图片索引

	private String uniqueName; // 唯一标识

	private String annotInfo; // 笔迹信息

	private String rotate; // 签章图片旋转角度

	private String showWidth; // 签章图片实际绘制时的宽度

	private String showHeight; // 签章图片实际绘制时的高度

	public byte[] annotSignature; // 签章图片的二进制数组

	private long soundRate; // 录音采样频率

	private long soundChannels; // 录音通道数

	private long soundBitspersample; // 单次录音的采样大小

	private byte[] soundData; // 音频的二进制数组

	private String width; // 注释宽度

	private String annotPath;   //注释的图片或者音频保存路径
	
	/**
	 * 构造函数
	 */
	public Annotation() {

	}

	/**
	 * 返回注释内容
	 * 
	 * @return {@link String} 注释内容 如果为空，返回null。
	 */
	public String getAnnoContent() {
		return annoContent;
	}

	/**
	 * 返回注释文本颜色
	 * 
	 * @return int 注释文本颜色
	 */
	public int getAnnotFontColor() {
		return annotFontColor;
	}

	/**
	 * 返回注释文本大小
	 * 
	 * @return int 注释文本大小
	 */
	public int getAnnotFontSize() {
		return annotFontSize;
	}

	/**
	 * 返回注释的句柄
	 * 
	 * @return long 注释句柄
	 */
	public long getAnnotHandle() {
		return annotHandle;
	}

	/**
	 * 返回注释的标识
	 * 
	 * @return {@link String} 注释标识
	 */
	public String getAnnotId() {
		return annotId;
	}

	/**
	 * 返回注释的注释笔迹信息
	 * 
	 * @return {@link String} 注释笔迹信息
	 */
	public String getAnnotInfo() {
		return annotInfo;
	}

	/**
	 * 返回注释的保存路径
	 * 
	 * @return {@link String} 注释保存路径
	 */
	public String getAnnotPath() {
		return annotPath;
	}
	
	/**
	 * 返回注释者的标识
	 * 
	 * @return {@link String} 注释者的标识
	 */
	public String getAuthorId() {
		return authorId;
	}

	/**
	 * 返回注释者
	 * 
	 * @return {@link String} 注释者
	 */
	public String getAuthorName() {
		return authorName;
	}

	/**
	 * 返回注释创建时的时间
	 * 
	 * @return {@link String} 注释创建时的时间
	 */
	public String getCreateTime() {
		return createTime;
	}

	/**
	 * 返回注释当前的时间
	 * 
	 * @return {@link String} 注释当前的时间
	 */
	public String getCurDateTime() {
		return curDateTime;
	}

	/**
	 * 返回注释的高度
	 * 
	 * @return {@link String} 注释的高度
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * 返回注释的页号
	 * 
	 * @return {@link String} 注释的页号
	 */
	public String getPageNo() {
		return pageNo;
	}

	/**
	 * 返回注释的默认图片索引
	 * 
	 * @return int 注释的默认图片索引
	 */
	public int getPicTag() {
		return picTag;
	}

	/**
	 * 返回注释的旋转角度
	 * 
	 * @return {@link String} 注释的旋转角度
	 */
	public String getRotate() {
		return rotate;
	}

	/**
	 * 返回注释的绘制高度
	 * 
	 * @return {@link String} 注释的绘制高度
	 */
	public String getShowHeight() {
		return showHeight;
	}

	/**
	 * 返回注释的绘制宽度
	 * 
	 * @return {@link String} 注释的绘制宽度
	 */
	public String getShowWidth() {
		return showWidth;
	}

	/**
	 * 返回录音的采样大小
	 * 
	 * @return long
	 */
	public long getSoundBitspersample() {
		return soundBitspersample;
	}

	/**
	 * 返回录音通道数
	 * 
	 * @return long
	 */
	public long getSoundChannels() {
		return soundChannels;
	}

	/**
	 * 返回录音的二进制数组
	 * 
	 * @return byte[] 二进制数组
	 */
	public byte[] getSoundData() {
		return soundData;
	}

	/**
	 * 返回录音的频率大小
	 * 
	 * @return long 频率大小
	 */
	public long getSoundRate() {
		return soundRate;
	}

	/**
	 * 返回注释的样式
	 * 
	 * @return {@link String} 注释的样式
	 */
	public String getStyleName() {
		return styleName;
	}

	/**
	 * 返回注释的PDF内置签章类型
	 * 
	 * @return {@link String} 注释的PDF内置签章类型
	 */
	public String getUnType() {
		return unType;
	}

	/**
	 * 返回注释的唯一标识
	 * 
	 * @return {@link String} 注释的唯一标识
	 */
	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * 返回注释的宽度
	 * 
	 * @return {@link String} 注释的宽度
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * 返回注释的x坐标
	 * 
	 * @return {@link String} 注释的x坐标
	 */
	public String getX() {
		return positionX;
	}

	/**
	 * 返回注释的y坐标
	 * 
	 * @return {@link String} 注释的y坐标
	 */
	public String getY() {
		return positionY;
	}

	/**
	 * 设置注释内新
	 * 
	 * @param annoContent
	 */
	public void setAnnoContent(String annoContent) {
		this.annoContent = annoContent;
	}

	/**
	 * 设置注释字体颜色
	 * 
	 * @param annotFontColor
	 */
	public void setAnnotFontColor(int annotFontColor) {
		this.annotFontColor = annotFontColor;
	}

	/**
	 * 设置注释的文字大小
	 * 
	 * @param annotFontSize
	 */
	public void setAnnotFontSize(int annotFontSize) {
		this.annotFontSize = annotFontSize;
	}

	/**
	 * 设置注释的句柄
	 * 
	 * @param annotHandle
	 */
	public void setAnnotHandle(long annotHandle) {
		this.annotHandle = annotHandle;
	}

	/**
	 * 设置注释的标识
	 * 
	 * @param annotId
	 */
	public void setAnnotId(String annotId) {
		this.annotId = annotId;
	}

	/**
	 * 设置注释的笔迹信息
	 * 
	 * @param annotInfo
	 */
	public void setAnnotInfo(String annotInfo) {
		this.annotInfo = annotInfo;
	}

	/**
	 * 设置注释的保存路径
	 * 
	 * @param annotPath
	 */
	public void setAnnotPath(String annotPath) {
		this.annotPath = annotPath;
	}
	/**
	 * 设置注释的创建者标识
	 * 
	 * @param authorId
	 */
	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	/**
	 * 设置注释者
	 * 
	 * @param authorName
	 */
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	/**
	 * 设置注释的创建时间
	 * 
	 * @param createTime
	 */
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCurDateTime(String curDateTime) {
		this.curDateTime = curDateTime;
	}

	/**
	 * 设置注释的高度
	 * 
	 * @param height
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * 设置注释的页号
	 * 
	 * @param pageNo
	 */
	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * 设置非手写类型注释的默认图片索引号
	 * 
	 * @param picTag
	 */
	public void setPicTag(int picTag) {
		this.picTag = picTag;
	}

	/**
	 * 设置注释的旋转角度（图片模式）
	 * 
	 * @param rotate
	 */
	public void setRotate(String rotate) {
		this.rotate = rotate;
	}
	
	/**
	 * 设置注释的绘制高度（图片模式）
	 * 
	 * @param showHeight
	 */
	public void setShowHeight(String showHeight) {
		this.showHeight = showHeight;
	}
	
	/**
	 * 设置注释的绘制宽度（图片模式）
	 * 
	 * @param showWidth
	 */
	public void setShowWidth(String showWidth) {
		this.showWidth = showWidth;
	}
	
	/**
	 * 设置录音的采样大小
	 * 
	 * @param soundBitspersample
	 */
	public void setSoundBitspersample(long soundBitspersample) {
		this.soundBitspersample = soundBitspersample;
	}
	
	/**
	 * 设置录音的通道数
	 * 
	 * @param soundChannels
	 */
	public void setSoundChannels(long soundChannels) {
		this.soundChannels = soundChannels;
	}
	
	/**
	 * 设置录音的二进制数组
	 * 
	 * @param soundData
	 */
	public void setSoundData(byte[] soundData) {
		this.soundData = soundData;
	}

	/**
	 * 设置录音的频率
	 * 
	 * @param soundRate
	 */
	public void setSoundRate(long soundRate) {
		this.soundRate = soundRate;
	}
	
	/**
	 * 设置注释的样式
	 * 
	 * @param styleName
	 */
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}
	
	/**
	 * 设置PDF注释的内置签章类型
	 * 
	 * @param unType
	 */
	public void setUnType(String unType) {
		this.unType = unType;
	}
	
	/**
	 * 设置注释的唯一标识
	 * 
	 * @param uniqueName
	 */
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}
	
	/**
	 * 设置注释的宽度
	 * 
	 * @param width
	 */
	public void setWidth(String width) {
		this.width = width;
	}
	
	/**
	 * 设置注释的x坐标
	 * 
	 * @param positionX
	 */
	public void setX(String positionX) {
		this.positionX = positionX;
	}

	/**
	 * 设置注释的y坐标
	 * 
	 * @param positionY
	 */
	public void setY(String positionY) {
		this.positionY = positionY;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "annotation content: " + getAnnoContent();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(annotHandle);
		dest.writeString(annotId);
		dest.writeString(authorId);
		dest.writeString(authorName);
		dest.writeString(pageNo);
		dest.writeString(positionX);
		dest.writeString(positionY);
		dest.writeString(width);
		dest.writeString(height);

		dest.writeString(styleName);

		dest.writeString(createTime);
		dest.writeString(curDateTime);
		dest.writeString(annoContent);
		dest.writeString(unType);

		dest.writeInt(annotFontColor);
		dest.writeInt(annotFontSize);
		dest.writeInt(picTag);

		dest.writeString(uniqueName);

		dest.writeString(annotInfo);

		dest.writeString(rotate);
		dest.writeString(showWidth);
		dest.writeString(showHeight);
		
		dest.writeInt(annotSignature == null ? 0 : annotSignature.length);
		if (annotSignature != null) {
			dest.writeByteArray(annotSignature);
		}
		
		dest.writeString(annotPath);

		dest.writeLong(soundRate);
		dest.writeLong(soundChannels);
		dest.writeLong(soundBitspersample);
		dest.writeByteArray(soundData);
	}

	public static final Creator<Annotation> CREATOR = new Creator<Annotation>() {

		@Override
		public Annotation createFromParcel(Parcel source) {
			return annotationCreateFromParcel(source);
		}

		@Override
		public Annotation[] newArray(int size) {
			return newAnnotationArray(size);
		}
	};

	/**
	 * 创建注释对象
	 * 
	 * @param source
	 * @return 注释对象 {@link Annotation}
	 */
	protected static Annotation annotationCreateFromParcel(Parcel source) {
		Annotation annotation = new Annotation();

		annotation.setAnnotHandle(source.readLong());
		annotation.setAnnotId(source.readString());
		annotation.setAuthorId(source.readString());
		annotation.setAuthorName(source.readString());
		annotation.setPageNo(source.readString());
		annotation.setX(source.readString());
		annotation.setY(source.readString());
		annotation.setWidth(source.readString());
		annotation.setHeight(source.readString());

		annotation.setStyleName(source.readString());

		annotation.setCreateTime(source.readString());
		annotation.setCurDateTime(source.readString());
		annotation.setAnnoContent(source.readString());
		annotation.setUnType(source.readString());

		annotation.setAnnotFontColor(source.readInt());
		annotation.setAnnotFontSize(source.readInt());
		annotation.setPicTag(source.readInt());

		annotation.setUniqueName(source.readString());

		annotation.setAnnotInfo(source.readString());

		annotation.setRotate(source.readString());
		annotation.setShowWidth(source.readString());
		annotation.setShowHeight(source.readString());
		
		int nSize = source.readInt();
		if(nSize != 0){
			byte []signatureData = new byte[nSize];
			source.readByteArray(signatureData);
			annotation.annotSignature = signatureData;
		}

		annotation.setAnnotPath(source.readString());

		annotation.setSoundRate(source.readLong());
		annotation.setSoundChannels(source.readLong());
		annotation.setSoundBitspersample(source.readLong());
		annotation.setSoundData(source.createByteArray());
		return annotation;
	}

	/**
	 * 返回注释对象
	 * 
	 * @param size
	 * @return 注释对列{@link Annotation}
	 */
	protected static Annotation[] newAnnotationArray(int size) {
		return new Annotation[size];
	}
}
