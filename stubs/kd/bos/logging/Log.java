package kd.bos.logging;

/**
 * Stand-in for the platform's log: messages with {} placeholders; a trailing exception is logged
 * with its trace.
 */
public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);
}
