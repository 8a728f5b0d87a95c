/*
 * Turns the flat SPFileBean list into SPNode objects linked by parent id, then flattens the tree
 * depth-first into the order the list shows. getSortedNodes builds the tree, keeps the roots,
 * walks each one to collect nodes and marks the first levels expanded. filterVisibleNode later
 * narrows that list to the rows to display and refreshes their icons. The static mContext must be
 * set before either call, since icon loading reads it.
 */
package com.almetix.iapppdf.bookmarkview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.sydanor.pdf.core.SPBookmark;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: SPTreeHelper
 * @Description: 辅助生成树形结构的helper类
 * 
 */
public class SPTreeHelper
{
	public static Context mContext = null;

	/**
	 * 
	 * @Title: buildTree
	 * @Description: 把用户传递的List组装成树型结构并返回
	 * @return 返回类型 List<SPNode>
	 */
	private static List<SPNode> buildTree(List<SPFileBean> datas)
	{
		List<SPNode> nodes = new ArrayList<SPNode>();
		// 把需要关注的数据传递给Node，组装新的List
		for (SPFileBean bean : datas)
		{
			int id = bean.get_id();
			int pId = bean.getParentId();
			String name = bean.getName();
			SPBookmark bookmark = bean.getBookmark();
			nodes.add(new SPNode(id, pId, name, bookmark));

		}
		// 设置Node间，父子关系
		for (int i = 0; i < nodes.size(); i++)
		{
			SPNode n = nodes.get(i);
			for (int j = i + 1; j < nodes.size(); j++)
			{
				SPNode m = nodes.get(j);
				if (m.getpId() == n.getId())
				{
					n.getChildren().add(m);
					m.setParent(n);
				} else if (m.getId() == n.getpId())
				{
					m.getChildren().add(n);
					n.setParent(m);
				}
			}
		}
		
		// 设置图片
		for (SPNode n : nodes)
		{
			updateIcon(n);
		}
		return nodes;
	}
	
	private static void updateIcon(SPNode n){
		BitmapDrawable icon = null;
		// Nodes with children get the expanded or collapsed image according to their current flag;
		// leaves get null, which the adapter reads as no button.
		if (n.getChildren().size() > 0&& n.isExpand())
		{
			icon = SPLayoutUtil.getBitmapDrawable(mContext, "tree_ex");
		} else if (n.getChildren().size() > 0&& !n.isExpand())
		{
			icon = SPLayoutUtil.getBitmapDrawable(mContext, "tree_ec");
		}
		n.setIcon(icon);
	}
	

	/**
	 * 
	 * @Title: getSortedNodes
	 * @Description: 引用到外部使用的方法（获取树形结构）
	 * @param datas
	 * @return 返回类型 List<SPNode>
	 */
	public static <T> List<SPNode> getSortedNodes(List<SPFileBean> datas,
			int defaultExpandLevel)
	{
		List<SPNode> result = new ArrayList<SPNode>();
		List<SPNode> nodes = buildTree(datas);
		nodes = filterRootNodes(nodes);
		for (SPNode node : nodes)
		{
			addVisibleNodes(result, node, defaultExpandLevel, 1);
		}
		return result;
	}
	

	/**
	 * 
	 * @Title: addVisibleNodes
	 * @Description: 把树形结构添加到方法的返回值中（递归方法）
	 * @param result需要返回的list
	 *            ，node当前节点，展开级别，和展开节点的级别
	 * @return 返回类型 void
	 */
	private static void addVisibleNodes(List<SPNode> result, SPNode node,
			int defaultExpandLevel, int expandLevel)
	{
		result.add(node);
		// Levels count from 1 at the roots, so defaultExpandLevel 1 expands only roots and 0
		// expands none; the flag is only set here, never cleared.
		if (defaultExpandLevel >= expandLevel)
		{
			node.setExpand(true);
		}
		// 如果该节点是叶子节点，不往下添加
		if (node.isLeaf())
			return;
		// Every descendant is added regardless of expansion, giving a pre-order list of all nodes;
		// dropping rows under collapsed branches is left to filterVisibleNode.
		for (int i = 0; i < node.getChildren().size(); i++)
		{
			addVisibleNodes(result, node.getChildren().get(i),
					defaultExpandLevel, expandLevel + 1);
		}
	}

	/**
	 * 
	 * @Title: filterRootNodes
	 * @Description: 获取根节点
	 * @param nodes
	 *            所有节点
	 * @return 返回类型 List<SPNode>
	 */
	private static List<SPNode> filterRootNodes(List<SPNode> nodes)
	{
		List<SPNode> rootNodes = new ArrayList<SPNode>();
		for (SPNode node : nodes)
		{
			if (node.isRoot())
				rootNodes.add(node);
		}
		return rootNodes;
	}

	/**
	 * 
	 * @Title: filterVisibleNode
	 * @Description: 返回当前展开的SPNode节点
	 * @param nodes
	 * @return 返回类型 List<SPNode>
	 */
	public static List<SPNode> filterVisibleNode(List<SPNode> nodes)
	{
		List<SPNode> visibleNodes = new ArrayList<SPNode>();
		for (SPNode node : nodes)
		{
			if (node.isRoot() || node.isParentExpand())
			{
				// Icons are recomputed here because buildTree set them before addVisibleNodes
				// changed any expand flags.
				updateIcon(node);
				visibleNodes.add(node);
			}
		}
		return visibleNodes;
	}
}
