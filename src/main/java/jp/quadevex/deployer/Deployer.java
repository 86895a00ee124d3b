/*
 * Keeps a work directory in step with zip archives in a deploy directory. A FileMonitor scans the
 * deploy directory for matching paths, and its create, update and delete callbacks reach the inner
 * listener, which runs deploy, undeploy then deploy, or undeploy. Each archive maps to a directory
 * under the work directory at the same relative path. Deploy clears any old extraction, unpacks
 * the entries and reports each step to the registered DeployerListeners. Each monitor() call runs
 * exactly one scan, so the caller must call it repeatedly to keep watching.
 */
package jp.quadevex.deployer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 配置プログラムです。
 *
 */
public final class Deployer {

    /**
     * Guarded by its own monitor in add, remove and every notification loop.
     */
    private List<DeployerListener> _listenerList = new ArrayList<DeployerListener>();
    private File _deployDirectory;
    /**
     * FileMonitor matches this against each file's whole absolute path with matches(), not just
     * against its name, so a pattern such as .*\.zip is needed rather than \.zip.
     */
    private Pattern _filePattern;
    /**
     * Root of all extractions; deleteWithParent stops climbing when it reaches this directory.
     */
    private File _workDirectory;
    private FileMonitor _fileMonitor;

    /**
     * インスタンスを生成します。
     *
     * @param deployDirectory 配置ディレクトリ。
     * @param filePattern 監視ファイルのパターン。
     * @param workDirectory 作業ディレクトリ。
     */
    public Deployer(File deployDirectory, Pattern filePattern, File workDirectory) {

        if (deployDirectory == null) {
            throw new IllegalArgumentException("deployDirectory is null.");
        }
        if (!deployDirectory.isDirectory()) {
            throw new IllegalArgumentException("deployDirectory is not directory.");
        }

        if (filePattern == null) {
            throw new IllegalArgumentException("filePattern is null.");
        }

        if (workDirectory == null) {
            throw new IllegalArgumentException("workDirectory is null.");
        }
        if (!workDirectory.isDirectory()) {
            throw new IllegalArgumentException("workDirectory is not directory.");
        }

        _deployDirectory = deployDirectory;
        _filePattern = filePattern;
        _workDirectory = workDirectory;

        // The listener is registered here, before any monitor() call, so even the first scan's
        // create events deploy.
        _fileMonitor = new FileMonitor(_deployDirectory, _filePattern);
        _fileMonitor.addListener(new FileMonitorListenerImpl());
    }

    /**
     * リスナーを追加します。
     *
     * @param listener リスナー。
     */
    public void addListener(DeployerListener listener) {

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
    public void removeListener(DeployerListener listener) {

        synchronized (_listenerList) {
            _listenerList.remove(listener);
        }
    }

    /**
     * 監視を行います。
     *
     * @throws FileMonitorFailException ファイルの監視に失敗した場合。
     */
    public void monitor() throws FileMonitorFailException {

        _fileMonitor.monitor();
    }

    /**
     * 配置を行います。
     *
     * @param file アーカイブファイル。
     * @throws IOException IOエラーが発生しました。
     */
    private void deploy(File file) throws IOException {

        // deployStart fires before anything on disk changes.
        synchronized (_listenerList) {
            for (DeployerListener l : _listenerList) {
                l.deployStart(this, file);
            }
        }

        // The target directory is derived from the archive's path alone; see getDestDirectory.
        File destDir = getDestDirectory(file, _deployDirectory, _workDirectory);

        // A leftover extraction is removed first so entries dropped from the archive do not
        // linger. deleteWithParent then also removes ancestors left empty, and mkdirs below
        // recreates them.
        if (destDir.exists()) {
            delete(destDir);
            deleteWithParent(destDir.getParentFile());
        }

        // The old tree was deleted above, so a false result here means creation really failed.
        if (!destDir.mkdirs()) {
            throw new DirectoryCreateFailException(destDir);
        }

        decompress(file, destDir);

        // deployEnd fires only when extraction succeeds; an IOException skips it and reaches the
        // inner listener, which prints it.
        synchronized (_listenerList) {
            for (DeployerListener l : _listenerList) {
                l.deployEnd(this, file, destDir);
            }
        }
    }

    /**
     * 配置解除を行います。
     *
     * @param file アーカイブファイル。
     * @throws IOException IOエラーが発生しました。
     */
    private void undeploy(File file) throws IOException {

        // This works after the archive is gone, because getDestDirectory uses only path strings.
        File destDir = getDestDirectory(file, _deployDirectory, _workDirectory);

        // Listeners get destDir while the extracted files still exist.
        synchronized (_listenerList) {
            for (DeployerListener l : _listenerList) {
                l.undeployStart(this, file, destDir);
            }
        }

        // Removes the extracted tree, if any, then climbs and removes parents left empty, stopping
        // at the work directory.
        if (destDir.exists()) {
            delete(destDir);
            deleteWithParent(destDir.getParentFile());
        }

        // undeployEnd fires only after the deletion succeeded.
        synchronized (_listenerList) {
            for (DeployerListener l : _listenerList) {
                l.undeployEnd(this, file);
            }
        }
    }

    /**
     * アーカイブファイルを解凍します。
     *
     * @param file アーカイブファイル。
     * @param destDir 解凍先ディレクトリ。
     * @throws IOException IOエラーが発生しました。
     */
    private void decompress(File file, File destDir) throws IOException {

        FileInputStream fileIn = null;

        // ファイルが開けるようになるまで待機する
        while (fileIn == null) {
            try {
                fileIn = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A file that is gone or unreadable will not open by waiting.
                if (!file.canRead()) {
                    throw e;
                }
                try {
                    // Waits one second between attempts to open a file that is still readable.
                    Thread.sleep(Consts.SLEEP_UNIT_TIME);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the wait ends as an IOException, which
                    // the caller handles like any other I/O failure.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
        }

        try {
            ZipInputStream zipIn = new ZipInputStream(fileIn);
            try {
                // lock() blocks until it gets a shared lock over the whole file. Other readers can
                // still share it, but a holder of an exclusive lock makes this call wait.
                FileLock lock = fileIn.getChannel().lock(0L, Long.MAX_VALUE, true);
                try {
                    ZipEntry zipEntry;
                    // getNextEntry returns null once the archive has no more entries.
                    while ((zipEntry = zipIn.getNextEntry()) != null) {
                        if (!zipEntry.isDirectory()) {

                            // ファイルの場合

                            File f = new File(destDir, zipEntry.getName()
                                .replace('/', File.separatorChar));

                            // The separator is appended so that, with destDir /w/app, a path under
                            // /w/app2 is not accepted by the prefix test. An entry such as ../x
                            // resolves outside and aborts the deploy, and files already extracted
                            // stay in place.
                            if (!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                                throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                            }

                            synchronized (_listenerList) {
                                for (DeployerListener l : _listenerList) {
                                    // deployFile fires before the target file is created.
                                    l.deployFile(this, file, destDir, f);
                                }
                            }

                            // The parent is created here, as an archive need not list its
                            // directories. createNewFile fails if the file already exists, as with
                            // a duplicate entry.
                            f.getParentFile().mkdirs();
                            if (!f.createNewFile()) {
                                throw new FileCreateFailException(f);
                            }

                            FileOutputStream fileOut = new FileOutputStream(f);
                            try {
                                byte[] buf = new byte[Consts.BUFFER_LENGTH];
                                int len;
                                // read returns -1 at the end of the current entry, not at the end
                                // of the archive.
                                while ((len = zipIn.read(buf)) != -1) {
                                    fileOut.write(buf, 0, len);
                                }
                            } finally {
                                // Closed even when copying fails, so a half-written file is not
                                // left open.
                                fileOut.close();
                            }
                        } else {

                            // ディレクトリの場合

                            File dir = new File(destDir, zipEntry.getName()
                                .replace('/', File.separatorChar));

                            // Same containment check as for files, applied to directory entries.
                            if (!dir.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                                throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                            }

                            // mkdirs returns false for an existing directory, which an earlier
                            // entry may already have created.
                            if (!dir.mkdirs() && !dir.isDirectory()) {
                                throw new DirectoryCreateFailException(dir);
                            }
                        }
                    }
                } finally {
                    // Resources are released in reverse order of acquisition, so the lock is
                    // released while its channel is still open.
                    lock.release();
                }
            } finally {
                zipIn.close();
            }
        } finally {
            fileIn.close();
        }
    }

    /**
     * ディレクトリを削除します。
     *
     * @param dir ディレクトリ。
     * @throws IOException ディレクトリの削除に失敗した場合。
     */
    private void delete(File dir) throws IOException {

        // Recursion is depth-first, because File.delete fails on a non-empty directory.
        for (File f : dir.listFiles()) {
            if (!f.isDirectory()) {
                if (!f.delete()) {
                    throw new FileDeleteFailException(f);
                }
            } else {
                delete(f);
            }
        }
        if (!dir.delete()) {
            throw new DirectoryDeleteFailException(dir);
        }
    }

    /**
     * 空になった親ディレクトリも作業ディレクトリまで遡って削除します。
     *
     * @param dir ディレクトリ。
     * @throws IOException ディレクトリの削除に失敗した場合。
     */
    private void deleteWithParent(File dir) throws IOException {

        // The climb stops at the work directory; the paths are compared as absolute path strings.
        if (_workDirectory.getAbsolutePath().equals(dir.getAbsolutePath())) {
            return;
        }
        // A non-empty ancestor ends the climb quietly, so other extractions beside it are kept.
        // With /w/a/b emptied, b is deleted, then /w/a is checked and kept if it holds anything.
        if (dir.listFiles().length > 0) {
            return;
        }

        // The parent is taken before the delete so the climb can continue upward.
        File parentDir = dir.getParentFile();

        if (!dir.delete()) {
            throw new IOException("\u7e5d\ufffd\u7e67\uff63\u7e5d\uff6c\u7e67\uff6f\u7e5d\u533b\u039c\"" + dir.getAbsolutePath() + "\"\u7e3a\uff6e\u8711\u4f01\u52c1\u7e3a\uff6b\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\ufffd");
        }

        deleteWithParent(parentDir);
    }

    /**
     * 配置先ディレクトリを取得します。
     *
     * @param archiveFile アーカイブファイル。
     * @param deployDirectory 配置ディレクトリ。
     * @param workDirectory 作業ディレクトリ。
     * @return 配置先ディレクトリ。
     */
    private File getDestDirectory(File archiveFile, File deployDirectory, File workDirectory) {
        // Strips the deploy directory's absolute path from the front of the archive's path by
        // length. With deploy /d, archive /d/sub/app.zip and work /w, name is /sub/app.zip and the
        // result is /w/sub/app.zip, a directory that keeps the archive's file name.
        String name = archiveFile.getAbsolutePath().substring(
            deployDirectory.getAbsolutePath().length());
        return new File(workDirectory, name);
    }

    /**
     * ファイル監視リスナーの実装をします。
     *
     */
    private class FileMonitorListenerImpl implements FileMonitorListener {

        /**
         * ファイルが新規作成された時に呼び出されます。
         *
         * @param monitor ファイル監視。
         * @param file ファイル。 
         */
        public void create(FileMonitor monitor, File file) {

            // An IOException is printed rather than rethrown, so one bad archive does not end the
            // scan. Runtime exceptions still propagate out of FileMonitor.monitor.
            try {
                deploy(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * ファイルが削除された時に呼び出されます。
         * なお、ファイル自身は既に無いことに注意してください。
         *
         * @param monitor ファイル監視。
         * @param file ファイル。 
         */
        public void delete(FileMonitor monitor, File file) {

            try {
                undeploy(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * ファイルが更新された時に呼び出されます。
         *
         * @param monitor ファイル監視。
         * @param file ファイル。 
         */
        public void update(FileMonitor monitor, File file) {

            try {
                // If undeploy throws, deploy is skipped and the old extraction may be partly
                // removed.
                undeploy(file);
                deploy(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
