package com.instabug.plugin.crash.tasks

/**
 * Version code is quoted as a string inside the JSON, so 42 and "1.2" give {"code":"42",
 * "name":"1.2"}.
 */
private const val APPLICATION_VERSION = """{"code":"%d", "name":"%s"}"""
private const val MAPPING_UPLOAD_URL = "https://api.instabug.com/api/sdk/v3/symbols_files"

private const val FORM_FIELD_KEY_OS = "os"
private const val FORM_FIELD_KEY_APP_TOKEN = "application_token"
private const val FORM_FIELD_KEY_APP_VERSION = "app_version"
private const val FORM_FIELD_KEY_FILE = "symbols_file"

private const val OS_FIELD_VALUE_ANDROID = "android"
