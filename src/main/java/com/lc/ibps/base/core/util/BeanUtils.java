package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

public class BeanUtils {

	/**
	 * null, or an empty string, collection, map or array.
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtil.isEmpty(o);
	}

}
