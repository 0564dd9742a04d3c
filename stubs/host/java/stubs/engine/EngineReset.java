/*
 * Part of the engine stand-in: Robolectric runs the reset of each shadow provider after every test, so
 * each test starts with an engine that has heard nothing. The shadows themselves are listed in
 * robolectric.properties.
 */
package stubs.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class EngineReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        Engine.clear();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
