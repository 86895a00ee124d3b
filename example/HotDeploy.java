/*
 * Watches a deploy directory for zip archives, has Deployer extract each one into a work
 * directory, and prints every deploy and undeploy event. main builds the Deployer, registers one
 * HotDeploy as its listener and then polls monitor forever. deployEnd builds a class loader over
 * the extracted folder and stores it under the source archive, and undeployStart removes that
 * loader and disposes it. When a class name is given, deployEnd also creates an instance of that
 * class through the new loader.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.quadevex.deployer.ClassLoaderUnloadFailException;
import jp.quadevex.deployer.Consts;
import jp.quadevex.deployer.Deployer;
import jp.quadevex.deployer.DeployerClassLoader;
import jp.quadevex.deployer.DeployerListener;

/**
 * 配置プログラムの使用例です。
 * 配置ディレクトリのzipを作業ディレクトリに配置し、イベントを表示します。
 *
 */
public final class HotDeploy implements DeployerListener {

    /**
     * Passed unchanged to DeployerClassLoader.dispose in undeployStart.
     */
    private static final int DISPOSE_TIMEOUT = 5000;

    private String _className;
    /**
     * Keyed by the archive file rather than the destination, because undeployEnd and undeployStart
     * receive that same archive file; put replaces any earlier loader for the same archive.
     */
    private Map<File, DeployerClassLoader> _classLoaderMap = new HashMap<File, DeployerClassLoader>();

    /**
     * インスタンスを生成します。
     *
     * @param className 配置後に読み込むクラス名。nullの場合は読み込みません。
     */
    private HotDeploy(String className) {

        _className = className;
    }

    /**
     * 配置ディレクトリを監視し続けます。
     *
     * @param args 配置ディレクトリ、作業ディレクトリ、クラス名(省略可)。
     * @throws Exception 監視に失敗した場合。
     */
    public static void main(String[] args) throws Exception {

        // Exactly two or three arguments are accepted; anything else exits with status 2.
        if (args.length < 2 || args.length > 3) {
            System.err.println(
                "usage: java -cp target/classes example/HotDeploy.java <deployDir> <workDir> [className]");
            System.exit(2);
        }

        // Only files whose names match .*\.zip are treated as archives, so other files in the
        // deploy directory are left alone.
        Deployer deployer = new Deployer(new File(args[0]), Pattern.compile(".*\\.zip"),
            new File(args[1]));
        deployer.addListener(new HotDeploy(args.length == 3 ? args[2] : null));

        // The loop never ends on its own: one scan, then a sleep of Consts.SLEEP_UNIT_TIME, and
        // any exception from monitor ends main.
        while (true) {
            deployer.monitor();
            Thread.sleep(Consts.SLEEP_UNIT_TIME);
        }
    }

    public void deployStart(Deployer deployer, File file) {

        System.out.println("deployStart " + file);
    }

    public void deployFile(Deployer deployer, File file, File destDirectory, File destFile) {

        System.out.println("deployFile " + file + " -> " + destFile);
    }

    public void deployEnd(Deployer deployer, File file, File destDirectory) {

        System.out.println("deployEnd " + file + " -> " + destDirectory);

        try {
            // The deployed folder serves both loose classes and every jar below it.
            DeployerClassLoader loader = new DeployerClassLoader(new File[] {destDirectory},
                new File[] {destDirectory});
            // The loader is stored before the class is loaded, so undeployStart can still dispose
            // it even when loading the class fails.
            _classLoaderMap.put(file, loader);

            if (_className != null) {
                // Needs a no-argument constructor; any failure, such as an unknown class, is only
                // printed by the catch below and the deployment stays.
                Object instance = loader.loadClass(_className).getDeclaredConstructor().newInstance();
                System.out.println("loaded " + _className + ": " + instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void undeployStart(Deployer deployer, File file, File destDirectory) {

        System.out.println("undeployStart " + file + " -> " + destDirectory);

        // The loader is disposed before its files are deleted, so its classes unload first.
        DeployerClassLoader loader = _classLoaderMap.remove(file);
        // Null when deployEnd never stored a loader, for example because the loader's constructor
        // threw.
        if (loader != null) {
            try {
                // On failure only a message is printed; the loader is already out of the map and
                // is never disposed again.
                loader.dispose(DISPOSE_TIMEOUT);
            } catch (ClassLoaderUnloadFailException e) {
                System.out.println("dispose failed " + file);
            }
        }
    }

    public void undeployEnd(Deployer deployer, File file) {

        System.out.println("undeployEnd " + file);
    }
}
