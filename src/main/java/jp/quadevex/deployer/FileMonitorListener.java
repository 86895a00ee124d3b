package jp.quadevex.deployer;

import java.io.File;

/**
 * リスナーです。
 *
 */
public interface FileMonitorListener {

    /**
     * ファイルが新規作成された時に呼び出されます。
     *
     * @param monitor ファイル監視。
     * @param file ファイル。 
     */
    void create(FileMonitor monitor, File file);

    /**
     * ファイルが更新された時に呼び出されます。
     *
     * @param monitor ファイル監視。
     * @param file ファイル。 
     */
    void update(FileMonitor monitor, File file);

    /**
     * ファイルが削除された時に呼び出されます。
     * なお、ファイル自身は既に無いことに注意してください。
     *
     * @param monitor ファイル監視。
     * @param file ファイル。 
     */
    void delete(FileMonitor monitor, File file);
}
