/*
 * Stores the choices one variant's configurator makes, for internal callers to read back.
 */
package com.instabug.plugin.newextensions

class VariantConfigurationsImpl(override val name: String) : VariantConfigurations {

    /**
     * Variants start whitelisted, and the default configurator unwhitelists names containing
     * "debug".
     */
    private var whitelisted: Boolean = true

    /**
     * Stays null unless a custom path is set.
     */
    private var mappingFilePath: String? = null

    internal fun isWhitelisted(): Boolean {
        return whitelisted
    }

    internal fun getCustomMappingFilePath(): String? {
        return mappingFilePath
    }

    override fun setWhitelisted(isWhitelisted: Boolean) {
        this.whitelisted = isWhitelisted
    }

    override fun setCustomMappingFilePath(path: String) {
        mappingFilePath = path
    }

}
