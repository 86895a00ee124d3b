/*
 * Checked IOException thrown by Deployer.delete when a directory cannot be removed; its message
 * holds the directory's absolute path in quotes.
 */
package jp.quadevex.deployer;

import java.io.File;
import java.io.IOException;

/**
 * ディレクトリの削除失敗を示す例外です。
 *
 */
public class DirectoryDeleteFailException extends IOException {

    /**
     * インスタンスを生成します。
     *
     * @param dir ディレクトリ。
     */
    public DirectoryDeleteFailException(File dir) {

        super("\u7e5d\ufffd\u7e67\uff63\u7e5d\uff6c\u7e67\uff6f\u7e5d\u533b\u039c\"" + dir.getAbsolutePath() + "\"\u7e3a\uff6e\u8711\u4f01\u52c1\u7e3a\uff6b\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\ufffd");
    }
}
