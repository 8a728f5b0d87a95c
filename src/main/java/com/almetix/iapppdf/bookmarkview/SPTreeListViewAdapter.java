/*
 * Turns a flat list of SPFileBean data into a tree of SPNode rows for a ListView. All nodes are
 * built and sorted once in the constructor, and mNodes is the visible subset, recomputed from
 * mAllNodes whenever a node is toggled. Clicks are reported by position in the visible list, and a
 * subclass supplies each row's view.
 */
package com.almetix.iapppdf.bookmarkview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sydanor.pdf.viewer.SPView;

import java.util.List;

/**
 * 
 * @ClassName: SPTreeListViewAdapter
 * @Description: 树形 ListView 的 Adapter 基类：列表只显示可见节点，点击行回调监听，
 *               展开/收起由 expandOrCollapse 完成，行的外观由子类的 getConvertView 决定
 * 
 */
public abstract class SPTreeListViewAdapter<T> extends BaseAdapter
{
	protected Context mContext;
	/** 当前显示的节点 */
	protected List<SPNode> mNodes;
	/** 全部节点（已排序） */
	protected List<SPNode> mAllNodes;
	private OnTreeNodeClickListener onTreeNodeClickListener;

	public interface OnTreeNodeClickListener
	{
		void onClick(SPNode node, int position);
	}

	public SPTreeListViewAdapter(ListView mTree, Context context, List<SPFileBean> datas,
			int defaultExpandLevel, SPView m_SPView)
	{
		mContext = context;
		// The helper's static context is set before the helper calls that follow, and it is shared
		// by every adapter instance.
		SPTreeHelper.mContext = context;
		mAllNodes = SPTreeHelper.getSortedNodes(datas, defaultExpandLevel);
		mNodes = SPTreeHelper.filterVisibleNode(mAllNodes);

		mTree.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (onTreeNodeClickListener != null)
				{
					// The position indexes mNodes, the visible rows; a click alone never expands a
					// node, so the listener has to call expandOrCollapse itself.
					onTreeNodeClickListener.onClick(mNodes.get(position), position);
				}
			}
		});
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener)
	{
		this.onTreeNodeClickListener = onTreeNodeClickListener;
	}

	/**
	 * 展开或收起第 position 行的节点（叶子节点不变）
	 */
	public void expandOrCollapse(int position)
	{
		SPNode n = mNodes.get(position);
		if (n != null && !n.isLeaf())
		{
			n.setExpand(!n.isExpand());
			// The visible list is rebuilt from all nodes rather than patched, so collapsed
			// descendants disappear in the same pass.
			mNodes = SPTreeHelper.filterVisibleNode(mAllNodes);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return mNodes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mNodes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are row positions, so a node's id changes as rows above it expand or collapse.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SPNode node = mNodes.get(position);
		return getConvertView(node, position, convertView, parent);
	}

	public abstract View getConvertView(SPNode node, int position, View convertView,
			ViewGroup parent);
}
