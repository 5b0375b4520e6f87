/*
 * Maps a build-type name to one of three variants, with the name "release" becoming PROD.
 */
package com.mibetro.common.utils

enum class BuildType {
    DEBUG,
    DEV,
    PROD;

    companion object {

        /**
         * Matching is exact and case-sensitive, so any other name, such as "Release", throws
         * IllegalStateException.
         */
        fun fromBuildTypeName(name: String): BuildType {
            return when (name) {
                "debug" -> DEBUG
                "dev" -> DEV
                "release" -> PROD
                else -> throw IllegalStateException("Unknown build type '$name'")
            }
        }
    }
}
