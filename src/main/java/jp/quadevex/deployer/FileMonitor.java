/*
 * Detects created, changed and removed files under a directory tree by polling. Each monitor()
 * call walks the tree, records matching files in a map keyed by absolute path and marks each entry
 * it sees as checked. A new path fires create, and a known path whose recorded length,
 * modification time or digest differs fires update. Unchecked entries whose file no longer exists
 * fire delete and are dropped, then every flag is cleared for the next pass. Only enabled
 * properties are recorded, so enabling a check after a scan compares against an unrecorded value
 * and reports updates.
 */
package jp.quadevex.deployer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ファイルの監視を行います。
 *
 */
public final class FileMonitor {

    /**
     * Guarded by its own monitor; callbacks iterate over a snapshot taken under that lock.
     */
    private List<FileMonitorListener> _listenerList = new ArrayList<FileMonitorListener>();
    private File _baseDirectory;
    private Pattern _filePattern;
    /**
     * Guarded by its own monitor, which stays held while listeners run.
     */
    private Map<String, MonitoringFileInfo> _monitoringFileMap = new HashMap<String, MonitoringFileInfo>();

    private boolean _checkLength = true;
    private boolean _checkLastModified = true;
    private boolean _checkContent = false;
    /**
     * Looked up on every hash, so an unknown name fails only once content checking is on.
     */
    private String _hashAlgorithm = "MD5";

    /**
     * インスタンスを生成します。
     *
     * @param baseDirectory 監視を行う基本ディレクトリ。
     * @param filePattern 監視ファイルのパターン。
     */
    public FileMonitor(File baseDirectory, Pattern filePattern) {

        if (baseDirectory == null) {
            throw new IllegalArgumentException("baseDirectory is null.");
        }
        if (!baseDirectory.isDirectory()) {
            throw new IllegalArgumentException("baseDirectory is not directory.");
        }

        if (filePattern == null) {
            throw new IllegalArgumentException("filePattern is null.");
        }

        _baseDirectory = baseDirectory;
        _filePattern = filePattern;
    }

    /**
     * インスタンスを生成します。
     *
     * @param baseDirectory 監視を行う基本ディレクトリ。
     */
    public FileMonitor(File baseDirectory) {

        // ".*" with matches() accepts every path.
        this(baseDirectory, Pattern.compile(".*"));
    }

    /**
     * 長さのチェックを行うか否か取得します。
     * 初期値はtrueです。
     *
     * @return 長さのチェックを行うか否か。
     */
    public boolean isCheckLength() {

        return _checkLength;
    }

    /**
     * 長さのチェックを行うか否か設定します。
     *
     * @param checkLength 長さのチェックを行うか否か。
     */
    public void setCheckLength(boolean checkLength) {

        _checkLength = checkLength;
    }

    /**
     * 最終更新日時のチェックを行うか否か取得します。
     * 初期値はtrueです。
     *
     * @return 最終更新日時のチェックを行うか否か。
     */
    public boolean isCheckLastModified() {

        return _checkLastModified;
    }

    /**
     * 最終更新日時のチェックを行うか否か設定します。
     *
     * @param checkLastModified 最終更新日時のチェックを行うか否か。
     */
    public void setCheckLastModified(boolean checkLastModified) {

        _checkLastModified = checkLastModified;
    }

    /**
     * 内容のチェックを行うか否か取得します。
     * 初期値はfalseです。
     *
     * @return 内容のチェックを行うか否か。
     */
    public boolean isCheckContent() {

        return _checkContent;
    }

    /**
     * 内容のチェックを行うか否か設定します。
     *
     * @param checkContent 内容のチェックを行うか否か。
     */
    public void setCheckContent(boolean checkContent) {

        _checkContent = checkContent;
    }

    /**
     * メッセージダイジェストのアルゴリズムを取得します。
     * 初期値は"MD5"です。
     *
     * @return メッセージダイジェストのアルゴリズム。
     */
    public String getHashAlgorithm() {

        return _hashAlgorithm;
    }

    /**
     * メッセージダイジェストのアルゴリズムを設定します。
     *
     * @param hashAlgorithm メッセージダイジェストのアルゴリズム。
     */
    public void setHashAlgorithm(String hashAlgorithm) {

        _hashAlgorithm = hashAlgorithm;
    }

    /**
     * リスナーを追加します。
     *
     * @param listener リスナー。
     */
    public void addListener(FileMonitorListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }

        synchronized (_listenerList) {
            _listenerList.add(listener);
        }
    }

    /**
     * リスナーを削除します。
     *
     * @param listener リスナー。
     */
    public void removeListener(FileMonitorListener listener) {

        synchronized (_listenerList) {
            _listenerList.remove(listener);
        }
    }

    /**
     * リスナー一覧を返します。
     *
     * @return リスナー一覧。
     */
    private FileMonitorListener[] getListeners() {

        synchronized (_listenerList) {
            // Returns a snapshot, so a listener may add or remove listeners during a callback
            // without affecting the loop in progress.
            return _listenerList.toArray(new FileMonitorListener[0]);
        }
    }

    /**
     * 監視を行います。
     *
     * @throws FileMonitorFailException ファイルの監視に失敗した場合。
     */
    public void monitor() throws FileMonitorFailException {

        try {
            // The order matters: this walk sets the checked flags, checkDelete reads them and
            // checkClear resets them. If the walk throws, both later steps are skipped for this
            // call.
            checkCreateOrUpdate(_baseDirectory);
        } catch (NoSuchAlgorithmException e) {
            throw new FileMonitorFailException(e);
        } catch (IOException e) {
            throw new FileMonitorFailException(e);
        }
        checkDelete();
        checkClear();
    }

    /**
     * 作成・更新のチェックをします。
     *
     * @param dir ディレクトリ。
     * @throws IOException IOエラーが発生しました。
     * @throws NoSuchAlgorithmException ダイジェストアルゴリズムが不正です。
     */
    private void checkCreateOrUpdate(File dir) throws IOException, NoSuchAlgorithmException {

        if (dir == null) {
            return;
        }

        File[] files = dir.listFiles();
        // An unreadable directory is skipped without an error.
        if (files == null) {
            return;
        }

        for (File f : files) {
            // Anything that is not a regular file is descended into; listFiles returns null for a
            // non-directory, and the check above handles that.
            if (f.isFile()) {
                checkFileCreateOrUpdate(f);
            } else {
                checkCreateOrUpdate(f);
            }
        }
    }

    /**
     * ファイルの作成・更新のチェックをします。
     *
     * @param file ファイル。 
     * @throws NoSuchAlgorithmException ダイジェストアルゴリズムが不正です。
     * @throws IOException IOエラーが発生しました。
     */
    private void checkFileCreateOrUpdate(File file) throws NoSuchAlgorithmException, IOException {

        if (_filePattern.matcher(file.getAbsolutePath()).matches()) {
            // The map lock stays held during callbacks, so slow listener work, such as a whole
            // deploy, blocks other threads that use the map.
            synchronized (_monitoringFileMap) {

                if (!_monitoringFileMap.containsKey(file.getAbsolutePath())) {

                    MonitoringFileInfo info = new MonitoringFileInfo();
                    info.path = file.getAbsolutePath();
                    // The properties are recorded before create fires, so the next pass compares
                    // against the state seen now.
                    setMonitoringFileInfo(file, info);
                    info.checked = true;

                    _monitoringFileMap.put(file.getAbsolutePath(), info);

                    for (FileMonitorListener l : getListeners()) {
                        l.create(this, file);
                    }
                } else {

                    MonitoringFileInfo info = _monitoringFileMap.get(file.getAbsolutePath());

                    // Example: recorded length 100, current length 120; isModified returns true
                    // and update fires after the new values are recorded.
                    if (isModified(file, info)) {
                        setMonitoringFileInfo(file, info);
                        for (FileMonitorListener l : getListeners()) {
                            l.update(this, file);
                        }
                    }

                    // Marked whether or not the file changed, so checkDelete skips it.
                    info.checked = true;
                }
            }
        }
    }

    /**
     * ファイルが更新されているかチェックします。
     *
     * @param file ファイル。
     * @param info 監視ファイル情報。
     * @return ファイルが更新されたか否か。
     * @throws NoSuchAlgorithmException ダイジェストアルゴリズムが不正です。
     * @throws IOException IOエラーが発生しました。
     */
    private boolean isModified(File file, MonitoringFileInfo info) throws NoSuchAlgorithmException,
        IOException {

        // The cheapest test runs first; the digest, which reads the whole file, is computed only
        // when length and time both match.
        if (_checkLength) {
            if (file.length() != info.length) {
                return true;
            }
        }
        if (_checkLastModified) {
            if (file.lastModified() != info.lastModified) {
                return true;
            }
        }
        if (_checkContent) {
            if (!Arrays.equals(getHashData(file), info.hashData)) {
                return true;
            }
        }

        return false;
    }

    /**
     * ファイルの監視情報をセットします。
     *
     * @param file ファイル。
     * @param info 監視ファイル情報。
     * @throws NoSuchAlgorithmException ダイジェストアルゴリズムが不正です。
     * @throws IOException IOエラーが発生しました。
     */
    private void setMonitoringFileInfo(File file, MonitoringFileInfo info)
        throws NoSuchAlgorithmException, IOException {

        // Disabled properties keep their previous values.
        if (_checkLength) {
            info.length = file.length();
        }
        if (_checkLastModified) {
            info.lastModified = file.lastModified();
        }
        if (_checkContent) {
            info.hashData = getHashData(file);
        }
    }

    /**
     * ファイルのハッシュ値を取得します。
     *
     * @param file ファイル。
     * @return ハッシュ値。
     * @throws IOException IOエラーが発生しました。
     * @throws NoSuchAlgorithmException ダイジェストアルゴリズムが不正です。
     */
    private byte[] getHashData(File file) throws IOException, NoSuchAlgorithmException {

        // A new digest instance is used for each file, which is read in 1024-byte blocks.
        MessageDigest md = MessageDigest.getInstance(_hashAlgorithm);
        FileInputStream fileIn = new FileInputStream(file);
        try {
            byte[] buf = new byte[Consts.BUFFER_LENGTH];
            int len;
            while ((len = fileIn.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
        } finally {
            fileIn.close();
        }
        return md.digest();
    }

    /**
     * 削除のチェックをします。
     */
    private void checkDelete() {

        synchronized (_monitoringFileMap) {

            // Paths are removed after the loop, because removing during iteration over values()
            // would fail.
            List<String> removeFileList = new ArrayList<String>();
            for (MonitoringFileInfo info : _monitoringFileMap.values()) {

                if (!info.checked) {
                    File f = new File(info.path);
                    // An unchecked entry whose file still exists, such as one inside a directory
                    // that became unreadable, is kept and reported neither way.
                    if (!f.exists()) {
                        removeFileList.add(info.path);
                        for (FileMonitorListener l : getListeners()) {
                            l.delete(this, f);
                        }
                    }
                }
            }
            for (String path : removeFileList) {
                _monitoringFileMap.remove(path);
            }
        }
    }

    /**
     * 監視情報のチェック済フラグをクリアします。
     */
    private void checkClear() {

        synchronized (_monitoringFileMap) {
            // Resets every flag so the next pass starts from unchecked.
            for (MonitoringFileInfo info : _monitoringFileMap.values()) {
                info.checked = false;
            }
        }
    }

    /**
     * 監視ファイル情報です。
     *
     */
    private class MonitoringFileInfo {

        private String path;
        private long length;
        private long lastModified;
        private byte[] hashData;
        /**
         * Set during the walk and cleared at the end of each monitor() call.
         */
        private boolean checked;

        /**
         * インスタンスを生成します。
         */
        MonitoringFileInfo() {
        }
    }
}
