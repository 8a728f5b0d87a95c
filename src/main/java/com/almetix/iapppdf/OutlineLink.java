/*
 * Wraps one outline entry taken from a PDF bookmark, an OFD outline or an OFD custom tag. It keeps
 * the source object, its kind, nesting level, title and target page. It also acts as a
 * CharSequence over its title so it can be displayed directly as text.
 */
package com.almetix.iapppdf;

import android.graphics.RectF;

import com.sydanor.pdf.core.SPBookmark;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdOutline;

public class OutlineLink implements CharSequence {

	/*
	 * 分辨对象种类
	 */
	public enum ObjectType {
		PDFBOOKMARK, // PDF目录类型
		OFDOUTLINE, // OFD书签对象类型
		OFDCUSTOMTAG // OFD段落对象
	}

	private static final long serialVersionUID = 1L;
	public final int level;
	public final String title;
	public RectF targetRect;
	public String targetUrl;
	/**
	 * -1 means no known page; it stays so only for a custom tag whose position is null or empty.
	 */
	public int targetPage = -1;

	private final String tag = "OutlineLink";
	private ObjectType objectType;

	private SPBookmark bookmark = null;
	private KgOfdOutline outline = null;
	private KgOfdCustomtag customtag = null;

	/**
	 * The page comes from the bookmark's destination, so bookmark must not be null.
	 */
	public OutlineLink(String title, SPBookmark bookmark, int level) {
		this.title = title;
		this.level = level;
		this.targetPage = bookmark.getDest().getGotoPageIndex();
		this.bookmark = bookmark;
		this.objectType = ObjectType.PDFBOOKMARK;
	}

	public OutlineLink(String title, KgOfdOutline outline, int level) {
		this.title = title;
		this.level = level;
		this.targetPage = outline.getPageIndex();
		this.outline = outline;
		this.objectType = ObjectType.OFDOUTLINE;
	}

	/**
	 * Only the first position element is used as the page, e.g. position {3, 120} gives targetPage
	 * 3.
	 */
	public OutlineLink(String title, KgOfdCustomtag customtag, int level) {
		this.title = title;
		this.level = level;
		this.customtag = customtag;
		int[] position = customtag.getPosition();
		if (position != null && position.length != 0) {
			this.targetPage = position[0];
		}
		this.objectType = ObjectType.OFDCUSTOMTAG;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * The CharSequence methods delegate to title, so a null title throws here.
	 */
	public char charAt(int index) {
		return title.charAt(index);
	}

	public int length() {
		return title.length();
	}

	public CharSequence subSequence(int start, int end) {
		return title.subSequence(start, end);
	}

	public SPBookmark getBookmark() {
		return bookmark;
	}

	public KgOfdOutline getOutline() {
		return outline;
	}

	public KgOfdCustomtag getCustomtag() {
		return customtag;
	}

	/**
	 * OutlineDialog branches on this to pick the navigation call.
	 */
	public ObjectType getObjectType() {
		return objectType;
	}
}
