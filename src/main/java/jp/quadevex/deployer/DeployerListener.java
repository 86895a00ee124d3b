package jp.quadevex.deployer;

import java.io.File;

/**
 * リスナーです。
 *
 */
public interface DeployerListener {

    /**
     * 配置を開始します。
     *
     * @param deployer 配置プログラム。
     * @param file アーカイブファイル。
     */
    void deployStart(Deployer deployer, File file);

    /**
     * アーカイブ内のファイルを配置します。
     *
     * @param deployer 配置プログラム。
     * @param file アーカイブファイル。
     * @param destDirectory 配置先ディレクトリ。
     * @param destFile 配置先ファイル。
     */
    void deployFile(Deployer deployer, File file, File destDirectory, File destFile);

    /**
     * 配置を終了します。
     *
     * @param deployer 配置プログラム。
     * @param file アーカイブファイル。
     * @param destDirectory 配置先ディレクトリ。
     */
    void deployEnd(Deployer deployer, File file, File destDirectory);

    /**
     * 配置解除を開始します。
     *
     * @param deployer 配置プログラム。
     * @param file アーカイブファイル。
     * @param destDirectory 配置先ディレクトリ。
     */
    void undeployStart(Deployer deployer, File file, File destDirectory);

    /**
     * 配置解除を終了します。
     *
     * @param deployer 配置プログラム。
     * @param file アーカイブファイル。
     */
    void undeployEnd(Deployer deployer, File file);
}
