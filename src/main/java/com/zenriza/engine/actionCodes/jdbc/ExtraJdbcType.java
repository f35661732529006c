package com.zenriza.engine.actionCodes.jdbc;

/**
 * Additional JDBC type codes for timestamp columns with time zone information
 * that are not part of {@link java.sql.Types}.
 */
public class ExtraJdbcType {

    /**
     * Evaluates to -101; no java.sql.Types constant uses this value, so the two cannot collide.
     */
    public static final int TIMESTAMP_WITH_TZ = -(100 + 1);
    public static final int TIMESTAMP_WITH_LTZ = -(100 + 2);

}
