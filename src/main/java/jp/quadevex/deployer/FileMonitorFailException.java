/*
 * Checked exception that wraps an IOException or NoSuchAlgorithmException from a scan, keeping it
 * as the cause.
 */
package jp.quadevex.deployer;

/**
 * ファイルの監視失敗を示す例外です。
 * 
 */
public class FileMonitorFailException extends Exception {

    /**
     * インスタンスを生成します。
     * 
     * @param e 例外。
     */
    public FileMonitorFailException(Exception e) {

        super("\u7e5d\u8f14\u3043\u7e67\uff64\u7e5d\uff6b\u7e3a\uff6e\u9036\uff63\u9695\u60b6\u2193\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\ufffd", e);
    }
}
