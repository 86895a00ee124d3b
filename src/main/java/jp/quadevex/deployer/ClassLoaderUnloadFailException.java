/*
 * Unchecked exception thrown by DeployerClassLoader.dispose when the inner loader is still
 * reachable after waiting; it carries a fixed message and no cause.
 */
package jp.quadevex.deployer;

/**
 * クラスローダーのアンロード失敗を示す例外です。
 *
 */
public class ClassLoaderUnloadFailException extends RuntimeException {

    /**
    * インスタンスを生成します。
    */
    public ClassLoaderUnloadFailException() {

        super("\u7e67\uff6f\u7e5d\uff69\u7e67\uff79\u7e5d\uff6d\u7e5d\uff7c\u7e5d\ufffd\u7e5d\uff7c\u7e3a\uff6e\u9050\uff74\u8b7d\ufffd\u7e3a\uff6b\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\ufffd");
    }
}
