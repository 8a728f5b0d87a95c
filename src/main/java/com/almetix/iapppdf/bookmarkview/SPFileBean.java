/*
 * Holds one bookmark entry as a flat record: its own id, its parent's id, a display name and the
 * SPBookmark it opens; SPTreeHelper.buildTree reads these fields to link entries into a tree by
 * matching parentId against nodeId.
 */
package com.almetix.iapppdf.bookmarkview;

import com.sydanor.pdf.core.SPBookmark;

/**
 * 
 * @ClassName: SPFileBean
 * @Description: PDF书签的bean类
 * 
 */
public class SPFileBean
{
	
	/**节点id**/
	private int nodeId;
	/**节点的父id**/
	private int parentId;
	/**文件名**/
	private String name;
	
	private SPBookmark bookmark;
	
	public SPFileBean(int nodeId, int parentId, String name, SPBookmark bookmark) {
		this.nodeId = nodeId;
		this.parentId = parentId;
		this.name = name;
		this.bookmark = bookmark;
	}

	public SPBookmark getBookmark() {
		return bookmark;
	}

	public String getName()
	{
		return name;
	}

	public int getParentId()
	{
		return parentId;
	}

	/**
	 * Returns nodeId, the value another entry's parentId must equal for that entry to be linked
	 * under this one.
	 */
	public int get_id()
	{
		return nodeId;
	}

	public void setBookmark(SPBookmark bookmark)
	{this.bookmark = bookmark;}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}

	public void set_id(int nodeId)
	{
		this.nodeId = nodeId;
	}

}
