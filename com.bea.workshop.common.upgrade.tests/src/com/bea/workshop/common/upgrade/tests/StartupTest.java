/*
 * Passes once early startup has created a ProjectParticipant; otherwise await fails after two
 * minutes.
 */
package com.bea.workshop.common.upgrade.tests;

import org.junit.jupiter.api.Test;

class StartupTest {

    @Test
    void earlyStartupReadsTheParticipants() throws Exception {
        // The participants record whether StartupHandler.earlyStartup created them.
        Support.awaitStartup();
    }
}
