/*
 * Holds one form field's name, type, value, page number and bounds, all as strings, and carries it
 * between Android components as a Parcelable. writeToParcel flattens the eight strings in a fixed
 * order. CREATOR rebuilds a Field by delegating to FieldCreateFromParcel, which reads the strings
 * back in that same order through the setters, and its newArray delegates to newFieldArray.
 */
package com.almetix.iapppdf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文档域保存表单数据
 */
public class Field implements Parcelable {

	private String fieldName; // 域名称

	private String fieldType; // 域类型

	private String fieldValue; // 域内容

	private String pageNo; // 域所在页号

	private String positionX; // x坐标
	
	private String positionY;// y坐标
	
	private String width;
	
	private String height;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getPageNo() {
		return pageNo;
	}

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	public String getX() {
		return positionX;
	}

	public void setX(String positionX) {
		this.positionX = positionX;
	}

	public String getY() {
		return positionY;
	}

	public void setY(String positionY) {
		this.positionY = positionY;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * This write order is the parcel format, so any added, removed or reordered member must be
	 * mirrored in FieldCreateFromParcel, or values land in the wrong members; null strings
	 * round-trip as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fieldName);
		dest.writeString(fieldType);
		dest.writeString(fieldValue);
		dest.writeString(pageNo);
		dest.writeString(positionX);
		dest.writeString(positionY);
		dest.writeString(width);
		dest.writeString(height);
	}

	public static final Creator<Field> CREATOR = new Creator<Field>() {

		@Override
		public Field createFromParcel(Parcel source) {

			return FieldCreateFromParcel(source);
		}

		@Override
		public Field[] newArray(int size) {

			return newFieldArray(size);
		}
	};

	/**
	 * Reads in exactly the order writeToParcel wrote, so, for example, the sixth string becomes
	 * positionY and the eighth becomes height.
	 */
	protected static Field FieldCreateFromParcel(Parcel source) {
		Field field = new Field();

		field.setFieldName(source.readString());
		field.setFieldType(source.readString());
		field.setFieldValue(source.readString());
		field.setPageNo(source.readString());
		field.setX(source.readString());
		field.setY(source.readString());
		field.setWidth(source.readString());
		field.setHeight(source.readString());

		return field;
	}

	protected static Field[] newFieldArray(int size) {
		return new Field[size];
	}
}
