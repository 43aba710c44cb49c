package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A directive of the swazzle manifest that names a class.
 */
public final class ClassDirective {
    private final String name;

    ClassDirective(final SwazzleManifest manifest, final Map<String, Object> directive) {
        this.name = (String) directive.get("class");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
