package com.sydanor.pdf.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public final class SPFields {

    private long mNativeDoc;
    /**
     * Unsigned signature field rects keyed by page index; TreeMap keeps the pages in ascending
     * order.
     */
    private TreeMap<Integer, ArrayList<SPRect>> mUnsignedField = new TreeMap<Integer, ArrayList<SPRect>>();

    public SPFields(long doc) {
		mNativeDoc = doc;
	}

	public SPField getRootField() {
		Log.i("SPFields", "====getRootField docHandle:" + mNativeDoc);
		// Each call reloads the native list and returns a new head wrapper.
		long fieldHandle = nativeFieldsLoad(mNativeDoc);
		if (fieldHandle != 0) {
			return new SPField(fieldHandle);
		}
		return null;
	}

	public int getSigFlags() {
		return nativeFieldsSigFlags(mNativeDoc);
	}

	public long getSignatureCount() {
		return nativeFieldsSignatureCount(mNativeDoc);
	}

    /**
     * 未签名的签名域的RECT，按页分组
     * 如果不想重新读取，设置false 列表将保留之前的
     * @param resetCache
     * @return
     */
    public TreeMap<Integer, ArrayList<SPRect>> getUnsignedFieldsRects(boolean resetCache) {
        // With false, the previous map is returned as is, and it may also contain entries added by
        // getFieldsRects.
        if (resetCache) {
            mUnsignedField.clear();
            SPField f = this.getRootField();
            while (f != null) {
                // Signature fields are matched by FieldType ordinal, so the enum order must match
                // the native type codes.
                if (f.getType() == SPFields.FieldType.SIGNATURE.ordinal() && f.getSignature() == null) {
                    int pageIndex = f.getPageIndex();
                    if (mUnsignedField.containsKey(pageIndex)) {
                        ArrayList<SPRect> fieldList = mUnsignedField.get(pageIndex);
                        fieldList.add(f.getRect());
                    }else{
                        int index = f.getPageIndex();
                        ArrayList<SPRect> rectList = new ArrayList<SPRect>();
                        rectList.add(f.getRect());
                        mUnsignedField.put(index, rectList);
                    }
                }
                f = f.getNext();
            }
        }
        return mUnsignedField;
    }

    /**
     * 非签名域中可输入（非只读、可见）的RECT，按页分组。
     * 未签名的签名域会加入未签名缓存。
     * @return
     */
	public TreeMap<Integer, ArrayList<SPRect>> getFieldsRects() {
		TreeMap<Integer, ArrayList<SPRect>> Rects = new TreeMap<Integer, ArrayList<SPRect>>();
		// The unsigned-signature cache is filled again below, so it starts empty on each call.
		mUnsignedField.clear();
		SPField f = this.getRootField();

		while (f != null) {

            if (f.getType() == SPFields.FieldType.SIGNATURE.ordinal()) {
                if (f.getSignature() == null) {
                    int pageIndex = f.getPageIndex();
                    ArrayList<SPRect> fieldList;
                    if (mUnsignedField.containsKey(pageIndex)) {
                        fieldList = mUnsignedField.get(pageIndex);
                        fieldList.add(f.getRect());
                    } else {
                        int index = f.getPageIndex();
                        ArrayList<SPRect> rectList = new ArrayList<SPRect>();
                        rectList.add(f.getRect());
                        mUnsignedField.put(index, rectList);
                    }
                }
            } else if (!f.isReadOnly() && !f.isInvisible()) {
				int pageIndex = f.getPageIndex();
				if (!Rects.containsKey(pageIndex)) {
					int index = f.getPageIndex();
					ArrayList<SPRect> rectList = new ArrayList<SPRect>();
					rectList.add(f.getRect());
					Rects.put(index, rectList);
				} else {
					Rects.get(pageIndex).add(f.getRect());
				}
			}
			f = f.getNext();
		}

		return Rects;

	}

	/**
	 * Ordinals are sent to native code in createFormField and compared with getType, so do not
	 * reorder these constants.
	 */
	public static enum FieldType {
		PUSH_BTN, // 0
		CHECK_BTN, // 1
		RADIO_BTN, // 2
		TEXT, // 3
		COMBOX, // 4
		LISTBOX, // 5
		SIGNATURE, // 6
		UNKNOWN, // 7
	}

	public SPField createFormField(FieldType type) {
		long fieldHandle = nativeFieldsCreate(mNativeDoc, type.ordinal());
		if (fieldHandle != 0) {
			return new SPField(fieldHandle);
		}

		return null;
	}

	/**
	 * Get the handle of the first node of the field linked list. To get all
	 * the form fields of a PDF document, call this method and then
	 * {@link SPField#getNext()} while the field is not null.
	 * 
	 * @param docHandle
	 *            A handle of native document object.
	 * @return The first form field node. 
	 */
	public native long nativeFieldsLoad(long docHandle);

	/**
	 * Create a new form field which will be added to the PDF document.
	 *
	 * @param docHandle
	 *            A handle of native document object.
	 * @param type
	 *            A form field type.
	 * @return A handle of the new form field object just created.
	 */
	public native long nativeFieldsCreate(long docHandle, int type);

	public native int nativeFieldsSigFlags(long docHandle);

	public native long nativeFieldsSignatureCount(long docHandle);

}
