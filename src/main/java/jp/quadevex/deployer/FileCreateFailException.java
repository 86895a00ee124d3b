/*
 * Checked IOException thrown while extracting when createNewFile returns false; its message holds
 * the file's absolute path in quotes.
 */
package jp.quadevex.deployer;

import java.io.File;
import java.io.IOException;

/**
 * ファイルの作成失敗を示す例外です。
 *
 */
public class FileCreateFailException extends IOException {

    /**
    * インスタンスを生成します。
    *
    * @param file ファイル。
    */
    public FileCreateFailException(File file) {

        super("\u7e5d\u8f14\u3043\u7e67\uff64\u7e5d\uff6b\"" + file.getAbsolutePath() + "\"\u7e3a\uff6e\u83f4\u61c8\ufffd\u820c\u2193\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\ufffd");
    }
}
