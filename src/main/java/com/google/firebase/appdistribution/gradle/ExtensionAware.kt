/*
 * Kotlin DSL helpers that look up the AppDistributionExtension on a project, build type or product
 * flavor and run the given configuration block on it.
 */
package com.google.firebase.appdistribution.gradle

import com.android.build.api.dsl.BuildType
import com.android.build.api.dsl.ProductFlavor

import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware

fun Project.firebaseAppDistribution(action: AppDistributionExtension.() -> Unit) {
  extensions.getByType(AppDistributionExtension::class.java).action()
}

/**
 * The cast throws ClassCastException unless the runtime build type object also implements
 * ExtensionAware.
 */
fun BuildType.firebaseAppDistribution(action: AppDistributionExtension.() -> Unit) {
  (this as ExtensionAware).extensions.getByType(AppDistributionExtension::class.java).action()
}

internal inline fun ProductFlavor.firebaseAppDistribution(
  action: AppDistributionExtension.() -> Unit
) {
  (this as ExtensionAware).extensions.getByType(AppDistributionExtension::class.java).action()
}
