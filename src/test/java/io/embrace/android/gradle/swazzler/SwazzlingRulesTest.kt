/*
 * Checks that the manifest registers exactly the names of the plugin's directives. Directives with
 * neither or both of class and interface are refused, as is a blank suffix. The debug tasks write
 * and delete the rules file. The project clean task is ordered before `preBuild` and before
 * resource injection, and removes the variant's whole intermediates folder.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.swazzle.swazzleDirectives
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@Suppress("DEPRECATION")
class SwazzlingRulesTest {

    @Test
    fun buildsTheManifestFromThePluginDirectives() {
        // The escaped dollars make the suffix the literal text `$$Suffix`.
        val manifest = SwazzleManifest.buildManifest(Config("\$\$Suffix", null))
        // Each directive names either a class or an interface.
        val names = swazzleDirectives.map { (it.directive["class"] ?: it.directive["interface"]) as String }
        // Together, the class and interface keys hold every directive name, with nothing added.
        assertEquals(names.toSet(), manifest.classes.keys + manifest.interfaces.keys)
        assertTrue(manifest.interfaces.containsKey("android.view.View\$OnClickListener"))
        assertTrue(manifest.classes.containsKey("android.webkit.WebViewClient"))
    }

    @Test
    fun refusesDirectivesOfUnknownTypeAndABlankSuffix() {
        val manifest = SwazzleManifest(Config("\$\$Suffix", null))
        // One map has neither key and the other has both; `register` must throw for each.
        listOf(mapOf("methods" to "x"), mapOf("class" to "a.B", "interface" to "a.C")).forEach {
            try {
                manifest.register(it)
                throw AssertionError("accepted $it")
            } catch (expected: SwazzleManifestException) {
            }
        }
        try {
            // A blank suffix is refused when the manifest is created.
            SwazzleManifest(Config(" ", null))
            throw AssertionError("accepted a blank suffix")
        } catch (expected: SwazzleManifestException) {
        }
    }

    @Test
    fun theTasksGenerateAndCleanTheRulesFile() {
        val app = AndroidProject()
        val project = app.evaluate()
        val rules = File(app.dir, "build/intermediates/embrace/debug/swazzling-rules.json")
        val cleaner = project.tasks.getByName("cleanEmbraceProjectForDebug")
        listOf("preBuild", "injectEmbraceResourcesDebug").forEach {
            // `preBuild` and the injection task must run after the clean task, so stale output is
            // removed first.
            assertTrue(cleaner in project.tasks.getByName(it).mustRunAfter.getDependencies(null))
        }
        app.run(project, "generateEmbraceSwazzlingRulesForDebug")
        assertTrue(rules.readText().contains("android.webkit.WebViewClient"))
        // The default method suffix is written into the file.
        assertTrue(rules.readText().contains("\$\$EmbraceSwazzle"))
        app.run(project, "cleanEmbraceSwazzlingRulesForDebug")
        assertFalse(rules.exists())
        // A file is put in the folder so that the clean task below has something to delete besides
        // the rules.
        app.file("build/intermediates/embrace/debug/res/values/build_info.xml", "<resources/>")
        app.run(project, "cleanEmbraceProjectForDebug")
        assertFalse(File(app.dir, "build/intermediates/embrace/debug").exists())
    }
}
