/*
 * Byte-level file helpers that report failure by returning false or null after printing the stack
 * trace instead of throwing. write stages data in a .tmp sibling, syncs it to storage, then
 * deletes the target and renames the temp file into place, so the target name only ever receives a
 * fully written file. read loads a whole file into one array, delete removes a file from the app's
 * internal files directory, and copyFile streams one file into another in 8 KB chunks.
 */
package com.gartanex.FireBase;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafeFileUtils {
    //原子写入
    public static boolean write(String filePath, String fileName, byte[] data) {
        File file = new File(filePath, fileName);
        File tempFile = new File(filePath, fileName + ".tmp");
        FileOutputStream fos = null;
		
        try {
            // 写入临时文件
            fos = new FileOutputStream(tempFile);
            // Data is written to the temp file first, so a failure here leaves any existing target
            // untouched.
            fos.write(data);
            fos.flush();
			
            //确保数据写入物理存储
            fos.getFD().sync();
			
            // 原子替换（兼容性处理）
            if (file.exists() && !file.delete()) {
                throw new Exception("无法删除旧文件: " + file.getAbsolutePath());
            }
            // A false result from delete or rename becomes an exception so that the catch returns
            // false; a failure after the old file is gone leaves the new data only in the .tmp
            // file.
            if (!tempFile.renameTo(file)) {
                throw new Exception("临时文件重命名失败");
            }			
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
				// 忽略关闭异常
            }
            // 目标文件存在时删除残留的临时文件
            if (tempFile.exists() && file.exists()) {
                // The temp file is removed only when the target exists, so after a failed rename
                // the .tmp keeps the only copy of the data.
                tempFile.delete();
            }
        }
    }

    //读取
    public static byte[] read(File file) {
        if (!file.exists()) return null;

        try (FileInputStream fis = new FileInputStream(file)) {
            // One read call must fill the whole buffer or the method returns null; an empty file
            // gives a zero-length buffer, read returns 0 and an empty array comes back.
            byte[] buffer = new byte[(int) file.length()];
            if (fis.read(buffer) != buffer.length) {
                throw new IOException("文件读取不完整: " + file);
            }
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*删除*/
    public static boolean delete(Context context, String name) {
        File dir = context.getFilesDir();
        File file = new File(dir, name);

        // Returns false both when the file is absent and when deletion fails; name is resolved
        // under getFilesDir.
        return file.exists() && file.delete();
    }

    public static boolean copyFile(File source, File target) {
        // 1. 检查文件存在性
        if (!source.exists()) {
            return false;
        }
        // 2. 复制操作
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(target)) {

            // Copies in chunks: a 20000-byte file goes as 8192, 8192 and 3616 bytes, and the
            // target is written directly, with no temp file.
            byte[] buffer = new byte[8192];
            int bytesRead;

            // 分块拷贝
            while ((bytesRead = fis.read(buffer)) != -1) {
                // Only bytesRead bytes are written, so the shorter last chunk carries no stale
                // bytes from the previous one.
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // 复制失败
            return false;
        }
        return true;
    }
}
