package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Thrown when the swazzle manifest cannot be built from the configuration or a directive.
 */
public class SwazzleManifestException extends Exception {
    public SwazzleManifestException(String message) {
        super(message);
    }
}
