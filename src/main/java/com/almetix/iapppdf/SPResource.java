package com.almetix.iapppdf;

import android.content.Context;

/**
 * 按名称查资源id, 使SDK代码不依赖宿主应用的R类
 */
public class SPResource {

	/**
	 * @param type 资源类型, 如 "layout", "id", "string"
	 * @param name 资源名称
	 * @return 宿主应用包里的资源id, 找不到时为0
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
