/*
 * Uploads the build's mapping file to a remote endpoint as a multipart form post and fails the
 * build when an input is missing or the upload goes wrong. The action runs its steps in order:
 * check the auto-upload flag, pick the custom or default mapping file, read the application token,
 * then choose the configured URL or the built-in one. The form carries the OS name, the token, a
 * JSON version string and the file. Any exception from FileUploader, or a status above 299,
 * becomes a GradleException.
 */
package com.instabug.plugin.crash.tasks

import com.instabug.plugin.networking.FileUploader
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import java.io.File

/**
 * Filled by getApplicationVersion: versionCode 42 and versionName "1.2" give {"code":"42",
 * "name":"1.2"}, with the code sent as a quoted string.
 */
private const val APPLICATION_VERSION = """{"code":"%d", "name":"%s"}"""
private const val MAPPING_UPLOAD_URL = "https://api.instabug.com/api/sdk/v3/symbols_files"

private const val FORM_FIELD_KEY_OS = "os"
private const val FORM_FIELD_KEY_APP_TOKEN = "application_token"
private const val FORM_FIELD_KEY_APP_VERSION = "app_version"
private const val FORM_FIELD_KEY_FILE = "symbols_file"

private const val OS_FIELD_VALUE_ANDROID = "android"

abstract class UploadProguardMappingFileTask : DefaultTask() {

    @get:InputFiles
    abstract val defaultMappingFile: RegularFileProperty

    @get:InputFiles
    @get:Optional
    abstract val customMappingFile: RegularFileProperty

    @get:Input
    abstract val customFileProvided: Property<Boolean>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:Input
    @get:Optional
    abstract val applicationToken: Property<String>

    @get:Input
    abstract val autoUploadEnabled: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val uploadUrl: Property<String>

    private fun getApplicationVersion(): String {
        return String.format(APPLICATION_VERSION, versionCode.get(), versionName.get())
    }

    @TaskAction
    fun uploadMappingFile() {
        // This is checked before anything else is read, so a disabled upload never fails on a
        // missing file or token.
        if (!autoUploadEnabled.get()) {
            logger.warn("Instabug: Auto upload is disabled in plugin configurations .. skipping mapping upload")
            return
        }

        val mappingFile = getMappingFile()
        // The token is optional at configuration time and only enforced here, when an upload is
        // actually attempted.
        val applicationToken = applicationToken.orNull
            ?: throw GradleException("Please add your application token to the plugin configuration.")

        val uploadUrl = resolveUploadUrl()

        logger.warn("Instabug: Mapping file is being uploaded to $uploadUrl ...")

        runCatching {
            FileUploader(uploadUrl, Charsets.UTF_8).apply {
                addFormField(FORM_FIELD_KEY_OS, OS_FIELD_VALUE_ANDROID)
                addFormField(FORM_FIELD_KEY_APP_TOKEN, applicationToken)
                addFormField(FORM_FIELD_KEY_APP_VERSION, getApplicationVersion())
                addFilePart(FORM_FIELD_KEY_FILE, mappingFile)
            }.upload()
        }.onFailure {
            throw GradleException("Error while uploading mapping files.")
        }.onSuccess { statusCode ->
            if (statusCode > 299)
                // Any status from 300 up, for example 401 or 500, fails the build, while every
                // code up to 299 counts as success.
                throw GradleException("Error while uploading mapping files.")
            logger.warn("Instabug: Mapping files were uploaded successfully")
        }
    }

    private fun getMappingFile(): File {
        // The flag alone picks the source. If it is true but customMappingFile has no value, get()
        // fails before the existence check is reached.
        if (customFileProvided.get()) {
            return customMappingFile.get().asFile.takeIf { it.exists() }
                ?: throw GradleException("Could not find mapping files in the provided path.")
        }

        return defaultMappingFile.get().asFile.takeIf { it.exists() }
            ?: throw GradleException("Could not find mapping files.")
    }

    private fun resolveUploadUrl(): String {
        // A configured override wins; otherwise the built-in endpoint is used.
        if (uploadUrl.isPresent) return uploadUrl.get()
        return MAPPING_UPLOAD_URL
    }
}
