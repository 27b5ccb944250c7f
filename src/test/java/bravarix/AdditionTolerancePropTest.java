/*
 * Checks that AdditionToleranceProp reports its key, falls back to its default of 1, and reads a
 * system property override on each call.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AdditionTolerancePropTest {

    @Test
    void readsDefaultAndSetValue() {
        final AdditionToleranceProp prop = new AdditionToleranceProp();
        assertEquals("investigate.additionTolerance", prop.getKey());
        assertEquals(1, prop.getValue());
        System.setProperty(prop.getKey(), "3");
        try {
            assertEquals(3, prop.getValue());
        } finally {
            // Clearing restores the default for later tests that share the JVM.
            System.clearProperty(prop.getKey());
        }
    }
}
