package cn.com.fenvabex.jee.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	private static final String FOLDER_SEPARATOR = "/";
	private static final String LOG_TAG = "FileUtils";

	/**
	 * The extension separator character.
	 *
	 */
	private static final char EXTENSION_SEPARATOR = '.';

	/**
	 * 删除文件/文件夹
	 * 
	 * @param file				- 需要删除的文件对象
	 * @param isRecursive 	- 是否迭代删除子交件夹
	 * @throws IOException
	 */
	static public void delete(File file, boolean isRecursive) throws IOException {
		if (file != null && file.exists()) {
			if (!isRecursive) {
				file.delete();
			} else {
				if (file.isFile()) {
					file.delete();
				} else {
					File[] files = file.listFiles();
					if (files != null && files.length > 0) {
						for (File f : files) {
							delete(f, isRecursive);
						}
					}

					// 以上文件或文件夹全部删除完成后，开始删除本文件夹
					file.delete();
				}
			}
		}
	}

	/**
	 * 获取文件名.
	 * 
	 * @param path - 文件全路径
	 * @return 文件名称与类型
	 */
	static public String getFilename(final String path) {
		if (path == null) {
			return null;
		}
		int separatorIndex = path.lastIndexOf(FOLDER_SEPARATOR);
		return (separatorIndex != -1) ? path.substring(separatorIndex + 1) : path;
	}

	/**
	 * 获取文件名扩展名.
	 * 
	 * @param path - 文件全路径
	 * @return the extension
	 */
	static public String getFilenameExtension(final String path) {
		if (path == null) {
			return null;
		}
		int extIndex = path.lastIndexOf(EXTENSION_SEPARATOR);
		if (extIndex == -1) {
			return null;
		}
		int folderIndex = path.lastIndexOf(FOLDER_SEPARATOR);
		if (folderIndex > extIndex) {
			return null;
		}
		return path.substring(extIndex + 1);
	}

	/**
	 * 返回SD卡的路径.
	 * 
	 * @param writeable - SD是否可写
	 * @return 若SD卡不存在，则返回null
	 */
	static public String getSDPath(boolean writeable) {
		String sdcardstatus = Environment.getExternalStorageState();
		if (sdcardstatus.equals(Environment.MEDIA_MOUNTED) || (!writeable && sdcardstatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
			File file = Environment.getExternalStorageDirectory();
			return file.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * 判断文件夹是否存在, 不存在则创建.
	 * 
	 * @param strFolder	- 路径名称
	 * @param isFile 		- 未使用
	 * @return boolean
	 */
	static public boolean isFolderExists(String strFolder, boolean isFile) {
		File file = null;

		if (isFile) {
			file = new File(strFolder);
		} else {
			file = new File(strFolder);
		}

		return file.exists() || file.mkdirs();
	}

	/**
	 * 从指定文件复制一份数据到应用的内部存储中去.
	 * 
	 * @param context 		- 上下文对象, 一般指Activity对象
	 * @param srcFilePath 	- 源文件路径
	 * @param dictFileName 	- 需要复制的文件名称
	 * @param mode 			- 文件写入方式
	 * @throws IOException
	 */
	static public void copyToMemory(Context context, String srcFilePath, String dictFileName, int mode) throws IOException {
		File srcFile = new File(srcFilePath);
		if (srcFile.exists() && !srcFile.isDirectory()) {
			BufferedInputStream inBufferedInputStream = new BufferedInputStream(new FileInputStream(srcFile));
			FileOutputStream fos = context.openFileOutput(dictFileName, mode);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			if (!copy(inBufferedInputStream, bos))
				throw new IOException("copy failed: " + srcFilePath);
		}
	}

	/**
	 * 从应用安装目录的assets文件中复制一份数据到指定的地方.
	 * 
	 * @param context			- 上下文对象, 一般指Activity对象
	 * @param fileName			- 源文件名
	 * @param targetName 	- 需要复制到的目标文件
	 * @throws IOException
	 */
	static public void copyAssetsFile(Context context, String fileName, String targetName) throws IOException {
		File targetFile = new File(targetName);
		if (targetFile.exists()) {
			Log.i(LOG_TAG, "target file is exists!");
		} else {
			AssetManager am = context.getAssets();
			InputStream source = am.open(fileName);

			targetFile.createNewFile();
			BufferedInputStream inBufferedInputStream = new BufferedInputStream(source);
			FileOutputStream outputStream = new FileOutputStream(targetFile);
			BufferedOutputStream outBufferedOutputStream = new BufferedOutputStream(outputStream);

			// A partial target would be taken as copied next time, so it is removed.
			if (!copy(inBufferedInputStream, outBufferedOutputStream)) {
				targetFile.delete();
				throw new IOException("copy failed: " + fileName);
			}
		}
	}

	/**
	 * 拷贝文件到指定路径.
	 * 
	 * @param file    		- 原始文件
	 * @param target 		- 目标文件
	 * @return 					- 返回是否拷贝成功
	 */
	public static boolean copy(File file, File target) {
		boolean result = false;
		try {
			InputStream in = new FileInputStream(file);
			result = copy(in, target);
		} catch (IOException ex) {
			Log.e(LOG_TAG, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * 拷贝文件到指定路径.
	 * 
	 * @param path     		- 原始文件的路径
	 * @param targetPath	- 目标文件路径
	 * @return					- 返回是否拷贝成功
	 */
	public static boolean copy(String path, String targetPath) {
		return copy(new File(path), new File(targetPath));
	}

	/**
	 * 拷贝输入流到指定路径.
	 * 
	 * @param in     - 原始文件输入流
	 * @param target - 目标文件
	 * @return 是否拷贝成功
	 */
	public static boolean copy(InputStream in, File target) {
		boolean result = false;

		if (!target.exists()) {
			try {
				target.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}

		try {
			OutputStream out = new FileOutputStream(target);
			result = copy(in, out);
		} catch (IOException ex) {
			Log.e(LOG_TAG, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * 拷贝输入流到输出流, 完成后关闭两个流.
	 * 
	 * @param in  - 输入流
	 * @param out - 输出流
	 * @return 是否拷贝成功
	 */
	static public boolean copy(InputStream in, OutputStream out) {
		int len = 0;
		boolean result = false;

		if (in != null && out != null) {
			try {
				final byte[] buffer = new byte[4096];
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				result = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						// do nothing.
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException ex) {
						// do nothing.
					}
				}
			}
		}

		return result;
	}
}
