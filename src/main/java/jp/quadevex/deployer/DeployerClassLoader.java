/*
 * A class loader that forwards every lookup to a private URLClassLoader, so that inner loader can
 * be dropped and confirmed as collected. The constructor turns plain directories into URLs and
 * searches jar directories recursively for .jar files, then builds the inner loader with the given
 * parent or the default one. The inner loader is held strongly and also through a WeakReference.
 * dispose clears the strong reference and runs garbage collection until the weak one is empty.
 * After dispose, every overridden lookup throws ClassLoaderUnloadedException, so dispose must be
 * the last call.
 */
package jp.quadevex.deployer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 配置プログラム用クラスローダーです。
 *
 */
public final class DeployerClassLoader extends ClassLoader {

    /**
     * Used only to test whether the inner loader has been collected.
     */
    private WeakReference<InternalURLClassLoader> wrCL;
    /**
     * The strong reference; null means disposed.
     */
    private InternalURLClassLoader cl;

    /**
     * インスタンスを生成します。
     *
     * @param fileDirectories ディレクトリ。
     * @param jarDirectories Jarファイルディレクトリ（ネストしたものも読み込む）。
     * @param parent 親ClassLoader。
     * @throws MalformedURLException URLが不正です。
     */
    public DeployerClassLoader(File[] fileDirectories, File[] jarDirectories, ClassLoader parent)
        throws MalformedURLException {

        List<URL> urlList = new ArrayList<URL>();

        if (fileDirectories != null) {
            for (File f : fileDirectories) {
                if (f != null) {
                    // Directories are added before jars, and URLClassLoader searches URLs in
                    // order, so a class found in a directory wins over the same class in a jar.
                    urlList.add(f.toURL());
                }
            }
        }

        if (jarDirectories != null) {
            for (File f : jarDirectories) {
                if (f != null) {
                    urlList.addAll(getJarFileList(f));
                }
            }
        }

        // With no parent given, URLClassLoader(urls) uses the system class loader as the parent.
        if (parent == null) {
            cl = new InternalURLClassLoader(urlList.toArray(new URL[0]));
        } else {
            cl = new InternalURLClassLoader(urlList.toArray(new URL[0]), parent);
        }

        wrCL = new WeakReference<InternalURLClassLoader>(cl);
    }

    /**
     * インスタンスを生成します。
     *
     * @param fileDirectories ディレクトリ。
     * @param jarDirectories Jarファイルディレクトリ（ネストしたものも読み込む）。
     * @throws MalformedURLException URLが不正です。
     */
    public DeployerClassLoader(File[] fileDirectories, File[] jarDirectories)
        throws MalformedURLException {

        this(fileDirectories, jarDirectories, null);
    }

    /**
     * ディレクトリ内のJarファイル一覧を取得します。
     *
     * @param dir ディレクトリ。
     * @return Jarファイル一覧。
     * @throws MalformedURLException URLが不正です。
     */
    private List<URL> getJarFileList(File dir) throws MalformedURLException {

        List<URL> urlList = new ArrayList<URL>();

        if (dir == null) {
            return urlList;
        }

        File[] files = dir.listFiles();
        // listFiles returns null for something that is not a directory or cannot be read; such a
        // path is skipped.
        if (files == null) {
            return urlList;
        }

        for (File f : files) {
            // The extension test ignores case, so LIB.JAR is included. Subdirectories are searched
            // to any depth.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                urlList.add(f.toURL());
            } else if (f.isDirectory()) {
                urlList.addAll(getJarFileList(f));
            }
        }

        return urlList;
    }

    /**
     * このクラスローダーを廃棄します。
     */
    public void dispose() {

        // No time limit: this blocks until the loader is collected or the thread is interrupted.
        dispose(0);
    }

    /**
     * このクラスローダーを廃棄します。
     *
     * @param timeout アンロードを待機する最大時間(ms)。0以下の場合はアンロードされるまで待機します。
     */
    public void dispose(int timeout) {

        // Classes loaded through the inner loader keep it reachable, so it can be collected only
        // after they, their instances and any caller references are gone.
        cl = null;
        long t = System.currentTimeMillis();

        // Zero or negative loops until collected or interrupted. With timeout 5000 there are
        // roughly five gc-and-sleep rounds before giving up.
        while ((System.currentTimeMillis() - t) < timeout || timeout <= 0) {
            System.gc();
            if (wrCL.get() == null) {
                break;
            }
            try {
                Thread.sleep(Consts.SLEEP_UNIT_TIME);
            } catch (InterruptedException e) {
                // Interruption restores the flag and stops waiting; the check below then decides
                // the outcome.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Still reachable after the wait, including after an interruption.
        if (wrCL.get() != null) {
            throw new ClassLoaderUnloadFailException();
        }
    }

    @Override
    protected Package definePackage(String name, String specTitle, String specVersion,
        String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) {

        // Each override below has the same guard and then forwards to the inner loader.
        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion,
            implVendor, sealBase);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.findClass(name);
    }

    @Override
    protected String findLibrary(String libname) {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.findLibrary(libname);
    }

    @Override
    protected URL findResource(String name) {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.findResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.findResources(name);
    }

    @Override
    protected Package getPackage(String name) {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.getPackage(name);
    }

    @Override
    protected Package[] getPackages() {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.getPackages();
    }

    /**
     * Forwards directly to the inner loader, so this outer loader's own parent is never consulted.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve)
        throws ClassNotFoundException {

        if (cl == null) {
            throw new ClassLoaderUnloadedException();
        }
        return cl.loadClass(name, resolve);
    }

    /**
     * クラスをアンロードするために
     * 内部的に使用するURLClassLoaderです。
     *
     */
    private class InternalURLClassLoader extends URLClassLoader {

        /**
         * インスタンスを生成します。
         *
         * @param urls URLの集合。
         */
        public InternalURLClassLoader(URL[] urls) {

            super(urls);
        }

        /**
         * インスタンスを生成します。
         *
         * @param urls URLの集合。
         * @param parent 親ClassLoader。
         */
        public InternalURLClassLoader(URL[] urls, ClassLoader parent) {

            super(urls, parent);
        }

        /**
         * Each override in this class only makes a protected method public so the outer class can
         * call it on the inner instance. findResource and findResources are already public in
         * URLClassLoader, so they are not repeated here.
         */
        @Override
        public Package definePackage(String name, String specTitle, String specVersion,
            String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) {

            return super.definePackage(name, specTitle, specVersion, specVendor, implTitle,
                implVersion, implVendor, sealBase);
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {

            return super.findClass(name);
        }

        @Override
        public String findLibrary(String libname) {

            return super.findLibrary(libname);
        }

        @Override
        public Package getPackage(String name) {

            return super.getPackage(name);
        }

        @Override
        public Package[] getPackages() {

            return super.getPackages();
        }

        @Override
        public synchronized Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

            return super.loadClass(name, resolve);
        }
    }
}
