/*
 * Defines what an application implements to register route controllers, clean up and run
 * migrations, with integer codes for its lifecycle states.
 */
package io.pelmevex.common;

import io.pelmevex.common.router.Mapper;

/**
 * Application callbacks for registering controllers,
 * migration and cleanup.
 */
public interface Callbacks {

    /**
     * Application started for the very first time
     */
    int STATE_STARTED = 0x01;

    /**
     * Application was restarted.
     */
    int STATE_RESTARTED = 0x02;

    /**
     * The state codes are consecutive values 1 to 5, not single bits, so they cannot be combined
     * as flags.
     */
    int STATE_MIGRATE = 0x03;

    int STATE_POST_MIGRATE = 0x04;

    int STATE_VALIDATION = 0x05;

    /**
     * Populate the Route Mapper with controllers along with their paths
     *
     * @param mapper
     */
    void routes(Mapper mapper);

    /**
     * To do cleanup operations like deallocation of memory etc
     */
    void cleanup();

    /**
     *
     * @param context migration context
     */
    void migrate(String context);

    void migrateCompleted();


}
