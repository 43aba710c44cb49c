package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive of the swazzle manifest that names an interface.
 */
public final class InterfaceDirective {
    private final String name;

    InterfaceDirective(final SwazzleManifest manifest, final Map<String, Object> directive) {
        this.name = (String) directive.get("interface");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
