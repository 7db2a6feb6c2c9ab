/*
 * Resolves relative paths against QQXLHD.s_gameCachePath and answers only for files that exist
 * there.
 */
package com.tencent.qqxl2;

import java.io.File;

public class QQXLHDUtils
{
	// 扩展目录(游戏缓存目录)下的资源文件, 不存在时返回null
	public static File GetFileResource(String path)
	{
		File file = new File(QQXLHD.s_gameCachePath, path);
		return file.exists() ? file : null;
	}
}
