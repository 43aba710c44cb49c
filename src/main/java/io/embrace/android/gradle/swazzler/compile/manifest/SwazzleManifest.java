/*
 * Builds an in-memory manifest of swazzling rules. buildManifest creates a manifest from the
 * Config's method suffix, then feeds every directive map from the Kotlin-side directive list
 * through register. register classifies each map by whether it has a "class" or an "interface"
 * key. It stores the resulting ClassDirective or InterfaceDirective under its name in one of two
 * maps, which the getters expose directly, and each directive is built with a reference back to
 * the manifest. Construction fails with SwazzleManifestException when the suffix is blank, and
 * registration fails on a map whose type cannot be determined.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Deprecated
public final class SwazzleManifest {

    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    //                         PACKAGE CONSTANTS
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    /**
     * The type constants are bit flags so getDirectiveType can OR them together; a map carrying
     * both keys yields 3, which matches neither flag.
     */
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;

    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    //                          CLASS CONSTANTS
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);
    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    //                       STATIC UTILITY METHODS
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    public static SwazzleManifest buildManifest(final Config config) throws SwazzleManifestException {
        final long startBuildTime = System.currentTimeMillis();
        SwazzleManifest manifest = new SwazzleManifest(config);
        //noinspection ConstantConditions
        for (SwazzleDirective swazzleDirective : SwazzleDirectivesConfigKt.getSwazzleDirectives()) {
            // Any directive that register rejects throws out of this loop, so no partially filled
            // manifest is returned.
            manifest.register(swazzleDirective.getDirective());
        }

        logger.debug("Loaded swazzling rules.");
        // The elapsed time covers construction and every registration.
        logger.debug(String.format("Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - startBuildTime));
        return manifest;
    }

    /**
     * Returns CLASS only when "class" maps to a non-null value and "interface" does not, INTERFACE
     * for the reverse, and UNKNOWN otherwise. For example, {class=X, interface=Y} gives 1|2 = 3,
     * whose bit count of 2 yields UNKNOWN, and an empty map gives 0. A key that is present with a
     * null value counts as absent.
     */
    static int getDirectiveType(final Map<String, Object> directive) {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;
        if (directive.get("class") != null) {
            directiveType = directiveType | DIRECTIVE_TYPE_CLASS;
        }
        if (directive.get("interface") != null) {
            directiveType = directiveType | DIRECTIVE_TYPE_INTERFACE;
        }
        if (Integer.bitCount(directiveType) == 1) {
            return directiveType;
        } else {
            return DIRECTIVE_TYPE_UNKNOWN;
        }
    }

    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    //                        CLASS ATTRIBUTES
    // :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    final String methodSuffix;
    final String version;
    /**
     * Keyed by directive name; HashMap order is unspecified, so toString may list entries in any
     * order.
     */
    final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

    /**
     * Validate throws NullPointerException on a null config; a suffix that is null, empty or only
     * whitespace throws SwazzleManifestException.
     */
    public SwazzleManifest(final Config config) throws SwazzleManifestException {
        Validate.notNull(config, "Config is null.");
        this.methodSuffix = config.getSwazzlerMethodSuffix();
        this.version = "6.2.0";

        // Sanity check attributes...
        if (StringUtils.isBlank(this.methodSuffix)) {
            throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
        } else if (StringUtils.isBlank(this.version)) {
            throw new SwazzleManifestException("Swazzle version is null or blank.");
        }
    }

    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // Each directive object receives this manifest before it is stored, and a later directive
        // with the same name replaces the earlier one in its map.
        switch (getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS: {
                ClassDirective aClass = new ClassDirective(this, directive);
                classes.put(aClass.getName(), aClass);
                break;
            }

            case DIRECTIVE_TYPE_INTERFACE: {
                InterfaceDirective anInterface = new InterfaceDirective(this, directive);
                interfaces.put(anInterface.getName(), anInterface);
                break;
            }

            // The default label shares the UNKNOWN branch, so any unexpected type value also
            // throws.
            default:
            case DIRECTIVE_TYPE_UNKNOWN:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers alter this manifest.
     */
    public Map<String, ClassDirective> getClasses() {
        return classes;
    }

    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    public String getMethodSuffix() {
        return methodSuffix;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }
}
