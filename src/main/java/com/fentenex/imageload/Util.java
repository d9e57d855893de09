/*
 * Static helpers for the caches: a lowercase MD5 hex digest, a buffered file copy that creates the
 * target folder, and a recursive delete judged by whether the path is gone.
 */
package com.fentenex.imageload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest and file helpers for the caches.
 */
class Util {

	/**
	 * 字符串的MD5，小写十六进制
	 */
	static String toMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a byte such as -1 into 255, printed as ff; the 16 digest
				// bytes give 32 hex characters.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected; it is rethrown
			// unchecked so callers need no try.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 复制文件，目标目录不存在时创建
	 */
	static boolean copyFile(String from, String to) {
		File source = new File(from);
		if (!source.isFile()) {
			return false;
		}
		FileCacheUtils.createFolder(new File(to).getParent());
		try (InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			return true;
		} catch (IOException e) {
			ImageLog.e("Util", e);
			return false;
		}
	}

	/**
	 * 删除目录及其下所有文件
	 */
	static boolean deleteFolder(String path) {
		// The individual delete results are ignored; success is read from whether the path still
		// exists, so a path that never existed also gives true.
		deleteFile(new File(path));
		return !new File(path).exists();
	}

	private static void deleteFile(File file) {
		// listFiles returns null for a plain file, which ends the recursion; children go before
		// their folder because a non-empty folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
