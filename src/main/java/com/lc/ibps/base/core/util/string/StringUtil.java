/*
 * Wraps Hutool's blank check: true unless null, empty or only whitespace.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

public class StringUtil {

	public static boolean isNotBlank(String str) {
		return StrUtil.isNotBlank(str);
	}

}
