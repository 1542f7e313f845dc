package kd.bos.algo;

/**
 * Stand-in for the platform's join types of data sets.
 */
public enum JoinType {
    INNER
}
