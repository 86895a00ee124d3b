/*
 * Shared constants; the private constructor throws, so no instance can be built.
 */
package jp.quadevex.deployer;

/**
 * コンスタントクラスです。
 * 
 */
public final class Consts {

    /**
     * Milliseconds slept per step in polling loops.
     */
    public static final int SLEEP_UNIT_TIME = 1000;
    public static final int BUFFER_LENGTH = 1024;

    /**
     * インスタンスを生成します。
     */
    private Consts() {

        throw new UnsupportedOperationException();
    }
}
