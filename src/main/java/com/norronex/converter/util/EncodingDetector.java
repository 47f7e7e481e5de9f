/*
 * Guesses a text file's charset from at most its first 4096 bytes: a recognized byte order mark
 * decides first, then a structural UTF-8 check, and GBK otherwise. An empty file or an I/O failure
 * gives UTF-8. Results are returned as charset name strings.
 */
package com.norronex.converter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * 编码检测工具类
 */
@Slf4j
public class EncodingDetector {

    /**
     * 检测文件编码
     */
    public static String detectEncoding(File file) {
        try {
            byte[] buf = new byte[4096];
            try (FileInputStream fis = new FileInputStream(file)) {
                // One read may return fewer than 4096 bytes even for a larger file; only the bytes
                // it returns are inspected.
                int len = fis.read(buf);
                if (len <= 0) return "UTF-8";

                // 简单 BOM 检查
                if (len >= 3 && buf[0] == (byte) 0xEF && buf[1] == (byte) 0xBB && buf[2] == (byte) 0xBF) {
                    return "UTF-8";
                }
                if (len >= 2 && buf[0] == (byte) 0xFE && buf[1] == (byte) 0xFF) {
                    return "UTF-16BE";
                }
                if (len >= 2 && buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE) {
                    return "UTF-16LE";
                }

                // 简单的内容检查
                if (isUtf8(buf, len)) return "UTF-8";

                // 默认为 GBK (中文环境常用)
                return "GBK";
            }
        } catch (IOException e) {
            log.error("Failed to detect encoding: {}", e.getMessage());
            return "UTF-8";
        }
    }

    private static boolean isUtf8(byte[] buf, int len) {
        int i = 0;
        while (i < len) {
            int b = buf[i] & 0xFF;
            if (b < 0x80) {
                i++;
                continue;
            }
            
            // UTF-8 字节范围: 110xxxxx (0xC0) - 11110xxx (0xF0)
            // 只有以这些模式开头的才是多字节序列
            int nBytes;
            // Lead bytes outside these three ranges are rejected, including 0xC0, 0xC1, the
            // continuation bytes 0x80–0xBF and 0xF5–0xFF.
            if (b >= 0xC2 && b <= 0xDF) {
                nBytes = 2;
            } else if (b >= 0xE0 && b <= 0xEF) {
                nBytes = 3;
            } else if (b >= 0xF0 && b <= 0xF4) {
                nBytes = 4;
            } else {
                return false; // 无效的 UTF-8 起始字节 (如 0xFF, 0xC1)
            }
            
            // 检查是否有足够的字节
            if (i + nBytes > len) break; // 缓冲区末尾截断，忽略
            
            // 检查后续字节是否都是 10xxxxxx
            for (int j = 1; j < nBytes; j++) {
                if ((buf[i + j] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += nBytes;
        }
        // Pure ASCII input reaches here and is reported as UTF-8.
        return true;
    }
}
