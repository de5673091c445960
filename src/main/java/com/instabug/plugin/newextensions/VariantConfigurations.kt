package com.instabug.plugin.newextensions

/**
 * The build script's closure gets one of these for each build variant.
 */
interface VariantConfigurations {

    /**
     * The name of the build variant.
     */
    val name: String

    /**
     * Whether the build variant should be whitelisted.
     * @param isWhitelisted Set to true if the variant should be whitelisted.
     */
    fun setWhitelisted(isWhitelisted: Boolean)

    /**
     * Custom mapping file path to upload instead of the
     * default one.
     * @param path the path to the file.
     */
    fun setCustomMappingFilePath(path: String)

}
