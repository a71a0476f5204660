package com.talrator.common.db;

import java.util.UUID;

/**
 * Created once when the class loads, so every process start gets a new session id.
 */
public class AnalyticsContract {

    /** This process's session id. */
    public static final String SESSION_ID = UUID.randomUUID().toString();
}
