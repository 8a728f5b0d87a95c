/*
 * Holds one node of the bookmark tree: its id, parent id, title and bookmark, plus parent and
 * child links and an expanded flag. Nodes are linked through setParent and by adding to the live
 * list that getChildren returns, and row visibility is read from isExpand and isParentExpand.
 */
package com.almetix.iapppdf.bookmarkview;

import android.graphics.drawable.BitmapDrawable;

import com.sydanor.pdf.core.SPBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: SPNode
 * @Description: 书签树的一个节点（id、父节点 id、标题和对应的书签）
 * 
 */
public class SPNode
{
	private int id;
	/** 父节点 id，0 为根节点 */
	private int pId;
	private String name;
	private SPBookmark bookmark;
	private boolean isExpand = false;
	private BitmapDrawable icon;
	private SPNode parent;
	private List<SPNode> children = new ArrayList<SPNode>();

	public SPNode(int id, int pId, String name, SPBookmark bookmark)
	{
		this.id = id;
		this.pId = pId;
		this.name = name;
		this.bookmark = bookmark;
	}

	public int getId()
	{
		return id;
	}

	public int getpId()
	{
		return pId;
	}

	public String getName()
	{
		return name;
	}

	public SPBookmark getBookmark()
	{
		return bookmark;
	}

	public List<SPNode> getChildren()
	{
		// Returns the internal list itself, so adding to it changes this node's children and its
		// isLeaf result.
		return children;
	}

	public void setParent(SPNode parent)
	{
		this.parent = parent;
	}

	public boolean isRoot()
	{
		// Depends only on the parent link, not on pId, so a node counts as a root until setParent
		// gives it a non-null parent.
		return parent == null;
	}

	public boolean isLeaf()
	{
		return children.size() == 0;
	}

	public boolean isExpand()
	{
		return isExpand;
	}

	/**
	 * 收起时子节点一并收起，这样再展开时只显示下一级
	 */
	public void setExpand(boolean isExpand)
	{
		this.isExpand = isExpand;
		if (!isExpand)
		{
			for (SPNode child : children)
			{
				child.setExpand(false);
			}
		}
	}

	/** 父节点展开时本节点可见 */
	public boolean isParentExpand()
	{
		// A node without a parent returns false here, so root rows must be kept visible by other
		// means.
		return parent != null && parent.isExpand();
	}

	public BitmapDrawable getIcon()
	{
		return icon;
	}

	public void setIcon(BitmapDrawable icon)
	{
		this.icon = icon;
	}
}
