/*
 * Checked IOException thrown by Deployer.delete when a file cannot be removed; its message holds
 * the file's absolute path in quotes.
 */
package jp.quadevex.deployer;

import java.io.File;
import java.io.IOException;

/**
 * ファイルの削除失敗を示す例外です。
 *
 */
public class FileDeleteFailException extends IOException {

    /**
    * インスタンスを生成します。
    *
    * @param file ファイル。
    */
    public FileDeleteFailException(File file) {

        super("\u7e5d\u8f14\u3043\u7e67\uff64\u7e5d\uff6b\"" + file.getAbsolutePath() + "\"\u7e3a\uff6e\u8711\u4f01\u52c1\u7e3a\uff6b\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\ufffd");
    }
}
