/*
 * Unchecked exception thrown by each delegating override in DeployerClassLoader once dispose has
 * cleared the inner loader; it carries a fixed message and no cause.
 */
package jp.quadevex.deployer;

/**
 * アンロード済のクラスローダーが使用されたことを示す例外です。
 *
 */
public class ClassLoaderUnloadedException extends RuntimeException {

    /**
    * インスタンスを生成します。
    */
    public ClassLoaderUnloadedException() {

        super("\u7e67\uff6f\u7e5d\uff69\u7e67\uff79\u7e5d\uff6d\u7e5d\uff7c\u7e5d\ufffd\u7e5d\uff7c\u7e3a\uff6f\u8b4c\uff62\u7e3a\uff6b\u9050\uff74\u8b7d\ufffd\u7e3a\u8f14\uff4c\u7e3a\uff66\u7e3a\ufffd\u7e3a\uff7e\u7e3a\u5436\ufffd\ufffd");
    }
}
