/*
 * Creates a directory path and reads a text file into a list of its lines.
 */
package com.tencent.xinge.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	public static boolean createDir(String path) {
		File dir = new File(path);
		// True when the path is already a directory or mkdirs creates it with any missing parents;
		// false when the path is a file or creation fails.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 读取文件全部行, 文件不存在时返回null
	 */
	public static List<String> readEntireFileLines(File file) throws IOException {
		if (!file.exists()) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			// The finally closes the reader even if readLine throws; FileReader decodes with the
			// platform default charset.
			reader.close();
		}
		return lines;
	}
}
